// Part of the replacement of the system accounts extension: what its data helpers share -- Cypher on
// the system database with parameters, results as XML. The model: (app:System:Application)
// -[:OWNS_ACCOUNT]->(a:Account)-[:HAS_PERMISSION]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app),
// (p:Person)-[:HAS_SECURITYPRINCIPAL]->(a), responsible persons (m:Person)-[:IS_ACCOUNTRESPONSIBLE]->(a),
// -[:IS_SECURITYOBJECTRESPONSIBLE]->(so), -[:IS_APPLICATIONRESPONSIBLE|IS_APPLICATIONBUSINESSRESPONSIBLE]->(app).
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

abstract class DACAccountsDataHelper {

	private static final Logger log = LogManager.getLogger(DACAccountsDataHelper.class);

	/** entries a short list shows unless showall is "true" */
	static final int SHORTLIST = 10;

	protected final DACSession dacsession;

	DACAccountsDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	protected Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	protected static boolean given(String value) {
		return value != null && !value.isBlank();
	}

	/** a property name from a request value, reduced to letters, digits and '_' */
	protected static String name(String value) {
		return value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
	}

	protected static String limit(String showall) {
		return "true".equalsIgnoreCase(showall) ? "" : " LIMIT " + SHORTLIST;
	}

	protected XML xml(String statement, String root, String node, Map<String, Object> params) {
		try {
			return db().getXML(statement, root, node, params);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			return new XML(root);
		}
	}

	/** <column>s root with one <column> node holding the count (null when the database fails) */
	protected XML countXML(String statement, String column, Map<String, Object> params) {
		try {
			return db().getXML(statement + " RETURN count(DISTINCT x) AS " + column, column + "s", column, params);
		} catch (Exception e) {
			log.error("countXML()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	protected long count(String statement, Map<String, Object> params) {
		try {
			String count = db().getString(statement + " RETURN count(DISTINCT x) AS c", "c", params);
			return count == null ? 0 : Long.parseLong(count);
		} catch (Exception e) {
			log.error("count()...[ERROR]: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * one page of the rows of match (which binds x and app) with its count, page and pagesize; projection
	 * (OPTIONAL MATCHes and a RETURN ending with its columns) follows a "WITH DISTINCT x, app"
	 */
	protected XML page(String match, String projection, String root, String node, String sortfield, String sorttype, String sortdirection,
			int pagesize, int page, String customproperties, Map<String, Object> params) {
		String cols = projection;
		if (given(customproperties)) {
			for (String c : customproperties.split("[,;]")) {
				// a property that already is a column is not added twice
				if (!name(c).isEmpty() && !projection.matches("(?s).* AS `?" + name(c) + "`?(,.*|$)")) cols += ", x.`" + name(c) + "` AS `" + name(c) + "`";
			}
		}
		String sort = given(sortfield) ? "`" + name(sortfield) + "`" : "name";
		if ("number".equalsIgnoreCase(sorttype) || "numeric".equalsIgnoreCase(sorttype)) sort = "toFloat(" + sort + ")";
		String direction = "desc".equalsIgnoreCase(sortdirection) || "descending".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
		int size = pagesize > 0 ? pagesize : 10;
		int current = Math.max(page, 1);
		params.put("skip", (long) (current - 1) * size);
		params.put("limit", (long) size);
		XML result = xml(match + " WITH DISTINCT x, app " + cols + " ORDER BY " + sort + " " + direction + " SKIP $skip LIMIT $limit",
				root, node, params);
		result.appendNode("count", String.valueOf(count(match, params)));
		result.appendNode("page", String.valueOf(current));
		result.appendNode("pagesize", String.valueOf(size));
		return result;
	}

	protected static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** the match of the applications a manager is related to (by managerrelationtype when given) */
	protected static String managed(String managerglobaluniqueid, String managerrelationtype, Map<String, Object> params) {
		params.put("manager", managerglobaluniqueid);
		params.put("relationtype", given(managerrelationtype) ? managerrelationtype : null);
		return "MATCH (:Person {globaluniqueid:$manager})-[mr]->(app:Application) WHERE $relationtype IS NULL OR type(mr) = $relationtype ";
	}

	/**
	 * conditions on persons p: surname/givenname (lower case, contained), type, status ("other" = none of
	 * the usual states) and responsiblefor (permissions, accounts, withresponsibility, withoutresponsibility)
	 */
	protected static String personConditions(String surname, String givenname, String type, String status, String responsiblefor,
			Map<String, Object> params) {
		StringBuilder w = new StringBuilder("true");
		if (given(surname)) { w.append(" AND p.surnamelow CONTAINS $surname"); params.put("surname", surname.toLowerCase()); }
		if (given(givenname)) { w.append(" AND p.givennamelow CONTAINS $givenname"); params.put("givenname", givenname.toLowerCase()); }
		if (given(type)) { w.append(" AND p.type = $type"); params.put("type", type); }
		if (given(status)) {
			if (status.equalsIgnoreCase("other")) {
				w.append(" AND NOT coalesce(p.status, '') IN ['active', 'inactive', 'readytodelete', 'deletioninprogress', 'absent', 'planned']");
			} else {
				w.append(" AND p.status = $status");
				params.put("status", status);
			}
		}
		String rights = "EXISTS { (p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject) }";
		String accounts = "EXISTS { (p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account) }";
		if ("permissions".equals(responsiblefor)) w.append(" AND " + rights);
		else if ("accounts".equals(responsiblefor)) w.append(" AND " + accounts);
		else if ("withresponsibility".equals(responsiblefor)) w.append(" AND (" + rights + " OR " + accounts + ")");
		else if ("withoutresponsibility".equals(responsiblefor)) w.append(" AND NOT " + rights + " AND NOT " + accounts);
		return w.toString();
	}

	protected static final String PERSON_COLUMNS = "p.globaluniqueid AS globaluniqueid, p.uniqueid AS uniqueid, p.surname AS surname, "
			+ "p.givenname AS givenname, p.surnamelow AS surnamelow, p.givennamelow AS givennamelow, p.mail AS mail, p.type AS type, p.status AS status";
}
