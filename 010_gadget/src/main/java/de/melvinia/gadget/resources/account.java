/*
 * A REST resource for a local account whose only working verb is update, since get, create and
 * delete leave the response untouched. update picks a branch by the resource view, compared
 * ignoring case. The branches addRelation, deleteRelation and modifyRelation read relation
 * variables, check the required ones, and call DataHelper with the resource id as the account.
 * generateUniqueAccountname lowercases the names and builds an account name, either through a
 * CustomDataHelper class named in the request or through DataHelper. Each branch catches its own
 * exceptions and writes either an XML result with success or an error into gdResponse.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CustomDataHelper;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the REST interface for a local account.<br>
 * <br>
 * Supported Resourceviews (update):	addRelation, deleteRelation, modifyRelation, generateUniqueAccountname<br>
 *
 */


public class account implements GadgetResource  {

	// Get logger for this class.
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	
	/**
	 * Does nothing, so a get request gets back whatever gdResponse already held.
	 */
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// No REST interface is defined for this resources at the moment...
		
	}
	
	
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// No REST interface is defined for this resources at the moment...
		
	}
	
	
	/**
	 * The four view checks are separate ifs, but their names differ, so at most one branch runs.
	 * An unknown view leaves gdResponse unchanged.
	 */
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		
		// Get resourceview if set.
		String action = gdRequest.getResourceview();
		// The resource view is compared with equalsIgnoreCase outside any try, so a null view
		// throws out of update instead of setting an error.
		String resourceid = gdRequest.getResourceid();
		gdRequest.log.debug("...action: " + action);
		gdRequest.log.debug("...resourceid: " + resourceid);
		
		// Add a relation to the target object.
		if (action.equalsIgnoreCase("addRelation")) {
			
			gdRequest.log.debug("...addRelation()...[running]");
		
			// Get parameters.
			try {
				// Both parameters are read here, but their values are discarded in this branch.
				gdRequest.getParameter("classname");
				gdRequest.getParameter("method");
				
				// Get variables.
				String relationname;
				// The relation direction is optional and is not part of the required check, so it
				// may reach addAccountRelation as null.
				String relationdirection;
				String targetobjecttype;
				String targetobjectuniqueidpropertyname;
				String targetobjectuniqueid;
				// The initiator name is optional as well. Only the initiator type, unique id and
				// id property name are required.
				String actioninitiatorname;
				String actioninitiatorobjecttype;
				String actioninitiatoruniqueidpropertyname;
				String actioninitiatoruniqueid;
				relationname = gdRequest.getVariable("relationname");
				relationdirection = gdRequest.getVariable("relationdirection");
				targetobjecttype = gdRequest.getVariable("targetobjecttype");
				targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
				targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
				actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
				actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
				actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: " + relationname);
				gdRequest.log.debug("...relationdirection: " + relationdirection );
				gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
				
				// Parameters must be here for this command.
				if (resourceid == null || 
					relationname == null ||
					targetobjecttype == null  ||
					targetobjectuniqueidpropertyname == null  ||
					targetobjectuniqueid == null  ||
					actioninitiatorobjecttype == null  ||
					actioninitiatoruniqueid == null  ||
					actioninitiatoruniqueidpropertyname == null) { 
					
					// This is thrown inside the try, so the IllegalArgumentException handler below
					// turns it into the response error "ERROR_MISSING_PROPERTIES".
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
					
				} else {
					
					// Add account relation. Execute this always in Gadget DataHelper.
					String accountglobaluniqueid = DataHelper.addAccountRelation(resourceid, relationname, relationdirection, targetobjecttype, 
																			  targetobjectuniqueidpropertyname, targetobjectuniqueid, 
																			  actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, 
																			  actioninitiatoruniqueid);
					
					// A null result from DataHelper sets neither success nor error, so the
					// response is left as it was.
					if (accountglobaluniqueid != null) {
						
						// The reply is a "relation" element holding the relation name and
						// success="true".
						XML xml = new XML("relation");
						xml.appendNode("relationname", relationname);
						xml.appendNode("success","true");
						
						gdResponse.appendXML(xml);
						
						gdResponse.setSuccess();
						
					}
					
				}
				
			} catch (IllegalArgumentException e) {

				// This handler comes before the general Exception one because
				// IllegalArgumentException is a subclass. Here the missing-properties message
				// becomes the error text.
				gdRequest.log.error("...error creating relation: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				
				// Any other failure, for example one raised inside DataHelper, also ends as an
				// error that carries the exception's message.
				gdRequest.log.error("...enexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			}
			
		}

		
		// Delete a relation to the target object.
		if (action.equalsIgnoreCase("deleteRelation")) {
			
			// Unlike addRelation, this branch reads no relation direction, but it requires the
			// same eight values.
			gdRequest.log.debug("...deleteRelation()...[running]");
		
			// Get parameters.
			try {
				gdRequest.getParameter("classname");
				gdRequest.getParameter("method");
				
				// Get variables.
				String relationname;
				String targetobjecttype;
				String targetobjectuniqueidpropertyname;
				String targetobjectuniqueid;
				String actioninitiatorname;
				String actioninitiatorobjecttype;
				String actioninitiatoruniqueidpropertyname;
				String actioninitiatoruniqueid;
				relationname = gdRequest.getVariable("relationname");
				targetobjecttype = gdRequest.getVariable("targetobjecttype");
				targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
				targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
				actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
				actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
				actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: " + relationname);
				gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
				
				// Parameters must be here for this command.
				if (resourceid == null || 
					relationname == null ||
					targetobjecttype == null  ||
					targetobjectuniqueidpropertyname == null  ||
					targetobjectuniqueid == null  ||
					actioninitiatorobjecttype == null  ||
					actioninitiatoruniqueid == null  ||
					actioninitiatoruniqueidpropertyname == null) { 
					
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
					
				} else {
					
					// Delete account relation. Execute this always in Gadget DataHelper.
					String personglobaluniqueid = DataHelper.deleteAccountRelation(resourceid, relationname,  
																				   targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, 
																				   actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, 
																				   actioninitiatoruniqueid);
					
					// The same rule applies here: a null id from DataHelper produces neither a
					// success nor an error.
					if (personglobaluniqueid != null) {
						
						XML xml = new XML("relation");
						xml.appendNode("relationname", relationname);
						xml.appendNode("success","true");
						
						gdResponse.appendXML(xml);
						
						gdResponse.setSuccess();
						
					}
					
				}
				
			} catch (IllegalArgumentException e) {

				gdRequest.log.error("...error deleting relation: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				
				gdRequest.log.error("...unexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			}
			
		}

			
		// Modify a relation to the target object. This will delete all other relations of the same relation type.
		if (action.equalsIgnoreCase("modifyRelation")) {
			
			// Unlike the other two relation branches, this check leaves out targetobjectuniqueid,
			// so a missing target is allowed.
			gdRequest.log.debug("...modifyRelation()...[running]");
		
			// Get parameters.
			try {
				gdRequest.getParameter("classname");
				gdRequest.getParameter("method");
				
				// Get variables.
				String relationname;
				String relationdirection;
				String targetobjecttype;
				String targetobjectuniqueidpropertyname;
				String targetobjectuniqueid;
				String actioninitiatorname;
				String actioninitiatorobjecttype;
				String actioninitiatoruniqueidpropertyname;
				String actioninitiatoruniqueid;
				relationname = gdRequest.getVariable("relationname");
				relationdirection = gdRequest.getVariable("relationdirection");
				targetobjecttype = gdRequest.getVariable("targetobjecttype");
				targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
				targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
				actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
				actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
				actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
				actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
				
				gdRequest.log.debug("...relationname: " + relationname);
				gdRequest.log.debug("...relationdirection: " + relationdirection);
				gdRequest.log.debug("...targetobjecttype: " + targetobjecttype);
				gdRequest.log.debug("...targetobjectuniqueidpropertyname: " + targetobjectuniqueidpropertyname);
				gdRequest.log.debug("...targetobjectuniqueid: " + targetobjectuniqueid);
				gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
				gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
				gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
				gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
				
				// Parameters must be here for this command.
				if (resourceid == null || 
					relationname == null ||
					targetobjecttype == null  ||
					targetobjectuniqueidpropertyname == null  ||
					actioninitiatorobjecttype == null  ||
					actioninitiatoruniqueid == null  ||
					actioninitiatoruniqueidpropertyname == null) { 
					
					// Only the listed values are required. A null or empty targetobjectuniqueid
					// means relations are only removed, not replaced.
					throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
					
				} else {
					
					// DataHelper.deleteAccountRelations first removes every relation named
					// relationname from this account, whatever its target.
					gdRequest.log.debug("...removing all relations from type: " + relationname);
					
					// Remove all account relations of this type. Execute this always in Gadget DataHelper.
					String personglobaluniqueid = DataHelper.deleteAccountRelations(resourceid, relationname,   
																				    actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, 
																				    actioninitiatoruniqueid); 
					
					// Create account relation only if targetobjectuniqueid is set:
					if (targetobjectuniqueid != null && !targetobjectuniqueid.equalsIgnoreCase("")) {
						
						// The new relation is added only after the removal. If the account has
						// "manager" relations to A and B, a request naming C leaves one relation
						// to C, and an empty id leaves none.
						personglobaluniqueid = DataHelper.addAccountRelation(resourceid, relationname, relationdirection, targetobjecttype, 
								 															targetobjectuniqueidpropertyname, targetobjectuniqueid, 															   
								 															actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, 
								 															actioninitiatoruniqueid);
						
					}
					
					// When the add ran, its result replaces the delete result, so success depends
					// on whichever call ran last.
					if (personglobaluniqueid != null) {
						
						XML xml = new XML("relation");
						xml.appendNode("relationname", relationname);
						xml.appendNode("success","true");
						
						gdResponse.appendXML(xml);
						
						gdResponse.setSuccess();
						
					}
					
				}
				
			} catch (IllegalArgumentException e) {

				gdRequest.log.error("...error modifying relation: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				
				gdRequest.log.error("...enexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			}
			
		}
		
		// Generate the unique accountname for the local account.
		if (action.equalsIgnoreCase("generateUniqueAccountname")) {
			
			gdRequest.log.debug("...generateUniqueAccountname()...[running]");
		
			// Unlike the relation branches, this branch uses classname and method: classname picks
			// the generator, and method is passed to it unchanged.
			try {
				
				// Get parameters.
				String classname = gdRequest.getParameter("classname");
				String method = gdRequest.getParameter("method");
				
				// Get system ids as comma separated string.
				String systemids  = gdRequest.getVariable("systemids");
		
				// Get surname and givenname as variables.
				String surname  = gdRequest.getVariable("surname");
				String givenname  = gdRequest.getVariable("givenname");
				
				// Givenname must be set and lowercase.
				if (givenname == null || givenname.equalsIgnoreCase("")) {
					// A plain Exception skips the IllegalArgumentException handler, and the
					// general handler turns its message into the error "ERROR_MISSING_GIVENNAME".
					throw new Exception("ERROR_MISSING_GIVENNAME");
				} else {
					// Both names are lowercased before generation, so "Anna" and "ANNA" give the
					// same input.
					givenname = givenname.toLowerCase();
				}
				
				// Surname must be set and lowercase.
				if (surname == null || surname.equalsIgnoreCase("")) {
					throw new Exception("ERROR_MISSING_SURNAME");
				} else {
					surname = surname.toLowerCase();
				}

				// Custom extension via method call.
				if (classname != null && !classname.equalsIgnoreCase("")) {
	
					// Use reflection to call the method.
					XML xmlAccountname = null;
					Class<?> cls = null;
					try {
						// The class is loaded through this class's loader without being
						// initialized. If it does not implement CustomDataHelper, it is rejected
						// as ClassNotFoundException and ends as "ERROR_METHOD_INVOCATION".
						cls = Class.forName(classname, false, account.class.getClassLoader());
						if (!CustomDataHelper.class.isAssignableFrom(cls)) {
							throw new ClassNotFoundException(classname);
						}
						// The class needs a public no-argument constructor. getDeclaredMethod then
						// finds generateUniqueAccountname only if that class itself declares it
						// with four String parameters, not through inheritance.
						CustomDataHelper thiscustomdatahelper = (CustomDataHelper) cls.getConstructor().newInstance();
						
						// Call the method from the CustomDataHelper class. Use the passed method parameter.
						Method thisMethod = thiscustomdatahelper.getClass().getDeclaredMethod("generateUniqueAccountname", String.class, String.class, String.class, String.class);
						
						// SystemIds, surname and givenname must be passed for the call.
						Object ret = thisMethod.invoke(thiscustomdatahelper, systemids, method, givenname, surname);
						
						// Get account name as XML.
						xmlAccountname = (XML) ret;
						
						// Append account name or exception in results.
						String success = xmlAccountname.getValue("success");
						// A return value that is not XML throws ClassCastException. A missing
						// "success" value throws NullPointerException. Neither is in the
						// multi-catch, so both reach the outer Exception handler instead.
						if (success.equalsIgnoreCase("true")) {
							gdResponse.appendXML(xmlAccountname);
						} else {
							// On failure only this fixed code is returned, and the generator's XML
							// is not sent.
							gdResponse.setError("ERROR_GENERATION_FAILED");
						}
						
					// Handle exceptions and return proper error message.
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
						// The stack trace goes to standard error rather than to the request
						// logger.
						e.printStackTrace();
						gdResponse.setError("ERROR_METHOD_INVOCATION");
					}
					
				// Default Gadget method.
				} else {
					
					// Generate account name from provided method parameter value.
					XML xmlAccountname = DataHelper.generateUniqueAccountname(systemids, method, givenname, surname);
					
					// Append account name or exception in results.
					String success = xmlAccountname.getValue("success");
					// The default generator follows the same rule: the XML is appended only when
					// "success" equals "true", ignoring case.
					if (success.equalsIgnoreCase("true")) {
						gdResponse.appendXML(xmlAccountname);
					} else {
						gdResponse.setError("ERROR_GENERATION_FAILED");
					}					
					
				}
				
			} catch (IllegalArgumentException e) {

				// Reflection errors are already handled inside the custom branch, so this handler
				// mainly catches IllegalArgumentException thrown by DataHelper.
				gdRequest.log.error("...error generating accountname: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			} catch (Exception e) {
				
				gdRequest.log.error("...unexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
				
			}
			
		}
			
		
	}
	
	
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// No REST interface is defined for this resources at the moment...

	}
	
	
	/* Dedicated methods for this resource. */
	
	/**
	 * Get sepcified string variables from GadgetRequest by starting string in key.
	 * @param gdRequest GadgetRequest
	 * @param prefix String
	 * @return new Hashmap<String, String>
	 */
	private static HashMap<String, String> getVariablesStartingWith(GadgetRequest gdRequest, String prefix) {

	    // A new map holds only the request variables whose names start with the prefix, compared
	    // case-sensitively. With prefix "attr_", "attr_mail" is kept and "mail" is dropped, and an
	    // empty prefix keeps every variable.
	    HashMap<String, String> filteredVariables = new HashMap<>();
	    
	    for (Map.Entry<String, String> entry : gdRequest.getVariableAsHashmap().entrySet()) {
			
	    	String variableName = entry.getKey();
	        if (variableName.startsWith(prefix)) {
	            filteredVariables.put(variableName, entry.getValue());
	        }
	    }
	    
	    return filteredVariables;
		
	}
	
	
}
