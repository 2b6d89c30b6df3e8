// Stands in for the database library's Join: joins a second table on two fields.
package de.melvinia.plugin.database;

public class Join {

	final Table left;
	final Table right;
	final Field leftField;
	final Field rightField;
	final String type;

	/** type is the join kind, e.g. "left" or "inner". */
	public Join(Table left, Table right, Field leftField, Field rightField, String type) {
		this.left = left;
		this.right = right;
		this.leftField = leftField;
		this.rightField = rightField;
		this.type = type;
	}

	String sql() {
		String kind = type == null ? "INNER" : type.toUpperCase();
		if (!kind.matches("LEFT|RIGHT|INNER|CROSS")) {
			throw new IllegalArgumentException("unknown join type: " + type);
		}
		return " " + kind + " JOIN `" + right.name + "` ON " + leftField.column() + " = " + rightField.column();
	}
}
