/*
 * Maps the portalpages table for the database plugin. Column names are string constants wrapped in
 * static Field objects, and all() lists every column in a new Table. Equality filters on pageid
 * and portalid narrow a query. Each call creates a new Table or Filter over the same shared
 * Fields.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalpages
{
	static Logger log = LoggerFactory.getLogger(portalpages.class);
	// Table: portalpages
	
	// table fields:
	public static final String pageid = "pageid";
	public static final String portalid = "portalid";
	public static final String name = "name";
	public static final String requestfilename = "requestfilename";
	public static final String renderstylesheet = "renderstylesheet";
	public static final String requiredauthentications = "requiredauthentications";
	public static final String requiredauthorizations = "requiredauthorizations";

	// table fields as Field
	public static Field field_pageid = new Field(pageid);
	/**
	 * The Fields are static and not final, so every Table and Filter built from this class shares
	 * them.
	 */
	public static Field field_portalid = new Field(portalid);
	public static Field field_name = new Field(name);
	public static Field field_requestfilename = new Field(requestfilename);
	public static Field field_renderstylesheet = new Field(renderstylesheet);
	public static Field field_requiredauthentications = new Field(requiredauthentications);
	public static Field field_requiredauthorizations = new Field(requiredauthorizations);

	/**
	* Returns Table object with all fields of table 'portalpages'.
	*/
	public static Table all()
	{
		// getSimpleName() yields "portalpages", so the class name is the SQL table name.
		Table table = new Table(portalpages.class.getSimpleName()); // Table name = Name of table (=class)

		// The columns are added in declaration order on each call, so each caller gets its own
		// Table.
		table.addField(field_pageid);
		table.addField(field_portalid);
		table.addField(field_name);
		table.addField(field_requestfilename);
		table.addField(field_renderstylesheet);
		table.addField(field_requiredauthentications);
		table.addField(field_requiredauthorizations);
		
		return table;
	}
	
	/**
	* Returns Filter pageid equal 'pageid'
	*/
	public static Filter filter_pageid_equal(String pageid)
	{
		// The pageid is passed with the "string" type tag and is not checked here for null or
		// empty.
		Filter filter = new Filter(field_pageid, Filter.expression_EQUAL, pageid, "string");
		return filter;
	}

	/**
	* Returns Filter portalid equal 'portalid'
	*/
	public static Filter filter_portalid_equal(String portalid)
	{
		// Uses the same field_portalid object that all() adds, so the Filter refers to a column of
		// that Table.
		Filter filter = new Filter(field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}
}
