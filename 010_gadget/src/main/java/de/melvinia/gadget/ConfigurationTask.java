/*
 * Timer task that, on every scheduled run, logs and asks Requests to configure the integration
 * package, printing any exception instead of letting it escape the timer thread.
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
		    Requests.configureIntegrationpackage();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    
    }	

}
