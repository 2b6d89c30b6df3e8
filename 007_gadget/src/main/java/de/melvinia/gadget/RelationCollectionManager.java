/*
 * Reads and updates relation collections in the graph system database through
 * CollectorEngine.systemdb, using Cypher statements built by concatenation with every interpolated
 * id passed through escapeCypherString. The list queries return collection ids in relationship
 * order. The run methods look up the owning collector, build a Collector restricted to one
 * relation collection, and hand it to collectorscheduler. The modify methods load a
 * RelationCollection and write only changed fields, merging parameter XML into the stored
 * document. GraphExceptions are logged or swallowed and become an empty list, null or false.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelationCollectionManager {

	/**
	 * One static logger, named by Gadget.NAME, shared by all the static methods.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	/**
	 * Default class constructor.
	 * 
	 * @throws Exception
	 */
	public RelationCollectionManager() throws Exception {

	} // RelationCollectionManager

	/**
	 * getRelationCollectionsList
	 * 
	 * @param collectorid
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<String> getRelationCollectionsList(String collectorid) throws Exception {
		ArrayList<String> lData = null;

		// Ordering by r.sequenceposition returns the ids in the position recorded on each
		// BELONGS_TO relationship, not in node order.
		String statement = "MATCH (co:Collector{collectorid: '" + escapeCypherString(collectorid) + "'})"
				+ " <-[r:BELONGS_TO]->(col:RelationCollection) RETURN col.relationcollectionid as relationcollectionid ORDER BY r.sequenceposition;";
		log.debug("getRelationCollectionsList()...statement: " + statement);

		try {
			lData = (ArrayList) CollectorEngine.systemdb.getList(statement, "relationcollectionid");
		} catch (GraphException e) {
			log.error("getRelationCollections()...[ERROR]: ", e);
		}
		// Both a failed query and a null result become an empty list, so callers can iterate
		// without a null check.
		if (lData == null) {
			lData = new ArrayList<String>();
		}

		return lData;
	} // getRelationCollectionsList

	/**
	 * getRelationCollectionList
	 * 
	 * @param collectorid
	 * @param collectionid
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<String> getRelationCollectionList(String collectorid, String collectionid) throws Exception {
		ArrayList<String> lData = null;

		// Same query as getRelationCollectionsList with the collection id added to the match, so
		// the list is non-empty only when that collection is linked to that collector.
		String statement = "MATCH (co:Collector{collectorid: '" + escapeCypherString(collectorid) + "'})"
				+ " <-[r:BELONGS_TO]->(col:RelationCollection{relationcollectionid: '" + escapeCypherString(collectionid)
				+ "'}) RETURN col.relationcollectionid as relationcollectionid ORDER BY r.sequenceposition;";
		log.debug("getRelationCollectionList()...statement: " + statement);

		try {
			lData = (ArrayList) CollectorEngine.systemdb.getList(statement, "relationcollectionid");
		} catch (GraphException e) {
			log.error("getRelationCollectionList()...[ERROR]: ", e);
		}
		if (lData == null) {
			lData = new ArrayList<String>();
		}

		return lData;
	} // getRelationCollectionList

	// *****************************************************************************
	// run relationcollection
	// *****************************************************************************

	/**
	 * run Collection
	 * 
	 * @param engineid
	 * @param collectionid
	 * @throws Exception
	 */
	public static void runRelationCollection(String engineid, String collectionid) throws Exception {
		// start a new Collector of the owning collector, restricted to this relationcollection
		String collectorid = getCollectorFromRelationCollection(collectionid);
		Collector thiscollector = new Collector(engineid, collectorid);

		// The restriction is set before the collector is handed to the scheduler, so the launched
		// run already carries it.
		thiscollector.setRunRelationcollectionid(collectionid);

		CollectorEngine.collectorscheduler.launch(engineid, thiscollector);
	} // runRelationCollection

	/**
	 * launch Collection
	 * 
	 * @param engineid
	 * @param collectionid
	 * @param previousthread
	 * @throws Exception
	 */
	public static void runRelationCollection(String engineid, String collectionid, Thread previousthread)
			throws Exception {
		// start a new Collector of the owning collector
		String collectorid = getCollectorFromRelationCollection(collectionid);
		// Resolves the collector and launches it in the same steps as the two-argument overload.
		Collector thiscollector = new Collector(engineid, collectorid);

		thiscollector.setRunRelationcollectionid(collectionid);

		CollectorEngine.collectorscheduler.launch(engineid, thiscollector);
	} // runRelationCollection

	/**
	 * getCollectorFromRelationCollection
	 * 
	 * @param collectionid
	 * @return
	 */
	private static String getCollectorFromRelationCollection(String collectionid) {
		String string = null;

		// Follows BELONGS_TO from the relation collection to its collector; on a GraphException
		// the method returns null.
		String statement = "MATCH (rc:RelationCollection{relationcollectionid: '" + escapeCypherString(collectionid) + "'}) "
				+ "-[r:BELONGS_TO]->(col:Collector) " + "RETURN col.collectorid as collectorid";
		log.debug("getCollectorFromRelationCollection()...statement: " + statement);

		try {
			string = CollectorEngine.systemdb.getString(statement, "collectorid");
		} catch (GraphException e) {
			log.error("getCollectorFromRelationCollection()...[ERROR]: ", e);
		}

		return string;
	} // getCollectorFromRelationCollection

	/**
	 * set LastCount = 0 for Collector
	 * 
	 * @param collectorid
	 * @return
	 */
	public static Boolean resetRelationCollections(String collectorid) {
		Boolean success = true;

		// Sets the four last-count properties to the string '0' on every relation collection
		// linked to the collector.
		String statement = "MATCH (rc:RelationCollection) -[r:BELONGS_TO]->" +
				"(col:Collector {collectorid: '" + escapeCypherString(collectorid) + "'}) " +
				"SET rc.lastcountadd =  '0', " +
				"rc.lastcountdelete = '0', " +
				"rc.lastcountmodify = '0', " +
				"rc.lastcounttotal = '0';";

		log.debug("resetRelationCollections()...statement: " + statement);
		try {
			// getXML only executes the SET statement here, and its result is discarded; success
			// turns false only on a GraphException.
			CollectorEngine.systemdb.getXML(statement, "nodes", "node");
		} catch (GraphException e) {
			success = false;
		}

		return success;
	}

	/**
	 * modify a relationcollection
	 * name, description, status, processingmode, parameters
	 * 
	 * @throws Exception
	 */
	public static Boolean modifyRelationCollection(String collectionid, String name, String description,
			String status, String processingmode, String parameters) throws Exception {
		Boolean success = true;

		// Each field is written only when the argument is non-null and differs ignoring case, so
		// null means keep; e.g. name "Foo" against stored "foo" triggers no setName.
		RelationCollection thisrelationcollection = new RelationCollection(collectionid);

		if (name != null)
			if (!name.equalsIgnoreCase(thisrelationcollection.getName())) {
				thisrelationcollection.setName(name);
			}
		if (description != null)
			if (!description.equalsIgnoreCase(thisrelationcollection.getDescription())) {
				thisrelationcollection.setDescription(description);
			}
		if (status != null)
			if (!status.equalsIgnoreCase(thisrelationcollection.getStatus())) {
				thisrelationcollection.setStatus(status);
			}
		if (processingmode != null)
			if (!processingmode.equalsIgnoreCase(thisrelationcollection.getProcessingmode())) {
				thisrelationcollection.setProcessingMode(processingmode);
			}
		if (parameters != null) {
			// The returned flag comes only from the parameter merge and stays true when parameters
			// is null.
			success = modifyRelationcollectionParameters(collectionid, parameters);
		} // if

		return success;
	} // modifyRelationCollection

	/**
	 * set changed RelationCollection Parameter
	 *
	 * @param collectionid
	 * @param parameters
	 * @return
	 */
	public static Boolean modifyRelationcollectionParameters(String collectionid, String parameters) {
		Boolean success = true;

		try {
			RelationCollection thisrelationcollection = new RelationCollection(collectionid);

			// replace all ' by " for the XML parser and escape backslashes
			parameters = parameters.replace("'", "\"");
			parameters = parameters.replace("\\", "\\\\");

			XML xmlParameters = new XML(parameters);
			XML xmlCurrentParameters = new XML(thisrelationcollection.getParameters());

			// Each element of the incoming XML is matched by name against
			// relationparameter[@name=...] in the stored document; matches get the new text and
			// names with no stored parameter are ignored, so no parameter is ever added.
			xmlParameters.getElementStream().filter((e -> true)).forEach(
					e -> {
						log.info("modifyRelationcollectionParameters()...relationcollection parameters: " + e.getName());
						log.info("modifyRelationcollectionParameters()...relationcollection value: " + e.getText());

						XML xmlTest = xmlCurrentParameters
								.findNode("//relationparameters/relationparameter[@name='" + e.getName() + "']");
						if (xmlTest != null) {
							xmlTest.setText(e.getText());
						} // if
					} );

			log.info("modifyRelationcollectionParameters()...relationcollection parameters: " + xmlCurrentParameters);
			// The whole merged document is written back, and the result of setParameters becomes
			// the returned flag.
			success = thisrelationcollection.setParameters(xmlCurrentParameters.toString());

		} catch (Exception e) {
			log.error("modifyRelationcollectionParameters()...[ERROR]: ", e);
			success = false;
		} // catch

		return success;
	} // modifyRelationcollectionParameters

	/**
	 * escape a value for use inside a single-quoted Cypher string literal
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeCypherString(String value) {
		// A null value passes through, and concatenating it into a statement inserts the text
		// null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslash added before a quote is not doubled
		// again: O'Brien becomes O\'Brien, and a\'b becomes a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	} // escapeCypherString

} // class
