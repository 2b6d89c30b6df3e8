// Stands in for the gadget host framework's REST resource interface: de.melvinia.gadget.resources.<name>
// classes under /<PATH>/api/; POST -> create, GET -> get, PUT -> update, DELETE -> delete.
package de.melvinia.gadget;

public interface GadgetResource {

	default void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	default void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	default void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	default void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}
}
