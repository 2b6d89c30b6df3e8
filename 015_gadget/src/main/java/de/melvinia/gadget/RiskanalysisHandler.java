/*
 * cron4j task whose every run builds a DACActionGovernance from the stored session, has its
 * vulnerability helper check the vulnerability configuration, then has DataHelper remove orphaned
 * vulnerabilities.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RiskanalysisHandler extends Task {

	/**
	 * Logging object
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);
		
	/**
	 * DACSession
	 */
	private DACSession dacsession = null;
	
	/**
	 * Identifier for scheduler
	 */
	private String schedulerid = null;
	
	/**
	 * Getter for schedulerid
	 */
	public String getSchedulerid() {
		return this.schedulerid;
	}
	
	/**
	 * Setter for schedulerid
	 */
	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}
	
	/**
	 * Constructor
	 */
	public RiskanalysisHandler(DACSession dacsession) throws Exception {
		this.dacsession = dacsession;
		init();
	}
	
	private void init() {

	}
	
	@Override
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {
		
		log.info("run()...Running RiskanalysisHandler.");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		// Nothing is caught here, so an exception from the configuration check ends the run and
		// the orphan removal below is skipped.
		dacaction.getGovernanceVulnerabilityDataHelper().checkVulnerabilityConfiguration();
		DataHelper.removeOrphanedVulnerabilities();
		
	}

}
