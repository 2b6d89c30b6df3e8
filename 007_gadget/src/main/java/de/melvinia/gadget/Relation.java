/*
 * Loads one relation definition by its id from the system database: its name, label, the labels at
 * its source and target ends, its direction, and its Property map keyed by name. The constructor
 * queries the relation row into xml, then its HAS-linked properties, and only afterwards copies
 * the plain fields out of xml; it throws if either query finds nothing. The mapping and converting
 * lookups are worked out from the property map, and setName writes back through a shared update
 * query. Static helpers find the relation collections and node collections that deliver a relation
 * by name.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class Relation {
    
    private static Logger log = LogManager.getLogger(Gadget.NAME);

    private XML xml = null;
    private String relationid = null;
    private String name = null;
    private String label = null;
    private String sourcelabel = null;
    private String targetlabel = null;
    private String direction = null;
    /**
     * Package-private and read by getMappings and getConvertings; every value is a Property.
     */
    HashMap<String, Object> hmProperties = null;

    /**
     * Backslashes are doubled before quotes are escaped, so a\b becomes a\\b and O'Neil becomes
     * O\'Neil.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
 
    public XML getXML() {
        return xml;
    }
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getSourceLabel() {
        return sourcelabel;
    }

    public String getTargetLabel() {
        return targetlabel;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * The field changes before the write and stays changed even if updateField returns false.
     */
    public Boolean setName(String name) {
        this.name = name;
        return updateField("name", this.name);
    }
    
    /**
     * relationid must be set before both queries, and init reads xml, so init runs last; the
     * constructor throws ERROR_NO_RELATION or ERROR_NO_PROPERTIES rather than return a partial
     * Relation.
     */
    public Relation(String relationid) throws Exception{
        this.relationid = relationid;
        this.xml = getData();
        this.hmProperties = getProperties();
        init();

    }

    private XML getData() throws Exception {

        String statement = "MATCH (n:Relation{relationid: '" + escapeLiteral(relationid) + "'}) "
                + "RETURN n.name as name, "
                + "n.label as label, "
                + "n.sourcelabel as sourcelabel, "
                + "n.targetlabel as targetlabel, "
                + "n.direction as direction;";

        log.debug("getData()...statement: " + statement);

        XML xmlData = null;
        try {
            // A GraphException is only logged; xmlData stays null, which leads to
            // ERROR_NO_RELATION below.
            xmlData = CollectorEngine.systemdb.getXML(statement, "relations", "relation");
        } catch (GraphException e) {
            log.error("init()...[ERROR]: ", e);
        };
        if (xmlData != null && xmlData.hasNodes()) {
            return xmlData.findNode("relation");
        } else {
            throw new Exception("ERROR_NO_RELATION");
        }
    }

     private HashMap<String, Object> getProperties() throws Exception {

        String statement = "MATCH (r:Relation{relationid: '" + escapeLiteral(relationid) + "'})"
                + " -[:HAS]->(p:Property) "
                + "RETURN p.name as name, "
                + "p.sourcename as sourcename, "
                + "p.convertingcode as convertingcode, " 
                + "p.skiphistoryevent as skiphistoryevent;";
 
        log.debug("getProperties()...statement: " + statement);

        HashMap<String, Object> hmProperties = new HashMap<String, Object>();
        XML xmlData = null;
        try {
            xmlData = CollectorEngine.systemdb.getXML(statement, "properties", "property");
            if (xmlData != null && xmlData.hasNodes()) {
                Iterator<Element> iProperties = xmlData.getChildren();
                while (iProperties.hasNext()) {
                    XML xmlProperty = new XML(iProperties.next());
      
                    String name = xmlProperty.getValue("name");
                    String sourcename = xmlProperty.getValue("sourcename");
                    String convertingcode = xmlProperty.getValue("convertingcode");
                    String skiphistoryevent = xmlProperty.getValue("skiphistoryevent");
                    Property property = new Property(name, sourcename, convertingcode, skiphistoryevent);
                    // Keyed by property name, so a repeated name keeps only the last row.
                    hmProperties.put(name, property);
                }

            }
        } catch (GraphException e) {
            log.error("getProperties()...[ERROR]: ", e);
        }
 
        // A failed query and a query with zero rows both leave the map empty and throw
        // ERROR_NO_PROPERTIES.
        if (hmProperties != null && !hmProperties.isEmpty()) {
            return hmProperties;
        } else {
            throw new Exception("ERROR_NO_PROPERTIES");
        }
     }
    /**
     * Groups property names by source name. Example: start and begin, both fed from src, give src
     * -> "start;begin" or "begin;start", since HashMap order is not fixed.
     */
    public HashMap<String, String> getMappings() {
        HashMap<String, String> hmMappings = new HashMap<String, String>(); 

        // properties fed from the same source name are joined with ';'
        for (Map.Entry<String, Object> entry : hmProperties.entrySet()) {
             String key = entry.getKey();
             Property property = (Property) entry.getValue();
             String sourcename = property.sourcename();
             if (hmMappings.containsKey(sourcename)) {
                 String value = hmMappings.get(sourcename);
                 value = value + ";" + key;
                 hmMappings.put(sourcename, value);
             } else {
                 hmMappings.put(sourcename, key);
             }
        }

        return hmMappings;
    }

    
    /**
     * Leaves out properties whose code is null, the text "null" in any case, or empty.
     */
    public HashMap<String, String> getConvertings() {
        HashMap<String, String> hmConvertings = new HashMap<String, String>(); 
        for (Map.Entry<String, Object> entry : hmProperties.entrySet()) {
            String key = entry.getKey();
            Property property = (Property) entry.getValue();
            String convertingcode = property.convertingcode();
            if (convertingcode != null && !convertingcode.equalsIgnoreCase("null") && !convertingcode.equalsIgnoreCase("")) {
                hmConvertings.put(key, convertingcode);
            }
        }

        return hmConvertings;
    }	

    private void init() {

        this.name = xml.getValue("name");
        this.label = xml.getValue("label");
        this.sourcelabel = xml.getValue("sourcelabel");
        this.targetlabel = xml.getValue("targetlabel");
        this.direction = xml.getValue("direction");

    }
    
    /**
     * Builds MATCH followed by SET n.<field> = '<value>'; field is used as a property name, so
     * setName passes the fixed name "name". Only a GraphException makes the result false.
     */
    private Boolean updateField(String field, String value) {
        Boolean success = true;

        String statement = "MATCH (n:Relation{relationid: '" + escapeLiteral(relationid) + "'})";
        statement = statement + "SET n." + field + " = '" + escapeLiteral(value) + "'";

        try {
            CollectorEngine.systemdb.getXML(statement, "relations", "relation");
        } catch (GraphException e) {
            success = false;
        }
        return success;
    }
   
    /**
     * Returns the ids of RelationCollections with a DELIVERS edge into the relation of this name,
     * or null on a query error.
     */
    public static List<String> getDeliveringRelationCollections(String relationname) {
        List<String> list = new ArrayList<String>();

        String statement = "MATCH (n:Relation {name:'" + escapeLiteral(relationname) + "'})<-[:DELIVERS]-(col:RelationCollection) "
                + "RETURN col.relationcollectionid AS relationcollectionid;";
        try {
            list = CollectorEngine.systemdb.getList(statement, "relationcollectionid");
        } catch (GraphException e) {
            return null;
        }

        return list;
    }
    /**
     * Same lookup for NodeCollections that deliver the relation, again null on a query error.
     */
    public static List<String> getDeliveringNodeCollections(String relationname) {
        List<String> list = new ArrayList<String>();

        String statement = "MATCH (n:Relation {name:'" + escapeLiteral(relationname) + "'})<-[:DELIVERS]-(col:NodeCollection) "
                + "RETURN col.nodecollectionid AS nodecollectionid;";
        try {
            list = CollectorEngine.systemdb.getList(statement, "nodecollectionid");
        } catch (GraphException e) {
            return null;
        }

        return list;
    }

	
}
