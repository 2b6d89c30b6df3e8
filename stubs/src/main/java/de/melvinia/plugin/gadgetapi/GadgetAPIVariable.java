// Stands in for the gadget API library's GadgetAPIVariable: a named, typed value sent in the JSON body of a request.
package de.melvinia.plugin.gadgetapi;

public class GadgetAPIVariable {

	private final String name;
	private final String value;
	private final String type;

	public GadgetAPIVariable(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	String getName() { return name; }

	String getValue() { return value; }

	String getType() { return type; }
}
