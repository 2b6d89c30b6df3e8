// Stands in for the database library's Database: one JDBC connection to a MariaDB server
// (org.mariadb.jdbc driver); the schema is created on first connect when it is missing.
package de.melvinia.plugin.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Database {

	private static final Logger log = LogManager.getLogger(Database.class);

	public static final String type_MYSQL = "mysql";

	// DriverManager only hands a connection to callers of the class loader that registered the
	// driver; each gadget has its own loader, so each registers its own copy here.
	static {
		try {
			Class.forName("org.mariadb.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.error("Database...MariaDB driver missing: " + e.getMessage());
		}
	}

	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	public Database(String type, String host, String port, String database, String user, String password) {
		this.url = "jdbc:mariadb://" + host + ":" + port + "/" + database + "?createDatabaseIfNotExist=true";
		this.user = user;
		this.password = password;
	}

	/** Opens the connection on first use, and again after it was closed. */
	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, user, password);
		}
		return connection;
	}

	public synchronized void destroy() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.warn("destroy()...closing {} failed: {}", url, e.getMessage());
			}
			connection = null;
		}
	}
}
