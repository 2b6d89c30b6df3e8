package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskHandler;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACTaskResponse;
import de.melvinia.plugin.daccord.extensions.provisioning.model.Account;
import de.melvinia.plugin.daccord.extensions.provisioning.model.ProvisioningConfiguration;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedAccountTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedPermissionTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedSecurityObjectTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.SecurityObject;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes created and modified provisioning related tasks 
 * (RequestedAccountTask, RequestedPermissionTask, RequestedSecurityObjectTask) and their relation events.
 */
public class ProvisioningRequestedTaskConsumerTask extends KafkaConsumerTask {

	private final Graph database = Provisioning.dacconnection.dacsystemdb().db();
	private HashMap<String, HashMap<String, ProvisioningConfiguration>> systemToProvisioningConfiguration = new HashMap<String, HashMap<String, ProvisioningConfiguration>>(); // hashmap for provisioning configurations for each system
	
	
    @Override
    public void execute(Object events) {
  	
    	// Matches on the exact runtime class name, so a subclass of EventCollectionDTO is ignored
    	// as well. Any other payload returns silently without logging.
    	if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) return;
    	EventCollectionDTO ecEvents = (EventCollectionDTO) events;
		
    	int numberofevents = ecEvents.getEvents().size();
		Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...received {} events.",numberofevents);
		// clear cached provisioning configurations
		systemToProvisioningConfiguration = new HashMap<String, HashMap<String, ProvisioningConfiguration>>();				
		// The order below matters. Account tasks run first, so an RPT in the same batch sees its
		// RAT's new status when it is read from the database. Relation deletions run last, after
		// the task handlers have run.
		Map<String, Set<EventDTO>> eventMap = ecEvents.getEventMap();

		// RequestedAccountTask events...
		if (eventMap.get("RequestedAccountTask") != null) {
			// Each event set is copied before processing, so the handlers never iterate the
			// collection's own sets.
			Set<EventDTO> ratEvents = new HashSet<EventDTO>(eventMap.get("RequestedAccountTask"));
			processRequestedAccountTaskEvents(ratEvents);
		}
		
		// RequestedPermissionTask events...
		if (eventMap.get("RequestedPermissionTask") != null) {
			Set<EventDTO> rptEvents = new HashSet<EventDTO>(eventMap.get("RequestedPermissionTask"));
			processRequestedPermissionTaskEvents(rptEvents);			
		}
		
		// RequestedSecurityObjectTask events...
		if (eventMap.get("RequestedSecurityObjectTask") != null) {
			Set<EventDTO> rsoEvents = new HashSet<EventDTO>(eventMap.get("RequestedSecurityObjectTask"));
			processRequestedSecurityObjectTaskEvents(rsoEvents);
		}

		// Account/RequestedAccountTask to RequestedPermissionTask relation events...
		// if Account/RequestedAccountTask or SecurityObject/RequestedSecurityObjectTask was deleted and RequestedPermissionTask still exists 
		Set<EventDTO> rptRelationEvents = new HashSet<EventDTO>();
		// Both relation types feed one set, so one deletion query handles either side being
		// removed.
		if (eventMap.get("HAS_REQUESTEDPERMISSIONTASK") != null) rptRelationEvents.addAll(eventMap.get("HAS_REQUESTEDPERMISSIONTASK"));
		if (eventMap.get("HAS_REQUESTEDPERMISSION") != null) rptRelationEvents.addAll(eventMap.get("HAS_REQUESTEDPERMISSION"));

		
		if (!rptRelationEvents.isEmpty()) processHasRequestedPermissionTaskEvents(rptRelationEvents);			

    }
    
    private void processRequestedAccountTaskEvents(Set<EventDTO> ratEvents) {
      	
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...process {} RequestedAccountTask events...",ratEvents.size());
    	Set<String> allRATids = new HashSet<String>();
    	Set<String> createdRATids = new HashSet<String>(); // rats that need to be processed due to creation
    	Set<String> modifiedRATids = new HashSet<String>(); // rats that need to be processed due to modification of status - triggered by MODIFY event of RequestedAccountTask
    	
		Map<String, RequestedAccountTask> requestedAccountTasks = new HashMap<String, RequestedAccountTask>();  

		// get task ids that need to be processed in some way due to creation or via modification
		for (EventDTO event: ratEvents) {
		
			String ratGUID = event.getSourcenodeUniqueid();
			RequestedAccountTask.Status status = null;
			if (event.getPropertyEvent("status") != null) {
				status = RequestedAccountTask.Status.fromString(event.getPropertyEvent("status").getNewvalue());
			}
			// Events without a status change, or with a status that does not map, are skipped
			// entirely.
			if (status != null) {
				
				// process creation event with task status OPEN only - no need to cover other cases
				if ((event.getType() == EventDTO.EventType.CREATE_NODE) && status == RequestedAccountTask.Status.OPEN) {
					createdRATids.add(ratGUID);
				}
				
				// on modification we need to process two cases (after a status change, triggered by MODIFY event of RequestedAccountTask):
				if (event.getType() == EventDTO.EventType.MODIFY_NODE) {
					// These statuses mean the account now exists or was handed on, so tasks
					// waiting on it can be released below.
					if (EnumSet.of(RequestedAccountTask.Status.CREATEDINAPPLICATION, RequestedAccountTask.Status.NOTIFIED, RequestedAccountTask.Status.CREATED).contains(status)) {
						modifiedRATids.add(ratGUID);
					} else if (status == RequestedAccountTask.Status.OPEN) {
						// if status was modified to *open* from waiting or planned, the task is handled like a newly created one
						// so we only need check if the old status value was "waiting" or "planned"
						RequestedAccountTask.Status oldstatus = RequestedAccountTask.Status.fromString(event.getPropertyEvent("status").getOldvalue());
						// OPEN reached from WAITING or PLANNED is treated like a new creation.
						// OPEN reached from any other status is ignored, so it does not provision
						// twice.
						if (EnumSet.of(RequestedAccountTask.Status.WAITING, RequestedAccountTask.Status.PLANNED).contains(oldstatus)) {
							createdRATids.add(ratGUID);
						}
					}

				}
			}
		}
	    	
    	// now get all needed request tasks from the database
		allRATids.addAll(createdRATids);
		allRATids.addAll(modifiedRATids);
		
		if (!allRATids.isEmpty()) {
			Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...get RequestedAccountTasks from database...");
			// One bulk read for all selected IDs. IDs missing from the result, for example tasks
			// already deleted, are skipped by the null checks below.
			requestedAccountTasks = RequestedAccountTask.getByGUIDs(database, allRATids);
		}
				
		// Create... process tasks
		if (!createdRATids.isEmpty()) {
			for (String requestedaccounttaskglobaluniqueid : createdRATids) {
				RequestedAccountTask rat = requestedAccountTasks.get(requestedaccounttaskglobaluniqueid);
				
				if (rat != null) {
					
					String systemid = rat.getSystemid();
					String personglobaluniqueid = rat.getTargenodeglobaluniqueid(); // person to which to provision the account	
					RequestedAccountTask.Action action = rat.getAction();
						
					// setting up provisioning configuration of the system
					ProvisioningConfiguration provisioningConfiguration = getProvisioningConfiguration(systemid, requestedaccounttaskglobaluniqueid, "Account", action.toString());
					
					if (provisioningConfiguration != null) {
						
						HashMap<String, String> hmPerson = new HashMap<String, String>();
					    if (personglobaluniqueid != null && !personglobaluniqueid.isBlank()) {
					    	// person data
						    hmPerson = DACProvisioningDataHelper.getPerson(Provisioning.dacconnection, personglobaluniqueid);
					    }
						    
					    // get system data
					    HashMap<String, String> hmSystem = DACProvisioningDataHelper.getSystemHashMap(Provisioning.dacconnection, systemid);
						
						String classname = provisioningConfiguration.getClassName(action.toString());
						ProvisioningConfiguration.ProvisioningType provisioningtype = provisioningConfiguration.getType(action.toString());
						String method = action.getMethodName();
						String statusAfterMethodInvocation = action.getStatusNameAfterMethodInvocation(provisioningConfiguration, action.toString());
						Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...handle RAT task ({}) with class: {}, provsioningtype: {}, method: {}, status: {}, statusAfterMethodInvocation: {}", requestedaccounttaskglobaluniqueid, classname, provisioningtype, method, rat.getStatus(), statusAfterMethodInvocation);
						
	    				// When the action has no method name, nothing is invoked and the task
	    				// status is not changed.
	    				if (!method.isBlank()) {
	    					try {
								// The handler class needs a public no-argument constructor.
								// getDeclaredMethod only finds a method declared on that class
								// itself, not an inherited one, with exactly five HashMap
								// parameters. Any failure here lands in the catch below.
								Class<?> cls = Class.forName(classname);
								DACProvisioningTaskHandler thisprovisioningtaskhandler = (DACProvisioningTaskHandler) cls.getConstructor().newInstance();
								// call the provisioning method
								Method thisMethod = thisprovisioningtaskhandler.getClass().getDeclaredMethod(method, HashMap.class, HashMap.class, HashMap.class, HashMap.class, HashMap.class);
								HashMap<String,Object> hmData = new HashMap<String,Object>();
								hmData.put("dacconnection", Provisioning.dacconnection);
								hmData.put("gadgetconfiguration", Provisioning.gdConfig);
								hmData.put("mailhelper", Provisioning.mailhelper);
								hmData.put("gadgetlog", Gadget.log);
			    				// Argument order is fixed: shared data, task properties, person,
			    				// system, provisioning properties. hmPerson is an empty map, not
			    				// null, when the task has no target person.
			    				DACTaskResponse trResponse = (DACTaskResponse) thisMethod.invoke(thisprovisioningtaskhandler, hmData, rat.getProperties(), hmPerson, hmSystem, provisioningConfiguration.getProperties(action.toString()));
			    				if (trResponse.wasSuccess()) {
			    					Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...Successfully invoked provisioning method: {}", method);
			    					// set status and properties of RAT after successful method invocation
			    					RequestedAccountTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedaccounttaskglobaluniqueid, statusAfterMethodInvocation, trResponse.getProperties(systemid), trResponse.getDisplayname());
			    				} else {
			    					Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...ERROR invoking provisioning method: {}", method);
			    					// A handler reporting failure sets the task to "error" and
			    					// clears the response properties.
			    					RequestedAccountTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedaccounttaskglobaluniqueid, "error", new HashMap<String, String>(), null);
			    				}
							} catch (Exception e) {
								Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...error executing method in event handler.",e);
							}
	    				}					
					}
				}
			}
		}
		

		
		// Modify... process tasks
		// process all modified RequestedAccountTasks with status createdinapplication, created or notified: 
		// waiting tasks assigned to this RAT are set to open (AUTOMATIC, MANUALSINGLE, INTERNAL) or notified (MANUALGROUPED)
		if (!modifiedRATids.isEmpty()) {
			for (String requestedaccounttaskglobaluniqueid : modifiedRATids) {
				RequestedAccountTask rat = requestedAccountTasks.get(requestedaccounttaskglobaluniqueid);
				
				if (rat != null) {
					
					String systemid = rat.getSystemid();
					RequestedAccountTask.Status requestedaccounttaskstatus = rat.getStatus();
					RequestedAccountTask.Action action = rat.getAction();
					Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...requestedaccounttaskstatus: {}", requestedaccounttaskstatus);
					// rats with status createdinapplication, created or notified will be considered
					if (EnumSet.of(RequestedAccountTask.Status.CREATEDINAPPLICATION, RequestedAccountTask.Status.NOTIFIED, RequestedAccountTask.Status.CREATED).contains(requestedaccounttaskstatus)) {
						// setting up provisioning configuration of the system
						ProvisioningConfiguration provisioningConfiguration = getProvisioningConfiguration(systemid, requestedaccounttaskglobaluniqueid, "Account", action.toString());
					
						if (provisioningConfiguration != null) {
							ProvisioningConfiguration.ProvisioningType provisioningtype = provisioningConfiguration.getType(action.toString());
							Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...provisioningtype: {}", provisioningtype);
							// waiting assigned tasks, as their assigned requestedaccounttask changed, will be set to open (in case of automatic, internal and manual single) or to notified (in case of manual grouped provisioning type)
							String status = "";
							// Any other provisioning type leaves status as "" and still passes it
							// to both modify calls.
							switch (provisioningtype) {
							case AUTOMATIC: 
							case MANUALSINGLE:
							case INTERNAL: 
								status = "open";
								break;	
							case MANUALGROUPED: 
								status = "notified";
								break;
							default:
								break;
							}
							Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...Account successfully {}. We will change status of assigned RPTs and RATs to {}.",requestedaccounttaskstatus, status);
							// change status of waiting RequestedPermissionTasks assigned to this RequestedAccountTask
							RequestedPermissionTask.modifyWaitingTasksAssignedToRequestedAccountTask(database, requestedaccounttaskglobaluniqueid, status);
							// change status of waiting RequestedAccountTasks assigned to this RequestedAccountTask
							RequestedAccountTask.modifyTasksAssignedToRequestedAccountTask(database, requestedaccounttaskglobaluniqueid, status, RequestedAccountTask.Status.WAITING.toString());
						}
					}
				}
			}
		}
		Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...finished processing {} RequestedAccountTask events!",ratEvents.size());

    }    
    

    private void processRequestedPermissionTaskEvents(Set<EventDTO> rptEvents) {

    	Set<String> allRPTids = new HashSet<String>();
    	Set<String> createdRPTids = new HashSet<String>(); // rpts that need to be processed due to creation
    	Set<String> modifiedRPTids = new HashSet<String>(); // rpts that need to be processed due to modification of status - evaluating the MODIFY event of the RequestedPermissionTask
    	
    	Map<String, RequestedPermissionTask> requestedPermissionTasks = new HashMap<String, RequestedPermissionTask>(); 
    	for (EventDTO event: rptEvents) {
			RequestedPermissionTask.Status status = null;
			if (event.getPropertyEvent("status") != null) {
				status = RequestedPermissionTask.Status.fromString(event.getPropertyEvent("status").getNewvalue());
			}
				
			if (event.getType() == EventDTO.EventType.CREATE_NODE && status == RequestedPermissionTask.Status.OPEN) {
				createdRPTids.add(event.getSourcenodeUniqueid());
			}
			// Only changes to OPEN are processed. Other modifications of an RPT are ignored here.
			if (event.getType() == EventDTO.EventType.MODIFY_NODE && status == RequestedPermissionTask.Status.OPEN) { // only modifications to status "open" are processed
				modifiedRPTids.add(event.getSourcenodeUniqueid());
			}
		}
    	
		if (!createdRPTids.isEmpty()) Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...process {} CREATED RequestedPermissionTask events...",createdRPTids.size());
		if (!modifiedRPTids.isEmpty()) Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...process {} MODIFIED RequestedPermissionTask events...",modifiedRPTids.size());

    	// get all needed request tasks from the database
		allRPTids.addAll(createdRPTids);
		allRPTids.addAll(modifiedRPTids);
		
		if (!allRPTids.isEmpty()) {
			Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...get RequestedPermissionTasks from database...");
			requestedPermissionTasks = RequestedPermissionTask.getByGUIDs(database, allRPTids);
		}
		
		// Create... process tasks
		for (String requestedpermissiontaskglobaluniqueid : createdRPTids) {
			RequestedPermissionTask rpt = requestedPermissionTasks.get(requestedpermissiontaskglobaluniqueid);
			if (rpt != null) {
	    	    				
				Account account = rpt.getAccount(); // account or requestedaccounttask
	    		String systemid = account.getSystemid();    				    				
	    		String securityobjecttype = rpt.getPermissionType(); // SecurityObject or RequestedSecurityObjectTask
				RequestedPermissionTask.Action action = rpt.getAction();

				// setting up provisioning configuration of the system
				ProvisioningConfiguration provisioningConfiguration = getProvisioningConfiguration(systemid, requestedpermissiontaskglobaluniqueid, "HAS_PERMISSION", action.toString());
				if (provisioningConfiguration != null) {
						
	    		
					// Permissions on a RequestedSecurityObjectTask are not provisioned in this
					// branch. Only SecurityObject targets are handled.
					if (!account.isRequestedAccountTask() && securityobjecttype.equalsIgnoreCase("SecurityObject")) {
	    				// we have an already existing Account which already is provisioned to this system (as part of the users account in database) and a SecurityObject that will be provisioned directly
	    				executePermissionProvisioning(rpt, provisioningConfiguration);
	    			} else if (account.isRequestedAccountTask() && securityobjecttype.equalsIgnoreCase("SecurityObject")) {
		    			// we have an RequestedAccountTask which already was (or is beeing) provisioned to this system and a SecurityObject that will be provisioned directly 
	    					    				
	    				RequestedAccountTask.Status requestedaccounttaskstatus = account.getStatus();
	    				ProvisioningConfiguration.ProvisioningType provisioningtype = provisioningConfiguration.getType(action.toString());
	    				Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...provisioningtype: {}", provisioningtype);
		    			Gadget.log.debug("ProvisioningRequestedTaskConsumerTask.()...requestedaccountstatus: {}", requestedaccounttaskstatus);
	    				// RequestedAccountTask has already been executed, provision the permission directly...   					 
	    				if ((provisioningtype == ProvisioningConfiguration.ProvisioningType.INTERNAL && requestedaccounttaskstatus == RequestedAccountTask.Status.CREATED) 
	    						|| (provisioningtype == ProvisioningConfiguration.ProvisioningType.AUTOMATIC && requestedaccounttaskstatus == RequestedAccountTask.Status.CREATEDINAPPLICATION) 
	    						|| ((provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALSINGLE || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALGROUPED) 
	    								&& (requestedaccounttaskstatus == RequestedAccountTask.Status.EXECUTIONCONFIRMED || requestedaccounttaskstatus == RequestedAccountTask.Status.NOTIFIED))) { 
			    				executePermissionProvisioning(rpt, provisioningConfiguration);
	    				} else {
	    					// in all other cases the permission request will be set to waiting, unless it already is
	    					if (rpt.getStatus() != RequestedPermissionTask.Status.WAITING) {
		    					Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...requestedaccounttaskstatus: {} for provisioningtype {}. Permission request will be set to waiting....", requestedaccounttaskstatus, provisioningtype);
		    					 RequestedPermissionTask.modifyTasksAssignedToRequestedAccountTask(database, account.getGlobaluniqueid(), rpt.getPermissionglobaluniqueid(), "waiting", null);
	    					}		
	    				}
	    			}
				}
			}				
    	}
		
		// Modify... process tasks
		for (String requestedpermissiontaskglobaluniqueid : modifiedRPTids) {
			RequestedPermissionTask rpt = requestedPermissionTasks.get(requestedpermissiontaskglobaluniqueid);
			if (rpt != null) {
				Account account = rpt.getAccount(); // account or requestedaccounttask
	    		String securityobjecttype = rpt.getPermissionType(); // SecurityObject or RequestedSecurityObjectTask
	    		String systemid = account.getSystemid();    				    				
				RequestedPermissionTask.Action action = rpt.getAction();
				// setting up provisioning configuration of the system
				ProvisioningConfiguration provisioningConfiguration = getProvisioningConfiguration(systemid, requestedpermissiontaskglobaluniqueid, "HAS_PERMISSION", action.toString());
				if (provisioningConfiguration != null) {
	    		    							
					RequestedPermissionTask.Status requestedpermissiontaskstatus = rpt.getStatus();
					Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...process MODIFY RequestedPermissionTask with requestedpermissiontaskstatus: {}", requestedpermissiontaskstatus);
					
					if (requestedpermissiontaskstatus == RequestedPermissionTask.Status.OPEN) {
		    					
						if (!account.isRequestedAccountTask() && securityobjecttype.equalsIgnoreCase("SecurityObject")) {
		    				// we have an already existing Account which already is provisioned to this system (as part of the users account in database) and a SecurityObject that will be provisioned directly
			   				executePermissionProvisioning(rpt, provisioningConfiguration);
		    			} else if (account.isRequestedAccountTask() && securityobjecttype.equalsIgnoreCase("SecurityObject")) {
			    			// we have an RequestedAccountTask which already was (or is beeing) provisioned to this system and a SecurityObject that will be provisioned directly 
	
		    				RequestedAccountTask.Status requestedaccounttaskstatus = account.getStatus();			    			
		    				// RequestedAccountTask has already been executed, provision the permission directly...
		    				// RequestedPermissionTasks where accounttask is not requestedaccounttask (so it is an already existing account) will never have this "waiting" status!
		    				if (requestedaccounttaskstatus == RequestedAccountTask.Status.CREATED 
		    						|| requestedaccounttaskstatus == RequestedAccountTask.Status.CREATEDINAPPLICATION 
		    						|| requestedaccounttaskstatus == RequestedAccountTask.Status.EXECUTIONCONFIRMED
		    						|| requestedaccounttaskstatus == RequestedAccountTask.Status.NOTIFIED) { 
		    					executePermissionProvisioning(rpt, provisioningConfiguration);
		    				} else {
			    				// otherwise the permission request is set to waiting
		    					 RequestedPermissionTask.modifyTasksAssignedToRequestedAccountTask(database, account.getGlobaluniqueid(), rpt.getPermissionglobaluniqueid(), "waiting", null);
		    				}
		    			} 
					}
				}
			}
		}
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...finished processing {} RequestedPermissionTask events!",rptEvents.size());
    }
        

    private void processRequestedSecurityObjectTaskEvents(Set<EventDTO> rsoEvents) {
    	
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...process {} RequestedSecurityObjectTask events...",rsoEvents.size());
    	Set<String> allRSOids = new HashSet<String>();
    	Set<String> createdRSOids = new HashSet<String>(); // rsos that need to be processed due to creation
    	Set<String> modifiedRSOids = new HashSet<String>(); // rsos that need to be processed due to modification of status - evaluating the MODIFY event of the RequestedSecurityObjectTask
    	
		for (EventDTO event: rsoEvents) {
				
			// Created RSO tasks are processed whatever their status. Modified ones are collected
			// but not acted on.
			if (event.getType() == EventDTO.EventType.CREATE_NODE) {
				createdRSOids.add(event.getSourcenodeUniqueid());
			}
			if (event.getType() == EventDTO.EventType.MODIFY_NODE) {
				modifiedRSOids.add(event.getSourcenodeUniqueid());
			}
		}
    	
    	// now get all needed request tasks from the database
		allRSOids.addAll(createdRSOids);
		allRSOids.addAll(modifiedRSOids);
		
		if (!allRSOids.isEmpty()) {
			Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...get RequestedSecurityObjectTasks from database...");
			Map<String, RequestedSecurityObjectTask> requestedSecurityObjectTasks = RequestedSecurityObjectTask.getByGUIDs(database, allRSOids);
			
			for (String requestedsecurityobjecttaskglobaluniqueid : createdRSOids) {
				RequestedSecurityObjectTask rso = requestedSecurityObjectTasks.get(requestedsecurityobjecttaskglobaluniqueid);
				
				if (rso != null) {
					String systemid = rso.getSystemid();
					RequestedSecurityObjectTask.Action action = rso.getAction();
					HashMap<String, String> hmSystem = DACProvisioningDataHelper.getSystemHashMap(Provisioning.dacconnection, systemid);

					// setting up provisioning configuration of the system
					ProvisioningConfiguration provisioningConfiguration = getProvisioningConfiguration(systemid, requestedsecurityobjecttaskglobaluniqueid, "SecurityObject", action.toString());
					
					if (provisioningConfiguration != null) {
												
						String classname = provisioningConfiguration.getClassName(action.toString());
						String method = action.getMethodName();
						String status = action.getStatusNameAfterMethodInvocation(provisioningConfiguration, action.toString());
						try {
							Class<?> cls = Class.forName(classname);
							DACProvisioningTaskHandler thisprovisioningtaskhandler = (DACProvisioningTaskHandler) cls.getConstructor().newInstance();
							// call the provisioning method
							Method thisMethod = thisprovisioningtaskhandler.getClass().getDeclaredMethod(method, HashMap.class, HashMap.class, HashMap.class, HashMap.class, HashMap.class);
							HashMap<String,Object> hmData = new HashMap<String,Object>();
							hmData.put("dacconnection", Provisioning.dacconnection);
							hmData.put("mailhelper", Provisioning.mailhelper);
							hmData.put("gadgetconfiguration", Provisioning.gdConfig);
							hmData.put("gadgetlog", Gadget.log);
							// A security object has no person, so the third argument is null here,
							// not an empty map.
							DACTaskResponse trResponse = (DACTaskResponse) thisMethod.invoke(thisprovisioningtaskhandler, hmData, rso.getProperties(), null, hmSystem, provisioningConfiguration.getProperties(action.toString()));
							if (trResponse.wasSuccess()) {
								Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...Successfully invoked provisioning method: {}", method);
								RequestedSecurityObjectTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedsecurityobjecttaskglobaluniqueid, status, trResponse.getProperties(systemid), trResponse.getDisplayname());
							} else {
								Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...ERROR invoking provisioning method: {}", method);
								// On failure the display name from the response is still stored,
								// unlike the account and permission failure paths, which pass
								// null.
								RequestedSecurityObjectTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedsecurityobjecttaskglobaluniqueid, "error", new HashMap<String, String>(), trResponse.getDisplayname());
							}
						} catch (Exception e) {
							Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...error executing method in event handler.",e);
						}
					}
				}
			}
		}
		
		// modified RequestedSecurityObjectTasks are not processed here
	
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...finished processing {} RequestedSecurityObjectTask events!",rsoEvents.size());

    }
        
    
    /**
     * process events where an Account/RequestedAccountTask or SecurityObject/RequestedSecurityObjectTask relation was deleted 
     * and the related RequestedPermissionTask may still exist
     * @param rptRelationEvents HAS_REQUESTEDPERMISSIONTASK and HAS_REQUESTEDPERMISSION relation events
     */
    private void processHasRequestedPermissionTaskEvents(Set<EventDTO> rptRelationEvents) {  	
     	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask.processHasRequestedPermissionTaskEvents()...process {} HAS_REQUESTEDPERMISSIONTASK/HAS_REQUESTEDPERMISSION events...", rptRelationEvents.size());
    	Set<String> allRPTids = new HashSet<String>();
    	
    	// get RPTs from deleted relation events and delete RequestedPermissionTasks that no longer have 
    	// an Account/RequestedAccountTask or no longer have a SecurityObject/RequestedSecurityObjectTask related to them
    	for (EventDTO event: rptRelationEvents) {    
			// Only relation deletions matter here. The RPT can sit at either end of the relation,
			// so both endpoint labels are checked, source first.
			if (event.getType() == EventDTO.EventType.DELETE_RELATION) {
				if (event.getSourcenodeLabels().contains("RequestedPermissionTask")) {
					allRPTids.add(event.getSourcenodeUniqueid());
				} else if (event.getTargetnodeLabels().contains("RequestedPermissionTask")) {
					allRPTids.add(event.getTargetnodeUniqueid());
				}
			}
		}
    	
		if (!allRPTids.isEmpty()) {
			HashMap<String, Object> queryParameters = new HashMap<String, Object>();
			queryParameters.put("rptguids", allRPTids);
			// Deletes each listed RPT that has lost either its incoming
			// HAS_REQUESTEDPERMISSIONTASK from an Account/RequestedAccountTask or its outgoing
			// HAS_REQUESTEDPERMISSION to a SecurityObject/RequestedSecurityObjectTask. An RPT that
			// still has both sides stays. DETACH removes any relations left on it. The deleted
			// GUIDs are captured before the delete and returned under "deletedguids", the key read
			// by getList below.
			String statement = "MATCH (rpt:RequestedPermissionTask) WHERE rpt.globaluniqueid IN $rptguids AND (NOT EXISTS {\tMATCH (rpt)<-[:HAS_REQUESTEDPERMISSIONTASK]-(:Account|RequestedAccountTask) } OR NOT EXISTS {\tMATCH (rpt)-[:HAS_REQUESTEDPERMISSION]->(:SecurityObject|RequestedSecurityObjectTask) }) WITH rpt.globaluniqueid as deletedguid, rpt DETACH DELETE rpt RETURN deletedguid AS deletedguids";
			Gadget.log.debug("ProvisioningRequestedTaskConsumerTask.processHasRequestedPermissionTaskEvents()...delete RequestedPermissionTasks where assigned Account/RequestedAccountTask or SecurityObject/RequestedSecurityObjectTask  are deleted... for RPTs: [{}] with statement {}", String.join(", ", allRPTids), statement);
			try {
				List<String> deletedGUIDs = database.getList(statement, "deletedguids", queryParameters);
				Gadget.log.debug("ProvisioningRequestedTaskConsumerTask.processHasRequestedPermissionTaskEvents()...{} RequestedPermissionTasks deleted with GUIDs: ({}).",deletedGUIDs.size(),String.join(", ", deletedGUIDs));
			} catch (GraphException e) {
				Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...error deleting RequestedPermissionTasks.",e);
			}
						
		}
	
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask.processHasRequestedPermissionTaskEvents()...finished processing {} HAS_REQUESTEDPERMISSIONTASK events!",rptRelationEvents.size());
    }
    
    
    
    
    /**
     * Looks up the configuration for a system and object label, caching it per system and then per
     * label. A null result is cached too, so a missing configuration is queried only once per
     * batch. Validity is checked per action on every call, because one cached configuration can be
     * valid for some actions and not for others. Returns null, with a warning naming the task,
     * when the configuration is missing or not valid for the action.
     */
    private ProvisioningConfiguration getProvisioningConfiguration(String systemid, String provisioningTaskID, String objectlabel, String action) {
		if (!systemToProvisioningConfiguration.containsKey(systemid)) {
			systemToProvisioningConfiguration.put(systemid, new HashMap<String, ProvisioningConfiguration>());
		}
		if (!systemToProvisioningConfiguration.get(systemid).containsKey(objectlabel)) {
			ProvisioningConfiguration pc = ProvisioningConfiguration.getProvisioningConfiguration(database, systemid, objectlabel);
			systemToProvisioningConfiguration.get(systemid).put(objectlabel, pc);	
		}

		ProvisioningConfiguration provisioningConfiguration = systemToProvisioningConfiguration.get(systemid).get(objectlabel);
		 
		if (provisioningConfiguration == null || !provisioningConfiguration.isValid(action)) {
			Gadget.log.warn("ProvisioningRequestedTaskConsumerTask()...invalid or missing ProvisioningConfiguration for systemid {}, skipping task with id {}.", systemid, provisioningTaskID);
			return null;
		}
		
		return provisioningConfiguration;
    }
    
    /**
     * Returns true only when the status update after the handler call reports success. An
     * exception or a reflection failure yields false. The handler method here takes six HashMap
     * parameters: data, task, account, security object, system, provisioning.
     */
    private Boolean executePermissionProvisioning(RequestedPermissionTask requestedPermissionTask, ProvisioningConfiguration provisioningConfiguration) {
		Boolean success = false;
		
		String accountglobaluniqueid = requestedPermissionTask.getAccount().getGlobaluniqueid();
		String securityobjectglobaluniqueid = requestedPermissionTask.getPermissionglobaluniqueid();
		String systemid = requestedPermissionTask.getSystemid();
		RequestedPermissionTask.Action action = requestedPermissionTask.getAction();
		
		HashMap<String, String> hmSystem = DACProvisioningDataHelper.getSystemHashMap(Provisioning.dacconnection, systemid);
		HashMap<String, String> hmSecurityObject = SecurityObject.getSecurityObjectHashMap(database, securityobjectglobaluniqueid);
		HashMap<String, String> hmAccount;
    	// A requested account does not exist as an Account node yet, so only a minimal map is
    	// passed, with the label "RequestedAccountTask" to tell it apart.
    	if (requestedPermissionTask.getAccount().isRequestedAccountTask()) {
    		// requested account task (not yet provisioned account)
			hmAccount = new HashMap<String, String>();
			hmAccount.put("globaluniqueid", requestedPermissionTask.getAccount().getGlobaluniqueid());
			hmAccount.put("name", requestedPermissionTask.getAccount().getName());
			hmAccount.put("label", "RequestedAccountTask");
    	} else { 
			hmAccount = Account.getAccountHashMap(database, accountglobaluniqueid);
    	}
    	String classname = provisioningConfiguration.getClassName(action.toString());
    	String method = action.getMethodName();
    	Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...executePermissionProvisioning method {} with class: {}", method, classname);
    	try {
			Class<?> cls = Class.forName(classname);
			DACProvisioningTaskHandler thisprovisioningtaskhandler = (DACProvisioningTaskHandler) cls.getConstructor().newInstance();
			// call the provisioning method
			Method thisMethod = thisprovisioningtaskhandler.getClass().getDeclaredMethod(method,  HashMap.class, HashMap.class, HashMap.class, HashMap.class, HashMap.class, HashMap.class);
			HashMap<String,Object> hmData = new HashMap<String,Object>();
			hmData.put("dacconnection", Provisioning.dacconnection);
			hmData.put("mailhelper", Provisioning.mailhelper);
			hmData.put("gadgetconfiguration", Provisioning.gdConfig);
			hmData.put("gadgetlog", Gadget.log);
			DACTaskResponse trResponse = (DACTaskResponse) thisMethod.invoke(thisprovisioningtaskhandler, hmData, requestedPermissionTask.getProperties(), hmAccount, hmSecurityObject, hmSystem, provisioningConfiguration.getProperties(action.toString()));
			if (trResponse.wasSuccess()) {
				Gadget.log.debug("ProvisioningRequestedTaskConsumerTask()...executePermissionProvisioning...Successfully invoked provisioning method: {} with class: {}", method, classname);
				String status = action.getStatusNameAfterMethodInvocation(provisioningConfiguration, action.toString());
				success = RequestedPermissionTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedPermissionTask.getGlobaluniqueid(), status, trResponse.getProperties(systemid), trResponse.getDisplayname());
			} else {
				Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...executePermissionProvisioning...ERROR invoking provisioning method: {} with class: {}", method, classname);
				success = RequestedPermissionTask.modifyRequestedProvisioningTask(Provisioning.dacconnection, requestedPermissionTask.getGlobaluniqueid(), "error", new HashMap<String, String>(), null);
			}
		} catch (Exception e) {
			Gadget.log.error("ProvisioningRequestedTaskConsumerTask()...executePermissionProvisioning...error executing method in event handler.",e);
		}
		return success;
    }
        
        
}
