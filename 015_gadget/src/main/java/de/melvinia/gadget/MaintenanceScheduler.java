/*
 * Builds four cron4j tasks over one shared DACSession in its constructor, registers each on a
 * single Scheduler with its own cron pattern, and stores the id the scheduler returns back in that
 * task.
 */
package de.melvinia.gadget;

import de.melvinia.gadget.riskanalysis.RiskanalysisConsistencyHandler;
import de.melvinia.plugin.daccord.DACSession;

import it.sauronsoftware.cron4j.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaintenanceScheduler {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * Scheduler
	 */
	protected Scheduler scheduler = new Scheduler();
	
	/**
	 * Constructor
	 */
	public MaintenanceScheduler(DACSession dacsession) {
		
		log.info("startup()...Starting Thread for RecertificationHandler");
		
		try {
			
			RecertificationHandler recertificationhandler = new RecertificationHandler(dacsession);
			// Fields are minute, hour, day of month, month and weekday, so this fires at minute 18
			// of hours 0, 6, 12 and 18.
			String schedulerid = scheduler.schedule("18 */6 * * *", recertificationhandler);
			recertificationhandler.setSchedulerid(schedulerid);
			
			RiskanalysisHandler riskanalysishandler = new RiskanalysisHandler(dacsession);
			// Fires every ten minutes.
			schedulerid = scheduler.schedule("*/10 * * * *", riskanalysishandler);
			riskanalysishandler.setSchedulerid(schedulerid);

			SodConflictHandler sodconflicthandler = new SodConflictHandler(dacsession);
			// Fires once an hour, at minute 10.
			schedulerid = scheduler.schedule("10 * * * *", sodconflicthandler);
			sodconflicthandler.setSchedulerid(schedulerid);

			RiskanalysisConsistencyHandler riskanalysisconsistencyhandler = new RiskanalysisConsistencyHandler(dacsession);
			// Fires at minute 25 of every even hour.
			schedulerid = scheduler.schedule("25 */2 * * *", riskanalysisconsistencyhandler);
			riskanalysisconsistencyhandler.setSchedulerid(schedulerid);
			
		} catch (Exception e) {
			// A failure here stops registration of every task after it and is only printed.
			e.printStackTrace();
		}
		
	}
	
}
