// Stands in for the database library's DatabaseAction: builds SELECT/INSERT/UPDATE/DELETE from
// tables, joins, filters, sorts and records (values as JDBC parameters), or runs a given Query
// as it is, on a Database (MariaDB through JDBC); rows come back as XML, strings or arrays.
package de.melvinia.plugin.database;

import de.melvinia.plugin.xml.XML;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class DatabaseAction {

	private static final Logger log = LogManager.getLogger(DatabaseAction.class);

	private final Database database;
	private final Query query;
	private final List<Table> tables = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<Filter> filters = new ArrayList<>();
	private final List<Sort> sorts = new ArrayList<>();

	public DatabaseAction(Database database) {
		this(database, null);
	}

	public DatabaseAction(Database database, Query query) {
		this.database = database;
		this.query = query;
	}

	public void addTable(Table table) {
		tables.add(table);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
	}

	public void addSort(Sort sort) {
		sorts.add(sort);
	}

	/** Rows as XML: root element, one node element per row, one child element per column. Empty root on error. */
	public XML getSearchRecordsXML(String root, String node) {
		XML xml = new XML(root);
		search(rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Element row = xml.getElement().addElement(node);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String value = rs.getString(i);
					row.addElement(meta.getColumnLabel(i)).addText(value != null ? value : "");
				}
			}
		});
		return xml;
	}

	/** The column's values of all rows joined by separator; null when there is no row or the query fails. */
	public String getSearchRecordsString(String column, String separator) {
		String[] values = getSearchRecordsArray(column);
		return values.length == 0 ? null : String.join(separator, values);
	}

	/** The column's values of all rows; empty when there is none or the query fails. */
	public String[] getSearchRecordsArray(String column) {
		List<String> values = new ArrayList<>();
		search(rs -> {
			while (rs.next()) {
				String value = rs.getString(column);
				values.add(value != null ? value : "");
			}
		});
		return values.toArray(new String[0]);
	}

	/** Inserts the record into the first table; returns the generated key ("" if none) or null on failure. */
	public String addRecord(Record record) {
		List<String> params = new ArrayList<>(record.data.values());
		try (PreparedStatement ps = database.getConnection().prepareStatement(getAddRecordSQL(record), Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, params);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getString(1) : "";
			}
		} catch (SQLException e) {
			log.error("addRecord()...{}", e.getMessage());
			return null;
		}
	}

	public String getAddRecordSQL(Record record) {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Field field : record.data.keySet()) {
			columns.append(columns.length() == 0 ? "" : ", ").append('`').append(field.name).append('`');
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		return "INSERT INTO `" + tables.get(0).name + "` (" + columns + ") VALUES (" + marks + ")";
	}

	/** Sets the record's values on the rows the filters select. */
	public Boolean modifyRecord(Record record) {
		StringBuilder sql = new StringBuilder("UPDATE `" + tables.get(0).name + "`");
		joins.forEach(j -> sql.append(j.sql()));
		List<String> params = new ArrayList<>();
		String separator = " SET ";
		for (Map.Entry<Field, String> entry : record.data.entrySet()) {
			sql.append(separator).append(entry.getKey().column()).append(" = ?");
			params.add(entry.getValue());
			separator = ", ";
		}
		appendWhere(sql, params);
		return update(sql.toString(), params) != null;
	}

	/** Runs the given statement as it is; returns the generated key, else the count of rows changed; null on failure. */
	public String modifyRecord(Query query) {
		return update(query.sql, List.of());
	}

	/** Deletes the rows of the first table that the filters select. */
	public Boolean deleteRecord() {
		String table = "`" + tables.get(0).name + "`";
		StringBuilder sql = new StringBuilder("DELETE " + table + " FROM " + table);
		joins.forEach(j -> sql.append(j.sql()));
		List<String> params = new ArrayList<>();
		appendWhere(sql, params);
		return update(sql.toString(), params) != null;
	}

	private interface Reader {
		void read(ResultSet rs) throws SQLException;
	}

	private void search(Reader reader) {
		List<String> params = new ArrayList<>();
		String sql = query != null ? query.sql : selectSQL(params);
		try (PreparedStatement ps = database.getConnection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				reader.read(rs);
			}
		} catch (SQLException e) {
			log.error("search()...{} [{}]", e.getMessage(), sql);
		}
	}

	private String selectSQL(List<String> params) {
		Set<String> labels = new LinkedHashSet<>();
		List<String> columns = new ArrayList<>();
		boolean computed = false;
		for (Table table : tables) {
			for (Field field : table.fields) {
				if (labels.add(field.name)) {
					columns.add(field.select());
					computed |= field.statement != null;
				}
			}
		}
		// Joined tables add their columns not yet selected, unless the select computes a value.
		for (Join join : computed ? List.<Join>of() : joins) {
			for (Field field : join.right.fields) {
				if (labels.add(field.name)) {
					columns.add(field.select());
				}
			}
		}
		StringBuilder sql = new StringBuilder("SELECT " + String.join(", ", columns) + " FROM ");
		for (int i = 0; i < tables.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append('`').append(tables.get(i).name).append('`');
		}
		joins.forEach(j -> sql.append(j.sql()));
		appendWhere(sql, params);
		for (int i = 0; i < sorts.size(); i++) {
			sql.append(i == 0 ? " ORDER BY " : ", ").append(sorts.get(i).field.column()).append(' ').append(sorts.get(i).direction);
		}
		return sql.toString();
	}

	private void appendWhere(StringBuilder sql, List<String> params) {
		for (int i = 0; i < filters.size(); i++) {
			Filter filter = filters.get(i);
			if (!Filter.expression_EQUAL.equals(filter.expression) && !Filter.expression_LIKE.equals(filter.expression)) {
				throw new IllegalArgumentException("unknown filter expression: " + filter.expression);
			}
			sql.append(i == 0 ? " WHERE " : " AND ").append(filter.field.column()).append(' ').append(filter.expression).append(" ?");
			params.add(filter.value);
		}
	}

	private String update(String sql, List<String> params) {
		try (PreparedStatement ps = database.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, params);
			int count = ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getString(1) : String.valueOf(count);
			}
		} catch (SQLException e) {
			log.error("update()...{} [{}]", e.getMessage(), sql);
			return null;
		}
	}

	private static void bind(PreparedStatement ps, List<String> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, params.get(i));
		}
	}
}
