// Stands in for the system Entra ID extension's role data helper: the directory roles (:SecurityObject:EntraIDRole) of
// the Entra ID tenants in the system database -- list filter, details, members and the dashboards.
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.xml.XML;

public class DACEntraIDRoleDataHelper extends DACEntraIDDataHelper {

	private static final String ROLES = "MATCH (t:EntraIDTenant)-[:OWNS_SECURITYOBJECT]->(r:EntraIDRole) ";

	private static final String COLUMNS = "r.uniqueid AS uniqueid, r.name AS name, r.description AS description, r.isbuiltin AS isbuiltin, "
			+ "COUNT { (r)<-[:HAS_PERMISSION]-(:EntraIDUser) } AS membercount, " + TENANT;

	public DACEntraIDRoleDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** one page of the roles narrowed by the box's criteria on EntraIDRole and EntraIDTenant */
	public XML filterAllEntraIDRoles(ParameterBox box) {
		return page(ROLES, Map.of("EntraIDRole", "r", "EntraIDTenant", "t"), box, COLUMNS, "r", "roles", "role", params());
	}

	public Long count(String systemid) {
		return countObjects("OWNS_SECURITYOBJECT", "EntraIDRole", systemid);
	}

	public XML getDetails(String uniqueid) {
		return xml(ROLES + "WHERE r.uniqueid = $uniqueid RETURN " + COLUMNS + ", r.templateid AS templateid", "roledetails", "role",
				params("uniqueid", uniqueid));
	}

	/** the users holding the role */
	public XML getEntraIDRoleMembers(String uniqueid, String systemid) {
		return xml(ROLES + "WHERE r.uniqueid = $uniqueid AND ($systemid IS NULL OR $systemid = '' OR t.systemid = $systemid) "
				+ "MATCH (u:EntraIDUser)-[:HAS_PERMISSION]->(r) RETURN u.uniqueid AS uniqueid, u.name AS name, u.userprincipalname AS userprincipalname, "
				+ "u.status AS status ORDER BY u.namelow", "rolemembers", "member", params("uniqueid", uniqueid, "systemid", systemid));
	}

	/** the roles the user holds */
	public XML getEntraIDRoleMembershipForUser(String uniqueid) {
		return xml(ROLES + "MATCH (:EntraIDUser {uniqueid:$uniqueid})-[:HAS_PERMISSION]->(r) RETURN " + COLUMNS + " ORDER BY r.namelow",
				"rolememberships", "role", params("uniqueid", uniqueid));
	}

	public XML getEntraIDRoleCountSummaryForDashboard() {
		return countSummary("OWNS_SECURITYOBJECT", "EntraIDRole", "rolecountsummary");
	}

	/** the roles with and without users */
	public XML getRoleUserAssignmentSummaryForDashboard() {
		return xml(ROLES + "RETURN CASE WHEN EXISTS { (r)<-[:HAS_PERMISSION]-(:EntraIDUser) } THEN 'assigned' ELSE 'unassigned' END AS assignment, "
				+ "count(r) AS count ORDER BY assignment", "roleuserassignmentsummary", "entry", params());
	}

	/** the five roles with the most users */
	public XML getRoleAssignmentTop5SummaryForDashboard() {
		return xml(ROLES + "WITH t, r, COUNT { (r)<-[:HAS_PERMISSION]-(:EntraIDUser) } AS membercount WHERE membercount > 0 "
				+ "RETURN r.uniqueid AS uniqueid, r.name AS name, " + TENANT + ", membercount ORDER BY membercount DESC, r.namelow LIMIT 5", "roleassignmenttop5summary", "role", params());
	}
}
