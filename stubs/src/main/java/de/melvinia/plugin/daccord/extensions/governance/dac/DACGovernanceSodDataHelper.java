// Stands in for the governance extension's segregation-of-duties helper (library not in the tree).
// A holder (a Person through its accounts, or an Account without a person) that holds permissions
// (SecurityObject-[:ASSIGNED_TO]->Functionalarea) in two functional areas that are IN_CONFLICT gets one
// SODFinding per conflict: (holder)-[:HAS_SOD_FINDING]->(f), both areas and the permissions
// -[:INVOLVED_IN_SOD_FINDING]->(f); persons of an account inherit its findings (INHERITS_SOD_FINDING).
package de.melvinia.plugin.daccord.extensions.governance.dac;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Record;

public class DACGovernanceSodDataHelper extends DACGovernanceDataHelper {

	/** Persons of a set of accounts and the accounts of the set that have no person. */
	public static class AccountResolution {
		public final Set<String> personIds = new HashSet<String>();
		public final Set<String> orphanAccountIds = new HashSet<String>();
	}

	/** Permission path of a holder: a Person through its accounts, an Account directly. */
	private static final String HOLDS = "-[:HAS_SECURITYPRINCIPAL*0..1]->(:Account)-[:HAS_PERMISSION]->";
	private static final String HELD_BY = "<-[:HAS_PERMISSION]-(:Account)<-[:HAS_SECURITYPRINCIPAL*0..1]-";
	private static final String ORPHAN = "NOT (:Person)-[:HAS_SECURITYPRINCIPAL]->(h)";
	private static final String FA = "(%1$s.functionalareaid = $%1$s OR %1$s.globaluniqueid = $%1$s)";

	public DACGovernanceSodDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** Creates the missing findings of the holders h the scope yields (and, optionally, only for one conflict). */
	private boolean check(String scope, String conflictFilter, Map<String, Object> p) {
		return run(scope + " MATCH (h)" + HOLDS + "(so1:SecurityObject)-[:ASSIGNED_TO]->(fa1:Functionalarea)-[:IN_CONFLICT]->(fa2:Functionalarea) "
				+ "WHERE " + conflictFilter + " MATCH (fa2)<-[:ASSIGNED_TO]-(so2:SecurityObject)" + HELD_BY + "(h) "
				+ "WITH h, fa1, fa2, collect(DISTINCT so1) + collect(DISTINCT so2) AS sos "
				+ "MERGE (f:SODFinding {sodkey: h.globaluniqueid + '|' + fa1.functionalareaid + '|' + fa2.functionalareaid}) "
				+ "ON CREATE SET f.findingid = randomUUID(), f.created = toString(date()) "
				+ "MERGE (h)-[:HAS_SOD_FINDING]->(f) MERGE (fa1)-[:INVOLVED_IN_SOD_FINDING]->(f) MERGE (fa2)-[:INVOLVED_IN_SOD_FINDING]->(f) "
				+ "FOREACH (so IN sos | MERGE (so)-[:INVOLVED_IN_SOD_FINDING]->(f)) "
				+ "WITH h, f MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(h:Account) MERGE (p)-[:INHERITS_SOD_FINDING]->(f)", p);
	}

	/**
	 * Deletes the findings the scope yields (as f) whose holder is gone, whose areas are no longer in conflict or
	 * whose holder no longer holds permissions in both areas; of the others, unlinks permissions no longer held.
	 */
	private boolean removeStale(String scope, Map<String, Object> p) {
		return run(scope + " WITH DISTINCT f OPTIONAL MATCH (h)-[:HAS_SOD_FINDING]->(f) OPTIONAL MATCH (fa:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) "
				+ "WITH f, h, collect(DISTINCT fa) AS fas "
				+ "WITH f, h, h IS NOT NULL AND size(fas) = 2 AND EXISTS { MATCH (a:Functionalarea)-[:IN_CONFLICT]-(b:Functionalarea) WHERE a = fas[0] AND b = fas[1] } "
				+ "AND all(x IN fas WHERE EXISTS { MATCH (h)" + HOLDS + "(:SecurityObject)-[:ASSIGNED_TO]->(x) }) AS valid "
				+ "FOREACH (_ IN CASE WHEN valid THEN [] ELSE [1] END | DETACH DELETE f) "
				+ "WITH f, h, valid WHERE valid MATCH (so:SecurityObject)-[r:INVOLVED_IN_SOD_FINDING]->(f) "
				+ "WHERE NOT EXISTS { MATCH (h)" + HOLDS + "(so) } DELETE r", p);
	}

	// ----------------------------------------------------------------------------------------------
	// whole graph

	public boolean checkSodConflicts() {
		return check("MATCH (h:Person)", "true", Map.of()) & check("MATCH (h:Account) WHERE " + ORPHAN, "true", Map.of());
	}

	public boolean removeStaleSodFindings() {
		return removeStale("MATCH (f:SODFinding)", Map.of());
	}

	// ----------------------------------------------------------------------------------------------
	// parts of the graph, as the event consumer needs them

	public boolean checkSodConflictsForPersons(Set<String> personIds) {
		return check("UNWIND $ids AS id MATCH (h:Person {globaluniqueid:id})", "true", params("ids", new ArrayList<String>(personIds)));
	}

	/** Checks the accounts of the set that have no person (accounts with a person are checked through it). */
	public boolean checkSodConflictsForAccounts(Set<String> accountIds) {
		return check("UNWIND $ids AS id MATCH (h:Account {globaluniqueid:id}) WHERE " + ORPHAN, "true", params("ids", new ArrayList<String>(accountIds)));
	}

	/** Checks one conflict between two functional areas for every holder. */
	public boolean checkSodConflictForPair(String fa1, String fa2) {
		Map<String, Object> p = params("fa1", fa1, "fa2", fa2);
		String conflict = String.format(FA, "fa1") + " AND " + String.format(FA, "fa2");
		return check("MATCH (h:Person)", conflict, p) & check("MATCH (h:Account) WHERE " + ORPHAN, conflict, p);
	}

	public boolean removeStaleSodFindingsForSecurityObjects(Set<String> securityObjectIds) {
		return removeStale("UNWIND $ids AS id MATCH (:SecurityObject {globaluniqueid:id})-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding)",
				params("ids", new ArrayList<String>(securityObjectIds)));
	}

	public boolean removeStaleSodFindingsForPersons(Set<String> personIds) {
		return removeStale("UNWIND $ids AS id MATCH (:Person {globaluniqueid:id})-[:HAS_SOD_FINDING]->(f:SODFinding)", params("ids", new ArrayList<String>(personIds)));
	}

	public boolean removeStaleSodFindingsForAccounts(Set<String> accountIds) {
		return removeStale("UNWIND $ids AS id MATCH (:Account {globaluniqueid:id})-[:HAS_SOD_FINDING]->(f:SODFinding)", params("ids", new ArrayList<String>(accountIds)));
	}

	/** Pairs are maps with fa1 and fa2. */
	public boolean removeStaleSodFindingsForFunctionalareaPairs(List<Map<String, Object>> pairs) {
		return removeStale("UNWIND $pairs AS pair MATCH (fa1:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa2:Functionalarea) "
				+ "WHERE (fa1.functionalareaid = pair.fa1 OR fa1.globaluniqueid = pair.fa1) AND (fa2.functionalareaid = pair.fa2 OR fa2.globaluniqueid = pair.fa2)",
				params("pairs", pairs));
	}

	/** Pairs are maps with personid and accountid: the person inherits the account's findings. */
	public boolean linkPersonInheritsAccountFindingsBatch(List<Map<String, Object>> pairs) {
		return run("UNWIND $pairs AS pair MATCH (p:Person {globaluniqueid: pair.personid})-[:HAS_SECURITYPRINCIPAL]->(a:Account {globaluniqueid: pair.accountid})"
				+ "-[:HAS_SOD_FINDING]->(f:SODFinding) MERGE (p)-[:INHERITS_SOD_FINDING]->(f)", params("pairs", pairs));
	}

	/** Pairs are maps with personid and accountid: the person no longer inherits the account's findings. */
	public boolean unlinkPersonInheritsAccountFindingsBatch(List<Map<String, Object>> pairs) {
		return run("UNWIND $pairs AS pair MATCH (p:Person {globaluniqueid: pair.personid})-[r:INHERITS_SOD_FINDING]->(f:SODFinding)"
				+ "<-[:HAS_SOD_FINDING]-(:Account {globaluniqueid: pair.accountid}) DELETE r", params("pairs", pairs));
	}

	/** Accounts that hold one of the permissions. */
	public Set<String> resolveHolderAccountsForSecurityObjects(Set<String> securityObjectIds) {
		Set<String> ids = new HashSet<String>();
		try {
			for (Record r : db.execute("UNWIND $ids AS id MATCH (a:Account)-[:HAS_PERMISSION]->(:SecurityObject {globaluniqueid:id}) RETURN DISTINCT a.globaluniqueid AS id",
					params("ids", new ArrayList<String>(securityObjectIds)))) {
				ids.add(r.get("id").asString());
			}
		} catch (GraphException e) {
			log.error("resolveHolderAccountsForSecurityObjects()...", e);
		}
		return ids;
	}

	public AccountResolution resolveAccountsForSodCheck(Set<String> accountIds) {
		AccountResolution resolution = new AccountResolution();
		try {
			for (Record r : db.execute("UNWIND $ids AS id MATCH (a:Account {globaluniqueid:id}) OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(a) "
					+ "RETURN a.globaluniqueid AS accountid, collect(p.globaluniqueid) AS personids", params("ids", new ArrayList<String>(accountIds)))) {
				List<Object> persons = r.get("personids").asList();
				if (persons.isEmpty()) {
					resolution.orphanAccountIds.add(r.get("accountid").asString());
				} else {
					persons.forEach(p -> resolution.personIds.add((String) p));
				}
			}
		} catch (GraphException e) {
			log.error("resolveAccountsForSodCheck()...", e);
		}
		return resolution;
	}

	/** Holders that a conflict between the two functional areas would give a finding, nothing created. */
	public int countPotentialSodFindings(String functionalareaid1, String functionalareaid2) {
		return (int) number("MATCH (fa1:Functionalarea {functionalareaid:$fa1})<-[:ASSIGNED_TO]-(:SecurityObject)" + HELD_BY + "(h) "
					+ "WHERE (h:Person OR (h:Account AND " + ORPHAN + ")) AND EXISTS { MATCH (h)" + HOLDS
					+ "(:SecurityObject)-[:ASSIGNED_TO]->(:Functionalarea {functionalareaid:$fa2}) } RETURN count(DISTINCT h) AS count",
				"count", params("fa1", functionalareaid1, "fa2", functionalareaid2));
	}
}
