/*
 * Describes the portalcontentattributes table as column-name constants and matching shared Field
 * objects, and builds filters and inserts against it. all() assembles a Table from those Fields,
 * each filter wraps one Field in an equality test on a string value, and insert() fills a Record
 * with a name/value pair tied to a related object and reports the result as a DBResponse.
 * relatedobjecttype says whether relatedobjectid points at a content or at a content variation.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalcontentattributes {

	static Logger log = LoggerFactory.getLogger(portalcontentattributes.class);

	/**
	 * Values meant for the relatedobjecttype column, e.g. passed to insert or to
	 * filter_relatedobjecttype_equal.
	 */
	public static final String relatedobjecttype_CONTENT = "CONTENT";
	public static final String relatedobjecttype_CONTENTVARIATION = "CONTENTVARIATION";
	
	public static final String contentattributeid = "contentattributeid";
	public static final String name = "name";
	public static final String value = "value";
	public static final String relatedobjecttype = "relatedobjecttype";
	public static final String relatedobjectid = "relatedobjectid";
	
	public static Field field_contentattributeid = new Field(contentattributeid);
	public static Field field_name = new Field(name);
	public static Field field_value = new Field(value);
	public static Field field_relatedobjecttype = new Field(relatedobjecttype);
	public static Field field_relatedobjectid = new Field(relatedobjectid);
	
	
	
	
	public static Table all() {
		
		// Builds a new Table on every call, named after this class's simple name, with the five
		// shared Field objects in column order.
		Table table = new Table(portalcontentattributes.class.getSimpleName());
		table.addField(field_contentattributeid);
		table.addField(field_name);
		table.addField(field_value);
		table.addField(field_relatedobjecttype);
		table.addField(field_relatedobjectid);
		return table;
	}

	
	
	
	// FILTERS
	
	public static Filter filter_relatedobjectidid_equal(String relatedobjectid) {
		Filter filter = new Filter (field_relatedobjectid, Filter.expression_EQUAL, relatedobjectid, "string");
		return filter;
	}

	public static Filter filter_relatedobjecttype_equal(String relatedobjecttype) {
		Filter filter = new Filter (field_relatedobjecttype, Filter.expression_EQUAL, relatedobjecttype, "string");
		return filter;
	}
	
	public static Filter filter_name_equal(String name) {
		Filter filter = new Filter (field_name, Filter.expression_EQUAL, name, "string");
		return filter;
	}
	
	// INSERTS
	
	public static DBResponse insert(DatabaseAction save, String name, String value, String relatedobjecttype, String relatedobjectid) {
		DBResponse response = new DBResponse();
		
		// The table is registered on save before the record is built into SQL or written. No value
		// is set for contentattributeid here.
		save.addTable(all());
		Record record = new Record();
		
		record.addData(portalcontentattributes.field_name, name);
		record.addData(portalcontentattributes.field_value, value);
		record.addData(portalcontentattributes.field_relatedobjecttype, relatedobjecttype);
		record.addData(portalcontentattributes.field_relatedobjectid, relatedobjectid);
		
		response.setTypeADD();
		// The SQL is generated from the same record just before it is written, so the debug log
		// shows exactly what addRecord receives.
		log.debug("insert... SQL: " + save.getAddRecordSQL(record));
		String id = save.addRecord(record);
		
		// A null id from addRecord is the only failure signal here; the error branch still stores
		// that null id alongside the ERROR status.
		if (id != null) {
			response.setStatusSUCCESS();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTATTRIBUTE_SUCCESS");
		} else {
			response.setStatusERROR();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTATTRIBUTE_ERROR");
		}
		
		
		return response;
		
	}
	
	
	
	
	
    
}
