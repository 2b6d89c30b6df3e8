/*
 * Maps the portaluser_contentvariation_relations table, which ties a user to a content variation
 * and a content container with a relation type. Column constants, Fields, all(), equality filters
 * and left joins to portalcontentvariations and portalcontentcontainers support queries. insert()
 * registers all() on a caller-supplied DatabaseAction and builds a Record in which only userid is
 * mandatory. It adds the Record and reports the outcome in a DBResponse whose status depends on
 * the returned id.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portaluser_contentvariation_relations
{
	static Logger log = LoggerFactory.getLogger(portaluser_contentvariation_relations.class); 
	
	// Table: portaluser_contentvariation_relations
	
	// constants used 
	public static final String type_USES = "USES";
	/**
	 * These are the two type values defined here. Neither filter_type_equal nor insert checks that
	 * the type passed in is one of them.
	 */
	public static final String type_CREATED = "CREATED";
	
	// table fields:
	public static final String portaluser_contentvariation_relationid = "portaluser_contentvariation_relationid";
	public static final String userid = "userid";
	public static final String contentvariationid = "contentvariationid";
	public static final String contentcontainerid = "contentcontainerid";
	public static final String type = "type";

	// table fields as Field
	public static Field field_portaluser_contentvariation_relationid = new Field(portaluser_contentvariation_relationid);
	public static Field field_userid = new Field(userid);
	public static Field field_contentvariationid = new Field(contentvariationid);
	public static Field field_contentcontainerid = new Field(contentcontainerid);
	/**
	 * The Fields are static and not final, so all Tables, Filters and Joins from this class share
	 * them.
	 */
	public static Field field_type = new Field(type);

	/**
	* Returns Table object with all fields of table 'portaluser_contentvariation_relations'.
	*/
	public static Table all()
	{
		// getSimpleName() yields "portaluser_contentvariation_relations", which is the SQL table
		// name.
		Table table = new Table(portaluser_contentvariation_relations.class.getSimpleName()); // Table name = Name of table (=class)

		table.addField(field_portaluser_contentvariation_relationid);
		table.addField(field_userid);
		table.addField(field_contentvariationid);
		table.addField(field_contentcontainerid);
		table.addField(field_type);
		
		return table;
	}
	
	
	/**
	* Returns Filter userid equal 'userid'
	*/
	public static Filter filter_userid_equal(String userid)
	{
		// The value is passed with the "string" type tag, like every filter in this class.
		Filter filter = new Filter(field_userid, Filter.expression_EQUAL, userid, "string");
		return filter;
	}

	/**
	* Returns Filter contentvariationid equal 'contentvariationid'
	*/
	public static Filter filter_contentvariationid_equal(String contentvariationid)
	{
		Filter filter = new Filter(field_contentvariationid, Filter.expression_EQUAL, contentvariationid, "string");
		return filter;
	}

	/**
	* Returns Filter contentcontainerid equal 'contentcontainerid'
	*/
	public static Filter filter_contentcontainerid_equal(String contentcontainerid)
	{
		Filter filter = new Filter(field_contentcontainerid, Filter.expression_EQUAL, contentcontainerid, "string");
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

	// Joins
	public static Join join_portalcontentvariations()
	{
		// The left join on contentvariationid keeps relation rows that have no matching variation,
		// with null variation columns.
		Join jn = new Join(portaluser_contentvariation_relations.all(), portalcontentvariations.all(), portaluser_contentvariation_relations.all().getField("contentvariationid"), portalcontentvariations.all().getField("contentvariationid"), "left");
		return jn;
	}
	
	public static Join join_portalcontentcontainers()
	{
		// The same left-join pattern matches on contentcontainerid, so a row can be joined to its
		// variation, its container or both.
		Join jn = new Join(portaluser_contentvariation_relations.all(), portalcontentcontainers.all(), portaluser_contentvariation_relations.all().getField("contentcontainerid"), portalcontentcontainers.all().getField("contentcontainerid"), "left");
		return jn;
	}
	
	/**
	 * userid is always written. contentvariationid, contentcontainerid and type are each written
	 * only when non-null and non-empty.
	 */
	public static DBResponse insert(DatabaseAction save, String userid, String contentvariationid, String contentcontainerid,String type)
	{
		DBResponse response = new DBResponse();

		// Registering the table first means the SQL built below targets this table.
		save.addTable(all());
		Record rec = new Record();
		rec.addData(field_userid, userid);
		
		// For example, insert(save, "u1", "", "c7", "USES") writes userid, contentcontainerid and
		// type, and leaves contentvariationid out.
		if (!(contentvariationid == null || contentvariationid.equalsIgnoreCase(""))) 
		{
			rec.addData(field_contentvariationid, contentvariationid);
		}
		
		if (!(contentcontainerid == null || contentcontainerid.equalsIgnoreCase(""))) 
		{
			rec.addData(field_contentcontainerid, contentcontainerid);
		}
		
		
		// When type is omitted, the row's type is whatever the database supplies for a missing
		// column.
		if (!(type == null || type.equalsIgnoreCase(""))) 
		{
			rec.addData(field_type, type);
		}
		
		response.setTypeADD();
		// The SQL is built only for this debug text, and the string concatenation runs even when
		// debug is off.
		log.debug("insert... SQL: "+save.getAddRecordSQL(rec));
		// A null id is treated as failure, and any non-null id as the new row's key.
		String id = save.addRecord(rec);
		if (id != null)
		{
		    response.setStatusSUCCESS();
		    response.setId(id);
		    response.setStatuscode("INSERT_RELATION_SUCCESS");
		}
		else
		{
		    response.setStatusERROR();
		    // id is null on this branch, so the error response carries a null id.
		    response.setId(id);
		    response.setStatuscode("INSERT_RELATION_ERROR");
		}
		
		return response;
	}
}
