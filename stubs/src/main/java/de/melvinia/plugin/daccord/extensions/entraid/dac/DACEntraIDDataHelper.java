// Stands in for the common part of the system Entra ID extension's data helpers: Cypher on the system
// database. The collected tenant: (t:System:EntraIDTenant {systemid, name})-[:OWNS_ACCOUNT]->(u:Account:EntraIDUser)
// and -[:OWNS_SECURITYOBJECT]->(g:SecurityObject:EntraIDGroup | r:EntraIDRole | l:EntraIDLicensePlan);
// (l)-[:CONTAINS_PERMISSION]->(sp:EntraIDServicePlan); a membership or assignment is (u|g)-[:HAS_PERMISSION]->(g|r|l|sp);
// a group owner (u)-[:IS_SECURITYOBJECTRESPONSIBLE]->(g); a matched person (p:Person)-[:HAS_SECURITYPRINCIPAL]->(u).
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

abstract class DACEntraIDDataHelper {

	private static final Logger log = LogManager.getLogger(DACEntraIDDataHelper.class);

	/** the tenant columns every object list carries */
	static final String TENANT = "t.systemid AS systemid, t.name AS tenantname";

	protected final DACSession dacsession;

	DACEntraIDDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	XML xml(String statement, String root, String node, Map<String, Object> params) {
		try {
			return db().getXML(statement, root, node, params);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			throw new DACException("ERROR_SYSTEMDB_QUERY: " + e.getMessage());
		}
	}

	/** the number of rows of match */
	long count(String match, Map<String, Object> params) {
		try {
			String c = db().getString(match + " RETURN count(*) AS c", "c", params);
			return c == null ? 0 : Long.parseLong(c);
		} catch (Exception e) {
			log.error("count()...[ERROR]: " + e.getMessage());
			throw new DACException("ERROR_SYSTEMDB_QUERY: " + e.getMessage());
		}
	}

	/**
	 * the rows of match (binding the aliases of the box's labels) narrowed by the box's criteria, one page sorted by the box's
	 * sort field of alias: <root><page><count/><page/><pagesize/></page><node>..</node>..</root>; count = all matching rows
	 * (or the count the box brings along)
	 */
	XML page(String match, Map<String, String> aliases, ParameterBox box, String columns, String alias, String root, String node,
			Map<String, Object> values) {
		QueryParameters qp = new QueryParameters();
		String where = box.where(aliases, qp);
		if (!where.isEmpty()) match = match + " WITH *" + where;
		Map<String, Object> p = qp.getQueryParameters();
		p.putAll(values);
		String count = box.getNodecount();
		if (!notEmpty(count)) count = String.valueOf(count(match, p));
		XML xml = new XML(root);
		XML page = new XML("page");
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
		String order = box.orderBy(alias);
		if (order.isEmpty()) order = " ORDER BY " + alias + ".namelow";
		xml(match + " RETURN " + columns + order + paging, root, node, p).getElementStream().forEach(e -> xml.appendXML(new XML(e)));
		return xml;
	}

	/** the number of the objects of label, of one tenant (systemid null or empty: of all) */
	long countObjects(String relation, String label, String systemid) {
		return count("MATCH (t:EntraIDTenant)-[:" + relation + "]->(o:" + label + ") WHERE $systemid IS NULL OR $systemid = '' OR t.systemid = $systemid",
				params("systemid", systemid));
	}

	/** the number of the objects of label per tenant, with their total: <root><count/><tenant>..</tenant>..</root> */
	XML countSummary(String relation, String label, String root) {
		XML xml = xml("MATCH (t:EntraIDTenant) OPTIONAL MATCH (t)-[:" + relation + "]->(o:" + label + ") RETURN " + TENANT
				+ ", count(o) AS count ORDER BY systemid", root, "tenant", params());
		long total = 0;
		for (XML tenant : xml.findNodes("tenant")) total += Long.parseLong(tenant.getValue("count"));
		xml.appendNode("count", String.valueOf(total));
		return xml;
	}
}
