// Stands in for the gadget host framework's authorization handler interface; a gadget names its
// class in Gadget.AUTHORIZATIONHANDLER_CLASS. The host calls initProtectedRessources once at start,
// refreshProtectedResources after the protected resource time to live and
// refreshGrantedAuthorizations after the granted authorizations time to live.
package de.melvinia.gadget;

import org.apache.logging.log4j.Logger;

public interface GadgetAuthorizationhandler {

	Boolean initProtectedRessources(Logger log);

	default Boolean refreshProtectedResources(Logger log) {
		return true;
	}

	default Boolean refreshGrantedAuthorizations(Logger log, GadgetSession gdSession) {
		return true;
	}
}
