/*
 * Handles an update whose resource view is "run" by asking the collector engine's maintenance
 * scheduler to launch the statistic collector cache cleaner for the current engine id, then marks
 * the response as success or error.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;

public class statisticcollectorcachecleaner implements GadgetResource {

	//not used
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	//not used
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	//not used
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		//Gain engineid.
		String engineid = CollectorEngine.engine.getEngineid();
		// The resource view picks the action: "run" or "RUN" launches the cleaner, while any other
		// view leaves the response unset.
		String action = gdRequest.getResourceview();

		Boolean success = false;
		if(action.equalsIgnoreCase("run")){
			//Launch the statistic collector cache cleaner.
			try{
				// Any exception from the launch is caught and reported as an error response rather
				// than thrown to the caller.
				CollectorEngine.maintenancescheduler.launchStatisticCollectorCacheCleaner(engineid);
				success = true;
			}catch(Exception e){
				success = false;
			}
			if(success){
				gdResponse.setSuccess();
			}else{
				gdResponse.setError();
			}
		}

	}

}
