/*
 * Timer task that logs its start and then reconfigures the workflow engine.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class ConfigurationTask extends TimerTask {
	
	private String id;
	
	public ConfigurationTask(String id) {
		super();
		this.id   = id;
	}

	@Override
	public void run() {
		
		Gadget.log.info("ConfigurationTask...[running].");
				
		// Printing the exception here keeps it from escaping run, where it would end the Timer's
		// thread.
		try {
			WorkflowEngine.configureEngine();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
