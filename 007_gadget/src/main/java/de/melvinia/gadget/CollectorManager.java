/*
 * Static operations that manage collectors stored in the graph database behind
 * CollectorEngine.systemdb and pass them to the engine's shared CollectorScheduler. Each operation
 * builds a Collector from an engine id and a collector id, reads or changes it through its getters
 * and setters, and then asks the scheduler to launch, schedule, deschedule or resume it. Most
 * methods catch exceptions and report a Boolean, while the runCollector variants, modifyCollector
 * and modifyCollectorSeries let exceptions reach the caller. A schedule change depends on
 * descheduling before scheduling again, because CollectorScheduler.schedule does nothing for a
 * collector whose status is already "scheduled".
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectorManager {

	private static Logger log = LogManager.getLogger(Gadget.NAME);

	// ###################################################################################
	// CRUD Collector
	// ###################################################################################

	public static XML getCollectors(String engineid) {
		// The engine id goes through escape because it is placed inside a single-quoted Cypher
		// literal. The BELONGS_TO pattern has no direction, so it matches links either way, and
		// the query returns one collectorid row per linked collector.
		String statement = "MATCH (ce:CollectorEngine{engineid: '" + Connector.escape(engineid) + "'})-[:BELONGS_TO]-(c:Collector) RETURN c.collectorid as collectorid;";
		log.debug("startup()...statement: " + statement);
		XML xmlData = null;
		try {
			// getXML wraps the rows in a "collectors" root with one "collector" element per row;
			// on a GraphException the error is logged and null is returned.
			xmlData = CollectorEngine.systemdb.getXML(statement, "collectors", "collector");
		} catch (GraphException e) {
			log.error("startup()...[ERROR]: ", e);
		}
		return xmlData;
	}

	/**
	 * Building the Collector here can throw out of this method. The scheduler then launches an
	 * instance it loads by the same two ids, and the result is true whenever nothing is thrown.
	 */
	public static boolean runCollector(String engineid, String collectorid, Boolean scheduled) throws Exception {
		Boolean success = true;
		new Collector(engineid, collectorid);
		CollectorEngine.collectorscheduler.launch(engineid, collectorid);
		return success;
	}

	/**
	 * The instance built here with uniqueid is not the one launched; launch(engineid, collectorid)
	 * loads its own instance by engine and collector id only.
	 */
	public static boolean runCollector(String engineid, String collectorid, String uniqueid) throws Exception {
		Boolean success = true;
		new Collector(engineid, collectorid, uniqueid);
		CollectorEngine.collectorscheduler.launch(engineid, collectorid);
		return success;
	}

	public static boolean runCollector(String engineid, String collectorid, String nodecollectionid, Boolean scheduled)
			throws Exception {
		Boolean success = true;
		// The instance restricted to the node collection is handed to the scheduler.
		Collector thiscollector = new Collector(engineid, collectorid);
		thiscollector.setRunNodecollectionid(nodecollectionid);
		CollectorEngine.collectorscheduler.launch(engineid, thiscollector);
		return success;
	}

	public static boolean runCollector(String engineid, String collectorid, Boolean scheduled, Boolean dontfollownext)
			throws Exception {
		Boolean success = true;
		Collector thiscollector = new Collector(engineid, collectorid);
		// The flag has to be set before launch, because this configured instance itself becomes
		// the task given to the scheduler.
		thiscollector.setDontFollowNext();
		CollectorEngine.collectorscheduler.launch(engineid, thiscollector);
		return success;
	}

	/**
	 * Tries to deschedule the collector on the running engine, then removes its dependent graph
	 * nodes and finally the Collector node itself in one execute call.
	 */
	public static Boolean deleteCollector(String collectorid) {
		Boolean success = false;
		log.info("deleteCollector()...descheduling the collector.");
		try {
			// This uses the running engine's id, since the method takes no engine id; the success
			// value set here is replaced by the database step below.
			CollectorEngine.collectorscheduler.deschedule(CollectorEngine.engine.getEngineid(), collectorid);
			success = true;
		} catch (Exception e) {
			success = false;
		}
		List<String> lStatements = new ArrayList<String>();

		Map<String, Object> mParameters = new HashMap<String, Object>();
		// The id is bound as $collectorid instead of being concatenated, so this one parameter map
		// serves all eight statements.
		mParameters.put("collectorid", collectorid);
		// Every pattern starts at the Collector node and follows up to three hops from the nodes
		// that belong to it. Mappings, matchings, convertings, properties, nodes and relations are
		// deleted first, then the direct children, then the collector; if the collector or its
		// children went first, the later patterns would match nothing.
		String statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()<-[*0..3]-(mp:Mapping) DETACH DELETE mp;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()<-[*0..3]-(mt:Matching) DETACH DELETE mt;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()<-[*0..3]-(cv:Converting) DETACH DELETE cv;";
		lStatements.add(statement);
		// Properties are matched along paths in either direction, while Node and Relation targets
		// below are reached only along outgoing paths.
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()-[*0..3]-(p:Property) DETACH DELETE p;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()-[*0..3]->(n:Node) DETACH DELETE n;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-()-[*0..3]->(r:Relation) DETACH DELETE r;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-(col) DETACH DELETE col;";
		lStatements.add(statement);
		statement = "MATCH (c:Collector {collectorid:$collectorid}) DETACH DELETE c;";
		lStatements.add(statement);

		// The return value comes from execute(); a GraphException returns false.
		try {
			success = CollectorEngine.systemdb.execute(lStatements, mParameters);
		} catch (GraphException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Clears the last-run times, the result fields and the eight node and relation counters, then
	 * resets the node and relation collections and deschedules and schedules again. The value
	 * returned is the result of resetRelationCollections, or false if an exception is thrown
	 * before that call.
	 */
	public static Boolean resetCollector(String engineid, String collectorid) {
		Boolean success = false;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			log.info("resumeCollector()...resetCollector the collector: " + collectorid);
			thiscollector.setLastendtime("");
			thiscollector.setLaststarttime("");
			thiscollector.setLastruntime("");
			thiscollector.setResult("");
			thiscollector.setResultcode("");
			thiscollector.setLastNodeCountAdd(0);
			thiscollector.setLastNodeCountDelete(0);
			thiscollector.setLastNodeCountModify(0);
			thiscollector.setLastNodeCountTotal(0);
			thiscollector.setLastRelationCountAdd(0);
			thiscollector.setLastRelationCountDelete(0);
			thiscollector.setLastRelationCountModify(0);
			thiscollector.setLastRelationCountTotal(0);
			success = NodeCollectionManager.resetNodeCollections(collectorid);
			success = RelationCollectionManager.resetRelationCollections(collectorid);
			// Deschedule must come first: schedule skips a collector whose status is still
			// "scheduled", so calling it alone would keep the old task.
			CollectorEngine.collectorscheduler.deschedule(engineid, collectorid);
			CollectorEngine.collectorscheduler.schedule(engineid, collectorid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public static Boolean resumeCollector(String engineid, String collectorid) {
		// A missing collector or a failing scheduler gives false.
		Boolean success = true;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			// The task executor id is read from the stored collector; resume only acts on a task
			// that cron4j is executing at that moment.
			String taskexecutorid = thiscollector.getTaskexecutorid();
			log.info("resumeCollector()...collector taskexecutorid is: " + taskexecutorid);
			success = CollectorEngine.collectorscheduler.resume(taskexecutorid);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Work happens only when the new schedule differs from the stored one, ignoring case; passing
	 * the stored schedule again returns true without touching the scheduler.
	 */
	public static Boolean rescheduleCollector(String engineid, String collectorid, String schedule) {
		Boolean success = true;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			if (!thiscollector.getSchedule().equalsIgnoreCase(schedule)) {
				// The schedule is stored before rescheduling because schedule builds a new
				// Collector by id and takes its schedule from that instance.
				thiscollector.setSchedule(schedule);
				// Both scheduler calls use the running engine's id; the engineid parameter only
				// selects the collector loaded above.
				CollectorEngine.collectorscheduler.deschedule(CollectorEngine.engine.getEngineid(), collectorid);
				CollectorEngine.collectorscheduler.schedule(CollectorEngine.engine.getEngineid(), collectorid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public static Boolean modifyCollectorParameters(String engineid, String collectorid, String parameters) {
		Boolean success = true;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			// Single quotes become double quotes, then each backslash is doubled before the string
			// is parsed; for example a\b becomes a\\b.
			parameters = parameters.replace("'", "\"");
			parameters = parameters.replace("\\", "\\\\");
			XML xmlParameters = new XML(parameters);
			XML xmlCurrentParameters = new XML(thiscollector.getGeneralParameters());

			// Each incoming element is looked up by its name as a parameter/@name entry in the
			// current parameters. Names with no match are skipped, so only values that already
			// exist are changed and no parameter is added.
			xmlParameters.getElementStream().filter(element -> (true)).forEach(element -> {
				log.info("modifyCollectorParameters()...collector parameters: " + element.getName());
				log.info("modifyCollectorParameters()...collector value: " + element.getText());
				XML xmlTest = xmlCurrentParameters.findNode("//parameters/parameter[@name='" + element.getName() + "']");
				if (xmlTest != null) {
					xmlTest.setText(element.getText());
				}
			});
			log.info("modifyCollectorParameters()...collector parameters: " + xmlCurrentParameters);
			// The merged document is written back whole, and the method returns what
			// setGeneralParameters returns.
			success = thiscollector.setGeneralParameters(xmlCurrentParameters.toString());
		} catch (Exception e) {
			log.error("modifyCollectorParameters()...[ERROR]: ", e);
			success = false;
		}
		return success;
	}

	/**
	 * Each non-null argument that differs from the stored value, ignoring case, is applied; null
	 * means "leave unchanged". The schedule is handled last so that a collector moved from
	 * notconfigured to notscheduled first can be accepted by schedule.
	 */
	public static Boolean modifyCollector(String engineid, String collectorid, String name, String description,
			String schedule, String loglevel, String historymaxnumberofdays, String statisticmaxnumberofdays,
			String parameters) throws Exception {
		Boolean success = true;
		Collector thiscollector = new Collector(engineid, collectorid);
		if ((name != null) && (!name.equalsIgnoreCase(thiscollector.getCollectorName()))) {
			thiscollector.setCollectorName(name);
		}
		if ((description != null) && (!description.equalsIgnoreCase(thiscollector.getDescription()))) {
			thiscollector.setDescription(description);
		}
		if ((loglevel != null) && (!loglevel.equalsIgnoreCase(thiscollector.getLoglevel()))) {
			thiscollector.setLoglevel(loglevel);
		}
		if ((historymaxnumberofdays != null)
				&& (!historymaxnumberofdays.equalsIgnoreCase(thiscollector.getHistoryMaxnumberofdays()))) {
			thiscollector.setHistoryMaxnumberofdays(historymaxnumberofdays);
			// A retention of "0" days turns history processing off; any other value, such as "30",
			// sets it to DELIVERS.
			if (historymaxnumberofdays.equalsIgnoreCase("0")) {
				thiscollector.setHistoryProcessingMode_NONE();
			} else {
				thiscollector.setHistoryProcessingMode_DELIVERS();
			}
		}
		if ((statisticmaxnumberofdays != null)
				&& (!statisticmaxnumberofdays.equalsIgnoreCase(thiscollector.getStatisticMaxnumberofdays()))) {
			thiscollector.setStatisticMaxnumberofdays(statisticmaxnumberofdays);
			if (statisticmaxnumberofdays.equalsIgnoreCase("0")) {
				thiscollector.setStatisticProcessingMode_NONE();
			} else {
				thiscollector.setStatisticProcessingMode_DELIVERS();
			}
		}
		if (parameters != null) {
			// modifyCollectorParameters loads its own Collector instance, and its result can be
			// overwritten by the schedule step below.
			success = CollectorManager.modifyCollectorParameters(engineid, collectorid, parameters);
		}
		if (thiscollector.getStatus().equalsIgnoreCase("notconfigured")) {
			thiscollector.setStatus("notscheduled");
			thiscollector.setCollectorState("open");
		}
		if ((schedule != null) && (!schedule.equalsIgnoreCase(thiscollector.getSchedule()))) {
			success = rescheduleCollector(engineid, collectorid, schedule);
		}
		return success;
	}

	public static Boolean modifyCollectorSeries(String engineid, String collectorid, String previouscollectorid)
			throws Exception {
		Boolean success = true;
		Collector thiscollector = new Collector(engineid, collectorid);
		// Existing predecessor links are removed first, so the collector ends with one link to
		// previouscollectorid; only the result of adding that link is returned.
		success = thiscollector.removeAllLinksToPreviousCollectors();
		success = thiscollector.addLinkToPreviousCollector(previouscollectorid);
		return success;
	}

	public static Boolean activateCollector(String collectorid) {
		Boolean success = true;
		try {
			Collector thiscollector = new Collector(CollectorEngine.engine.getEngineid(), collectorid);
			// if status is NOT_CONFIGURED then we need to switch to notscheduled at first time
			if (thiscollector.getStatus().equalsIgnoreCase("notconfigured")) {
				thiscollector.setStatus("notscheduled");
				thiscollector.setCollectorState("open");
			}
			// Setting notscheduled here, whatever the earlier status, also lets a disabled
			// collector pass the checks in schedule.
			thiscollector.setStatus("notscheduled");
			CollectorEngine.collectorscheduler.schedule(CollectorEngine.engine.getEngineid(), collectorid);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public static Boolean deactivateCollector(String collectorid) {
		Boolean success = true;
		try {
			Collector thiscollector = new Collector(CollectorEngine.engine.getEngineid(), collectorid);
			// The collector is descheduled before it is marked disabled, because deschedule only
			// stops a task while the status is still "scheduled".
			CollectorEngine.collectorscheduler.deschedule(CollectorEngine.engine.getEngineid(), collectorid);
			thiscollector.setStatus("disabled");
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

}
