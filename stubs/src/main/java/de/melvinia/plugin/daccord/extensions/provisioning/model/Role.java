// Stands in for the provisioning extension's Role model (library not in the tree): the roles of persons that
// contain a changed role, read from the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.neo4j.driver.Record;

public class Role {

	private final String globaluniqueid;
	private final String parentrole;
	private final String action;

	Role(String globaluniqueid, String parentrole, String action) {
		this.globaluniqueid = globaluniqueid;
		this.parentrole = parentrole;
		this.action = action;
	}

	public String getGlobaluniqueid() {
		return globaluniqueid;
	}

	/** globaluniqueid of the role the person holds directly and that contains this one */
	public String getParentRole() {
		return parentrole;
	}

	String getAction() {
		return action;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Role && ((Role) o).globaluniqueid.equals(globaluniqueid) && Objects.equals(((Role) o).parentrole, parentrole);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globaluniqueid, parentrole);
	}

	/**
	 * For changed roles (globaluniqueid to "add"/"remove"): per person holding one of them directly or through a
	 * containing role, the changed roles with the role the person holds.
	 */
	public static Map<String, Set<Role>> getPersonRoles(Graph database, HashMap<String, String> roles) {
		Map<String, Set<Role>> persons = new HashMap<String, Set<Role>>();
		for (Record r : RequestedProvisioningTask.query(database, "MATCH (p:Person)-[:HAS_ROLE]->(parent:Role)-[:CONTAINS_ROLE*0..]->(r:Role) "
				+ "WHERE r.globaluniqueid IN $guids RETURN DISTINCT p.globaluniqueid AS person, r.globaluniqueid AS role, parent.globaluniqueid AS parent",
				RequestedProvisioningTask.params("guids", roles.keySet()))) {
			String role = RequestedProvisioningTask.string(r, "role");
			persons.computeIfAbsent(RequestedProvisioningTask.string(r, "person"), k -> new HashSet<Role>())
					.add(new Role(role, RequestedProvisioningTask.string(r, "parent"), roles.get(role)));
		}
		return persons;
	}
}
