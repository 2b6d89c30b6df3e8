/*
 * Registers two hard-coded path rules in Gadget.gdSecurity without loading any pages:
 * /command.html needs an authenticated user through form authentication, and /api/ needs one
 * through basic authentication. refreshProtectedResources only logs and returns true, because
 * these fixed rules have nothing to reload.
 */
package de.melvinia.gadget.authorizationhandlers;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthorizationhandler;
import de.melvinia.gadget.ProtectedResource;

import org.apache.logging.log4j.Logger;

public class StandardAuthorizationhandler implements GadgetAuthorizationhandler {

	@Override
	public Boolean initProtectedRessources(Logger log) {
		
		
		log.info("initProtectedRessources()...[running]");
		/*
		 * We will protect command.html and we need a user that is authenticated
		 */
		
		log.debug("initProtectedRessources()...protecting command.html ... form based authentication is required.");
		
		// Form authentication here, unlike the basic authentication on /api/ below, so the two
		// paths are guarded by different login mechanisms.
		ProtectedResource prPathCommand = new ProtectedResource("path", "startswith", "/command.html");
		prPathCommand.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
		prPathCommand.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
		Gadget.gdSecurity.addProtectedResource(prPathCommand);
		
		/*
		 * We protect /api/ and we need a user that is authenticated
		 */
		
		log.debug("initProtectedRessources()...protecting /api/ ... basic authentication is required.");
		
		ProtectedResource prPathAPI = new ProtectedResource("path", "startswith", "/api/");
		prPathAPI.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
		prPathAPI.addRequiredAuthentication(Gadget.gdSecurity.authentication_BASIC);
		Gadget.gdSecurity.addProtectedResource(prPathAPI);
				
					
		
		return true;
	}

	@Override
	public Boolean refreshProtectedResources(Logger log) {
		
		// Nothing is reloaded or re-registered; the rules added during initialization stay as they
		// were.
		log.info("refreshProtectedResources()...[running]");
		
		return true;
	}

}
