package de.melvinia.plugin.mail;

/**
 * Exception for a wrong or missing mail parameter.
 */
public class MailException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public MailException(String message) {
	super(message);
    }
}
