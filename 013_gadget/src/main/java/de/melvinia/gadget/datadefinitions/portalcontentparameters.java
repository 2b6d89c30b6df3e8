/*
 * Describes the portalcontentparameters table as column-name constants and shared Field objects,
 * and builds filters and inserts against it. all() assembles the Table, each filter compares one
 * Field with a string value, and insert() stores a name/value parameter tied to a related object,
 * returning the outcome as a DBResponse. relatedobjecttype says whether relatedobjectid points at
 * a content or at a content variation, using the two constants declared first.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalcontentparameters {

	static Logger log = LoggerFactory.getLogger(portalcontentparameters.class);

	/**
	 * Values meant for the relatedobjecttype column, e.g. passed to insert or to
	 * filter_relatedobjecttype_equal.
	 */
	public static final String relatedobjecttype_CONTENT = "CONTENT";
	public static final String relatedobjecttype_CONTENTVARIATION = "CONTENTVARIATION";
	public static final String contentparameterid = "contentparameterid";
	public static final String name = "name";
	public static final String value = "value";
	public static final String relatedobjecttype = "relatedobjecttype";
	public static final String relatedobjectid = "relatedobjectid";
	
	public static Field field_contentparameterid = new Field(contentparameterid);
	public static Field field_name = new Field(name);
	public static Field field_value = new Field(value);
	public static Field field_relatedobjecttype = new Field(relatedobjecttype);
	public static Field field_relatedobjectid = new Field(relatedobjectid);
	
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, with its five Fields in
		// column order.
		Table table = new Table(portalcontentparameters.class.getSimpleName());
		table.addField(field_contentparameterid);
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
		
		// The table is registered on save before any SQL is built. contentparameterid gets no
		// value in the record.
		save.addTable(all());
		Record record = new Record();
		
		record.addData(field_name, name);
		record.addData(field_value, value);
		record.addData(field_relatedobjecttype, relatedobjecttype);
		record.addData(field_relatedobjectid, relatedobjectid);
		
		response.setTypeADD();
		// The logged SQL comes from the same record that is written on the next line.
		log.debug("insert... SQL: " + save.getAddRecordSQL(record));		
		String id = save.addRecord(record);
		
		// Only a null id counts as failure; the error branch stores that null id with the ERROR
		// status and INSERT_CONTENTPARAMETER_ERROR.
		if (id != null) {
			response.setStatusSUCCESS();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTPARAMETER_SUCCESS");
		} else {
			response.setStatusERROR();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTPARAMETER_ERROR");
		}
		
		
		return response;
		
	}
	
	
	
	
	
    
}
