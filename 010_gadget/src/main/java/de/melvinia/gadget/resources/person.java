/*
 * Handles requests about person records. get answers only the "status" view, with platform and
 * description. update picks a branch by comparing the resource view, ignoring case, against fixed
 * action names, and at most one branch runs because the names differ. Each branch reads request
 * variables, rejects a request that lacks required ones, and hands the work to DataHelper, to the
 * DAC role lifecycle helper, or to a custom helper loaded by reflection. It then either appends an
 * XML node carrying success "true" and marks the response successful, or sets the exception
 * message as the response error. create and delete leave the response untouched.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CustomDataHelper;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Requests;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.lifecycle.base.DACActionLifecycle;
import de.melvinia.plugin.daccord.extensions.lifecycle.dac.DACLifecycleRoleDataHelper;
import de.melvinia.plugin.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance fields: each request's values live in locals of the method that serves it, so
 * nothing is shared between calls apart from the static logger.
 */
public class person implements GadgetResource {
	// Loggers
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String action		= gdRequest.getResourceview();
		String resourceid	= gdRequest.getResourceid();
		
		gdRequest.log.debug("...action: "+action);
		gdRequest.log.debug("...resourceid: "+resourceid);
		
		if (action.equalsIgnoreCase("status")) {
			gdRequest.log.debug("...status()...[running]");
			
			// Builds a response element that wraps a status element holding platform and
			// description; no success flag is set on this path.
			XML xmlResponse = new XML("response");
			XML xmlStatus 	= new XML("status");
			xmlStatus.appendNode("platform", 		Gadget.PLATFORM);
			xmlStatus.appendNode("description",		Gadget.DESCRIPTION);
			xmlResponse.appendXML(xmlStatus);

			gdResponse.appendXML(xmlResponse);
		}
	}

	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String			action		= gdRequest.getResourceview();
		String 			resourceid 	= gdRequest.getResourceid();
		
		gdRequest.log.debug("...action: "+action);
		gdRequest.log.debug("...resourceid: "+resourceid);
		
		// Creates a person from the request variables and, when a process instance id is given,
		// links the new person to it.
		if (action.equalsIgnoreCase("add")) {
			gdRequest.log.debug("...add()...[running]");
			
			try {
				String			classname										= gdRequest.getParameter("classname");
				String			method											= gdRequest.getParameter("method");
				// Known keys are taken out of this map one by one with remove, so after extraction
				// only keys this branch does not recognise are left; those become the person's
				// additional properties.
				HashMap<String, String> 	hmVariables										= gdRequest.getVariableAsHashmap();
				
				String 			uniqueid										= hmVariables.get("uniqueid");
				// A missing or empty uniqueid is replaced by a random UUID string; a given one is
				// kept and removed from the map so it is not stored twice.
				if (uniqueid == null || uniqueid.equalsIgnoreCase("")) {
					// generate random uniqueid
					uniqueid = UUID.randomUUID().toString();
				} else {
					hmVariables.remove("uniqueid");
				}
				String 			systemid 										= hmVariables.get("systemid");
				
				// A missing or empty systemid throws a plain Exception, which the general catch
				// below turns into the error ERROR_SYSTEMID_MISSING.
				if (systemid == null || systemid.equalsIgnoreCase("")) {
					throw new Exception("ERROR_SYSTEMID_MISSING");
				} else {
					hmVariables.remove("systemid");
				}
				
				// remove returns the stored value, or null when the key is absent, and takes the
				// key out of the map in the same step.
				String 			processinstanceid 								= hmVariables.remove("processinstanceid");
				String 			givenname 										= hmVariables.remove("givenname");
				String 			surname 										= hmVariables.remove("surname");
				String 			gender 											= hmVariables.remove("gender");
				String 			type 											= hmVariables.remove("type");
				String 			status 											= hmVariables.remove("status");
				String 			language 										= hmVariables.remove("language");
				String 			timezone 										= hmVariables.remove("timezone");
				
				// action info
				String 			actioninitiatorname 							= hmVariables.remove("actioninitiatorname");
				String 			actioninitiatorobjecttype 						= hmVariables.remove("actioninitiatorobjecttype");
				String 			actioninitiatoruniqueid 						= hmVariables.remove("actioninitiatoruniqueid");
				String 			actioninitiatoruniqueidpropertyname 			= hmVariables.remove("actioninitiatoruniqueidpropertyname");

				// lookup
				String 			companyglobaluniqueid 							= hmVariables.remove("companyglobaluniqueid");
				String 			locationglobaluniqueid 							= hmVariables.remove("locationglobaluniqueid");
				String 			orgunit1globaluniqueid 							= hmVariables.remove("orgunit1globaluniqueid");
				String 			orgunit2globaluniqueid 							= hmVariables.remove("orgunit2globaluniqueid");
				String 			orgunit3globaluniqueid 							= hmVariables.remove("orgunit3globaluniqueid");
				String 			orgunit4globaluniqueid 							= hmVariables.remove("orgunit4globaluniqueid");
				String 			orgunit5globaluniqueid 							= hmVariables.remove("orgunit5globaluniqueid");
				String 			responsibleglobaluniqueid 						= hmVariables.remove("responsibleglobaluniqueid");
				String 			costresponsibleglobaluniqueid 					= hmVariables.remove("costresponsibleglobaluniqueid");
				// When no cost responsible is given, the responsible person is used for both
				// roles; for example, responsibleglobaluniqueid "R1" alone yields R1 as both
				// responsible and cost responsible. An empty string is not null and so does not
				// trigger the fallback.
				if (costresponsibleglobaluniqueid == null) {
					costresponsibleglobaluniqueid = responsibleglobaluniqueid;
				}
							
				// Only these fields are required. language, timezone, the five org units, both
				// responsible ids, the initiator name and processinstanceid may be absent and are
				// passed on as null.
				if (systemid == null || givenname == null || surname == null || gender == null || type == null || status == null || 
						companyglobaluniqueid == null || locationglobaluniqueid == null || 
						actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}

				// process additionalProperties
				HashMap<String,String> hmAdditionalproperties = new HashMap<String,String>();
				
				// Copies every entry still left in the map. For example, if "costcenter"="A1"
				// arrives beside the standard fields, the additional properties become
				// {"costcenter":"A1"}.
				for (Map.Entry<String, String> entry : hmVariables.entrySet()) {
				    String key = entry.getKey();
				    String value = entry.getValue();
				    hmAdditionalproperties.put(key, value);
				}

				// create person
				String personglobaluniqueid = DataHelper.createPerson(systemid, uniqueid, givenname, surname, gender, type, status, language, timezone, hmAdditionalproperties, companyglobaluniqueid, locationglobaluniqueid, orgunit1globaluniqueid, orgunit2globaluniqueid, orgunit3globaluniqueid, orgunit4globaluniqueid, orgunit5globaluniqueid, responsibleglobaluniqueid, costresponsibleglobaluniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				// The process instance link is attempted only after a person id has come back. Its
				// Boolean result is not checked, and processinstanceid is passed on as given,
				// possibly null.
				if (personglobaluniqueid != null) {
					// link targetobjectglobaluniqueid to processinstance
					Boolean processinstancelinked = DataHelper.linkProcessInstanceTargetRetroactive("globaluniqueid", personglobaluniqueid, "Person", processinstanceid);
				}
				
				// If createPerson returns null, nothing is appended and neither success nor error
				// is set on the response.
				if (personglobaluniqueid != null) {
					XML xml = new XML("person");
					xml.appendNode("personglobaluniqueid",		personglobaluniqueid);
					xml.appendNode("success",					"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				// Missing required fields arrive here as ERROR_MISSING_PROPERTIES; both catches
				// log the message and return it as the response error.
				gdRequest.log.error("...error creating person: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...error creating person: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
		
		// Changes properties of the person named by resourceid. Every variable except
		// processinstanceid and the four initiator fields is sent to modifyPerson as a property
		// change.
		if (action.equalsIgnoreCase("modify")) {
			gdRequest.log.debug("...modify()...[running]");
			
			try {
				String			classname											= gdRequest.getParameter("classname");
				String			method												= gdRequest.getParameter("method");
				HashMap<String, String> 	hmVariables										= gdRequest.getVariableAsHashmap();
				
				// processinstanceid is removed so that it is not sent along as a person property.
				String 			processinstanceid 									= hmVariables.remove("processinstanceid");

				String 			actioninitiatorname 								= hmVariables.remove("actioninitiatorname");
				String 			actioninitiatorobjecttype 							= hmVariables.remove("actioninitiatorobjecttype");
				String 			actioninitiatoruniqueid 							= hmVariables.remove("actioninitiatoruniqueid");
				String 			actioninitiatoruniqueidpropertyname 				= hmVariables.remove("actioninitiatoruniqueidpropertyname");
				
				// The person id comes from the resource path, not from the variables; the
				// initiator name is the only initiator field that may be missing.
				if (resourceid == null || actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}
				
				// process additionalProperties
				HashMap<String,String> hmAdditionalproperties = new HashMap<String,String>();
				
				for (Map.Entry<String, String> entry : hmVariables.entrySet()) {
				    String key = entry.getKey();
				    String value = entry.getValue();

				    hmAdditionalproperties.put(key, value);
				}
				
				// Logs the full set of property changes before they are applied.
				gdRequest.log.debug("...modify()...hmAdditionalproperties: "+hmAdditionalproperties);

				// modify person
				String personglobaluniqueid = DataHelper.modifyPerson(resourceid, hmAdditionalproperties, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
							
				// As with add, a null id from modifyPerson leaves the response without success or
				// error.
				if (personglobaluniqueid != null) {
					XML xml = new XML("person");
					xml.appendNode("personglobaluniqueid",		personglobaluniqueid);
					xml.appendNode("success",					"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error modifying person: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...error modifying person: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
		
		// Adds one relation from the person to a target object. Values are read one by one with
		// getVariable rather than from the variables map, so any extra variables are ignored here.
		if (action.equalsIgnoreCase("addRelation")) {
			gdRequest.log.debug("...addRelation()...[running]");
			
			try {
				String			classname												= gdRequest.getParameter("classname");
				String			method													= gdRequest.getParameter("method");
				String 			relationname 											= gdRequest.getVariable("relationname");
				String 			relationdirection 										= gdRequest.getVariable("relationdirection");
				String 			targetobjecttype 										= gdRequest.getVariable("targetobjecttype");
				String 			targetobjectuniqueidpropertyname 						= gdRequest.getVariable("targetobjectuniqueidpropertyname");
				String 			targetobjectuniqueid 									= gdRequest.getVariable("targetobjectuniqueid");
				
				// action info
				String 			actioninitiatorname 									= gdRequest.getVariable("actioninitiatorname");
				String 			actioninitiatorobjecttype 								= gdRequest.getVariable("actioninitiatorobjecttype");
				String 			actioninitiatoruniqueidpropertyname 					= gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String 			actioninitiatoruniqueid 								= gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: "+relationname);
				gdRequest.log.debug("...relationdirection: "+relationdirection);
				gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
							
				// relationdirection and actioninitiatorname are not required and go to
				// addPersonRelation as given, possibly null.
				if (resourceid == null || relationname == null || targetobjecttype == null || targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null || 
						actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}

				// add relation
				String personglobaluniqueid = DataHelper.addPersonRelation (resourceid, relationname, relationdirection, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				// The reply echoes the relation name rather than the person id returned by the
				// helper.
				if (personglobaluniqueid != null) {
					XML xml = new XML("relation");
					xml.appendNode("relationname",			relationname);
					xml.appendNode("success",				"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error creating relation: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...enexpected error: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
		
		// Removes the single relation of the given name that points to the identified target
		// object.
		if (action.equalsIgnoreCase("deleteRelation")) {
			gdRequest.log.debug("...deleteRelation()...[running]");
			
			try {
				String			classname												= gdRequest.getParameter("classname");
				String			method													= gdRequest.getParameter("method");
				String 			relationname 											= gdRequest.getVariable("relationname");
				String 			targetobjecttype 										= gdRequest.getVariable("targetobjecttype");
				String 			targetobjectuniqueidpropertyname 						= gdRequest.getVariable("targetobjectuniqueidpropertyname");
				String 			targetobjectuniqueid 									= gdRequest.getVariable("targetobjectuniqueid");
				
				// action info
				String 			actioninitiatorname 									= gdRequest.getVariable("actioninitiatorname");
				String 			actioninitiatorobjecttype 								= gdRequest.getVariable("actioninitiatorobjecttype");
				String 			actioninitiatoruniqueidpropertyname 					= gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String 			actioninitiatoruniqueid 								= gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: "+relationname);
				gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
				
				// Same required fields as addRelation; a direction is not read in this branch.
				if (resourceid == null || relationname == null || targetobjecttype == null || targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null || 
						actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}

				// delete correct relation
				String personglobaluniqueid = DataHelper.deletePersonRelation (resourceid, relationname, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				if (personglobaluniqueid != null) {
					XML xml = new XML("relation");
					xml.appendNode("relationname",			relationname);
					xml.appendNode("success",				"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error deleting relation: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...unexpected error: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
		
		// Replaces every relation of one name with at most one new relation. All existing
		// relations of that name are deleted first, and then one is added only when a target
		// unique id is given.
		if (action.equalsIgnoreCase("modifyRelation")) {
			gdRequest.log.debug("...modifyRelation()...[running]");
			
			try {
				String			classname												= gdRequest.getParameter("classname");
				String			method													= gdRequest.getParameter("method");
				String 			relationname 											= gdRequest.getVariable("relationname");
				String 			relationdirection 										= gdRequest.getVariable("relationdirection");
				String 			targetobjecttype 										= gdRequest.getVariable("targetobjecttype");
				String 			targetobjectuniqueidpropertyname 						= gdRequest.getVariable("targetobjectuniqueidpropertyname");
				String 			targetobjectuniqueid 									= gdRequest.getVariable("targetobjectuniqueid");
				
				// action info
				String 			actioninitiatorname 									= gdRequest.getVariable("actioninitiatorname");
				String 			actioninitiatorobjecttype 								= gdRequest.getVariable("actioninitiatorobjecttype");
				String 			actioninitiatoruniqueidpropertyname 					= gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String 			actioninitiatoruniqueid 								= gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: "+relationname);
				gdRequest.log.debug("...relationdirection: "+relationdirection);
				gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
				
				// Unlike addRelation, targetobjectuniqueid is not required, because an absent or
				// empty value means clearing the relation.
				if (resourceid == null || relationname == null || targetobjecttype == null || targetobjectuniqueidpropertyname == null || 
						actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}

				// delete all current relations of this kind
				gdRequest.log.debug("...removing all relations from type: "+relationname);
				// The delete result is kept as the person id. When a new relation is added it is
				// overwritten by the add result, so success then reflects the add.
				String personglobaluniqueid = DataHelper.deletePersonRelations (resourceid, relationname, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				
				// For example, targetobjectuniqueid "" removes all relations named relationname
				// and adds none; "T7" removes them and then links only to T7.
				if (targetobjectuniqueid != null && ! targetobjectuniqueid.equalsIgnoreCase("")) {
					// create correct relation
					personglobaluniqueid = DataHelper.addPersonRelation (resourceid, relationname, relationdirection, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
				}
				
				if (personglobaluniqueid != null) {
					XML xml = new XML("relation");
					xml.appendNode("relationname",			relationname);
					xml.appendNode("success",				"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error modifying relation: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...enexpected error: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}

		// Sends the requested role assignments for the person to the DAC role lifecycle helper as
		// one string, together with the initiator details.
		if (action.equalsIgnoreCase("modifyRoleAssignments")) {
			gdRequest.log.debug("...modifyRoleAssignments()...[running]");
			
			try {
				String requestedroleassignments 				= gdRequest.getVariable("requestedroleassignments");

				String actioninitiatorname 						= gdRequest.getVariable("actioninitiatorname");
				String actioninitiatorobjecttype 				= gdRequest.getVariable("actioninitiatorobjecttype");
				String actioninitiatoruniqueidpropertyname 		= gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				String actioninitiatoruniqueid 					= gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...requestedroleassignments: "+requestedroleassignments);
				gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
				
				if (resourceid == null || requestedroleassignments == null || 
						actioninitiatorobjecttype == null || actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
				}
				
				// connect dac
				DACSession dacsession = new DACSession(Requests.dacconnection, Requests.dacsystemid, Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DACActionLifecycle dacActionLifecycle = new DACActionLifecycle(dacsession, gdSession.getLanguage());
				DACLifecycleRoleDataHelper dacLifecycleRoleDataHelper = dacActionLifecycle.getLifecycleRoleDataHelper();
								
				// success is a boxed Boolean; a null result would throw on unboxing in the next
				// test and be handled by the general catch.
				Boolean success = dacLifecycleRoleDataHelper.modifyPersonRoleAssignments(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, resourceid, requestedroleassignments);
						
				if (success) {
					XML xml = new XML("person");
					xml.appendNode("requestedroleassignments",		requestedroleassignments);
					xml.appendNode("success",						"true");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error requesting role: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...unexpected error: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}

		// Asks for an account name built from given name and surname, either through DataHelper or
		// through a custom helper class named by the classname parameter.
		if (action.equalsIgnoreCase("generateUniqueAccountname")) {
			gdRequest.log.debug("...generateUniqueAccountname()...[running]");
			
			try {
				String classname					= gdRequest.getParameter("classname");
				String method						= gdRequest.getParameter("method");

				String systemids 					= gdRequest.getVariable("systemids");
				String surname						= gdRequest.getVariable("surname");
				String givenname					= gdRequest.getVariable("givenname");
				
				// Both names must be present and non-empty and are lowercased before use; for
				// example, "Anna" and "Meier" become "anna" and "meier".
				if (givenname == null || givenname.equalsIgnoreCase("")) {
					throw new Exception("ERROR_MISSING_GIVENNAME");
				} else {
					givenname = givenname.toLowerCase();
				}
				if (surname == null || surname.equalsIgnoreCase("")) {
					throw new Exception("ERROR_MISSING_SURNAME");
				} else {
					surname = surname.toLowerCase();
				}
				

				// A non-empty classname selects the reflective path; otherwise the standard
				// DataHelper method is used.
				if (classname != null && ! classname.equalsIgnoreCase("")) {
					// call custom method
			
					XML		xmlAccountname 	= null;
					
					Class<?> cls 			= null;
					try {
					  // Loads the class without running its static initialisers. A class that does
					  // not implement CustomDataHelper is treated as not found and ends in
					  // ERROR_METHOD_INVOCATION.
					  cls = Class.forName(classname, false, person.class.getClassLoader());
					  if (!CustomDataHelper.class.isAssignableFrom(cls)) {
						  throw new ClassNotFoundException(classname);
					  }

					  // The custom class must have a public constructor without arguments.
					  CustomDataHelper thiscustomdatahelper			= (CustomDataHelper) cls.getConstructor().newInstance();

					  // getDeclaredMethod finds only a method declared on that class itself, not
					  // one it inherits. It must take four String parameters, which are filled
					  // with systemids, method, givenname and surname in that order.
					  Method thisMethod = thiscustomdatahelper.getClass().getDeclaredMethod("generateUniqueAccountname", String.class, String.class, String.class, String.class);
					  Object ret= thisMethod.invoke(thiscustomdatahelper, systemids, method, givenname, surname);
					  // The return value must be an XML object. A failed cast or a missing success
					  // node is not among the caught reflection exceptions and reaches the outer
					  // general catch.
					  xmlAccountname = (XML) ret;
					  String success = xmlAccountname.getValue("success");
					  
					  // Only the value "true", in any letter case, counts as success; the helper's
					  // XML is then appended, but setSuccess is not called on this path.
					  if (success.equalsIgnoreCase("true")) {
						  gdResponse.appendXML(xmlAccountname);
					  } else {
						  // error generating accountname
						  gdResponse.setError("ERROR_GENERATION_FAILED");
					  }
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
					  // Every reflection failure prints its stack trace and is reported with the
					  // single code ERROR_METHOD_INVOCATION, without the original message.
					  e.printStackTrace();
					  gdResponse.setError("ERROR_METHOD_INVOCATION");
					}
				} else {
					// call standard method
					
					XML xmlAccountname = DataHelper.generateUniqueAccountname(systemids, method, givenname, surname);
					// The standard path applies the same check: the returned XML must carry
					// success "true" or the response gets ERROR_GENERATION_FAILED.
					String success = xmlAccountname.getValue("success");
					
					if (success.equalsIgnoreCase("true")) {
						  gdResponse.appendXML(xmlAccountname);
					  } else {
						  // error generating accountname
						  gdResponse.setError("ERROR_GENERATION_FAILED");
					  }
				}
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error generating accountname: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...unexpected error: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}
		
		// Looks up details of the person's responsible person, taking the person id from
		// resourceid.
		if (action.equalsIgnoreCase("getreponsibledetails")) {
			gdRequest.log.debug("...getreponsibledetails()...[running]");
			
			try {
				String personglobaluniqueid		= resourceid;
				if (personglobaluniqueid == null || personglobaluniqueid.equalsIgnoreCase("")) {
					throw new Exception("ERROR_PERSONGLOBALUNIQUEID_MISSING");
				}
				

				// Details found are returned with the person id and success "true" added to them.
				XML xmlData = DataHelper.getResponsiblePersonDetails(personglobaluniqueid);
				
				if (xmlData != null) {
					xmlData.appendNode("personglobaluniqueid",	personglobaluniqueid);
					xmlData.appendNode("success",				"true");
					
					gdResponse.appendXML(xmlData);
					gdResponse.setSuccess();
					
				} else {
					XML xml = new XML("person");
					xml.appendNode("personglobaluniqueid",		personglobaluniqueid);
					xml.appendNode("success",					"false");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
				
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error getreponsibledetails: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...error getting details: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}

		// Works like getreponsibledetails but asks DataHelper for the cost responsible person.
		if (action.equalsIgnoreCase("getcostreponsibledetails")) {
			gdRequest.log.debug("...getcostreponsibledetails()...[running]");
			
			try {
				String personglobaluniqueid		= resourceid;
				if (personglobaluniqueid == null || personglobaluniqueid.equalsIgnoreCase("")) {
					throw new Exception("ERROR_PERSONGLOBALUNIQUEID_MISSING");
				}
				

				XML xmlData = DataHelper.getCostResponsiblePersonDetails(personglobaluniqueid);

				// The success "true" and "false" nodes have the same meaning as in the responsible
				// branch, and setSuccess is called in both cases.
				if (xmlData != null) {
					xmlData.appendNode("personglobaluniqueid",	personglobaluniqueid);
					xmlData.appendNode("success",				"true");
					
					gdResponse.appendXML(xmlData);
					gdResponse.setSuccess();
					
				} else {
					XML xml = new XML("person");
					xml.appendNode("personglobaluniqueid",		personglobaluniqueid);
					xml.appendNode("success",					"false");
					
					gdResponse.appendXML(xml);
					gdResponse.setSuccess();
				}
				
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("...error getcostreponsibledetails: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("...error getting details: "+e.getMessage());
				
				gdResponse.setError(e.getLocalizedMessage());
			}
		}

	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	@SuppressWarnings("unused")
	private static HashMap<String,String> getVariablesStartingWith(GadgetRequest gdRequest, String prefix) {
		HashMap<String,String> filteredVariables = new HashMap<String,String>();
		
        // Iterate over the variables in gdRequest's HashMap
        for (Map.Entry<String, String> entry : gdRequest.getVariableAsHashmap().entrySet()) {
            String variableName = entry.getKey();
            if (variableName.startsWith(prefix)) {
                filteredVariables.put(variableName, entry.getValue());
            }
        }

        return filteredVariables;
    }

}
