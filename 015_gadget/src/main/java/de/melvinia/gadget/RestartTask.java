/*
 * Timer job that logs a start line and asks Governance to restart the integration package.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class RestartTask extends TimerTask {

	@Override
	public void run() {
		Gadget.log.info("RestartTask...[running].");
		try {
			Governance.restartIntegrationpackage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
