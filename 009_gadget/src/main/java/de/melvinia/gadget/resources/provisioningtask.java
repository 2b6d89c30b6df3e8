/*
 * Provisioning-task resource for the gadget API, where only update does any work. When the
 * request's resource view is "confirmexecution" in any letter case, it reads a property name and
 * value from the request variables. It then passes them, with the status "executionconfirmed", to
 * setStatusByProperty on the account, security-object and permission task types through the shared
 * Provisioning.dacconnection. Create, delete and get are empty.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedAccountTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedPermissionTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedSecurityObjectTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class provisioningtask implements GadgetResource {
	/**
	 * Logs under the name Gadget.NAME, not this class's name.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}
	
	@Override
	public void delete (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}
	
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String action = gdRequest.getResourceview();

		// The null check comes first, so a request without a resource view is ignored instead of
		// throwing; any other view also falls through with no effect.
		if (action != null && action.equalsIgnoreCase("confirmexecution")) {
			String propertyname = gdRequest.getVariable("propertyname");
			// Values are logged as received, so a missing variable appears as "null" in the
			// message.
			log.info("api." + this.getClass().getSimpleName() + "...propertyname: " + propertyname);
			String propertyvalue = gdRequest.getVariable("propertyvalue");
			log.info("api." + this.getClass().getSimpleName() + "...propertyvalue: " + propertyvalue);
			
			// The same name, value and status go to all three task types, one after another.
			RequestedAccountTask.setStatusByProperty(Provisioning.dacconnection, propertyname, propertyvalue, "executionconfirmed");
			RequestedSecurityObjectTask.setStatusByProperty(Provisioning.dacconnection, propertyname, propertyvalue, "executionconfirmed");
			RequestedPermissionTask.setStatusByProperty(Provisioning.dacconnection, propertyname, propertyvalue, "executionconfirmed");
		}		
	}	
}
