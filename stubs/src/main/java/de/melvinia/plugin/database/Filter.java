// Stands in for the database library's Filter: one WHERE condition, its value bound as a parameter.
package de.melvinia.plugin.database;

public class Filter {

	public static final String expression_EQUAL = "=";
	public static final String expression_LIKE = "LIKE";

	final Field field;
	final String expression;
	final String value;
	final String type;

	public Filter(Field field, String expression, String value, String type) {
		this.field = field;
		this.expression = expression;
		this.value = value;
		this.type = type;
	}
}
