// Stands in for the system plugin's DACHistoryDatabase: the connection to the history database
// (MariaDB, schema "system", through plugin.database's Database), with its connection status message.
package de.melvinia.plugin.daccord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.database.Database;

public class DACHistoryDatabase {

	private static final Logger log = LogManager.getLogger(DACHistoryDatabase.class);

	private Database db = null;
	private final String statusmessage;

	public DACHistoryDatabase(String host, String port, String user, String password) {
		statusmessage = connect(host, port, user, password);
	}

	private String connect(String host, String port, String user, String password) {
		if (isEmpty(host) || isEmpty(port) || isEmpty(user) || password == null) return "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER";
		db = new Database(Database.type_MYSQL, host, port, "daccord", user, password);
		try {
			db.getConnection();
			return "SUCCESS_HISTORYDB_CONNECTION";
		} catch (Exception e) {
			log.error("connect()...no connection to " + host + ":" + port + ": " + e.getMessage());
			destroy();
			return "ERROR_HISTORYDB_NOCONNECTION";
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public Database db() {
		return db;
	}

	public String statusmessage() {
		return statusmessage;
	}

	public Boolean hasStatusError() {
		return statusmessage.startsWith("ERROR");
	}

	public void destroy() {
		if (db != null) db.destroy();
		db = null;
	}
}
