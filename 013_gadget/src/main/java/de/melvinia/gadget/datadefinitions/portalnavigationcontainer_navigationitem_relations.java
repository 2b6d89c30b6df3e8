/*
 * Describes the table linking navigation containers to navigation items, with an order column used
 * for sorting. all() builds the Table, the filters select rows by item or container, the two joins
 * left-join each relation row to its item and to its container, and the sort methods order results
 * by the order column in either direction.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Sort;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalnavigationcontainer_navigationitem_relations {

	static Logger log = LoggerFactory.getLogger(portalnavigationcontainer_navigationitem_relations.class);
	
	public final static String navigationcontainer_navigationitem_relationid = "navigationcontainer_navigationitem_relationid";
	public final static String navigationcontainerid = "navigationcontainerid";
	public final static String navigationitemid = "navigationitemid";
	public final static String order = "order";	
	
	public static Field field_navigationcontainer_navigationitem_relationid = new Field(navigationcontainer_navigationitem_relationid);
	/**
	 * These two id Fields are the only ones here built with the extra true argument; the relation
	 * id and order Fields use the one-argument form.
	 */
	public static Field field_navigationcontainerid = new Field(navigationcontainerid, true);
	public static Field field_navigationitemid = new Field(navigationitemid, true);
	public static Field field_order = new Field(order);
	
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, with its four Fields in
		// column order.
		Table table = new Table(portalnavigationcontainer_navigationitem_relations.class.getSimpleName());
		table.addField(field_navigationcontainer_navigationitem_relationid);
		table.addField(field_navigationcontainerid);
		table.addField(field_navigationitemid);
		table.addField(field_order);
		
		return table;
	}

	
	
	
	// FILTERS
	
	public static Filter filter_navigationitemid_equal(String navigationitemid) {
		Filter filter = new Filter (field_navigationitemid, Filter.expression_EQUAL, navigationitemid, "string");
		return filter;
	}

	public static Filter filter_navigationcontainerid_equal(String navigationcontainerid) {
		Filter filter = new Filter (field_navigationcontainerid, Filter.expression_EQUAL, navigationcontainerid, "string");
		return filter;
	}
	
	
    
    
    // JOINED TABLES
    
    public static Join join_portalnavigationitems() {
    	
    	// Joined as "left" on navigationitemid; the item side looks its key up by the literal
    	// column name.
    	Join jn = new Join (
    			all(), 
    			portalnavigationitems.all(), 
    			all().getField(navigationitemid), 
    			portalnavigationitems.all().getField("navigationitemid"), 
    			"left");
    	
    	return jn;
    }
    
    public static Join join_portalnavigationcontainers() {
    	
    	// Joined as "left" on navigationcontainerid in both tables.
    	Join jn = new Join (
    			all(), 
    			portalnavigationcontainers.all(), 
    			all().getField(navigationcontainerid), 
    			portalnavigationcontainers.all().getField(portalnavigationcontainers.navigationcontainerid), 
    			"left");
    	
    	return jn;
    }    
    
    /**
     * Sorts on the order column, taken by name from a freshly built Table; sort_order_asc below
     * does the same in ascending direction.
     */
    public static Sort sort_order_desc() {
    	Sort srt = new Sort (all().getField(order), Sort.direction_DESCENDING);
    	return srt;
    }

    public static Sort sort_order_asc() {
    	Sort srt = new Sort (all().getField(order), Sort.direction_ASCENDING);
    	return srt;
    }    
    
}
