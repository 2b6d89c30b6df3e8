/*
 * Builds path-based access rules and registers them in the shared Gadget.gdSecurity registry.
 * initProtectedRessources adds a fixed rule for paths starting with /api/ that demands an
 * authenticated user and basic authentication. It then loads the portal's pages into the static
 * Portal.PortalPages list and registers one rule per protected page, carrying that page's own
 * required authorizations and authentications. refreshProtectedResources reloads the pages and
 * passes their rules through setOrAddProtectedResource instead of addProtectedResource, and it
 * does not register the /api/ rule again. Both methods return true on every path through them.
 */
package de.melvinia.gadget.authorizationhandlers;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthorizationhandler;
import de.melvinia.gadget.GadgetSecurity;
import de.melvinia.gadget.Portal;
import de.melvinia.gadget.PortalPage;
import de.melvinia.gadget.ProtectedResource;
import de.melvinia.gadget.ProxyDataHandler;

import org.apache.logging.log4j.Logger;

public class MariaDBAuthorizationhandler implements GadgetAuthorizationhandler {

	@Override
	public Boolean initProtectedRessources(Logger log) {
		
		
		log.info("initProtectedRessources()...[running]");
		/*
		 * We protect /api/ and we need a user that is authenticated
		 */
		
		log.debug("initProtectedRessources()...protecting /api/ ... basic authentication is required.");
		
		ProtectedResource prPathAPI = new ProtectedResource("path", "startswith", "/api/");
		prPathAPI.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
		prPathAPI.addRequiredAuthentication(Gadget.gdSecurity.authentication_BASIC);
		Gadget.gdSecurity.addProtectedResource(prPathAPI);
		
		
		/*
		 * We read the Portal Pages out of the database
		 */

		Portal.PortalPages = ProxyDataHandler.getPortalPages(Portal.portalid);
		/*
		 * If a portal page is protected we add the resources
		 */
		
		log.info("initProtectedRessources()...adding protection for portal pages.");
		
		// Portal.PortalPages was just replaced by the freshly loaded list, so only those pages are
		// examined; an unprotected page adds no rule at all.
		for (int i=0;i<Portal.PortalPages.size();i++) {
			PortalPage thisportalpage = Portal.PortalPages.get(i);
			if(thisportalpage.isProtected()) {
				/*
				 * add protected resource
				 */
				log.debug("initProtectedRessources()... add protection for resource: "+thisportalpage.getRequestfilename()+" - authorizations ["+GadgetSecurity.getAuthorizationsAsString(thisportalpage.getRequiredAuthorizations())+"]");
				// The page's request filename becomes the "startswith" value of its rule.
				ProtectedResource pr = new ProtectedResource("path", "startswith", thisportalpage.getRequestfilename());
				pr.addRequiredAuthorizations(thisportalpage.getRequiredAuthorizations());
				pr.addRequiredAuthentications(thisportalpage.getRequiredAuthentications());
				Gadget.gdSecurity.addProtectedResource(pr);
			}
		}
		
		// true is returned however many pages were protected, including none.
		return true;
	}

	@Override
	public Boolean refreshProtectedResources(Logger log) {
		/* 
		 * We read the Portal Pages out of the database
		 */

		Portal.PortalPages = ProxyDataHandler.getPortalPages(Portal.portalid);
		/*
		 * If a portal page is protected we add the resources
		 */
		log.info("refreshProtectedResources()...refreshing protection for portal pages.");
		
		// Same conversion as in initialization, but each rule goes through
		// setOrAddProtectedResource, and the /api/ rule is left as it is.
		for (int i=0;i<Portal.PortalPages.size();i++) {
			PortalPage thisportalpage = Portal.PortalPages.get(i);
			if(thisportalpage.isProtected()) {
				/*
				 * add or update protected resource
				 */
				log.debug("initProtectedRessources()... add or update protection for resource: "+thisportalpage.getRequestfilename()+" - authorizations ["+GadgetSecurity.getAuthorizationsAsString(thisportalpage.getRequiredAuthorizations())+"]");
				ProtectedResource pr = new ProtectedResource("path", "startswith", thisportalpage.getRequestfilename());
				pr.addRequiredAuthorizations(thisportalpage.getRequiredAuthorizations());
				pr.addRequiredAuthentications(thisportalpage.getRequiredAuthentications());
				Gadget.gdSecurity.setOrAddProtectedResource(pr);
			}
		}
		
		// Always true, as in initProtectedRessources.
		return true;
	}

}
