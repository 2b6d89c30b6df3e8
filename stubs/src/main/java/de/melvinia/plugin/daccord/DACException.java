// Stands in for the daccord plugin's DACException: the error of a daccord object, carrying a message key.
package de.melvinia.plugin.daccord;

public class DACException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DACException(String message) {
		super(message);
	}
}
