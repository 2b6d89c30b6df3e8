/*
 * Gadget authentication handler that returns status strings: validate accepts a session only when
 * the host string is the IPv4 or IPv6 loopback literal, and authenticate checks a username and
 * password against the portal's stored users.
 */
package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Portal;
import de.melvinia.gadget.PortalUser;
import de.melvinia.gadget.ProxyDataHandler;
import de.melvinia.plugin.security.Encryption;

public class StandardAuthenticationhandler implements GadgetAuthenticationhandler {
	
	public StandardAuthenticationhandler() {
		
	}

	@Override
	public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host) {
		
		gdRequest.log.debug("...validate()...[running]");
		gdRequest.log.debug("...validate()...we will analyse if host: "+host+" is in the whitelist of hosts.");
		
		// Comparison is on exact literal text, so other spellings of loopback such as "::1" or
		// "localhost" get ERROR_VALIDATE_SESSION.
		if (host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("0:0:0:0:0:0:0:1")) {
			gdRequest.log.info("...validate()...this is a local access. This is allowed.");
			return "SUCCESS_VALIDATE_SESSION";
		}
		else return "ERROR_VALIDATE_SESSION";
	}

	@Override
	public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password) {
		
		gdRequest.log.debug("...authenticate()...[running]");
		// The username is stored in the session before any check, so it stays there even when this
		// method returns an error.
		gdSession.saveParameterInSession("username", username);
		
		/*
		 * case username and password has not been provided as parameters
		 */
				
		if(username==null || username.equalsIgnoreCase("") || password==null || password.equalsIgnoreCase(""))
			return "ERROR_MISSING_CREDENTIALS";
		
		/*
		 * only a user of the systemdb with this password is authenticated
		 */
		
		PortalUser portaluser = ProxyDataHandler.getUserByCredentials(Portal.portalid, username, Encryption.encrypt(password, Portal.gdConfig.getParameter("decryptionhash")));
		// A user that is found but not valid is refused the same way as no match.
		if(portaluser==null || !portaluser.isValid())
			return "ERROR_AUTHENTICATE_SESSION";
		
		return "SUCCESS_AUTHENTICATE_SESSION";
	}

}
