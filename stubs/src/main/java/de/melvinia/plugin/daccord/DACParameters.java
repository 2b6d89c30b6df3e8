// Stands in for the system plugin's DACParameters: named parameter values handed to a data helper,
// given as "name=value;name=value" (or "") and extended with add().
package de.melvinia.plugin.daccord;

import java.util.LinkedHashMap;

public class DACParameters {

	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	public DACParameters(String parameters) {
		if (parameters == null) return;
		for (String pair : parameters.split(";")) {
			int i = pair.indexOf('=');
			if (i > 0) add(pair.substring(0, i).trim(), pair.substring(i + 1));
		}
	}

	public void add(String name, String value) {
		parameters.put(name, value);
	}

	LinkedHashMap<String, String> map() {
		return parameters;
	}
}
