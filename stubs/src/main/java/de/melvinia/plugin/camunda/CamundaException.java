// Stands in for the Camunda plugin's CamundaException: the engine behind the URL cannot be used (not started, not
// logged in).
package de.melvinia.plugin.camunda;

public class CamundaException extends Exception {

	private static final long serialVersionUID = 1L;

	public CamundaException(String message) {
		super(message);
	}

	public CamundaException(String message, Throwable cause) {
		super(message, cause);
	}
}
