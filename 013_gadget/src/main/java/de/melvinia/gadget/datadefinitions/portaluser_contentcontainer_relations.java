/*
 * Maps the portaluser_contentcontainer_relations table, which links a user id to a content
 * container id, and writes new rows to it. Column constants, Fields, all(), two equality filters
 * and a left join to portalcontentcontainers describe the table for queries. insert() registers
 * all() on a caller-supplied DatabaseAction, fills a Record, adds it and turns the returned id
 * into a DBResponse.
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

public class portaluser_contentcontainer_relations
{
	static Logger log = LoggerFactory.getLogger(portaluser_contentcontainer_relations.class);
	// Table: portaluser_contentcontainer_relations
	
	// table fields:
	public static final String portaluser_contentcontainer_relationid = "portaluser_contentcontainer_relationid";
	public static final String userid = "userid";
	public static final String contentcontainerid = "contentcontainerid";
	public static final String order = "order";

	// table fields as Field
	public static Field field_portaluser_contentcontainer_relationid = new Field(portaluser_contentcontainer_relationid);
	public static Field field_userid = new Field(userid);
	public static Field field_contentcontainerid = new Field(contentcontainerid);

	/**
	* Returns Table object with all fields of table 'portaluser_contentcontainer_relations'.
	*/
	public static Table all()
	{
		// getSimpleName() yields "portaluser_contentcontainer_relations", which serves as the SQL
		// table name.
		Table table = new Table(portaluser_contentcontainer_relations.class.getSimpleName()); // Table name = Name of table (=class)

		table.addField(field_portaluser_contentcontainer_relationid);
		table.addField(field_userid);
		table.addField(field_contentcontainerid);
		
		return table;
	}
	
	/**
	* Returns Filter userid equal 'userid'
	*/
	public static Filter filter_userid_equal(String userid)
	{
		Filter filter = new Filter(field_userid, Filter.expression_EQUAL, userid, "string");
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


	// Joins
	public static Join join_portalcontentcontainers()
	{
		// The two tables match on contentcontainerid. The left join keeps relation rows even when
		// no container with that id exists.
		Join jn = new Join(portaluser_contentcontainer_relations.all(), portalcontentcontainers.all(), portaluser_contentcontainer_relations.all().getField("contentcontainerid"), portalcontentcontainers.all().getField("contentcontainerid"), "left");
		return jn;
	}
	
	/**
	 * Always returns a DBResponse of type ADD. Success or error depends only on whether addRecord
	 * returned a non-null id.
	 */
	public static DBResponse insert(DatabaseAction save, String userid, String contentcontainerid)
	{
		DBResponse response = new DBResponse();

		// The table is registered on the action before the Record is built and added, so the SQL
		// built below targets this table.
		save.addTable(all());
		Record rec = new Record();
		// userid is written unconditionally, even when it is null or empty.
		rec.addData(field_userid, userid);
		
		// equalsIgnoreCase("") matches only the empty string. So null or "" leaves the column out
		// of the INSERT, while " " is written as is.
		if (!(contentcontainerid == null || contentcontainerid.equalsIgnoreCase(""))) 
		{
			rec.addData(field_contentcontainerid, contentcontainerid);
		}
		
		response.setTypeADD();
		// The SQL text is built just for this log line, and the string concatenation runs even
		// when debug logging is off.
		log.debug("insert... SQL: "+save.getAddRecordSQL(rec));
		// A non-null id is taken as the key of the new row, and null as failure.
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
