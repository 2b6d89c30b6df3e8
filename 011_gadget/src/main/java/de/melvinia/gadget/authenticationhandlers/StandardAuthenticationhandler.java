/*
 * Gates gadget requests in two steps. validate admits a request only when its host is a loopback
 * address, and authenticate opens a system session over the connection and system id that EntraID
 * holds statically. Only a session that reports itself authenticated is kept.
 */
package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;

/**
 * Logs a system user in and keeps the system session under "dacsession", where the pages read it.
 */
public class StandardAuthenticationhandler implements GadgetAuthenticationhandler {

	@Override
	public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host) {
		// Plain string equality, so the host must arrive spelled exactly as one of these two
		// forms; the result is a status code, not a boolean.
		return host.equals("127.0.0.1") || host.equals("0:0:0:0:0:0:0:1") ? "SUCCESS_VALIDATE_SESSION" : "ERROR_VALIDATE_SESSION";
	}

	@Override
	public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password) {
		// Checked first, so without a system connection no session is attempted and the refusal is
		// logged.
		if (EntraID.dacconnection == null) {
			gdRequest.log.error("...authenticate()..." + Gadget.NAME + " has no system connection, login refused.");
			return "ERROR_AUTHENTICATE_SESSION";
		}
		try {
			DACSession session = new DACSession(EntraID.dacconnection, EntraID.systemid, username, password);
			if (session.isAuthenticated()) {
				gdSession.saveParameterInSession("dacsession", session);
				gdRequest.log.info("...authenticate()...user: " + username + " successfully authenticated.");
				return "SUCCESS_AUTHENTICATE_SESSION";
			}
		} catch (DACSessionException e) {
			gdRequest.log.error("...authenticate()...", e);
		}
		// Reached both when the session is not authenticated and after a DACSessionException,
		// which is only logged, never rethrown.
		return "ERROR_AUTHENTICATE_SESSION";
	}
}
