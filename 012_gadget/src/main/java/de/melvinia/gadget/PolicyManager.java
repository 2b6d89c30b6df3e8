package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyManager{

	// Logging-Objekt
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	



	/**
	 * Returns one "policy" element per scheduled policy of the given engine, each holding a
	 * "policyid" value, all under a "policies" root.
	 */
	public static XML getScheduledPolicies(String engineid){

		// Variablen
		String statement;
		// Stays null when the query throws, so callers receive null rather than an empty XML.
		XML xmlData = null;
		
		//run process
		statement = "MATCH (pe:PolicyEngine{engineid: '"+engineid+"'})-[:BELONGS_TO]-(p:Policy {status:'scheduled'}) RETURN p.policyid as policyid;";
		
		//get a list of policies to schedule
		log.debug("startup()...statement: " + statement);
		try {
			xmlData = PolicyEngine.systemdb.getXML(statement, "policies","policy");
		} catch (GraphException e) {
			log.error("startup()...[ERROR]: ", e);
		}

		return xmlData;
		
	}

	/**
	 * Name : runPolicy Description : This functions creates a new Policy object and launches the given policy.
	 * 
	 * @param engineid
	 *          String : id of the policy engine
	 * @param policyid
	 *          String : id of the policy
	 * @param scheduled
	 *          Boolean : false marks the policy as not scheduled
	 * @return
	 * @throws Exception
	 */
	public static boolean runPolicy(String engineid,String policyid, Boolean scheduled) throws Exception {

		// variable
		Boolean success = true;

		// create new policy
		Policy thispolicy = new Policy(engineid, policyid);

		// Unboxing a null Boolean here throws a NullPointerException, so callers must pass true or
		// false.
		if (scheduled == false) {
			// set the policy to not scheduled. Not to be scheduled.
			thispolicy.setNotScheduled();
		}

		// start scheduler
		PolicyEngine.policyscheduler.launch(engineid,policyid);

		// Always true; a failed launch is not reported through this value.
		return success;
	}
	
	
	/**
	 * Name : runPolicy Description : This functions creates a new Policy object and launches the given policy.
	 * 
	 * @param engineid
	 *          String : id of the policy engine
	 * @param policyid
	 *          String : id of the policy
	 * @param uniqueid
	 *          String : unique id of the policy
	 * @return
	 * @throws Exception
	 */
	public static boolean runPolicy(String engineid,String policyid, String uniqueid) throws Exception {

		// variable
		Boolean success = true;

		// create new policy
		Policy thispolicy = new Policy(engineid, policyid, uniqueid);

		
		// set the policy to not scheduled. Not to be scheduled.
		thispolicy.setNotScheduled();
		

		// start scheduler
		PolicyEngine.policyscheduler.launch(engineid,policyid);

		// Always true, whatever launch did.
		return success;
	}
	
	
	
	/**
	 * Name : getRelevantPolicies Description : This functions returns the ids of all policies
	 * 
	 * @param category
	 *          String : Category of the policy, currently not used
	 * @return
	 */
	public static List<String> getRelevantPolicies(String category) {

		// Variables
		List<String> lString = null;
		String statement = null;

		// TODO filter policy category
		// Cypher Statement
		statement = "MATCH (pol:Policy) RETURN pol.policyid as policyid;";
		log.debug("startup()...statement: " + statement);

		// call function
		try {
			lString = PolicyEngine.systemdb.getList(statement, "policyid");
		} catch (GraphException e) {
			log.error("startup()...[ERROR]: ", e);
		}

		// Null when the query fails, so callers must check for null before iterating.
		return lString;
	}	
	
	
	/**
	 * Name	: deletePolicy
	 * Description : delete an policy from database and remove it from the PolicyScheduler 
	 * Parameter	: String policyid
	 * Return	: Boolean success
	 */

	public static Boolean deletePolicy(String policyid){
		
		//variables
		Boolean success = false;
		List<String> lStatements = null;
		
		//delete policy from the PolicyScheduler
		log.info("deletePolicy()...descheduling the policy.");
		try {
			// Descheduling runs before the node is deleted, while the stored schedulerid can still
			// be read.
			PolicyEngine.policyscheduler.deschedule(PolicyEngine.engine.getEngineid(), policyid);
			success = true;
		} catch (Exception e) {
			success = false;
		}
		
		
		//delete policy from Graphdatebase
		lStatements = new ArrayList<String>();
		Map<String, Object> mParameters = new HashMap<String, Object>();
		
		mParameters.put("policyid", policyid);
		
		// DETACH DELETE also removes all relationships of the policy node, such as its link to the
		// engine.
		String statement = "MATCH (p:Policy {policyid:$policyid}) DETACH DELETE p;";
		lStatements.add(statement);
		
		try {
			// This result overwrites the descheduling result, so the returned value reflects only
			// the database delete.
			success = PolicyEngine.systemdb.execute(lStatements,mParameters);
		} catch (GraphException e) {
			success = false;
			
			e.printStackTrace();
		
		}
		
		
		return success;
	}
	
	
	
	/**
	 * Name	: enablePolicy
	 * Description : This function enables the policy and schedules it.
	 * Parameter	: String policyid
	 * Return	: Boolean success
	 */

	public static boolean enablePolicy(String policyid) throws Exception{
		
		//variables
		Boolean success = true;
		
		//create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(),policyid);
		
		//set the policy to enabled
		thispolicy.setStatus("notscheduled");
		// Status is stored as "notscheduled" first so that schedule() does not skip the policy as
		// disabled; schedule() then sets it to "scheduled" on success.
		thispolicy.setPolicyState("open");

		
		//start scheduler
		try{
		PolicyEngine.policyscheduler.schedule(PolicyEngine.engine.getEngineid(), policyid);
		success = true;
		} catch(Exception e){
			success = false;
		}
		
		return success;
	}

	/**
	 * Name : disablePolicy Description : This function deschedules and disables the policy.
	 * 
	 * @param String
	 *          policyid
	 * @return Boolean success
	 * @throws Exception 
	 */

	public static boolean disablePolicy(String policyid) throws Exception {

		// variables
		Boolean success = true;

		// create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);

		// deschedule policy
		try{
		// Descheduling happens while the status is still "scheduled"; the scheduler skips any
		// policy whose status is not "scheduled", so the status is changed only afterwards.
		PolicyEngine.policyscheduler.deschedule(PolicyEngine.engine.getEngineid(), policyid);
		success=true;
		} catch(Exception e){
			success = false;
		}

		// set the policy to disabled
		thispolicy.setStatus("disabled");
		// This runs even when descheduling failed, so the policy ends up disabled either way.
		thispolicy.setPolicyState("disabled");
		return success;
	}
	
	

	/**
	 * Name : modifyPolicy Description : This function modifys the parameters of the given policy and reschedules it if the schedule changed.
	 * 
	 * @param String
	 *          policyid, String schedule, String loglevel, String statisticmaxnumberofdays, level compare values, String param1_value, String param2_value, String param3_value
	 * @return Boolean success
	 * @throws Exception 
	 */

	public static boolean modifyPolicy(String policyid,
			String schedule,
			String loglevel, 
			String statisticmaxnumberofdays, 
			String level_low_comparevalue1,
			String level_low_comparevalue2,
			String level_medium_comparevalue1,
			String level_medium_comparevalue2,
			String level_high_comparevalue1,
			String level_high_comparevalue2,
			String param1_value, 
			String param2_value,
			String param3_value
			) throws Exception {

		// variables
		Boolean success = true;

		// create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);
		
		// A null argument leaves the value unchanged; the comparison ignores case, so "DEBUG" and
		// "debug" count as equal.
		if(null!=loglevel && !loglevel.equalsIgnoreCase(thispolicy.getLoglevel())){
			//modify log level
			thispolicy.setLoglevel(loglevel);
		}
		
		
		if(null!=statisticmaxnumberofdays && !statisticmaxnumberofdays.equalsIgnoreCase(thispolicy.getStatisticMaxnumberofdays())){
			//modify statisticmaxnumberofdays
			thispolicy.setStatisticMaxnumberofdays(statisticmaxnumberofdays);
			
			// "0" days turns statistic processing off, and any other value turns on DELIVERS mode;
			// for example "30" selects DELIVERS.
			if(statisticmaxnumberofdays.equalsIgnoreCase("0")){
				thispolicy.setStatisticProcessingMode_NONE();
			
			}else{
				//by default we set statisticprocessingmode to DELIVERS
				thispolicy.setStatisticProcessingMode_DELIVERS();
			}
		}
		
		//modify level thresholds
		thispolicy.setLevelLowComparevalue1(level_low_comparevalue1);
		// Unlike loglevel, the thresholds and parameters are set even when null, so null values
		// are passed through to the policy.
		thispolicy.setLevelLowComparevalue2(level_low_comparevalue2);
		thispolicy.setLevelMediumComparevalue1(level_medium_comparevalue1);
		thispolicy.setLevelMediumComparevalue2(level_medium_comparevalue2);
		thispolicy.setLevelHighComparevalue1(level_high_comparevalue1);
		thispolicy.setLevelHighComparevalue2(level_high_comparevalue2);
		
		
		
		// modify properties
		thispolicy.setParam1Value(param1_value);
		thispolicy.setParam2Value(param2_value);
		thispolicy.setParam3Value(param3_value);
		
		
		// The schedule is checked last, so the reschedule sees the values saved above; a null
		// schedule keeps the current one.
		if(null!=schedule && !schedule.equalsIgnoreCase(thispolicy.getSchedule())){
			//reschedule the policy with new schedule timer
			success = PolicyManager.reschedulePolicy(thispolicy,schedule);
		}
		
		
		return success;
	}
	
	
	/**
	 * Name : modifyPolicyMailconfiguration Description : This function modifys the E-mail publish parameters of the given policy.
	 * 
	 * @param String
	 * @return Boolean success
	 * @throws Exception 
	 */

	public static boolean modifyPolicyMailconfiguration(String policyid,
			String mailfrom, 
			String mailto,
			String mailcc,
			String mailbc,
			String mailsendlevel,
			String mailresendinterval			
			) throws Exception {

		// variables
		Boolean success = true;

		// create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);
		
		// modify mail parameter
		thispolicy.setMailfrom(mailfrom);
		thispolicy.setMailto(mailto);
		thispolicy.setMailcc(mailcc);
		thispolicy.setMailbc(mailbc);
		thispolicy.setMailsendLevel(mailsendlevel);
		thispolicy.setMailresendinterval(mailresendinterval);
		
		
					
		// Always true; the setters give no result to check.
		return success;
	}
	
	
	/**
	 * Name : enablePolicyMailconfiguration Description : This function enables a policies mail functionality.
	 * 
	 * @param String
	 *          policyid
	 * @return Boolean success
	 * @throws Exception 
	 */

	public static boolean enablePolicyMailconfiguration(String policyid) throws Exception {

		// variables
		Boolean success = true;

		// create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);

	

		// set the policy to mailenabled
		thispolicy.setMailenabled("true");
		
		
		// The flag is stored as the string "true", not as a boolean.
		return success;
	}
	
	
	/**
	 * Name : disablePolicyMailconfiguration Description : This function disables a policies mail functionality.
	 * 
	 * @param String
	 *          policyid
	 * @return Boolean success
	 * @throws Exception 
	 */

	public static boolean disablePolicyMailconfiguration(String policyid) throws Exception {

		// variables
		Boolean success = true;

		// create policy
		Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);

	

		// disable the policies mail functionality
		thispolicy.setMailenabled("false");
		
		
		return success;
	}
	

	/**
	 * Name	: reschedulePolicy
	 * Description : This functions reschedules a given running jobs.
	 * Parameter	: String policyid, String schedule 
	 * Return	: Boolean success
	 */

	public static Boolean reschedulePolicy(String policyid, String schedule){

		// Variable
		Boolean success = true;

		try {
			// create policy
			Policy thispolicy = new Policy(PolicyEngine.engine.getEngineid(), policyid);

			
			// The result of the inner call is ignored, and exceptions are only printed, so this
			// method always returns true.
			reschedulePolicy(thispolicy,schedule);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return success;
	}
	
	

	/**
	 * Name	: reschedulePolicy
	 * Description : This functions reschedules a given running jobs.
	 * Parameter	: Policy policy, String schedule 
	 * Return	: Boolean success
	 */

	public static Boolean reschedulePolicy(Policy policy, String schedule){

		// Variable
		Boolean success = true;

		//check if the new schedule is different to the current schedule
		if(!policy.getSchedule().equalsIgnoreCase(schedule)){
			
			//set the new schedule
			policy.setSchedule(schedule);
			
			//deschedule policy
			PolicyEngine.policyscheduler.deschedule(PolicyEngine.engine.getEngineid(), policy.getPolicyid());
						
			//schedule policy
			PolicyEngine.policyscheduler.schedule(PolicyEngine.engine.getEngineid(), policy.getPolicyid());
		}
		
		
		// Descheduling runs before scheduling so the old timer entry is removed first; otherwise
		// both the old and the new schedule would fire.
		return success;
	}
}
