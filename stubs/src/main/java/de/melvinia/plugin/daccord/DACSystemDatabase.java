// Stands in for the system plugin's DACSystemDatabase: the connection to the system database
// (Neo4j over Bolt through plugin.neo4j's Graph), with its connection status message.
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;

public class DACSystemDatabase {

	private static final Logger log = LogManager.getLogger(DACSystemDatabase.class);

	private Graph db = null;
	private String statusmessage;

	public DACSystemDatabase(String host, String port, String user, String password) {
		this(null, host, port, null, user, password);
	}

	public DACSystemDatabase(String protocol, String host, String port, String name, String user, String password) {
		statusmessage = connect(protocol, host, port, user, password);
	}

	private String connect(String protocol, String host, String port, String user, String password) {
		if (isEmpty(host) || isEmpty(port) || isEmpty(user) || password == null) return "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER";
		String address = isEmpty(protocol) ? host : protocol + "://" + host + ":" + port;
		try {
			db = new Graph(address, port, user, password);
			if (db.isConnected()) return "SUCCESS_SYSTEMDB_CONNECTION";
		} catch (Exception e) {
			log.error("connect()...no connection to " + address + ":" + port + ": " + e.getMessage());
		}
		destroy();
		return "ERROR_SYSTEMDB_NOCONNECTION";
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public Graph db() {
		return db;
	}

	public String statusmessage() {
		return statusmessage;
	}

	public Boolean hasStatusError() {
		return statusmessage.startsWith("ERROR");
	}

	public Boolean isReady() {
		return db != null && !hasStatusError();
	}

	/** true when a node with this label has the given value in the given property */
	public Boolean existsNodeid(String label, String property, String value) {
		if (db == null) return false;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("value", value);
		try {
			return db.getCount("MATCH (n:`" + label.replace("`", "") + "`) WHERE n.`" + property.replace("`", "") + "` = $value RETURN n LIMIT 1", params) > 0;
		} catch (Exception e) {
			log.error("existsNodeid()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	public void destroy() {
		if (db != null) {
			try {
				db.destroy();
			} catch (Exception e) {
				log.debug("destroy()..." + e.getMessage());
			}
		}
		db = null;
	}
}
