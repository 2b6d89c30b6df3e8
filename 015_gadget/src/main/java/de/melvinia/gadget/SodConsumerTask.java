package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceSodDataHelper;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SodConsumerTask extends KafkaConsumerTask {

	private DACGovernanceSodDataHelper getGovernanceSodDataHelper() {
		// The session is read from the task data under the key "dacsession" on each call, and a
		// new helper is built each time.
		DACSession dacsession = (DACSession) getData("dacsession");
		return new DACActionGovernance(dacsession).getGovernanceSodDataHelper();
	}

	public void execute(Object events) {

		// Null and any type other than EventCollectionDTO are ignored.
		if (events == null || !events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
			return;

		EventCollectionDTO ecEvents = (EventCollectionDTO) events;
		DACGovernanceSodDataHelper helper = getGovernanceSodDataHelper();

		// Set when any event in the batch deletes a Person, Account, SecurityObject or
		// Functionalarea node; the broad cleanup then runs only once.
		boolean nodeDeleteOccurred = false;

		// Direct HAS_PERMISSION creates: account id -> combined with ASSIGNED_TO holder accounts below
		Set<String> hasPermissionCreateAccountIds = new HashSet<String>();
		// Securityobjects gaining an ASSIGNED_TO edge; their holder accounts are resolved after
		// the loop.
		Set<String> assignedToCreateSecurityObjectIds = new HashSet<String>();

		// Permission/assignment deletes: securityobject ids whose findings get revalidated
		Set<String> deleteRevalidateSecurityObjectIds = new HashSet<String>();

		// IN_CONFLICT creates: list of functional-area pairs {fa1,fa2} -> check each pair individually
		Set<String> inConflictCreatePairKeys = new HashSet<String>();           // "fa1|fa2" for dedup
		List<Map<String,Object>> inConflictCreatePairs = new ArrayList<Map<String,Object>>();

		// IN_CONFLICT deletes: list of functional-area pairs {fa1,fa2} -> remove stale findings of each pair once
		Set<String> inConflictDeletePairKeys = new HashSet<String>();           // "fa1|fa2" for dedup
		List<Map<String,Object>> inConflictDeletePairs = new ArrayList<Map<String,Object>>();

		// HAS_SECURITYPRINCIPAL creates: list of {accountid, personid} pairs -> link inherited account findings to the person
		// HAS_SECURITYPRINCIPAL deletes: list of {personid, accountid} pairs -> unlink inherited findings and remove stale findings
		List<Map<String,Object>> hasSecurityPrincipalCreatePairs = new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> hasSecurityPrincipalDeletePairs = new ArrayList<Map<String,Object>>();
		// Both ids of each deleted principal link are kept in these sets so each person and
		// account is cleaned up only once.
		Set<String> hspDeletePersonIds = new HashSet<String>();
		Set<String> hspDeleteAccountIds = new HashSet<String>();

		// Collects all affected persons of the batch -> checked once at the end
		Set<String> personIdsToCheck = new HashSet<String>();

		for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
			Set<EventDTO> events2 = eventMap.getValue();

			for (EventDTO event : events2) {

				// NODE DELETE on Person/Account/SecurityObject/Functionalarea: stale findings are removed once per batch instead of per event
				if (event.getEntityType() == EventDTO.EntityType.NODE
						&& event.getType() == EventDTO.EventType.DELETE_NODE
						&& (event.getSourcenodeLabels().contains("Person")
						|| event.getSourcenodeLabels().contains("Account")
						|| event.getSourcenodeLabels().contains("SecurityObject")
						|| event.getSourcenodeLabels().contains("Functionalarea"))) {
					// Node deletes are not returned early; the same event still passes the
					// relation checks below.
					nodeDeleteOccurred = true;
				}

				if (event.getEntityType() == EventDTO.EntityType.RELATION) {
					Gadget.log.debug("SodConsumerTask()...received event: ######################################");
					Gadget.log.debug("SodConsumerTask()...stream: " + ecEvents.getStreamname());
					Gadget.log.debug("SodConsumerTask()...type: " + event.getType());
					Gadget.log.debug("SodConsumerTask()...eventname: " + event.getEventName());
					Gadget.log.debug("SodConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
					Gadget.log.debug("SodConsumerTask()...targetnodeuniqueid: " + event.getTargetnodeUniqueid());

					// HAS_PERMISSION change:
					//  - CREATE: collect the account for the SoD check
					//  - DELETE: revalidate the findings of the securityobject
					if (event.getEventName().equals("HAS_PERMISSION")) {
						if (event.getType() == EventDTO.EventType.CREATE_RELATION) {
							hasPermissionCreateAccountIds.add(event.getSourcenodeUniqueid());
						} else if (event.getType() == EventDTO.EventType.DELETE_RELATION) {
							deleteRevalidateSecurityObjectIds.add(event.getTargetnodeUniqueid());
						}
					}

					// HAS_SECURITYPRINCIPAL change -> collect person/account pairs
					if (event.getEventName().equals("HAS_SECURITYPRINCIPAL")) {
						if (event.getType() == EventDTO.EventType.CREATE_RELATION) {
							Map<String,Object> pair = new HashMap<String,Object>();
							// The source node is the person and the target node is the account, in
							// both the create and the delete case.
							pair.put("accountid", event.getTargetnodeUniqueid());
							pair.put("personid", event.getSourcenodeUniqueid());
							hasSecurityPrincipalCreatePairs.add(pair);
							personIdsToCheck.add(event.getSourcenodeUniqueid());
						} else if (event.getType() == EventDTO.EventType.DELETE_RELATION) {
							Map<String,Object> pair = new HashMap<String,Object>();
							pair.put("personid", event.getSourcenodeUniqueid());
							pair.put("accountid", event.getTargetnodeUniqueid());
							hasSecurityPrincipalDeletePairs.add(pair);
							hspDeletePersonIds.add(event.getSourcenodeUniqueid());
							hspDeleteAccountIds.add(event.getTargetnodeUniqueid());
						}
					}

					// ASSIGNED_TO change -> affected accounts of the securityobject
					if (event.getEventName().equals("ASSIGNED_TO")) {
						if (event.getType() == EventDTO.EventType.CREATE_RELATION) {
							// For ASSIGNED_TO the source node is the securityobject, unlike
							// HAS_PERMISSION where the securityobject is the target.
							assignedToCreateSecurityObjectIds.add(event.getSourcenodeUniqueid());
						} else if (event.getType() == EventDTO.EventType.DELETE_RELATION) {
							deleteRevalidateSecurityObjectIds.add(event.getSourcenodeUniqueid());
						}
					}

					// IN_CONFLICT change -> pair check (create: check pair; delete: remove stale findings of the pair)
					if (event.getEventName().equals("IN_CONFLICT")) {

						String fa1 = event.getSourcenodeUniqueid();
						String fa2 = event.getTargetnodeUniqueid();
						// The key is directional, so A|B and B|A count as two pairs and are both
						// kept.
						String pairKey = fa1 + "|" + fa2;

						if (event.getType() == EventDTO.EventType.CREATE_RELATION) {
							// Set.add returns false for a pair already seen, so each pair is
							// queued only once per batch.
							if (inConflictCreatePairKeys.add(pairKey)) {
								Map<String,Object> pair = new HashMap<String,Object>();
								pair.put("fa1", fa1);
								pair.put("fa2", fa2);
								inConflictCreatePairs.add(pair);
							}
						} else if (event.getType() == EventDTO.EventType.DELETE_RELATION) {
							if (inConflictDeletePairKeys.add(pairKey)) {
								Map<String,Object> pair = new HashMap<String,Object>();
								pair.put("fa1", fa1);
								pair.put("fa2", fa2);
								inConflictDeletePairs.add(pair);
							}
						}
					}
				}
			}
		}

		// All removals run before any checks, so new findings are not removed by the cleanup of
		// the same batch.
		if (nodeDeleteOccurred) {
			// do an immediate SOD finding revalidation if NODE change occurred
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: NODE DELETE_NODE occurred in this batch -> removeStaleSodFindings() (once per batch)");
			helper.removeStaleSodFindings();
		}

		// Revalidate findings of securityobjects affected by permission/assignment deletes
		if (!deleteRevalidateSecurityObjectIds.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: HAS_PERMISSION/ASSIGNED_TO DELETE batch -> removeStaleSodFindingsForSecurityObjects(" + deleteRevalidateSecurityObjectIds.size() + " ids)");
			helper.removeStaleSodFindingsForSecurityObjects(deleteRevalidateSecurityObjectIds);
		}

		if (!inConflictDeletePairs.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: IN_CONFLICT DELETE batch -> removeStaleSodFindingsForFunctionalareaPairs(" + inConflictDeletePairs.size() + " pairs)");
			helper.removeStaleSodFindingsForFunctionalareaPairs(inConflictDeletePairs);
		}

		if (!hasSecurityPrincipalDeletePairs.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: HAS_SECURITYPRINCIPAL DELETE batch (" + hasSecurityPrincipalDeletePairs.size() + " pairs)");
			// Inherited findings are unlinked before the stale cleanup; the affected accounts are
			// checked again after that cleanup.
			helper.unlinkPersonInheritsAccountFindingsBatch(hasSecurityPrincipalDeletePairs);
			helper.removeStaleSodFindingsForPersons(hspDeletePersonIds);
			helper.removeStaleSodFindingsForAccounts(hspDeleteAccountIds);
			helper.checkSodConflictsForAccounts(hspDeleteAccountIds);
		}
		if (!hasSecurityPrincipalCreatePairs.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: HAS_SECURITYPRINCIPAL CREATE batch (" + hasSecurityPrincipalCreatePairs.size() + " pairs)");
			// Links are made after the deletes, so a pair deleted and created in one batch ends up
			// linked.
			helper.linkPersonInheritsAccountFindingsBatch(hasSecurityPrincipalCreatePairs);
		}

		// Create path: HAS_PERMISSION accounts directly + ASSIGNED_TO via securityobject->holder
		Set<String> combinedAccountIds = new HashSet<String>(hasPermissionCreateAccountIds);
		if (!assignedToCreateSecurityObjectIds.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: ASSIGNED_TO CREATE batch -> resolveHolderAccountsForSecurityObjects(" + assignedToCreateSecurityObjectIds.size() + " securityobjects)");
			combinedAccountIds.addAll(helper.resolveHolderAccountsForSecurityObjects(assignedToCreateSecurityObjectIds));
		}
		// Accounts without a person are collected and checked after the person check
		Set<String> orphanAccountIdsToCheck = new HashSet<String>();
		if (!combinedAccountIds.isEmpty()) {
			// do fine-grained check if CREATE event occurred on HAS_PERMISSION or ASSIGNED_TO in this batch
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: HAS_PERMISSION/ASSIGNED_TO CREATE combined batch -> resolveAccountsForSodCheck(" + combinedAccountIds.size() + " accounts)");
			// Splits the accounts into their persons and orphan accounts with no person; the
			// persons are added to those from new principal links.
			DACGovernanceSodDataHelper.AccountResolution resolution = helper.resolveAccountsForSodCheck(combinedAccountIds);
			personIdsToCheck.addAll(resolution.personIds);
			orphanAccountIdsToCheck.addAll(resolution.orphanAccountIds);
		}

		// Single check for all affected persons of this batch
		if (!personIdsToCheck.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: combined person check -> checkSodConflictsForPersons(" + personIdsToCheck.size() + " persons)");
			// One combined call covers persons from principal links and from permission or
			// assignment creates.
			helper.checkSodConflictsForPersons(personIdsToCheck);
		}

		// Check the collected accounts without a person
		if (!orphanAccountIdsToCheck.isEmpty()) {
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: combined orphan-account check -> checkSodConflictsForAccounts(" + orphanAccountIdsToCheck.size() + " accounts)");
			helper.checkSodConflictsForAccounts(orphanAccountIdsToCheck);
		}

		// IN_CONFLICT CREATE: check each new conflict pair between two FunctionalAreas individually
		for (Map<String,Object> pair : inConflictCreatePairs) {
			String fa1 = (String) pair.get("fa1");
			String fa2 = (String) pair.get("fa2");
			Gadget.log.debug("[SODDEBUG] SodConsumerTask: IN_CONFLICT CREATE -> checkSodConflictForPair(" + fa1 + ", " + fa2 + ")");
			helper.checkSodConflictForPair(fa1, fa2);
		}
	}
}
