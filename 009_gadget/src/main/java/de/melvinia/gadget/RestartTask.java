/*
 * Timer task that restarts the integration package, printing the stack trace of any exception.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class RestartTask extends TimerTask {

	@Override
	public void run() {
		Gadget.log.info("RestartTask...[running].");

		try {
			Provisioning.restartIntegrationpackage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
