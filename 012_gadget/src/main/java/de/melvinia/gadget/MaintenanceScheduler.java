/*
 * Sets up a cron4j Scheduler with two recurring maintenance tasks for one engine: a
 * StatisticCacheCleaner every ten minutes and a HistoryDurabilityCleaner daily at 23:00, each told
 * the id the scheduler assigned to it. Each task is set up in its own try block, so a failure
 * creating one does not stop the other, and exceptions are only printed. The launch methods build
 * a fresh task and hand it to the scheduler for a single immediate run, separate from the timed
 * schedule.
 */
package de.melvinia.gadget;

import it.sauronsoftware.cron4j.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaintenanceScheduler
{
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	Scheduler scheduler = new Scheduler();

	public MaintenanceScheduler(String engineid)
	{
		log.info("startup()...Starting Thread for StatisticCacheCleaner");
		// Task 1
		try
		{
			StatisticCacheCleaner thisstatisticcachecleaner = new StatisticCacheCleaner(engineid);

			// Schedule
			String schedulerid = scheduler.schedule("*/10 * * * *", thisstatisticcachecleaner);
			thisstatisticcachecleaner.setSchedulerid(schedulerid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		log.info("startup()...Starting Thread for HistoryDurablityCleaner");

		// Task 2
		try
		{
			HistoryDurabilityCleaner thishistorydurabilitycleaner = new HistoryDurabilityCleaner(engineid);

			// Schedule
			String schedulerid = scheduler.schedule("0 23 * * *", thishistorydurabilitycleaner);
			thishistorydurabilitycleaner.setSchedulerid(schedulerid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// Runs a StatisticCacheCleaner once, outside the schedule
	public Boolean launchStatisticCacheCleaner(String engineid)
	{
		Boolean success = false;
		try
		{
			StatisticCacheCleaner thisstatisticcachecleaner = new StatisticCacheCleaner(engineid);
			log.info("launch()...Starting Task for StatisticCacheCleaner '" + thisstatisticcachecleaner.getSchedulerid());
			scheduler.launch(thisstatisticcachecleaner);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return success;
	}

	// Runs a HistoryDurabilityCleaner once, outside the schedule
	public Boolean launchHistoryDurabilityCleaner(String engineid)
	{
		Boolean success = false;
		try
		{
			HistoryDurabilityCleaner thishistorydurabilitycleaner = new HistoryDurabilityCleaner(engineid);
			// This new instance was never scheduled, so its schedulerid is still null and the log
			// shows null.
			log.info("launch()...Starting Task for thishistorydurabilitycleaner '" + thishistorydurabilitycleaner.getSchedulerid());
			// launch starts the task right away, independent of the cron patterns set in the
			// constructor.
			scheduler.launch(thishistorydurabilitycleaner);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return success;
	}

}
