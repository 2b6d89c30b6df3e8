// Stands in for the gadget host framework's Condition: one rule a request value must meet
// (NONE, NOTNULL, NOTEMPTY, NOTAGS, NOQUOTES, INTEGER, BOOLEAN, LETTER, ALPHANUMERIC_COMMON,
// ALPHANUMERIC_SPECIAL, LCHAR<n> / LCHARN with a length). Empty values pass all but NOTNULL/NOTEMPTY.
package de.melvinia.gadget;

public class Condition {

	private final String name;
	private final int length;

	public Condition(String name) {
		this(name, -1);
	}

	public Condition(String name, int length) {
		String upper = name.toUpperCase();
		if (length < 0 && upper.matches("LCHAR\\d+")) {
			length = Integer.parseInt(upper.substring(5));
			upper = "LCHARN";
		}
		this.name = upper;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	boolean isMetBy(String value) {
		if (name.equals("NOTNULL")) {
			return value != null;
		}
		if (name.equals("NOTEMPTY")) {
			return value == null || !value.isEmpty();
		}
		if (value == null || value.isEmpty()) {
			return true;
		}
		switch (name) {
			case "NONE":
				return true;
			case "NOTAGS":
				return value.indexOf('<') < 0 && value.indexOf('>') < 0;
			case "NOQUOTES":
				return value.indexOf('\'') < 0 && value.indexOf('"') < 0;
			case "INTEGER":
				return value.matches("-?\\d+");
			case "BOOLEAN":
				return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
			case "LETTER":
				return value.matches("[\\p{L} ]+");
			case "ALPHANUMERIC_COMMON":
				return value.matches("[\\p{L}\\p{N} _.,@:-]+");
			case "ALPHANUMERIC_SPECIAL":
				return value.matches("[^\\p{Cntrl}<>]+");
			case "LCHARN":
				return length < 0 || value.length() <= length;
			default:
				throw new IllegalArgumentException("unknown condition: " + name);
		}
	}
}
