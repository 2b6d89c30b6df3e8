// Stands in for the database library's Query: an SQL statement given as text, run as it is.
package de.melvinia.plugin.database;

public class Query {

	final String sql;

	public Query(String sql) {
		this.sql = sql;
	}
}
