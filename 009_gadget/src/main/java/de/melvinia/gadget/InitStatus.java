package de.melvinia.gadget;

/**
 * Result of one initialization step: an error or warning with its status message.
 */
public class InitStatus {

	/**
	 * Starts as success with the message SUCCESS. Only setError changes error and message.
	 */
	private boolean error = false;
	private boolean warning = false;
	private String statusmessage = "SUCCESS";

	public boolean isError() {
		return error;
	}

	public boolean isWarning() {
		return warning;
	}

	/**
	 * Uses the generic message ERROR.
	 */
	public void setError() {
		setError("ERROR");
	}

	public void setError(String statusmessage) {
		this.error = true;
		this.statusmessage = statusmessage;
	}

	public String getStatusmessage() {
		return statusmessage;
	}
}
