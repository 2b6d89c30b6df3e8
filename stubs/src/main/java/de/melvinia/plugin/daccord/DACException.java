// Stands in for the system plugin's DACException: the error of a system object, carrying a message key.
package de.melvinia.plugin.daccord;

public class DACException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DACException(String message) {
		super(message);
	}
}
