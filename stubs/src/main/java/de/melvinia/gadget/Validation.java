// Stands in for the gadget host framework's Validation: the conditions a request parameter must
// meet (gdRequest.getParameter(name, validation)). A name like "LETTER_NOTAGS_LCHAR50" holds several
// conditions; "DEFAULT" means NOTAGS. With a delimiter every item of the list is checked.
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.List;

public class Validation {

	private final List<Condition> conditions = new ArrayList<>();
	private Character delimiter = null;

	public Validation(String conditionnames) {
		addConditions(conditionnames);
	}

	public Validation(Condition condition) {
		addCondition(condition);
	}

	public Validation(char delimiter, String[] conditionnames) {
		this.delimiter = delimiter;
		for (String names : conditionnames) {
			addConditions(names);
		}
	}

	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	public void addConditions(String conditionnames) {
		String[] tokens = conditionnames.toUpperCase().split("_");
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			if (token.equals("DEFAULT")) {
				token = "NOTAGS";
			}
			if (token.equals("ALPHANUMERIC") && i + 1 < tokens.length) {
				token = token + "_" + tokens[++i];
			}
			conditions.add(new Condition(token));
		}
	}

	/** the name of the first condition the value does not meet, or null when it meets all */
	String check(String value) {
		if (delimiter != null && value != null) {
			for (String item : value.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), -1)) {
				String failed = checkOne(item.trim());
				if (failed != null) {
					return failed;
				}
			}
			return null;
		}
		return checkOne(value);
	}

	private String checkOne(String value) {
		for (Condition condition : conditions) {
			if (!condition.isMetBy(value)) {
				return condition.getName();
			}
		}
		return null;
	}
}
