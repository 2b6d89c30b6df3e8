/*
 * Describes the table that links content containers to content variations, with an order column
 * and a type column holding CONTAINS or CANCONTAIN. all() gives the Table, the filters select rows
 * by variation, container or type, and join_portalcontentvariations left-joins each relation row
 * to the variation it names through contentvariationid. portalcontentcontainers and
 * portalcontentvariations each join back into this table.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Join;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalcontentcontainer_contentvariation_relations {

	static Logger log = LoggerFactory.getLogger(portalcontentcontainer_contentvariation_relations.class);
	
	/**
	 * Values for the type column, to be passed to filter_type_equal.
	 */
	public final static String type_CONTAINS = "CONTAINS";
	public final static String type_CANCONTAIN = "CANCONTAIN";
	
	public final static String contentcontainer_contentvariation_relationid = "contentcontainer_contentvariation_relationid";
	public final static String contentcontainerid = "contentcontainerid";
	public final static String contentvariationid = "contentvariationid";
	public final static String order = "order";
	public final static String type = "type";
	
	
	public static Field field_contentcontainer_contentvariation_relationid = new Field(contentcontainer_contentvariation_relationid);
	public static Field field_contentcontainerid = new Field(contentcontainerid);
	public static Field field_contentvariationid = new Field(contentvariationid);
	public static Field field_order = new Field(order);
	public static Field field_type = new Field(type);
	
	
	
	public static Table all() {
		
		// New Table on each call, named after this class's simple name, holding the five shared
		// Fields in column order.
		Table table = new Table(portalcontentcontainer_contentvariation_relations.class.getSimpleName());
		table.addField(field_contentcontainer_contentvariation_relationid);
		table.addField(field_contentcontainerid);
		table.addField(field_contentvariationid);
		table.addField(field_order);
		table.addField(field_type);
		
		return table;
	}

	
	
	
	// FILTERS
	
	public static Filter filter_contentvariationid_equal(String contentvariationid) {
		Filter filter = new Filter (field_contentvariationid, Filter.expression_EQUAL, contentvariationid, "string");
		return filter;
	}

	public static Filter filter_contentcontainerid_equal(String contentcontainerid) {
		Filter filter = new Filter (field_contentcontainerid, Filter.expression_EQUAL, contentcontainerid, "string");
		return filter;
	}

	public static Filter filter_type_equal(String type) {
		Filter filter = new Filter (field_type, Filter.expression_EQUAL, type, "string");
		return filter;
	}

	
	
	
	// JOINED TABLES
	
	public static Join join_portalcontentvariations() {
		
		// Joined as "left" on contentvariationid. The key fields are looked up by column name on
		// freshly built Tables from each class's all().
		Join jn = new Join (
				all(), 
				portalcontentvariations.all(), 
				all().getField(contentvariationid), 
				portalcontentvariations.all().getField(portalcontentvariations.contentvariationid), 
				"left");
		
		return jn;
	}
	

    
}
