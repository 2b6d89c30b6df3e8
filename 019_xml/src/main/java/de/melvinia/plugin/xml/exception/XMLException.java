/*
 * Builds messages as the reason's detail, then ": ", then the parameter or the cause's message; a
 * null message reads "null".
 */
package de.melvinia.plugin.xml.exception;

/**
 * Exception of the XML library with its reason.
 */
public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLException(ExceptionReasons reason, String parameter) {
	super(reason.detail() + ": " + parameter);
    }

    public XMLException(ExceptionReasons reason, Throwable cause) {
	super(reason.detail() + ": " + cause.getMessage(), cause);
    }
}
