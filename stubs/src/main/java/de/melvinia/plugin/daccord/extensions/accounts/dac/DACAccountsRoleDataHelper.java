// Part of the replacement of the system accounts extension: the roles of persons and other target nodes -- their
// role assignments (HAS_ROLE), role requests (HAS_ROLEREQUEST), responsibilities (IS_ROLERESPONSIBLE), the
// permissions they miss or hold beyond their roles, the evaluation of automatic roles (rules of plugin.rules) and
// the writing of the resulting assignments and requests. Model: (app:Application {systemtypeid:'roles', systemid})
// -[:OWNS_ROLE]->(r:Role)-[:CONTAINS_ROLE]->(sub:Role), (r)-[:CONTAINS_PERMISSION]->(so:SecurityObject),
// (p:Person)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so).
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.Role;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.RoleAssignment;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.RoleRequest;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleEvaluableString;
import de.melvinia.plugin.xml.XML;

public class DACAccountsRoleDataHelper extends DACAccountsDataHelper {

	private static final Logger log = LogManager.getLogger(DACAccountsRoleDataHelper.class);

	// the role belongs to the role model $sys (all models when none is given)
	private static final String IN_MODEL = "EXISTS { MATCH (r)<-[:OWNS_ROLE]-(app:Application) WHERE coalesce($sys, '') = '' OR app.systemid = $sys } ";
	// permissions a person holds through accounts that a role of the model manages, without having them through a role of the model
	private static final String EXCESSIVE = "MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so:SecurityObject) "
			+ "WHERE EXISTS { MATCH (so)<-[:CONTAINS_PERMISSION]-(:Role)<-[:OWNS_ROLE]-(app:Application) WHERE coalesce($sys, '') = '' OR app.systemid = $sys } "
			+ "AND NOT EXISTS { MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(so) WHERE " + IN_MODEL + "} ";
	// permissions of a person's roles of the model that no account of the person holds
	private static final String MISSING = "MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(so:SecurityObject) WHERE "
			+ IN_MODEL + "AND NOT EXISTS { MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so) } ";
	private static final String PERMISSION_COLUMNS = "OPTIONAL MATCH (s:System)-[:OWNS_SECURITYOBJECT]->(so) WITH DISTINCT so, s "
			+ "WHERE coalesce($application, '') = '' OR toLower(s.name) CONTAINS $application WITH so, s WHERE coalesce($name, '') = '' OR toLower(so.name) CONTAINS $name ";

	public DACAccountsRoleDataHelper(DACActionAccounts dacaction) {
		super(dacaction.dacsession());
	}

	private XML query(String statement, String root, String node, Object... kv) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) params.put((String) kv[i], kv[i + 1]);
		try {
			return db().getXML(statement, root, node, params);
		} catch (GraphException e) {
			log.error("query()...{}: {}", e.getMessage(), statement);
			return null;
		}
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		if (list != null) {
			for (String entry : list.split(";")) {
				String[] parts = entry.split(",");
				if (!parts[0].isBlank() && !(parts.length > 1 && parts[1].equalsIgnoreCase("delete"))) ids.add(parts[0].trim());
			}
		}
		return ids;
	}

	private static String lower(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	/* ---------------------------------------------------------------- roles a person can request */

	private static final String REQUESTABLE = "MATCH (r:Role) WHERE coalesce(toLower(r.status), 'active') = 'active' AND NOT r.globaluniqueid IN $added "
			+ "AND NOT EXISTS { MATCH (:Person {globaluniqueid: $p})-[:HAS_ROLE]->(r) } ";

	public XML filterRolesByPerson(String personglobaluniqueid, String addedRoles, String name) {
		return query(REQUESTABLE + "AND toLower(r.name) CONTAINS $name OPTIONAL MATCH (app:Application)-[:OWNS_ROLE]->(r) "
				+ "RETURN r.globaluniqueid AS globaluniqueid, r.name AS name, r.description AS description, app.name AS rolemodel ORDER BY r.name LIMIT "
				+ SHORTLIST, "roles", "role", "p", personglobaluniqueid, "added", ids(addedRoles), "name", lower(name));
	}

	public XML filterRolesByPersonCount(String personglobaluniqueid, String addedRoles) {
		return query(REQUESTABLE + "RETURN count(r) AS rolecount", "rolecounts", "rolecount", "p", personglobaluniqueid, "added", ids(addedRoles));
	}

	public XML filterRolesByPersonCount(String personglobaluniqueid, String addedRoles, String name) {
		return query(REQUESTABLE + "AND toLower(r.name) CONTAINS $name RETURN count(r) AS rolecountfilter", "rolecountfilters", "rolecountfilter", "p",
				personglobaluniqueid, "added", ids(addedRoles), "name", lower(name));
	}

	/** the roles requested in the process instance (RoleRequest.processinstanceid) */
	public XML filterRolesByProcessInstance(String processinstanceid, String addedRoles) {
		return query("MATCH (r:Role)-[:HAS_ROLEREQUEST]->(rr:RoleRequest {processinstanceid: $pi}) WHERE NOT r.globaluniqueid IN $added "
				+ "RETURN DISTINCT r.globaluniqueid AS globaluniqueid, r.name AS name, r.description AS description ORDER BY name", "roles", "role", "pi",
				processinstanceid, "added", ids(addedRoles));
	}

	/** the active roles whose request rule for other persons admits a person with these attributes (roles without one: all) */
	public XML filterRolesByPersonData(HashMap<String, String> personmap, String addedRoles) {
		XML roles = query("MATCH (r:Role) WHERE coalesce(toLower(r.status), 'active') = 'active' AND NOT r.globaluniqueid IN $added "
				+ "RETURN r.globaluniqueid AS globaluniqueid, r.name AS name, r.description AS description, "
				+ "r.request_add_whitelist_rule_other AS whitelist, r.request_add_blacklist_rule_other AS blacklist ORDER BY name", "roles", "role", "added",
				ids(addedRoles));
		XML result = new XML("roles");
		if (roles == null) return result;
		RuleEvaluableString person = new RuleEvaluableString("Person");
		if (personmap != null) personmap.forEach(person::addAttribute);
		for (XML role : roles.findNodes("role")) {
			if (admits(role.getValue("whitelist"), person, true) && !admits(role.getValue("blacklist"), person, false)) {
				XML entry = new XML("role");
				entry.appendNode("globaluniqueid", role.getValue("globaluniqueid"));
				entry.appendNode("name", role.getValue("name"));
				entry.appendNode("description", role.getValue("description"));
				result.appendXML(entry);
			}
		}
		return result;
	}

	private static boolean admits(String rule, RuleEvaluableString object, boolean whenEmpty) {
		if (rule == null || rule.isBlank()) return whenEmpty;
		try {
			return new RuleEngine(rule).matches(object);
		} catch (Exception e) {
			log.error("admits()...rule not readable: {}", e.getMessage());
			return false;
		}
	}

	/* ---------------------------------------------------------------- rule tests: the first nodes a rule selects */

	private XML testRule(String filter, String label, String root, String node, String columns) {
		String where;
		try {
			where = new RuleEngine(filter).getCypherStatementFilter("n");
		} catch (Exception e) {
			log.error("testRule()...{}", e.getMessage());
			XML error = new XML(root);
			error.appendNode("error", e.getMessage());
			return error;
		}
		XML xml = query("MATCH (n:" + label + ") WHERE " + where + " RETURN " + columns + " ORDER BY name LIMIT " + SHORTLIST, root, node);
		String count = "0";
		try {
			count = db().getString("MATCH (n:" + label + ") WHERE " + where + " RETURN count(n) AS c", "c", new HashMap<String, Object>());
		} catch (GraphException e) {
			log.error("testRule()...{}", e.getMessage());
		}
		if (xml == null) xml = new XML(root);
		xml.appendNode(node + "count", count);
		return xml;
	}

	public XML testAccountRule(String filter) {
		return testRule(filter, "Account", "accounts", "account", "n.globaluniqueid AS globaluniqueid, n.name AS name, n.status AS status");
	}

	public XML testSecurityObjectRule(String filter) {
		return testRule(filter, "SecurityObject", "permissions", "permission", "n.globaluniqueid AS globaluniqueid, n.name AS name, n.type AS type");
	}

	public XML testRoleRule(String filter) {
		return testRule(filter, "Role", "roles", "role", "n.globaluniqueid AS globaluniqueid, n.name AS name, n.status AS status");
	}

	public XML testPersonRule(String filter) {
		return testRule(filter, "Person", "persons", "person",
				"n.globaluniqueid AS globaluniqueid, n.surname + ', ' + n.givenname AS name, n.surname AS surname, n.givenname AS givenname, n.status AS status");
	}

	/* ---------------------------------------------------------------- the roles and permissions of one person */

	private static final String DIRECT = "MATCH (p:Person {globaluniqueid: $p})-[rel:HAS_ROLE]->(r:Role) WHERE " + IN_MODEL;
	private static final String DIRECT_FILTER = "AND toLower(r.name) CONTAINS $name AND (coalesce($expiresin, '') = '' "
			+ "OR (rel.effective_until IS NOT NULL AND rel.effective_until <= date() + duration({days: toInteger($expiresin)}))) ";
	private static final String ROLE_COLUMNS = "RETURN r.globaluniqueid AS globaluniqueid, r.name AS name, r.description AS description, r.status AS status, "
			+ "rel.assignment_type AS assignment_type, toString(rel.effective_from) AS effective_from, toString(rel.effective_until) AS effective_until ORDER BY name";

	public XML getAssignedRolesForPerson(String personglobaluniqueid, String systemid) {
		return query(DIRECT + ROLE_COLUMNS, "roles", "role", "p", personglobaluniqueid, "sys", systemid);
	}

	public XML filterDirectRoleForPersonCount(String globaluniqueid, String systemid) {
		return query(DIRECT + "RETURN count(r) AS rolecount", "rolecounts", "rolecount", "p", globaluniqueid, "sys", systemid);
	}

	public XML filterDirectRoleForPersonCount(String globaluniqueid, String systemid, String name, String expiresin) {
		return query(DIRECT + DIRECT_FILTER + "RETURN count(r) AS rolecountfilter", "rolecountfilters", "rolecountfilter", "p", globaluniqueid, "sys",
				systemid, "name", lower(name), "expiresin", expiresin);
	}

	public XML filterDirectRoleForPerson(String globaluniqueid, String systemid, String name, String expiresin, String showall) {
		return query(DIRECT + DIRECT_FILTER + ROLE_COLUMNS + limit(showall), "roles", "role", "p", globaluniqueid, "sys", systemid, "name", lower(name),
				"expiresin", expiresin);
	}

	private static final String REQUESTS = "MATCH (p:Person {globaluniqueid: $p})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r:Role) WHERE " + IN_MODEL;

	public XML filterRoleRequestForPersonCount(String globaluniqueid, String systemid) {
		return query(REQUESTS + "RETURN count(rr) AS rolecount", "rolecounts", "rolecount", "p", globaluniqueid, "sys", systemid);
	}

	public XML filterRoleRequestForPersonCount(String globaluniqueid, String systemid, String name) {
		return query(REQUESTS + "AND toLower(r.name) CONTAINS $name RETURN count(rr) AS rolecountfilter", "rolecountfilters", "rolecountfilter", "p",
				globaluniqueid, "sys", systemid, "name", lower(name));
	}

	public XML filterRoleRequestForPerson(String globaluniqueid, String systemid, String name, String requirement, String showall) {
		return query(REQUESTS + "AND toLower(r.name) CONTAINS $name AND (coalesce($requirement, '') = '' OR rr.requirements_not_fulfilled CONTAINS $requirement) "
				+ "RETURN rr.rolerequestid AS rolerequestid, r.globaluniqueid AS globaluniqueid, r.name AS name, rr.action AS action, "
				+ "rr.requirements_not_fulfilled AS requirements_not_fulfilled, rr.created AS created ORDER BY name" + limit(showall), "roles", "role", "p",
				globaluniqueid, "sys", systemid, "name", lower(name), "requirement", requirement);
	}

	private static final String RESPONSIBLE = "MATCH (p:Person {globaluniqueid: $p})-[:IS_ROLERESPONSIBLE]->(r:Role) WHERE " + IN_MODEL;

	public XML filterRoleResponsibleForPersonCount(String globaluniqueid, String systemid) {
		return query(RESPONSIBLE + "RETURN count(r) AS rolecount", "rolecounts", "rolecount", "p", globaluniqueid, "sys", systemid);
	}

	public XML filterRoleResponsibleForPersonCount(String globaluniqueid, String name, String systemid) {
		return query(RESPONSIBLE + "AND toLower(r.name) CONTAINS $name RETURN count(r) AS rolecountfilter", "rolecountfilters", "rolecountfilter", "p",
				globaluniqueid, "sys", systemid, "name", lower(name));
	}

	public XML filterRoleResponsibleForPerson(String globaluniqueid, String systemid, String name, String showall) {
		return query(RESPONSIBLE + "AND toLower(r.name) CONTAINS $name RETURN r.globaluniqueid AS globaluniqueid, r.name AS name, r.description AS description, "
				+ "r.status AS status ORDER BY name" + limit(showall), "roles", "role", "p", globaluniqueid, "sys", systemid, "name", lower(name));
	}

	private XML permissions(String kind, String globaluniqueid, String application, String systemid, String name, String tail, String root, String node) {
		return query("MATCH (p:Person {globaluniqueid: $p}) " + kind + PERMISSION_COLUMNS + tail, root, node, "p", globaluniqueid, "sys", systemid, "application",
				lower(application), "name", lower(name));
	}

	private static final String PERMISSION_LIST = "RETURN so.globaluniqueid AS globaluniqueid, so.name AS name, so.description AS description, so.type AS type, "
			+ "s.name AS applicationname, s.systemid AS systemid ORDER BY applicationname, name";

	public XML getExcessivePermissionsForPerson(String personglobaluniqueid, String systemid) {
		return permissions(EXCESSIVE, personglobaluniqueid, null, systemid, null, PERMISSION_LIST, "permissions", "permission");
	}

	public XML getMissingPermissionsForPerson(String personglobaluniqueid, String systemid) {
		return permissions(MISSING, personglobaluniqueid, null, systemid, null, PERMISSION_LIST, "permissions", "permission");
	}

	public XML filterExcessivePermissionForPersonCount(String globaluniqueid, String systemid) {
		return permissions(EXCESSIVE, globaluniqueid, null, systemid, null, "RETURN count(so) AS permissioncount", "permissioncounts", "permissioncount");
	}

	public XML filterExcessivePermissionForPersonCount(String globaluniqueid, String application, String systemid, String name) {
		return permissions(EXCESSIVE, globaluniqueid, application, systemid, name, "RETURN count(so) AS permissioncountfilter", "permissioncountfilters",
				"permissioncountfilter");
	}

	public XML filterExcessivePermissionForPerson(String globaluniqueid, String application, String systemid, String name, String showall) {
		return permissions(EXCESSIVE, globaluniqueid, application, systemid, name, PERMISSION_LIST + limit(showall), "permissions", "permission");
	}

	public XML filterMissingPermissionForPersonCount(String globaluniqueid, String systemid) {
		return permissions(MISSING, globaluniqueid, null, systemid, null, "RETURN count(so) AS permissioncount", "permissioncounts", "permissioncount");
	}

	public XML filterMissingPermissionForPersonCount(String globaluniqueid, String application, String systemid, String name) {
		return permissions(MISSING, globaluniqueid, application, systemid, name, "RETURN count(so) AS permissioncountfilter", "permissioncountfilters",
				"permissioncountfilter");
	}

	public XML filterMissingPermissionForPerson(String globaluniqueid, String application, String systemid, String name, String showall) {
		return permissions(MISSING, globaluniqueid, application, systemid, name, PERMISSION_LIST + limit(showall), "permissions", "permission");
	}

	/* ---------------------------------------------------------------- counts per person (quick filters, person views) */

	private static final String PERSON_COUNTS = "WITH p, "
			+ "COUNT { MATCH (p)-[:HAS_ROLE]->(r:Role) WHERE " + IN_MODEL + "} AS rolecount, "
			+ "COUNT { MATCH (p)-[:HAS_ROLEREQUEST]->(:RoleRequest)<-[:HAS_ROLEREQUEST]-(r:Role) WHERE " + IN_MODEL + "} AS rolerequestcount, "
			+ "COUNT { MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role) WHERE " + IN_MODEL + "} AS responsiblecount, "
			+ "size(COLLECT { " + EXCESSIVE + "RETURN DISTINCT so }) AS excessivecount, "
			+ "size(COLLECT { " + MISSING + "RETURN DISTINCT so }) AS missingcount ";

	private XML quickfilter(String match, Object... kv) {
		return query(match + PERSON_COUNTS + "RETURN count(p) AS persons, sum(CASE WHEN rolecount > 0 THEN 1 ELSE 0 END) AS hasroles, "
				+ "sum(CASE WHEN rolerequestcount > 0 THEN 1 ELSE 0 END) AS hasrolerequests, sum(CASE WHEN responsiblecount > 0 THEN 1 ELSE 0 END) AS isresponsible, "
				+ "sum(CASE WHEN excessivecount > 0 THEN 1 ELSE 0 END) AS hasexcessivepermissions, "
				+ "sum(CASE WHEN missingcount > 0 THEN 1 ELSE 0 END) AS hasmissingpermissions", "quickfilters", "quickfilter", kv);
	}

	public XML getRoleQuickfilterForPerson(String personglobaluniqueid, String systemid) {
		return query("MATCH (p:Person {globaluniqueid: $p}) " + PERSON_COUNTS + "RETURN rolecount, rolerequestcount, responsiblecount, excessivecount, missingcount",
				"quickfilters", "quickfilter", "p", personglobaluniqueid, "sys", systemid);
	}

	public XML getRoleQuickfilterForPersonView(String systemid) {
		return quickfilter("MATCH (p:Person) ", "sys", systemid);
	}

	public XML getRoleQuickfilterForPersonViewMyTeam(String managerglobaluniqueid, String systemid) {
		return quickfilter("MATCH (:Person {globaluniqueid: $m})-[:IS_PERSONMANAGER]->(p:Person) ", "m", managerglobaluniqueid, "sys", systemid);
	}

	private XML permissionsPerApplication(String kind, String systemid) {
		return query("MATCH (p:Person) " + kind + "OPTIONAL MATCH (s:System)-[:OWNS_SECURITYOBJECT]->(so) WITH s, count(DISTINCT p) AS persons, count(DISTINCT so) AS permissions "
				+ "RETURN s.systemid AS systemid, s.name AS name, persons, permissions ORDER BY name", "applications", "application", "sys", systemid);
	}

	public XML getExcessivePermissionQuickfilterForAllPersons(String systemid) {
		return permissionsPerApplication(EXCESSIVE, systemid);
	}

	public XML getMissingPermissionQuickfilterForAllPersons(String systemid) {
		return permissionsPerApplication(MISSING, systemid);
	}

	/** the role models (applications of system type roles) with status active (or none) */
	public XML getActiveRoleModels() {
		return query("MATCH (n:Application {systemtypeid: 'roles'}) WHERE coalesce(toLower(n.status), 'active') = 'active' "
				+ "RETURN n.systemid AS systemid, n.name AS name, n.description AS description, COUNT { (n)-[:OWNS_ROLE]->(:Role) } AS rolecount ORDER BY name",
				"rolemodels", "rolemodel");
	}

	private static boolean flag(String value) {
		return value != null && !value.isBlank();
	}

	private XML persons(String match, Map<String, Object> params, String systemids, String surname, String givenname, String isresponsible,
			String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String hasrolerequests, String status, String type, String sortfield,
			String sortdirection, int pagesize, int page) {
		StringBuilder where = new StringBuilder("WHERE toLower(coalesce(p.surname, '')) CONTAINS $surname AND toLower(coalesce(p.givenname, '')) CONTAINS $givenname "
				+ "AND (coalesce($status, '') = '' OR p.status = $status) AND (coalesce($type, '') = '' OR p.type = $type) ");
		if (systemids != null && !systemids.isBlank()) where.append("AND EXISTS { MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(:Account)<-[:OWNS_ACCOUNT]-(s:System) WHERE s.systemid IN $systemids } ");
		params.put("systemids", systemids == null ? List.of() : List.of(systemids.split(",")));
		params.put("surname", lower(surname));
		params.put("givenname", lower(givenname));
		params.put("status", status);
		params.put("type", type);
		StringBuilder having = new StringBuilder("WHERE true ");
		String[][] flags = { { isresponsible, "responsiblecount" }, { hasexcessivepermissions, "excessivecount" }, { hasmissingpermissions, "missingcount" },
				{ hasroles, "rolecount" }, { hasrolerequests, "rolerequestcount" } };
		for (String[] f : flags) {
			if (flag(f[0])) having.append("AND ").append(f[1]).append(Boolean.parseBoolean(f[0]) ? " > 0 " : " = 0 ");
		}
		String sort = name(sortfield == null ? "surname" : sortfield);
		String direction = "DESC".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
		try {
			XML xml = db().getXML(match + where + PERSON_COUNTS + having + "RETURN p.globaluniqueid AS globaluniqueid, p.surname AS surname, p.givenname AS givenname, "
					+ "p.status AS status, p.type AS type, rolecount, rolerequestcount, responsiblecount, excessivecount, missingcount ORDER BY p.`" + sort + "` "
					+ direction + ", p.givenname", "persons", "person", params);
			xml.setPagesize(pagesize);
			return xml.getPage(Math.max(page, 1));
		} catch (GraphException e) {
			log.error("persons()...{}", e.getMessage());
			return null;
		}
	}

	public XML filterPersonsForRolesView(String systemid, String surname, String givenname, String isresponsible, String hasexcessivepermissions,
			String hasmissingpermissions, String hasroles, String hasrolerequests, String status, String type, String sortfield, String sortdirection, int pagesize,
			int page) {
		return persons("MATCH (p:Person) ", params("sys", systemid), null, surname, givenname, isresponsible, hasexcessivepermissions, hasmissingpermissions,
				hasroles, hasrolerequests, status, type, sortfield, sortdirection, pagesize, page);
	}

	public XML filterPersonsForRolesViewMyTeam(String managerglobaluniqueid, String systemid, String surname, String givenname, String isresponsible,
			String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String hasrolerequests, String status, String type, String sortfield,
			String sortdirection, int pagesize, int page) {
		return persons("MATCH (:Person {globaluniqueid: $m})-[:IS_PERSONMANAGER]->(p:Person) ", params("sys", systemid, "m", managerglobaluniqueid), null, surname,
				givenname, isresponsible, hasexcessivepermissions, hasmissingpermissions, hasroles, hasrolerequests, status, type, sortfield, sortdirection, pagesize,
				page);
	}

	public XML filterPersonsForRolesMatrixView(String rolemodelid, String systemids, String surname, String givenname, String hasexcessivepermissions,
			String hasmissingpermissions, String hasroles, String status, String type, String sortfield, String sortdirection, int pagesize, int page) {
		return persons("MATCH (p:Person) ", params("sys", rolemodelid), systemids, surname, givenname, null, hasexcessivepermissions, hasmissingpermissions,
				hasroles, null, status, type, sortfield, sortdirection, pagesize, page);
	}

	public XML filterPersonsForManagerRolesMatrixView(String managerglobaluniqueid, String rolemodelid, String systemids, String surname, String givenname,
			String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String status, String type, String sortfield, String sortdirection,
			int pagesize, int page) {
		return persons("MATCH (:Person {globaluniqueid: $m})-[:IS_PERSONMANAGER]->(p:Person) ", params("sys", rolemodelid, "m", managerglobaluniqueid), systemids,
				surname, givenname, null, hasexcessivepermissions, hasmissingpermissions, hasroles, null, status, type, sortfield, sortdirection, pagesize, page);
	}

	public XML getPersonDetailsForRoles(String globaluniqueid, String systemid) {
		return query("MATCH (p:Person {globaluniqueid: $p}) " + PERSON_COUNTS + "RETURN p.globaluniqueid AS globaluniqueid, p.surname AS surname, "
				+ "p.givenname AS givenname, p.mail AS mail, p.status AS status, p.type AS type, rolecount, rolerequestcount, responsiblecount, excessivecount, "
				+ "missingcount", "persons", "person", "p", globaluniqueid, "sys", systemid);
	}

	/* ---------------------------------------------------------------- manual assignments */

	/** "roleglobaluniqueid,add|delete;..." for the person: direct HAS_ROLE changes, a RoleRequest for roles with requirements */
	public boolean modifyPersonRoleAssignments(String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String personglobaluniqueid, String requestedroleassignments) {
		Map<String, String> initiator = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		boolean success = true;
		for (String[] entry : entries(requestedroleassignments)) success &= assign(personglobaluniqueid, entry[0], entry[1], "manual", initiator);
		return success;
	}

	/** "personglobaluniqueid,add|delete;..." for the role */
	public boolean saveRolePersons(String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String roleglobaluniqueid, String persons) {
		Map<String, String> initiator = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		boolean success = true;
		for (String[] entry : entries(persons)) success &= assign(entry[0], roleglobaluniqueid, entry[1], "manual", initiator);
		return success;
	}

	private static List<String[]> entries(String list) {
		List<String[]> entries = new ArrayList<String[]>();
		if (list == null) return entries;
		for (String entry : list.split(";")) {
			String[] parts = entry.split(",");
			if (parts[0].isBlank()) continue;
			entries.add(new String[] { parts[0].trim(), parts.length > 1 && parts[1].trim().equalsIgnoreCase("delete") ? "delete" : "add" });
		}
		return entries;
	}

	private static Map<String, String> initiator(String uniqueid, String name, String propertyname, String objecttype) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("actioninitiatoruniqueid", uniqueid);
		m.put("actioninitiatorname", name);
		m.put("actioninitiatoruniqueidpropertyname", propertyname);
		m.put("actioninitiatorobjecttype", objecttype);
		return m;
	}

	private boolean assign(String targetglobaluniqueid, String roleglobaluniqueid, String action, String assignmenttype, Map<String, String> initiator) {
		Role role = Role.getByGUID(db(), roleglobaluniqueid);
		if (role == null) {
			log.error("assign()...role {} not found", roleglobaluniqueid);
			return false;
		}
		if (role.hasRequirements()) return createRoleRequest(targetglobaluniqueid, role, action, assignmenttype, initiator) != null;
		Map<String, List<RoleAssignment>> change = new HashMap<String, List<RoleAssignment>>();
		addOrUpdateMap(targetglobaluniqueid, new RoleAssignment(roleglobaluniqueid, "delete".equals(action) ? Role.Action.DELETE : Role.Action.ADD, assignmenttype),
				change);
		return updateRoleAssignments(change, initiator);
	}

	/** writes a RoleRequest (with the requirements the request does not meet yet) between the target and the role; returns its id */
	private String createRoleRequest(String targetglobaluniqueid, Role role, String action, String assignmenttype, Map<String, String> initiator) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> values = new HashMap<String, Object>();
		if (initiator != null) values.putAll(initiator);
		values.put("rolerequestid", id);
		values.put("action", action);
		values.put("type", "assignment");
		values.put("assignment_type", assignmenttype);
		values.put("roleglobaluniqueid", role.getGlobaluniqueid());
		values.put("targetglobaluniqueid", targetglobaluniqueid);
		values.put("requirements", role.hasRequirements());
		try {
			List<?> created = db().execute("MATCH (t {globaluniqueid: $t}) WHERE t:Person OR t:Identity MATCH (r:Role {globaluniqueid: $r}) "
					+ "CREATE (t)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r) SET rr = $values, rr.created = localdatetime.truncate('second', localdatetime()) RETURN rr", params("t", targetglobaluniqueid, "r",
							role.getGlobaluniqueid(), "values", values));
			if (created.isEmpty()) return null;
			RoleRequest request = new RoleRequest(((org.neo4j.driver.Record) created.get(0)).get("rr").asNode());
			String open = role.getRequirements().getRequirementsNotFulfilledList(db(), request, new HashSet<String>(), new HashSet<String>());
			updateRoleRequestRequirementsNotFulfilled(id, open);
			role.getRequirements().updateApproverRelation(db(), request, role.getRequirements().needsApproval());
			return id;
		} catch (GraphException e) {
			log.error("createRoleRequest()...{}", e.getMessage());
			return null;
		}
	}

	/* ---------------------------------------------------------------- automatic roles (consumer tasks, handler) */

	public Set<Role> getActiveRolesWithRule(String targetnodename, Role.AssignmentType type) {
		return Role.getActiveRolesWithRule(db(), targetnodename, type, null, true, true);
	}

	/** the roles whose rule reads one of the properties */
	public Set<Role> getRelevantRoles(Set<Role> roles, Set<String> propertynames) {
		Set<Role> relevant = new HashSet<Role>();
		for (Role role : roles) {
			RuleEngine rule = role.getRuleEngine();
			if (rule != null && rule.getAttributes().stream().anyMatch(propertynames::contains)) relevant.add(role);
		}
		return relevant;
	}

	/** the automatic assignment rules of the roles of that target label (onlyActive: active roles only) */
	public List<String> getAllRules(boolean onlyActive, String targetnodename) {
		try {
			return db().getList("MATCH (r:Role) WHERE toLower(coalesce(r.targetassignment, 'person')) = toLower($target) AND coalesce(r.automatic_assignment_rule, '') <> '' "
					+ "AND (NOT $active OR coalesce(toLower(r.status), 'active') = 'active') RETURN r.automatic_assignment_rule AS rule", "rule",
					params("target", targetnodename, "active", onlyActive));
		} catch (GraphException e) {
			log.error("getAllRules()...{}", e.getMessage());
			return new ArrayList<String>();
		}
	}

	/**
	 * Evaluates the roles on the target objects (property maps with globaluniqueid): a matching object without the role
	 * gets it (a RoleRequest when the role has requirements), an object that holds it automatically and no longer
	 * matches loses it.
	 */
	public void evaulateRoles(Set<Role> roles, Set<Map<String, String>> targetobjects, String caller, Map<String, List<RoleAssignment>> modifyAssignments,
			Map<String, List<RoleRequest>> createRoleRequests) {
		for (Map<String, String> object : targetobjects) {
			String target = object.get("globaluniqueid");
			if (target == null || target.isBlank()) continue;
			RuleEvaluableString evaluable = new RuleEvaluableString("Person");
			object.forEach((k, v) -> evaluable.addAttribute(k, v));
			Set<String> automatic = new HashSet<String>();
			Set<String> requested = new HashSet<String>();
			try {
				automatic.addAll(db().getList("MATCH ({globaluniqueid: $t})-[rel:HAS_ROLE]->(r:Role) WHERE rel.assignment_type = 'automatic' RETURN r.globaluniqueid AS id",
						"id", params("t", target)));
				requested.addAll(db().getList("MATCH ({globaluniqueid: $t})-[:HAS_ROLEREQUEST]->(rr:RoleRequest {assignment_type: 'automatic'}) RETURN rr.roleglobaluniqueid AS id",
						"id", params("t", target)));
			} catch (GraphException e) {
				log.error("{}...evaulateRoles()...{}", caller, e.getMessage());
				continue;
			}
			for (Role role : roles) {
				if (role.getRuleEngine() == null) continue;
				boolean matches = role.getRuleEngine().matches(evaluable);
				String id = role.getGlobaluniqueid();
				if (matches && !automatic.contains(id) && !requested.contains(id)) {
					if (role.hasRequirements()) pending.computeIfAbsent(target, k -> new ArrayList<Role>()).add(role);
					else addOrUpdateMap(target, new RoleAssignment(id, Role.Action.ADD, "automatic"), modifyAssignments);
				} else if (!matches && automatic.contains(id)) {
					addOrUpdateMap(target, new RoleAssignment(id, Role.Action.DELETE, "automatic"), modifyAssignments);
				}
				log.debug("{}...evaulateRoles()...{} {} role {}", caller, target, matches ? "matches" : "does not match", id);
			}
		}
	}

	// roles with requirements to request per target, collected by evaulateRoles for executeRoleUpdates
	private final Map<String, List<Role>> pending = new LinkedHashMap<String, List<Role>>();

	/** evaluates and writes at once */
	public boolean evaulateRoles(Set<Role> roles, Set<Map<String, String>> targetobjects, String caller) {
		Map<String, List<RoleAssignment>> modify = new HashMap<String, List<RoleAssignment>>();
		Map<String, List<RoleRequest>> requests = new HashMap<String, List<RoleRequest>>();
		evaulateRoles(roles, targetobjects, caller, modify, requests);
		return executeRoleUpdates(modify, requests, null, caller);
	}

	/** writes the collected assignments and the role requests of the roles with requirements */
	public boolean executeRoleUpdates(Map<String, List<RoleAssignment>> modifyAssignments, Map<String, List<RoleRequest>> createRoleRequests,
			Map<String, String> initiator, String caller) {
		boolean success = modifyAssignments.isEmpty() || updateRoleAssignments(modifyAssignments, initiator);
		for (Map.Entry<String, List<Role>> entry : pending.entrySet()) {
			for (Role role : entry.getValue()) success &= createRoleRequest(entry.getKey(), role, "add", "automatic", initiator) != null;
		}
		pending.clear();
		createRoleRequests.clear();
		log.debug("{}...executeRoleUpdates()...success: {}", caller, success);
		return success;
	}

	/** writes the assignments: ADD merges HAS_ROLE (assignment_type, effective dates), DELETE removes it; one transaction */
	public boolean updateRoleAssignments(Map<String, List<RoleAssignment>> assignments, Map<String, String> initiator) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<RoleAssignment>> entry : assignments.entrySet()) {
			for (RoleAssignment a : entry.getValue()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("t", entry.getKey());
				row.put("r", a.roleglobaluniqueid);
				row.put("add", a.action == Role.Action.ADD);
				row.put("type", a.assignment_type);
				row.put("from", a.effective_from == null || a.effective_from.isBlank() ? null : a.effective_from.substring(0, Math.min(10, a.effective_from.length())));
				row.put("until", a.effective_until == null || a.effective_until.isBlank() ? null : a.effective_until.substring(0, Math.min(10, a.effective_until.length())));
				rows.add(row);
			}
		}
		Map<String, Object> params = params("rows", rows, "initiator", initiator == null ? new HashMap<String, String>() : initiator);
		try {
			return db().execute(List.of(
					"UNWIND $rows AS row WITH row WHERE row.add MATCH (t {globaluniqueid: row.t}) WHERE t:Person OR t:Identity MATCH (r:Role {globaluniqueid: row.r}) "
							+ "MERGE (t)-[rel:HAS_ROLE]->(r) SET rel += $initiator, rel.type = 'assignment', rel.assignment_type = row.type, "
							+ "rel.effective_from = CASE WHEN row.from IS NULL THEN null ELSE date(row.from) END, "
							+ "rel.effective_until = CASE WHEN row.until IS NULL THEN null ELSE date(row.until) END",
					"UNWIND $rows AS row WITH row WHERE NOT row.add MATCH ({globaluniqueid: row.t})-[rel:HAS_ROLE]->(:Role {globaluniqueid: row.r}) DELETE rel"), params);
		} catch (GraphException e) {
			log.error("updateRoleAssignments()...{}", e.getMessage());
			return false;
		}
	}

	public boolean updateRoleRequestRequirementsNotFulfilled(String rolerequestid, String requirements_not_fulfilled) {
		try {
			return !db().execute("MATCH (rr:RoleRequest {rolerequestid: $id}) SET rr.requirements_not_fulfilled = $open RETURN rr",
					params("id", rolerequestid, "open", requirements_not_fulfilled)).isEmpty();
		} catch (GraphException e) {
			log.error("updateRoleRequestRequirementsNotFulfilled()...{}", e.getMessage());
			return false;
		}
	}

	/** deletes the role requests; returns how many were deleted */
	public int deleteRoleRequests(Set<String> rolerequestids) {
		try {
			String count = db().getString("MATCH (rr:RoleRequest) WHERE rr.rolerequestid IN $ids DETACH DELETE rr RETURN count(*) AS c", "c",
					params("ids", new ArrayList<String>(rolerequestids)));
			return count == null ? 0 : Integer.parseInt(count);
		} catch (GraphException e) {
			log.error("deleteRoleRequests()...{}", e.getMessage());
			return 0;
		}
	}

	/** adds the value to the list of the key */
	public static <T> void addOrUpdateMap(String key, T value, Map<String, List<T>> map) {
		map.computeIfAbsent(key, k -> new ArrayList<T>()).add(value);
	}
}
