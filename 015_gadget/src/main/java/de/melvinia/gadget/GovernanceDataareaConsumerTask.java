package de.melvinia.gadget;

import de.melvinia.gadget.riskanalysis.CriticalityHelper;
import de.melvinia.gadget.riskanalysis.RiskscoreHelper;
import de.melvinia.gadget.riskanalysis.VulnerabilityHelper;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.Graph;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Consumer for events on dataareas.
 */
public class GovernanceDataareaConsumerTask extends KafkaConsumerTask {

	// Database
	public final Graph database;
		
	public GovernanceDataareaConsumerTask() {
		database = Governance.dacconnection.dacsystemdb().db();
	}
	
	public void execute(Object events) {
		// Only an EventCollectionDTO is processed; any other payload type is ignored, and the name
		// match ignores case.
		if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
			return;

		EventCollectionDTO ecEvents = (EventCollectionDTO) events;
		
		Map<String, Set<EventDTO>> eventMap = ecEvents.getEventMap();
		
		int numberofevents = ecEvents.getEvents().size();
		
		Gadget.log.info("GovernanceDataareaConsumerTask()...received event collection with {} events: ######################################", numberofevents);
		
		// Step 1 : Update criticality of all entities affected by change of dataareas and connected HAS_ACCESS/CONTAINS_PERMISSION edges
		CriticalityHelper.CriticalityChangeResult soCriticalityChanges = CriticalityHelper.updateSecurityObjectCriticality(database, eventMap.get("HAS_ACCESS"), eventMap.get("Dataarea"));
		Set<String> changedAccountGUIDs = new HashSet<>(soCriticalityChanges.accountGUIDs);
		Set<String> changedRoleGUIDs = new HashSet<>(soCriticalityChanges.roleGUIDs);
		changedAccountGUIDs.addAll(CriticalityHelper.updateAccountCriticalityAfterPermissionChanges(database, eventMap.get("HAS_PERMISSION")));
		changedRoleGUIDs.addAll(CriticalityHelper.updateRoleCriticalityAfterPermissionChanges(database, eventMap.get("CONTAINS_PERMISSION")));
		changedRoleGUIDs.addAll(CriticalityHelper.updateRoleCriticalityAfterRoleHierarchyChanges(database, eventMap.get("CONTAINS_ROLE")));
		// Roles collected from every criticality step above are propagated upward once, so it must
		// follow all of them.
		CriticalityHelper.propagateRoleCriticalityUpward(database, changedRoleGUIDs);
		
		// Step 2 : Update vulnerability of all entities affected by change of HAS_VULNERABILITY edges / account statuses
		VulnerabilityHelper.VulnerabilityChangeResult vulnerabilityChanges = VulnerabilityHelper.updateVulnerabilityAfterHasVulnerabilityChanges(database, eventMap.get("HAS_VULNERABILITY"));
		changedAccountGUIDs.addAll(vulnerabilityChanges.accountGUIDs);
		changedAccountGUIDs.addAll(VulnerabilityHelper.updateAccountVulnerabilityAfterStatusChanges(database, eventMap.get("Account")));
		// Applications with a vulnerability change are mapped to their accounts so those accounts
		// get a new riskscore too.
		if (!vulnerabilityChanges.applicationGUIDs.isEmpty()) {
			changedAccountGUIDs.addAll(RiskscoreHelper.resolveAccountsForApplications(database, vulnerabilityChanges.applicationGUIDs));
		}

		// Step 3 : Update riskscore for all accounts which either have a criticality or vulnerability change or have a connected Security Object/role with a criticality change
		Set<String> riskscoreChangedAccountGUIDs = RiskscoreHelper.updateAccountRiskscore(database, changedAccountGUIDs);
		
		// Step 4 : Update risk score of all persons which were connected to changed accounts via a securityprincipal connection or which have a vulnerability change.
		Set<String> personGUIDsFromLinkChanges = RiskscoreHelper.updatePersonRiskscoreAfterSecurityPrincipalChanges(eventMap.get("HAS_SECURITYPRINCIPAL"));
		Set<String> personGUIDs = new HashSet<>(personGUIDsFromLinkChanges);
		personGUIDs.addAll(vulnerabilityChanges.personGUIDs);
		// Only accounts whose riskscore actually changed are resolved to persons; an empty set
		// skips the database lookup.
		if (!riskscoreChangedAccountGUIDs.isEmpty()) {
			personGUIDs.addAll(RiskscoreHelper.resolvePersonsForAccounts(database, riskscoreChangedAccountGUIDs));
		}
		// Persons are deduplicated in one set, so each one is recalculated once per batch.
		RiskscoreHelper.updatePersonRiskscore(database, personGUIDs);
		
	}
}
