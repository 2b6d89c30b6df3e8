/*
 * Loads one graph node definition by its id from the system database and keeps its name, label and
 * idtag, plus its properties keyed by property name. The constructor runs in a fixed order: the
 * node row is fetched into xml, then the HAS-linked Property rows are built into the map, and only
 * then are the plain fields copied out of xml. The mapping, converting and skip-history lookups
 * are all worked out from that property map. The name and label setters write back through one
 * shared update query, and static helpers list the NodeCollection ids that deliver or complement a
 * node by name.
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

public class Node {

     
    private static Logger log = LogManager.getLogger(Gadget.NAME);
    private XML xml = null;
    private String nodeid = null;
    private String name = null;
    private String label = null;
    private String idtag = null;
    private HashMap<String, Object> hmProperties = null;

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; for example O'Neil becomes O\'Neil and a\b becomes a\\b, which keeps the
     * value inside a single-quoted query literal. Null is returned as null.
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

    public String getIdtag() {
        return idtag;
    }

    public String getId() {
        return nodeid;
    }
    /**
     * Returns the field itself, so changes a caller makes are seen by getMappings, getConvertings
     * and the skip checks; every value is a Property even though the map is typed Object.
     */
    public HashMap<String, Object> properties() {
        return hmProperties;
    }

    /**
     * The field is changed before the write, so it keeps the new value even when updateField
     * reports false.
     */
    public Boolean setName(String name) {
        this.name = name;
        return updateField("name", this.name);
    }
    
    public Boolean setLabel(String label) {
        this.label = label;
        return updateField("label", this.label);
    }
   

    /**
     * Order matters: nodeid must be set before both queries, and init reads xml, so init runs
     * last. A missing node throws ERROR_NO_NODE and a node with no properties throws
     * ERROR_NO_PROPERTIES, so the constructor never returns a half-built Node.
     */
    public Node(String nodeid) throws Exception{
        this.nodeid = nodeid;
        this.xml = getData();
        this.hmProperties = getProperties();
        init();

    }

    private XML getData() throws Exception {

        String statement = "MATCH (n:Node{nodeid: '" + escapeLiteral(nodeid) + "'}) "
                + "RETURN n.name as name, "
                + "n.label as label, "
                + "n.idtag as idtag;";

        log.debug("getData()...statement: " + statement);

        XML xmlData = null;
        try {
            // A GraphException is only logged; xmlData stays null, and the missing-node exception
            // below is what reaches the caller.
            xmlData = CollectorEngine.systemdb.getXML(statement, "nodes", "node");
        } catch (GraphException e) {
            log.error("init()...[ERROR]: ", e);
        };
        if (xmlData != null && xmlData.hasNodes()) {
            return xmlData.findNode("node");
        } else {
            throw new Exception("ERROR_NO_NODE");
        }
    }

     private HashMap<String, Object> getProperties() throws Exception {

        String statement = "MATCH (n:Node{nodeid: '" + escapeLiteral(nodeid) + "'})"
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
                // Each child element is one Property row, and its four columns feed the Property
                // constructor, which splits skiphistoryevent into a list.
                Iterator<Element> iProperties = xmlData.getChildren();
                while (iProperties.hasNext()) {
                    XML xmlProperty = new XML(iProperties.next());
      
                    String name = xmlProperty.getValue("name");
                    String sourcename = xmlProperty.getValue("sourcename");
                    String convertingcode = xmlProperty.getValue("convertingcode");
                    String skiphistoryevent = xmlProperty.getValue("skiphistoryevent");
                    Property property = new Property(name, sourcename, convertingcode, skiphistoryevent);
                    // Keyed by property name, so a later row with the same name replaces the
                    // earlier one.
                    hmProperties.put(name, property);
                }

            }
        } catch (GraphException e) {
            log.error("getProperties()...[ERROR]: ", e);
        }
 
        // A query error and a query with zero rows both leave the map empty, so both raise
        // ERROR_NO_PROPERTIES.
        if (hmProperties != null && !hmProperties.isEmpty()) {
            return hmProperties;
        } else {
            throw new Exception("ERROR_NO_PROPERTIES");
        }
     }
         /**
          * Turns the property map around into source name to property names. Example: firstname
          * and givenname, both with sourcename fn, give fn -> "firstname;givenname" in HashMap
          * iteration order, which is not fixed.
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
     * Only properties with a real converting code are kept; null, the text "null" in any case, and
     * the empty string are left out, so the result can have fewer entries than the property map.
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
    /**
     * Gathers the names of properties whose skip list holds the lowercased event, and returns an
     * empty list when none match.
     */
    public List<String> getSkipHistory(String event) {
        List<String> lSkip = new ArrayList<String>(); 
        for (Map.Entry<String, Object> entry : hmProperties.entrySet()) {
            String key = entry.getKey();
            Property property = (Property) entry.getValue();
            Boolean bSkip = property.hastoskiphistoryevent(event);
            if (bSkip) {
                lSkip.add(property.name());
            }
        }

        return lSkip;
    }
    /**
     * Keys are unique, so at most one entry matches; an unknown objectname gives false.
     */
    public Boolean checkSkipHistory(String event, String objectname) {
        Boolean bSkip = false; 
        for (Map.Entry<String, Object> entry : hmProperties.entrySet()) {
            String key = entry.getKey();
            if (key.equals(objectname)) {
                Property property = (Property) entry.getValue();
                bSkip = property.hastoskiphistoryevent(event);
           }
        }

        return bSkip;
    }

    private void init() {

        this.name = xml.getValue("name");
        this.label = xml.getValue("label");
        this.idtag = xml.getValue("idtag");

    }

    /**
     * Builds MATCH followed by SET n.<field> = '<value>'. Field is placed as a property name, so
     * the setters pass only fixed names such as name and label. The query result is ignored, and
     * only a GraphException makes the answer false.
     */
    private Boolean updateField(String field, String value) {
        Boolean success = true;

        String statement = "MATCH (n:Node{nodeid: '" + escapeLiteral(nodeid) + "'})";
        statement = statement + "SET n." + field + " = '" + escapeLiteral(value) + "'";

        try {
            CollectorEngine.systemdb.getXML(statement, "nodes", "node");
        } catch (GraphException e) {
            success = false;
        }
        return success;
    }
    /**
     * Follows DELIVERS edges into the node with this name and returns the ids of the
     * NodeCollections at their other end; a GraphException gives null, not an empty list, so
     * callers must check for null.
     */
    public static List<String> getDeliveringCollections(String nodename) {
        List<String> list = new ArrayList<String>();

        String statement = "MATCH (n:Node {name:'" + escapeLiteral(nodename) + "'})<-[:DELIVERS]-(col:NodeCollection) "
                + "RETURN col.nodecollectionid AS nodecollectionid;";
        try {
            list = CollectorEngine.systemdb.getList(statement, "nodecollectionid");
        } catch (GraphException e) {
            return null;
        }

        return list;
    }
    /**
     * The same lookup over COMPLEMENTS edges, also returning null on a query error.
     */
    public static List<String> getComplementingCollections(String nodename) {
        List<String> list = new ArrayList<String>();

        String statement = "MATCH (n:Node {name:'" + escapeLiteral(nodename) + "'})<-[:COMPLEMENTS]-(col:NodeCollection) "
                + "RETURN col.nodecollectionid AS nodecollectionid;";
        try {
            list = CollectorEngine.systemdb.getList(statement, "nodecollectionid");
        } catch (GraphException e) {
            return null;
        }

        return list;
    }

	
}
