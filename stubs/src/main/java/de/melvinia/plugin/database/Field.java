// Stands in for the database library's Field: a column of a Table, or a select expression
// ("statement") with its alias.
package de.melvinia.plugin.database;

public class Field {

	final String name;
	final boolean key;
	final String statement;
	String table;

	public Field(String name) {
		this(name, false);
	}

	/** key marks a field that is part of the table's key. */
	public Field(String name, boolean key) {
		this.name = name;
		this.key = key;
		this.statement = null;
	}

	/** A computed field: statement is the select expression, alias the name it comes back under. */
	public Field(String name, String type, String alias, String statement) {
		this.name = alias != null ? alias : name;
		this.key = false;
		this.statement = "statement".equalsIgnoreCase(type) ? statement : null;
	}

	String column() {
		return (table != null ? "`" + table + "`." : "") + "`" + name + "`";
	}

	String select() {
		return statement != null ? statement : column();
	}
}
