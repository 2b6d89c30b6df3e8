// Stands in for the system plugin's DACAction: the actions of a session on the system database --
// connected systems (:System {systemid}), persons, policy and report packages, history categories,
// policy and report summaries -- and the data helpers of the core. Extensions extend it.
package de.melvinia.plugin.daccord;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

public class DACAction {

	private static final Logger log = LogManager.getLogger(DACAction.class);

	protected DACSession dacsession;

	public DACAction(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	protected Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	protected static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	protected XML xml(String statement, String root, String node, Map<String, Object> params) {
		try {
			return db().getXML(statement, root, node, params);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			return new XML(root);
		}
	}

	protected Boolean run(String statement, Map<String, Object> params) {
		try {
			db().execute(statement, params);
			return true;
		} catch (Exception e) {
			log.error("run()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	private long count(String statement, Map<String, Object> params) {
		try {
			String count = db().getString(statement, "count", params);
			return count == null ? 0 : Long.parseLong(count);
		} catch (Exception e) {
			log.error("count()...[ERROR]: " + e.getMessage());
			return 0;
		}
	}

	/* ---------------------------------------------------------------- data helpers */

	public DACSystemDataHelper getDACSystemDataHelper() {
		return new DACSystemDataHelper(dacsession);
	}

	public DACSystemDataHelper getSystemhelper() {
		return getDACSystemDataHelper();
	}

	public DACHistoryDataHelper getHistoryDataHelper() {
		return new DACHistoryDataHelper(dacsession);
	}

	public DACPolicyDataHelper getPolicyhelper() {
		return new DACPolicyDataHelper(dacsession);
	}

	public DACPersonDataHelper getDACPersonDataHelper() {
		return new DACPersonDataHelper(dacsession);
	}

	public DACPersonDataHelper getPersonhelper() {
		return getDACPersonDataHelper();
	}

	public DACPolicypackageDataHelper getPolicypackagehelper() {
		return new DACPolicypackageDataHelper(dacsession);
	}

	/**
	 * the rows of match (which binds alias) narrowed by the box's criteria (labels to aliases), one page of the box sorted by
	 * its sort field, as <root><page><count/><page/><pagesize/></page><node>..</node>..</root>; count is all matching rows
	 */
	XML filter(String match, Map<String, String> aliases, ParameterBox box, String columns, String alias, String root, String node,
			Map<String, Object> values) {
		QueryParameters qp = new QueryParameters();
		String where = box.where(aliases, qp);
		if (!where.isEmpty()) match = match + " WITH * " + where;
		Map<String, Object> p = qp.getQueryParameters();
		p.putAll(values);
		XML xml = new XML(root);
		XML page = new XML("page");
		String count = box.getNodecount();
		if (count == null || count.isEmpty()) count = String.valueOf(count(match + " RETURN count(*) AS count", p));
		page.appendNode("count", count);
		page.appendNode("page", String.valueOf(box.getPage()));
		page.appendNode("pagesize", String.valueOf(box.getPagesize()));
		xml.appendXML(page);
		String paging = "";
		if (box.getPagesize() > 0) {
			p.put("skip", (long) (box.getPage() - 1) * box.getPagesize());
			p.put("limit", (long) box.getPagesize());
			paging = " SKIP $skip LIMIT $limit";
		}
		XML rows = xml(match + " RETURN " + columns + box.orderBy(alias) + paging, root, node, p);
		rows.getElementStream().forEach(e -> xml.appendXML(new XML(e)));
		return xml;
	}

	/* ---------------------------------------------------------------- systems */

	private static final String SYSTEM_COLUMNS = "RETURN s.systemid AS systemid, s.name AS name, s.description AS description, "
			+ "s.systemtypeid AS systemtypeid, s.integrationpackageid AS integrationpackageid ORDER BY systemid";

	public XML createSystem(String systemid, String labels, String name, String systemtypeid, String integrationpackageid, DACParameters dacparameters) {
		return createSystem(systemid, labels, name, null, systemtypeid, integrationpackageid, dacparameters, null, null, null, null);
	}

	public XML createSystem(String systemid, String labels, String name, String systemtypeid, String integrationpackageid, DACParameters dacparameters,
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		return createSystem(systemid, labels, name, null, systemtypeid, integrationpackageid, dacparameters, actioninitiatoruniqueid,
				actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
	}

	/** creates a system with the labels (e.g. "System:Application"); systemid null: the next free number */
	public XML createSystem(String systemid, String labels, String name, String description, String systemtypeid, String integrationpackageid,
			DACParameters dacparameters, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (dacparameters != null) values.putAll(dacparameters.map());
		values.put("name", name);
		values.put("namelow", name == null ? null : name.toLowerCase());
		values.put("description", description);
		values.put("systemtypeid", systemtypeid);
		if (integrationpackageid != null && !integrationpackageid.isEmpty()) values.put("integrationpackageid", integrationpackageid);
		values.put("createdby", actioninitiatorname);
		values.put("createdbyuniqueid", actioninitiatoruniqueid);
		values.put("createdbyuniqueidpropertyname", actioninitiatoruniqueidpropertyname);
		values.put("createdbyobjecttype", actioninitiatorobjecttype);
		String label = labels == null ? "System" : labels.matches("(.*:)?System(:.*)?") ? labels : "System:" + labels;
		return xml("OPTIONAL MATCH (o:System) WITH coalesce($systemid, toString(coalesce(max(toInteger(o.systemid)), 0) + 1)) AS id "
				+ "CREATE (s" + DACSystemDataHelper.labels(label) + ") SET s += $values, s.systemid = id " + SYSTEM_COLUMNS,
				"systems", "system", params("systemid", systemid, "values", values));
	}

	/** the systems (null filters are left out) */
	public XML getSystem(String systemid, String systemtypeid, String name) {
		return xml("MATCH (s:System) WHERE ($systemid IS NULL OR s.systemid = $systemid) AND ($systemtypeid IS NULL OR s.systemtypeid = $systemtypeid) "
				+ "AND ($name IS NULL OR s.name = $name) " + SYSTEM_COLUMNS, "systems", "system",
				params("systemid", systemid, "systemtypeid", systemtypeid, "name", name));
	}

	/** the number of nodes with these labels (e.g. "System:Application") */
	public Integer countSystems(String labels) {
		return (int) count("MATCH (s" + DACSystemDataHelper.labels(labels) + ") RETURN count(s) AS count", params());
	}

	public Boolean modifySystem(String systemid, String name, String description) {
		return run("MATCH (s:System {systemid:$systemid}) SET s.name = $name, s.namelow = toLower($name), s.description = $description",
				params("systemid", systemid, "name", name, "description", description));
	}

	/** deletes what the system owns (accounts, security objects, collectors), and its history when deleteHistory is "true" */
	public Boolean deleteSystemData(String systemid, String deleteHistory) {
		boolean success = run("MATCH (:System {systemid:$systemid})-[:OWNS_ACCOUNT|OWNS_SECURITYOBJECT|HAS_COLLECTOR]->(n) DETACH DELETE n",
				params("systemid", systemid));
		if ("true".equalsIgnoreCase(deleteHistory)) success &= deleteHistoryData(systemid);
		return success;
	}

	public Boolean deleteSystemData(String systemid) {
		return deleteSystemData(systemid, null);
	}

	public Boolean deleteSystem(String systemid, String deleteHistory, String actioninitiatoruniqueid, String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("deleteSystem()...system " + systemid + " deleted by " + actioninitiatorobjecttype + " " + actioninitiatorname);
		return deleteSystemData(systemid, deleteHistory) && run("MATCH (s:System {systemid:$systemid}) DETACH DELETE s", params("systemid", systemid));
	}

	public Boolean deleteSystem(String systemid) {
		return deleteSystem(systemid, null, null, null, null, null);
	}

	/** deletes the system's history events */
	public Boolean deleteHistoryData(String systemid) {
		return run("MATCH (e) WHERE e.systemid = $systemid AND e.eventuniqueid IS NOT NULL DETACH DELETE e", params("systemid", systemid));
	}

	/** the system as XML file (root system, one child per property, its labels in <labels>), as read by DACSystemDataHelper.importFromExport */
	public Datafile exportSystem(String systemid) {
		XML rows = xml("MATCH (s:System {systemid:$systemid}) UNWIND keys(s) AS k RETURN k AS name, toString(s[k]) AS value, "
				+ "reduce(l = '', x IN labels(s) | l + CASE WHEN l = '' THEN '' ELSE ':' END + x) AS labels", "rows", "row", params("systemid", systemid));
		if (!rows.hasNodes()) return null;
		XML system = new XML("system");
		system.appendNode("labels", rows.getFirstChild().getValue("labels"));
		rows.getElementStream().forEach(e -> system.appendNode(new XML(e).getValue("name"), new XML(e).getValue("value")));
		return new Datafile(system.toString().getBytes(StandardCharsets.UTF_8), "system_" + systemid + ".xml");
	}

	/** asks the collector engine to run every collector of the system */
	public Boolean collectSystem(String systemid) {
		XML collectors = xml("MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(c:Collector) RETURN c.collectorid AS collectorid",
				"collectors", "collector", params("systemid", systemid));
		DACCollectorEngine engine = new DACCollectorEngine(dacsession, "1", null);
		boolean success = collectors.hasNodes();
		for (XML c : collectors.findNodes("collector")) success &= engine.startCollector(c.getValue("collectorid"));
		return success;
	}

	/** the collectors of the system with their last run */
	public XML getSystemCollectorStatistics(String systemid) {
		return xml("MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(c:Collector) RETURN c.collectorid AS collectorid, c.name AS name, "
				+ "c.state AS state, c.laststarttime AS laststarttime, c.lastendtime AS lastendtime, c.lastcountadd AS lastcountadd, "
				+ "c.lastcountmodify AS lastcountmodify, c.lastcountdelete AS lastcountdelete, c.lastcounttotal AS lastcounttotal ORDER BY collectorid",
				"collectorstatistics", "collectorstatistic", params("systemid", systemid));
	}

	/* ---------------------------------------------------------------- persons */

	private static final String PERSON_MATCH = "MATCH (p:Person) WHERE p.uniqueid = $id OR p.globaluniqueid = $id ";

	public XML getPersonDetails(String uniqueid) {
		return xml(PERSON_MATCH + "OPTIONAL MATCH (m:Person)-[:IS_PERSONMANAGER]->(p) RETURN p.globaluniqueid AS globaluniqueid, p.uniqueid AS uniqueid, "
				+ "p.surname AS surname, p.givenname AS givenname, p.mail AS mail, m.globaluniqueid AS managerglobaluniqueid, "
				+ "m.surname AS managersurname, m.givenname AS managergivenname LIMIT 1", "persons", "person", params("id", uniqueid));
	}

	/** the person with its accounts */
	public XML getPersonAllDetails(String globaluniqueid) {
		XML xml = getPersonDetails(globaluniqueid);
		xml.appendXML(xml(PERSON_MATCH + "MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(s:System) RETURN a.globaluniqueid AS globaluniqueid, "
				+ "a.name AS name, s.systemid AS systemid, s.name AS systemname ORDER BY systemname, name", "accounts", "account", params("id", globaluniqueid)));
		return xml;
	}

	public XML getPersonAttributes(String uniqueid) {
		return xml(PERSON_MATCH + "UNWIND keys(p) AS k RETURN k AS name, toString(p[k]) AS value ORDER BY name", "attributes", "attribute",
				params("id", uniqueid));
	}

	public XML getPersonStatistics(String uniqueid) {
		return xml(PERSON_MATCH + "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account) OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so:SecurityObject) "
				+ "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role) RETURN count(DISTINCT a) AS accounts, count(DISTINCT so) AS permissions, count(DISTINCT r) AS roles",
				"statistics", "statistic", params("id", uniqueid));
	}

	/** the persons below the manager (relation IS_<TYPE>, e.g. personmanager) */
	public XML getPersonTree(String managerid, String relationtype) {
		String type = "IS_" + relationtype.replaceAll("[^A-Za-z0-9_]", "").toUpperCase();
		return xml("MATCH (m:Person) WHERE m.uniqueid = $id OR m.globaluniqueid = $id MATCH (m)-[:" + type + "]->(p:Person) "
				+ "OPTIONAL MATCH (p)-[:" + type + "]->(c:Person) RETURN p.globaluniqueid AS globaluniqueid, p.uniqueid AS uniqueid, p.surname AS surname, "
				+ "p.givenname AS givenname, count(c) AS children ORDER BY surname, givenname", "persons", "person", params("id", managerid));
	}

	public XML getEveryPersonCount() {
		XML xml = new XML("persons");
		xml.appendNode("count", String.valueOf(count("MATCH (p:Person) RETURN count(p) AS count", params())));
		return xml;
	}

	public XML getEveryAssignedPersonCount(String managerid) {
		XML xml = new XML("assignedpersons");
		xml.appendNode("count", String.valueOf(count("MATCH (m:Person)-[:IS_PERSONMANAGER]->(p:Person) WHERE m.uniqueid = $id OR m.globaluniqueid = $id "
				+ "RETURN count(DISTINCT p) AS count", params("id", managerid))));
		return xml;
	}

	/* ---------------------------------------------------------------- history categories */

	/** the categories of the next level below the given ones (the first empty level) of the history events */
	public XML getHistoryCategories(String languagecode, String level0, String level1, String level2, String level3) {
		String[] levels = { level0, level1, level2, level3 };
		int next = 0;
		while (next < 4 && levels[next] != null && !levels[next].isEmpty()) next++;
		return categories(levels, Math.min(next, 4));
	}

	public XML getHistoryCategoriesLevel4(String languagecode, String level0, String level1, String level2, String level3) {
		return categories(new String[] { level0, level1, level2, level3 }, 4);
	}

	private XML categories(String[] levels, int level) {
		StringBuilder w = new StringBuilder("WHERE e.eventuniqueid IS NOT NULL");
		Map<String, Object> p = params();
		for (int i = 0; i < level; i++) {
			if (levels[i] != null && !levels[i].isEmpty()) {
				w.append(" AND e.historycategorylevel" + i + " = $l" + i);
				p.put("l" + i, levels[i]);
			}
		}
		return xml("MATCH (e) " + w + " AND e.historycategorylevel" + level + " IS NOT NULL RETURN DISTINCT e.historycategorylevel" + level
				+ " AS category ORDER BY category", "historycategories", "historycategory", p);
	}

	/* ---------------------------------------------------------------- policy and report packages */

	private DACPackages policypackages() {
		return new DACPackages(dacsession, "Policypackage", "policypackage", "Policy", "policy", "1");
	}

	private DACPackages reportpackages() {
		return new DACPackages(dacsession, "Reportpackage", "reportpackage", "Report", "report", "1");
	}

	public XML getPolicypackageDefinition(String importdirectory, String category, String name) {
		return policypackages().definition(importdirectory, category, name);
	}

	public XML createPolicypackage(String importdirectory, String category, String name) {
		return policypackages().create(importdirectory, category, name);
	}

	public Boolean updatePolicypackage(String importdirectory, String category, String name) {
		return policypackages().update(importdirectory, category, name);
	}

	public Boolean deletePolicypackage(String policypackageid) {
		return policypackages().delete(policypackageid);
	}

	public XML getPolicypackages(String importdirectory, String policypackageid, String category, String name) {
		return getPolicypackages(importdirectory, policypackageid, category, name, null, null);
	}

	public XML getPolicypackages(String importdirectory, String policypackageid, String category, String name, String type) {
		return getPolicypackages(importdirectory, policypackageid, category, name, type, null);
	}

	public XML getPolicypackages(String importdirectory, String policypackageid, String category, String name, String type, String integrationpackageid) {
		return policypackages().installedWithUpdates(importdirectory, policypackageid, category, name, type, integrationpackageid);
	}

	public XML getPolicypackage(String policypackageid, String category, String name) {
		return getPolicypackage(policypackageid, category, name, null, null);
	}

	public XML getPolicypackage(String policypackageid, String category, String name, String type) {
		return getPolicypackage(policypackageid, category, name, type, null);
	}

	public XML getPolicypackage(String policypackageid, String category, String name, String type, String integrationpackageid) {
		return policypackages().installed(policypackageid, category, name, type, integrationpackageid);
	}

	public XML getInstallablePolicypackages(List<String> importdirectories, String category) {
		return getInstallablePolicypackages(importdirectories, category, null, null);
	}

	public XML getInstallablePolicypackages(List<String> importdirectories, String category, String name, String type) {
		return policypackages().installable(importdirectories, category, name, type);
	}

	public XML getReportpackageDefinition(String importdirectory, String category, String name) {
		return reportpackages().definition(importdirectory, category, name);
	}

	public XML createReportpackage(String importdirectory, String category, String name) {
		return reportpackages().create(importdirectory, category, name);
	}

	public Boolean updateReportpackage(String importdirectory, String category, String name) {
		return reportpackages().update(importdirectory, category, name);
	}

	public Boolean deleteReportpackage(String reportpackageid) {
		return reportpackages().delete(reportpackageid);
	}

	public XML getReportpackages(String importdirectory, String reportpackageid, String category, String name, String type) {
		return getReportpackages(importdirectory, reportpackageid, category, name, type, null);
	}

	public XML getReportpackages(String importdirectory, String reportpackageid, String category, String name, String type, String integrationpackageid) {
		return reportpackages().installedWithUpdates(importdirectory, reportpackageid, category, name, type, integrationpackageid);
	}

	public XML getReportpackage(String reportpackageid, String category, String name, String type) {
		return reportpackages().installed(reportpackageid, category, name, type, null);
	}

	public XML getInstallableReportpackages(List<String> importdirectories, String category, String name, String type) {
		return reportpackages().installable(importdirectories, category, name, type);
	}

	/* ---------------------------------------------------------------- policy and report results */

	private static final String ITEMS = "MATCH (i:%1$s)-[:BELONGS_TO]->(pp:%2$s) WHERE ($package IS NULL OR $package = '' OR pp.category = $package) "
			+ "AND ($category IS NULL OR $category = '' OR i.category = $category) AND ($target IS NULL OR $target = '' OR i.targetobjectid = $target) ";

	/** the number of the package's policies per level */
	public XML getPoliciesSummary(String policypackagecategory, String policycategory) {
		return getPoliciesSummary(null, policypackagecategory, policycategory);
	}

	public XML getPoliciesSummary(String targetobjectid, String policypackagecategory, String policycategory) {
		return xml(String.format(ITEMS, "Policy", "Policypackage") + "RETURN coalesce(i.storedlevel, 'none') AS level, count(i) AS count ORDER BY level",
				"policiessummary", "level", params("target", targetobjectid, "package", policypackagecategory, "category", policycategory));
	}

	public XML getPoliciesOverview(String policypackagecategory, String policycategory, String riskfilter, String language) {
		return getPoliciesOverview(null, policypackagecategory, policycategory, riskfilter, language);
	}

	/** the package's policies with their level and result; riskfilter: only this level */
	public XML getPoliciesOverview(String targetobjectid, String policypackagecategory, String policycategory, String riskfilter, String language) {
		return xml(String.format(ITEMS, "Policy", "Policypackage") + "AND ($risk IS NULL OR $risk = '' OR i.storedlevel = $risk) "
				+ "RETURN i.policyid AS policyid, coalesce(CASE WHEN $language = 'de' THEN i.name_de END, i.name) AS name, i.category AS category, "
				+ "i.storedlevel AS level, i.result AS result, i.status AS status ORDER BY name", "policies", "policy",
				params("target", targetobjectid, "package", policypackagecategory, "category", policycategory, "risk", riskfilter, "language", language));
	}

	public XML getReportsSummary(String targetobjectid, String reportpackagecategory, String reportcategory) {
		return xml(String.format(ITEMS, "Report", "Reportpackage") + "RETURN coalesce(i.status, 'none') AS status, count(i) AS count ORDER BY status",
				"reportssummary", "status", params("target", targetobjectid, "package", reportpackagecategory, "category", reportcategory));
	}

	public XML getReportsOverview(String targetobjectid, String reportpackagecategory, String reportcategory, String language) {
		return xml(String.format(ITEMS, "Report", "Reportpackage") + "RETURN i.reportid AS reportid, "
				+ "coalesce(CASE WHEN $language = 'de' THEN i.name_de END, i.name) AS name, i.category AS category, i.status AS status ORDER BY name",
				"reports", "report", params("target", targetobjectid, "package", reportpackagecategory, "category", reportcategory, "language", language));
	}
}
