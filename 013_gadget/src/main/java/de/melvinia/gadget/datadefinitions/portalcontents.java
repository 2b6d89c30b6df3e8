/*
 * Describes the portal content table, whose rows carry a type, a tag name, required authorizations
 * and related data. all() builds the Table from shared Fields, the filters match on portal id or
 * content id, and join_portalcontentvariations left-joins each content to its variations through
 * contentid.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalcontents {

	static Logger log = LoggerFactory.getLogger(portalcontents.class);
	
	public final static String contentid = "contentid";
	public final static String portalid = "portalid";
	public final static String name = "name";
	public final static String type = "type";
	public final static String tagname = "tagname";
	public final static String requiredauthorizations = "requiredauthorizations";
	public final static String relateddata = "relateddata";
	
	
	// Member variables
	
	
	public static Field field_contentid = new Field(contentid);
	public static Field field_portalid = new Field(portalid);
	public static Field field_name = new Field(name);
	public static Field field_type = new Field(type);
	public static Field field_tagname = new Field(tagname);
	public static Field field_requiredauthorizations = new Field(requiredauthorizations);
	public static Field field_relateddata = new Field(relateddata);

	
	public static Table all() {
		
		// New Table on every call, named after this class's simple name, with its seven Fields in
		// column order.
		Table table = new Table(portalcontents.class.getSimpleName());
		table.addField(field_contentid);
		table.addField(field_portalid);
		table.addField(field_name);
		table.addField(field_type);
		table.addField(field_tagname);
		table.addField(field_requiredauthorizations);
		table.addField(field_relateddata);
		
		return table;
	}

	
	
	// FILTERS
	public static Filter filter_portalid_equal(String portalid) {
		Filter filter = new Filter (field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}
	
	
	public static Filter filter_contentid_equal(String contentid) {
		Filter filter = new Filter (field_contentid, Filter.expression_EQUAL, contentid, "string");
		return filter;
	}
    
    
    // JOINED TABLES
    
    public static Join join_portalcontentvariations() {
    	
    	// Joined as "left", keyed on contentid in both tables; the key fields are looked up by
    	// name on freshly built Tables.
    	Join jn = new Join (
    			all(), 
    			portalcontentvariations.all(), 
    			portalcontents.all().getField(contentid), 
    			portalcontentvariations.all().getField(portalcontentvariations.contentid), 
    			"left");
    	
    	return jn;
    }
    
}
