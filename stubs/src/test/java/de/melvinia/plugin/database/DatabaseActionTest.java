package de.melvinia.plugin.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.melvinia.plugin.xml.XML;

import org.junit.jupiter.api.Test;

/** Needs the MariaDB server of .ci/mariadb.sh (127.0.0.1:3306, user/password security). */
class DatabaseActionTest {

	static Field itemid = new Field("itemid");
	static Field name = new Field("name");
	static Field relitemid = new Field("itemid", true);
	static Field containerid = new Field("containerid", true);
	static Field order = new Field("order");

	static Table items() {
		Table table = new Table("dbtest_items");
		table.addField(itemid);
		table.addField(name);
		return table;
	}

	static Table relations() {
		Table table = new Table("dbtest_relations");
		table.addField(relitemid);
		table.addField(containerid);
		table.addField(order);
		return table;
	}

	@Test
	void searchWithJoinFilterAndSortReturnsTheMatchingRows() {
		Database db = new Database(Database.type_MYSQL, "127.0.0.1", "3306", "security", "security", "security");
		try {
			for (String sql : new String[] { "DROP TABLE IF EXISTS dbtest_items, dbtest_relations",
					"CREATE TABLE dbtest_items (itemid INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))",
					"CREATE TABLE dbtest_relations (itemid INT, containerid VARCHAR(20), `order` INT)" }) {
				assertNotNull(new DatabaseAction(db).modifyRecord(new Query(sql)));
			}
			String[][] rows = { { "a", "c1", "2" }, { "b'; DROP TABLE dbtest_items; --", "c1", "1" }, { "c", "c2", "1" } };
			for (String[] row : rows) {
				DatabaseAction insert = new DatabaseAction(db);
				insert.addTable(items());
				Record item = new Record();
				item.addData(name, row[0]);
				String id = insert.addRecord(item);
				DatabaseAction relate = new DatabaseAction(db);
				relate.addTable(relations());
				Record relation = new Record();
				relation.addData(relitemid, id);
				relation.addData(containerid, row[1]);
				relation.addData(order, row[2]);
				assertNotNull(relate.addRecord(relation));
			}

			DatabaseAction search = new DatabaseAction(db);
			search.addTable(items());
			search.addJoin(new Join(items(), relations(), items().getField("itemid"), relations().getField("itemid"), "left"));
			search.addFilter(new Filter(containerid, Filter.expression_EQUAL, "c1", "string"));
			search.addSort(new Sort(order, Sort.direction_ASCENDING));
			XML xml = search.getSearchRecordsXML("items", "item");
			assertEquals(2, xml.count());
			assertEquals(rows[1][0], xml.getFirstChild().getValue("name"));
			assertEquals("1", xml.getFirstChild().getValue("order"));
			assertArrayEquals(new String[] { rows[1][0], "a" }, search.getSearchRecordsArray("name"));

			DatabaseAction count = new DatabaseAction(db, new Query("select count(*) as count from dbtest_items"));
			assertEquals("3", count.getSearchRecordsString("count", ""));
		} finally {
			new DatabaseAction(db).modifyRecord(new Query("DROP TABLE IF EXISTS dbtest_items, dbtest_relations"));
			db.destroy();
		}
	}
}
