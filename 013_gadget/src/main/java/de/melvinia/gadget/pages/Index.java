/*
 * Answers the index page by turning a gadget-wide error status into an error response; otherwise
 * the response stays untouched.
 */
package de.melvinia.gadget.pages;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;

/**
 * Index page. Reports the gadget's error status, if any.
 */
public class Index implements GadgetPage {

	public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// The check ignores case, so "ERROR" also matches; Gadget.status must be non-null or this
		// call throws.
		if (Gadget.status.equalsIgnoreCase("error")) {
			gdResponse.setError(Gadget.statuscode);
			gdResponse.setType("error");
		}
	}
}
