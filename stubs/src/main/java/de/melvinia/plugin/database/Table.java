// Stands in for the database library's Table: a table name with the fields to read or write.
package de.melvinia.plugin.database;

import java.util.ArrayList;
import java.util.List;

public class Table {

	final String name;
	final List<Field> fields = new ArrayList<>();

	public Table(String name) {
		this.name = name;
	}

	/** Adds the field; a field not yet bound to a table belongs to this one from now on. */
	public void addField(Field field) {
		if (field.table == null && field.statement == null) {
			field.table = name;
		}
		fields.add(field);
	}

	public Field getField(String name) {
		for (Field field : fields) {
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}
}
