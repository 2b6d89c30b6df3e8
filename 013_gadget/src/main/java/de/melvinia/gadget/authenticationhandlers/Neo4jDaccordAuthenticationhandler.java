/*
 * Checks a gadget session in two stages and answers with status strings such as
 * SUCCESS_VALIDATE_SESSION or ERROR_AUTHENTICATE_SESSION. validate accepts only the IPv4 or full
 * IPv6 loopback host. authenticate rejects empty credentials, encrypts the password with a key
 * from the portal configuration and asks ProxyDataHandler for the matching user of the current
 * portal. A valid user is written into the GadgetSession together with its granted authorizations,
 * which is the only state the handler changes.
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

public class Neo4jDaccordAuthenticationhandler implements GadgetAuthenticationhandler {

	public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host) {
		
		gdRequest.log.debug("...validate()...[running]");
		gdRequest.log.debug("...validate()...we will analyse if host: "+host+" is in the whitelist of hosts.");
		
		if (host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("0:0:0:0:0:0:0:1")) {
			gdRequest.log.info("...validate()...this is a local access. This is allowed.");
			return "SUCCESS_VALIDATE_SESSION";
		}
		else return "ERROR_VALIDATE_SESSION";
	}
	

	

	public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password) {
		
		gdRequest.log.debug("...authenticate()...[running]");
		
		/*
		 * case username and password has not been provided as parameters
		 */
		
		if(username==null || username.equalsIgnoreCase("") || password==null || password.equalsIgnoreCase(""))
			return "ERROR_MISSING_CREDENTIALS";		
		
		// If Encryption.encrypt throws, this remains null; the failure is only logged at debug
		// level before the user lookup.
		String encryptedpassword = null;
		
		try {
			encryptedpassword = Encryption.encrypt(password, Portal.gdConfig.getParameter("decryptionhash") );
		} catch (Exception e) {
			gdRequest.log.debug("...authenticate()...unable to encrypt password.");
		}
		
		// The user is looked up for the portal given by Portal.portalid, using the username and
		// the encrypted password.
		PortalUser portaluser = ProxyDataHandler.getUserByCredentials(Portal.portalid, username, encryptedpassword);
		
		// On success the session gets the name, the PortalUser object and its granted
		// authorizations; on failure the session is left untouched.
		if(portaluser.isValid()) {
			gdRequest.log.debug("...authenticate()...successfully authenticated user with userid:"+portaluser.getUserid()+" against systemdb.");
			gdSession.saveParameterInSession("username", username);
			gdSession.saveParameterInSession("portaluser", portaluser);
			
			gdSession.addGrantedAuthorizations(portaluser.getGrantedAuthorizations());
			
			return "SUCCESS_AUTHENTICATE_SESSION";
		}
		else {
			gdRequest.log.debug("...authenticate()...UNABLE TO AUTHENTICATE USER with username: "+username);
			return "ERROR_AUTHENTICATE_SESSION";
		}
		
		
	}
	


}
