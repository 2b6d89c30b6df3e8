// Stands in for the governance extension's data area helper (library not in the tree): applications
// (Dataarea-[:PART_OF]->Application) and permissions (SecurityObject-[:HAS_ACCESS]->Dataarea) of a data area,
// plus the risk quickfilter of a manager's persons, with Cypher on the system database.
package de.melvinia.plugin.daccord.extensions.governance.dac;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DACGovernanceDataareaDataHelper extends DACGovernanceDataHelper {

	/** Person riskscore bounds between low/medium and medium/high (a third and two thirds of the maximum). */
	private static final double PERSON_WARNING = 1.3310000000000004;
	private static final double PERSON_ERROR = 2.662000000000001;

	public DACGovernanceDataareaDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** Application entries "systemid,operation;..." split into added (operation other than delete) or deleted systemids. */
	private static List<String> apps(String entries, boolean deleted) {
		List<String> ids = new ArrayList<String>();
		if (entries == null || entries.isEmpty()) return ids;
		for (String s : entries.split(";")) {
			String[] app = s.split(",");
			boolean isDelete = app.length > 1 && app[1].equalsIgnoreCase("delete");
			if (isDelete == deleted) ids.add(app[0]);
		}
		return ids;
	}

	private static List<String> allApps(String[] entries) {
		List<String> ids = new ArrayList<String>();
		if (entries != null) for (String s : entries) ids.add(s.split(",")[0]);
		return ids;
	}

	/** Permission entries "uniqueid,..,..,operation,systemid" as "systemid|uniqueid" keys; ops null = every entry. */
	private static List<String> permissions(String[] entries, List<String> ops, boolean include) {
		List<String> keys = new ArrayList<String>();
		if (entries == null) return keys;
		for (String s : entries) {
			String[] p = s.split(",");
			if (p.length < 5) continue;
			if (ops == null || ops.contains(p[3].toLowerCase()) == include) keys.add(p[4] + "|" + p[0]);
		}
		return keys;
	}

	private static String[] split(String entries) {
		return entries == null || entries.isEmpty() ? null : entries.split(";");
	}

	private static String limit(String showall) {
		return "true".equalsIgnoreCase(showall) ? "" : " LIMIT 10";
	}

	// ----------------------------------------------------------------------------------------------
	// applications

	/** Applications of the data area with the page's changes applied (added ones in, deleted ones out). */
	public XML filterApplicationsForDataarea(String dataareaid, String namelow, String addedApps) {
		return xml("MATCH (app:Application) WHERE (((:Dataarea {dataareaid:$id})-[:PART_OF]->(app) AND NOT app.systemid IN $deleted) OR app.systemid IN $added) "
				+ "AND toLower(app.name) CONTAINS $name RETURN app.systemid AS systemid, app.name AS name ORDER BY name",
				"applications", "application", params("id", dataareaid, "deleted", apps(addedApps, true), "added", apps(addedApps, false), "name", like(namelow)));
	}

	private static final String REMAINING_APPS = "MATCH (app:Application) WHERE NOT (:Dataarea {dataareaid:$id})-[:PART_OF]->(app) "
			+ "AND NOT app.systemid IN $added AND NOT app.systemid IN $existing AND toLower(app.name) CONTAINS $name ";

	private Map<String, Object> appParams(String dataareaid, String namelow, String addedApps, String existingApps) {
		return params("id", dataareaid, "name", like(namelow), "added", apps(addedApps, false), "existing", allApps(split(existingApps)));
	}

	public XML filterRemainingApplicationsForDataareaCount(String dataareaid, String addedApps, String existingApps) {
		return xml(REMAINING_APPS + "RETURN count(app) AS applicationcount", "applications", "applicationcount", appParams(dataareaid, "", addedApps, existingApps));
	}

	public XML filterRemainingApplicationsForDataareaCount(String dataareaid, String namelow, String addedApps, String existingApps) {
		return xml(REMAINING_APPS + "RETURN count(app) AS applicationcountfilter", "applications", "applicationcountfilter",
				appParams(dataareaid, namelow, addedApps, existingApps));
	}

	public XML filterRemainingApplicationsForDataarea(String dataareaid, String namelow, String addedApps, String existingApps, String showall) {
		return xml(REMAINING_APPS + "RETURN app.systemid AS systemid, app.name AS name ORDER BY name" + limit(showall), "applications", "application",
				appParams(dataareaid, namelow, addedApps, existingApps));
	}

	// ----------------------------------------------------------------------------------------------
	// permissions

	private static final String PERMISSION_COLUMNS = "so.uniqueid AS uniqueid, so.name AS name, app.systemid AS application_systemid, app.name AS application_name";

	/** Permissions with access to the data area, the page's changes applied, filtered by name and application name. */
	public XML filterPermissionsForDataarea(String dataareaid, String namelow, String applicationname, String addedPermissions) {
		String[] entries = split(addedPermissions);
		return xml("MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject) WITH app, so, app.systemid + '|' + so.uniqueid AS key "
				+ "WHERE (((so)-[:HAS_ACCESS]->(:Dataarea {dataareaid:$id}) AND NOT key IN $removed) OR key IN $added) "
				+ "AND toLower(so.name) CONTAINS $name AND toLower(app.name) CONTAINS $application RETURN " + PERMISSION_COLUMNS + " ORDER BY application_name, name",
				"permissions", "permission", params("id", dataareaid, "removed", permissions(entries, List.of("delete", "edit"), true),
						"added", permissions(entries, List.of("delete"), false), "name", like(namelow), "application", like(applicationname)));
	}

	/**
	 * Permissions that could still get access to the data area: of the given applications (or, without any, of the
	 * applications of the data area), without access yet and not already added or listed on the page.
	 */
	private static String remainingPermissions(boolean withApps) {
		return "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject) WITH app, so, app.systemid + '|' + so.uniqueid AS key "
				+ "WHERE " + (withApps ? "app.systemid IN $apps" : "(:Dataarea {dataareaid:$id})-[:PART_OF]->(app)")
				+ " AND NOT (so)-[:HAS_ACCESS]->(:Dataarea {dataareaid:$id}) AND NOT key IN $added AND NOT key IN $existing "
				+ "AND toLower(so.name) CONTAINS $name AND toLower(app.name) CONTAINS $application ";
	}

	private Map<String, Object> permissionParams(String dataareaid, String namelow, String applicationname, String[] added, String[] existing,
			String[] addedApps, String[] existingApps) {
		List<String> appIds = new ArrayList<String>();
		if (addedApps != null) for (String s : addedApps) if (!s.toLowerCase().endsWith(",delete")) appIds.add(s.split(",")[0]);
		appIds.addAll(allApps(existingApps));
		return params("id", dataareaid, "name", like(namelow), "application", like(applicationname), "apps", appIds,
				"added", permissions(added, List.of("delete"), false), "existing", permissions(existing, null, true));
	}

	public XML filterRemainingPermissionsForDataareaCount(String dataareaid, String applicationname, String[] added, String[] existing) {
		return xml(remainingPermissions(false) + "RETURN count(so) AS permissioncount", "permissions", "permissioncount",
				permissionParams(dataareaid, "", applicationname, added, existing, null, null));
	}

	public XML filterRemainingPermissionsForDataareaCount(String dataareaid, String namelow, String applicationname, String[] added, String[] existing) {
		return xml(remainingPermissions(false) + "RETURN count(so) AS permissioncountfilter", "permissions", "permissioncountfilter",
				permissionParams(dataareaid, namelow, applicationname, added, existing, null, null));
	}

	public XML filterRemainingPermissionsForDataarea(String dataareaid, String namelow, String applicationname, String[] added, String[] existing, String showall) {
		return xml(remainingPermissions(false) + "RETURN " + PERMISSION_COLUMNS + " ORDER BY application_name, name" + limit(showall), "permissions", "permission",
				permissionParams(dataareaid, namelow, applicationname, added, existing, null, null));
	}

	public XML filterRemainingPermissionsForDataareaCount(String dataareaid, String applicationname, String[] added, String[] existing, String[] addedApps,
			String[] existingApps) {
		return xml(remainingPermissions(true) + "RETURN count(so) AS permissioncount", "permissions", "permissioncount",
				permissionParams(dataareaid, "", applicationname, added, existing, addedApps, existingApps));
	}

	public XML filterRemainingPermissionsForDataareaCount(String dataareaid, String namelow, String applicationname, String[] added, String[] existing,
			String[] addedApps, String[] existingApps) {
		return xml(remainingPermissions(true) + "RETURN count(so) AS permissioncountfilter", "permissions", "permissioncountfilter",
				permissionParams(dataareaid, namelow, applicationname, added, existing, addedApps, existingApps));
	}

	public XML filterRemainingPermissionsForDataarea(String dataareaid, String namelow, String applicationname, String[] added, String[] existing,
			String[] addedApps, String[] existingApps, String showall) {
		return xml(remainingPermissions(true) + "RETURN " + PERMISSION_COLUMNS + " ORDER BY application_name, name" + limit(showall), "permissions", "permission",
				permissionParams(dataareaid, namelow, applicationname, added, existing, addedApps, existingApps));
	}

	// ----------------------------------------------------------------------------------------------

	/** Persons of a manager by riskscore band (low, medium, high). */
	public XML getPersonManagerRiskanalysisQuickfilterCount(String managerglobaluniqueid) {
		return xml("MATCH (:Person {globaluniqueid:$m})-[:IS_PERSONMANAGER]->(p:Person) WITH coalesce(toFloat(p.riskscore), 0.0) AS r "
				+ "RETURN count(*) AS total, count(CASE WHEN r < $warning THEN 1 END) AS low, "
				+ "count(CASE WHEN r >= $warning AND r < $error THEN 1 END) AS medium, count(CASE WHEN r >= $error THEN 1 END) AS high",
				"quickfilters", "quickfilter", params("m", managerglobaluniqueid, "warning", PERSON_WARNING, "error", PERSON_ERROR));
	}
}
