/*
 * Timer job that logs a start line and asks Governance to configure the integration package,
 * printing any exception.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class ConfigurationTask extends TimerTask {

	private String id;
	
	public ConfigurationTask(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		Gadget.log.info("ConfigurationTask...[running].");
		try {
			Governance.configureIntegrationpackage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
