/*
 * Consumes batches of graph events from Kafka and removes pending requested-security-object tasks
 * once the matching security object has been created. execute accepts only an EventCollectionDTO
 * and walks every event in its map. For each CREATE_NODE event labelled SecurityObject, it looks
 * up the owning application's systemid and that application's provisioning configuration. The
 * configuration's type decides how the pending task is found: by the object's globaluniqueid for
 * automatic or internal, or by the object's name for manualsingle or manualgrouped. A task that is
 * found is deleted from the graph, and every lookup runs a Cypher statement, with values escaped
 * by cypherValue, through the shared Provisioning.dacconnection.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ProvisioningSecurityObjectConsumerTask extends KafkaConsumerTask {

    public void execute(Object events) {
	
	//the instance type is checked by its class name instead of instanceof
	if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
	{
	    // Any other payload type is ignored without logging, so the whole batch is skipped.
	    return;
	}
	    
	EventCollectionDTO ecEvents = (EventCollectionDTO)events;
	// The map's keys are not used; every event of every set is handled in turn, each independently
	// of the others.
	for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) 
	{
	    for (EventDTO event : eventMap.getValue())
	    {
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...received event: ######################################");
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...type: "+event.getType());
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...labels: "+event.getLabels());
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...datetime: "+event.getDatetime());
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
		
		String securityobjectglobaluniqueid = "";
		String systemid = "";
		String requestedsecurityobjecttaskglobaluniqueid = "";
		String securityobjectname = "";
		
		UUID.randomUUID().toString();
		
		// Only newly created SecurityObject nodes matter here; the type comparison ignores case,
		// and all other events fall through with nothing done.
		if (event.getType().toString().equalsIgnoreCase("CREATE_NODE") && event.getLabels().contains("SecurityObject"))
		{
		
		    securityobjectglobaluniqueid = event.getSourcenodeUniqueid();
		    // The systemid ties the object to its owning Application and scopes every later lookup
		    // and the deletion.
		    systemid = getRelevantSystemid(securityobjectglobaluniqueid);
		    
		    //determine relevant logic by checking the provisioning configuration
		    HashMap<String, String> hmProvisioningConfiguration = null;
		    try {
			    // A failed lookup is logged and leaves the configuration null, which matches
			    // neither branch below, so the event is dropped.
			    hmProvisioningConfiguration = getProvisioningConfiguration(systemid);
		    } catch (Exception e) {
			Gadget.log.error("...error while receiving filtered data from daccord database", e);
		    }
		    
		    try {
			// Pauses this consumer thread for one second before the pending task is looked up; an
			// interrupt is only printed and processing goes on.
			Thread.sleep(1000);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    
		    // A missing configuration or a missing type key yields null, which no branch below
		    // accepts.
		    String provisioningtype = hmProvisioningConfiguration != null ? hmProvisioningConfiguration.get("type") : null;
		    if (provisioningtype != null && (provisioningtype.equalsIgnoreCase("automatic") || provisioningtype.equalsIgnoreCase("internal")))
		    {

			// For automatic and internal provisioning the task is matched by the created object's
			// globaluniqueid.
			requestedsecurityobjecttaskglobaluniqueid = getRequestedSecurityObjectTaskGlobalUniqueid(systemid, securityobjectglobaluniqueid);
			if (requestedsecurityobjecttaskglobaluniqueid != null)
			{
			    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...corresponding requested securityobject task with globaluniqueid: "+requestedsecurityobjecttaskglobaluniqueid+" found.");
			    removeRequestedSecurityObjectTask(systemid, requestedsecurityobjecttaskglobaluniqueid);
			}
			else
			{
			    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...NO corresponding requested securityobject task found. We have nothing to do.");
			}
			
		    }
		    else if (provisioningtype != null && (provisioningtype.equalsIgnoreCase("manualsingle") || provisioningtype.equalsIgnoreCase("manualgrouped")))
		    {
			// Manual tasks are matched by object name instead, so the created object's name is
			// read first and used as the key.
			securityobjectname = getSecurityObjectName(systemid, securityobjectglobaluniqueid);
			requestedsecurityobjecttaskglobaluniqueid = getRequestedSecurityObjectTaskByObjectname(systemid, securityobjectname);
			if (requestedsecurityobjecttaskglobaluniqueid != null)
			{
			    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...corresponding requested securityobject task by objectname: "+securityobjectname+" with globaluniqueid: "+requestedsecurityobjecttaskglobaluniqueid+" found.");
			    removeRequestedSecurityObjectTask(systemid, requestedsecurityobjecttaskglobaluniqueid);
			}
			else
			{
			    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...NO corresponding requested securityobject task by objectname: "+securityobjectname+" found. We have nothing to do.");
			    
			}							
		    }
		
		}
	    
	    }
	}
	
    }
    
    //escapes a value for use inside a single-quoted Cypher string literal
    private static String cypherValue(String value)
    {
	// Null is returned as is; concatenated into a statement it becomes the literal text null.
	if (value == null)
	{
	    return null;
	}
	// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	// doubled again; a'b\c becomes a\'b\\c.
	return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * Finds the Application that owns the security object with the given globaluniqueid and
     * returns its systemid; a GraphException is printed and the empty string set below is
     * returned.
     */
    private String getRelevantSystemid(String securityobjectglobaluniqueid)
    {
	
	String systemid = "";
	
	try {
	    
	    String statement = "MATCH (a:Application)-[:OWNS_SECURITYOBJECT]->(r:SecurityObject {globaluniqueid:'"+cypherValue(securityobjectglobaluniqueid)+"'}) RETURN a.systemid AS systemid";
	    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...getRelevantSystemid...statement:"+statement);
	    systemid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "systemid");
	    
	} catch (GraphException e1) {
	    e1.printStackTrace();
	}
	
	return systemid;
    }
    
    /**
     * Returns the globaluniqueid of the RequestedSecurityObjectTask under the given system whose
     * object_globaluniqueid equals the created object's id; on GraphException the empty string is
     * returned.
     */
    private String getRequestedSecurityObjectTaskGlobalUniqueid(String systemid, String securityobjectglobaluniqueid)
    {
	String globaluniqueid = "";
	
	try {
	    
	    String statement = "MATCH (a:Application {systemid: '"+cypherValue(systemid)+"'})-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(r:RequestedSecurityObjectTask {object_globaluniqueid:'"+cypherValue(securityobjectglobaluniqueid)+"'}) RETURN r.globaluniqueid AS globaluniqueid";
	    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...getRequestedSecurityObjectTaskUniqueid...statement:"+statement);
	    globaluniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
	    
	} catch (GraphException e1) {
	    e1.printStackTrace();
	}
	
	return globaluniqueid;
    }
    
    /**
     * Same lookup as the one above, but it matches the task by its object_name property; on
     * GraphException the empty string is returned.
     */
    private String getRequestedSecurityObjectTaskByObjectname(String systemid, String securityobjectname)
    {
	String globaluniqueid = "";
	
	try {
	    
	    String statement = "MATCH (a:Application {systemid: '"+cypherValue(systemid)+"'})-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(r:RequestedSecurityObjectTask {object_name:'"+cypherValue(securityobjectname)+"'}) RETURN r.globaluniqueid AS globaluniqueid";
	    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...getRequestedSecurityObjectTaskByObjectname...statement:"+statement);
	    globaluniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
	    
	} catch (GraphException e1) {
	    e1.printStackTrace();
	}
	
	return globaluniqueid;
	
    }
    
    /**
     * Reads the security object's name, and only finds it when the object is owned by the
     * Application with the given systemid.
     */
    private String getSecurityObjectName(String systemid, String securityobjectglobaluniqueid)
    {
	String name = "";
	
	try {
	    
	    String statement = "MATCH (a:Application {systemid: '"+cypherValue(systemid)+"'})-[:OWNS_SECURITYOBJECT]->(r:SecurityObject {globaluniqueid:'"+cypherValue(securityobjectglobaluniqueid)+"'}) RETURN r.name AS name";
	    Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...getSecurityObjectname...statement:"+statement);
	    name = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "name");
	    
	} catch (GraphException e1) {
	    e1.printStackTrace();
	}
	
	return name;
	
    }
    
    /**
     * Deletes the matching task node with DETACH DELETE, which also removes its relationships, and
     * reports true when the query returned the owning application's systemid.
     */
    private Boolean removeRequestedSecurityObjectTask(String systemid, String requestedsecurityobjecttaskglobaluniqueid)
    {
	Boolean success = false;
	
	try {
	
		String statement = "MATCH (ap:Application {systemid: '"+cypherValue(systemid)+"'})-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(a:RequestedSecurityObjectTask {globaluniqueid:'"+cypherValue(requestedsecurityobjecttaskglobaluniqueid)+"'}) DETACH DELETE a RETURN ap.systemid AS uniqueid;";
		Gadget.log.debug("ProvisioningSecurityObjectConsumerTask()...removeRequestedSecurityObjectTask...statement:"+statement);
		String reponseuniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "uniqueid");
		if (reponseuniqueid != null)
		{
		    success = true;
		}
		
	} catch (GraphException e1) {
	    e1.printStackTrace();
	}
	    
	    return success;
	}
    
    /**
     * Runs two queries: the first finds the id of the configuration linked to the application, and
     * the second loads all of that ProvisioningConfiguration node's properties as strings by that
     * id. Returns null when the id is null or empty, or when a GraphException occurs.
     */
    private HashMap<String, String> getProvisioningConfiguration(String systemid) 
    {
	HashMap<String, String> hmProvisioningConfiguration = null;
	
	try {
	    
	    //1. we get the id
	    String statement = "MATCH (a:Application {systemid:'"+cypherValue(systemid)+"'})-[:HAS_PROVISIONINGCONFIGURATION]->(pc:ProvisioningConfiguration) RETURN pc.provisioningconfigurationid AS id;";
	    Gadget.log.debug("ProvisioningProvisioningRequestConsumerTask()...getProvisioningConfiguration...statement:"+statement);
	    String id = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "id");
	    
	    if (id != null && !id.equalsIgnoreCase(""))
	    {
		hmProvisioningConfiguration = Provisioning.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap("ProvisioningConfiguration","provisioningconfigurationid", id);

	    }
	    
	} catch (GraphException e) {
	    //errors leave the configuration unset
	}
	
	return hmProvisioningConfiguration;
    }
    
}
