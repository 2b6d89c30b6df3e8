/*
 * Reads and changes NodeCollection entries in the system graph database and starts runs of a
 * single collection. Lookups go from a collector id to its collections, ordered by the
 * sequenceposition on BELONGS_TO, or from a collection back to its collector. runNodeCollection
 * uses the second lookup to build a Collector limited to one collection and hands it to the
 * scheduler. Updates either reset the counters of every collection of a collector, or change one
 * collection's fields and merge new values into its stored parameter XML. Query errors are logged
 * and turned into empty lists, null or false.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeCollectionManager {

    private static Logger log = LogManager.getLogger(Gadget.NAME);

    /**
     * Backslashes are doubled first and quotes escaped afterwards, so it's becomes it\'s and the
     * added backslash is not doubled.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public NodeCollectionManager() throws Exception {
    }

    /**
     * Returns collection ids in the order of the sequenceposition on each BELONGS_TO edge.
     */
    public static ArrayList<String> getNodeCollectionsList(String collectorid) throws Exception {

        String statement = "MATCH (co:Collector{collectorid: '" + escapeLiteral(collectorid) + "'})"
                + " <-[r:BELONGS_TO]->(col:NodeCollection) "
                + "RETURN col.nodecollectionid as nodecollectionid "
                + "ORDER BY r.sequenceposition;";
        log.debug("getNodeCollectionsList()...statement: " + statement);
        ArrayList<String> lData = null;
        try { 
            lData = (ArrayList<String>) CollectorEngine.systemdb.getList(statement, "nodecollectionid");
        } catch (GraphException e) {
            log.error("getNodeCollectionsList()...[ERROR]: ", e);
        }

        // getList may return null, and a GraphException leaves lData null; both cases become an
        // empty list, so callers never get null.
        if (lData == null) {
            lData = new ArrayList<String>();
        }
  
        return lData;
    }
    /**
     * Same query as getNodeCollectionsList but also matched on nodecollectionid, so the list holds
     * the given id only when that collection belongs to the collector, and is empty otherwise.
     */
    public static ArrayList<String> getNodeCollectionList(String collectorid, String collectionid) throws Exception {

        String statement = "MATCH (co:Collector{collectorid: '" + escapeLiteral(collectorid) + "'})"
                + " <-[r:BELONGS_TO]->(col:NodeCollection{nodecollectionid: '" + escapeLiteral(collectionid) +"'}) "
                + "RETURN col.nodecollectionid as nodecollectionid "
                + "ORDER BY r.sequenceposition;";
        log.debug("getNodeCollectionList()...statement: " + statement);
        ArrayList<String> lData = null;
        try { 
            lData = (ArrayList<String>) CollectorEngine.systemdb.getList(statement, "nodecollectionid");
        } catch (GraphException e) {
            log.error("getNodeCollectionList()...[ERROR]: ", e);
        }

        if (lData == null) {
            lData = new ArrayList<String>();
        }
  
        return lData;
    }

    public static void runNodeCollection(String engineid, String collectionid) throws Exception {

        // The owning collector is looked up first because Collector needs both the engine id and
        // the collector id; the collection id is set afterwards so the run covers just this
        // collection.
        String collectorid = getCollectorFromNodeCollection(collectionid);

        Collector thiscollector = new Collector(engineid, collectorid);
        thiscollector.setRunNodecollectionid(collectionid);

        CollectorEngine.collectorscheduler.launch(engineid, thiscollector);

        return;
    }


    /**
     * Returns the collectorid reached over BELONGS_TO, or null when the query fails.
     */
    private static String getCollectorFromNodeCollection(String collectionid) {

        String statement = "MATCH (nc:NodeCollection{nodecollectionid: '" + escapeLiteral(collectionid) + "'}) "
                + "-[r:BELONGS_TO]->(col:Collector) "
                + "RETURN col.collectorid as collectorid";

        log.debug("getCollectorFromNodeCollection()...statement: " + statement);

        String string = null;
        try {
            string = CollectorEngine.systemdb.getString(statement, "collectorid");

        } catch (GraphException e) {
            log.error("getCollectorFromNodeCollection()...[ERROR]: ", e);
        }

        return string;
    }
      /*************************************************************************
     * Reset Nodecollections
     *
     *************************************************************************/
      public static Boolean resetNodeCollections(String collectorid) {

        // Sets all four counters to the quoted string '0' on every NodeCollection of the
        // collector. The result is false only on a GraphException and true even when no collection
        // matched.
        Boolean success = true;
        String statement = "MATCH (nc:NodeCollection) "
                + "-[r:BELONGS_TO]->(col:Collector {collectorid: '" + escapeLiteral(collectorid) + "'}) "
                + "SET nc.lastcountadd =  '0', nc.lastcountdelete = '0', nc.lastcountmodify = '0', nc.lastcounttotal = '0';";

        log.debug("resetNodeCollections()...statement: " + statement);
        try {
            CollectorEngine.systemdb.getXML(statement, "nodes", "node");

        } catch (GraphException e) {
            success = false;
         }
        return success;
    }
/*************************************************************************
     * Modify nodecollection
     *
     * @param collectionid
     * @param name
     * @param description
     * @param status
     * @param processingmode
     * @param parameters
     *
     * @return result of the parameter update, true if no parameters are given
     * @throws java.lang.Exception
     *************************************************************************/
    public static Boolean modifyNodeCollection(String collectionid, String name, String description,
            String status, String processingmode, String parameters) throws Exception {

        Boolean success = true;
 
       
        // Current values are loaded so each field is written only when it is given and differs.
        // The comparison ignores case, so a change only in case, such as Active to active, is not
        // written.
        NodeCollection thisnodecollection = new NodeCollection(collectionid);
        if (name != null && !name.equalsIgnoreCase(thisnodecollection.getName())) {
            thisnodecollection.setName(name);
        }
        if (description != null  && !description.equalsIgnoreCase(thisnodecollection.getDescription())) {
            thisnodecollection.setDescription(description);
        }
        if (status != null  && !status.equalsIgnoreCase(thisnodecollection.getStatus())) {
            thisnodecollection.setStatus(status);
        }
        if (processingmode != null  && !processingmode.equalsIgnoreCase(thisnodecollection.getProcessingmode())) {
            thisnodecollection.setProcessingMode(processingmode);
        }

        // Setter results are not checked, so the returned value comes only from the parameter
        // merge, and it is true when parameters is null.
        if (parameters != null) {
            success = modifyNodecollectionParameters(collectionid, parameters);
        }
  
        return success;
    }
    /**
     * Merges the given parameter XML into the collection's stored parameters. Only names already
     * present are updated; unknown elements are skipped. Any exception is logged and gives false;
     * otherwise the result is what setParameters reports.
     */
    public static Boolean modifyNodecollectionParameters(String collectionid, String parameters) {
        Boolean success = true;
        try {
            NodeCollection thisnodecollection = new NodeCollection(collectionid);
        
            // Both replacements run on the raw text before it is parsed, so values quoted with
            // single quotes reach the parser in double quotes.
            parameters = parameters.replace("'","\"");
            parameters = parameters.replace("\\","\\\\");

            XML xmlParameters = new XML(parameters);
            XML xmlCurrentParameters = new XML(thisnodecollection.getParameters());
  
            xmlParameters.getElementStream()
                .filter(e -> (true))
                .forEach(e -> {
                    log.info("modifyNodecollectionParameters()...nodecollection parameters: " + e.getName());
                    log.info("modifyNodecollectionParameters()...nodecollection value: " + e.getText());
                    // Each incoming element is matched to the stored nodeparameter whose name
                    // attribute equals the element name; for example, <timeout>30</timeout> sets
                    // the text of nodeparameter name='timeout' to 30.
                    XML xmlTest = xmlCurrentParameters.findNode("//nodeparameters/nodeparameter[@name='"+ e.getName() +"']");
                    if (xmlTest != null) {
                        xmlTest.setText(e.getText());
                    }
                });
            log.info("modifyNodecollectionParameters()...nodecollection parameters: " + xmlCurrentParameters);
            // The whole merged document is written back at once, including the stored parameters
            // the input did not mention.
            success = thisnodecollection.setParameters(xmlCurrentParameters.toString());
        } catch (Exception e) {
            log.error("modifyNodecollectionParameters()...[ERROR]: ", e);
            success = false;
        }
  
        return success;
    }

}
