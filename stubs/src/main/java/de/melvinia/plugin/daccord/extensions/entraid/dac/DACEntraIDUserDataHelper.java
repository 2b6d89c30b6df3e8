// Stands in for the system Entra ID extension's user data helper: the users (:Account:EntraIDUser) of the
// Entra ID tenants in the system database -- list filter, details, counts and the dashboard summaries.
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

public class DACEntraIDUserDataHelper extends DACEntraIDDataHelper {

	private static final String USERS = "MATCH (t:EntraIDTenant)-[:OWNS_ACCOUNT]->(u:EntraIDUser) OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(u) ";

	private static final String COLUMNS = "u.uniqueid AS uniqueid, u.name AS name, u.userprincipalname AS userprincipalname, u.surname AS surname, "
			+ "u.givenname AS givenname, u.usertype AS usertype, u.directorysync AS directorysync, u.lastlogin AS lastlogin, u.status AS status, "
			+ "CASE WHEN p IS NULL THEN 'false' ELSE 'true' END AS matching, p.globaluniqueid AS personglobaluniqueid, "
			+ "CASE WHEN p IS NULL THEN null ELSE p.surname + ', ' + p.givenname END AS personname, " + TENANT;

	public DACEntraIDUserDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/**
	 * one page of the users: names as lower-case prefixes, matching "true"/"false" (with or without person), lastlogin a
	 * number of days (users without a login in these days), the other values exact
	 */
	public XML filterAllUsers(String userid, String username, String surname, String givenname, String matching, String usertype,
			String directorysync, String lastlogin, String status, String systemid, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {
		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		box.addParameter("EntraIDUser", "uniqueid", userid, SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDUser", "namelow", username == null ? null : username.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDUser", "surnamelow", surname == null ? null : surname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDUser", "givennamelow", givenname == null ? null : givenname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDUser", "usertype", usertype, SearchDetail.EQUAL);
		box.addParameter("EntraIDUser", "directorysync", directorysync, SearchDetail.EQUAL);
		box.addParameter("EntraIDUser", "status", status, SearchDetail.EQUAL);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);
		String match = USERS;
		Map<String, Object> values = params();
		if ("true".equalsIgnoreCase(matching)) match += "WITH * WHERE p IS NOT NULL ";
		if ("false".equalsIgnoreCase(matching)) match += "WITH * WHERE p IS NULL ";
		if (notEmpty(lastlogin)) {
			match += "WITH * WHERE u.lastlogin IS NULL OR u.lastlogin < $loginsince ";
			values.put("loginsince", since(Long.parseLong(lastlogin.trim())));
		}
		return page(match, Map.of("EntraIDUser", "u", "EntraIDTenant", "t"), box, COLUMNS, "u", "users", "user", values);
	}

	static String since(long days) {
		return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	public Long count(String systemid) {
		return countObjects("OWNS_ACCOUNT", "EntraIDUser", systemid);
	}

	public XML getDetails(String uniqueid) {
		return xml(USERS + "WITH * WHERE u.uniqueid = $uniqueid RETURN " + COLUMNS + ", u.mail AS mail, u.department AS department, "
				+ "u.jobtitle AS jobtitle, u.createddatetime AS createddatetime", "userdetails", "user", params("uniqueid", uniqueid));
	}

	public XML getUserCountSummaryForDashboard() {
		return countSummary("OWNS_ACCOUNT", "EntraIDUser", "usercountsummary");
	}

	public XML getUserStatusSummaryForDashboard() {
		return xml("MATCH (:EntraIDTenant)-[:OWNS_ACCOUNT]->(u:EntraIDUser) RETURN coalesce(u.status, 'unknown') AS status, count(u) AS count "
				+ "ORDER BY status", "userstatussummary", "entry", params());
	}

	public XML getUserMatchingSummaryForDashboard() {
		return xml("MATCH (:EntraIDTenant)-[:OWNS_ACCOUNT]->(u:EntraIDUser) RETURN CASE WHEN EXISTS { (:Person)-[:HAS_SECURITYPRINCIPAL]->(u) } "
				+ "THEN 'matched' ELSE 'unmatched' END AS matching, count(u) AS count ORDER BY matching", "usermatchingsummary", "entry", params());
	}

	/** the users by their last login: within 30 days, within 90 days, earlier, never */
	public XML getUserLoginSummaryForDashboard() {
		return xml("MATCH (:EntraIDTenant)-[:OWNS_ACCOUNT]->(u:EntraIDUser) RETURN CASE WHEN u.lastlogin IS NULL THEN 'never' "
				+ "WHEN u.lastlogin >= $d30 THEN '30' WHEN u.lastlogin >= $d90 THEN '90' ELSE 'older' END AS lastlogin, count(u) AS count "
				+ "ORDER BY lastlogin", "userloginsummary", "entry", params("d30", since(30), "d90", since(90)));
	}

	public XML getUserMemberOfSummaryForDashboard() {
		return assigned("EntraIDGroup", "usermemberofsummary");
	}

	public XML getUserLicenseOfSummaryForDashboard() {
		return assigned("EntraIDLicensePlan", "userlicenseofsummary");
	}

	public XML getUserRoleOfSummaryForDashboard() {
		return assigned("EntraIDRole", "userroleofsummary");
	}

	/** the users with and without an object of label */
	private XML assigned(String label, String root) {
		return xml("MATCH (:EntraIDTenant)-[:OWNS_ACCOUNT]->(u:EntraIDUser) RETURN CASE WHEN EXISTS { (u)-[:HAS_PERMISSION]->(:" + label + ") } "
				+ "THEN 'assigned' ELSE 'unassigned' END AS assignment, count(u) AS count ORDER BY assignment", root, "entry", params());
	}
}
