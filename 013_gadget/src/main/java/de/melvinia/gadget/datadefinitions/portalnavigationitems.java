/*
 * Describes the portalnavigationitems table for the database plugin. Column names are kept as
 * string constants and wrapped in shared static Field objects. all() and count() build a new Table
 * from those Fields, the filter_ methods give single-column Filters, and the join_ methods give
 * left joins to the container relations table and the containers table. The childitemcount
 * expression names a column of portalnavigationcontainers, so a query using count() needs that
 * table in it, for example through join_portalnavigationcontainers().
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalnavigationitems
{
	static Logger log = LoggerFactory.getLogger(portalnavigationitems.class);
	// Table: portalnavigationitems
	
	// table fields:
	public static final String navigationitemid = "navigationitemid";
	/**
	 * Each constant's value is the exact column name used in SQL, and the joins below look columns
	 * up with the same literal spellings, so a renamed column must change in both places.
	 */
	public static final String portalid = "portalid";
	public static final String childnavigationcontainerid = "childnavigationcontainerid";
	public static final String name = "name";
	public static final String description = "description";
	public static final String type = "type";
	public static final String relatedobjectid = "relatedobjectid";
	public static final String relateddata = "relateddata";
	public static final String requiredauthorizations = "requiredauthorizations";

	// table fields as Field
	public static Field field_navigationitemid = new Field(navigationitemid);
	/**
	 * These Fields are public, static and not final, so every Table, Filter and Join built here
	 * holds the same objects, and reassigning one changes every later query.
	 */
	public static Field field_portalid = new Field(portalid);
	public static Field field_childnavigationcontainerid = new Field(childnavigationcontainerid);
	public static Field field_name = new Field(name);
	public static Field field_description = new Field(description);
	public static Field field_type = new Field(type);
	public static Field field_relatedobjectid = new Field(relatedobjectid);
	public static Field field_relateddata = new Field(relateddata);
	public static Field field_requiredauthorizations = new Field(requiredauthorizations);
	
	/**
	 * Unlike the plain column Fields, this one carries a raw SQL aggregate aliased as
	 * childitemcount. COUNT skips nulls, so under the left join an item with no child container
	 * yields 0 rather than 1.
	 */
	public static Field field_childitemcount = new Field("childitemcount", "statement", "childitemcount", "COUNT(portalnavigationcontainers.navigationcontainerid) as childitemcount");
	
	/**
	* Returns Table object with all fields of table 'portalnavigationitems'.
	*/
	public static Table all()
	{
		// getSimpleName() yields "portalnavigationitems", so the SQL table name follows the class
		// name and renaming the class renames the table.
		Table table = new Table(portalnavigationitems.class.getSimpleName()); // Table name = Name of table (=class)

		// A fresh Table is built on every call, but the Fields added to it are the shared static
		// instances.
		table.addField(field_navigationitemid);
		table.addField(field_portalid);
		table.addField(field_childnavigationcontainerid);
		table.addField(field_name);
		table.addField(field_description);
		table.addField(field_type);
		table.addField(field_relatedobjectid);
		table.addField(field_relateddata);
		table.addField(field_requiredauthorizations);
		
		return table;
	}

	/**
	* Returns Table object with one field 'childitemcount'.
	*/
	public static Table count()
	{
		// This Table holds only the aggregate Field and no plain column, which keeps it apart from
		// all().
		Table table = new Table(portalnavigationitems.class.getSimpleName()); // Table name = Name of table (=class)

		table.addField(field_childitemcount);
		
		return table;
	}

	
	/**
	* Returns Filter navigationitemid equal 'navigationitemid'
	*/
	public static Filter filter_navigationitemid_equal(String navigationitemid)
	{
		// The value goes to Filter with the type tag "string" and is not checked here for null or
		// empty.
		Filter filter = new Filter(field_navigationitemid, Filter.expression_EQUAL, navigationitemid, "string");
		return filter;
	}

	/**
	* Returns Filter portalid equal 'portalid'
	*/
	public static Filter filter_portalid_equal(String portalid)
	{
		Filter filter = new Filter(field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}

	/**
	* Returns Filter type equal 'type'
	*/
	public static Filter filter_type_equal(String type)
	{
		Filter filter = new Filter(field_type, Filter.expression_EQUAL, type, "string");
		return filter;
	}

	/**
	* Returns Filter type starts with 'type'
	*/
	public static Filter filter_type_startswith(String type)
	{
		// Appending % makes a LIKE prefix pattern: "MENU" becomes "MENU%", which matches "MENU"
		// and "MENU_TOP". Any % or _ already inside type also acts as a wildcard.
		Filter filter = new Filter(field_type, Filter.expression_LIKE, type+"%", "string");
		return filter;
	}

	/**
	* Returns Filter relatedobjectid equal 'relatedobjectid'
	*/
	public static Filter filter_relatedobjectid_equal(String relatedobjectid)
	{
		Filter filter = new Filter(field_relatedobjectid, Filter.expression_EQUAL, relatedobjectid, "string");
		return filter;
	}

	/**
	* Returns Filter childnavigationcontainerid equal 'navigationcontainerid'
	*/
	public static Filter filter_childnavigationcontainerid_equal(String navigationcontainerid)
	{
		// The parameter is named for the container table, but the filter applies to this table's
		// childnavigationcontainerid column.
		Filter filter = new Filter(field_childnavigationcontainerid, Filter.expression_EQUAL, navigationcontainerid, "string");
		return filter;
	}


	// Joins
	public static Join join_portalnavigationcontainer_navigationitem_relations()
	{
		// Both sides match on navigationitemid. The left join keeps every navigation item,
		// including those with no relation row.
		Join jn = new Join(portalnavigationitems.all(), portalnavigationcontainer_navigationitem_relations.all(), portalnavigationitems.all().getField("navigationitemid"), portalnavigationcontainer_navigationitem_relations.all().getField("navigationitemid"), "left");
		return jn;
	}

	public static Join join_portalnavigationcontainers()
	{
		// Items with no child container still appear, with null container columns, which is what
		// lets the COUNT in field_childitemcount give 0 for them.
		Join jn = new Join(portalnavigationitems.all(), portalnavigationcontainers.all(), portalnavigationitems.all().getField("childnavigationcontainerid"), portalnavigationcontainers.all().getField("navigationcontainerid"), "left");
		return jn;
	}
		

}
