/*
 * Works through history rows that are not yet enriched and writes names and types back to them.
 * The scheduler calls execute, which sets a maintenance state on the engine node in the graph
 * database to avoid overlapping runs. It then counts the pending rows and hands batches of up to
 * 50000 rows to executeSubset. For each row, executeSubset loads a helper class chosen by the
 * row's objectcode and calls its enrich method with this object, so the helper can reach the graph
 * lookups and update methods here. A row whose helper cannot be loaded, or whose helper fails, is
 * marked 2 so that later batches skip it.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.database.Table;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryEnrichmentHelper extends Task {
	
	/**
	 * One logger shared by all instances; it is also handed to every enrichment helper so their
	 * output lands in the same log.
	 */
	private static Logger 	log = LogManager.getLogger(Gadget.NAME);
	/**
	 * Keys the maintenance state that execute reads and writes, so runs for the same engine id
	 * guard each other.
	 */
	private String          engineid = null;
	/**
	 * Holds the id returned when MaintenanceScheduler registers this task; it stays null for an
	 * instance that is only launched, not scheduled.
	 */
	private String          schedulerid = null;
	
	public String getSchedulerid() {
		return schedulerid;
	}

	/**
	 * Stores the value as given, null included, and always returns true.
	 */
	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}

	public HistoryEnrichmentHelper (String engineid) throws Exception {
		this.engineid = engineid;
		init();
	}	
	
	private void init() {
	}
	
	/**
	 * Handles one batch, then calls itself for the next, so each batch adds one level of
	 * recursion. historycount is the pending total counted at the start, and entrycounter is
	 * shared by all levels and counts every element seen. The guard is checked before each batch,
	 * so the last batch can push the counter past the total. Example with 120000 pending and
	 * batches of 50000: the guard passes at 0, 50000 and 100000. After the third batch the counter
	 * is 120000, still equal to the total, so one more fetch runs. The recursion ends only when a
	 * fetch is null or empty or the counter exceeds the total.
	 */
	public void executeSubset(
		int                historycount, 
		AtomicInteger      entrycounter,
		TaskExecutionContext    taskexecutioncontext,
		DatabaseAction     thisaction,
		XML                historyxml
	) {
		// process the current batch, then fetch the next one until all entries are handled
		
		if (entrycounter.intValue() <= historycount && historyxml != null && historyxml.hasNodes())
		{
			// Each element is handled on its own. A failure inside one entry is printed, the entry
			// is marked not enrichable and the stream moves on to the next element.
			historyxml.getElementStream().forEach((element) -> {
				
				// update counter 
				entrycounter.getAndUpdate( n -> n + 1);
				
				// Wraps the single element so that its child nodes can be looked up by name.
				XML test = new XML(element);

				// All seven columns are read as text; id is also needed below to mark the row when
				// anything fails.
				String  id       	 = test.findNode("id").getText();
				String  systemid     = test.findNode("systemid").getText();
				String  sourceobjectuniqueid = test.findNode("sourceobjectuniqueid").getText();
				String  targetobjectuniqueid = test.findNode("targetobjectuniqueid").getText();
				String  objectcode	 = test.findNode("objectcode").getText();
				String  eventtype    = test.findNode("eventtype").getText();
				String  data		 = test.findNode("data").getText();
				
				// The class name is built from objectcode. For example, "USER" resolves to
				// de.melvinia.gadget.enrichmenthelper.USEREnrichmentHelper. The match is case-sensitive
				// and must be exact.
				String 		       enrichmenthelperclass = "de.melvinia.gadget.enrichmenthelper." + objectcode + "EnrichmentHelper";
				
				Class<?> 		   cls;

				try {
					cls = Class.forName (enrichmenthelperclass);
					
					// The helper class needs a public no-argument constructor and must implement
					// EnrichmentHelper. Otherwise the reflective call throws, the error is printed
					// and the entry is marked not enrichable.
					EnrichmentHelper thisenrichmenthelper = 
						(EnrichmentHelper) cls
						.getConstructor()
						.newInstance();

					// This inner catch covers failures inside enrich, apart from the reflection
					// errors caught below, and both paths end in the same marking step.
					try {
						// Passes this object, so the helper can call the lookup and update methods
						// below, along with the batch's DatabaseAction, the kind of action those
						// update methods take.
						thisenrichmenthelper.enrich(this, log, thisaction, id, systemid, sourceobjectuniqueid, targetobjectuniqueid, objectcode, eventtype, data);
					} catch (Exception e) {
						e.printStackTrace();
						// Without this mark the row would keep isenriched = 0, and the refetch
						// below would return it again in every later batch.
						markNotEnriched(id);
					}
									
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException | SecurityException
						| ClassNotFoundException e) {
					e.printStackTrace();
					markNotEnriched(id);
				}
				test.detach();
				test = null;
			});
			
			historyxml.detach();
			// Runs the action's query again; in execute this is the isenriched = 0 select with
			// limit 50000, so the next batch holds only rows that earlier batches left unmarked.
			historyxml = thisaction.getSearchRecordsXML("history", "entry");
			executeSubset(historycount, entrycounter, taskexecutioncontext, thisaction, historyxml);
		}
	}
	
	/**
	 * Entry point called by cron4j on each tick. Any state other than running lets the run start,
	 * including the empty string that getMaintenanceState returns when its read fails.
	 */
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {
		
		// check maintenance state
		String maintenancestate = MaintenanceScheduler.getMaintenanceState(engineid);
				
		if (!maintenancestate.equalsIgnoreCase("running")) {
			
			// set engine state to running
			MaintenanceScheduler.setMaintenanceState(engineid, "running");
			// The finally block resets the state to notrunning even when a batch throws, so a
			// failure cannot leave later ticks stuck in the still-running branch.
			try {
			
			// measure free memory
			  long freemem = 0;
			  freemem = CollectorEngine.getFreeMemory();
			  log.info("----------------------------------------------------------------------");
			  // Dividing by 1024 turns bytes into kbytes; 2097152 bytes, for example, logs as
			  // 2048.
			  log.info("run()...Running HistoryEnrichmentHelper with free memory: " + freemem/1024 + " kbytes.");
			
			// count history entries not yet enriched
			DatabaseAction thisaction = 
				new DatabaseAction(	
					CollectorEngine.historydb,
					new Query(
							"select count(id) as count from history where isenriched = 0"
					)
				);
			
			// The count of pending rows arrives as a string; it sets how many entries
			// executeSubset handles in this run.
			String historycount = thisaction.getSearchRecordsString("count", "");
			
			// Reads at most 50000 pending rows; executeSubset reruns this same action to fetch
			// every further batch.
			DatabaseAction thisaction2 = 
				new DatabaseAction(	
					CollectorEngine.historydb,
					new Query(
							"select id, systemid, sourceobjectuniqueid, targetobjectuniqueid, objecttype, objectcode, eventtype, data " + 
							" from history where isenriched = 0 limit 50000"
					)
				);
			
			// The first batch is fetched before the count is checked, so it is read even when
			// nothing is pending.
			XML historyxml = thisaction2.getSearchRecordsXML("history", "entry");
			
			// Skips processing when the count is null, empty or 0. Any other value must parse as
			// an int, or parseInt throws; the finally block still resets the state in that case.
			if (historycount != null && ! historycount.equals("") && ! historycount.equals("0"))
			{
				// A fresh counter for each run, shared by every recursion level of executeSubset.
				AtomicInteger entrycounter = new AtomicInteger(0);
				executeSubset(Integer.parseInt(historycount), entrycounter, taskexecutioncontext, thisaction2, historyxml);
			}
			
				freemem = CollectorEngine.getFreeMemory();
				log.info("run()...Finished HistoryEnrichmentHelper with free memory: " + freemem/1024 + " kbytes.");
				
			} finally {
				// set engine state to notrunning
				MaintenanceScheduler.setMaintenanceState(engineid, "notrunning");
			}
				
				log.info("----------------------------------------------------------------------");
		} else {
			
			// A tick that finds the state running does no work and leaves the state as it is.
			log.info("run()...HistoryEnrichmentHelper still running");
		}
	}
	
	/**
	 * Single-pass form: it reads every pending row at once with no limit and no maintenance-state
	 * guard. On a failure it only prints the error and does not mark the row.
	 */
	public void execute_org(TaskExecutionContext taskexecutioncontext) throws RuntimeException {
		
		// measure free memory
		  long freemem = 0;
		  freemem = CollectorEngine.getFreeMemory();
		  log.info("----------------------------------------------------------------------");
		  log.info("run()...Running HistoryEnrichmentHelper with free memory: " + freemem/1024 + " kbytes.");
		
		// get history entries not yet enriched
		DatabaseAction thisaction = 
			new DatabaseAction(	
				CollectorEngine.historydb,
				new Query(
						"select id, systemid, sourceobjectuniqueid, targetobjectuniqueid, objecttype, objectcode, eventtype, data " + 
						" from history where isenriched = 0"
				)
			);
		
		XML historyxml = thisaction.getSearchRecordsXML("history", "entry");
		
		historyxml.getElementStream().forEach((element) -> {
			
			XML test = new XML(element);

			String  id       	 = test.findNode("id").getText();
			String  systemid     = test.findNode("systemid").getText();
			String  sourceobjectuniqueid = test.findNode("sourceobjectuniqueid").getText();
			String  targetobjectuniqueid = test.findNode("targetobjectuniqueid").getText();
			String  objectcode	 = test.findNode("objectcode").getText();
			String  eventtype    = test.findNode("eventtype").getText();
			String  data		 = test.findNode("data").getText();
			
			// The helper class is found the same way as in executeSubset, from the exact,
			// case-sensitive objectcode.
			String 		       enrichmenthelperclass = "de.melvinia.gadget.enrichmenthelper." + objectcode + "EnrichmentHelper";
			
			Class<?> 		   cls;

			try {
				cls = Class.forName (enrichmenthelperclass);
				
				EnrichmentHelper thisenrichmenthelper = 
					(EnrichmentHelper) cls
					.getConstructor()
					.newInstance();

				try {
					thisenrichmenthelper.enrich(this, log, thisaction, id, systemid, sourceobjectuniqueid, targetobjectuniqueid, objectcode, eventtype, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
								
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException
					| ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			// these object codes currently get no further handling
			if (
				objectcode.equalsIgnoreCase("FOLDER") 	||
				objectcode.equalsIgnoreCase("USER") 	||
				objectcode.equalsIgnoreCase("PERSON") 	||
				objectcode.equalsIgnoreCase("GROUP") 	||
				objectcode.equalsIgnoreCase("SHARE") 	||
				objectcode.equalsIgnoreCase("FOLDER2FOLDER") || 
				objectcode.equalsIgnoreCase("PERSONMANAGER") ||
				objectcode.equalsIgnoreCase("GROUP2GROUP") ||
				objectcode.equalsIgnoreCase("USER2GROUP") ||
				objectcode.equalsIgnoreCase("DISK2FILESERVER") ||
				objectcode.equalsIgnoreCase("FILE") ||
				objectcode.equalsIgnoreCase("PERMISSIONS") ||
				objectcode.equalsIgnoreCase("SHAREPERMISSIONS") ||
				objectcode.equalsIgnoreCase("MAILBOX") ||
				objectcode.equalsIgnoreCase("SP2MAILBOX") ||
				objectcode.equalsIgnoreCase("DISTRIBUTIONGROUP") ||
				objectcode.equalsIgnoreCase("USER2DISTGROUP") ||
				objectcode.equalsIgnoreCase("DISTGROUP2MANAGER") ||
				objectcode.equalsIgnoreCase("AZUREADUSER") ||
				objectcode.equalsIgnoreCase("AZUREADGROUP") ||
				objectcode.equalsIgnoreCase("AZUREADROLE") ||
				objectcode.equalsIgnoreCase("USER2ROLEAZUREAD") ||
				objectcode.equalsIgnoreCase("USER2LICENSEAZUREAD") ||
				objectcode.equalsIgnoreCase("GROUP2ROLEAZUREAD") ||
				objectcode.equalsIgnoreCase("GROUP2LICENSEAZUREAD") ||
				objectcode.equalsIgnoreCase("SP2GROUPAZUREAD") ||
				objectcode.equalsIgnoreCase("MANAGER2GROUPAZUREAD")
			)
			{
			}
			
		});
		
		freemem = CollectorEngine.getFreeMemory();
		log.info("run()...Finished HistoryEnrichmentHelper with free memory: " + freemem/1024 + " kbytes.");
		log.info("----------------------------------------------------------------------");
	}
	
	/**
	 * Returns propertyname of the nodelabel node with this uniqueid, reached through an incoming
	 * relationlabel edge from a systemlabel node with this systemid. The two ids go in as query
	 * parameters, while the labels and the property name are pasted into the Cypher text, so they
	 * must be valid identifiers. For User, System, OWNS and name the text reads
	 * match(f:User{uniqueid:…})<-[:OWNS]-(s:System{systemid:…}) return f.name as name. Returns the
	 * empty string on GraphException, as every lookup below does.
	 */
	public String getPropertyValueFromDB(
		String uniqueid, 
		String nodelabel,
		String systemlabel,
		String relationlabel,
		String systemid,
		String propertyname
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
				returnvalue = CollectorEngine.systemdb.getString(
					"match(f:" + nodelabel + "{uniqueid:" + queryParameters.addParameter("uniqueid", uniqueid, "f")  + "})"
					+ "<-[:" + relationlabel + "]-(s:" + systemlabel + "{systemid:" + queryParameters.addParameter("systemid", systemid, "s") + "})"
					+ " return f." + propertyname + " as " + propertyname,
					propertyname,
					queryParameters.getQueryParameters()
				);
			} catch (GraphException e) {
				returnvalue = "";
				e.printStackTrace();
			}
		
		return returnvalue;
	}
	
	/**
	 * Same pattern read from the other end: the target node is matched by targetuniqueid, and the
	 * property comes from the source node that points to it through relationlabel, matched by
	 * sourceuniqueid.
	 */
	public String getSourcePropertyValueFromDB(
		String sourceuniqueid,
		String sourcelabel,
		String targetlabel,
		String relationlabel,
		String targetuniqueid,
		String propertyname		
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
			returnvalue = CollectorEngine.systemdb.getString(
				"match(f:" + targetlabel + "{uniqueid:" + queryParameters.addParameter("uniqueid", targetuniqueid, "f")  + "})"
				+ "<-[:" + relationlabel + "]-(s:" + sourcelabel + "{uniqueid:" + queryParameters.addParameter("uniqueid", sourceuniqueid, "s") + "})"
				+ " return s." + propertyname + " as " + propertyname,
				propertyname,
				queryParameters.getQueryParameters()
			);
		} catch (GraphException e) {
			returnvalue = "";
			e.printStackTrace();
		}
	
		return returnvalue;
		
	}
	
	/**
	 * Returns a property of the user node that has a HAS_PERMISSION edge to a Mailbox owned
	 * through OWNS_MAILBOX by the System with mailboxsystemid. userlabel and propertyname are
	 * pasted into the text.
	 */
	public String getUserPropertyByMailboxSystem(
		String useruniqueid,
		String userlabel,
		String mailboxsystemid,
		String propertyname
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
			returnvalue = CollectorEngine.systemdb.getString(
				"match(u:" + userlabel + "{uniqueid:" + queryParameters.addParameter("uniqueid", useruniqueid, "u")  + "})"
				+ "-[:HAS_PERMISSION]->(m:Mailbox)<-[:OWNS_MAILBOX]-(s:System{systemid:" + queryParameters.addParameter("systemid", mailboxsystemid, "s") + "})"
				+ " return u." + propertyname + " as " + propertyname,
				propertyname,
				queryParameters.getQueryParameters()
			);
		} catch (GraphException e) {
			returnvalue = "";
			e.printStackTrace();
		}
	
		return returnvalue;
		
	}
	
	/**
	 * Finds the Person linked by HAS_SECURITYPRINCIPAL to the User node with this uniqueid and
	 * returns the named Person property.
	 */
	public String getPersonPropertyValueByUniqueidFromDB(
			String uniqueid, 
			String propertyname
		)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			String returnvalue = "";
			
			try {
					returnvalue = CollectorEngine.systemdb.getString(
						"match(u:User{uniqueid:" + queryParameters.addParameter("uniqueid", uniqueid, "u")  + "})"
						+ "<-[:HAS_SECURITYPRINCIPAL]-(p:Person)"
						+ " return p." + propertyname + " as " + propertyname,
						propertyname,
						queryParameters.getQueryParameters()
					);
				} catch (GraphException e) {
					returnvalue = "";
					e.printStackTrace();
				}
			
			return returnvalue;
		}
	
	/**
	 * Same as the lookup above, but starts from an Account node instead of a User node.
	 */
	public String getPersonPropertyValueByAccountUniqueidFromDB(
			String uniqueid, 
			String propertyname
		)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			String returnvalue = "";
			
			try {
					returnvalue = CollectorEngine.systemdb.getString(
						"match(u:Account{uniqueid:" + queryParameters.addParameter("uniqueid", uniqueid, "u")  + "})"
						+ "<-[:HAS_SECURITYPRINCIPAL]-(p:Person)"
						+ " return p." + propertyname + " as " + propertyname,
						propertyname,
						queryParameters.getQueryParameters()
					);
				} catch (GraphException e) {
					returnvalue = "";
					e.printStackTrace();
				}
			
			return returnvalue;
		}
	
	/**
	 * Matches the Person directly by its username property, with no relationship in the pattern.
	 */
	public String getPersonPropertyValueByUsernameFromDB(
			String username, 
			String propertyname
		)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			String returnvalue = "";
			
			try {
					returnvalue = CollectorEngine.systemdb.getString(
						"match(p:Person{username:" + queryParameters.addParameter("username", username, "u")  + "})"
						+ " return p." + propertyname + " as " + propertyname,
						propertyname,
						queryParameters.getQueryParameters()
					);
				} catch (GraphException e) {
					returnvalue = "";
					e.printStackTrace();
				}
			
			return returnvalue;
		}
	
	/**
	 * Like getPropertyValueFromDB, but any systemlabel node on the incoming edge matches, whatever
	 * its systemid.
	 */
	public String getPropertyValueWithoutSystemidFromDB(
		String uniqueid, 
		String nodelabel,
		String systemlabel,
		String relationlabel,
		String propertyname
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
				returnvalue = CollectorEngine.systemdb.getString(
					"match(f:" + nodelabel + "{uniqueid:" + queryParameters.addParameter("uniqueid", uniqueid, "f")  + "})"
					+ "<-[:" + relationlabel + "]-(s:" + systemlabel + ")"
					+ " return f." + propertyname + " as " + propertyname,
					propertyname,
					queryParameters.getQueryParameters()
				);
			} catch (GraphException e) {
				returnvalue = "";
				e.printStackTrace();
			}
		
		return returnvalue;
	}
	
	/**
	 * Returns the name property of the System node with this systemid, read under the alias
	 * systemname.
	 */
	public String getSystemNameById(
		String systemid
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
			returnvalue = CollectorEngine.systemdb.getString(
				"match(f:System{systemid:" + queryParameters.addParameter("systemid", systemid, "f")  + "})"
				+ " return f.name as systemname",
				"systemname",
				queryParameters.getQueryParameters()
			);
		} catch (GraphException e) {
			returnvalue = "";
			e.printStackTrace();
		}
	
		return returnvalue;
		
	}
	
	/**
	 * Same as getSystemNameById, but reads an Application node with the given systemid.
	 */
	public String getApplicationNameById(
		String systemid
	)
	{
		QueryParameters queryParameters = new QueryParameters();
		
		String returnvalue = "";
		
		try {
			returnvalue = CollectorEngine.systemdb.getString(
				"match(f:Application{systemid:" + queryParameters.addParameter("systemid", systemid, "f")  + "})"
				+ " return f.name as applicationname",
				"applicationname",
				queryParameters.getQueryParameters()
			);
		} catch (GraphException e) {
			returnvalue = "";
			e.printStackTrace();
		}
	
		return returnvalue;
		
	}
	
	// escapes single quotes for use inside a quoted SQL literal; null stays null
	private static String escapeSql(String value) {
		// For example O'Neil becomes O''Neil, which a quoted SQL literal reads back as O'Neil.
		return value == null ? null : value.replace("'", "''");
	}
	
	// marks an entry that failed as not enrichable ("2"), as the helpers do, unless its helper has
	// marked it already, so that the next batch does not fetch it again
	private void markNotEnriched(String historyentryid) {
		DatabaseAction mark = new DatabaseAction(CollectorEngine.historydb);
		mark.addTable(new Table("history"));
		mark.addFilter(new Filter(new Field("id"), Filter.expression_EQUAL, historyentryid, "string"));
		mark.addFilter(new Filter(new Field("isenriched"), Filter.expression_EQUAL, "0", "string"));
		Record record = new Record();
		record.addData(new Field("isenriched"), "2");
		mark.modifyRecord(record);
	}
	
	// update HistoryEntry
	public String updateHistoryEntry (
			String systemname,
			String sourceobjectname,
			String sourceobjecttype,
			String targetobjectname,
			String targetobjecttype,
			String historyentryid,
			String isenriched,
			DatabaseAction thisaction,
			String sourceobjectpersonuniqueid,
			String sourceobjectpersonname,
			String targetobjectpersonuniqueid,
			String targetobjectpersonname
		)
			{
				// Starts as "false", so a failure leaves that value.
				String 		returnvalue = "false";
				String      SQL = "";
				
					try {
						// Writes all enrichment columns and isenriched for one row in a single
						// UPDATE built as text, with each value quoted and passed through
						// escapeSql. A null argument stays null in escapeSql, and string
						// concatenation then writes the four letters null into that column.
						SQL = "update history set systemname = '" + escapeSql(systemname) + 
													"', sourceobjectname = '" + escapeSql(sourceobjectname) + 
													"', sourceobjectpersonuniqueid = '" + escapeSql(sourceobjectpersonuniqueid) + "', sourceobjectpersonname = '" + escapeSql(sourceobjectpersonname) +
													"', targetobjectname = '" + escapeSql(targetobjectname) + 
													"', targetobjectpersonuniqueid = '" + escapeSql(targetobjectpersonuniqueid) + "', targetobjectpersonname = '" + escapeSql(targetobjectpersonname) +
													"', sourceobjecttype = '" + escapeSql(sourceobjecttype) + 
													"', targetobjecttype = '" + escapeSql(targetobjecttype) + 
													"' , isenriched = '" + escapeSql(isenriched) + 
													"' where id = '" + escapeSql(historyentryid) + "'";
						// Returns whatever modifyRecord returns; when it throws, the statement is
						// printed and "false" is kept.
						returnvalue = thisaction.modifyRecord(new Query (SQL));
					} catch (Exception e) {
						System.out.println("[ERROR]: " + SQL);
						returnvalue = "false";
						e.printStackTrace(); 
					}
				return returnvalue;
			}

	/**
	 * Replaces only the data column of one row, with the same quoting, null handling and "false"
	 * result on failure as updateHistoryEntry.
	 */
	public String updateHistoryEntryData(
			String historyentryid,
			DatabaseAction thisaction,
			String data
		)
			{
				String 		returnvalue = "false";
				String      SQL = "";
				
					try {
						SQL = "update history set data = '" + escapeSql(data) +
												"' where id = '" + escapeSql(historyentryid) + "'";
						returnvalue = thisaction.modifyRecord(new Query (SQL));
					} catch (Exception e) {
						System.out.println("[ERROR]: " + SQL);
						returnvalue = "false";
						e.printStackTrace(); 
					}
				return returnvalue;
			} 
	
}
