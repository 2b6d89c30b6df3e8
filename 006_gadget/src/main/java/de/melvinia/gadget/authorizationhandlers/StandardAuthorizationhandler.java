package de.melvinia.gadget.authorizationhandlers;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthorizationhandler;
import de.melvinia.gadget.ProtectedResource;

import org.apache.logging.log4j.Logger;

/**
 * The pages of the gadget (command.html, index.html) need a form login, since they work in the user's system session.
 */
public class StandardAuthorizationhandler implements GadgetAuthorizationhandler {

	@Override
	public Boolean initProtectedRessources(Logger log) {
		for (String path : new String[] { "/command.html", "/command.xml", "/index.html" }) {
			// A startswith match, so each path also covers anything beginning with it. Every one
			// needs an authenticated user through form login.
			ProtectedResource resource = new ProtectedResource("path", "startswith", path);
			resource.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
			resource.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
			Gadget.gdSecurity.addProtectedResource(resource);
		}
		return true;
	}
}
