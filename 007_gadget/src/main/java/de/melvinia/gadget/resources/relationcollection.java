/*
 * Handles API requests on a relation collection identified by the request's resource id: view run
 * executes it through RelationCollectionManager using this engine's id, and view modify hands the
 * request's name, description, status, processing mode and parameters to
 * RelationCollectionManager.modifyRelationCollection. One success flag, initially false, decides
 * whether the reply is success or error, so an unknown view is answered with an error.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.RelationCollectionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class relationcollection implements GadgetResource{

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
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
		
		String collectionid = gdRequest.getResourceid();
		String action = gdRequest.getResourceview();
		Boolean success = false;
		
		if(action.equalsIgnoreCase("run")) {
			{
				String thisengineid = CollectorEngine.engine.getEngineid();
				try {
					// A run counts as successful as soon as runRelationCollection returns without
					// throwing; its reply is written by the closing check.
					RelationCollectionManager.runRelationCollection(thisengineid,collectionid);
					success = true;
				}
				catch(Exception e) {
					success = false;
				}
			}
		}
		
		if(action.equalsIgnoreCase("modify")) {
			success = false;
			try {
				String name = gdRequest.getVariable("name");
				log.info("api." + this.getClass().getSimpleName() + ".modify()...name: " + name);
				
				String description = gdRequest.getVariable("description");
				log.info("api." + this.getClass().getSimpleName() + ".modify()...description: " + description);
				
				String status = gdRequest.getVariable("status");
				log.info("api." + this.getClass().getSimpleName() + ".modify()...status: " + status);
				
				String processingmode = gdRequest.getVariable("processingmode");
				log.info("api." + this.getClass().getSimpleName() + ".modify()...processingmode: " + processingmode);
				
				String parameters = gdRequest.getVariable("parameters");
				log.info("api." + this.getClass().getSimpleName() + ".modify()...parameters: " + parameters);
				
				try {
					// The boolean returned by the manager becomes the outcome; exceptions from it
					// are caught here, and the outer catch covers failures while the variables are
					// read or logged.
					success = RelationCollectionManager.modifyRelationCollection(collectionid, name, description, status, processingmode, parameters);
				}
				catch (Exception e){
					success = false;
				}

			} catch (Exception e) {
				success = false;
			}
			
			if(success) { gdResponse.setSuccess(); }	
			else { gdResponse.setError(); } 
		}
		
		// Runs for every view, so run is answered here and any view other than run or modify, with
		// success still false, gets an error.
		if(success) { gdResponse.setSuccess(); }	
		else { gdResponse.setError(); } 
		
	}
	
}
