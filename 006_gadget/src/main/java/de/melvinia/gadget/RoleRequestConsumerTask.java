/*
 * Re-evaluates pending RoleRequest nodes in the graph when RoleRequest change events arrive from a
 * Kafka stream, and turns fulfilled assignment requests into role assignments. execute reduces an
 * EventCollectionDTO to the unique ids of created or changed RoleRequest nodes. It then loads
 * those nodes in a fixed priority order and hands them to the static updateRoleRequests, which
 * RoleRequestMaintenanceTask also calls for all requests. updateRoleRequests recomputes the
 * unfulfilled requirements of each request and groups granted requests by target object. It writes
 * the assignments in one call and deletes the granted requests only after that write succeeds.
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
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Record;
import org.neo4j.driver.types.Node;

public class RoleRequestConsumerTask extends KafkaConsumerTask {


	@SuppressWarnings("unchecked")
	@Override
	public void execute(Object events) {
		
		// The class is compared by its fully qualified name, so only an EventCollectionDTO itself
		// passes. Any other payload, a subclass included, ends the call before any database work.
		if (events == null || !events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) {
    		return;
    	}
		
		DACSession session = (DACSession) this.getData("dacsession");
		Graph database = session.dacconnection().dacsystemdb().db();
		
		EventCollectionDTO ecEvents = (EventCollectionDTO) events;
    	int numberofevents = ecEvents.getEvents().size();
    	// eventNumber counts only the events that pass the filter, while numberofevents is the
    	// size of the whole collection. With five events of which four are filtered out, the debug
    	// line reads "event 1 of 5".
    	int eventNumber = 1;
    	// Can hold the same id more than once when several events touch one request; the IN match
    	// in the query still returns each node once.
    	List <String> roleRequestIDs = new ArrayList<>();
    	
    	for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
    		
			for (EventDTO event : (Set<EventDTO>) eventMap.getValue()) {
				
				//process RoleRequest node events, except deletions
				if (!(event.getEntityType() == EventDTO.EntityType.NODE) || 
						(event.getType() == EventDTO.EventType.DELETE_NODE) ||
						!event.getSourcenodeLabels().contains("RoleRequest")) {
					continue;
				}
				
				Gadget.log.debug("RoleRequestConsumerTask()...received event {} of {}: ######################################",
						eventNumber++, numberofevents);
				Gadget.log.debug("RoleRequestConsumerTask()...stream: {}", ecEvents.getStreamname());
				Gadget.log.debug("RoleRequestConsumerTask()...type: {}", event.getType());
				Gadget.log.debug("RoleRequestConsumerTask()...labels: {}", event.getLabels());
				Gadget.log.debug("RoleRequestConsumerTask()...datetime: {}", event.getDatetime());
				Gadget.log.debug("RoleRequestConsumerTask()...eventuniqueid: {}", event.getEventUniqueid());
				Gadget.log.debug("RoleRequestConsumerTask()...sourcenodeglobaluniqueid: {}", event.getSourcenodeUniqueid());
				
				String rolerequestid = event.getSourcenodeUniqueid();	// could be null
				if (rolerequestid != null) {
					roleRequestIDs.add(rolerequestid);
				}
				
			} //end: for (EventDTO event : eventMap.getValue())
		} //end: for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet())
			
		// get the RoleRequest nodes to be re-evaluated
		String statementRoleRequests = "MATCH (rr:RoleRequest) " +
			"WHERE rr.rolerequestid IN $roleRequestIDs " +
			"RETURN rr AS roleRequest " +
			"ORDER BY "
			+ "  CASE WHEN toLower(rr.action) = 'delete' THEN 0 ELSE 1 END, "
			+ "  CASE WHEN rr.requirements THEN 1 ELSE 0 END, "
			+ "  CASE "
			+ "    WHEN rr.requirements_not_fulfilled IS NULL THEN 0 "
			+ "    WHEN toLower(rr.requirements_not_fulfilled) CONTAINS 'add_incompatible_roles' "
			+ "      OR toLower(rr.requirements_not_fulfilled) CONTAINS 'add_mandatory_roles' "
			+ "      OR toLower(rr.requirements_not_fulfilled) CONTAINS 'add_assignments_max' "
			+ "    THEN 1 "
			+ "    ELSE 0 "
			+ "  END, "
			+ "  rr.roleglobaluniqueid, "
			+ "  rr.rolerequestid";
		// The query above sorts deletions first. Next come requests whose requirements flag is
		// false or missing, then those whose requirements_not_fulfilled mentions one of the three
		// add_ markers, and finally it sorts by role id and request id. The order matters because
		// each request granted earlier in the list adds to rolesToBeAdded or rolesToBeRemoved, and
		// those sets are passed into the requirement checks of later requests.
		HashMap<String, Object> queryParameters = new HashMap<>();
		queryParameters.put("roleRequestIDs", roleRequestIDs);
		
		List <Record> roleRequests;
		try {
			// An empty id list still runs the query; it matches nothing, and updateRoleRequests
			// then logs zero requests and writes nothing.
			roleRequests = database.execute(statementRoleRequests, queryParameters);
			RoleRequestConsumerTask.updateRoleRequests(roleRequests, session);
		} catch (GraphException e) {
			// A GraphException is logged and ends the call, so no later step runs for this batch.
			Gadget.log.error("RoleRequestConsumerTask...error while executing updateRoleRequests: {}", e.getMessage());
			return;
		}
		
		return;
			
	}
	
	/**
	 * Records without a "roleRequest" column are skipped. Requirement lists and approver relations
	 * are written per request during the loop, while role assignments and the deletion of granted
	 * requests are done once, after the loop.
	 */
	public static void updateRoleRequests(List<Record> roleRequests, DACSession session) {

		// One Role lookup per role id for the whole batch, so requests for the same role share it.
		Map <String, Role> rolesCache = new HashMap<>();
		// Role ids from requests granted so far in this batch; both sets are handed to each later
		// getRequirementsNotFulfilledList call.
		Set <String> rolesToBeAdded = new HashSet<>();
		Set <String> rolesToBeRemoved = new HashSet<>();
		// Ids of granted requests, deleted only after their role assignments have been written.
		Set <String> processedRoleRequests = new HashSet<>();
		// Granted assignments keyed by target object id, so all assignments of one target reach
		// updateRoleAssignments together.
		Map <String, List<RoleAssignment>> targetObjectToRoleAssignments = new HashMap<>();
		
		DACActionAccounts dacaction = new DACActionAccounts(session);
		DACAccountsRoleDataHelper dacroledatahelper = new DACAccountsRoleDataHelper(dacaction);
		Graph database = session.dacconnection().dacsystemdb().db();
		
		Gadget.log.info("updateRoleRequests()...re-evaluating {} RoleRequest(s)", roleRequests.size());
		for (Record roleRequestRecord : roleRequests) {
			
			if (roleRequestRecord.containsKey("roleRequest")) {
					
				// Structure node and properties in a Graph independent Java object. 
				Node roleRequestNode = roleRequestRecord.get("roleRequest").asNode();
				RoleRequest roleRequest = new RoleRequest(roleRequestNode);	
				// Starts as the stored value, so a request with no open requirements, or whose
				// role is not found, keeps its current list.
				String requirements_not_fulfilled_updated = roleRequest.requirements_not_fulfilled;
				
				Gadget.log.debug("updateRoleRequests()...RoleRequest Properties: {}", roleRequest.toString());
				
				// re-evaluate requirements
				if (roleRequest.hasRequirementsNotFulfilled) {
					Role role = getRole(rolesCache, roleRequest.roleglobaluniqueid, database);
					if (role != null) {
						Gadget.log.debug("updateRoleRequests()...requested Role '{}' has Requirements: {}", 
								role.getName(), role.getRequirements().toString());
						// The recomputed list is a string; below, an empty string or "[]" counts
						// as fully satisfied.
						requirements_not_fulfilled_updated = role.getRequirements().getRequirementsNotFulfilledList(
								database, roleRequest, rolesToBeAdded, rolesToBeRemoved);
						boolean needsApproval = role.getRequirements().needsApproval();
						if (needsApproval) {
							Gadget.log.debug("updateRoleRequests()...Role {} needs approval.", role.getName());
						}
						// The approver relation is updated for every request re-evaluated here,
						// whether or not it is granted below.
						role.getRequirements().updateApproverRelation(database, roleRequest, needsApproval);
						
						Gadget.log.debug("updateRoleRequests()...requirements_not_fulfilled_updated: {}", requirements_not_fulfilled_updated);
					}
				}
				
				//A RoleRequest of type "assignment" without remaining unfulfilled requirements
				//is removed and a RoleAssignment is created instead.
				//All other RoleRequests remain in the database.
				if (!((roleRequest.hasRequirementsNotFulfilled && !requirements_not_fulfilled_updated.isBlank() && !requirements_not_fulfilled_updated.equals("[]")) 
						|| roleRequest.type != RoleRequest.RequestType.ASSIGNMENT)
						) {
					
					//RoleRequest has been fulfilled. Add corresponding RoleAssignment and delete RoleRequest.
					Gadget.log.debug("updateRoleRequests()...requirements_not_fulfilled is empty and type is 'assignment' -> creating RoleAssignment for RoleRequest with id [{}]", roleRequest.rolerequestid);
					
					// A request reaches this branch only when its type is ASSIGNMENT and either it
					// had no open requirements or the recomputed list is blank or "[]". Example:
					// an ASSIGNMENT request with hasRequirementsNotFulfilled true that is
					// recomputed to "[]" lands here. The same request recomputed to a non-empty
					// list, or any non-ASSIGNMENT request, goes to the else branch.
					RoleAssignment roleAssignment = new RoleAssignment (roleRequest);
					processedRoleRequests.add(roleRequest.rolerequestid);

					// add or insert roleAssignment to general object map
					DACAccountsRoleDataHelper.addOrUpdateMap(roleRequest.targetglobaluniqueid, roleAssignment, targetObjectToRoleAssignments);
					
					// track the roles of granted role requests
					if (roleRequest.action == Role.Action.ADD) {
						rolesToBeAdded.add(roleRequest.roleglobaluniqueid);
					} else {
						// Every action other than ADD is tracked as a removal.
						rolesToBeRemoved.add(roleRequest.roleglobaluniqueid);
					}
					
				} else { // Update requirements, but keep the RoleRequest in DB.
					// The comparison ignores case, so a recomputed list that differs only in case
					// is not written back.
					if (!roleRequest.requirements_not_fulfilled.equalsIgnoreCase(requirements_not_fulfilled_updated)) {
						if (dacroledatahelper.updateRoleRequestRequirementsNotFulfilled(roleRequest.rolerequestid, requirements_not_fulfilled_updated)) {
							Gadget.log.debug("updateRoleRequests()...requirements_not_fulfilled updated to {} for RoleRequest with id [{}]", 
									requirements_not_fulfilled_updated, roleRequest.rolerequestid);
						} else {
							Gadget.log.error("updateRoleRequests()...error while updating requirements_not_fulfilled to {} for RoleRequest with id [{}]", 
									requirements_not_fulfilled_updated, roleRequest.rolerequestid);
						}
					}

				}
			}
		}
		
		//update role assignments
		if (!targetObjectToRoleAssignments.isEmpty()) {
			// If this write fails, the granted requests are not deleted and stay in the database
			// unchanged.
			boolean success = dacroledatahelper.updateRoleAssignments(targetObjectToRoleAssignments, null);
			if (success) {
				Gadget.log.debug("RoleRequestConsumerTask...successfully updated role assignments for {} Targetobjects", targetObjectToRoleAssignments.size());
				
				//delete roleRequests
				int numberOfDeletedRoleRequests = dacroledatahelper.deleteRoleRequests(processedRoleRequests);
				// A mismatch is only logged; the role assignments already written are kept.
				if (numberOfDeletedRoleRequests == processedRoleRequests.size()) {
					Gadget.log.debug("RoleRequestConsumerTask...successfully deleted {} RoleRequests that have been processed", numberOfDeletedRoleRequests);
				} else {
					Gadget.log.warn("RoleRequestConsumerTask...{} RoleRequests have been processed but {} RoleRequest have been deleted (Processed RoleRequestIDs: {})", 
							processedRoleRequests.size(), numberOfDeletedRoleRequests, String.join(", ", processedRoleRequests));
				}
			} else { //success == false
				Gadget.log.error("RoleRequestConsumerTask...error while updating role assignments for {} Targetobjects", targetObjectToRoleAssignments.size());
			}
		}
		
	}
	
	/**
	 * Because containsKey is checked rather than the value, a null result is cached too, so a role
	 * that cannot be found is looked up only once per batch.
	 */
	private static Role getRole(Map<String,Role> rolesCache, String roleglobaluniqueid, Graph database) {
		if (!rolesCache.containsKey(roleglobaluniqueid)) {
			rolesCache.put(roleglobaluniqueid, Role.getByGUID(database, roleglobaluniqueid));
		}
		return rolesCache.get(roleglobaluniqueid);
	}

}
