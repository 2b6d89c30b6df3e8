// Stands in for the database library's Sort: one ORDER BY field and its direction.
package de.melvinia.plugin.database;

public class Sort {

	public static final String direction_ASCENDING = "ASC";
	public static final String direction_DESCENDING = "DESC";

	final Field field;
	final String direction;

	public Sort(Field field, String direction) {
		this.field = field;
		this.direction = direction_DESCENDING.equals(direction) ? direction_DESCENDING : direction_ASCENDING;
	}
}
