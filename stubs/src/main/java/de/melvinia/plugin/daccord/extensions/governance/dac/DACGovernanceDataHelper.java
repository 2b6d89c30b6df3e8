// Stands in for the shared base of the governance extension's data helpers (library not in the tree):
// runs Cypher on the system database of the session and hands back XML.
package de.melvinia.plugin.daccord.extensions.governance.dac;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DACGovernanceDataHelper {

	protected static final Logger log = LogManager.getLogger(DACGovernanceDataHelper.class);

	protected final Graph db;

	protected DACGovernanceDataHelper(DACSession dacsession) {
		this.db = dacsession.dacconnection().dacsystemdb().db();
	}

	/** Parameter map from name/value pairs. */
	protected static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	protected static List<String> list(String[] values) {
		return values == null ? List.of() : Arrays.stream(values).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	/** Query result as XML, null when the query fails. */
	protected XML xml(String cypher, String root, String node, Map<String, Object> params) {
		try {
			return db.getXML(cypher, root, node, params);
		} catch (GraphException e) {
			log.error("query failed: " + cypher, e);
			return null;
		}
	}

	/** First column of the first record as number, 0 when there is none or the query fails. */
	protected long number(String cypher, String column, Map<String, Object> params) {
		try {
			String value = db.getString(cypher, column, params);
			return value == null ? 0 : (long) Double.parseDouble(value);
		} catch (GraphException e) {
			log.error("query failed: " + cypher, e);
			return 0;
		}
	}

	protected boolean run(String cypher, Map<String, Object> params) {
		try {
			db.execute(cypher, params);
			return true;
		} catch (GraphException e) {
			log.error("statement failed: " + cypher, e);
			return false;
		}
	}

	/** Graph label for an object type name as the pages send it (person, accounts, permission, ...). */
	protected static String label(String type) {
		String t = type == null ? "" : type.toLowerCase();
		if (t.startsWith("person")) return "Person";
		if (t.startsWith("account")) return "Account";
		if (t.startsWith("permission") || t.startsWith("securityobject")) return "SecurityObject";
		if (t.startsWith("role")) return "Role";
		if (t.startsWith("application")) return "Application";
		throw new IllegalArgumentException("unknown object type: " + type);
	}

	/** Lower-case text filter that matches everything when empty. */
	protected static String like(String s) {
		return s == null ? "" : s.toLowerCase();
	}
}
