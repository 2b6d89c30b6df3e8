// Stands in for the gadget host framework's page interface: de.melvinia.gadget.pages.<page> classes;
// the host calls the public method named in the request parameter "method", else defaultmethod.
package de.melvinia.gadget;

public interface GadgetPage {

	default void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	default void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		defaultmethod(gdRequest, gdSession, gdResponse);
	}
}
