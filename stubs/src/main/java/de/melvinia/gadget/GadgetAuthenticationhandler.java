// Stands in for the gadget host framework's authentication handler interface; a gadget names its
// class in Gadget.AUTHENTICATIONHANDLER_CLASS. Results: SUCCESS_/ERROR_VALIDATE_SESSION,
// SUCCESS_/ERROR_AUTHENTICATE_SESSION.
package de.melvinia.gadget;

public interface GadgetAuthenticationhandler {

	String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host);

	String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username,
			String password);
}
