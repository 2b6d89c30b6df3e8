// Stands in for the provisioning extension's SecurityObject model (library not in the tree): security objects
// of provisioning enabled applications, as roles grant them, read from the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.neo4j.driver.Record;

public class SecurityObject {

	private final String globaluniqueid;
	private final String systemid;
	private final String action;

	SecurityObject(String globaluniqueid, String systemid, String action) {
		this.globaluniqueid = globaluniqueid;
		this.systemid = systemid;
		this.action = action;
	}

	public String getGlobaluniqueid() {
		return globaluniqueid;
	}

	String getSystemid() {
		return systemid;
	}

	/** "add" or "remove" */
	public String getAction() {
		return action;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SecurityObject && ((SecurityObject) o).globaluniqueid.equals(globaluniqueid) && ((SecurityObject) o).action.equals(action);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globaluniqueid, action);
	}

	/** properties of the security object with its "label" and "systemid"; empty when there is none */
	public static HashMap<String, String> getSecurityObjectHashMap(Graph database, String globaluniqueid) {
		List<Record> records = RequestedProvisioningTask.query(database, "MATCH (so:SecurityObject {globaluniqueid: $guid}) "
				+ "OPTIONAL MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) RETURN so, app.systemid AS systemid LIMIT 1",
				RequestedProvisioningTask.params("guid", globaluniqueid));
		HashMap<String, String> hm = new HashMap<String, String>();
		if (!records.isEmpty()) {
			hm = RequestedProvisioningTask.strings(records.get(0).get("so"));
			hm.put("label", "SecurityObject");
			String systemid = RequestedProvisioningTask.string(records.get(0), "systemid");
			if (systemid != null) hm.put("systemid", systemid);
		}
		return hm;
	}

	/** per role: the security objects of provisioning enabled applications it grants (also through contained roles), action "add" */
	public static HashMap<String, Set<SecurityObject>> getSecurityObjectsForRoles(Graph database, Set<String> roleglobaluniqueids) {
		return grouped(database, "MATCH (r:Role)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(so:SecurityObject)"
				+ "<-[:OWNS_SECURITYOBJECT]-(app:Application {provisioningenabled: 'true'}) WHERE r.globaluniqueid IN $guids "
				+ "RETURN DISTINCT r.globaluniqueid AS key, so.globaluniqueid AS so, app.systemid AS systemid", roleglobaluniqueids, "add");
	}

	/**
	 * per person: the security objects of provisioning enabled applications the person's accounts hold that none
	 * of the person's roles grants any more, action "remove"
	 */
	public static HashMap<String, Set<SecurityObject>> getSecurityObjectsForPersonsNotAssignedByRoles(Graph database, Set<String> personglobaluniqueids) {
		return grouped(database, "MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so:SecurityObject)"
				+ "<-[:OWNS_SECURITYOBJECT]-(app:Application {provisioningenabled: 'true'}) WHERE p.globaluniqueid IN $guids "
				+ "AND NOT (p)-[:HAS_ROLE]->(:Role)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(so) "
				+ "RETURN DISTINCT p.globaluniqueid AS key, so.globaluniqueid AS so, app.systemid AS systemid", personglobaluniqueids, "remove");
	}

	private static HashMap<String, Set<SecurityObject>> grouped(Graph database, String statement, Set<String> guids, String action) {
		HashMap<String, Set<SecurityObject>> hm = new HashMap<String, Set<SecurityObject>>();
		for (Record r : RequestedProvisioningTask.query(database, statement, RequestedProvisioningTask.params("guids", guids))) {
			hm.computeIfAbsent(RequestedProvisioningTask.string(r, "key"), k -> new HashSet<SecurityObject>())
					.add(new SecurityObject(RequestedProvisioningTask.string(r, "so"), RequestedProvisioningTask.string(r, "systemid"), action));
		}
		return hm;
	}
}
