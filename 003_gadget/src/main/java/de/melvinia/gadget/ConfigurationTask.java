package de.melvinia.gadget;

import java.util.TimerTask;

/**
 * Timer task that retries the configuration of the connector at the system gadget.
 */
public class ConfigurationTask extends TimerTask {

	private String id;

	public ConfigurationTask(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		Gadget.log.info("ConfigurationTask...[running] " + id + ".");
		try {
			// The result replaces CSVConnector.configurationaction; a failure leaves the old
			// value.
			CSVConnector.configurationaction = CSVConnector.configureConnector();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
