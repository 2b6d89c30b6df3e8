/*
 * Keeps role rule configuration and role assignments in step with batches of change events taken
 * from Kafka. execute keeps only node events whose source node labels contain "Role" and reads
 * each role's new and old automatic_assignment_rule. For each target node name it collects the
 * rule attributes to add, the attributes that may have fallen out of use, the roles to reevaluate
 * and the roles that were deleted. Only after the whole batch has been scanned does it act on
 * these, calling updateConfiguration, removeUnusedAttributes, removeRoleRequests and
 * updateRoleAssignments in that order. The role data helper is built on the first accepted batch
 * and is reused by the later steps.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsRoleDataHelper;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.Role;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.EventDTO.EntityType;
import de.melvinia.plugin.daccordevent.EventDTO.EventType;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.rules.RuleEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.driver.Record;

public class RoleConsumerTask extends KafkaConsumerTask {

	/**
	 * Built from the session stored under "dacsession" on the first accepted batch, then kept for
	 * all later calls; removeUnusedAttributes and updateRoleAssignments depend on execute having
	 * set it first.
	 */
	private DACAccountsRoleDataHelper dacroledatahelper = null;


	@Override
	public void execute(Object events) {

		// The payload type is matched by class name, ignoring case; null or any other payload is
		// skipped without logging.
		if(events != null && events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) {

			if(dacroledatahelper == null) {
				DACSession session = (de.melvinia.plugin.daccord.DACSession) this.getData("dacsession");
				DACActionAccounts dacaction = new DACActionAccounts(session);
				dacroledatahelper = new DACAccountsRoleDataHelper(dacaction);
			}

			EventCollectionDTO ecEvents = (EventCollectionDTO) events;

			// Counts getEvents() while the loop walks getEventMap(); the number is used only in
			// the debug counter.
			int numberofevents = ecEvents.getEvents().size();
			Map<String, Set<String>> addAttributes = new HashMap<String, Set<String>>(); 
			Map<String, Set<String>> removeAttributes = new HashMap<String, Set<String>>(); 
			boolean checkAttributesToRemove = false;
			Map<String, Set<String>> updateRoles = new HashMap<String, Set<String>>(); 
			Set<String> deletedRoles = new HashSet<String>();
			// Drops the last character of the stream id to get the integration package id, and the
			// queries rebuild the stream id as that id plus "1". For example, stream id "ip71"
			// gives "ip7", and the queries match streamid "ip71".
			String integrationpackageid = ecEvents.getStreamid().substring(0, ecEvents.getStreamid().length()-1);
			// Incremented inside the string concatenation of the first debug call, so it counts
			// every role event whatever the log level is.
			int i=1;
			Iterator<Entry<String, Set<EventDTO>>> iteratorEventMap = ecEvents.getEventMap().entrySet().iterator();
			while(iteratorEventMap.hasNext()) {
				Iterator<EventDTO> iteratorEvent = iteratorEventMap.next().getValue().iterator();
				while(iteratorEvent.hasNext()) {

					EventDTO event = iteratorEvent.next();

					// Relationship events and node events from other labels add nothing to the
					// maps.
					if(event.getEntityType() == EntityType.NODE && event.getSourcenodeLabels().contains("Role")) {
						Gadget.log.debug("RoleConsmerTask()...received event " + (i++) + " of " + numberofevents + ": ######################################");
						Gadget.log.debug("RoleConsmerTask()...stream: {}", ecEvents.getStreamname());
						Gadget.log.debug("RoleConsmerTask()...type: {}", event.getType());
						Gadget.log.debug("RoleConsmerTask()...labels: {}", event.getLabels());
						Gadget.log.debug("RoleConsmerTask()...datetime: {}", event.getDatetime());
						Gadget.log.debug("RoleConsmerTask()...eventuniqueid: {}", event.getEventUniqueid());
						Gadget.log.debug("RoleConsmerTask()...sourcenodeglobaluniqueid: {}", event.getSourcenodeUniqueid());

						String roleglobaluniqueid = event.getSourcenodeUniqueid();
						String targetnodename;
						// The target node name is the new value of the targetnodename property
						// event. When that event is missing, or its new value is null or blank,
						// "Person" is used, so every map key below is a non-blank name.
						if(event.getPropertyEvent("targetnodename") == null) {
							targetnodename = "Person"; //default if targetnodename not found
						} else {
							targetnodename = event.getPropertyEvent("targetnodename").getNewvalue();
						}
						if(targetnodename == null || targetnodename.isBlank())

							targetnodename = "Person"; //default if targetnodename not found
						// Role events without an id are logged and then dropped, so they are not
						// recorded in deletedRoles either.
						if(roleglobaluniqueid == null || roleglobaluniqueid.isBlank()) {
							continue;
						}

						// A role event may carry no automatic_assignment_rule property event; then
						// getPropertyEvent returns null (as targetnodename is handled above) and
						// both rule values are taken as null.
						PropertyEventDTO ruleevent = event.getPropertyEvent("automatic_assignment_rule");
						String automatic_assignment_rule = ruleevent == null ? null : ruleevent.getNewvalue();
						String previous_automatic_assignment_rule = ruleevent == null ? null : ruleevent.getOldvalue();

						// Recorded whatever the rules are. A delete event that still carries a new
						// rule value is also queued for reevaluation in the branch below, while
						// the no-rule branch leaves deleted roles out.
						if(event.getType() == EventType.DELETE_NODE) {
							deletedRoles.add(roleglobaluniqueid);
						}

						// With a new rule, its attributes are added for the target node, and any
						// attributes of the old rule that the new one no longer uses become
						// removal candidates. For example, old {dept, site} and new {dept} gives
						// addAttributes dept and removeAttributes site.
						if(automatic_assignment_rule != null && !automatic_assignment_rule.isBlank()) {
							//rule exists, get attributes from rule
							try {
								RuleEngine rule = new RuleEngine(automatic_assignment_rule);
								Set<String> attributes = rule.getAttributes();
								if(!addAttributes.containsKey(targetnodename)) {
									addAttributes.put(targetnodename, new HashSet<String>());
								}
								addAttributes.get(targetnodename).addAll(attributes);
								if(previous_automatic_assignment_rule != null && !previous_automatic_assignment_rule.isBlank()) {
									//remove attributes used in previous rule, which are not used in current rule
									RuleEngine previousRule = new RuleEngine(previous_automatic_assignment_rule);
									Set<String> attributesToRemove = previousRule.getAttributes();
									attributesToRemove.removeAll(attributes);
									if(!attributesToRemove.isEmpty()) {
										checkAttributesToRemove = true;
										if(!removeAttributes.containsKey(targetnodename)) {
											removeAttributes.put(targetnodename, new HashSet<String>());
										}
										removeAttributes.get(targetnodename).addAll(attributesToRemove);
									}
								}
							} catch (Exception e) {
								// If the old rule fails to parse after the new one succeeded, the
								// new attributes are already in addAttributes and stay there.
								Gadget.log.error("RoleConsumerTask()...error ({}) while parsing rule: {}", e.getMessage(), automatic_assignment_rule);
							}
							// Outside the try, so the role is queued for reevaluation even when
							// its rule could not be parsed.
							if(!updateRoles.containsKey(targetnodename)) {
								updateRoles.put(targetnodename, new HashSet<String>());
							}
							updateRoles.get(targetnodename).add(roleglobaluniqueid);
						} else {
							//new role has no rule, check removing attributes
							if(previous_automatic_assignment_rule != null && !previous_automatic_assignment_rule.isBlank()) {
								try {
									RuleEngine previousRule = new RuleEngine(previous_automatic_assignment_rule);
									Set<String> attributesToRemove = previousRule.getAttributes();
									if(!attributesToRemove.isEmpty()) { // no need to compare to rules of new role, because it has no rule and therefore does not use any attribute
										checkAttributesToRemove = true;
										if(!removeAttributes.containsKey(targetnodename)) {
											removeAttributes.put(targetnodename, new HashSet<String>());
										}
										removeAttributes.get(targetnodename).addAll(attributesToRemove);
									}
									//update roleassignments, if not removed
									if(event.getType() != EventType.DELETE_NODE) { // no need to update, if the Role is deleted
										if(!updateRoles.containsKey(targetnodename)) {
											updateRoles.put(targetnodename, new HashSet<String>());
										}
										updateRoles.get(targetnodename).add(roleglobaluniqueid);
									}
								} catch (Exception e) {
									Gadget.log.error("RoleConsumerTask()...error ({}) while parsing previous rule: {}", e.getMessage(), previous_automatic_assignment_rule);
								}
							}
						}		
					}
				}
			}
			// Called for every batch; it does nothing when the map is empty.
			updateConfiguration(addAttributes, integrationpackageid);
			if(checkAttributesToRemove) {	
				// Sets the shared RolesHandler flag before the removal runs.
				RolesHandler.checkAttributesToRemove.set(true);
				removeUnusedAttributes(removeAttributes, integrationpackageid);
			}
			// Runs before the reevaluation, so requests for deleted roles are already gone when
			// updateRoleAssignments matches HAS_ROLEREQUEST.
			removeRoleRequests(deletedRoles);
			if(!updateRoles.isEmpty()) {
				updateRoleAssignments(updateRoles);
			}
		}
	} //EOF execute

	/**
	 * For each target node name, adds a Property node under the stream's matching Node for every
	 * attribute that is not yet present by name. Failures are logged per node name and are not
	 * rethrown.
	 */
	private void updateConfiguration(Map<String, Set<String>> addAttributes, String integrationpackageid) {
		Gadget.log.debug("RoleConsumerTask()...updating configuration");
		if(!addAttributes.isEmpty()) {
			// New property ids continue after the highest existing numeric suffix, or start at
			// 100100 when the node has no properties. For example, package "ip7" with "ip7s100100"
			// and "ip7s100101" adds two attributes as "ip7s100102" and "ip7s100103". When nothing
			// is missing, range(0, -1) is empty and UNWIND yields no rows, so nothing is created.
			String statement = "MATCH (s:Stream {streamid: $streamid})-[:LISTENS_FOR]->(n:Node {name: $targetnodename}) "
					+ "OPTIONAL MATCH (n)-[:HAS]->(p:Property) "
					+ "WITH n, collect(p.name) AS existingAttributes, collect(p.propertyid) AS existingIds "
					+ "WITH n, [name IN $attributes WHERE NOT name IN existingAttributes] AS attributesToAdd, "
					+ "     [id IN existingIds | toInteger(replace(id, $integrationpackageid + 's', ''))] AS numericIds "
					+ "WITH n, attributesToAdd, "
					+ "     (CASE WHEN size(numericIds) = 0 THEN 100100 ELSE apoc.coll.max(numericIds) + 1 END) AS startId "
					+ "UNWIND range(0, size(attributesToAdd) - 1) AS i "
					+ "WITH n, attributesToAdd[i] AS name, startId + i AS newId "
					+ "CREATE (p:Property {name: name}) "
					+ "SET p.propertyid = $integrationpackageid + 's' + toString(newId), p.events = 'add;modify;delete' "
					+ "MERGE (n)-[:HAS]->(p) "
					+ "RETURN name AS addedAttributes";
			for(Entry<String, Set<String>> entry : addAttributes.entrySet()) {
				String targetnodename = entry.getKey();
				Set<String> attributes = entry.getValue();
				HashMap<String, Object> queryParameters = new HashMap<String, Object>();
				queryParameters.put("integrationpackageid", integrationpackageid);
				queryParameters.put("streamid", integrationpackageid+"1");
				queryParameters.put("targetnodename", targetnodename);
				// Passed as a list because it becomes the Cypher list $attributes.
				queryParameters.put("attributes", new ArrayList<String>(attributes));
				List<String> result;
				try { 
					result = Roles.dacconnection.dacsystemdb().db().getList(statement, "addedAttributes", queryParameters); //return attributes added successfully
					Gadget.log.debug("RoleConsumerTask()...successfully added {} configruation Property nodes for {} by executing configuration update statement: {}", String.join(",", result), targetnodename, statement);
				} catch (Exception e) {
					Gadget.log.error("RoleConsumerTask()...error ({}) while executing configuration update statement: {}", e.getMessage(), statement);
				}
			}
		}
	}


	/* This method performs the following steps:
	 * 
	 * Fetch the roles referenced by IDs stored in the Map updateRoles. Filter only active and automatic roles
	 * 
	 * Group these roles by the nodeLabel for which the role is assigned
	 * 
	 * For each nodeLabel, the cypher filters of the rules of its roles are combined via an OR condition:
	 * "MATCH (p:nodeLabel) WHERE (rules) OR EXISTS {MATCH (p)-[:HAS_ROLE]->(r:Role) WHERE r.globaluniqueid IN roleIds} OR EXISTS {MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest) WHERE rr.roleglobaluniqueid IN roleIds}"
	 * 
	 * with roleIds being the Set<String> of role-IDs mapped to that nodeLabel in updateRoles
	 * 
	 * Each statement is executed in a separate cypher-call. It returns the targetobject properties of the matching nodes
	 * 
	 * The roles of the nodeLabel are then reevaluated for these targetobjects.
	 * */
	private void updateRoleAssignments(Map<String, Set<String>> updateRoles) {

		Gadget.log.debug("RoleConsumerTask()...updating role assignments");

		//get roles for roleglobaluniqueids
		List<String> roleids = new ArrayList<String>();
		Iterator<Set<String>> iteratorRoleGlobalUniqueIds = updateRoles.values().iterator();
		while(iteratorRoleGlobalUniqueIds.hasNext()) {
			roleids.addAll(iteratorRoleGlobalUniqueIds.next());
		}
		// Only roles returned here are reevaluated. A queued id that is not returned still takes
		// part in the $roleIds match below.
		Set<Role> roles = Role.getActiveRolesWithRule(Roles.dacconnection.dacsystemdb().db(), null, Role.AssignmentType.AUTOMATIC, roleids, true, true);

		//group roles by nodelabel
		Map<String, Set<Role>> roleMap = roles.stream()
				.collect(Collectors.groupingBy(Role::getTargetassignmentAsNodename, Collectors.toSet()));

		//for each nodelabel: load targetobjects and reevaluate the relevant roles for them
		for(Entry<String, Set<Role>> entry : roleMap.entrySet()) {
			String targetnodename = entry.getKey();
			Set<Role> relevantRoles = entry.getValue();

			for(Role role : relevantRoles) {
				Gadget.log.debug("RoleConsumerTask()...relevant {} role {} with rule {}", targetnodename, role.getGlobaluniqueid(), role.getRuleEngine() == null ? "" : role.getRuleEngine().toString());
			}

			// The label is spliced into the query text, so it is escaped through quoteLabel; the
			// rule filters are appended as raw text.
			StringBuilder statementGetTargetObjects = new StringBuilder(
					"MATCH (p:" + quoteLabel(targetnodename) + ") "
							+ "WHERE ("); // don't break line, so that we can append roleFilter after this

			// Filters that are null, blank or "()" are skipped, and "first" puts OR only between
			// the filters that are kept. For example, "(a)", "()" and "(b)" give "(a) OR (b)".
			boolean first = true;
			StringBuilder roleFilter = new StringBuilder();
			for(Role role: relevantRoles) {
				if(role.getRuleEngine() != null) {
					String filter = role.getRuleEngine().getCypherStatementFilter("p");
					if(filter != null && !filter.isBlank()) {
						if(!filter.equals("()")) {
							if(!first) {
								roleFilter.append(" OR ");
							} else {
								first = false;
							}
							roleFilter.append(filter);
						}
					}
				}
			}
			// With no usable filter the clause becomes "(false)", so only nodes already holding or
			// requesting these roles come back, and they can still lose assignments.
			if(roleFilter.toString().isBlank()) {
				roleFilter = new StringBuilder("false");
			}

			statementGetTargetObjects.append(roleFilter).append(") "
					+ "OR EXISTS { MATCH (p)-[:HAS_ROLE]->(r:Role) WHERE r.globaluniqueid IN $roleIds } "
					+ "OR EXISTS { MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest) WHERE rr.roleglobaluniqueid IN $roleIds }"
							+ " RETURN DISTINCT properties(p) AS targetobject ");
			HashMap<String, Object> queryParameters = new HashMap<String, Object>();
			// The ids queued in execute under this node name.
			queryParameters.put("roleIds", updateRoles.get(targetnodename));
			Set<Map<String, String>> targetObjectPropertyMaps = new HashSet<Map<String,String>>();
			try {
				List<Record> targetObjects = Roles.dacconnection.dacsystemdb().db().execute(statementGetTargetObjects.toString(),queryParameters);
				Gadget.log.debug("RoleConsumerTask()...successfully retrieved {} relevant {} by executing statement: {}", targetObjects.size(), targetnodename, statementGetTargetObjects.toString());
				for(Record targetObject : targetObjects) {
					// Each property value is turned into its string form; the set then drops nodes
					// whose string maps are equal.
					targetObjectPropertyMaps.add(targetObject.get("targetobject").asMap(value -> value.asObject().toString()));
				}
			} catch (Exception e) {
				Gadget.log.error("RoleConsumerTask()...error ({}) while executing get targetobjects statement: {}",e.getMessage(), statementGetTargetObjects.toString());
			}
			// Also runs after a failed query, in which case the set of target objects is empty.
			boolean success = dacroledatahelper.evaulateRoles(relevantRoles, targetObjectPropertyMaps, "RoleConsumerTask()");
			if(success) {
				Gadget.log.debug("RoleConsumerTask()...successfully reevaluated {} roles for {} relevant {}s", relevantRoles.size(), targetObjectPropertyMaps.size(), targetnodename);
			} else {
				Gadget.log.error("RoleConsumerTask()...error while reevaluating {} roles for {} relevant {}s", relevantRoles.size(), targetObjectPropertyMaps.size(), targetnodename);
			}
		}
	}


	/**
	 * Wraps the label in backticks and doubles any backtick inside it; for example, My`Node
	 * becomes `My``Node`.
	 */
	private static String quoteLabel(String label) {
		return "`" + label.replace("`", "``") + "`";
	}


	/**
	 * For each target node name, parses every stored rule from getAllRules(false, name) and
	 * removes the attributes still in use from the candidate set, which changes the caller's map
	 * in place. Whatever is left is deleted from the configuration. A rule that fails to parse is
	 * skipped, so it protects none of its attributes.
	 */
	private void removeUnusedAttributes(Map<String, Set<String>> removeAttributes, String integrationpackageid) {
		Gadget.log.debug("RoleConsumerTask()...removing unused attributes from configuration");

		for(Entry<String, Set<String>> entry : removeAttributes.entrySet()) {
			String targetnodename = entry.getKey();
			Set<String> attributes = entry.getValue();
			List<String> allRules = dacroledatahelper.getAllRules(false, targetnodename);
			Set<String> allUsedAttributes = new HashSet<String>();
			for(String rule : allRules) {
				if(rule != null && !rule.isBlank()) {
					try {
						RuleEngine ruleEngine = new RuleEngine(rule);
						allUsedAttributes.addAll(ruleEngine.getAttributes());
					} catch (Exception e) {
						Gadget.log.error("RoleConsumerTask()...error ({}) while parsing rule to check for used attributes: {}", e.getMessage(), rule);
					}
				}
			}
			allUsedAttributes.forEach(attribute -> attributes.remove(attribute));

			if(attributes.isEmpty()) {
				Gadget.log.debug("RoleConsumerTask()...no attributes have to be removed from {} configuration", targetnodename);
				continue;
			} else {
				Gadget.log.debug("RoleConsumerTask()...attributes that are not used in any rule anymore and have to be removed from configuration: {}", String.join(",",attributes));
				// Because the property match is OPTIONAL, a Node with none of the listed
				// properties still gives one row with a null p, which DETACH DELETE leaves alone.
				String statement = "MATCH (s:Stream {streamid: $streamid})-[:LISTENS_FOR]->(n:Node {name: $targetnodename}) " 
						+ "OPTIONAL MATCH (n)-[:HAS]->(p:Property) "
						+ "WHERE p.name IN $attributesToRemove "
						+ "WITH p, p.name AS attributeRemoved "
						+ "DETACH DELETE p "
						+ "RETURN attributeRemoved";
				HashMap<String, Object> queryParameters = new HashMap<String, Object>();
				queryParameters.put("streamid", integrationpackageid+"1");
				queryParameters.put("targetnodename", targetnodename);
				queryParameters.put("attributesToRemove", new ArrayList<String>(attributes));
				List<String> result;
				try {
					result = Roles.dacconnection.dacsystemdb().db().getList(statement, "attributeRemoved", queryParameters); //return attributes removed successfully
					Gadget.log.debug("RoleConsumerTask()...successfully removed configruation Property nodes for {} by executing configuration update statement: {}", String.join(",", result), statement);
				} catch (Exception e) {
					Gadget.log.error("RoleConsumerTask()...error ({}) while executing configuration remove attributes statement: {}", e.getMessage(), statement);
				}
			}
		}
	}

	/**
	 * Deletes, together with their relationships, every RoleRequest whose roleglobaluniqueid is
	 * among the deleted role ids; an empty set skips the query entirely.
	 */
	private void removeRoleRequests(Set<String> deletedRoles) {

		Gadget.log.debug("RoleConsumerTask()...removing RoleRequests for deleted Roles");
		if(!deletedRoles.isEmpty()) {

			String statement = "MATCH (rr:RoleRequest) "
					+ "WHERE rr.roleglobaluniqueid IN $roleglobaluniqueids "
					+ "WITH rr, rr.rolerequestid AS removedRoleRequestGlobalId "
					+ "DETACH DELETE rr "
					+ "RETURN removedRoleRequestGlobalId";
			HashMap<String, Object> queryParameters = new HashMap<String, Object>();
			queryParameters.put("roleglobaluniqueids", deletedRoles);
			try {
				List <String> result = Roles.dacconnection.dacsystemdb().db().getList(statement, "removedRoleRequestGlobalId", queryParameters); //return ids of role requests removed successfully
				Gadget.log.debug("RoleConsumerTask()...successfully removed {} RoleRequests for deleted Roles by executing statement: {}", result.size(), statement);
			} catch (Exception e) {
				Gadget.log.error("RoleConsumerTask()...error ({}) while executing remove RoleRequest statement: {}", e.getMessage(), statement);
			}
		}
	}

}
