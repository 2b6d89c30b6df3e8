/*
 * Loads one collector's settings from the system graph into fields, writes each change back to the
 * graph, and runs the collector as a cron4j task. A run reloads the settings and opens the
 * collector's own log. For each enabled node collection, then each relation collection, it asks
 * the connector for data, downloads and unpacks it into a data file, stores that file's name in
 * datafilename and lets the collection process it. Afterwards it records the result, times and
 * summed counts on the node, caches a statistic line, resets the state and launches the collectors
 * linked by FOLLOWS. History events and statistics are appended to daily CSV cache files under the
 * work path.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Collector node of the system database (linked to its engine by BELONGS_TO) and the cron4j task
 * that runs it: each enabled node and relation collection of the collector asks the collector's
 * connector gadget for its data (node|relation/collect), waits for the connector's response file,
 * fetches the data archive and hands the unpacked data file to the collection. Each setter writes
 * its field straight back to the graph.
 */
public class Collector extends Task {

	/**
	 * Engine-wide logger, used wherever the collector's own run log does not exist yet, including
	 * the error of a run that fails before prepareLogger.
	 */
	Logger log = LogManager.getLogger(Gadget.NAME);

	/** the data file the running collection reads */
	String datafilename = null;
	/** id of the current run; the collections mark what they delivered with it */
	String collectorruntimeid = null;

	/**
	 * Both ids are fixed at construction, and every query identifies the collector by them;
	 * updateField and the link methods match on collectorid alone.
	 */
	private final String engineid;
	private final String collectorid;

	private String name = null;
	private String description = null;
	private String schedule = null;
	private String status = null;
	private String schedulerid = null;
	private String taskexecutorid = null;
	private String loglevel = null;
	private String parameters = null;
	private String connectorid = null;
	private String systemid = null;
	private String historymaxnumberofdays = null;
	private String statisticmaxnumberofdays = null;
	private String historyprocessingmode = null;
	private String lastruntime = null;

	private String runnodecollectionid = null;
	private String runrelationcollectionid = null;
	private boolean dontfollownext = false;

	/**
	 * Fails with ERROR_NO_COLLECTOR when the engine has no BELONGS_TO-linked collector with this
	 * id, so a constructed instance always holds loaded settings.
	 */
	public Collector(String engineid, String collectorid) throws Exception {
		this.engineid = engineid;
		this.collectorid = collectorid;
		init(getData());
	}

	public Collector(String engineid, String collectorid, String uniqueid) throws Exception {
		// The preset runtime id applies to the first run only, because execute clears
		// collectorruntimeid when it finishes and later runs then draw a fresh UUID.
		this(engineid, collectorid);
		this.collectorruntimeid = uniqueid;
	}

	private XML getData() throws Exception {
		String statement = "MATCH (ce:CollectorEngine{engineid: $engineid})-[:BELONGS_TO]-(c:Collector{collectorid: $collectorid}) RETURN "
				+ "c.name as name, c.description as description, c.schedule as schedule, c.status as status, "
				+ "c.schedulerid as schedulerid, c.taskexecutorid as taskexecutorid, c.loglevel as loglevel, "
				+ "c.parameters as parameters, c.connectorid as connectorid, c.systemid as systemid, "
				+ "c.historymaxnumberofdays as historymaxnumberofdays, c.statisticmaxnumberofdays as statisticmaxnumberofdays, "
				+ "c.historyprocessingmode as historyprocessingmode, c.lastruntime as lastruntime;";
		Map<String, Object> params = new HashMap<>();
		params.put("engineid", engineid);
		params.put("collectorid", collectorid);
		XML xmlData = null;
		try {
			// A GraphException is only logged, so a database failure ends in the same
			// ERROR_NO_COLLECTOR as a missing collector.
			xmlData = CollectorEngine.systemdb.getXML(statement, "collectors", "collector", params);
		} catch (GraphException e) {
			log.error("Collector.getData()...[ERROR]: ", e);
		}
		if (xmlData != null && xmlData.hasNodes()) {
			return xmlData.findNode("collector");
		}
		throw new Exception("ERROR_NO_COLLECTOR");
	}

	private void init(XML xml) {
		// Each field takes the returned value as it stands, so a property absent on the node
		// leaves whatever getValue gives for a missing element.
		name = xml.getValue("name");
		description = xml.getValue("description");
		schedule = xml.getValue("schedule");
		status = xml.getValue("status");
		schedulerid = xml.getValue("schedulerid");
		taskexecutorid = xml.getValue("taskexecutorid");
		loglevel = xml.getValue("loglevel");
		parameters = xml.getValue("parameters");
		connectorid = xml.getValue("connectorid");
		systemid = xml.getValue("systemid");
		historymaxnumberofdays = xml.getValue("historymaxnumberofdays");
		statisticmaxnumberofdays = xml.getValue("statisticmaxnumberofdays");
		historyprocessingmode = xml.getValue("historyprocessingmode");
		lastruntime = xml.getValue("lastruntime");
	}

	/**
	 * Writes one property on the Collector node and reports false only when the graph throws; a
	 * property that does not exist yet is created by SET.
	 */
	private Boolean updateField(String field, String value) {
		Map<String, Object> params = new HashMap<>();
		params.put("collectorid", collectorid);
		params.put("value", value);
		try {
			CollectorEngine.systemdb.execute("MATCH (c:Collector{collectorid: $collectorid}) SET c." + field + " = $value", params);
		} catch (GraphException e) {
			log.error("Collector.updateField()...[ERROR]: ", e);
			return false;
		}
		return true;
	}

	// getters

	public String getCollectorid() {
		return collectorid;
	}

	public String getCollectorName() {
		return name;
	}

	/** the name as it appears in file and folder names */
	public String getCollectorNameForPath() {
		// Null-safe through String.valueOf: a name "My Collector" gives "My_Collector", and an
		// unset name gives "null", so the work folder and log file names are never built from a
		// null.
		return String.valueOf(name).replace(" ", "_");
	}

	public String getConnectorID() {
		return connectorid;
	}

	public String getDescription() {
		return description;
	}

	public String getGeneralParameters() {
		return parameters;
	}

	public String getHistoryMaxnumberofdays() {
		return historymaxnumberofdays;
	}

	public String getStatisticMaxnumberofdays() {
		return statisticmaxnumberofdays;
	}

	public String getHistoryProcessingMode() {
		return historyprocessingmode;
	}

	public String getLastruntime() {
		// Returns the string "null" instead of null when no run time has been recorded.
		return String.valueOf(lastruntime);
	}

	public String getLoglevel() {
		return loglevel;
	}

	public String getSchedule() {
		return schedule;
	}

	public String getSchedulerid() {
		return schedulerid;
	}

	public String getStatus() {
		return status;
	}

	public String getTaskexecutorid() {
		return taskexecutorid;
	}

	// setters

	public Boolean setCollectorName(String name) {
		// The field is updated before the graph write and stays changed even when updateField
		// returns false, so the instance and the node can disagree after a failed write.
		this.name = name;
		return updateField("name", name);
	}

	public Boolean setDescription(String description) {
		this.description = description;
		return updateField("description", description);
	}

	public Boolean setSchedule(String schedule) {
		this.schedule = schedule;
		return updateField("schedule", schedule);
	}

	public Boolean setStatus(String status) {
		this.status = status;
		return updateField("status", status);
	}

	public Boolean setCollectorState(String state) {
		// Writes the run state to the "state" property, separate from the configured "status" that
		// execute reads to decide which state to restore after a run.
		return updateField("state", state);
	}

	public Boolean setCollectorState_SCHEDULED() {
		return setCollectorState("scheduled");
	}

	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return updateField("schedulerid", schedulerid);
	}

	public Boolean setLoglevel(String loglevel) {
		this.loglevel = loglevel;
		return updateField("loglevel", loglevel);
	}

	public Boolean setGeneralParameters(String parameters) {
		this.parameters = parameters;
		return updateField("parameters", parameters);
	}

	public Boolean setHistoryMaxnumberofdays(String days) {
		this.historymaxnumberofdays = days;
		return updateField("historymaxnumberofdays", days);
	}

	public Boolean setStatisticMaxnumberofdays(String days) {
		this.statisticmaxnumberofdays = days;
		return updateField("statisticmaxnumberofdays", days);
	}

	public Boolean setHistoryProcessingMode_NONE() {
		// The mode value is held locally as well as written, unlike the statistic mode setters
		// below, which only write to the graph.
		this.historyprocessingmode = "none";
		return updateField("historyprocessingmode", historyprocessingmode);
	}

	public Boolean setHistoryProcessingMode_DELIVERS() {
		this.historyprocessingmode = "delivers";
		return updateField("historyprocessingmode", historyprocessingmode);
	}

	public Boolean setStatisticProcessingMode_NONE() {
		return updateField("statisticprocessingmode", "none");
	}

	public Boolean setStatisticProcessingMode_DELIVERS() {
		return updateField("statisticprocessingmode", "delivers");
	}

	public Boolean setLaststarttime(String time) {
		return updateField("laststarttime", time);
	}

	public Boolean setLastendtime(String time) {
		return updateField("lastendtime", time);
	}

	public Boolean setLastruntime(String time) {
		this.lastruntime = time;
		return updateField("lastruntime", time);
	}

	public Boolean setNextstarttime(String time) {
		return updateField("nextstarttime", time);
	}

	public Boolean setResult(String result) {
		return updateField("result", result);
	}

	public Boolean setResultcode(String resultcode) {
		return updateField("resultcode", resultcode);
	}

	public Boolean setLastNodeCountTotal(Integer count) {
		// String.valueOf keeps a null count from throwing: it is stored as the string "null".
		return updateField("lastnodecounttotal", String.valueOf(count));
	}

	public Boolean setLastNodeCountAdd(Integer count) {
		return updateField("lastnodecountadd", String.valueOf(count));
	}

	public Boolean setLastNodeCountModify(Integer count) {
		return updateField("lastnodecountmodify", String.valueOf(count));
	}

	public Boolean setLastNodeCountDelete(Integer count) {
		return updateField("lastnodecountdelete", String.valueOf(count));
	}

	public Boolean setLastRelationCountTotal(Integer count) {
		return updateField("lastrelationcounttotal", String.valueOf(count));
	}

	public Boolean setLastRelationCountAdd(Integer count) {
		return updateField("lastrelationcountadd", String.valueOf(count));
	}

	public Boolean setLastRelationCountModify(Integer count) {
		return updateField("lastrelationcountmodify", String.valueOf(count));
	}

	public Boolean setLastRelationCountDelete(Integer count) {
		return updateField("lastrelationcountdelete", String.valueOf(count));
	}

	/** the next run handles only this node collection */
	public void setRunNodecollectionid(String nodecollectionid) {
		// Set before a run, this makes execute skip all relation collections, the count and
		// statistic updates, and the launch of following collectors; the field is never cleared.
		this.runnodecollectionid = nodecollectionid;
	}

	/** the next run handles only this relation collection */
	public void setRunRelationcollectionid(String relationcollectionid) {
		// Set before a run, this leaves the node collection list empty and skips the count and
		// statistic updates and the follower launch; the field is never cleared.
		this.runrelationcollectionid = relationcollectionid;
	}

	/** the collectors that follow this one are not started after its run */
	public void setDontFollowNext() {
		this.dontfollownext = true;
	}

	/** this collector runs after the given one: (this)-[:FOLLOWS]->(previous) */
	public Boolean addLinkToPreviousCollector(String previouscollectorid) {
		Map<String, Object> params = new HashMap<>();
		params.put("collectorid", collectorid);
		params.put("previouscollectorid", previouscollectorid);
		try {
			// MERGE keeps a repeated call from adding a second FOLLOWS relation. The result is
			// empty, and the method returns false, when either collector id has no node.
			return !CollectorEngine.systemdb.execute("MATCH (c:Collector{collectorid: $collectorid}), (p:Collector{collectorid: $previouscollectorid}) "
					+ "MERGE (c)-[:FOLLOWS]->(p) RETURN p", params).isEmpty();
		} catch (GraphException e) {
			log.error("Collector.addLinkToPreviousCollector()...[ERROR]: ", e);
			return false;
		}
	}

	public Boolean removeAllLinksToPreviousCollectors() {
		Map<String, Object> params = new HashMap<>();
		params.put("collectorid", collectorid);
		try {
			// Deletes only this collector's outgoing FOLLOWS relations; collectors that follow
			// this one keep their links to it.
			CollectorEngine.systemdb.execute("MATCH (c:Collector{collectorid: $collectorid})-[f:FOLLOWS]->(:Collector) DELETE f", params);
		} catch (GraphException e) {
			log.error("Collector.removeAllLinksToPreviousCollectors()...[ERROR]: ", e);
			return false;
		}
		return true;
	}

	/** the run log of this collector: <logpath>Collector_<name>_engine.log at the collector's loglevel */
	public Logger prepareLogger() {
		// Built from the name on each call, so a renamed collector logs to a new file name from
		// its next run on.
		return Gadget.fileLogger("collector-" + getCollectorNameForPath(),
				new String[] { Gadget.NAME + ".collector." + getCollectorNameForPath() }, loglevel,
				CollectorEngine.logpath + "Collector_" + getCollectorNameForPath() + "_engine.log", null, null);
	}

	/**
	 * Caches one history event in <workpath>historycache/<yyyyMMdd>_history.csv, from where the
	 * HistoryCacheCleaner records it in the history database.
	 */
	public Boolean storeHistoryEvent(String collectionid, String eventtype, String objecttype, String objectcode,
			String sourceobjectuniqueid, String targetobjectuniqueid, String data) {
		// The first and last columns use this second-precision format, while the file name uses
		// only the day of the event.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String historyfile = CollectorEngine.workpath + "historycache" + File.separator
				+ new SimpleDateFormat("yyyyMMdd").format(now) + "_history.csv";
		String linebreak = System.getProperty("line.separator");
		// the cache file is split at ';' and read line by line
		String[] values = { sdf.format(now), collectorid, collectionid, systemid, eventtype, objecttype, objectcode,
				sourceobjectuniqueid, targetobjectuniqueid, data, sdf.format(addDays(now, historymaxnumberofdays)) };
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) line.append(';');
			// Each value goes through String.valueOf, so nulls become "null". Separators and line
			// breaks are flattened, so data "a;b\nc" is written as "a,b c" and the row keeps
			// exactly eleven columns on one line.
			line.append(String.valueOf(values[i]).replace(";", ",").replace("\r", " ").replace("\n", " "));
		}
		// The lock on the class covers the existence check, the header and the row together, so
		// collectors running in parallel in one JVM neither interleave rows nor both write the
		// header.
		synchronized (Collector.class) {
			boolean exists = new File(historyfile).exists();
			try (FileWriter fw = new FileWriter(historyfile, true)) {
				if (!exists) {
					fw.write("datetime;collectorid;collectionid;systemid;eventtype;objecttype;objectcode;sourceobjectuniqueid;targetobjectuniqueid;data;deletiondatetime" + linebreak);
				}
				fw.write(line + linebreak);
			} catch (IOException e) {
				log.error("Collector.storeHistoryEvent()...[ERROR]: ", e);
				return false;
			}
		}
		return true;
	}

	private static Date addDays(Date date, String days) {
		// Adds whole calendar days to the date; a negative number moves it back.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		try {
			c.add(Calendar.DATE, Integer.parseInt(days));
		} catch (NumberFormatException e) {
			// no retention configured: the entry is due at once
		}
		return c.getTime();
	}

	// the run

	@Override
	public boolean canBePaused() {
		// Lets cron4j pause the task; execute honours a pause only between collections, through
		// pauseIfRequested.
		return true;
	}

	@Override
	public void execute(TaskExecutionContext context) throws RuntimeException {
		// Records which executor runs this task; a direct call with a null context skips this
		// step.
		if (context != null && context.getTaskExecutor() != null) {
			taskexecutorid = context.getTaskExecutor().getGuid();
			updateField("taskexecutorid", taskexecutorid);
		}
		// A run keeps one runtime id for all its collections, which mark their deliveries with it.
		if (collectorruntimeid == null) collectorruntimeid = UUID.randomUUID().toString();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date start = new Date();
		String result = "success";
		String resultcode = "SUCCESS";
		// Indexes 0 to 3 hold the total, add, modify and delete sums over all collections of this
		// run.
		int[] nodecounts = new int[4];
		int[] relationcounts = new int[4];
		Logger collectorlog = null;
		try {
			// Settings are reloaded at each run, so changes made in the graph since construction
			// take effect. A failure here jumps to the catch, before the run log exists.
			init(getData());
			collectorlog = prepareLogger();
			collectorlog.info(CollectorEngine.MAJORSEPERATOR);
			collectorlog.info("execute()...running collector " + name + " (" + collectorid + "), runtimeid " + collectorruntimeid);
			setCollectorState("running");
			setLaststarttime(sdf.format(start));

			Connector connector = new Connector(engineid, connectorid);
			GadgetAPI api = new GadgetAPI(connector.getUrl() + "api/", Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
			// One folder per collector, e.g. <workpath>Connector/My_Collector/, holds the
			// temporary response, archive and data files of every collection.
			String workdir = CollectorEngine.workpath + "Connector" + File.separator + getCollectorNameForPath() + File.separator;
			new File(workdir).mkdirs();

			// A single relation collection request leaves the node list empty. A single node
			// collection request takes only that collection, and otherwise all of the collector's
			// node collections are taken.
			List<String> nodecollections = runrelationcollectionid != null ? new ArrayList<>()
					: runnodecollectionid != null ? NodeCollectionManager.getNodeCollectionList(collectorid, runnodecollectionid)
					: NodeCollectionManager.getNodeCollectionsList(collectorid);
			for (String nodecollectionid : nodecollections) {
				if (context != null) context.pauseIfRequested();
				NodeCollection nodecollection = new NodeCollection(nodecollectionid);
				// Disabled collections are skipped without a request to the connector and add
				// nothing to the counts.
				if (NodeCollection.STATUS_DISABLED.equalsIgnoreCase(nodecollection.getStatus())) {
					collectorlog.info("execute()...skipping disabled nodecollection " + nodecollection.getName());
					continue;
				}
				collectorlog.info(CollectorEngine.MINORSEPERATOR);
				collectorlog.info("execute()...nodecollection " + nodecollection.getName());
				// datafilename has to be set before runNodeCollection, which receives this
				// collector and reads the file from it.
				datafilename = collect(api, "node", nodecollection.getNode().getName(), nodecollection.getParameters(), workdir, collectorlog);
				nodecollection.runNodeCollection(this);
				// Sums are added after each collection completes. If a later collection throws,
				// the sums gathered so far are still written after the catch.
				nodecounts[0] += nodecollection.getLastCountTotal();
				nodecounts[1] += nodecollection.getLastCountAdd();
				nodecounts[2] += nodecollection.getLastCountModify();
				nodecounts[3] += nodecollection.getLastCountDelete();
			}

			// Mirrors the node selection: a single node collection request leaves the relation
			// list empty.
			List<String> relationcollections = runnodecollectionid != null ? new ArrayList<>()
					: runrelationcollectionid != null ? RelationCollectionManager.getRelationCollectionList(collectorid, runrelationcollectionid)
					: RelationCollectionManager.getRelationCollectionsList(collectorid);
			for (String relationcollectionid : relationcollections) {
				if (context != null) context.pauseIfRequested();
				RelationCollection relationcollection = new RelationCollection(relationcollectionid);
				if (RelationCollection.STATUS_DISABLED.equalsIgnoreCase(relationcollection.getStatus())) {
					collectorlog.info("execute()...skipping disabled relationcollection " + relationcollection.getName());
					continue;
				}
				collectorlog.info(CollectorEngine.MINORSEPERATOR);
				collectorlog.info("execute()...relationcollection " + relationcollection.getName());
				// Relation collections are requested from the connector by their short name, where
				// node collections use their node's name.
				datafilename = collect(api, "relation", relationcollection.getShortname(), relationcollection.getParameters(), workdir, collectorlog);
				relationcollection.runRelationCollection(this);
				relationcounts[0] += relationcollection.getLastCountTotal();
				relationcounts[1] += relationcollection.getLastCountAdd();
				relationcounts[2] += relationcollection.getLastCountModify();
				relationcounts[3] += relationcollection.getLastCountDelete();
			}
		} catch (Exception e) {
			result = "error";
			// The exception message becomes the result code; one without a message gives its class
			// name, e.g. "NullPointerException".
			resultcode = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			(collectorlog == null ? log : collectorlog).error("execute()...[ERROR] collector " + collectorid + ": " + resultcode, e);
		}

		// Everything from here on runs after both success and failure, so the node always receives
		// a result, end time and run time.
		Date end = new Date();
		setResult(result);
		setResultcode(resultcode);
		setLastendtime(sdf.format(end));
		// Stored in milliseconds: a start at 10:00:00 and an end at 10:02:30 give "150000".
		setLastruntime(String.valueOf(end.getTime() - start.getTime()));
		// Counts and statistics are written only for full runs, so a single-collection run does
		// not overwrite the totals of the last full run.
		if (runnodecollectionid == null && runrelationcollectionid == null) {
			setLastNodeCountTotal(nodecounts[0]);
			setLastNodeCountAdd(nodecounts[1]);
			setLastNodeCountModify(nodecounts[2]);
			setLastNodeCountDelete(nodecounts[3]);
			setLastRelationCountTotal(relationcounts[0]);
			setLastRelationCountAdd(relationcounts[1]);
			setLastRelationCountModify(relationcounts[2]);
			setLastRelationCountDelete(relationcounts[3]);
			cacheStatisticEvent(sdf, start, end, result, resultcode, nodecounts, relationcounts);
		}
		// Uses the status loaded by the last successful getData: a collector whose configured
		// status is "scheduled" returns to state "scheduled", and any other goes to "open".
		if ("scheduled".equalsIgnoreCase(status)) setCollectorState_SCHEDULED();
		else setCollectorState("open");
		if (collectorlog != null) collectorlog.info("execute()...collector " + name + " finished: " + resultcode);
		collectorruntimeid = null;

		// Follower collectors start only after a successful full run that has not been marked with
		// setDontFollowNext.
		if (!dontfollownext && "success".equals(result) && runnodecollectionid == null && runrelationcollectionid == null) {
			launchFollowingCollectors();
		}
	}

	/**
	 * Asks the connector to collect the data of one node or relation type, waits for its response
	 * file and unpacks the delivered archive(s) into the data file, whose name it returns.
	 */
	private String collect(GadgetAPI api, String resource, String nodename, String collectionparameters, String workdir, Logger collectorlog)
			throws Exception {
		// A fresh id per collection keeps the temporary files of collections in the same work
		// folder apart, since the id is part of every file name below.
		String uniqueid = UUID.randomUUID().toString().replace("-", "");
		GadgetAPIRequest request = new GadgetAPIRequest("UPDATE", resource, null, "collect");
		request.addVariable(new GadgetAPIVariable("uniqueid", uniqueid, "string"));
		request.addVariable(new GadgetAPIVariable("collectorname", name, "string"));
		request.addVariable(new GadgetAPIVariable("loglevel", loglevel, "string"));
		// The decryption hash is passed along only when the engine holds a decryption object.
		if (CollectorEngine.dac != null) request.addVariable(new GadgetAPIVariable("decryptionhash", CollectorEngine.dac.getDecryptionhash(), "string"));
		request.addVariable(new GadgetAPIVariable("nodename", nodename, "string"));
		request.addVariable(new GadgetAPIVariable("xmlstring", connectorParameters(collectionparameters), "string"));
		request.addVariable(new GadgetAPIVariable("callbackurl", "", "string"));
		collectorlog.info("execute()...asking the connector for " + resource + " " + nodename + " (" + uniqueid + ")");
		// Only starts the collection on the connector side; a refusal ends the run with
		// ERROR_CONNECTOR_COLLECT.
		GadgetAPIResponse answer = api.sendRequest(request);
		if (!answer.wasSuccess()) {
			collectorlog.error("execute()...[ERROR] the connector refused: " + answer.getDataAsXML());
			throw new Exception("ERROR_CONNECTOR_COLLECT");
		}

		String prefix = "tmp_" + nodename + "_" + uniqueid;
		File responsefile = new File(workdir + prefix + "_response.xml");
		// The connector gets one hour in total. Each pass waits 500 ms and then asks for the
		// response again with workdir as the file path, until the response file exists there.
		long waituntil = System.currentTimeMillis() + 3600_000L;
		while (!responsefile.isFile()) {
			if (System.currentTimeMillis() > waituntil) throw new Exception("ERROR_CONNECTOR_TIMEOUT");
			Thread.sleep(500);
			GadgetAPIRequest poll = new GadgetAPIRequest("DOWNLOAD", resource, null, "response");
			poll.addParameter("uniqueid", uniqueid);
			poll.addParameter("collectorname", name);
			poll.addParameter("nodename", nodename);
			poll.setFilepath(workdir);
			api.sendRequest(poll);
		}
		XML response = XML.readFromFile(responsefile);
		// The response file is deleted as soon as it has been read, so the folder does not keep it
		// even when the status is an error.
		responsefile.delete();
		if (!"success".equalsIgnoreCase(response.getValue("status"))) {
			String message = response.getValue("message");
			// The connector's message, if any, becomes the exception message and so the run's
			// result code.
			throw new Exception(message == null || message.isEmpty() ? "ERROR_CONNECTOR_COLLECT" : message);
		}
		collectorlog.info("execute()...connector delivered " + response.getValue("lines") + " lines.");

		String datafile = workdir + prefix + "_data.csv";
		// A missing or non-numeric archive count throws NumberFormatException, which the run
		// records as its error. A count of 0 leaves an empty data file.
		int archivefiles = Integer.parseInt(response.getValue("archivefiles"));
		try (FileOutputStream out = new FileOutputStream(datafile)) {
			// Archives are numbered from 1 and fetched in order, so their contents are appended to
			// the one data file in that sequence.
			for (int i = 1; i <= archivefiles; i++) {
				GadgetAPIRequest data = new GadgetAPIRequest("DOWNLOAD", resource, null, "data");
				data.addParameter("uniqueid", uniqueid);
				data.addParameter("collectorname", name);
				data.addParameter("nodename", nodename);
				data.addParameter("archivefile", String.valueOf(i));
				data.setFilepath(workdir);
				File archive = new File(workdir + prefix + "_data.zip_" + i);
				// A download counts as failed when the request is refused or when no archive file
				// appears under its expected name.
				if (!api.sendRequest(data).wasSuccess() || !archive.isFile()) throw new Exception("ERROR_DOWNLOAD_DATAFILE");
				try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
					// Every entry of every archive is copied into the same output stream, so a
					// file split over several entries or archives is joined back together.
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						zip.transferTo(out);
					}
				}
				// Each archive is deleted once it has been unpacked; the data file itself stays in
				// the work folder.
				archive.delete();
			}
		}
		return datafile;
	}

	/**
	 * The collector's general parameters and the collection's parameters (elements with a name
	 * attribute) as the connector reads them: <data><parameters><parameter><name/><value/>...
	 */
	private String connectorParameters(String collectionparameters) {
		XML data = new XML("data");
		XML list = new XML("parameters");
		// General parameters come first and the collection's parameters after them. Both are kept
		// when a name repeats, and a null or blank source is skipped.
		for (String source : new String[] { parameters, collectionparameters }) {
			if (source == null || source.isBlank()) continue;
			// The XPath matches any element with a name attribute at any depth, e.g. <p><host
			// name="host">db1</host></p> gives a parameter with name host and value db1.
			for (XML parameter : XML.staticFromString(source).findNodesByXPath("//*[@name]")) {
				XML entry = new XML("parameter");
				entry.appendNode("name", parameter.getAttribute("name"));
				entry.appendNode("value", parameter.getText());
				list.appendXML(entry);
			}
		}
		data.appendXML(list);
		return data.toString();
	}

	/**
	 * Caches the statistic of this run in <workpath>statisticcache/<yyyyMMdd>_collector.csv, from
	 * where the StatisticCollectorCacheCleaner records it in the history database.
	 */
	private void cacheStatisticEvent(SimpleDateFormat sdf, Date start, Date end, String result, String resultcode,
			int[] nodecounts, int[] relationcounts) {
		String statisticfile = CollectorEngine.workpath + "statisticcache" + File.separator
				+ new SimpleDateFormat("yyyyMMdd").format(start) + "_collector.csv";
		String linebreak = System.getProperty("line.separator");
		boolean exists = new File(statisticfile).exists();
		try (FileWriter fw = new FileWriter(statisticfile, true)) {
			if (!exists) {
				fw.write("datetime;collectorid;result;resultcode;node_total_count;node_add_count;node_modify_count;node_delete_count;"
						+ "relation_total_count;relation_add_count;relation_modify_count;relation_delete_count;startdatetime;enddatetime;runtime;deletiondatetime" + linebreak);
			}
			// Only the result code is escaped, since the other values are ids, fixed words,
			// numbers and dates. The row's deletion time is the start plus
			// statisticmaxnumberofdays.
			fw.write(sdf.format(start) + ";" + collectorid + ";" + result + ";" + resultcode.replace(";", ",") + ";"
					+ nodecounts[0] + ";" + nodecounts[1] + ";" + nodecounts[2] + ";" + nodecounts[3] + ";"
					+ relationcounts[0] + ";" + relationcounts[1] + ";" + relationcounts[2] + ";" + relationcounts[3] + ";"
					+ sdf.format(start) + ";" + sdf.format(end) + ";" + (end.getTime() - start.getTime()) + ";"
					+ sdf.format(addDays(start, statisticmaxnumberofdays)) + linebreak);
		} catch (IOException e) {
			log.error("Collector.cacheStatisticEvent()...[ERROR]: ", e);
		}
	}

	/** starts the collectors that follow this one: (next)-[:FOLLOWS]->(this) */
	private void launchFollowingCollectors() {
		// Without a collector scheduler nothing is launched and no query is made.
		if (CollectorEngine.collectorscheduler == null) return;
		Map<String, Object> params = new HashMap<>();
		params.put("collectorid", collectorid);
		try {
			for (String next : CollectorEngine.systemdb.getList(
					"MATCH (n:Collector)-[:FOLLOWS]->(c:Collector{collectorid: $collectorid}) RETURN n.collectorid as collectorid", "collectorid", params)) {
				// Each follower is launched on this collector's engine, in the order the query
				// returns them.
				CollectorEngine.collectorscheduler.launch(engineid, next);
			}
		} catch (GraphException e) {
			log.error("Collector.launchFollowingCollectors()...[ERROR]: ", e);
		}
	}
}
