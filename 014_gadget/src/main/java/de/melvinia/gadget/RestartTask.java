package de.melvinia.gadget;

import java.util.TimerTask;

/**
 * Timer task that asks the system to restart this integration package.
 */
public class RestartTask extends TimerTask {

	public RestartTask() {
	}

	@Override
	public void run() {
		Gadget.log.info("RestartTask...[running].");
		// Caught so that a failure cannot end the Timer thread that runs this task.
		try {
			Accounts.restartIntegrationpackage();
		} catch (Exception e) {
			Gadget.log.error("RestartTask...[ERROR]: ", e);
		}
	}
}
