/*
 * Runs the engine's periodic maintenance tasks on one cron4j scheduler and keeps the engine's
 * maintenance state in the graph database. The constructor registers each task with its cron
 * pattern and stores the returned id on that task. Each launch method runs a new instance of a
 * task once, straight away. setMaintenanceState and getMaintenanceState write and read the
 * maintenancestate property on the CollectorEngine node, which HistoryEnrichmentHelper uses to
 * avoid overlapping runs.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;

import it.sauronsoftware.cron4j.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaintenanceScheduler {
	
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * The constructor's registrations and all launch methods use this one scheduler.
	 */
	protected Scheduler scheduler = new Scheduler();
	
	public MaintenanceScheduler(String engineid) {
		
		// STARTS statisticcollector cache cleaner (within maintenance scheduler)
		log.info("startup()...Starting Thread for StatisticCollectorCacheCleaner");
		
		// Each registration has its own try block, so a task that fails to construct or schedule
		// does not stop the ones after it.
		try {
			StatisticCollectorCacheCleaner thisstatisticcollectorcachecleaner = new StatisticCollectorCacheCleaner(engineid);
			String schedulerid = scheduler.schedule("*/10 * * * *", thisstatisticcollectorcachecleaner);
			thisstatisticcollectorcachecleaner.setSchedulerid(schedulerid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// STARTS statisticcollectioncache cache cleaner (within maintenance scheduler)
		log.info("startup()...Starting Thread for StatisticCollectionCacheCleaner");
		
		try {
			StatisticCollectionCacheCleaner thisstatisticcollectioncachecleaner = new StatisticCollectionCacheCleaner(engineid);
			String schedulerid = scheduler.schedule("*/10 * * * *", thisstatisticcollectioncachecleaner);
			thisstatisticcollectioncachecleaner.setSchedulerid(schedulerid);
		} catch (Exception e) {
			e.printStackTrace();
		}				
		
		// STARTS history cache cleaner (within maintenance scheduler)
		log.info("startup()...Starting Thread for HistoryCacheCleaner");
		
		try {
			HistoryCacheCleaner thishistorycachecleaner = new HistoryCacheCleaner(engineid);
			// Every five minutes, the same pattern the enrichment helper uses below.
			String schedulerid = scheduler.schedule("*/5 * * * *", thishistorycachecleaner);
			thishistorycachecleaner.setSchedulerid(schedulerid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// STARTS history enrichment helper (within maintenance scheduler)
		log.info("startup()...Starting Thread for HistoryEnrichtmentHelper");

		try {
			HistoryEnrichmentHelper thishistoryenrichmenthelper = new HistoryEnrichmentHelper(engineid);
			String schedulerid = scheduler.schedule("*/5 * * * *", thishistoryenrichmenthelper);
			thishistoryenrichmenthelper.setSchedulerid(schedulerid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// STARTS history durablity cleaner (within maintenance scheduler)
		log.info("startup()...Starting Thread for HistoryDurablityCleaner");
		
		try {
			HistoryDurabilityCleaner thishistorydurabilitycleaner = new HistoryDurabilityCleaner(engineid);
			// Minute 0 of hour 23: once a day at 23:00.
			String schedulerid = scheduler.schedule("0 23 * * *", thishistorydurabilitycleaner);
			thishistorydurabilitycleaner.setSchedulerid(schedulerid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sets the property with a MATCH … SET statement in which engineid and state are written as
	 * quoted literals; if no node matches, nothing is set. Returns false only on GraphException.
	 */
	public static Boolean setMaintenanceState(String engineid, String state) {
		
		String statement = "MATCH (ce:CollectorEngine{engineid: '" + engineid + "'}) SET ce.maintenancestate = '" + state + "';";
		
		log.debug("setMaintenanceState()...statement: " + statement);
		
		try {
			CollectorEngine.systemdb.getXML(
				statement,
				"maintenancestates",
				"maintenancestate"
			);
		} catch (GraphException e) {
			log.error("setConnectorsState()...[ERROR]: ", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the stored state, or the empty string when the query throws, so callers that compare
	 * it with running treat a failed read as not running.
	 */
	public static String getMaintenanceState(String engineid) {
		
		String statement = "MATCH (ce:CollectorEngine{engineid: '" + engineid + "'}) RETURN ce.maintenancestate as maintenancestate;";
		
		log.debug("getMaintenanceState()...statement: " + statement);
		
		try {
			String maintenancestate = CollectorEngine.systemdb.getString(
				statement,
				"maintenancestate"
			);
			
			return maintenancestate;
			
		} catch (GraphException e) {
			log.error("setConnectorsState()...[ERROR]: ", e);
		}
		return "";
	}
	
	/**
	 * Runs a fresh cleaner once through the scheduler; any exception, including one from launch,
	 * is printed and the method returns normally, as in the launch methods below.
	 */
	public Boolean launchStatisticCollectorCacheCleaner(String engineid) 
	{
		Boolean success = false;
		
		try {
			StatisticCollectorCacheCleaner thisstatisticcollectorcachecleaner = new StatisticCollectorCacheCleaner(engineid);
			log.info("launch()...Starting Task for StatisticCollectorCacheCleaner '" + thisstatisticcollectorcachecleaner.getSchedulerid());
			scheduler.launch(thisstatisticcollectorcachecleaner);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	public Boolean launchStatisticCollectionCacheCleaner(String engineid)
	{
		Boolean success = false;
		
		try {
			StatisticCollectionCacheCleaner thisstatisticcollectioncachecleaner = new StatisticCollectionCacheCleaner(engineid);
			log.info("launch()...Starting Task for thisstatisticcollectioncachecleaner '" + thisstatisticcollectioncachecleaner.getSchedulerid());
			scheduler.launch(thisstatisticcollectioncachecleaner);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	public Boolean launchHistoryCacheCleaner (String engineid)
	{
		Boolean success = false;
		
		try {
			HistoryCacheCleaner thishistorycachecleaner = new HistoryCacheCleaner(engineid);
			log.info("launch()...Starting Task for thishistorycachecleaner '" + thishistorycachecleaner.getSchedulerid());
			scheduler.launch(thishistorycachecleaner);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return success;
	}
	
	public Boolean launchHistoryDurabilityCleaner (String engineid)
	{
		Boolean success = false;
		
		try {
			HistoryDurabilityCleaner thishistorydurabilitycleaner = new HistoryDurabilityCleaner(engineid);
			log.info("launch()...Starting Task for thishistorydurabilitycleaner '" + thishistorydurabilitycleaner.getSchedulerid());
			scheduler.launch(thishistorydurabilitycleaner);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return success;
	}

	public Boolean launchHistoryEnrichmentHelper (String engineid)
	{
		Boolean success = false;
		
		try {
			// A new instance, not the scheduled one, so getSchedulerid logs null. Its execute
			// still checks the maintenance state, so a launch during a scheduled run only logs
			// that the helper is still running.
			HistoryEnrichmentHelper thishistoryenrichmenthelper = new HistoryEnrichmentHelper(engineid);
			log.info("launch()...Starting Task for thishistoryenrichmenthelper '" + thishistoryenrichmenthelper.getSchedulerid());
			scheduler.launch(thishistoryenrichmenthelper);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return success;
	}
	
}
