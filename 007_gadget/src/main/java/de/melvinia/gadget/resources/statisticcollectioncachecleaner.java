/*
 * Lets an API caller trigger the statistic collection cache cleaner through
 * CollectorEngine.maintenancescheduler, passing the id of the engine this code runs in, read from
 * CollectorEngine.engine.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;

/**
 * API resource that starts the statistic collection cache cleaner for this engine; only the "run"
 * view of update does anything.
 */
public class statisticcollectioncachecleaner implements GadgetResource{

	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {	
	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {	
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String engineid = CollectorEngine.engine.getEngineid();
		String action = gdRequest.getResourceview();
		
		if(action.equalsIgnoreCase("run")) {
			Boolean success = false;
			
			try {	
				// The reply is success once this launch call returns and error if it throws; the
				// exception is swallowed without logging, so the client gets no detail.
				CollectorEngine.maintenancescheduler.launchStatisticCollectionCacheCleaner(engineid);
				success = true;

			} catch (Exception e) {
				success = false;
			}
			
			if(success) { gdResponse.setSuccess(); }	
			else { gdResponse.setError(); } 
		}	
	}
}
