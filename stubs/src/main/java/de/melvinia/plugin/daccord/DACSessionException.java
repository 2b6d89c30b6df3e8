// Stands in for the system plugin's DACSessionException: a session to the system database could not be opened.
package de.melvinia.plugin.daccord;

public class DACSessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DACSessionException(String message) {
		super(message);
	}
}
