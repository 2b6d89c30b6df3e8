/*
 * Describes the portal navigation-container table with its name and required authorizations. all()
 * builds the Table from shared Fields, the filters match on container id or portal id, and
 * join_portalnavigationitems links each container to the navigation items that name it as their
 * child container.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalnavigationcontainers {

	static Logger log = LoggerFactory.getLogger(portalnavigationcontainers.class);
	
	public final static String navigationcontainerid = "navigationcontainerid";
	public final static String portalid = "portalid";
	public final static String name = "name";
	public final static String requiredauthorizations = "requiredauthorizations";

	public static Field field_navigationcontainerid = new Field(navigationcontainerid);
	public static Field field_portalid = new Field(portalid);
	public static Field field_name = new Field(name);
	public static Field field_requiredauthorizations = new Field(requiredauthorizations);	
	
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, with its four Fields in
		// column order.
		Table table = new Table(portalnavigationcontainers.class.getSimpleName());
		table.addField(field_navigationcontainerid);
		table.addField(field_portalid);
		table.addField(field_name);
		table.addField(field_requiredauthorizations);
		
		return table;
	}

	
	
	
	// FILTERS
	
	public static Filter filter_navigationcontainerid_equal(String navigationcontainerid) {
		Filter filter = new Filter (field_navigationcontainerid, Filter.expression_EQUAL, navigationcontainerid, "string");
		return filter;
	}
	
	public static Filter filter_portalid_equal(String portalid) {
		Filter filter = new Filter (field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}
    
    
    // JOINED TABLES
    
    public static Join join_portalnavigationitems() {
    	
    	// Left join matching this container's navigationcontainerid against the items'
    	// childnavigationcontainerid, not against any container id column on the item side.
    	Join jn = new Join (
    			all(), 
    			portalnavigationitems.all(), 
    			all().getField(navigationcontainerid), 
    			portalnavigationitems.all().getField("childnavigationcontainerid"), 
    			"left");
    	
    	return jn;
    }


}
