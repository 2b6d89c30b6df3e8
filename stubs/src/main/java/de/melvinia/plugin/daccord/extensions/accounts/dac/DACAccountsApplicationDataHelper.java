// Stands in for the system accounts extension's application data helper: the applications
// (:System:Application {systemid}) with their accounts and permissions, and who manages them.
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

public class DACAccountsApplicationDataHelper extends DACAccountsDataHelper {

	private static final String COLUMNS = "OPTIONAL MATCH (app)-[:OWNS_ACCOUNT]->(a:Account) WITH app, count(DISTINCT a) AS accountcount "
			+ "OPTIONAL MATCH (app)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject) "
			+ "RETURN app.systemid AS systemid, app.name AS name, app.description AS description, app.systemtypeid AS systemtypeid, "
			+ "accountcount, count(DISTINCT so) AS securityobjectcount ORDER BY toLower(name)";

	public DACAccountsApplicationDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	public XML getAllApplications() {
		return xml("MATCH (app:Application) " + COLUMNS, "applications", "application", params());
	}

	public XML getAllManagedApplications(String managerglobaluniqueid, String managerrelationtype) {
		Map<String, Object> p = params();
		return xml(managed(managerglobaluniqueid, managerrelationtype, p) + "WITH DISTINCT app " + COLUMNS, "applications", "application", p);
	}

	public long count() {
		return count("MATCH (x:Application)", params());
	}

	private static final String MANAGED = "MATCH (:Person {globaluniqueid:$globaluniqueid})-[:IS_APPLICATIONRESPONSIBLE]->(x:Application) ";

	public XML filterApplicationsForApplicationsmanagerCount(String globaluniqueid) {
		return countXML(MANAGED, "applicationcount", params("globaluniqueid", globaluniqueid));
	}

	public XML filterApplicationsForApplicationsmanagerCount(String globaluniqueid, String applicationnamelow) {
		return countXML(MANAGED + "WHERE toLower(x.name) CONTAINS $name", "applicationcountfilter",
				params("globaluniqueid", globaluniqueid, "name", applicationnamelow == null ? "" : applicationnamelow));
	}

	public XML filterApplicationsForApplicationsmanager(String globaluniqueid, String applicationnamelow, String showall) {
		return xml(MANAGED + "WHERE toLower(x.name) CONTAINS $name WITH x AS app " + COLUMNS + limit(showall), "applications", "application",
				params("globaluniqueid", globaluniqueid, "name", applicationnamelow == null ? "" : applicationnamelow));
	}

	/** the systems, without the hidden ones (hidden = "true") unless showhidden is "true" */
	public XML getSystems(String showhidden) {
		return xml("MATCH (s:System) WHERE $showhidden = 'true' OR coalesce(toString(s.hidden), 'false') <> 'true' "
				+ "RETURN s.systemid AS systemid, s.name AS name, s.systemtypeid AS systemtypeid ORDER BY toLower(name)", "systems", "system",
				params("showhidden", showhidden));
	}

	/** the systems that own roles, without the hidden ones unless showhidden is "true" */
	public XML getSystemsForRolesFilter(String showhidden) {
		return xml("MATCH (s:System)-[:OWNS_ROLE]->(:Role) WHERE $showhidden = 'true' OR coalesce(toString(s.hidden), 'false') <> 'true' "
				+ "RETURN DISTINCT s.systemid AS systemid, s.name AS name, s.systemtypeid AS systemtypeid ORDER BY toLower(name)", "systems", "system",
				params("showhidden", showhidden));
	}
}
