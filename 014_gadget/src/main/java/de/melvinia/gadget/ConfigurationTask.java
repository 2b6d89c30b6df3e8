package de.melvinia.gadget;

import java.util.TimerTask;

/**
 * Timer task that retries the configuration of the integration package at the system on each run.
 */
public class ConfigurationTask extends TimerTask {

	private String id;

	public ConfigurationTask(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		Gadget.log.info("ConfigurationTask...[running]: " + id);
		// An exception escaping run() would end the Timer's thread and every later retry, so it is
		// only logged.
		try {
			Accounts.configureIntegrationpackage();
		} catch (Exception e) {
			Gadget.log.error("ConfigurationTask...[ERROR]: ", e);
		}
	}
}
