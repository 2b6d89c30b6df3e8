// Stands in for the system Entra ID extension's group data helper: the groups (:SecurityObject:EntraIDGroup) of the
// Entra ID tenants in the system database -- list filter, details, members, owners, the group tree and the dashboards.
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

public class DACEntraIDGroupDataHelper extends DACEntraIDDataHelper {

	private static final String GROUPS = "MATCH (t:EntraIDTenant)-[:OWNS_SECURITYOBJECT]->(g:EntraIDGroup) ";

	/** one group of a tenant (systemid null or empty: of any tenant) */
	private static final String GROUP = GROUPS + "WHERE g.uniqueid = $uniqueid AND ($systemid IS NULL OR $systemid = '' OR t.systemid = $systemid) ";

	private static final String COLUMNS = "g.uniqueid AS uniqueid, g.name AS name, g.description AS description, g.category AS category, "
			+ "g.membershiptype AS membershiptype, g.mailenabled AS mailenabled, g.isconnected AS isconnected, " + TENANT;

	/** a group of the tree with the number of its member groups */
	private static final String TREECOLUMNS = COLUMNS + ", COUNT { (:EntraIDGroup)-[:HAS_PERMISSION]->(g) } AS childcount";

	public DACEntraIDGroupDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** one page of the groups: groupid, name and description as (lower-case) prefixes, the other values exact */
	public XML filterAllEntraIDGroups(String groupid, String namelow, String descriptionlow, String isconnected, String category,
			String membershiptype, String mailenabled, String systemid, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {
		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		box.addParameter("EntraIDGroup", "uniqueid", groupid, SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDGroup", "namelow", namelow, SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDGroup", "descriptionlow", descriptionlow, SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDGroup", "isconnected", isconnected, SearchDetail.EQUAL);
		box.addParameter("EntraIDGroup", "category", category, SearchDetail.EQUAL);
		box.addParameter("EntraIDGroup", "membershiptype", membershiptype, SearchDetail.EQUAL);
		box.addParameter("EntraIDGroup", "mailenabled", mailenabled, SearchDetail.EQUAL);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);
		return page(GROUPS, Map.of("EntraIDGroup", "g", "EntraIDTenant", "t"), box, COLUMNS, "g", "groups", "group", params());
	}

	public Long count(String systemid) {
		return countObjects("OWNS_SECURITYOBJECT", "EntraIDGroup", systemid);
	}

	public XML getEntraIDGroupDetails(String uniqueid, String systemid) {
		return xml(GROUP + "RETURN " + COLUMNS + ", g.mail AS mail, g.createddatetime AS createddatetime, "
				+ "COUNT { (g)<-[:HAS_PERMISSION]-() } AS membercount, COUNT { (g)<-[:IS_SECURITYOBJECTRESPONSIBLE]-() } AS managercount",
				"groupdetails", "group", params("uniqueid", uniqueid, "systemid", systemid));
	}

	/** the users and groups that are members of the group */
	public XML getEntraIDGroupMembers(String uniqueid, String systemid) {
		return xml(GROUP + "MATCH (m)-[:HAS_PERMISSION]->(g) WHERE m:EntraIDUser OR m:EntraIDGroup RETURN m.uniqueid AS uniqueid, m.name AS name, "
				+ "CASE WHEN m:EntraIDUser THEN 'user' ELSE 'group' END AS type, m.userprincipalname AS userprincipalname, m.status AS status "
				+ "ORDER BY m.namelow", "groupmembers", "member", params("uniqueid", uniqueid, "systemid", systemid));
	}

	/** the owners of the group */
	public XML getEntraIDGroupManagers(String uniqueid, String systemid) {
		return xml(GROUP + "MATCH (m:EntraIDUser)-[:IS_SECURITYOBJECTRESPONSIBLE]->(g) RETURN m.uniqueid AS uniqueid, m.name AS name, "
				+ "m.userprincipalname AS userprincipalname, m.status AS status ORDER BY m.namelow", "groupmanagers", "manager",
				params("uniqueid", uniqueid, "systemid", systemid));
	}

	/** the groups the user is a member of */
	public XML getEntraIDGroupMembershipForUser(String uniqueid) {
		return xml(GROUPS + "MATCH (u:EntraIDUser {uniqueid:$uniqueid})-[:HAS_PERMISSION]->(g) RETURN " + COLUMNS + " ORDER BY g.namelow",
				"groupmemberships", "group", params("uniqueid", uniqueid));
	}

	/** the groups the user owns */
	public XML getEntraIDGroupManagersForUser(String uniqueid) {
		return xml(GROUPS + "MATCH (u:EntraIDUser {uniqueid:$uniqueid})-[:IS_SECURITYOBJECTRESPONSIBLE]->(g) RETURN " + COLUMNS
				+ " ORDER BY g.namelow", "groupmanagers", "group", params("uniqueid", uniqueid));
	}

	/** the groups of the tenant that are no member of another group */
	public XML getRootEntraIDGroupsForTree(String systemid) {
		return xml(GROUPS + "WHERE t.systemid = $systemid AND NOT EXISTS { (g)-[:HAS_PERMISSION]->(:EntraIDGroup) } RETURN " + TREECOLUMNS
				+ " ORDER BY g.namelow", "groups", "group", params("systemid", systemid));
	}

	/** the groups that are members of the group */
	public XML getGroupOwnGroup(String uniqueid) {
		return xml(GROUPS + "MATCH (g)-[:HAS_PERMISSION]->(:EntraIDGroup {uniqueid:$uniqueid}) RETURN " + TREECOLUMNS + " ORDER BY g.namelow",
				"groups", "group", params("uniqueid", uniqueid));
	}

	/** the tenants (systemid null or empty: all) with the number of their root groups */
	public XML getTenantsForGroupTree(String systemid) {
		return xml("MATCH (t:EntraIDTenant) WHERE $systemid IS NULL OR $systemid = '' OR t.systemid = $systemid RETURN " + TENANT
				+ ", COUNT { (t)-[:OWNS_SECURITYOBJECT]->(g:EntraIDGroup) WHERE NOT EXISTS { (g)-[:HAS_PERMISSION]->(:EntraIDGroup) } } AS childcount "
				+ "ORDER BY systemid", "tenants", "tenant", params("systemid", systemid));
	}

	public XML getEntraIDGroupCountSummaryForDashboard() {
		return countSummary("OWNS_SECURITYOBJECT", "EntraIDGroup", "groupcountsummary");
	}

	public XML getEntraIDGroupCategorySummaryForDashboard() {
		return xml(GROUPS + "RETURN coalesce(g.category, 'unknown') AS category, count(g) AS count ORDER BY category", "groupcategorysummary",
				"entry", params());
	}

	/** the groups with and without members */
	public XML getEntraIDGroupMemberSummaryForDashboard() {
		return xml(GROUPS + "RETURN CASE WHEN EXISTS { (g)<-[:HAS_PERMISSION]-() } THEN 'withmembers' ELSE 'empty' END AS members, "
				+ "count(g) AS count ORDER BY members", "groupmembersummary", "entry", params());
	}
}
