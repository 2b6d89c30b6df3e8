/*
 * Describes the portal content-container table with its name and render style columns. all()
 * builds the Table from the shared Fields, the two filters match on container id or portal id, and
 * the join links each container to its rows in portalcontentcontainer_contentvariation_relations
 * through contentcontainerid. Those relation rows can in turn be joined to content variations
 * through that class's own join.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalcontentcontainers {

	static Logger log = LoggerFactory.getLogger(portalcontentcontainers.class);
	
	public final static String contentcontainerid = "contentcontainerid";
	public final static String portalid = "portalid";
	public final static String name = "name";
	public final static String renderstylefile = "renderstylefile";
	public final static String renderstylesheet = "renderstylesheet";	
	
	public static Field field_contentcontainerid = new Field(contentcontainerid);
	public static Field field_portalid = new Field(portalid);
	public static Field field_name = new Field(name);
	public static Field field_renderstylefile = new Field(renderstylefile);
	public static Field field_renderstylesheet = new Field(renderstylesheet);
	
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, with its five Fields in
		// column order.
		Table table = new Table(portalcontentcontainers.class.getSimpleName());
		table.addField(field_contentcontainerid);
		table.addField(field_portalid);
		table.addField(field_name);
		table.addField(field_renderstylefile);
		table.addField(field_renderstylesheet);
		
		return table;
	}

	
	// FILTERS
	public static Filter filter_contentcontainerid_equal(String contentcontainerid) {
		Filter filter = new Filter (field_contentcontainerid, Filter.expression_EQUAL, contentcontainerid, "string");
		return filter;
	}
	
    public static Filter filter_portalid_equal(String portalid) {
		Filter filter = new Filter (field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}    
    
    
    // JOINED TABLES
    
    
	public static Join join_portalcontentcontainer_contentvariation_relations() {
		
		// Joined as "left", keyed on contentcontainerid in both tables; the key fields are looked
		// up by name on freshly built Tables.
		Join jn = new Join (
				all(), 
				portalcontentcontainer_contentvariation_relations.all(), 
				portalcontentcontainers.all().getField(contentcontainerid), 
				portalcontentcontainer_contentvariation_relations.all().getField(portalcontentcontainer_contentvariation_relations.contentcontainerid), 
				"left");
		
		return jn;
	}    
    
}
