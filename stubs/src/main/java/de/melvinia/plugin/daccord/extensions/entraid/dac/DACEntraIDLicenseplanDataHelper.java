// Stands in for the system Entra ID extension's license plan data helper: the license plans
// (:SecurityObject:EntraIDLicensePlan, names per language in name_<language>) of the Entra ID tenants in the system
// database, their service plans, their assignments to users and groups and the dashboards.
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.util.Map;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.xml.XML;

public class DACEntraIDLicenseplanDataHelper extends DACEntraIDDataHelper {

	private static final String PLANS = "MATCH (t:EntraIDTenant)-[:OWNS_SECURITYOBJECT]->(l:EntraIDLicensePlan) ";

	private static final String COLUMNS = "l.uniqueid AS uniqueid, coalesce(l['name_' + $language], l.name) AS name, l.skupartnumber AS skupartnumber, "
			+ "l.appliesTo AS appliesTo, l.capabilityStatus AS capabilityStatus, l.prepaidunits AS prepaidunits, "
			+ "COUNT { (l)<-[:HAS_PERMISSION]-() } AS assignedcount, " + TENANT;

	/** a license plan held by a user or group */
	private static final String MEMBERSHIP = "RETURN l.uniqueid AS licenseuniqueid, coalesce(l['name_' + $language], l.name) AS name, "
			+ "l.skupartnumber AS skupartnumber, l.appliesTo AS appliesTo, l.capabilityStatus AS capabilityStatus, " + TENANT + " ORDER BY name";

	private static final String SERVICEPLAN = "sp.uniqueid AS uniqueid, coalesce(sp['name_' + $language], sp.name) AS name, "
			+ "sp.appliesTo AS appliesTo, sp.provisioningstatus AS provisioningstatus";

	public DACEntraIDLicenseplanDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** one page of the license plans narrowed by the box's criteria on EntraIDLicensePlan and EntraIDTenant, names in language */
	public XML filterAllEntraIDLicenseplans(ParameterBox box, String language) {
		return page(PLANS, Map.of("EntraIDLicensePlan", "l", "EntraIDTenant", "t"), box, COLUMNS, "l", "licenseplans", "licenseplan",
				params("language", language));
	}

	public Long count(String systemid) {
		return countObjects("OWNS_SECURITYOBJECT", "EntraIDLicensePlan", systemid);
	}

	public XML getDetails(String uniqueid) {
		return xml(PLANS + "WHERE l.uniqueid = $uniqueid RETURN " + COLUMNS + ", l.consumedunits AS consumedunits, l.name_de AS name_de, "
				+ "l.name_en AS name_en", "licenseplandetails", "licenseplan", params("uniqueid", uniqueid, "language", "en"));
	}

	/** the users and groups the license plan is assigned to */
	public XML getEntraIDLicenseplanMembers(String uniqueid, String systemid) {
		return xml(PLANS + "WHERE l.uniqueid = $uniqueid AND ($systemid IS NULL OR $systemid = '' OR t.systemid = $systemid) "
				+ "MATCH (m)-[:HAS_PERMISSION]->(l) WHERE m:EntraIDUser OR m:EntraIDGroup RETURN m.uniqueid AS uniqueid, m.name AS name, "
				+ "CASE WHEN m:EntraIDUser THEN 'user' ELSE 'group' END AS type, m.userprincipalname AS userprincipalname ORDER BY m.namelow",
				"licenseplanmembers", "member", params("uniqueid", uniqueid, "systemid", systemid));
	}

	public XML getEntraIDLicenseplanMembershipForUser(String uniqueid, String language) {
		return xml(PLANS + "MATCH (:EntraIDUser {uniqueid:$uniqueid})-[:HAS_PERMISSION]->(l) " + MEMBERSHIP, "licensememberships", "licensemembership",
				params("uniqueid", uniqueid, "language", language));
	}

	public XML getEntraIDLicenseplanMembershipForGroup(String uniqueid, String language) {
		return xml(PLANS + "MATCH (:EntraIDGroup {uniqueid:$uniqueid})-[:HAS_PERMISSION]->(l) " + MEMBERSHIP, "licensememberships", "licensemembership",
				params("uniqueid", uniqueid, "language", language));
	}

	/** the service plans of the license plan */
	public XML getEntraIDServicePlansForLicense(String licenseuniqueid, String language) {
		return xml("MATCH (:EntraIDLicensePlan {uniqueid:$license})-[:CONTAINS_PERMISSION]->(sp:EntraIDServicePlan) RETURN " + SERVICEPLAN
				+ " ORDER BY name", "serviceplans", "serviceplan", params("license", licenseuniqueid, "language", language));
	}

	/** the service plans of the license plan, each enabled or disabled for the user */
	public XML getEntraIDServicePlansForUserByLicense(String uniqueid, String licenseuniqueid, String language) {
		return plansOf("EntraIDUser", uniqueid, licenseuniqueid, language);
	}

	/** the service plans of the license plan, each enabled or disabled for the group */
	public XML getEntraIDServicePlansForGroupByLicense(String uniqueid, String licenseuniqueid, String language) {
		return plansOf("EntraIDGroup", uniqueid, licenseuniqueid, language);
	}

	private XML plansOf(String label, String uniqueid, String licenseuniqueid, String language) {
		return xml("MATCH (o:" + label + " {uniqueid:$uniqueid})-[:HAS_PERMISSION]->(:EntraIDLicensePlan {uniqueid:$license})"
				+ "-[:CONTAINS_PERMISSION]->(sp:EntraIDServicePlan) RETURN " + SERVICEPLAN + ", "
				+ "CASE WHEN EXISTS { (o)-[:HAS_PERMISSION]->(sp) } THEN 'enabled' ELSE 'disabled' END AS status ORDER BY name",
				"serviceplans", "serviceplan", params("uniqueid", uniqueid, "license", licenseuniqueid, "language", language));
	}

	public XML getEntraIDLicenseplanCountSummaryForDashboard() {
		return countSummary("OWNS_SECURITYOBJECT", "EntraIDLicensePlan", "licenseplancountsummary");
	}

	public XML getLicenseStatusSummaryForDashboard() {
		return xml(PLANS + "RETURN coalesce(l.capabilityStatus, 'unknown') AS capabilityStatus, count(l) AS count ORDER BY capabilityStatus",
				"licensestatussummary", "entry", params());
	}

	/** the license plans with and without assignments */
	public XML getLicenseAssignmentSummaryForDashboard() {
		return xml(PLANS + "RETURN CASE WHEN EXISTS { (l)<-[:HAS_PERMISSION]-() } THEN 'assigned' ELSE 'unassigned' END AS assignment, "
				+ "count(l) AS count ORDER BY assignment", "licenseassignmentsummary", "entry", params());
	}

	/** the five license plans with the most assigned users */
	public XML getLicenseAssignmentTop5SummaryForDashboard() {
		return xml(PLANS + "WITH t, l, COUNT { (l)<-[:HAS_PERMISSION]-(:EntraIDUser) } AS assignedcount WHERE assignedcount > 0 "
				+ "RETURN l.uniqueid AS uniqueid, l.name AS name, " + TENANT + ", assignedcount ORDER BY assignedcount DESC, l.namelow LIMIT 5",
				"licenseassignmenttop5summary", "licenseplan", params());
	}
}
