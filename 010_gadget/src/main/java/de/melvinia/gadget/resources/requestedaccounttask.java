/*
 * Handles update requests for requested account tasks, choosing the work by the request's resource
 * view. "add" creates a task from the request variables; "addRelation" and "deleteRelation" link
 * or unlink one target object; "modifyRelation" replaces every relation of one name. Each branch
 * reads its variables, checks the required ones, calls the matching DataHelper method, and on a
 * non-null result appends a small XML element with a success flag and marks the response
 * successful. Failures are caught within each branch, logged through the request's logger, and
 * reported with gdResponse.setError using the exception message.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class requestedaccounttask implements GadgetResource {
	
	/**
	 * Class-wide logger named by Gadget.NAME, assigned once in the static block when the class is
	 * loaded.
	 */
	private static Logger log;
	
	  static {

	    // Enable logging
	    log = LogManager.getLogger(Gadget.NAME);
	    
	  }

	/**
	 * Empty body: a get request leaves gdResponse unchanged.
	 */
	public void get(GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) {

	}

	/**
	 * Empty body: tasks are created through update with the "add" view, not through this method.
	 */
	public void create(GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) {

	  
	  
	}

	/**
	 * Runs the branches as separate ifs compared case-insensitively. Because the four view names
	 * differ, at most one branch runs per request, and an unknown view leaves the response
	 * untouched.
	 */
	public void update(GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) {
		// The resource view picks the branch; the resource id names the existing task that the
		// relation branches act on.
		String action = gdRequest.getResourceview();
		String resourceid = gdRequest.getResourceid();
		
		gdRequest.log.debug("...action: " + action);
		gdRequest.log.debug("...resourceid: " + resourceid);
		
		
		
		// Creates a new requested account task. The known keys are stripped from the variable map,
		// and whatever remains is stored as additional properties.
		if(action.equalsIgnoreCase("add")) {

			gdRequest.log.debug("...add()...[running]");
			try {
				
				String classname = gdRequest.getParameter("classname");
				String method = gdRequest.getParameter("method");
				
				// Values are taken out of this map with remove, so that only keys not consumed
				// below reach the additional properties.
				HashMap<String, String> hmVariables = gdRequest.getVariableAsHashmap(); 
				
				/* Getting main properties of the object */
				String uniqueid = hmVariables.get("uniqueid");
				// A missing or empty uniqueid is replaced by a random UUID. If the key was present
				// but empty, it is not removed and is passed on among the additional properties
				// with an empty value.
				if(uniqueid == null || uniqueid.equalsIgnoreCase("")) {
					uniqueid = UUID.randomUUID().toString();
				} else {
					hmVariables.remove("uniqueid");
				}
				
				String systemid = hmVariables.get("systemid");
				// A missing or empty systemid throws a plain Exception. It is handled by the
				// general catch, which produces the same error response as an
				// IllegalArgumentException.
				if(systemid == null || systemid.equalsIgnoreCase("")) {
					throw new Exception("ERROR_SYSTEMID_MISSING");
				} else {
					hmVariables.remove("systemid");
				}

				
				// Map.remove returns the stored value, or null when the key is absent, so each
				// line both reads a field and keeps it out of the additional properties.
				String reqaction = hmVariables.remove("action");
				String actioninitiatorname = hmVariables.remove("actioninitiatorname");
				String actioninitiatorobjecttype = hmVariables.remove("actioninitiatorobjecttype");
				String actioninitiatoruniqueid = hmVariables.remove("actioninitiatoruniqueid");
				String actioninitiatoruniqueidpropertyname = hmVariables.remove("actioninitiatoruniqueidpropertyname");
				
				String responsibleglobaluniqueid = hmVariables.remove("responsibleglobaluniqueid");
				String personglobaluniqueid = hmVariables.remove("personglobaluniqueid");
				
				
				/* check for mandatory properties and throw IllegalArgumentException if missing */
				if(systemid == null || reqaction == null) {
					// Only action is checked here, since systemid was already validated above. The
					// initiator, responsible and person ids may be null when passed on.
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}
				
				
				/* getting additional properties */
				HashMap<String,String> hmAdditionalproperties = new HashMap<String,String>();
				// Copies the leftover variables. For example, a request with uniqueid, systemid,
				// action and costcenter=4711 ends up with only {costcenter=4711} here.
				for (Map.Entry<String, String> entry : hmVariables.entrySet()) {
					
					String key = entry.getKey();
					String value = entry.getValue();
					hmAdditionalproperties.put(key, value);
					
				}
				
			
			  /* create requestedaccounttask */
				String taskglobaluniqueid = DataHelper.createRequestedAccountTask(systemid, uniqueid, personglobaluniqueid, 
						reqaction, hmAdditionalproperties, responsibleglobaluniqueid, actioninitiatorname, 
						actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname,actioninitiatoruniqueid);
			
			  // A null id from DataHelper leaves the response with neither success nor an error
			  // set.
			  if(taskglobaluniqueid != null) {
				  
					/* add response xml */
					XML xml = new XML("requestedaccounttask");
					xml.appendNode("taskglobaluniqueid", taskglobaluniqueid);
					xml.appendNode("success", "true");
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
					
				  
			  }
			  
			} catch (IllegalArgumentException e) {
				
				// Both catch blocks log the message and report it as the response error in the
				// same way.
				gdRequest.log.error("...error creating requestedaccounttask: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				gdRequest.log.error("...error creating requestedaccounttask: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
			
			
/* 	-------------
 * 		ADD RELATIONS
 * 	-------------
 */
		
		if(action.equalsIgnoreCase("addRelation")) {
			// Adds one relation from the task named by resourceid to a target object.
			gdRequest.log.debug("...addRelation()...[running]");
			
			try {
			
			String classname = gdRequest.getParameter("classname");
			String method = gdRequest.getParameter("method");
			
			// Each value is read individually with getVariable. Values that are absent arrive as
			// null and are caught by the check below.
			String relationname = gdRequest.getVariable("relationname");
			String relationdirection = gdRequest.getVariable("relationdirection");
			String targetobjecttype = gdRequest.getVariable("targetobjecttype");
			String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
			String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
			String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
			String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
			String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
			String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
			
			gdRequest.log.debug("...relationname: " + relationname);
			gdRequest.log.debug("...relationdirection: "+ relationdirection);
			gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
			gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
			gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
			gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
			gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
			gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
			gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
			
			
			
						
			// The resource id, relation name, full target reference and initiator type and id
			// fields are required. The relation direction and the initiator name may be null.
			if(resourceid == null || relationname == null || targetobjecttype == null 
					|| targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null
					|| actioninitiatorobjecttype == null
					|| actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
				
				throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				
			} 
			
			// The returned id is only tested for null to decide success; its value is not placed
			// in the response.
			String accountglobaluniqueid = DataHelper.addRequestedAccountTaskRelation(resourceid,relationname, relationdirection, targetobjecttype, 
					targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, 
					actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
			
			// A null result from DataHelper sets neither success nor an error.
			if(accountglobaluniqueid != null) {
				/* add response xml */
				XML xml = new XML("relation");
				xml.appendNode("relationname", relationname);
				xml.appendNode("success", "true");
				gdResponse.appendXML(xml);
				gdResponse.setSuccess();
		}
			
			} catch (IllegalArgumentException e) {
				
				gdRequest.log.error("...error creating relation: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				// Any other exception from the lookup or from DataHelper is reported with its
				// message.
				gdRequest.log.error("...enexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
			}
		} 
			
/*	----------------
 *		DELETE RELATION 
 * 	----------------
 */
		
		if(action.equalsIgnoreCase("deleteRelation")) {
			// Removes one relation, identified by relation name and target object, from the task
			// named by resourceid.
			gdRequest.log.debug("...deleteRelation()...[running]");
			
			try {
				
				String classname = gdRequest.getParameter("classname");
				String method = gdRequest.getParameter("method");
				
				// No relation direction is read here. deleteRelation identifies the relation by
				// its name and target alone.
				String relationname = gdRequest.getVariable("relationname");
				String targetobjecttype = gdRequest.getVariable("targetobjecttype");
				String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
				String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
				String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
				String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
				String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: " + relationname);
				gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
				
				
							
				// The required set is the same as in addRelation. A null initiator name is still
				// allowed.
				if(resourceid == null || relationname == null || targetobjecttype == null 
						|| targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null
						|| actioninitiatorobjecttype == null
						|| actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
					
				} 
				
				// Success again depends only on the returned id being non-null.
				String personglobaluniqueid = DataHelper.deleteRequestedAccountTaskRelation(resourceid,relationname, targetobjecttype, 
						targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, 
						actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				if(personglobaluniqueid != null) {
					/* add response xml */
					XML xml = new XML("relation");
					xml.appendNode("relationname", relationname);
					xml.appendNode("success", "true");
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
			}
				
				} catch (IllegalArgumentException e) {
					
					// Logged the same way as the general catch below, but with a message specific
					// to deleting a relation.
					gdRequest.log.error("...error deleting relation: " + e.getMessage());
					gdResponse.setError(e.getLocalizedMessage());
					
				} catch (Exception e) {
					gdRequest.log.error("...unexpected error: " + e.getMessage());
					gdResponse.setError(e.getLocalizedMessage());
				}

			
		}
			
/*	----------------
 * 		MODIFY RELATION 
 * ----------------
 */
		
			if (action.equalsIgnoreCase("modifyRelation")) {
				
				// Replaces all relations of one name. The existing ones are deleted first, then at
				// most one new relation is added.
				gdRequest.log.debug("...modifyRelation()...[running]");
				
				try {
				
				String classname = gdRequest.getParameter("classname");
				String method = gdRequest.getParameter("method");
				
				// Reads the same variables as addRelation. Here, however, targetobjectuniqueid may
				// be null or empty, which clears the relation instead of replacing it.
				String relationname = gdRequest.getVariable("relationname");
				String relationdirection = gdRequest.getVariable("relationdirection");
				String targetobjecttype = gdRequest.getVariable("targetobjecttype");
				String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
				String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
				String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
				String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
				String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: " + relationname);
				gdRequest.log.debug("...relationdirection: " + relationdirection);
				gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
				
								
				// Unlike the add and delete checks, targetobjectuniqueid is left out of this
				// check, so a request can remove every relation of a name without naming a new
				// target.
				if(resourceid == null || relationname == null || targetobjecttype == null 
						|| targetobjectuniqueidpropertyname == null
						|| actioninitiatorobjecttype == null || actioninitiatoruniqueid == null
						|| actioninitiatoruniqueidpropertyname == null) {
					
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
					
				} 
				
				// delete all existing relations of this type
				
				gdRequest.log.debug("...removing all relations from type: " + relationname);
				// Deleting before adding keeps the newly added relation from being removed. The id
				// returned by the delete decides success when no new target is given.
				String personglobaluniqueid = DataHelper.deleteRequestedAccountTaskRelations(resourceid, relationname, 
						actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				// create new relation, if targetobjectuniqueid is not empty
				
				if(targetobjectuniqueid != null && !targetobjectuniqueid.equalsIgnoreCase("")) {
					// Overwrites the delete result. If the add returns null, the response reports
					// no success even though the old relations were already deleted.
					personglobaluniqueid = DataHelper.addRequestedAccountTaskRelation(resourceid,relationname, relationdirection, targetobjecttype, 
						targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, 
						actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				}
				
				// Success means the final DataHelper call returned a non-null id: the add when a
				// target was given, otherwise the delete.
				if(personglobaluniqueid != null) {
					/* add response xml */
					XML xml = new XML("relation");
					xml.appendNode("relationname", relationname);
					xml.appendNode("success", "true");
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
				
				} catch (IllegalArgumentException e) {
					
					gdRequest.log.error("...error modifying relation: " + e.getMessage());
					gdResponse.setError(e.getLocalizedMessage());
					
				} catch (Exception e) {
					// Reports errors from either DataHelper call. The old relations may already be
					// gone if the add is what failed.
					gdRequest.log.error("...enexpected error: " + e.getMessage());
					gdResponse.setError(e.getLocalizedMessage());
				}
				
			}
		
	}

	/**
	 * Empty body: a delete request leaves gdResponse unchanged.
	 */
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) {

	}
	
	/**
	 * Returns a new map holding the request variables whose names begin with prefix. The match is
	 * case-sensitive: with prefix "attr_", the name "attr_name" is kept and "Attr_name" is not. An
	 * empty prefix keeps every variable.
	 */
	private static HashMap<String, String> getVariablesStartingWith(GadgetRequest gdRequest, String prefix) {
	    HashMap<String, String> filteredVariables = new HashMap<String, String>();
	    for (Map.Entry<String, String> entry : gdRequest.getVariableAsHashmap().entrySet()) {
	        String variableName = entry.getKey();
	        if (variableName.startsWith(prefix)) {
	            filteredVariables.put(variableName, entry.getValue());
	        }
	    }
	    return filteredVariables;
	}

	
	 
}
