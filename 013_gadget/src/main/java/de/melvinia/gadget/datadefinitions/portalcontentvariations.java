/*
 * Describes the content-variation table, whose rows tie a named variation to a portal and a
 * content. all() builds the Table, the filters match on variation, portal or content id, and the
 * two joins link each variation to its container relations or its user relations through
 * contentvariationid. insert() writes one variation and reports the outcome as a DBResponse,
 * following the same pattern as the parameter and attribute inserts.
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

public class portalcontentvariations {

	static Logger log = LoggerFactory.getLogger(portalcontentvariations.class);
	
	public final static String contentvariationid = "contentvariationid";
	public final static String portalid = "portalid";
	public final static String contentid = "contentid";
	public final static String name = "name";

	
	public static Field field_contentvariationid = new Field(contentvariationid);
	public static Field field_portalid = new Field(portalid);
	public static Field field_contentid = new Field(contentid);
	public static Field field_name = new Field(name);
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, with its four Fields in
		// column order.
		Table table = new Table(portalcontentvariations.class.getSimpleName());
		table.addField(field_contentvariationid);
		table.addField(field_portalid);
		table.addField(field_contentid);
		table.addField(field_name);
		
		return table;
	}

	
	
	
	// FILTERS
	
	public static Filter filter_contentvariationid_equal(String contentvariationid) {
		Filter filter = new Filter (field_contentvariationid, Filter.expression_EQUAL, contentvariationid, "string");
		return filter;
	}
	
	public static Filter filter_portalid_equal(String portalid) {
		Filter filter = new Filter (field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}

	public static Filter filter_contentid_equal(String contentid) {
		Filter filter = new Filter (field_contentid, Filter.expression_EQUAL, contentid, "string");
		return filter;
	}
	
	
    
    
    // JOINED TABLES
    
    public static Join join_portalcontentcontainer_contentvariation_relations() {
    	
    	// Joined as "left" on contentvariationid; the key fields are looked up by name on freshly
    	// built Tables.
    	Join jn = new Join (
    			all(), 
    			portalcontentcontainer_contentvariation_relations.all(), 
    			portalcontentvariations.all().getField(contentvariationid), 
    			portalcontentcontainer_contentvariation_relations.all().getField(portalcontentcontainer_contentvariation_relations.contentvariationid), 
    			"left");
    	
    	return jn;
    }
    
    public static Join join_portaluser_contentvariation_relations() {
    	
    	// Same left join on contentvariationid, but the user-relation side looks its key up by the
    	// literal column name instead of a constant.
    	Join jn = new Join (
    			all(), 
    			portaluser_contentvariation_relations.all(), 
    			portalcontentvariations.all().getField(contentvariationid), 
    			portaluser_contentvariation_relations.all().getField("contentvariationid"), 
    			"left");
    	
    	return jn;
    }
    
    // INSERTS
    
	public static DBResponse insert(DatabaseAction save, String portalid, String contentid, String name) {
		DBResponse response = new DBResponse();
		
		// The table is registered on save before any SQL is built; contentvariationid gets no
		// value in the record.
		save.addTable(all());
		Record record = new Record();
		
		record.addData(field_portalid, portalid);
		record.addData(field_contentid, contentid);
		// The name column is left out when name is null or empty. For example, name "" yields a
		// record holding only portalid and contentid.
		if (name != null && !name.equalsIgnoreCase("")) {
			record.addData(field_name, name);
		}
		
		response.setTypeADD();
		log.debug("insert... SQL: " + save.getAddRecordSQL(record));		
		String id = save.addRecord(record);
		
		// Only a null id counts as failure; the error branch stores that null id with
		// INSERT_CONTENTVARIATION_ERROR.
		if (id != null) {
			response.setStatusSUCCESS();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTVARIATION_SUCCESS");
		} else {
			response.setStatusERROR();
			response.setId(id);
			response.setStatuscode("INSERT_CONTENTVARIATION_ERROR");
		}
		
		
		return response;
		
	}    
    
}
