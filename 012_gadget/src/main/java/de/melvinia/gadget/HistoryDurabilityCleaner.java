/*
 * A cron4j task that deletes rows of the history database's policy_statistic table whose
 * deletiondatetime is earlier than the moment the task runs. execute formats the current time as
 * yyyy-MM-dd HH:mm:ss and hands it to cleanupTable, logging free memory before and after.
 * cleanupTable builds a DELETE statement and runs it through a DatabaseAction on
 * PolicyEngine.historydb. The scheduler id is stored by MaintenanceScheduler after scheduling.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryDurabilityCleaner extends Task
{
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private String engineid = null;
	private String schedulerid = null;

	// get
	public String getSchedulerid()
	{
		return schedulerid;
	}

	// set
	public Boolean setSchedulerid(String schedulerid)
	{
		this.schedulerid = schedulerid;

		return true;
	}

	public HistoryDurabilityCleaner(String engineid) throws Exception
	{
		this.engineid = engineid;

		init();
	}

	private void init()
	{

	}

	@Override
	public void execute(final TaskExecutionContext taskexecutioncontext) throws RuntimeException
	{
		long freemem = PolicyEngine.getFreeMemory();

		log.info("----------------------------------------------------------------------");
		// Integer division truncates: 1,500,000 free bytes are logged as 1464 kbytes.
		log.info("run()...Running HistoryDurabilityCleaner with free memory: " + freemem / 1024 + " kbytes.");

		// current datetime
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dDatetime = new Date();
		// The cutoff is taken once per run; the comparison is strict, so a row whose
		// deletiondatetime equals this string is kept.
		String deletiondatetime = sdf.format(dDatetime);

		/* clean policy_statistic table */
		Boolean success = false;
		success = cleanupTable("policy_statistic", deletiondatetime); 
		/* end cleanup table policy_statistic */
		
		freemem = PolicyEngine.getFreeMemory();
		log.info("run()...Finished HistoryDurabilityCleaner with free memory: " + freemem / 1024 + " kbytes.");
		log.info("----------------------------------------------------------------------");
	}

	public Boolean cleanupTable(String table, String deletiondatetime)
	{
		// setup statement
		String SQL = "DELETE FROM " + table + " WHERE deletiondatetime < '" + deletiondatetime + "';";
		DatabaseAction update = new DatabaseAction(PolicyEngine.historydb);
		log.debug("cleanupTable()...sql: " + SQL);
		String success = update.modifyRecord(new Query(SQL));
		// A non-null result from modifyRecord counts as success; its content is not otherwise
		// used.
		if (success != null)
		{
			return true;
		} else
		{
			return false;
		}
	}

}
