package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * Wraps a cron4j Scheduler; each scheduled Policy is run as a task, and the returned id is stored
 * on the policy so it can be descheduled later.
 */
public class PolicyScheduler {

	/* Variablen */
	// Logging-Objekt
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * Created in the constructor; schedule and launch calls add work to this scheduler.
	 */
	Scheduler scheduler;
	

	/**
	 * Name	: PolicyScheduler
	 * Description : schedules all scheduled policies of the given engine
	 */
	public PolicyScheduler(String engineid) {

		// ---------------------------------------
		// Variables
		// ---------------------------------------
		this.scheduler = new Scheduler();
		
		
		// ---------------------------------------
		// Logic
		// ---------------------------------------
		// get the scheduled policies
		XML xmlPolicies = PolicyManager.getScheduledPolicies(engineid);
		// Throws a NullPointerException when the query in getScheduledPolicies failed and returned
		// null.
		Iterator<Element> nodes = xmlPolicies.getChildren();
		
		// start Threads for Policies
		while(nodes.hasNext()){
			XML xmlNode = new XML(nodes.next());
			String policyid = xmlNode.getValue("policyid");
			
			// A failure for one policy is printed and skipped, so the remaining policies are still
			// scheduled.
			try {
				
				
				// create policy
				Policy thispolicy = new Policy(engineid,policyid);
				
				
				// check schedule; policies without schedule are skipped
				if(thispolicy.getSchedule()!=null && !thispolicy.getSchedule().equalsIgnoreCase("") && thispolicy.getSchedule().length()!=0){
					log.info("startup()...Starting Thread for Policy '" + thispolicy.getPolicyName()+ "' with schedule " + thispolicy.getSchedule());
					String schedulerid = scheduler.schedule(thispolicy.getSchedule(), thispolicy);
					// setSchedulerid in policy
					thispolicy.setSchedulerid(schedulerid);
					// setPolicyState in policy
					thispolicy.setPolicyState_SCHEDULED();
				}					
						
						
				
			
			} catch(Exception e){
				e.printStackTrace();
			}
			

		}
		log.info("startup()...Finished starting Threads.");
	

	}

	
	/**
	 * Name	: schedule
	 * Description : schedule a policy
	 * Parameter	: String engineid, String policyid
	 * Return	: Boolean success
	 */

	public Boolean  schedule(String engineid, String policyid){

		// Variable
		Boolean success = false;

		try {
			// create policy
			Policy thispolicy = new Policy(engineid,policyid);
			
			// A policy with status "disabled" is never scheduled and one with status "scheduled"
			// and a schedulerid is not scheduled again; any other status, including
			// "notscheduled", may be scheduled.
			if(!thispolicy.getStatus().equalsIgnoreCase("disabled")){

				// check status and schedule
				if((thispolicy.getStatus().equalsIgnoreCase("scheduled") && thispolicy.getSchedulerid()!=null && !thispolicy.getSchedulerid().equalsIgnoreCase("")) || thispolicy.getSchedule()==null || thispolicy.getSchedule().equalsIgnoreCase("") || thispolicy.getSchedule().length()==0){
					// already scheduled or no schedule specified. return false
					success=false;
				}else{
					log.info("schedule()...Starting Thread for Policy '" + thispolicy.getPolicyName()+ "' with schedule " + thispolicy.getSchedule());
					String schedulerid = scheduler.schedule(thispolicy.getSchedule(), thispolicy);
					// setSchedulerid in policy
					thispolicy.setSchedulerid(schedulerid);
					// setPolicyState in policy
					thispolicy.setPolicyState_SCHEDULED();
					// setScheduled in policy
					thispolicy.setStatus("scheduled");
					// The status is set to "scheduled" only after the scheduler accepted the
					// pattern, so a failed schedule leaves the status unchanged.
					success=true;
				}
			}else{
				log.info("schedule()...Skipping " + "disabled".toUpperCase() + " Policy '" + thispolicy.getPolicyName()+ ".");
				success=false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return success;
		
	}

	/**
	 * Name	: deschedule
	 * Description : deschedule a policy; without schedulerid there is nothing to deschedule
	 * Parameter	: String engineid, String policyid
	 * Return	: Boolean success
	 */

	public Boolean  deschedule(String engineid, String policyid){

		// Variable
		Boolean success = false;

		try {
			// create policy
			Policy thispolicy = new Policy(engineid,policyid);
			
			// Only policies with status "scheduled" are removed; the log message below calls every
			// other status "DISABLED".
			if(thispolicy.getStatus().equalsIgnoreCase("scheduled")){
				// check the schedulerid
				if(thispolicy.getSchedulerid()==null || thispolicy.getSchedulerid().equalsIgnoreCase("")){
					// no schedulerid specified. return false
					success=false;
				}else{

					log.info("deschedule()...Stopping Thread for Policy '" + thispolicy.getPolicyName());
					// The schedulerid is cleared afterwards so that a second deschedule finds
					// nothing to remove.
					scheduler.deschedule(thispolicy.getSchedulerid());
					
					// reset schedulerid
					thispolicy.setSchedulerid("");
									

					// setPolicyState
					thispolicy.setStatus("notscheduled");
					success=true;
				}
							
			}else{
				log.info("deschedule()...Skipping " + "disabled".toUpperCase() + " Policy '" + thispolicy.getPolicyName()+ ".");
				success=false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return success;
		
	
	}
	
	

	/**
	 * Name	: launch
	 * Description : launch a policy
	 * Parameter	: String engineid, String policyid
	 * Return	: Boolean success
	 */

	public Boolean  launch(String engineid, String policyid){

		// Variable
		Boolean success = false;

		try {
			// create policy
			Policy thispolicy = new Policy(engineid,policyid);
			
			log.info("launch()...Starting Task for Policy '" + thispolicy.getPolicyName());
			// Runs the policy once without any pattern; the success value is never set to true, so
			// this always returns false.
			scheduler.launch(thispolicy );

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return success;
		
	}
	
	/**
	 * Name	: launch
	 * Description : launch a policy
	 * Parameter	: String engineid, Policy thispolicy
	 * Return	: Boolean success
	 */

	public Boolean  launch(String engineid, Policy thispolicy){

		// Variable
		Boolean success = false;

		try {
			
			log.info("launch()...Starting Task for Policy '" + thispolicy.getPolicyName());
			// Uses the given instance directly rather than loading the policy again, and likewise
			// always returns false.
			scheduler.launch(thispolicy );

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return success;
		
	}
	
}
