// Stands in for the gadget host framework's standard security of a gadget that ships no
// authentication/authorization handler classes of its own: /api/ needs BASIC authentication;
// a login succeeds with the user and password the gadget's config.xml names in apiuser/apipassword
// (no such parameters: every login is refused); a host validates when it is this machine.
package de.melvinia.gadget;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

final class StandardHandlers implements GadgetAuthenticationhandler, GadgetAuthorizationhandler {

	public StandardHandlers() {
	}

	@Override
	public Boolean initProtectedRessources(Logger log) {
		log.info("initProtectedRessources()...protecting /api/ ... basic authentication is required.");
		ProtectedResource api = new ProtectedResource("path", "startswith", "/api/");
		api.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
		api.addRequiredAuthentication(Gadget.gdSecurity.authentication_BASIC);
		Gadget.gdSecurity.addProtectedResource(api);
		return true;
	}

	@Override
	public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host) {
		return host.equals("127.0.0.1") || host.equals("0:0:0:0:0:0:0:1") ? "SUCCESS_VALIDATE_SESSION" : "ERROR_VALIDATE_SESSION";
	}

	@Override
	public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username,
			String password) {
		String apiuser = Gadget.gdConfig.getParameter("apiuser");
		String apipassword = Gadget.gdConfig.getParameter("apipassword");
		if (apiuser == null || apiuser.isEmpty() || apipassword == null || apipassword.isEmpty()) {
			gdRequest.log.info("...authenticate()...no apiuser/apipassword configured, login refused.");
			return "ERROR_AUTHENTICATE_SESSION";
		}
		boolean same = MessageDigest.isEqual(apiuser.getBytes(StandardCharsets.UTF_8), username.getBytes(StandardCharsets.UTF_8))
				& MessageDigest.isEqual(apipassword.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
		return same ? "SUCCESS_AUTHENTICATE_SESSION" : "ERROR_AUTHENTICATE_SESSION";
	}
}
