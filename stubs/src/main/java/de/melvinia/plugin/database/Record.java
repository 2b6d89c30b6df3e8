// Stands in for the database library's Record: field values to insert or update.
package de.melvinia.plugin.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {

	final Map<Field, String> data = new LinkedHashMap<>();

	public void addData(Field field, String value) {
		data.put(field, value);
	}
}
