package de.melvinia.gadget;

import java.util.TimerTask;

/**
 * The Class ConfigurationTask.
 * Basically TimerTask class that implements timed execution of given code.<br>
 * Will configure the integration package.
 */

public class ConfigurationTask extends TimerTask {

	/** The id of this task. */
	private String id;

	/**
	 * Instantiates a new configuration task.
	 *
	 * @param id The id of this task.
	 */
	public ConfigurationTask(String id){
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void run() {
		// Runs on a timer thread; any exception from the configuration step is caught and printed
		// so the timer thread is not terminated by it.
		Gadget.log.info("ConfigurationTask...[running].");
		try{
			Provisioning.configureIntegrationpackage();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
