// Stands in for the system accounts extension's security object data helper: the permissions
// (:SecurityObject) of the applications, the accounts holding them and their managers
// (IS_SECURITYOBJECTRESPONSIBLE), filtered, counted and paged.
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

public class DACAccountsSecurityObjectDataHelper extends DACAccountsDataHelper {

	/** the usage of x: the share (percent) of the application's accounts that hold it */
	private static final String USAGE = "OPTIONAL MATCH (h:Account)-[:HAS_PERMISSION]->(x) WITH x, app, count(DISTINCT h) AS accountcount "
			+ "OPTIONAL MATCH (app)-[:OWNS_ACCOUNT]->(all:Account) WITH x, app, accountcount, count(DISTINCT all) AS applicationaccounts "
			+ "WITH x, app, accountcount, CASE WHEN applicationaccounts = 0 THEN 0.0 ELSE round(100.0 * accountcount / applicationaccounts, 1) END AS usage ";

	/** the columns of a security object row, after "WITH DISTINCT x, app" (x = the security object) */
	private static final String COLUMNS = USAGE
			+ "OPTIONAL MATCH (m:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(x) WITH x, app, accountcount, usage, collect(m.surname + ', ' + m.givenname) AS rightsmanager "
			+ "RETURN x.globaluniqueid AS globaluniqueid, x.uniqueid AS uniqueid, x.name AS name, toLower(x.name) AS namelow, "
			+ "x.description AS description, x.type AS type, x.created AS created, x.modified AS modified, app.systemid AS systemid, "
			+ "app.name AS applicationname, accountcount, usage, rightsmanager";

	private static final String OFACCOUNT = "MATCH (:Account {globaluniqueid:$globaluniqueid})-[:HAS_PERMISSION]->(x:SecurityObject) "
			+ "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(x) WHERE $systemid IS NULL OR app.systemid = $systemid ";
	private static final String MANAGED = "MATCH (:Person {globaluniqueid:$globaluniqueid})-[:IS_SECURITYOBJECTRESPONSIBLE]->(x:SecurityObject) ";
	private static final String MANAGERS = "MATCH (x:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject {globaluniqueid:$globaluniqueid}) ";

	public DACAccountsSecurityObjectDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	private static String low(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	private static String orNull(String value) {
		return given(value) ? value : null;
	}

	/* ---------------------------------------------------------------- all security objects, filtered and paged */

	public XML filterAllSecurityObjects(String name, String description, String created, String modified, String type, Float usage,
			String rightsmanager, String systemid, int pagesize, int page, String sortfield, String sorttype, String sortdirection,
			String customproperties, String accountassignment) {
		return filterAllSecurityObjects(null, null, name, description, created, modified, type, usage, rightsmanager, systemid, pagesize, page,
				sortfield, sorttype, sortdirection, customproperties, accountassignment);
	}

	/**
	 * the security objects of all applications (or of those the manager is related to): name, description contained;
	 * created/modified on or after the date; usage (percent of the application's accounts holding it) at most the
	 * value; rightsmanager "none"/"false", "true"/"any" or part of a manager's name; accountassignment "true"/"false"
	 * (held by an account or not)
	 */
	public XML filterAllSecurityObjects(String managerglobaluniqueid, String managerrelationtype, String name, String description, String created,
			String modified, String type, Float usage, String rightsmanager, String systemid, int pagesize, int page, String sortfield,
			String sorttype, String sortdirection, String customproperties, String accountassignment) {
		Map<String, Object> p = params();
		String match = (given(managerglobaluniqueid) ? managed(managerglobaluniqueid, managerrelationtype, p) + "MATCH (app)" : "MATCH (app:Application)")
				+ "-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) WITH DISTINCT x, app " + USAGE + "WHERE true";
		if (given(name)) { match += " AND toLower(x.name) CONTAINS $name"; p.put("name", name.toLowerCase()); }
		if (given(description)) { match += " AND toLower(coalesce(x.description, '')) CONTAINS $description"; p.put("description", description.toLowerCase()); }
		if (given(created)) { match += " AND x.created >= $created"; p.put("created", created); }
		if (given(modified)) { match += " AND x.modified >= $modified"; p.put("modified", modified); }
		if (given(type)) { match += " AND x.type = $type"; p.put("type", type); }
		if (usage != null) { match += " AND usage <= $usage"; p.put("usage", usage.doubleValue()); }
		if (given(rightsmanager)) {
			String any = "EXISTS { (:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(x) }";
			if (rightsmanager.equalsIgnoreCase("none") || rightsmanager.equalsIgnoreCase("false")) match += " AND NOT " + any;
			else if (rightsmanager.equalsIgnoreCase("true") || rightsmanager.equalsIgnoreCase("any")) match += " AND " + any;
			else {
				match += " AND EXISTS { MATCH (m:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(x) WHERE toLower(m.surname + ' ' + m.givenname) CONTAINS $rightsmanager }";
				p.put("rightsmanager", rightsmanager.toLowerCase());
			}
		}
		if (given(systemid)) { match += " AND app.systemid = $systemid"; p.put("systemid", systemid); }
		if ("true".equalsIgnoreCase(accountassignment)) match += " AND accountcount > 0";
		if ("false".equalsIgnoreCase(accountassignment)) match += " AND accountcount = 0";
		return page(match, COLUMNS, "securityobjects", "securityobject", sortfield, sorttype, sortdirection, pagesize, page, customproperties, p);
	}

	/* ---------------------------------------------------------------- permissions of an account */

	public XML filterPermissionsForAccountsCount(String globaluniqueid, String systemid) {
		return countXML(OFACCOUNT, "permissioncount", params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid)));
	}

	public XML filterPermissionsForAccountsCount(String globaluniqueid, String namelow, String systemid) {
		return countXML(OFACCOUNT + "AND toLower(x.name) CONTAINS $name", "permissioncountfilter",
				params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid), "name", low(namelow)));
	}

	public XML filterPermissionsForAccounts(String globaluniqueid, String namelow, String systemid, String showall) {
		return xml(OFACCOUNT + "AND toLower(x.name) CONTAINS $name WITH DISTINCT x, app " + COLUMNS + " ORDER BY namelow" + limit(showall),
				"securityobjects", "securityobject", params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid), "name", low(namelow)));
	}

	/* ---------------------------------------------------------------- permissions a person manages */

	private static final String MANAGEDFILTER = "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(x) "
			+ "WHERE toLower(x.name) CONTAINS $permission AND toLower(app.name) CONTAINS $application ";

	public XML filterPermissionsForRightsmanagerCount(String globaluniqueid) {
		return countXML(MANAGED, "permissionmanagercount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterPermissionsForRightsmanagerCount(String globaluniqueid, String permissionnamelow, String applicationnamelow) {
		return countXML(MANAGED + MANAGEDFILTER, "permissionmanagercountfilter",
				params("globaluniqueid", globaluniqueid, "permission", low(permissionnamelow), "application", low(applicationnamelow)));
	}

	public XML filterPermissionsForRightsmanager(String globaluniqueid, String permissionnamelow, String applicationnamelow, String showall) {
		return xml(MANAGED + MANAGEDFILTER + "WITH DISTINCT x, app " + COLUMNS + " ORDER BY namelow" + limit(showall), "securityobjects",
				"securityobject", params("globaluniqueid", globaluniqueid, "permission", low(permissionnamelow), "application", low(applicationnamelow)));
	}

	/* ---------------------------------------------------------------- managers of a security object */

	private static final String NAMEFILTER = "WHERE toLower(coalesce(x.surname, '') + ' ' + coalesce(x.givenname, '')) CONTAINS $name "
			+ "OR toLower(coalesce(x.givenname, '') + ' ' + coalesce(x.surname, '')) CONTAINS $name";

	public XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid) {
		return countXML(MANAGERS, "managercount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid, String namelow) {
		return countXML(MANAGERS + NAMEFILTER, "managercountfilter", params("globaluniqueid", globaluniqueid, "name", low(namelow)));
	}

	public XML filterRightsmanagerForSecurityObjects(String globaluniqueid, String namelow, String showall) {
		return xml(MANAGERS + NAMEFILTER + " WITH DISTINCT x AS p RETURN " + PERSON_COLUMNS + " ORDER BY surnamelow, givennamelow" + limit(showall),
				"persons", "person", params("globaluniqueid", globaluniqueid, "name", low(namelow)));
	}

	public XML getRightsmanagerForSecurityObject(String globaluniqueid) {
		return xml(MANAGERS + "WITH DISTINCT x AS p RETURN " + PERSON_COLUMNS + " ORDER BY surnamelow, givennamelow", "rightsmanagers",
				"rightsmanager", params("globaluniqueid", globaluniqueid));
	}

	/* ---------------------------------------------------------------- one security object */

	public XML getDetails(String globaluniqueid, String systemid) {
		return xml("MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject {globaluniqueid:$globaluniqueid}) "
				+ "WHERE $systemid IS NULL OR app.systemid = $systemid WITH DISTINCT x, app " + COLUMNS, "securityobjects", "securityobject",
				params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid)));
	}

	/** the accounts related to the security object (by uniqueid or globaluniqueid) by the given relation types (all when none) */
	public XML getRelatedAccounts(String uniqueid, String[] relationLabels) {
		List<String> types = new ArrayList<String>();
		if (relationLabels != null) {
			for (String labels : relationLabels) {
				if (labels != null) for (String l : labels.split("[,;|]")) if (!name(l).isEmpty()) types.add(name(l));
			}
		}
		return xml("MATCH (so:SecurityObject) WHERE so.globaluniqueid = $id OR so.uniqueid = $id MATCH (a:Account)-[r]->(so) "
				+ "WHERE $types IS NULL OR type(r) IN $types OPTIONAL MATCH (app:Application)-[:OWNS_ACCOUNT]->(a) "
				+ "OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(a) "
				+ "RETURN DISTINCT a.globaluniqueid AS globaluniqueid, a.uniqueid AS uniqueid, a.name AS name, a.type AS type, a.status AS status, "
				+ "type(r) AS relation, app.systemid AS systemid, app.name AS applicationname, p.surname AS surname, p.givenname AS givenname "
				+ "ORDER BY toLower(name)", "accounts", "account", params("id", uniqueid, "types", types.isEmpty() ? null : types));
	}

	/* ---------------------------------------------------------------- quick filters and dashboards */

	private static final String COUNTS = "RETURN count(DISTINCT x) AS securityobjects, "
			+ "count(DISTINCT CASE WHEN EXISTS { (:Account)-[:HAS_PERMISSION]->(x) } THEN x END) AS assigned, "
			+ "count(DISTINCT CASE WHEN NOT EXISTS { (:Account)-[:HAS_PERMISSION]->(x) } THEN x END) AS unassigned, "
			+ "count(DISTINCT CASE WHEN NOT EXISTS { (:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(x) } THEN x END) AS withoutrightsmanager, "
			+ "count(DISTINCT app) AS applications";

	public XML getQuickfilterCount() {
		return xml("MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) " + COUNTS, "securityobjectquickfilters",
				"securityobjectquickfilter", params());
	}

	public XML getApplicationManagerQuickfilterCount(String managerglobaluniqueid, String managerrelationtype) {
		Map<String, Object> p = params();
		return xml(managed(managerglobaluniqueid, managerrelationtype, p) + "MATCH (app)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) " + COUNTS,
				"securityobjectquickfilters", "securityobjectquickfilter", p);
	}

	private XML summary(String match, Map<String, Object> p) {
		return xml(match + COUNTS, "dashboard", "permissionsummary", p);
	}

	public XML getPermissionSummaryForDashboard() {
		return summary("MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) ", params());
	}

	public XML getPermissionResponsibleSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_SECURITYOBJECTRESPONSIBLE]->(x:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ",
				params("person", personglobaluniqueid));
	}

	public XML getPermissionAppRespSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) ",
				params("person", personglobaluniqueid));
	}

	public XML getPermissionAppBusinessRespSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_APPLICATIONBUSINESSRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(x:SecurityObject) ",
				params("person", personglobaluniqueid));
	}
}
