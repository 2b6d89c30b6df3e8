/*
 * Exposes identity and person operations as a gadget resource, turning request variables into
 * calls on DataHelper, the lifecycle role helper, or a CustomDataHelper loaded by class name, and
 * writing the results into the response as XML. Reads answer only a status view. Updates dispatch
 * on the resource view (add, modify, addRelation, deleteRelation, modifyRelation,
 * modifyRoleAssignments, generateUniqueAccountname), with the resource id naming the person being
 * changed. Each branch reads its variables, rejects missing required ones, calls a helper and, on
 * a non-null or true result, appends an XML node with success=true. Every branch except account
 * name generation also marks the response successful, and all branches turn caught exceptions into
 * a response error carrying the exception message.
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
 * Stateless apart from the shared logger, so every call works only on the request, session and
 * response it is given.
 */
public class identity implements GadgetResource {

  /**
   * Logger registered under the gadget's name and shared by all instances; the update branches log
   * through the request's own logger instead.
   */
  private static Logger log = LogManager.getLogger(Gadget.NAME);
  
  /**
   * Only the "status" view (compared ignoring case) writes anything; for any other view the
   * response is left exactly as it arrived.
   */
  @Override
  public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    String action = gdRequest.getResourceview();
    gdRequest.getResourceid();
    XML xmlResponse = null;
    
    if (action.equalsIgnoreCase("status")) {
  
      // Builds response/status with platform and description children, both taken from Gadget
      // constants, so the reply carries no per-request data.
      xmlResponse = new XML("response");
      XML xmlStatus = new XML("status");
      xmlStatus.appendNode("platform", Gadget.PLATFORM);
      xmlStatus.appendNode("description", Gadget.DESCRIPTION);
      xmlResponse.appendXML(xmlStatus);
      gdResponse.appendXML(xmlResponse);
      
    }

  }

  /**
   * Creation is not handled by this resource; the call returns without touching the response.
   */
  @Override
  public void create(GadgetRequest gdRequest, GadgetSession gdSession,
      GadgetResponse gdResponse) {

  }

  /**
   * The view selects the operation and the resource id is the person being acted on. The view
   * comparisons ignore case, so "ADD" and "add" both match, and because each view name differs at
   * most one branch runs.
   */
  @Override
  public void update(GadgetRequest gdRequest, GadgetSession gdSession,
      GadgetResponse gdResponse) {

    // The view must be non-null, since every comparison below calls equalsIgnoreCase on it outside
    // any try block.
    String action = gdRequest.getResourceview();
    String resourceid = gdRequest.getResourceid();
    gdRequest.log.debug("...action: "+action);
    gdRequest.log.debug("...resourceid: "+resourceid);

    if (action.equalsIgnoreCase("add")) {
      
      gdRequest.log.debug("...add()...[running]");
      try {
        
        gdRequest.getParameter("classname");
        gdRequest.getParameter("method");
                
        // All request variables arrive as one map; known keys are removed from it below, so
        // whatever remains afterwards is treated as extra identity properties.
        HashMap<String,String> hmPropertiesWithUniqueid = gdRequest.getVariableAsHashmap();
        String uniqueid = hmPropertiesWithUniqueid.get("uniqueid");
        // A missing or empty uniqueid is replaced by a random UUID. Only a non-empty value is
        // removed from the map, so a key sent with an empty value stays in it and is passed on
        // later as an additional property.
        if (uniqueid == null || uniqueid.equalsIgnoreCase("")) {
          uniqueid = UUID.randomUUID().toString();
        }else{
          hmPropertiesWithUniqueid.remove("uniqueid");
        }
        HashMap<String,String> hmProperties = hmPropertiesWithUniqueid;
        
        // systemid is mandatory and is checked before the general property check. Its absence
        // throws a plain Exception, which the second catch turns into the error
        // ERROR_SYSTEMID_MISSING.
        String systemid = hmProperties.get("systemid");
        if (systemid == null  || systemid.equalsIgnoreCase("")) {
          throw new Exception("ERROR_SYSTEMID_MISSING");
        }else {
          hmProperties.remove("systemid");
        }
        
        // Each remove both reads the value and takes the key out of the map, so these named fields
        // never reappear among the additional properties.
        String name = hmProperties.remove("name");
        String description = hmProperties.remove("description");
        String info = hmProperties.remove("info");
        String type = hmProperties.remove("type");
        String status = hmProperties.remove("status");
        String actioninitiatorname = hmProperties.remove("actioninitiatorname");
        String actioninitiatorobjecttype = hmProperties.remove("actioninitiatorobjecttype");
        String actioninitiatoruniqueid = hmProperties.remove("actioninitiatoruniqueid");
        String actioninitiatoruniqueidpropertyname = hmProperties.remove("actioninitiatoruniqueidpropertyname");
        String personglobaluniqueid = hmProperties.remove("personglobaluniqueid");
        
        // description, info and actioninitiatorname may be null; every other listed field is
        // required. Example: a request without "status" fails here with ERROR_MISSING_PROPERTIES
        // before anything is created.
        if (systemid == null || personglobaluniqueid == null ||
            name == null || type == null || status == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          // Copies the remaining entries into a fresh map. Example: variables {systemid=S1,
          // name=jdoe, department=IT, ...} leave only {department=IT} here.
          HashMap<String,String> hmAdditionalproperties = new HashMap<String,String>();
          for (Map.Entry<String, String> entry : hmProperties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            hmAdditionalproperties.put(key, value);
          }
          
          // Returns the new identity's global id; that value, not the uniqueid sent in, is what
          // the caller receives.
          String identityglobaluniqueid = DataHelper.createIdentity(systemid, uniqueid, name, description, info, type, status, hmAdditionalproperties, personglobaluniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);

          // When the helper returns null, neither success nor an error is set on the response.
          if (identityglobaluniqueid != null) {
            XML xml = new XML("identity");
            xml.appendNode("identityglobaluniqueid", identityglobaluniqueid);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        // Both catches record the exception message as the response error, so the caller sees
        // codes such as ERROR_MISSING_PROPERTIES verbatim.
        gdRequest.log.error("...error creating identity: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {

        gdRequest.log.error("...error creating identity: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());

      }

    } 

    // Changes an existing person, identified by the resource id, with every variable other than
    // the four initiator fields treated as a property to change.
    if (action.equalsIgnoreCase("modify")) {

      gdRequest.log.debug("...modify()...[running]");
      try {

        gdRequest.getParameter("classname");
        gdRequest.getParameter("method");
        
        HashMap<String,String> hmProperties = gdRequest.getVariableAsHashmap();
        
        // The initiator fields are removed so that they are not written as person properties;
        // actioninitiatorname alone is optional.
        String actioninitiatorname = hmProperties.remove("actioninitiatorname");
        String actioninitiatorobjecttype = hmProperties.remove("actioninitiatorobjecttype");
        String actioninitiatoruniqueid = hmProperties.remove("actioninitiatoruniqueid");
        String actioninitiatoruniqueidpropertyname = hmProperties.remove("actioninitiatoruniqueidpropertyname");

        if (resourceid == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          // Whatever survives the removals is sent as changes. Example: {mail=a@b,
          // actioninitiator...} yields {mail=a@b}, and an empty map is still passed on.
          HashMap<String,String> hmAdditionalproperties = new HashMap<String,String>();
          for (Map.Entry<String, String> entry : hmProperties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            hmAdditionalproperties.put(key, value);
          }
          
          gdRequest.log.debug("...modify()...hmAdditionalproperties: "+hmAdditionalproperties.toString());
          
         String personglobaluniqueid = DataHelper.modifyPerson(resourceid, hmAdditionalproperties, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);

          // The XML reports the person's global id as returned by DataHelper, which may differ
          // from the resource id that was sent.
          if (personglobaluniqueid != null) {
            XML xml = new XML("person");
            xml.appendNode("personglobaluniqueid", personglobaluniqueid);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        gdRequest.log.error("...error modifying person: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {
        gdRequest.log.error("...error modifying person: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      }
      
    } 

    // Adds one relation from the person to a target object, which is identified by its type, the
    // name of its unique-id property and that id's value.
    if (action.equalsIgnoreCase("addRelation")) {

      gdRequest.log.debug("...addRelation()...[running]");
      try {

        gdRequest.getParameter("classname");
        gdRequest.getParameter("method");
        
        // Unlike add and modify, these values are read one by one, so any other request variables
        // are ignored.
        String relationname = gdRequest.getVariable("relationname");
        String relationdirection = gdRequest.getVariable("relationdirection");
        String targetobjecttype = gdRequest.getVariable("targetobjecttype");
        String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
        String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
        String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
        String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
        String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
        String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");

        gdRequest.log.debug("...relationname: "+relationname);
        gdRequest.log.debug("...relationdirection: "+relationdirection);
        gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
        gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
        gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
        gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
        gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
        gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
        gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        
        // relationdirection and actioninitiatorname are the only optional inputs here; all other
        // values, including the resource id, must be present.
        if (resourceid == null || relationname == null || targetobjecttype == null || 
            targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          
          String personglobaluniqueid = DataHelper.addPersonRelation(resourceid, relationname, relationdirection, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);

          // The reply echoes the relation name, not the person id the helper returned.
          if (personglobaluniqueid != null) {
            XML xml = new XML("relation");
            xml.appendNode("relationname", relationname);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        gdRequest.log.error("...error creating relation: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {
        gdRequest.log.error("...enexpected error: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      }
      
    } 

    // Removes the single relation that matches the name and target; no direction is read for
    // removal.
    if (action.equalsIgnoreCase("deleteRelation")) {

      gdRequest.log.debug("...deleteRelation()...[running]");
      try {
        
        gdRequest.getParameter("classname");
        gdRequest.getParameter("method");
        
        String relationname = gdRequest.getVariable("relationname");
        String targetobjecttype = gdRequest.getVariable("targetobjecttype");
        String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
        String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
        String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
        String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
        String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
        String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
        
        gdRequest.log.debug("...relationname: "+relationname);
        gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
        gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
        gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
        gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
        gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
        gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
        gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        
        // Uses the same required set as addRelation, so a removal needs the full target
        // identification.
        if (resourceid == null || relationname == null || targetobjecttype == null || 
            targetobjectuniqueidpropertyname == null || targetobjectuniqueid == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          
          String personglobaluniqueid = DataHelper.deletePersonRelation(resourceid, relationname, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);

          if (personglobaluniqueid != null) {
            XML xml = new XML("relation");
            xml.appendNode("relationname", relationname);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        gdRequest.log.error("...error deleting relation: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {
        gdRequest.log.error("...unexpected error: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      }
      
    }   
    
    // Replaces the person's relations of one name: all of them are deleted, then at most one new
    // relation is added.
    if (action.equalsIgnoreCase("modifyRelation")) {

      gdRequest.log.debug("...modifyRelation()...[running]");
      try {

        gdRequest.getParameter("classname");
        gdRequest.getParameter("method");
        
        String relationname = gdRequest.getVariable("relationname");
        String relationdirection = gdRequest.getVariable("relationdirection");
        String targetobjecttype = gdRequest.getVariable("targetobjecttype");
        String targetobjectuniqueidpropertyname = gdRequest.getVariable("targetobjectuniqueidpropertyname");
        String targetobjectuniqueid = gdRequest.getVariable("targetobjectuniqueid");
        String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
        String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
        String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
        String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");

        gdRequest.log.debug("...relationname: "+relationname);
        gdRequest.log.debug("...relationdirection: "+relationdirection);
        gdRequest.log.debug("...targetobjecttype: "+targetobjecttype);
        gdRequest.log.debug("...targetobjectuniqueidpropertyname: "+targetobjectuniqueidpropertyname);
        gdRequest.log.debug("...targetobjectuniqueid: "+targetobjectuniqueid);
        gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
        gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
        gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
        gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        
        // targetobjectuniqueid is not required here, because an absent or empty target means
        // "clear this relation" rather than "replace it".
        if (resourceid == null || relationname == null || targetobjecttype == null || 
            targetobjectuniqueidpropertyname == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          // Runs before the add so that the new relation ends up the only one of its name.
          // Example: relationname=manager with targetobjectuniqueid="" removes every manager
          // relation and adds none.
          gdRequest.log.debug("...removing all relations from type: "+relationname);
          
          // Delete all relations
          String personglobaluniqueid = DataHelper.deletePersonRelations(resourceid, relationname, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);

          // Add target relation if provided and not empty
          if (targetobjectuniqueid != null && !targetobjectuniqueid.equalsIgnoreCase("")) {
            
            // Overwrites the result of the delete, so the success check below reflects the add
            // whenever a target was given.
            personglobaluniqueid = DataHelper.addPersonRelation(resourceid, relationname, relationdirection, targetobjecttype, targetobjectuniqueidpropertyname, targetobjectuniqueid, actioninitiatorname, actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
          }
          
          if (personglobaluniqueid != null) {
            XML xml = new XML("relation");
            xml.appendNode("relationname", relationname);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        gdRequest.log.error("...error modifying relation: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {
        gdRequest.log.error("...enexpected error: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      }
      
    }   
    
    // Hands the requested role assignments, as one string, to the lifecycle role helper, which
    // works in a session it opens for this request.
    if (action.equalsIgnoreCase("modifyRoleAssignments")) {    
    	    	
      gdRequest.log.debug("...modifyRoleAssignments()...[running]");
      try {
        
        String requestedroleassignments = gdRequest.getVariable("requestedroleassignments");
        String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
        String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
        String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
        String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
        
        gdRequest.log.debug("...requestedroleassignments: "+requestedroleassignments);
        gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
        gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
        gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
        gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        
        // The requestedroleassignments string is passed through unparsed; only its presence is
        // checked here.
        if (resourceid == null || requestedroleassignments == null || actioninitiatorobjecttype == null || 
            actioninitiatoruniqueid == null || actioninitiatoruniqueidpropertyname == null) {
          throw new IllegalArgumentException("ERROR_MISSING_PROPERTIES");
        } else {
          
          // Opens a session over the shared connection and system id using the system session
          // token from the gadget configuration, so the change runs with that token rather than
          // one taken from the caller.
          DACSession dacsession = new DACSession(Requests.dacconnection, Requests.dacsystemid, Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
          // The caller's session language is passed to the lifecycle, which is the only use of
          // gdSession in this branch.
          DACActionLifecycle dacActionLifecycle = new DACActionLifecycle(dacsession, gdSession.getLanguage());
          DACLifecycleRoleDataHelper dacLifecycleRoleDataHelper = dacActionLifecycle.getLifecycleRoleDataHelper();
          // Argument order differs from the DataHelper calls: initiator id, name, property name
          // and object type come first, then the person and the requested assignments.
          Boolean success = dacLifecycleRoleDataHelper.modifyPersonRoleAssignments(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, resourceid, requestedroleassignments);

          // A false result leaves the response with neither success nor an error.
          if (success) {
            XML xml = new XML("person");
            xml.appendNode("requestedroleassignments", requestedroleassignments);
            xml.appendNode("success", "true");
            gdResponse.appendXML(xml);
            gdResponse.setSuccess();
          }

        }

      } catch (IllegalArgumentException e) {
        gdRequest.log.error("...error requesting role: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      } catch (Exception e) {
        gdRequest.log.error("...unexpected error: "+e.getMessage());
        gdResponse.setError(e.getLocalizedMessage());
      }
      
    } 
    
    // Produces an account name from the given and family names, either through a CustomDataHelper
    // named by the classname parameter or through DataHelper's standard generator.
    if (action.equalsIgnoreCase("generateUniqueAccountname")) {     
    	    	
      gdRequest.log.debug("...generateUniqueAccountname()...[running]");
      try {
      	
      	// classname picks the generator and method is passed to it as its second argument; either
      	// may be null.
      	String classname = gdRequest.getParameter("classname");
      	String method = gdRequest.getParameter("method");

      	String systemids = gdRequest.getVariable("systemids");
        String surname = gdRequest.getVariable("surname");
        String givenname = gdRequest.getVariable("givenname");
        	
        // Missing names throw plain Exceptions that the final catch reports by their message, e.g.
        // ERROR_MISSING_GIVENNAME. Both names are lower-cased before use, so "Anna" and "BERG"
        // become "anna" and "berg".
        if (givenname == null || givenname.equalsIgnoreCase("")) {
        	throw new Exception("ERROR_MISSING_GIVENNAME");
        }else {
        	givenname = givenname.toLowerCase();
        }
        
        if (surname == null || surname.equalsIgnoreCase("")) {
        	throw new Exception("ERROR_MISSING_SURNAME");
        }else {
        	surname = surname.toLowerCase();
        }
        
        // A null or empty classname falls through to the standard generator in the else branch.
        if (classname != null && !classname.equalsIgnoreCase("")) {
        	
        	// Run the method from another class and append the returned XML
        	XML xmlAccountname = null;
    	  	Class<?> cls = null;
    	  	try {
    	  		
    	  	  // Loads the class through this class's loader without initializing it; static
    	  	  // initialization happens only when the instance is created below.
    	  	  cls = Class.forName(classname, false, identity.class.getClassLoader());

    	  		// The class must extend CustomDataHelper and have a public no-argument
    	  		// constructor; asSubclass throws ClassCastException otherwise, which is not in the
    	  		// inner catch list and reaches the outer catch instead.
    	  		CustomDataHelper thiscustomdatahelper = cls.asSubclass(CustomDataHelper.class).getConstructor().newInstance();
    	  		// getDeclaredMethod finds only a four-String method declared in the loaded class
    	  		// itself, not one it merely inherits.
    	  		Method thisMethod = thiscustomdatahelper.getClass().getDeclaredMethod("generateUniqueAccountname", String.class, String.class, String.class, String.class);
    	  		
    	  		// Arguments go in the order systemids, method, givenname, surname, matching the
    	  		// standard DataHelper call below.
    	  		Object ret = thisMethod.invoke(thiscustomdatahelper,systemids,method,givenname,surname);
    	  		xmlAccountname = (XML) ret;

    	  		// Append to response
					String success = xmlAccountname.getValue("success");
					// The generator's XML is appended only when its success child equals "true"
					// ignoring case; otherwise a fixed error replaces the detail it carried.
					if (success.equalsIgnoreCase("true")) {
						gdResponse.appendXML(xmlAccountname);
					}else {
						gdResponse.setError("ERROR_GENERATION_FAILED");
					}
					
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException | SecurityException
						| ClassNotFoundException e) {
					// Any loading, lookup or invocation failure, including exceptions thrown
					// inside the custom generator, collapses into the single error
					// ERROR_METHOD_INVOCATION.
					e.printStackTrace();
					gdResponse.setError("ERROR_METHOD_INVOCATION");
				}
        	
        }else {
        	
        	// Run the standard method
        	XML xmlAccountname = DataHelper.generateUniqueAccountname(systemids, method, givenname, surname);
        	
        	// Append to response
					String success = xmlAccountname.getValue("success");
					// Neither generator path calls setSuccess, so the appended XML with its
					// success child is the only success signal for this view.
					if (success.equalsIgnoreCase("true")) {
						gdResponse.appendXML(xmlAccountname);
					}else {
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
  }

  /**
   * Deletion is not handled by this resource; the call returns without touching the response.
   */
  @Override
  public void delete(GadgetRequest gdRequest, GadgetSession gdSession,
      GadgetResponse gdResponse) {

  }
  
  /**
   * Returns a new map holding only the request variables whose names start with the given prefix,
   * matched case-sensitively. Example: prefix "attr_" keeps attr_mail and drops mail; an empty
   * prefix keeps every variable.
   */
  private static HashMap<String, String> getVariablesStartingWith(GadgetRequest gdRequest, String prefix) {
	  
    HashMap<String, String> filteredVariables = new HashMap<>();
    // Iterate over each request variable
    for (Map.Entry<String, String> entry : gdRequest.getVariableAsHashmap().entrySet()) {
        String variableName = entry.getKey();
        // Check if the variable name starts with the given prefix
        if (variableName.startsWith(prefix)) {
            // If so, add it to the filtered map
            filteredVariables.put(variableName, entry.getValue());
        }
    }
    
    return filteredVariables;
  }
}
