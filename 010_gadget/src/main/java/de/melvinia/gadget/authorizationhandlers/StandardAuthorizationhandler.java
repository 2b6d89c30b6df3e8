/*
 * Registers which request paths need a logged-in user and which login style each uses, and copies
 * a user's granted authorizations into the GadgetSession. initProtectedRessources adds six
 * ProtectedResource entries to the shared Gadget.gdSecurity, and refreshProtectedResources changes
 * nothing. refreshGrantedAuthorizations reads the DACSession stored under "dacsession", refreshes
 * it, stores it back, then filters its authorization names before adding them. A DACSession must
 * already be stored under "dacsession", since a null there fails on the first method call.
 */
package de.melvinia.gadget.authorizationhandlers;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthorizationhandler;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.ProtectedResource;
import de.melvinia.plugin.daccord.DACSession;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Standard gadget authorizationhandler implementation.
 *
 */

public class StandardAuthorizationhandler implements GadgetAuthorizationhandler {


	/**
	* Initialize gadget protected resources.
	*/
	
	public Boolean initProtectedRessources(Logger log) {
		
		log.info("initProtectedRessources()...[running]");
		
		log.debug("initProtectedRessources()...protecting index.html ... form based authentication is required.");
        // Each entry pairs a "path"/"startswith" match with the AUTHENTICATED authorization and
        // FORM authentication, and takes effect only once handed to addProtectedResource.
        ProtectedResource prPathIndex = new ProtectedResource("path","startswith","/index.html");
        prPathIndex.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathIndex.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Gadget.gdSecurity.addProtectedResource(prPathIndex);
        
        log.debug("initProtectedRessources()...protecting requests.html ... form based authentication is required.");
        ProtectedResource prPathRequests = new ProtectedResource("path","startswith","/requests.html");
        prPathRequests.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathRequests.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Gadget.gdSecurity.addProtectedResource(prPathRequests);
        
        log.debug("initProtectedRessources()...protecting tasks.html ... form based authentication is required.");
        ProtectedResource prPathTasks = new ProtectedResource("path","startswith","/tasks.html");
        prPathTasks.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathTasks.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Gadget.gdSecurity.addProtectedResource(prPathTasks);
        
        log.debug("initProtectedRessources()...protecting personcandidates.html ... form based authentication is required.");
        ProtectedResource prPathPersonCandidates = new ProtectedResource("path","startswith","/personcandidates.html");
        prPathPersonCandidates.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathPersonCandidates.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Gadget.gdSecurity.addProtectedResource(prPathPersonCandidates);

        log.debug("initProtectedRessources()...protecting command.html ... form based authentication is required.");
        ProtectedResource prPathCommand = new ProtectedResource("path","startswith","/command.html");
        prPathCommand.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathCommand.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Gadget.gdSecurity.addProtectedResource(prPathCommand);
        
       
        log.debug("initProtectedRessources()...protecting /api/ ... basic authentication is required.");
        // Unlike the five pages above, the /api/ prefix asks for BASIC authentication instead of
        // FORM.
        ProtectedResource prPathAPI = new ProtectedResource("path","startswith","/api/");
        prPathAPI.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathAPI.addRequiredAuthentication(Gadget.gdSecurity.authentication_BASIC);
        Gadget.gdSecurity.addProtectedResource(prPathAPI);
        
        // No step here returns false, so callers always get true once registration finishes.
        return true;
	}
	
	
	/**
	* Refresh protected resources. The resources are static, so this only logs.
	*/
	
	public Boolean refreshProtectedResources(Logger log) {
		
		log.info("refreshProtectedResources()...[running]");
		
		return true;
	}
	
	
	/**
	* Refresh granted authorizations, which can be stored in the gdSession.
	*/
	
	public Boolean refreshGrantedAuthorizations(Logger log, GadgetSession gdSession) {

		// Refresh users granted authorizations and store them in the session.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The refresh runs before the save so that the copy stored back in the session holds the
		// new list.
		dacsession.refreshGrantedAuthorizations();
		gdSession.saveParameterInSession("dacsession", dacsession);
		ArrayList<String> grantedauthorizationlist = dacsession.getGrantedAuthorizations();
		// Add check for application specific authorizations:
		if (grantedauthorizationlist != null) {
			// A null list adds nothing, and the method still returns true.
			for (String s : grantedauthorizationlist) {
				// Only authorizations without an underscore or authorizations for this app will be added to the session.
				if (s.contains("_")) {
					// Names with an underscore are kept only when they start with Gadget.NAME plus
					// "_". If the name were "app", then "app_admin" is added, "other_admin" is
					// skipped and "viewer" is added.
					if (s.contains("_") && s.startsWith(Gadget.NAME + "_")) {
						log.debug("...authenticate()...adding granted authorization: " + s);
						gdSession.addGrantedAuthorization(new Authorization(s));
					}
				} else {
					log.debug("...authenticate()...adding granted authorization: " + s);
					gdSession.addGrantedAuthorization(new Authorization(s));
				}
			}
		}
		
		return true;
	}
}
