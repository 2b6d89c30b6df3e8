// Stands in for the governance extension's certification data helper (library not in the tree):
// certifications, their requests and certifiers, read and written with Cypher on the system database.
package de.melvinia.plugin.daccord.extensions.governance.dac;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import de.melvinia.plugin.xml.XML;

import java.util.List;
import java.util.Map;

import org.neo4j.driver.Record;

public class DACGovernanceCertificationDataHelper extends DACGovernanceDataHelper {

	/** Requests with their certification and certified object (o). */
	private static final String REQUESTS = "MATCH (c:Certification)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o) ";
	private static final String NAME = "coalesce(o.name, o.givenname + ' ' + o.surname, o.globaluniqueid)";
	private static final String REQUEST_COLUMNS = "cr.certificationrequestid AS certificationrequestid, cr.status AS status, cr.timeperioddate AS timeperioddate, "
			+ "cr.validitydate AS validitydate, c.certificationid AS certificationid, c.name AS certificationname, c.type AS certificationtype, "
			+ "labels(o)[0] AS objectlabel, o.globaluniqueid AS object_globaluniqueid, " + NAME + " AS objectname, o.criticality AS criticality";
	private static final String OPEN = "cr.status IN ['open','reset']";

	public DACGovernanceCertificationDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	// ----------------------------------------------------------------------------------------------
	// maintenance

	/** Label of the objects a certification type certifies, null for types handled elsewhere. */
	private static String certificationLabel(String type) {
		switch (type == null ? "" : type.toUpperCase()) {
		case "PERSONS": return "Person";
		case "ACCOUNTS": return "Account";
		case "PERMISSIONS": return "SecurityObject";
		case "ROLEMODEL": return "Role";
		default: return null;
		}
	}

	/** Cypher condition naming the Person cand that a certifier setting selects for object o. */
	private static String certifierCondition(String certifier, String uniqueidproperty) {
		switch (certifier == null ? "" : certifier.toLowerCase()) {
		case "personresponsible": return "((cand)-[:IS_PERSONMANAGER]->(o) OR (cand)-[:IS_PERSONMANAGER]->(:Person)-[:HAS_SECURITYPRINCIPAL]->(o))";
		case "accountresponsible": return "(cand)-[:IS_ACCOUNTRESPONSIBLE]->(o)";
		case "permissionresponsible": return "(cand)-[:IS_SECURITYOBJECTRESPONSIBLE]->(o)";
		case "roleresponsible": return "(cand)-[:IS_ROLERESPONSIBLE]->(o)";
		case "applicationitresponsible": return "(cand)-[:IS_APPLICATIONRESPONSIBLE]->(:Application)-[:OWNS_ACCOUNT|OWNS_SECURITYOBJECT|OWNS_ROLE]->(o)";
		case "custom": return "cand.globaluniqueid = c." + uniqueidproperty;
		default: return "false";
		}
	}

	/** Rule filter of a certification as Cypher condition on o ("true" when there is none). */
	private static String ruleCondition(String filter) throws RuleException {
		return filter == null || filter.isBlank() ? "true" : new RuleEngine(filter).getCypherStatementFilter("o");
	}

	/**
	 * Brings the requests of every running certification in line with its filter: objects that match and
	 * have no request get one (with their certifiers), open requests of objects that no longer match go.
	 */
	public void checkCertificationConfiguration() {
		List<Record> certifications;
		try {
			certifications = db.execute("MATCH (c:Certification {status:'running'}) RETURN c.certificationid AS id, c.type AS type, c.filter1 AS filter1, "
					+ "c.rolemodelid AS rolemodelid, c.firstcertifier AS firstcertifier, c.secondcertifier AS secondcertifier", Map.of());
		} catch (GraphException e) {
			log.error("checkCertificationConfiguration()...", e);
			return;
		}
		for (Record r : certifications) {
			String id = r.get("id").asString(null);
			String label = certificationLabel(r.get("type").asString(null));
			if (label == null) continue;
			String condition;
			try {
				condition = ruleCondition(r.get("filter1").asString(null));
			} catch (RuleException e) {
				log.error("checkCertificationConfiguration()...invalid filter of certification " + id, e);
				continue;
			}
			String rolemodel = r.get("rolemodelid").isNull() || !label.equals("Role") ? "" : " AND (:Application {systemid: c.rolemodelid})-[:OWNS_ROLE]->(o)";
			Map<String, Object> p = params("certificationid", id);
			run("MATCH (c:Certification {certificationid:$certificationid}) MATCH (o:" + label + ") WHERE (" + condition + ")" + rolemodel
					+ " AND NOT EXISTS { (o)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) } "
					+ "CREATE (cr:CertificationRequest {certificationrequestid: randomUUID(), status:'open', certificationtype: c.type, "
					+ "timeperioddate: coalesce(c.timeperioddate, toString(date() + duration('P' + coalesce(c.firstcertificationperiod, '0D'))))}) "
					+ "CREATE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr) CREATE (o)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
					+ "WITH c, o, cr MATCH (cand:Person) WHERE " + certifierCondition(r.get("firstcertifier").asString(null), "firstcertifieruniqueid")
					+ " OR " + certifierCondition(r.get("secondcertifier").asString(null), "secondcertifieruniqueid")
					+ " MERGE (cand)-[:IS_CERTIFIER]->(cr)", p);
			run("MATCH (c:Certification {certificationid:$certificationid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o:" + label + ") "
					+ "WHERE " + OPEN + " AND NOT ((" + condition + ")" + rolemodel + ") DETACH DELETE cr", p);
		}
	}

	/**
	 * Every finished certification with a repeat period ("3M", "2W", "10D") gets one successor: a copy
	 * with a new id, status open and all dates moved on by the period, linked by REPEATED_AS.
	 */
	public void createRepeatedCertifications() {
		try {
			List<Record> due = db.execute("MATCH (c:Certification {status:'finished'}) WHERE c.repeat =~ '[0-9]+[MWD]' "
					+ "AND NOT (c)-[:REPEATED_AS]->(:Certification) RETURN c.certificationid AS id", Map.of());
			for (Record r : due) {
				db.execute("MATCH (x:Certification) WITH max(toInteger(x.certificationid)) AS maxid "
						+ "MATCH (c:Certification {certificationid:$id}) WITH c, duration('P' + c.repeat) AS d, maxid "
						+ "CREATE (n:Certification) SET n = properties(c) "
						+ "SET n.certificationid = toString(coalesce(maxid, 0) + 1), n.status = 'open', "
						+ "n.startdate = toString(date(c.startdate) + d), "
						+ "n.timeperioddate = CASE WHEN c.timeperioddate IS NULL THEN null ELSE toString(date(c.timeperioddate) + d) END, "
						+ "n.validitydate = CASE WHEN c.validitydate IS NULL THEN null ELSE toString(date(c.validitydate) + d) END "
						+ "CREATE (c)-[:REPEATED_AS]->(n) "
						+ "WITH c, n OPTIONAL MATCH (p:Person)-[:IS_CERTIFICATIONRESPONSIBLE]->(c) "
						+ "FOREACH (x IN CASE WHEN p IS NULL THEN [] ELSE [p] END | CREATE (x)-[:IS_CERTIFICATIONRESPONSIBLE]->(n))",
						params("id", r.get("id").asString()));
			}
		} catch (GraphException e) {
			log.error("createRepeatedCertifications()...", e);
		}
	}

	/** Replaces the certifiers of the open requests of a certification (old certifier ids to new ones). */
	public boolean changeCertifier(String certificationid, String firstcertifier_old, String secondcertifier_old, String firstcertifierUniqueid,
			String secondcertifierUniqueid) {
		boolean ok = true;
		String[][] changes = { { firstcertifier_old, firstcertifierUniqueid, "firstcertifieruniqueid" }, { secondcertifier_old, secondcertifierUniqueid, "secondcertifieruniqueid" } };
		for (String[] ch : changes) {
			if (ch[1] == null || ch[1].isBlank() || ch[1].equals(ch[0])) continue;
			ok &= run("MATCH (c:Certification {certificationid:$certificationid}) SET c." + ch[2] + " = $new "
					+ "WITH c MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) WHERE " + OPEN + " "
					+ "OPTIONAL MATCH (:Person {globaluniqueid:$old})-[r:IS_CERTIFIER]->(cr) DELETE r "
					+ "WITH DISTINCT cr MATCH (n:Person {globaluniqueid:$new}) MERGE (n)-[:IS_CERTIFIER]->(cr)",
					params("certificationid", certificationid, "old", ch[0], "new", ch[1]));
		}
		return ok;
	}

	/** Makes the given person the only responsible of the certification. */
	public boolean changeResponsible(String certificationid, String responsible, String actioninitiatoruniqueid, String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		return run("MATCH (c:Certification {certificationid:$certificationid}) MATCH (p:Person {globaluniqueid:$responsible}) "
				+ "OPTIONAL MATCH (:Person)-[old:IS_CERTIFICATIONRESPONSIBLE]->(c) DELETE old "
				+ "WITH DISTINCT c, p CREATE (p)-[rel:IS_CERTIFICATIONRESPONSIBLE]->(c) SET rel.actioninitiatoruniqueid = $aiid, "
				+ "rel.actioninitiatorname = $ainame, rel.actioninitiatoruniqueidpropertyname = $aiprop, rel.actioninitiatorobjecttype = $aitype",
				params("certificationid", certificationid, "responsible", responsible, "aiid", actioninitiatoruniqueid, "ainame", actioninitiatorname,
						"aiprop", actioninitiatoruniqueidpropertyname, "aitype", actioninitiatorobjecttype));
	}

	/**
	 * A role that changed is certified again in every running ROLEMODEL certification of its role model
	 * whose filter it matches: its finished requests there are set back to reset.
	 */
	public void applyRolemodelCertificationFilter(String globaluniqueid) {
		try {
			List<Record> certs = db.execute("MATCH (r:Role {globaluniqueid:$id})<-[:OWNS_ROLE]-(app:Application) "
					+ "MATCH (c:Certification {status:'running', type:'ROLEMODEL'}) WHERE c.rolemodelid = app.systemid "
					+ "RETURN c.certificationid AS id, c.filter1 AS filter1", params("id", globaluniqueid));
			for (Record r : certs) {
				String condition;
				try {
					condition = ruleCondition(r.get("filter1").asString(null));
				} catch (RuleException e) {
					log.error("applyRolemodelCertificationFilter()...invalid filter", e);
					continue;
				}
				run("MATCH (o:Role {globaluniqueid:$id})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:$cid}) "
						+ "WHERE " + condition + " AND cr.status IN ['certified','declined'] SET cr.status = 'reset'",
						params("id", globaluniqueid, "cid", r.get("id").asString()));
			}
		} catch (GraphException e) {
			log.error("applyRolemodelCertificationFilter()...", e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// rule tests

	private XML testRule(String label, String filter, String extra, Map<String, Object> p) {
		try {
			return xml("MATCH (o:" + label + ") WHERE " + ruleCondition(filter) + extra + " RETURN o.globaluniqueid AS globaluniqueid, " + NAME
					+ " AS name ORDER BY name LIMIT 100", "objects", "object", p);
		} catch (RuleException e) {
			XML error = new XML("objects");
			error.appendNode("error", e.getMessage());
			return error;
		}
	}

	public XML testPersonRule(String filter) {
		return testRule("Person", filter, "", Map.of());
	}

	public XML testAccountRule(String filter) {
		return testRule("Account", filter, "", Map.of());
	}

	public XML testSecurityObjectRule(String filter) {
		return testRule("SecurityObject", filter, "", Map.of());
	}

	public XML testRoleRule(String filter, String rolemodelid) {
		return testRule("Role", filter, " AND (:Application {systemid:$rolemodelid})-[:OWNS_ROLE]->(o)", params("rolemodelid", rolemodelid));
	}

	public XML testTopLevelRoleRule(String filter, String rolemodelid) {
		return testRule("Role", filter, " AND (:Application {systemid:$rolemodelid})-[:OWNS_ROLE]->(o) AND NOT (:Role)-[:CONTAINS_ROLE]->(o)",
				params("rolemodelid", rolemodelid));
	}

	public XML getAllRolemodels() {
		return xml("MATCH (app:Application)-[:OWNS_ROLE]->(:Role) RETURN DISTINCT app.systemid AS rolemodelid, app.name AS name ORDER BY name",
				"rolemodels", "rolemodel", Map.of());
	}

	// ----------------------------------------------------------------------------------------------
	// counts

	public int countAllCertifications() {
		return (int) number("MATCH (c:Certification) RETURN count(c) AS count", "count", Map.of());
	}

	public XML getCertificationConfigurationCount() {
		return xml("MATCH (c:Certification) RETURN count(c) AS count, count(CASE WHEN c.status = 'running' THEN 1 END) AS running, "
				+ "count(CASE WHEN c.status = 'open' THEN 1 END) AS open, count(CASE WHEN c.status = 'finished' THEN 1 END) AS finished",
				"certificationconfigurations", "certificationconfigurationcount", Map.of());
	}

	/** Requests on one object: all of them and the open ones. */
	private XML objectCount(String globaluniqueid) {
		return xml("MATCH (o {globaluniqueid:$id}) OPTIONAL MATCH (c:Certification)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o) "
				+ "RETURN count(DISTINCT c) AS certificationcount, count(DISTINCT CASE WHEN " + OPEN + " THEN cr END) AS opencount",
				"certificationcounts", "certificationcount", params("id", globaluniqueid));
	}

	public XML filterCertificationCountForPerson(String globaluniqueid) {
		return objectCount(globaluniqueid);
	}

	public XML filterCertificationCountForAccount(String globaluniqueid) {
		return objectCount(globaluniqueid);
	}

	public XML filterCertificationCountForPermission(String globaluniqueid) {
		return objectCount(globaluniqueid);
	}

	/** Open requests the person has to certify. */
	public XML filterToCertifyCountForPerson(String globaluniqueid) {
		return xml("MATCH (p:Person {globaluniqueid:$id}) OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {status:'running'}) "
				+ "WHERE " + OPEN + " RETURN count(DISTINCT cr) AS tocertifycount", "tocertifycounts", "tocertifycount", params("id", globaluniqueid));
	}

	public XML getCertifierTaskCount(String certifierglobaluniqueid) {
		return xml("MATCH (p:Person {globaluniqueid:$id}) OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {status:'running'}) "
				+ "WHERE " + OPEN + " OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(o) "
				+ "RETURN count(DISTINCT cr) AS taskcount, count(DISTINCT o) AS objectcount, "
				+ "count(DISTINCT CASE WHEN date(coalesce(c.timeperioddate, cr.timeperioddate)) < date() THEN cr END) AS overduecount",
				"certifiertaskcounts", "certifiertaskcount", params("id", certifierglobaluniqueid));
	}

	public XML filterRecertificationResponsibilitiesForPersonCount(String personglobaluniqueid) {
		return filterRecertificationResponsibilitiesForPersonCount(personglobaluniqueid, "");
	}

	public XML filterRecertificationResponsibilitiesForPersonCount(String personglobaluniqueid, String namelow) {
		return xml("MATCH (p:Person {globaluniqueid:$id}) OPTIONAL MATCH (p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification) WHERE toLower(c.name) CONTAINS $name "
				+ "RETURN count(DISTINCT c) AS responsiblecount", "responsiblecounts", "responsiblecount", params("id", personglobaluniqueid, "name", like(namelow)));
	}

	public XML filterRecertificationResponsibilitiesForPerson(String personglobaluniqueid, String namelow) {
		return xml("MATCH (p:Person {globaluniqueid:$id})-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification) WHERE toLower(c.name) CONTAINS $name "
				+ "OPTIONAL MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) "
				+ "RETURN c.certificationid AS certificationid, c.name AS name, c.type AS type, c.status AS status, c.startdate AS startdate, "
				+ "c.timeperioddate AS timeperioddate, count(cr) AS requestcount, count(CASE WHEN " + OPEN + " THEN 1 END) AS opencount ORDER BY name",
				"certifications", "certification", params("id", personglobaluniqueid, "name", like(namelow)));
	}

	// ----------------------------------------------------------------------------------------------
	// quickfilter counts of the lists (persons, accounts, permissions)

	private XML quickfilter(String label, String scope, Map<String, Object> p) {
		return xml("MATCH (o:" + label + ") " + scope + " OPTIONAL MATCH (c:Certification {status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o) "
				+ "WITH o, collect(cr) AS crs RETURN count(o) AS total, "
				+ "count(CASE WHEN any(x IN crs WHERE x.status IN ['open','reset']) THEN 1 END) AS open, "
				+ "count(CASE WHEN size(crs) > 0 AND all(x IN crs WHERE x.status IN ['certified','declined']) THEN 1 END) AS certified, "
				+ "count(CASE WHEN size(crs) = 0 THEN 1 END) AS withoutcertification", "quickfilters", "quickfilter", p);
	}

	public XML getPersonRecertificationQuickfilterCount() {
		return quickfilter("Person", "", Map.of());
	}

	public XML getPersonManagerRecertificationQuickfilterCount(String managerglobaluniqueid) {
		return quickfilter("Person", "WHERE (:Person {globaluniqueid:$m})-[:IS_PERSONMANAGER]->(o)", params("m", managerglobaluniqueid));
	}

	public XML getAccountRecertificationQuickfilterCount() {
		return quickfilter("Account", "", Map.of());
	}

	public XML getAccountITAppManagerRecertificationQuickfilterCount(String managerglobaluniqueid) {
		return quickfilter("Account", "WHERE (:Person {globaluniqueid:$m})-[:IS_APPLICATIONRESPONSIBLE]->(:Application)-[:OWNS_ACCOUNT]->(o)", params("m", managerglobaluniqueid));
	}

	public XML getAccountResponsibleRecertCount(String responsibleglobaluniqueid) {
		return quickfilter("Account", "WHERE (:Person {globaluniqueid:$m})-[:IS_ACCOUNTRESPONSIBLE]->(o)", params("m", responsibleglobaluniqueid));
	}

	public XML getPermissionRecertificationQuickfilterCount() {
		return quickfilter("SecurityObject", "", Map.of());
	}

	public XML getPermissionITAppManagerRecertificationQuickfilterCount(String managerglobaluniqueid) {
		return quickfilter("SecurityObject", "WHERE (:Person {globaluniqueid:$m})-[:IS_APPLICATIONRESPONSIBLE]->(:Application)-[:OWNS_SECURITYOBJECT]->(o)", params("m", managerglobaluniqueid));
	}

	public XML getPermissionResponsibleRecertCount(String responsibleglobaluniqueid) {
		return quickfilter("SecurityObject", "WHERE (:Person {globaluniqueid:$m})-[:IS_SECURITYOBJECTRESPONSIBLE]->(o)", params("m", responsibleglobaluniqueid));
	}

	// ----------------------------------------------------------------------------------------------
	// certifications by scope

	private XML certifications(String scope, Map<String, Object> p) {
		return xml("MATCH (c:Certification) " + scope + " OPTIONAL MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) "
				+ "RETURN c.certificationid AS certificationid, c.name AS name, c.type AS type, c.status AS status, c.startdate AS startdate, "
				+ "c.timeperioddate AS timeperioddate, count(cr) AS requestcount, count(CASE WHEN " + OPEN + " THEN 1 END) AS opencount ORDER BY name",
				"certifications", "certification", p);
	}

	private static final String ON_TYPE = "WHERE c.type IN $types ";

	public XML getCertificationsForAllPersons() {
		return certifications(ON_TYPE, params("types", List.of("PERSONS", "EXCESSIVERIGHTS")));
	}

	public XML getCertificationsForPersonResponsible(String uid) {
		return certifications(ON_TYPE + "AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_PERSONMANAGER]->(:Person)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) }",
				params("types", List.of("PERSONS", "EXCESSIVERIGHTS"), "u", uid));
	}

	public XML getCertificationsForAllAccounts() {
		return certifications(ON_TYPE, params("types", List.of("ACCOUNTS")));
	}

	public XML getCertificationsForAccountITResponsible(String uid) {
		return certifications(ON_TYPE + "AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_APPLICATIONRESPONSIBLE]->(:Application)-[:OWNS_ACCOUNT]->(:Account)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) }",
				params("types", List.of("ACCOUNTS"), "u", uid));
	}

	public XML getCertificationsForAccountResponsible(String uid) {
		return certifications(ON_TYPE + "AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_ACCOUNTRESPONSIBLE]->(:Account)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) }",
				params("types", List.of("ACCOUNTS"), "u", uid));
	}

	public XML getCertificationsForAllPermissions() {
		return certifications(ON_TYPE, params("types", List.of("PERMISSIONS", "ROLEMODEL")));
	}

	public XML getCertificationsForPermissionITResponsible(String uid) {
		return certifications(ON_TYPE + "AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_APPLICATIONRESPONSIBLE]->(:Application)-[:OWNS_SECURITYOBJECT|OWNS_ROLE]->()-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) }",
				params("types", List.of("PERMISSIONS", "ROLEMODEL"), "u", uid));
	}

	public XML getCertificationsForPermissionResponsible(String uid) {
		return certifications(ON_TYPE + "AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_SECURITYOBJECTRESPONSIBLE|IS_ROLERESPONSIBLE]->()-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) }",
				params("types", List.of("PERMISSIONS", "ROLEMODEL"), "u", uid));
	}

	public XML getCertificationsForCertifierTask(String certifierglobaluniqueid) {
		return certifications("WHERE c.status = 'running' AND EXISTS { (:Person {globaluniqueid:$u})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c) WHERE " + OPEN + " }",
				params("u", certifierglobaluniqueid));
	}

	// ----------------------------------------------------------------------------------------------
	// requests of selected objects

	/**
	 * Certifications ("true") or else the requests of the selected objects, leaving out the certification
	 * certificationid and with a certification name filter.
	 */
	private XML selectedRequests(String[] selected, String certificationid, String certificationname, String certification) {
		return xml(REQUESTS + "WHERE o.globaluniqueid IN $selected AND ($cid IS NULL OR $cid = '' OR c.certificationid <> $cid) "
				+ "AND toLower(c.name) CONTAINS $cname " + ("true".equalsIgnoreCase(certification)
						? "RETURN DISTINCT c.certificationid AS certificationid, c.name AS certificationname, c.type AS certificationtype, c.status AS status ORDER BY certificationname"
						: "OPTIONAL MATCH (cert:Person)-[:IS_CERTIFIER]->(cr) RETURN " + REQUEST_COLUMNS
								+ ", collect(DISTINCT cert.globaluniqueid) AS certifier ORDER BY objectname, certificationname"),
				"certifications", "certification", params("selected", list(selected), "cid", certificationid, "cname", like(certificationname)));
	}

	public XML getCertificationsForSelectedPersons(String[] selected, String certificationid, String certificationname, String certification) {
		return selectedRequests(selected, certificationid, certificationname, certification);
	}

	public XML getCertificationsForSelectedAccounts(String[] selected, String certificationid, String certificationname, String certification) {
		return selectedRequests(selected, certificationid, certificationname, certification);
	}

	public XML getCertificationsForSelectedPermissions(String[] selected, String certificationid, String certificationname, String certification) {
		return selectedRequests(selected, certificationid, certificationname, certification);
	}

	/** Where-part for the open tasks of a certifier on selected objects. */
	private static final String TASKS = "MATCH (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {status:'running'}) "
			+ "MATCH (o)-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE " + OPEN + " AND o.globaluniqueid IN $selected "
			+ "AND coalesce(toFloat(o.criticality), 0.0) >= coalesce(toFloat($mincriticality), 0.0) ";
	private static final String TASK_FILTER = "AND toLower(c.name) CONTAINS $cname AND ($cid IS NULL OR $cid = '' OR c.certificationid = $cid) "
			+ "AND ($certification IS NULL OR $certification = '' OR toLower(" + NAME + ") CONTAINS toLower($certification)) ";

	public XML filterCertificationsForSelectedTasksCount(String certifierglobaluniqueid, String[] selected, String minCriticality) {
		return xml(TASKS + "RETURN count(DISTINCT cr) AS taskcount", "taskcounts", "taskcount",
				params("certifier", certifierglobaluniqueid, "selected", list(selected), "mincriticality", minCriticality));
	}

	public XML filterCertificationsForSelectedTasksCount(String certifierglobaluniqueid, String[] selected, String certificationname, String certification,
			String certificationid, String minCriticality) {
		return xml(TASKS + TASK_FILTER + "RETURN count(DISTINCT cr) AS taskcountfilter", "taskcounts", "taskcountfilter",
				params("certifier", certifierglobaluniqueid, "selected", list(selected), "mincriticality", minCriticality, "cname", like(certificationname),
						"cid", certificationid, "certification", certification));
	}

	public XML filterCertificationsForSelectedTasks(String certifierglobaluniqueid, String[] selected, String certificationname, String certification,
			String certificationid, String minCriticality) {
		return xml(TASKS + TASK_FILTER + "RETURN " + REQUEST_COLUMNS + " ORDER BY timeperioddate, objectname", "tasks", "task",
				params("certifier", certifierglobaluniqueid, "selected", list(selected), "mincriticality", minCriticality, "cname", like(certificationname),
						"cid", certificationid, "certification", certification));
	}

	/** Checks the pipe-separated label list sent by the pages (e.g. "Person|Account"). */
	private static String labels(String objectlabel) {
		if (objectlabel == null || !objectlabel.matches("[A-Za-z]+(\\|[A-Za-z]+)*")) {
			throw new IllegalArgumentException("invalid object label: " + objectlabel);
		}
		return objectlabel;
	}

	public XML getOpenRequestsForCertification(String[] selected, String objectlabel, String certificationid, String currentuserglobaluniqueid, Boolean onlyCertifier) {
		return xml("MATCH (c:Certification {certificationid:$cid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o:" + labels(objectlabel) + ") "
				+ "WHERE " + OPEN + " AND (size($selected) = 0 OR o.globaluniqueid IN $selected) "
				+ "AND (NOT $onlycertifier OR (:Person {globaluniqueid:$user})-[:IS_CERTIFIER]->(cr)) "
				+ "OPTIONAL MATCH (cert:Person)-[:IS_CERTIFIER]->(cr) RETURN " + REQUEST_COLUMNS
				+ ", collect(DISTINCT cert.globaluniqueid) AS certifier ORDER BY objectname",
				"requests", "request", params("cid", certificationid, "selected", list(selected), "onlycertifier", Boolean.TRUE.equals(onlyCertifier), "user", currentuserglobaluniqueid));
	}

	public XML getOpenRequestsByObjectForCertification(String[] selected, String objectlabel, String certificationid) {
		return xml("MATCH (c:Certification {certificationid:$cid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o:" + labels(objectlabel) + ") "
				+ "WHERE " + OPEN + " AND o.globaluniqueid IN $selected RETURN o.globaluniqueid AS object_globaluniqueid, " + NAME + " AS objectname, "
				+ "collect(cr.certificationrequestid) AS certificationrequestid ORDER BY objectname",
				"objects", "object", params("cid", certificationid, "selected", list(selected)));
	}

	public XML getOpenRequestsByObjectForCertification(String certifierglobaluniqueid, String[] selected, String objectlabel, String certificationid) {
		return xml("MATCH (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:$cid}) "
				+ "MATCH (o:" + labels(objectlabel) + ")-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE " + OPEN + " AND o.globaluniqueid IN $selected "
				+ "RETURN o.globaluniqueid AS object_globaluniqueid, " + NAME + " AS objectname, collect(cr.certificationrequestid) AS certificationrequestid ORDER BY objectname",
				"objects", "object", params("certifier", certifierglobaluniqueid, "cid", certificationid, "selected", list(selected)));
	}

	public XML getCertificationTasksForCertification(String[] selected, String certificationid) {
		return xml(REQUESTS + "WHERE c.certificationid = $cid AND cr.certificationrequestid IN $selected "
				+ "OPTIONAL MATCH (cert:Person)-[r:IS_CERTIFIER]->(cr) RETURN " + REQUEST_COLUMNS
				+ ", collect(DISTINCT {globaluniqueid: cert.globaluniqueid, status: r.status}) AS certifier ORDER BY objectname",
				"tasks", "task", params("cid", certificationid, "selected", list(selected)));
	}

	/** Type (PERSONS, ACCOUNTS, ...) of the certification that owns the request, null when unknown. */
	public String getCertificationRequestKind(String certificationrequestid) {
		try {
			return db.getString("MATCH (c:Certification)-[:OWNS_CERTIFICATIONREQUEST]->(:CertificationRequest {certificationrequestid:$id}) RETURN c.type AS kind",
					"kind", params("id", certificationrequestid));
		} catch (GraphException e) {
			log.error("getCertificationRequestKind()...", e);
			return null;
		}
	}

	public XML getCertificationListHeaderInfos(String certificationid, String objectid, String objectlabel, String targetlabel) {
		return xml("MATCH (c:Certification {certificationid:$cid}) OPTIONAL MATCH (o:" + labels(objectlabel) + " {globaluniqueid:$oid}) "
				+ "OPTIONAL MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(o) "
				+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(t:" + labels(targetlabel) + ") WHERE t <> o "
				+ "RETURN c.certificationid AS certificationid, c.name AS certificationname, c.type AS certificationtype, c.status AS certificationstatus, "
				+ "c.timeperioddate AS timeperioddate, o.globaluniqueid AS object_globaluniqueid, " + NAME + " AS objectname, "
				+ "count(DISTINCT t) AS targetcount, count(DISTINCT CASE WHEN " + OPEN + " THEN cr END) AS opencount",
				"headerinfos", "headerinfo", params("cid", certificationid, "oid", objectid));
	}

	/** One request with its object, targets and certifiers, for the certifier working through a list. */
	public XML getCertificationRequestDetails(String certifierglobaluniqueid, String certificationrequestid, String objectlabel) {
		return xml(REQUESTS + "WHERE cr.certificationrequestid = $crid AND o:" + labels(objectlabel) + " "
				+ "OPTIONAL MATCH (cert:Person)-[r:IS_CERTIFIER]->(cr) "
				+ "RETURN " + REQUEST_COLUMNS + ", cr.comment AS comment, collect(DISTINCT cert.globaluniqueid) AS certifier, "
				+ "any(x IN collect(cert.globaluniqueid) WHERE x = $certifier) AS iscertifier",
				"requests", "request", params("crid", certificationrequestid, "certifier", certifierglobaluniqueid));
	}

	public XML getCertificationRequestDetailsByObject(String certifierglobaluniqueid, String certificationid, String objectid, String objectlabel) {
		return xml("MATCH (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:$cid}) "
				+ "MATCH (o:" + labels(objectlabel) + " {globaluniqueid:$oid})-[:HAS_CERTIFICATIONREQUEST]->(cr) "
				+ "OPTIONAL MATCH (t)-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE t <> o "
				+ "RETURN " + REQUEST_COLUMNS + ", cr.comment AS comment, t.globaluniqueid AS target_globaluniqueid, "
				+ "coalesce(t.name, t.givenname + ' ' + t.surname) AS targetname, labels(t)[0] AS targetlabel ORDER BY targetname",
				"requests", "request", params("certifier", certifierglobaluniqueid, "cid", certificationid, "oid", objectid));
	}

	// ----------------------------------------------------------------------------------------------
	// requests of one object in one certification, listed by their other (target) object

	private static final String BY_OBJECT = "MATCH (c:Certification {certificationid:$cid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)";

	private String byObject(String objectlabel, String targetlabel, String objectfilter) {
		return BY_OBJECT + "<-[:HAS_CERTIFICATIONREQUEST]-(o:" + labels(objectlabel) + ") WHERE " + objectfilter + " "
				+ "MATCH (t:" + labels(targetlabel) + ")-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE t <> o "
				+ "AND coalesce(toFloat(t.criticality), 0.0) >= coalesce(toFloat($mincriticality), 0.0) "
				+ "AND ($view IS NULL OR $view <> 'certifier' OR (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr)) ";
	}

	private static final String TARGET_FILTER = "AND toLower(coalesce(t.name, '')) CONTAINS $name AND toLower(coalesce(t.description, '')) CONTAINS $description "
			+ "AND ($application IS NULL OR $application = '' OR EXISTS { (a:Application)-[]->(t) WHERE a.name = $application }) "
			+ "AND ($type IS NULL OR $type = '' OR t.type = $type) AND ($status IS NULL OR $status = '' OR cr.status = $status) "
			+ "AND ($certification IS NULL OR $certification = '' OR c.name = $certification) ";

	private static final String TARGET_COLUMNS = "cr.certificationrequestid AS certificationrequestid, cr.status AS status, cr.comment AS comment, "
			+ "cr.timeperioddate AS timeperioddate, t.globaluniqueid AS target_globaluniqueid, coalesce(t.name, t.givenname + ' ' + t.surname) AS targetname, "
			+ "t.description AS description, t.type AS type, t.criticality AS criticality, c.name AS certificationname";

	public XML filterRequestsByObjectAndCertificationCount(String certificationid, String objectid, String objectlabel, String targetlabel, String minCriticality,
			String view, String certifierglobaluniqueid) {
		return xml(byObject(objectlabel, targetlabel, "o.globaluniqueid = $oid") + "RETURN count(DISTINCT cr) AS requestcount", "requestcounts", "requestcount",
				params("cid", certificationid, "oid", objectid, "mincriticality", minCriticality, "view", view, "certifier", certifierglobaluniqueid));
	}

	private Map<String, Object> targetParams(String certificationid, Object objects, String name, String description, String application, String type,
			String status, String certification, String minCriticality, String view, String certifierglobaluniqueid) {
		return params("cid", certificationid, "oid", objects, "name", like(name), "description", like(description), "application", application, "type", type,
				"status", status, "certification", certification, "mincriticality", minCriticality, "view", view, "certifier", certifierglobaluniqueid);
	}

	public XML filterRequestsByObjectAndCertificationCount(String certificationid, String objectid, String objectlabel, String targetlabel, String name,
			String description, String application, String type, String status, String certification, String minCriticality, String view, String certifierglobaluniqueid) {
		return xml(byObject(objectlabel, targetlabel, "o.globaluniqueid = $oid") + TARGET_FILTER + "RETURN count(DISTINCT cr) AS requestcountfilter",
				"requestcounts", "requestcountfilter",
				targetParams(certificationid, objectid, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid));
	}

	public XML filterRequestsByObjectAndCertification(String certificationid, String objectid, String objectlabel, String targetlabel, String name,
			String description, String application, String type, String status, String certification, String minCriticality, String view, String certifierglobaluniqueid) {
		return xml(byObject(objectlabel, targetlabel, "o.globaluniqueid = $oid") + TARGET_FILTER + "RETURN DISTINCT " + TARGET_COLUMNS + " ORDER BY targetname",
				"requests", "request",
				targetParams(certificationid, objectid, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid));
	}

	/** Role model requests: the roles are the certified objects themselves (target = role). */
	private static final String ROLEMODEL = BY_OBJECT + "<-[:HAS_CERTIFICATIONREQUEST]-(t:Role) WHERE %s "
			+ "AND coalesce(toFloat(t.criticality), 0.0) >= coalesce(toFloat($mincriticality), 0.0) "
			+ "AND ($view IS NULL OR $view <> 'certifier' OR (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr)) ";

	public XML filterRolemodelRequestsByObjectCount(String certificationid, String objectid, String minCriticality, String view, String certifierglobaluniqueid) {
		return xml(String.format(ROLEMODEL, "t.globaluniqueid = $oid") + "RETURN count(DISTINCT cr) AS requestcount", "requestcounts", "requestcount",
				params("cid", certificationid, "oid", objectid, "mincriticality", minCriticality, "view", view, "certifier", certifierglobaluniqueid));
	}

	public XML filterRolemodelRequestsByObjectCount(String certificationid, String objectid, String name, String description, String application,
			String certification, String minCriticality, String view, String certifierglobaluniqueid) {
		return xml(String.format(ROLEMODEL, "t.globaluniqueid = $oid") + TARGET_FILTER + "RETURN count(DISTINCT cr) AS requestcountfilter", "requestcounts",
				"requestcountfilter", targetParams(certificationid, objectid, name, description, application, null, null, certification, minCriticality, view,
						certifierglobaluniqueid));
	}

	/** selectedroles is a Cypher list of quoted role ids as the page builds it, e.g. ['r1','r2']. */
	public XML filterRolemodelRequestsByObject(String certificationid, String selectedroles, String name, String description, String application,
			String certification, String minCriticality, String view, String certifierglobaluniqueid) {
		List<String> roles = List.of(selectedroles == null ? new String[0]
				: selectedroles.replaceAll("^\\[|\\]$", "").split(",")).stream().map(s -> s.trim().replaceAll("^'|'$", "").replace("\\'", "'").replace("\\\\", "\\"))
				.filter(s -> !s.isEmpty()).toList();
		return xml(String.format(ROLEMODEL, "t.globaluniqueid IN $oid") + TARGET_FILTER + "RETURN DISTINCT " + TARGET_COLUMNS + " ORDER BY targetname",
				"requests", "request", targetParams(certificationid, roles, name, description, application, null, null, certification, minCriticality, view,
						certifierglobaluniqueid));
	}

	// ----------------------------------------------------------------------------------------------
	// tasks of a certifier for one object

	private static final String OBJECT_TASKS = "MATCH (:Person {globaluniqueid:$certifier})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {status:'running'}) "
			+ "MATCH (o {globaluniqueid:$oid})-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE " + OPEN + " ";

	public XML filterTasksForObjectCount(String certifierglobaluniqueid, String objectid, String objectlabel) {
		return xml(OBJECT_TASKS + "AND o:" + labels(objectlabel) + " RETURN count(DISTINCT cr) AS taskcount", "taskcounts", "taskcount",
				params("certifier", certifierglobaluniqueid, "oid", objectid));
	}

	private static final String OBJECT_TASK_FILTER = "OPTIONAL MATCH (t)-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE t <> o WITH c, cr, o, t "
			+ "WHERE toLower(coalesce(t.name, t.givenname + ' ' + t.surname, '')) CONTAINS $name AND ($cid IS NULL OR $cid = '' OR c.certificationid = $cid) "
			+ "AND ($certification IS NULL OR $certification = '' OR c.name = $certification) ";

	public XML filterTasksForObjectCount(String certifierglobaluniqueid, String objectid, String objectlabel, String objectname, String certificationid,
			String certification) {
		return xml(OBJECT_TASKS + "AND o:" + labels(objectlabel) + " " + OBJECT_TASK_FILTER + "RETURN count(DISTINCT cr) AS taskcountfilter", "taskcounts",
				"taskcountfilter", params("certifier", certifierglobaluniqueid, "oid", objectid, "name", like(objectname), "cid", certificationid, "certification", certification));
	}

	public XML filterTasksForObject(String certifierglobaluniqueid, String objectid, String objectlabel, String objectname, String certificationid,
			String certification) {
		return xml(OBJECT_TASKS + "AND o:" + labels(objectlabel) + " " + OBJECT_TASK_FILTER + "RETURN DISTINCT " + REQUEST_COLUMNS
				+ ", t.globaluniqueid AS target_globaluniqueid, coalesce(t.name, t.givenname + ' ' + t.surname) AS targetname ORDER BY targetname",
				"tasks", "task", params("certifier", certifierglobaluniqueid, "oid", objectid, "name", like(objectname), "cid", certificationid, "certification", certification));
	}

	// ----------------------------------------------------------------------------------------------
	// status of one object / person in one certification

	private XML objectStatus(String globaluniqueid, String certificationid) {
		return xml(REQUESTS + "WHERE o.globaluniqueid = $id AND ($cid IS NULL OR $cid = '' OR c.certificationid = $cid) "
				+ "OPTIONAL MATCH (cert:Person)-[:IS_CERTIFIER]->(cr) OPTIONAL MATCH (t)-[:HAS_CERTIFICATIONREQUEST]->(cr) WHERE t <> o "
				+ "RETURN " + REQUEST_COLUMNS + ", cr.comment AS comment, cr.marktimestamp AS marktimestamp, "
				+ "collect(DISTINCT cert.globaluniqueid) AS certifier, collect(DISTINCT coalesce(t.name, t.globaluniqueid)) AS target ORDER BY certificationname",
				"certificationstatus", "request", params("id", globaluniqueid, "cid", certificationid));
	}

	public XML getCertificationStatusForPersonDetails(String globaluniqueid, String certificationid) {
		return objectStatus(globaluniqueid, certificationid);
	}

	public XML getCertificationStatusForAccountDetails(String globaluniqueid, String certificationid) {
		return objectStatus(globaluniqueid, certificationid);
	}

	public XML getCertificationStatusForPermissionDetails(String globaluniqueid, String certificationid) {
		return objectStatus(globaluniqueid, certificationid);
	}

	/** Requests the person is certifier of. */
	public XML getToCertifyStatusForPerson(String globaluniqueid, String certificationid) {
		return xml(REQUESTS + "WHERE (:Person {globaluniqueid:$id})-[:IS_CERTIFIER]->(cr) AND ($cid IS NULL OR $cid = '' OR c.certificationid = $cid) "
				+ "RETURN " + REQUEST_COLUMNS + " ORDER BY timeperioddate, objectname", "tocertify", "request", params("id", globaluniqueid, "cid", certificationid));
	}

	/** Certifications the person is responsible for, with the state of their requests. */
	public XML getRecertificationResponsibilitiesForPerson(String globaluniqueid, String certificationid) {
		return xml("MATCH (:Person {globaluniqueid:$id})-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification) WHERE ($cid IS NULL OR $cid = '' OR c.certificationid = $cid) "
				+ "OPTIONAL MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) RETURN c.certificationid AS certificationid, c.name AS name, "
				+ "c.status AS status, c.type AS type, count(cr) AS requestcount, count(CASE WHEN " + OPEN + " THEN 1 END) AS opencount, "
				+ "count(CASE WHEN cr.status = 'certified' THEN 1 END) AS certifiedcount, count(CASE WHEN cr.status = 'declined' THEN 1 END) AS declinedcount ORDER BY name",
				"responsibilities", "certification", params("id", globaluniqueid, "cid", certificationid));
	}

	// ----------------------------------------------------------------------------------------------
	// statistics for the dashboards

	/** Requests marked per day and status during the last duration days. */
	public XML getCertifierHistory(String duration) {
		int days;
		try {
			days = Integer.parseInt(duration);
		} catch (NumberFormatException e) {
			days = 30;
		}
		return xml("MATCH (cr:CertificationRequest) WHERE cr.marktimestamp IS NOT NULL AND date(substring(cr.marktimestamp, 0, 10)) >= date() - duration({days:$days}) "
				+ "RETURN substring(cr.marktimestamp, 0, 10) AS day, cr.status AS status, count(*) AS count ORDER BY day, status",
				"certifierhistory", "entry", params("days", days));
	}

	/** The running certifications with the most open requests. */
	public XML getCurrentRequestsStatistics(int limit) {
		return xml("MATCH (c:Certification {status:'running'}) OPTIONAL MATCH (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) "
				+ "WITH c, count(cr) AS total, count(CASE WHEN " + OPEN + " THEN 1 END) AS open, "
				+ "count(CASE WHEN cr.status = 'certified' THEN 1 END) AS certified, count(CASE WHEN cr.status = 'declined' THEN 1 END) AS declined "
				+ "RETURN c.certificationid AS certificationid, c.name AS name, c.timeperioddate AS timeperioddate, total, open, certified, declined "
				+ "ORDER BY open DESC, name LIMIT $limit", "requeststatistics", "certification", params("limit", limit));
	}

	/** The certifiers with the most open requests. */
	public XML getCertifierStatistics(int limit) {
		return xml("MATCH (p:Person)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {status:'running'}) "
				+ "WITH p, count(cr) AS total, count(CASE WHEN " + OPEN + " THEN 1 END) AS open "
				+ "RETURN p.globaluniqueid AS globaluniqueid, p.givenname + ' ' + p.surname AS name, total, open ORDER BY open DESC, name LIMIT $limit",
				"certifierstatistics", "certifier", params("limit", limit));
	}
}
