/*
 * Consumes batches of node events and re-evaluates automatic role rules for each added or modified
 * Person node. For each matching event it picks the active rule-based roles affected by the
 * changed properties, takes the person's properties from the event when they cover every rule
 * attribute and otherwise loads the node from the database, then evaluates the rules. Assignment
 * changes and role requests collected across the whole batch are applied in one executeRoleUpdates
 * call at the end. The role list and database cache live only for one call.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsRoleDataHelper;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.Role;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.RoleAssignment;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.RoleRequest;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.rules.RuleEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PersonConsumerTask handles the creation and update of person roles based on added/modified person nodes in a stream.
 */
public class PersonConsumerTask extends KafkaConsumerTask
{

	private DACAccountsRoleDataHelper dacroledatahelper;

	public void execute(Object events)
	{	
		// Compares the exact class name ignoring case, so subclasses of EventCollectionDTO are
		// ignored as well as null input.
		if ((events == null) || (events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO") == false))
		{
			// wrong events received
			return;
		}

		// Built once on the first accepted batch from the "dacsession" data entry and reused for
		// later batches.
		if (dacroledatahelper == null)
		{
			DACSession session = (DACSession)this.getData("dacsession");
			DACActionAccounts dacaction = new DACActionAccounts(session);
			dacroledatahelper = new DACAccountsRoleDataHelper(dacaction);
		}
	
		EventCollectionDTO ecEvents = (EventCollectionDTO)events;
		int numberofevents = ecEvents.getEvents().size();
		int eventNumber = 1;

		// Loaded lazily, at most once per batch, and only when at least one Person event is
		// present.
		Set<Role> allRoles = null;
		Map<String, HashMap<String, String>> objectCache = new HashMap<String, HashMap<String, String>>(); 
		// Both maps collect changes across all events and are only applied at the end of execute.
		Map<String, List<RoleAssignment>> modifyAssignments = new HashMap<String, List<RoleAssignment>>();
		Map<String, List<RoleRequest>> createRoleRequests = new HashMap<String, List<RoleRequest>>();

		for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet())
		{
			for (EventDTO event : eventMap.getValue())
			{
				// Accepts node events other than deletions whose source node carries the Person
				// label; relationship events are skipped.
				if (event.getEntityType() == EventDTO.EntityType.NODE && (event.getType() != EventDTO.EventType.DELETE_NODE) && event.getSourcenodeLabels().contains("Person"))
				{
					// eventNumber advances only for matching events, so it counts Person events,
					// while numberofevents is the batch total.
					Gadget.log.debug("RoleRequestConsmerTask()...received event {}} of {}}: ######################################", eventNumber++, numberofevents);
					Gadget.log.debug("PersonConsumerTask()...stream: {}", ecEvents.getStreamname());
					Gadget.log.debug("PersonConsumerTask()...type: {}", event.getType());
					Gadget.log.debug("PersonConsumerTask()...labels: {}", event.getLabels());
					Gadget.log.debug("PersonConsumerTask()...datetime: {}", event.getDatetime());
					Gadget.log.debug("PersonConsumerTask()...eventuniqueid: {}", event.getEventUniqueid());
					Gadget.log.debug("PersonConsumerTask()...sourcenodeglobaluniqueid: {}", event.getSourcenodeUniqueid());
					Gadget.log.debug("PersonConsumerTask()...sourcenodename: {}", event.getSourcenodeName());
					
					if (allRoles == null)
					{
						allRoles = this.dacroledatahelper.getActiveRolesWithRule(null, Role.AssignmentType.AUTOMATIC);
					}
					
					// Only roles whose rules touch one of the event's properties are evaluated; if
					// none do, the event produces no changes.
					Set<Role> roles = this.dacroledatahelper.getRelevantRoles(allRoles, event.getPropertyNames());
					// A fresh set per event, so each evaluate call covers just this one person.
					Set<Map<String, String>> personPropertyMaps = new HashSet<Map<String, String>>();
					
					if (roles.isEmpty() == false)
					{
						// check if all necessary properties (attributes of rules) are in the event
						String globaluniqueid_person = event.getSourcenodeUniqueid();
						
						// Events without a person id cannot be matched to a node and are skipped.
						if ((globaluniqueid_person == null) || (globaluniqueid_person.isBlank()))
						{
							continue;
						}
						
						// If the event carries every attribute the relevant rules need, its own
						// properties are used and the id is added under "globaluniqueid".
						if (this.checkEventProperties(event, roles))
						{
							Map<String, String> personPropertyMap = event.getPropertyMap();
							personPropertyMap.put("globaluniqueid", globaluniqueid_person);
							personPropertyMaps.add(personPropertyMap);
						}
						else
						{
							Gadget.log.debug("PersonConsumerTask()...event does not contain all necessary properties to evaluate rule -> try to load node from Database");

							try
							{
								HashMap<String, String> hmPerson;
								
								// The cache is keyed by person id, so repeated events for one
								// person in the same batch hit the database only once.
								if (objectCache.containsKey(globaluniqueid_person))
								{
									hmPerson = objectCache.get(globaluniqueid_person);
									Gadget.log.debug("PersonConsumerTask()...node successfully loaded from cache");
								}
								else
								{
									hmPerson = Roles.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap("Person", "globaluniqueid", globaluniqueid_person);
									objectCache.put(globaluniqueid_person, hmPerson);
									Gadget.log.debug("PersonConsumerTask()...node successfully loaded from database");
								}
								personPropertyMaps.add(hmPerson);
							}
							catch (Exception e)
							{
								Gadget.log.error("PersonConsumerTask...error while receiving person node from daccord database, skipping event", e);
								// A failed database read drops only this event; the rest of the
								// batch is still processed.
								continue;
							}
						}

						// evaluate all person rules and add persons to task/tasks
						this.dacroledatahelper.evaulateRoles(roles, personPropertyMaps, "PersonConsumerTask()", modifyAssignments, createRoleRequests);
					   }
				}
			}
		}

		// Runs even when no event matched, in which case both maps are empty.
		this.dacroledatahelper.executeRoleUpdates(modifyAssignments, createRoleRequests, null, "PersonConsumerTask()");
		allRoles = null;
		objectCache = null;
	}

	/**
	 * Returns false at the first rule attribute missing from the event's property names across all
	 * given roles; roles without a rule engine are ignored, and an empty set returns true.
	 * Example: rules needing "department" and "location" with an event carrying only "department"
	 * give false.
	 */
	private boolean checkEventProperties(EventDTO event, Set<Role> roles)
	{
		for (Role role : roles)
		{
			RuleEngine ruleEngine = role.getRuleEngine();
			
			if (ruleEngine != null)
			{
				for (String attribute : ruleEngine.getAttributes())
				{
					if (event.getPropertyNames().contains(attribute) == false)
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
}
