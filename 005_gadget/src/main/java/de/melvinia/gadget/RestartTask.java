/*
 * Timer task that logs its start and restarts the workflow engine, printing any exception instead
 * of throwing it.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class RestartTask extends TimerTask {

	@Override
	public void run() {
		
		Gadget.log.info("RestartTask...[running].");
		
		try {
			WorkflowEngine.restartEngine();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
