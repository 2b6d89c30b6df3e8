/*
 * Runs as a cron4j task that deletes rows whose deletiondatetime has passed from three
 * history-database tables. execute formats the current time once and passes the same value to
 * cleanupTable for each table in turn. cleanupTable builds a DELETE statement and runs it through
 * a DatabaseAction on CollectorEngine.historydb. Free memory is logged before and after the run.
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

/**
 * This task ist the HistoryDurabilityCleaner of 'Gadget' project.
 */
public class HistoryDurabilityCleaner extends Task {
	// Logger = Log4j
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private String engineid = null;
	private String schedulerid = null;	

	
	/**
	 * @return the schedulerid
	 */
	public String getSchedulerid() {
		return schedulerid;
	}

	/**
	 * @param schedulerid the schedulerid to set
	 */
	public Boolean setSchedulerid(String schedulerid) {
		// Always reports true; no check is made on the value.
		this.schedulerid = schedulerid;
		return true;
	}


	public HistoryDurabilityCleaner(String engineid) throws Exception {
		this.engineid=engineid;

		init();
	}
	
	private void init() {
	}
	
	
	/**
	 * Einstiegspunkt des Tasks
	 */
	@Override
	public void execute(TaskExecutionContext context) throws RuntimeException {
		long freemem = CollectorEngine.getFreeMemory();
		log.info("----------------------------------------------------------------------");
		// Integer division truncates, so 2047 is logged as 1.
		log.info("run()...Running HistoryDurabilityCleaner with free memory: " + freemem/1024 + " kbytes.");
		
		//the current time is the limit for the deletiondatetime value
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date dDatetime = new Date();
	    String deletiondatetime = sdf.format(dDatetime);
	    
	    Boolean success = false;
	    // Each call runs whatever the previous one returned.
	    success = cleanupTable("history", deletiondatetime);
	    success = cleanupTable("collection_statistic", deletiondatetime);
	    success = cleanupTable("collector_statistic", deletiondatetime);

		freemem = CollectorEngine.getFreeMemory();
		log.info("run()...Finished HistoryDurabilityCleaner with free memory: " + freemem/1024 + " kbytes.");
		log.info("----------------------------------------------------------------------");
	}

	
	public Boolean cleanupTable(String table, String deletiondatetime){
		// The comparison is strict, so a row whose deletiondatetime equals the current second is
		// kept.
		String SQL = "DELETE FROM " + table + " WHERE deletiondatetime < '" + deletiondatetime + "';";
		
		DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
		log.debug("cleanupTable()...sql: " + SQL);
		String success = update.modifyRecord(new Query(SQL));
		// modifyRecord signals success with any non-null result and failure with null.
		if (success != null){
			return true;
		}else{
			return false;
		}
	}
}
