// Stands in for the rules library's RuleEvaluableString: an object of one type with string attributes that a rule
// is evaluated against.
package de.melvinia.plugin.rules;

import java.util.HashMap;
import java.util.Map;

public class RuleEvaluableString {

	private final String objecttype;
	private final Map<String, String> attributes = new HashMap<>();

	public RuleEvaluableString(String objecttype) {
		this.objecttype = objecttype;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	String getObjecttype() {
		return objecttype;
	}

	/** null when the object does not have the attribute */
	String getAttribute(String name) {
		return attributes.get(name);
	}
}
