/*
 * Decides whether a gadget request may proceed, by checking the calling host and by checking a
 * user's credentials through a DACSession. validate passes only loopback hosts. authenticate opens
 * a DACSession on the shared ActiveDirectory connection and, on success, stores it with the
 * username in the gadget session. Both methods return status strings that start as error values.
 */
package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.ActiveDirectory;
import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;

public class StandardAuthenticationhandler implements GadgetAuthenticationhandler {

	@SuppressWarnings("unused")
	public String validate(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse,String host) {
		String response="ERROR_VALIDATE_SESSION";
		gdRequest.log.info("...validate()...[running]");
		gdRequest.log.info("...validate()...we will analyse if host: "+host+" is in the whitelist of hosts.");
		if (host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("0:0:0:0:0:0:0:1")) {
			gdRequest.log.info("...validate()...this is a local access. This is allowed.");
			response="SUCCESS_VALIDATE_SESSION";
		}
		return response;
	}

	@SuppressWarnings("unused")
	public String authenticate(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse,
			String username,String password) {
		String response="ERROR_AUTHENTICATE_SESSION";
		gdRequest.log.info("...authenticate()...[running]");
		{
			try {
				DACSession session = new DACSession(ActiveDirectory.dacconnection,"1",username,password);
				if (session.isAuthenticated()) {
					gdRequest.log.info("...authenticate()...user: "+username+" successfully authenticated.");
					response="SUCCESS_AUTHENTICATE_SESSION";
					// Storing the session and username lets later requests in this gadget session
					// reuse the authenticated DACSession.
					gdSession.saveParameterInSession("dacsession", session);
					gdSession.saveParameterInSession("username", username);
				} else {
					if (session.statusmessage().equalsIgnoreCase("WARNING_USER_WRONGPASSWORD")) {
						response="ERROR_AUTHENTICATE_SESSION";
					} else {
						response="ERROR_AUTHENTICATE_SESSION";
					}
				}
				
			} catch (DACSessionException e) {
				// The failure is turned into the error status string instead of reaching the
				// caller as an exception.
				e.printStackTrace();
				response="ERROR_AUTHENTICATE_SESSION";
			}			
		}
		return response;
	}
	
}
