// Stands in for the system accounts extension's account data helper: accounts (:Account) of the
// applications, their persons, managers (IS_ACCOUNTRESPONSIBLE) and permissions, filtered, counted and paged.
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

public class DACAccountsAccountDataHelper extends DACAccountsDataHelper {

	/** the columns of an account row, after "WITH DISTINCT x, app" (x = the account) */
	private static final String COLUMNS = "OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(x) WITH x, app, head(collect(p)) AS p "
			+ "OPTIONAL MATCH (m:Person)-[:IS_ACCOUNTRESPONSIBLE]->(x) WITH x, app, p, collect(m.surname + ', ' + m.givenname) AS accountsmanager "
			+ "OPTIONAL MATCH (x)-[:HAS_PERMISSION]->(so:SecurityObject) WITH x, app, p, accountsmanager, count(DISTINCT so) AS permissioncount "
			+ "RETURN x.globaluniqueid AS globaluniqueid, x.uniqueid AS uniqueid, x.name AS name, toLower(x.name) AS namelow, x.type AS type, "
			+ "x.status AS status, x.lastused AS lastused, x.created AS created, x.modified AS modified, app.systemid AS systemid, "
			+ "app.name AS applicationname, p.globaluniqueid AS personglobaluniqueid, p.surname AS surname, p.givenname AS givenname, "
			+ "p.surnamelow AS surnamelow, p.givennamelow AS givennamelow, accountsmanager, permissioncount";

	private static final String PERSONS = "MATCH (:Person {globaluniqueid:$globaluniqueid})-[:HAS_SECURITYPRINCIPAL]->(x:Account) ";
	private static final String MANAGED = "MATCH (:Person {globaluniqueid:$globaluniqueid})-[:IS_ACCOUNTRESPONSIBLE]->(x:Account) ";
	private static final String HOLDERS = "MATCH (x:Account)-[:HAS_PERMISSION]->(:SecurityObject {globaluniqueid:$globaluniqueid}) "
			+ "MATCH (app:Application)-[:OWNS_ACCOUNT]->(x) WHERE $systemid IS NULL OR app.systemid = $systemid ";
	private static final String MANAGERS = "MATCH (x:Person)-[:IS_ACCOUNTRESPONSIBLE]->(:Account {globaluniqueid:$globaluniqueid}) ";

	public DACAccountsAccountDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	private static String low(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	private static String orNull(String value) {
		return given(value) ? value : null;
	}

	/* ---------------------------------------------------------------- all accounts, filtered and paged */

	public XML filterAllAccounts(String name, String surname, String givenname, String accountsmanager, String systemid, String lastused,
			String type, String status, String matching, int pagesize, int page, String sortfield, String sorttype, String sortdirection,
			String customproperties) {
		return filterAllAccounts(null, null, name, surname, givenname, accountsmanager, systemid, lastused, type, status, matching, pagesize,
				page, sortfield, sorttype, sortdirection, customproperties);
	}

	/**
	 * the accounts of all applications (or of those the manager is related to): name, surname, givenname contained;
	 * accountsmanager "none"/"false" (without one), "true"/"any" (with one) or part of a manager's name; lastused
	 * on or before the given date ("never": not used); matching "matched"/"unmatched" (with/without person)
	 */
	public XML filterAllAccounts(String managerglobaluniqueid, String managerrelationtype, String name, String surname, String givenname,
			String accountsmanager, String systemid, String lastused, String type, String status, String matching, int pagesize, int page,
			String sortfield, String sorttype, String sortdirection, String customproperties) {
		Map<String, Object> p = params();
		String match = (given(managerglobaluniqueid) ? managed(managerglobaluniqueid, managerrelationtype, p) + "MATCH (app)" : "MATCH (app:Application)")
				+ "-[:OWNS_ACCOUNT]->(x:Account) OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(x) WITH x, app, p WHERE true";
		if (given(name)) { match += " AND toLower(x.name) CONTAINS $name"; p.put("name", name.toLowerCase()); }
		if (given(surname)) { match += " AND toLower(coalesce(p.surname, '')) CONTAINS $surname"; p.put("surname", surname.toLowerCase()); }
		if (given(givenname)) { match += " AND toLower(coalesce(p.givenname, '')) CONTAINS $givenname"; p.put("givenname", givenname.toLowerCase()); }
		if (given(accountsmanager)) {
			String any = "EXISTS { (:Person)-[:IS_ACCOUNTRESPONSIBLE]->(x) }";
			if (accountsmanager.equalsIgnoreCase("none") || accountsmanager.equalsIgnoreCase("false")) match += " AND NOT " + any;
			else if (accountsmanager.equalsIgnoreCase("true") || accountsmanager.equalsIgnoreCase("any")) match += " AND " + any;
			else {
				match += " AND EXISTS { MATCH (m:Person)-[:IS_ACCOUNTRESPONSIBLE]->(x) WHERE toLower(m.surname + ' ' + m.givenname) CONTAINS $accountsmanager }";
				p.put("accountsmanager", accountsmanager.toLowerCase());
			}
		}
		if (given(systemid)) { match += " AND app.systemid = $systemid"; p.put("systemid", systemid); }
		if (given(lastused)) {
			if (lastused.equalsIgnoreCase("never")) match += " AND x.lastused IS NULL";
			else { match += " AND x.lastused <= $lastused"; p.put("lastused", lastused); }
		}
		if (given(type)) { match += " AND x.type = $type"; p.put("type", type); }
		if (given(status)) { match += " AND x.status = $status"; p.put("status", status); }
		if ("matched".equalsIgnoreCase(matching)) match += " AND p IS NOT NULL";
		if ("unmatched".equalsIgnoreCase(matching)) match += " AND p IS NULL";
		return page(match, COLUMNS, "accounts", "account", sortfield, sorttype, sortdirection, pagesize, page, customproperties, p);
	}

	/* ---------------------------------------------------------------- accounts of a person */

	public XML filterAccountsForPersonsCount(String globaluniqueid) {
		return countXML(PERSONS, "accountcount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterAccountsForPersonsCount(String globaluniqueid, String accountnamelow, String applicationnamelow) {
		return countXML(PERSONS + "MATCH (app:Application)-[:OWNS_ACCOUNT]->(x) WHERE toLower(x.name) CONTAINS $account AND toLower(app.name) CONTAINS $application",
				"accountcountfilter", params("globaluniqueid", globaluniqueid, "account", low(accountnamelow), "application", low(applicationnamelow)));
	}

	public XML filterAccountsForPersons(String globaluniqueid, String accountnamelow, String applicationnamelow, String showall) {
		return xml(PERSONS + "MATCH (app:Application)-[:OWNS_ACCOUNT]->(x) WHERE toLower(x.name) CONTAINS $account AND toLower(app.name) CONTAINS $application "
				+ "WITH DISTINCT x, app " + COLUMNS + " ORDER BY namelow" + limit(showall), "accounts", "account",
				params("globaluniqueid", globaluniqueid, "account", low(accountnamelow), "application", low(applicationnamelow)));
	}

	/* ---------------------------------------------------------------- accounts a person manages */

	public XML filterAccountsForAccountsmanagerCount(String globaluniqueid) {
		return countXML(MANAGED, "accountmanagercount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterAccountsForAccountsmanagerCount(String globaluniqueid, String accountnamelow, String applicationnamelow) {
		return countXML(MANAGED + "MATCH (app:Application)-[:OWNS_ACCOUNT]->(x) WHERE toLower(x.name) CONTAINS $account AND toLower(app.name) CONTAINS $application",
				"accountmanagercountfilter", params("globaluniqueid", globaluniqueid, "account", low(accountnamelow), "application", low(applicationnamelow)));
	}

	public XML filterAccountsForAccountsmanager(String globaluniqueid, String accountnamelow, String applicationnamelow, String showall) {
		return xml(MANAGED + "MATCH (app:Application)-[:OWNS_ACCOUNT]->(x) WHERE toLower(x.name) CONTAINS $account AND toLower(app.name) CONTAINS $application "
				+ "WITH DISTINCT x, app " + COLUMNS + " ORDER BY namelow" + limit(showall), "accounts", "account",
				params("globaluniqueid", globaluniqueid, "account", low(accountnamelow), "application", low(applicationnamelow)));
	}

	/* ---------------------------------------------------------------- accounts holding a permission */

	public XML filterAccountsForSecurityObjectsCount(String globaluniqueid, String systemid) {
		return countXML(HOLDERS, "accountcount", params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid)));
	}

	public XML filterAccountsForSecurityObjectsCount(String globaluniqueid, String namelow, String systemid) {
		return countXML(HOLDERS + "AND toLower(x.name) CONTAINS $name", "accountcountfilter",
				params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid), "name", low(namelow)));
	}

	public XML filterAccountsForSecurityObjects(String globaluniqueid, String namelow, String systemid, String showall) {
		return xml(HOLDERS + "AND toLower(x.name) CONTAINS $name WITH DISTINCT x, app " + COLUMNS + " ORDER BY namelow" + limit(showall),
				"accounts", "account", params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid), "name", low(namelow)));
	}

	/* ---------------------------------------------------------------- managers of an account */

	private static final String NAMEFILTER = "WHERE toLower(coalesce(x.surname, '') + ' ' + coalesce(x.givenname, '')) CONTAINS $name "
			+ "OR toLower(coalesce(x.givenname, '') + ' ' + coalesce(x.surname, '')) CONTAINS $name";

	public XML filterAccountsmanagerForAccountsCount(String globaluniqueid) {
		return countXML(MANAGERS, "managercount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterAccountsmanagerForAccountsCount(String globaluniqueid, String namelow) {
		return countXML(MANAGERS + NAMEFILTER, "managercountfilter", params("globaluniqueid", globaluniqueid, "name", low(namelow)));
	}

	public XML filterAccountsmanagerForAccounts(String globaluniqueid, String namelow, String showall) {
		return xml(MANAGERS + NAMEFILTER + " WITH DISTINCT x AS p RETURN " + PERSON_COLUMNS + " ORDER BY surnamelow, givennamelow" + limit(showall),
				"persons", "person", params("globaluniqueid", globaluniqueid, "name", low(namelow)));
	}

	public XML getAccountsmanagerForAccount(String globaluniqueid) {
		return xml(MANAGERS + "WITH DISTINCT x AS p RETURN " + PERSON_COLUMNS + " ORDER BY surnamelow, givennamelow", "accountsmanagers",
				"accountsmanager", params("globaluniqueid", globaluniqueid));
	}

	/* ---------------------------------------------------------------- one account */

	public XML getDetails(String globaluniqueid, String systemid) {
		return xml("MATCH (app:Application)-[:OWNS_ACCOUNT]->(x:Account {globaluniqueid:$globaluniqueid}) WHERE $systemid IS NULL OR app.systemid = $systemid "
				+ "WITH DISTINCT x, app " + COLUMNS, "accounts", "account", params("globaluniqueid", globaluniqueid, "systemid", orNull(systemid)));
	}

	/** the security objects the account (by uniqueid or globaluniqueid) is related to, by the given relation types (all when none) */
	public XML getRelatedSecurityObjects(String uniqueid, String[] relationLabels) {
		List<String> types = new ArrayList<String>();
		if (relationLabels != null) {
			for (String labels : relationLabels) {
				if (labels != null) for (String l : labels.split("[,;|]")) if (!name(l).isEmpty()) types.add(name(l));
			}
		}
		return xml("MATCH (a:Account) WHERE a.globaluniqueid = $id OR a.uniqueid = $id MATCH (a)-[r]->(so:SecurityObject) "
				+ "WHERE $types IS NULL OR type(r) IN $types OPTIONAL MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) "
				+ "RETURN DISTINCT so.globaluniqueid AS globaluniqueid, so.uniqueid AS uniqueid, so.name AS name, so.description AS description, "
				+ "so.type AS type, type(r) AS relation, app.systemid AS systemid, app.name AS applicationname ORDER BY toLower(name)",
				"securityobjects", "securityobject", params("id", uniqueid, "types", types.isEmpty() ? null : types));
	}

	/** where a deleted account (kept as HistoryNode) was: its delete event, the system and when */
	public XML getDeleteHistoryEventByHistoryNodeGlobalUniqueid(String globaluniqueid) {
		return xml("MATCH (e) WHERE e.objectglobaluniqueid = $globaluniqueid AND toUpper(coalesce(e.eventtype, '')) STARTS WITH 'DELETE' "
				+ "OPTIONAL MATCH (s:System {systemid: e.systemid}) RETURN e.systemid AS systemid, s.name AS systemname, e.datetime AS deleted, "
				+ "e.eventuniqueid AS eventuniqueid ORDER BY deleted DESC LIMIT 1", "systeminfo", "system", params("globaluniqueid", globaluniqueid));
	}

	public XML getSystemInfoByAccountGlobalUniqueid(String globaluniqueid) {
		return xml("MATCH (s:System)-[:OWNS_ACCOUNT]->(:Account {globaluniqueid:$globaluniqueid}) "
				+ "RETURN s.systemid AS systemid, s.name AS systemname, s.systemtypeid AS systemtypeid", "systeminfo", "system",
				params("globaluniqueid", globaluniqueid));
	}

	public XML getSystemInfoBySecurityObjectGlobalUniqueid(String globaluniqueid) {
		return xml("MATCH (s:System)-[:OWNS_SECURITYOBJECT]->(:SecurityObject {globaluniqueid:$globaluniqueid}) "
				+ "RETURN s.systemid AS systemid, s.name AS systemname, s.systemtypeid AS systemtypeid", "systeminfo", "system",
				params("globaluniqueid", globaluniqueid));
	}

	/* ---------------------------------------------------------------- quick filters and dashboards */

	private static final String COUNTS = "RETURN count(DISTINCT x) AS accounts, "
			+ "count(DISTINCT CASE WHEN EXISTS { (:Person)-[:HAS_SECURITYPRINCIPAL]->(x) } THEN x END) AS matched, "
			+ "count(DISTINCT CASE WHEN NOT EXISTS { (:Person)-[:HAS_SECURITYPRINCIPAL]->(x) } THEN x END) AS unmatched, "
			+ "count(DISTINCT CASE WHEN NOT EXISTS { (:Person)-[:IS_ACCOUNTRESPONSIBLE]->(x) } THEN x END) AS withoutaccountsmanager, "
			+ "count(DISTINCT app) AS applications";

	public XML getQuickfilterCount() {
		return xml("MATCH (app:Application)-[:OWNS_ACCOUNT]->(x:Account) " + COUNTS, "accountquickfilters", "accountquickfilter", params());
	}

	public XML getApplicationManagerQuickfilterCount(String managerglobaluniqueid, String managerrelationtype) {
		Map<String, Object> p = params();
		return xml(managed(managerglobaluniqueid, managerrelationtype, p) + "MATCH (app)-[:OWNS_ACCOUNT]->(x:Account) " + COUNTS,
				"accountquickfilters", "accountquickfilter", p);
	}

	private static final String PERSONCOUNTS = "RETURN count(DISTINCT p) AS persons, "
			+ "count(DISTINCT CASE WHEN EXISTS { (p)-[:HAS_SECURITYPRINCIPAL]->(:Account) } THEN p END) AS withaccounts, "
			+ "count(DISTINCT CASE WHEN NOT EXISTS { (p)-[:HAS_SECURITYPRINCIPAL]->(:Account) } THEN p END) AS withoutaccounts, "
			+ "count(DISTINCT CASE WHEN EXISTS { (p)-[:IS_ACCOUNTRESPONSIBLE|IS_SECURITYOBJECTRESPONSIBLE]->() } THEN p END) AS withresponsibility";

	public XML getPersonsQuickfilterCount() {
		return xml("MATCH (p:Person) " + PERSONCOUNTS, "personquickfilters", "personquickfilter", params());
	}

	public XML getPersonsManagerQuickfilterForAccounts(String managerglobaluniqueid) {
		return xml("MATCH (:Person {globaluniqueid:$manager})-[:IS_PERSONMANAGER]->(p:Person) " + PERSONCOUNTS, "personquickfilters",
				"personquickfilter", params("manager", managerglobaluniqueid));
	}

	private XML summary(String match, Map<String, Object> p) {
		return xml(match + COUNTS, "dashboard", "accountsummary", p);
	}

	public XML getAccountSummaryForDashboard() {
		return summary("MATCH (app:Application)-[:OWNS_ACCOUNT]->(x:Account) ", params());
	}

	public XML getAccountResponsibleSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_ACCOUNTRESPONSIBLE]->(x:Account)<-[:OWNS_ACCOUNT]-(app:Application) ",
				params("person", personglobaluniqueid));
	}

	public XML getAccountAppRespSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_ACCOUNT]->(x:Account) ",
				params("person", personglobaluniqueid));
	}

	public XML getAccountAppBusinessRespSummaryForDashboard(String personglobaluniqueid) {
		return summary("MATCH (:Person {globaluniqueid:$person})-[:IS_APPLICATIONBUSINESSRESPONSIBLE]->(app:Application)-[:OWNS_ACCOUNT]->(x:Account) ",
				params("person", personglobaluniqueid));
	}

	/* ---------------------------------------------------------------- persons and permissions */

	private static List<String> list(String values) {
		List<String> l = new ArrayList<String>();
		if (values != null) for (String v : values.split("[,;]")) if (!v.isBlank()) l.add(v.trim());
		return l;
	}

	/** persons with accounts in the systems (all when none given) and the permissions these accounts hold there */
	public XML filterPermissionsForMatrixAccountsView(String systemids, String surname, String givenname, String responsibility, String usertype,
			String status) {
		return matrix("MATCH (p:Person) ", systemids, surname, givenname, responsibility, usertype, status, params());
	}

	public XML filterPermissionsForMatrixManagerAccountsView(String systemids, String managerglobaluniqueid, String surname, String givenname,
			String responsibility, String usertype, String status) {
		return matrix("MATCH (:Person {globaluniqueid:$manager})-[:IS_PERSONMANAGER]->(p:Person) ", systemids, surname, givenname, responsibility,
				usertype, status, params("manager", managerglobaluniqueid));
	}

	private XML matrix(String persons, String systemids, String surname, String givenname, String responsibility, String usertype, String status,
			Map<String, Object> p) {
		List<String> systems = list(systemids);
		p.put("systemids", systems.isEmpty() ? null : systems);
		return xml(persons + "WHERE " + personConditions(surname, givenname, usertype, status, responsibility, p)
				+ " MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(app:Application) WHERE $systemids IS NULL OR app.systemid IN $systemids "
				+ "OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app) "
				+ "WITH p, collect(DISTINCT a.name) AS account, collect(DISTINCT so.globaluniqueid) AS securityobject "
				+ "RETURN " + PERSON_COLUMNS + ", account, securityobject ORDER BY surnamelow, givennamelow", "matrix", "person", p);
	}

	/** persons (filtered) with whether one of their accounts holds the permission right (globaluniqueid) */
	public XML getPermissionColumnForPersonAccountAdminView(String right, String surname, String givenname, String responsiblefor, String type,
			String status, String sortfield, String sortdirection, int pagesize, int page, String customproperties) {
		return permissionColumn("MATCH (p:Person) ", right, surname, givenname, responsiblefor, type, status, sortfield, sortdirection, pagesize,
				page, customproperties, params());
	}

	public XML getPermissionColumnForPersonAccountManagerView(String managerglobaluniqueid, String right, String surname, String givenname,
			String responsiblefor, String type, String status, String sortfield, String sortdirection, int pagesize, int page, String customproperties) {
		return permissionColumn("MATCH (:Person {globaluniqueid:$manager})-[:IS_PERSONMANAGER]->(p:Person) ", right, surname, givenname,
				responsiblefor, type, status, sortfield, sortdirection, pagesize, page, customproperties, params("manager", managerglobaluniqueid));
	}

	private XML permissionColumn(String persons, String right, String surname, String givenname, String responsiblefor, String type, String status,
			String sortfield, String sortdirection, int pagesize, int page, String customproperties, Map<String, Object> p) {
		p.put("right", right);
		String match = persons + "WHERE " + personConditions(surname, givenname, type, status, responsiblefor, p) + " WITH p AS x, null AS app";
		String projection = "WITH x AS p, x RETURN " + PERSON_COLUMNS
				+ ", EXISTS { (p)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(:SecurityObject {globaluniqueid:$right}) } AS hasright";
		return page(match, projection, "persons", "person", sortfield, null, sortdirection, pagesize, page, customproperties == null ? null
				: customproperties.replaceAll("[^,;A-Za-z0-9_]", ""), p);
	}
}
