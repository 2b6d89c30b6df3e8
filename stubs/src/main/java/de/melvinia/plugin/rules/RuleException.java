// Stands in for the rules library's RuleException: a rule that cannot be read (empty, not XML, unknown operator, ...).
package de.melvinia.plugin.rules;

public class RuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public RuleException(String message) {
		super(message);
	}

	public RuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
