// Stands in for the gadget host framework's response handler interface (HTML_RESPONSEHANDLER_CLASS,
// or the class set with GadgetResponse.setClassname for type "custom"): sends the response.
package de.melvinia.gadget;

public interface GadgetResponsehandler {

	void send(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse);
}
