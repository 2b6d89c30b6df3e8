// Stands in for the rules library's RuleOperator: the comparisons a rule condition may use, each evaluated on an
// attribute value and written as the matching Cypher predicate. Like Cypher, a missing attribute matches nothing.
package de.melvinia.plugin.rules;

import de.melvinia.plugin.xml.XML;

import java.util.regex.Pattern;

public enum RuleOperator {

	EQUALS("%s = %s"),
	NOTEQUALS("%s <> %s"),
	CONTAINS("%s CONTAINS %s"),
	NOTCONTAINS("NOT %s CONTAINS %s"),
	STARTSWITH("%s STARTS WITH %s"),
	ENDSWITH("%s ENDS WITH %s"),
	MATCHES("%s =~ %s");

	private final String cypher;

	RuleOperator(String cypher) {
		this.cypher = cypher;
	}

	/** the operator of that name, ignoring case, '_', '-' and blanks (e.g. "not_equals", "startsWith") */
	public static RuleOperator fromName(String name) throws RuleException {
		if (name != null) {
			String plain = name.replaceAll("[_\\-\\s]", "");
			for (RuleOperator op : values()) {
				if (op.name().equalsIgnoreCase(plain)) return op;
			}
		}
		throw new RuleException("ERROR_RULE_UNKNOWN_OPERATOR: " + name);
	}

	/** the operator names as <operators><operator><id>NAME</id></operator>...</operators> */
	public static XML getOperatorNamesXML() {
		XML operators = new XML("operators");
		for (RuleOperator op : values()) {
			XML operator = new XML("operator");
			operator.appendNode("id", op.name());
			operators.appendXML(operator);
		}
		return operators;
	}

	boolean evaluate(String actual, String expected) {
		if (actual == null) return false;
		switch (this) {
			case EQUALS: return actual.equals(expected);
			case NOTEQUALS: return !actual.equals(expected);
			case CONTAINS: return actual.contains(expected);
			case NOTCONTAINS: return !actual.contains(expected);
			case STARTSWITH: return actual.startsWith(expected);
			case ENDSWITH: return actual.endsWith(expected);
			default: return Pattern.matches(expected, actual);
		}
	}

	String toCypher(String property, String literal) {
		return String.format(cypher, property, literal);
	}
}
