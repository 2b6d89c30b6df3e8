package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column names and Field objects for the table portals.
 */
public class portals
{
	static Logger log = LoggerFactory.getLogger(portals.class);
	// Table: portals
	
	// table fields:
	public static final String portalid = "portalid";
	public static final String name = "name";
	public static final String version = "version";
	public static final String url = "url";

	// table fields as Field
	public static Field field_portalid = new Field(portalid);
	public static Field field_name = new Field(name);
	public static Field field_version = new Field(version);
	public static Field field_url = new Field(url);

	/**
	* Returns Table object with all fields of table 'portals'.
	*/
	public static Table all()
	{
		// The table name is taken from the class name; renaming the class changes the target
		// table.
		Table table = new Table(portals.class.getSimpleName()); // Table name = Name of table (=class)

		table.addField(field_portalid);
		table.addField(field_name);
		table.addField(field_version);
		table.addField(field_url);
		
		return table;
	}
	
	/**
	* Returns Filter portalid equal 'portalid'
	*/
	public static Filter filter_portalid_equal(String portalid)
	{
		Filter filter = new Filter(field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}
}
