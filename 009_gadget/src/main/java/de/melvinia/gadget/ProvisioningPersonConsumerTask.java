/*
 * Turns person change events into provisioning requests in the graph. For each MODIFY_NODE event
 * on a Person node, it reads the new status and type from the event's properties. It then queries
 * the accounts and requested account tasks tied to that person through applications enabled for
 * provisioning. For each such account it creates one open RequestedAccountTask node per changed
 * property. Every value spliced into the Cypher text passes through escapeCypher first.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ProvisioningPersonConsumerTask extends KafkaConsumerTask {
	
	
	public void execute(Object events) {
		
		
		// The runtime class name must match exactly, ignoring case, so a subclass of
		// EventCollectionDTO is skipped as well.
		if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
			return;

		EventCollectionDTO ecEvents = (EventCollectionDTO) events;

		for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
			for (EventDTO event : eventMap.getValue()) {
			
				Gadget.log.debug("ProvisioningPersonConsumerTask()...received event: ######################################");
				Gadget.log.debug("ProvisioningPersonConsumerTask()...type: " + String.valueOf(event.getType()));
				Gadget.log.debug("ProvisioningPersonConsumerTask()...labels: " + String.valueOf(event.getLabels()));
				Gadget.log.debug("ProvisioningPersonConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
				Gadget.log.debug("ProvisioningPersonConsumerTask()...eventuniqueid: " + event.getEventUniqueid());

				Gadget.log.debug("ProvisioningAccountConsumerTask()...sourcenodelabels: " + String.valueOf(event.getSourcenodeLabels()));
				Gadget.log.debug("ProvisioningAccountConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());

				// The id is generated once per event, so every task created for this event shares
				// it. With two accounts and both status and type set, four tasks carry the same
				// eventuniqueid.
				String eventuniqueid = UUID.randomUUID().toString();			
				
				
				// The event type is compared through its string form, ignoring case, and only
				// events whose labels include Person are handled.
				if ((event.getType().toString().equalsIgnoreCase("CREATE_NODE")) &&
					(event.getLabels().contains("Person"))) {
				
				}
				else if ((event.getType().toString().equalsIgnoreCase("MODIFY_NODE")) &&
					(event.getLabels().contains("Person"))) {
					
					String personglobaluniqueid = event.getSourcenodeUniqueid();
					// A missing key yields null here, and the null checks below then skip the task
					// for that property.
					String personstatus = (String) event.getPropertyMap().get("status");
					String persontype = (String) event.getPropertyMap().get("type");
				
					Gadget.log.debug("ProvisioningAccountConsumerTask()...personstatus: " + personstatus);
					Gadget.log.debug("ProvisioningAccountConsumerTask()...persontype: " + persontype);
				
					// The map is keyed by account guid, so each account gets at most one task per
					// property, even if both relationships lead to it.
					HashMap <String, String> hmRelevantaccounts = getRelevantAccounts(personglobaluniqueid);
					
					for (String accountglobaluniqueid : hmRelevantaccounts.keySet()) {
						Gadget.log.debug("ProvisioningAccountConsumerTask()...create RequestedAccountTask for account: " + accountglobaluniqueid +
								" in System: " + hmRelevantaccounts.get(accountglobaluniqueid));

						if (personstatus != null) {
							createAccountProvisioningTask(accountglobaluniqueid, hmRelevantaccounts.get(accountglobaluniqueid), eventuniqueid, "modifystatus", "object_status", personstatus);
						}
						if (persontype != null) {							
							createAccountProvisioningTask(accountglobaluniqueid, hmRelevantaccounts.get(accountglobaluniqueid), eventuniqueid, "modifytype", "object_type", persontype);
						}
					}
					
				}
				
			}
		}
	}
	
	private HashMap <String, String> getRelevantAccounts(String personglobaluniqueid) {
		// returns a HashMap of globaluniqueid of accounts with the according systemid of all relevant accounts 
		// of a person who should be provisioned. A system is relevant for provisioning if the attribute provisioningenabled is set to true.
		// the relevant accounts are:
		// 1. accounts owned by the person with systems marked to be used for provisioning
		// 2. requested account tasks of the person with systems marked to be used for provisioning
		
		HashMap <String, String> hmRelevantAccounts = new HashMap <String, String>();
		String statement;
		
		// get all relevant accounts of person, relevant if account is owned by person and related application is marked as enabled for provisioning
		statement = "MATCH (p:Person {globaluniqueid:'" + escapeCypher(personglobaluniqueid) + "'})" +
				"-[:HAS_SECURITYPRINCIPAL|HAS_REQUESTEDACCOUNTTASK]->" +
				"(ac)<-[:OWNS_ACCOUNT|OWNS_REQUESTEDACCOUNTTASK]-(a:Application {provisioningenabled:'true'}) " +
				"RETURN ac.globaluniqueid as globaluniqueid, a.systemid as systemid;";
		
		// On a GraphException the stack trace is printed and whatever the map holds is returned,
		// possibly empty, so execute then creates no tasks.
		try {
			
			Gadget.log.debug("ProvisioningPersonConsumerTask()...relevant account statement: " + statement);
			
			XML xmlAccounts = Provisioning.dacconnection.dacsystemdb().db().getXML(statement, "accounts", "account");
			
			xmlAccounts.getElementStream().forEach(s -> {
				XML xmlAccount = new XML(s);
	            String accountglobaluniqueid = xmlAccount.getValue("globaluniqueid");
	            String systemid = xmlAccount.getValue("systemid");
	            
	            Gadget.log.debug("ProvisioningPersonConsumerTask()...relevant account with guid = " + accountglobaluniqueid + "; System id = " + systemid); 
	            
	            // Rows with a null or empty guid or systemid are dropped. A repeated guid replaces
	            // the systemid stored earlier.
	            if (accountglobaluniqueid != null && !accountglobaluniqueid.equalsIgnoreCase("") &&
	            	systemid != null && !systemid.equalsIgnoreCase("") ) {
	            	hmRelevantAccounts.put(accountglobaluniqueid, systemid);
	            }
			});
						
						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return hmRelevantAccounts;
	}
	
	/**
	 * Both MATCH clauses must find a node before CREATE runs. It returns true only when the query
	 * hands back a non-null id for the new node.
	 */
	private Boolean createAccountProvisioningTask(String accountglobaluniqueid, String systemid, String eventuniqueid, String action, String propertyname, String value) {
		
		Boolean success = false;
		String uniqueid = UUID.randomUUID().toString();	

		try {
			// propertyname is inserted unescaped as a property key, so it must be a fixed
			// identifier such as object_status. For status inactive, the task gets action
			// modifystatus and object_status set to inactive.
			String statement = "MATCH (ac:Account {globaluniqueid:'" + escapeCypher(accountglobaluniqueid) + "'}) " +
			   		"MATCH (a:Application {systemid: '" + escapeCypher(systemid) + "'}) " +
			    	"CREATE (ac)-[:HAS_REQUESTEDACCOUNTTASK]->(node:RequestedAccountTask:ProvisioningRequest)<-[:OWNS_REQUESTEDACCOUNTTASK]-(a) " +
			    	"SET node.globaluniqueid = '" + uniqueid + "', " +
					"node.eventuniqueid = '" + eventuniqueid + "', " +
					"node.action = '" + action + "', " +
					"node.status = 'open', " +
			    	"node.created = toString(datetime()), " + 
					" node." + propertyname + "= '" + escapeCypher(value) + "', node.objecttype = 'Node', node.objectlabel = 'Account' " +
			    	"RETURN node.globaluniqueid AS uniqueid;";
			
			Gadget.log.debug("ProvisioningRoleConsumerTask()...createAccountProvisioningRequest...statement:" + statement);
			
			String responseuniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "uniqueid");
			
			if (responseuniqueid != null) {
				success = true;
			}
					
		} catch (GraphException e1) {
			// A failure is only printed, and success stays false.
			e1.printStackTrace();
		}
		
		return success;
	}
	
	private static String escapeCypher(String value) {
		// escapes characters which would end a single quoted Cypher string literal
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again. For example, O'Neil becomes O\'Neil, and a\'b becomes
		// a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
