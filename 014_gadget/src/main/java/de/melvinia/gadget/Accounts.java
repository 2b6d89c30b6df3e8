/*
 * Starts, stops and registers a component that extends Gadget. initialize runs numbered steps 1-1
 * to 1-6 (configuration values, system database connection, dependency check, database scripts,
 * export engine, topic listeners). Each step runs only if the one before it returned no error, and
 * the first failing status message is thrown as an exception. The steps share static state (the
 * connection, system id, resource path, export engine and an engine cache), which destroy releases
 * and nulls so that a later start builds it again. configureIntegrationpackage and
 * restartIntegrationpackage contact a system URL to register, update or restart this component.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACEventEngine;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACReportEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * All state is static, so the lifecycle methods prepare, configure, initialize and destroy, and
 * the step methods they call, read and write the same fields.
 */
public class Accounts extends Gadget
{
	private static final long serialVersionUID = 1L;

	// statuscodes init process
	public static String initmajorstate = "0";
	/**
	 * Each step method writes its own numbers here before it works, so after a failure these two
	 * fields name the failing step, for example "1" and "4"; a full run sets both to "SUCCESS".
	 */
	public static String initminorstate = "0";
	/**
	 * Written only by initSystemDB: either the success key or the connection's status message,
	 * which DACMessages.text turns into log text.
	 */
	public static String initmessage = null;

	// daccord compatibilitylevel
	public static final String DACCORDVERSION 						= "221";
	/**
	 * Passed to every DACConnection and DACIntegrationpackage built here, written by setVersion
	 * after an update, and spliced into every script file name, so this value picks files such as
	 * CREATE_accounts_indexes_v221.
	 */
	public static final String INTEGRATIONPACKAGEVERSION 	= "221";
	/**
	 * Fixed package id "99": it is used to open the package, to build the ids "99p0" and "99r0",
	 * as requiredid in the configuration request, and as the id in restartIntegrationpackage.
	 */
	public static final String INTEGRATIONPACKAGEID				=	"99";

	public static String workpath;
	public static String logpath;
	/**
	 * Set in initialize to the configured resource path plus "res" and a separator; steps 1-4 and
	 * 1-5 build every file path from it, so it must be set before they run.
	 */
	public static String resourcepath;

	// timer for scheduling the registration
	public static Timer scheduledConfigurationTimer = null;

	// local systemid
	public static String dacsystemid = null;

	// local database connection
	public static DACConnection dacconnection = null;

	// local ExportEngine
	public static ExportEngine exportengine = null;

	// local eventengine (maybe there are more than one)
	public static HashMap<String,DACEventEngine> hmEventEngines = new HashMap<String, DACEventEngine>();



	/**
	 * Sets the static identity fields inherited from Gadget; PATH is later sent with configuration
	 * and restart requests.
	 */
	@Override
	public void prepare()
	{
		Gadget.PROJECTNAME 	= "daccord-accounts-gadget";
		Gadget.VERSION 			= "2.2.1";
		Gadget.NAME 				= "accounts";
		Gadget.DESCRIPTION 	= "the daccord accounts gadget";
		Gadget.PATH					= "accounts";
	}

	/**
	 * Delegates to configureIntegrationpackage and discards the returned action; any exception
	 * from it propagates to the caller.
	 */
	@Override
	public void configure() throws Exception
	{
		log.info("configure()...[running]");
		configureIntegrationpackage();
	}

	/**
	 * Switches to a file logger, sets the resource path and protection times, then runs the
	 * numbered steps. Any failure ends in the exception at the bottom, and a failure in 1-2 or 1-3
	 * also leaves a timer task scheduled.
	 */
	@Override
	public void initialize() throws Exception
	{
		log.info("initialize()...[running]");
		// Replaces the static logger with a file logger built from five configuration values;
		// messages logged before this line went to the previous logger.
		log=prepareFileLogger(gdConfig.getParameter("loglevel"),gdConfig.getParameter("logpath"),gdConfig.getParameter("logfile"),gdConfig.getParameter("logfilesizemax"),gdConfig.getParameter("logfilebackupindexmax"),null);

		// configure third party loggers
		Configurator.setLevel(LogManager.getLogger("io.netty").getName(),"WARN");
		// Together with the line above, this sets five third-party logger names to WARN so that
		// their info and debug output stays out of the component log.
		Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(),"WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(),"WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(),"WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(),"WARN");

		log.info(seperator);
		log.info("startup()...Starting " + NAME + " (Version "+VERSION+").");

		// read path to resources
		String resourcepath = gdConfig.getResourcepath();
		// Ensures a trailing separator so that "res" is appended as a new directory level and not
		// glued onto the last name.
		if (!resourcepath.endsWith(File.separator)) {
			resourcepath = resourcepath + File.separator;
		}
		// Example: a configured path base, given with or without a trailing separator, becomes
		// base/res/ with the platform's separator.
		Accounts.resourcepath=resourcepath + "res" + File.separator;
		log.info("startup()...resource path: "+Accounts.resourcepath);

		// configure protection time for resources
		String protectedresourcetime2live = "10";
		if (protectedresourcetime2live != null) gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));

		// configure protection time for authorizations
		String grantedauthorizationsTimetolive = "10";
		// The value is a fixed 10, handed over as an int; the log line below reports it as
		// minutes.
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is "+grantedauthorizationsTimetolive+" minutes valid. Afterwards we will refresh the authorizations.");

		//
		// INITIALISATION STEP 1.1
		// check the configuration
		InitStatus initstatus = initParameters("1","1");


		// INITIALISATION STEP 1.2
		// try to connect to system db
		if (initstatus.isError()==false) {
			// Runs only if 1-1 passed, so no connection is tried before the package id and the
			// system id have been configured.
			initstatus = initSystemDB("1","2");
		}


		// Cancels a timer left by an earlier initialize run. A cancelled java.util.Timer accepts
		// no new tasks, so both branches below create a fresh Timer.
		if (scheduledConfigurationTimer!=null) scheduledConfigurationTimer.cancel();
		if (initstatus.isError()==true) {
			// cannot connect to systemdb right now - we that is not nice, but the system maybe not ready yet
			// we will schedule a retry before we try to use any dacsession
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
			// The ConfigurationTask is built with the action "REGISTER"; it is the task the timer
			// below runs.
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			scheduledConfigurationTimer = new Timer();
			// First run after 30 000 ms, then every 30 000 ms until the timer is cancelled at the
			// next initialize or in destroy. The exception at the end of this method is still
			// thrown after scheduling.
			scheduledConfigurationTimer.schedule(configurationTask,30*1000,30*1000);
		} else {

			// INITIALISATION STEP 1.3
			// checking dacconnection ok, check if the system has suitable components for this component deployed
			initstatus = checkDependencies("1","3");
			if (initstatus.isError()==true) {
				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");
				// we will try in 10 seconds again
				TimerTask restartTask = new RestartTask();
				scheduledConfigurationTimer = new Timer();
				// A single run after 10 000 ms, not repeated; steps 1-4 to 1-6 are then skipped
				// because initstatus holds the error, and the method throws.
				scheduledConfigurationTimer.schedule(restartTask,10*1000);
			}


			// INITIALISATION STEP 1.4
			// checking existing resources for this component in the database
			if (initstatus.isError()==false) {
				// Steps 1-4 to 1-6 each run only while initstatus carries no error, so the first
				// failing step's status is the one that reaches the check at the end.
				initstatus = initIntegrationpackage("1","4");
			}


			// INITIALISATION STEP 1.5
			// initializing exportengine
			if (initstatus.isError()==false) {
				initstatus = initExportEngine("1","5");
			}

			// INITIALISATION STEP 1.6
			// initializing all eventengines and subscribe to the needed topics
			if (initstatus.isError()==false) {
				// Step 1-6 only logs its problems and does not record them in its status, so a
				// listener that cannot be set up does not stop initialization from succeeding.
				initstatus = initEventStreams("1","6");
			}

		}
		if (initstatus.isError()==false) {
			// Success overwrites the step numbers, so numeric values in these fields mean
			// initialization is running or has failed.
			initmajorstate="SUCCESS";
			initminorstate="SUCCESS";
		} else {
			// The message is the error code of the failing step, for example
			// ERROR_SYSTEMID_MISSING from step 1-1.
			throw new Exception(initstatus.getStatusmessage());
		}
	}

	/**
	 * Releases the static resources and resets them to null or empty, then calls the superclass
	 * teardown.
	 */
	@Override
	public void destroy()
	{
		log.info("destroy()...[running]");
		log.info("shutdown()...Stopping " + NAME + ".");

		// cancel schedules task if used
		if (scheduledConfigurationTimer!=null) scheduledConfigurationTimer.cancel();
		scheduledConfigurationTimer=null;

		// desroy all objects
		if (dacconnection!=null) dacconnection.destroy();
		// Setting the field to null makes initSystemDB build a new connection on the next start
		// instead of reusing the destroyed one.
		dacconnection=null;

		if (exportengine!=null) exportengine.destroy();
		exportengine=null;


		if (hmEventEngines.isEmpty()==false) {
			hmEventEngines.forEach((id,daceventengine)->{
				log.debug("shutdown()...destroying EventEngine with id: "+id);
				daceventengine.destroy();
			});
		}
		// Clearing is needed because getEventEngine returns cached engines; without it, a later
		// start in the same class loader would hand out destroyed engines.
		hmEventEngines.clear();

		log.info("shutdown()..." + NAME + " successfully stopped.");
		log.info(seperator);

		// The superclass teardown runs last, after this class's own resources are released.
		super.destroy();
	}



	//								#############################
	// 						 ###			INITIALISATION STEP FUNCTIONS			 ###
	//								#############################
	private static InitStatus initParameters(String majorstate, String minorstate) throws Exception
	{
		// Step 1-1 checks that the package id and the system id are set;
		// configureIntegrationpackage writes both. A null or empty value sets a specific error
		// code. The system id is checked only when the package id is present, and dacsystemid is
		// assigned only when the system id is non-empty.
		InitStatus initstatus;

		// Each step method first writes its numbers into the static init fields, so that a failure
		// leaves them pointing at that step.
		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...checking existence of required konfiguration parameters.");
		initstatus = new InitStatus();

		// integrationpackageid
		// will only be set after configuration
		String integrationpackageid = gdConfig.getParameter("integrationpackageid","integrationpackage");
		if (integrationpackageid!=null && !integrationpackageid.equalsIgnoreCase("")) {
			log.info("startUp()...integrationpackageid: "+integrationpackageid);
		} else {
			log.error("startUp()...integrationpackageid MISSING!");
			log.error("startup()...integrationpackageid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_INTEGRATIONPACKAGEID_MISSING");
		}

		// systemid
		// will only be set after configuration
		if (!initstatus.isError()) {
			String systemid = gdConfig.getParameter("systemid","system");
			if (systemid!=null && !systemid.equalsIgnoreCase("")) {
				log.info("startUp()...systemid: "+systemid);
				dacsystemid = systemid;
			} else {
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}

		// This three-way summary is repeated at the end of each step method and checks error
		// before warning before success.
		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception
	{
		// Step 1-2 reads six system database values from the system section and opens a
		// connection, reusing the static one if it exists and reports ready. On a status error the
		// connection is destroyed, its status message becomes both initmessage and the error code,
		// and the object stays in the static field.
		InitStatus initstatus;

		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...trying to connect to system db.");
		initstatus = new InitStatus();

		// read system database parameters
		String systemdbprotocol = gdConfig.getParameter("systemdbprotocol","system");
		log.info("startUp()...systemdbprotocol: "+systemdbprotocol);
		String systemdbhost = gdConfig.getParameter("systemdbhost","system");
		log.info("startUp()...systemdbhost: "+systemdbhost);
		String systemdbport = gdConfig.getParameter("systemdbport","system");
		log.info("startUp()...systemdbport: "+systemdbport);
		String systemdbname = gdConfig.getParameter("systemdbname","system");
		log.info("startUp()...systemdbname: "+systemdbname);
		String systemdbuser = gdConfig.getParameter("systemdbuser","system");
		log.info("startUp()...systemdbuser: "+systemdbuser);
		String systemdbpassword = gdConfig.getParameter("systemdbpassword","system");
		// Only the presence of the password is logged, never its value.
		if (systemdbpassword!=null && !systemdbpassword.equalsIgnoreCase("")) {
			log.info("startUp()...systemdbpassword successfully read.");
		}

		// create the dacconnection object
		if (dacconnection==null || dacconnection.isReady()==false) dacconnection = new DACConnection(INTEGRATIONPACKAGEVERSION, systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);
		// On success the connection stays in the static field for the later steps and for reuse by
		// the next initialize.
		if (dacconnection.hasStatusError()==false) {

			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));

		} else {
			// destroy the dacconnection object
			if (dacconnection!=null) dacconnection.destroy();

			// The status is read after destroy(). Every status message marks the step as failed,
			// the two listed below with their own error code.
			initmessage = dacconnection.statusmessage();
			switch (dacconnection.statusmessage()) {
			case "ERROR_SYSTEMDB_NOCONNECTION":
				log.error(DACMessages.text(dacconnection.statusmessage()));
				initstatus.setError("ERROR_SYSTEMDB_NOCONNECTION");
				break;
			case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
				log.error(DACMessages.text(dacconnection.statusmessage()));
				initstatus.setError("ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER");
				break;
			default:
				log.error(DACMessages.text(dacconnection.statusmessage()));
				initstatus.setError(dacconnection.statusmessage());
				break;
			}
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception
	{
		// Step 1-3 opens a session with the configured system id and session token, builds one
		// object for each of five required components, and sets an error for each one that is not
		// ready. Engine and portal ids come from getComponentIDByLabel using the system id stored
		// by step 1-1. The persons package is opened with the fixed id "1".
		InitStatus initstatus;

		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...checking dependencies to other components.");
		initstatus = new InitStatus();

		String systemid = gdConfig.getParameter("systemid","system");
		// This method does not catch a DACSessionException thrown here; it leaves through the
		// throws clause and ends initialize.
		DACSession dacsession = new DACSession(dacconnection,systemid,gdConfig.getParameter("systemsessiontoken", "system"));

		// dependency to eventengine
		String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "EventEngine", "engineid");
		DACEventEngine eventengine = new DACEventEngine(dacsession, eventengineid, null);

		// dependency to policyengine
		String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
		DACPolicyEngine policyengine = new DACPolicyEngine(dacsession, policyengineid, null);

		// dependency to reportengine
		String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
		DACReportEngine reportengine = new DACReportEngine(dacsession, reportengineid, null);

		// dependency to ippersons
		DACIntegrationpackage dacippersons = new DACIntegrationpackage(dacsession,"1",null);

		// dependency to portal
		String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
		DACPortal portal = new DACPortal(dacsession,portalid,null);

		// check all dependencies
		if (eventengine.isReady()==false) { initstatus.setError("ERROR_EVENTENGINE_NOTREADY"); }
		if (policyengine.isReady()==false) { initstatus.setError("ERROR_POLICYENGINE_NOTREADY"); }
		if (reportengine.isReady()==false) { initstatus.setError("ERROR_REPORTENGINE_NOTREADY"); }
		if (portal.isReady()==false) { initstatus.setError("ERROR_PORTAL_NOTREADY"); }
		if (dacippersons.isReady()==false) { initstatus.setError("ERROR_IPPERSONS_NOTREADY"); }

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	private static InitStatus initIntegrationpackage(String majorstate, String minorstate) throws Exception
	{
		// Step 1-4 brings the package's database content to the current version. If configuration
		// is required it runs the CREATE scripts, and then, on a refreshed object, the UPDATE
		// scripts if an update is required. Each phase runs up to five scripts in a fixed order
		// (package, indexes, portal integration, policy packages, report packages), skips any file
		// that is absent, and ends by marking the package ready.
		InitStatus initstatus;

		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...checking existence of integrationpackage, it's configuration and version.");
		initstatus = new InitStatus();

		// uses dacconnection
		// uses dacsession
		String systemid = gdConfig.getParameter("systemid","system");
		log.info("startUp()...integrationpackageid: "+INTEGRATIONPACKAGEID);

		String importfilepath = "";
		Boolean configuresuccess = true;
		// Only DACSessionException is caught here; the Exception thrown after a failed script
		// propagates out of this method and out of initialize.
		try {
			// uses dacconnection
			// uses dacsession
			DACSession dacsession = new DACSession(dacconnection,systemid,gdConfig.getParameter("systemsessiontoken", "system"));
			DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession,INTEGRATIONPACKAGEID,INTEGRATIONPACKAGEVERSION);

			// do we need a configuration?
			if (dacip.isConfigurationRequired()) {

				log.info("startUp()...the integrationpackage is not configured. We will do it now.");
				importfilepath = resourcepath +	"database/CREATE_accounts_integrationpackage_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				// An absent file is not an error: the script is skipped and configuresuccess keeps
				// its last value.
				if (Files.exists(Path.of(importfilepath))) {
					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					// The parameter map is empty because this script takes no bound values; the
					// portal, policy and report scripts below each receive an id.
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}

				// create or update indexes
				importfilepath = resourcepath +	"database"+File.separator+"CREATE_accounts_indexes_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					log.info("startUp()...we will create indexes.");
					Map<String, Object> mParameters = new HashMap<>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}

				// wait a while for the portal
				Thread.sleep(5000);

				// configure portal to get views
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
				importfilepath = resourcepath + "database/CREATE_accounts_portalintegration_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("portalid", portalid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// refresh resources at the portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession,portalid,null);
					// The refresh runs only when the portal script existed and succeeded, right
					// after the import.
					portal.refreshProtectedRessources();

				}

				// import and schedule the policypackages
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				// Worked id: "99" plus "p0" gives "99p0", the policy package that is scheduled
				// after its script has been imported.
				String policypackageid = INTEGRATIONPACKAGEID+"p0";
				log.info("startUp()...we will import and schedule the default policypackage with id "+policypackageid+" in policyengine: "+policyengineid);
				importfilepath = resourcepath +	"database/CREATE_accounts_policypackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {

					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("policyengineid", policyengineid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// schedule the policypackage
					log.info("startUp()...successfully imported the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					// Scheduling is skipped without any error when the policy engine object
					// reports a status error.
					if (dacpolicyengine.hasStatusError()==false) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}

				}


				// import and schedule the reportpackages
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				// Worked id: "99" plus "r0" gives "99r0", the report package that is scheduled
				// after import.
				String reportpackageid = INTEGRATIONPACKAGEID+"r0";
				log.info("startUp()...we will import and schedule the default reportpackage with id "+reportpackageid+" in reportengine: "+reportengineid);
				importfilepath = resourcepath +	"database/CREATE_accounts_reportpackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {

					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("reportengineid", reportengineid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// schedule the reportpackage
					log.info("startUp()...successfully imported the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					// As with the policy engine, a status error on the report engine skips
					// scheduling and is not recorded.
					if (dacreportengine.hasStatusError()==false) {
						dacreportengine.scheduleReportpackage(reportpackageid);
					}

				}


				// indicate that the configuration is done successfully
				if (configuresuccess) {
					dacip.setConfigurationstatus("ready");
				}

				// refresh the object
				dacip = new DACIntegrationpackage(dacsession,INTEGRATIONPACKAGEID,INTEGRATIONPACKAGEVERSION);
			}

			// do we have to refresh
			if (dacip.isUpdateRequired()) {

				// This phase mirrors the configuration phase with the UPDATE scripts and also
				// writes the version number; it runs on the refreshed object, so a package
				// configured just now is judged by its new stored state.
				log.info("startUp()...a integrationpackage update is required. We will do it now.");
				log.info("startUp()...we will update database.");

				// update database
				importfilepath = resourcepath + "database/UPDATE_accounts_integrationpackage_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				// The update phase starts with configuresuccess set to true, so it stays true when
				// every update file is absent.
				configuresuccess = true;
				if (Files.exists(Path.of(importfilepath))) {

					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}

				// create or update indexes
				importfilepath = resourcepath +	"database"+File.separator+"UPDATE_accounts_indexes_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					log.info("startUp()...we will update indexes.");
					Map<String, Object> mParameters = new HashMap<>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}

				// wait a while for the portal
				Thread.sleep(5000);

				// configure portal to get views
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
				importfilepath = resourcepath + "database/UPDATE_accounts_portalintegration_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("portalid", portalid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// refresh resources at the portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession,portalid,null);
					portal.refreshProtectedRessources();

				}

				// import the new policypackages
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				String policypackageid = INTEGRATIONPACKAGEID+"p0";
				log.info("startUp()...we will update and schedule the default policypackage with id "+policypackageid+" in policyengine: "+policyengineid);
				importfilepath = resourcepath +	"database/UPDATE_accounts_policypackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {

					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("policyengineid", policyengineid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// schedule the policypackage
					log.info("startUp()...successfully updated the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					if (dacpolicyengine.hasStatusError()==false) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}

				}

				// import and schedule the reportpackages
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				String reportpackageid = INTEGRATIONPACKAGEID+"r0";
				log.info("startUp()...we will update and schedule the default reportpackage with id "+reportpackageid+" in reportengine: "+reportengineid);
				importfilepath = resourcepath +	"database/UPDATE_accounts_reportpackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if (Files.exists(Path.of(importfilepath))) {

					// execute the fileimport
					Map<String, Object> mParameters = new HashMap<>();
					mParameters.put("reportengineid", reportengineid);
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}

					// schedule the reportpackage
					log.info("startUp()...successfully updated the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					if (dacreportengine.hasStatusError()==false) {
						dacreportengine.scheduleReportpackage(reportpackageid);
					}

				}


				// set version to compatibilitylevel
				if (configuresuccess) {
					log.info("startUp()...we will update database version.");
					// The version is written only after all scripts, so a failing script, which
					// throws earlier, leaves the stored version unchanged.
					dacip.setVersion(INTEGRATIONPACKAGEVERSION);
				}

				// indicate, what we have done
				if (configuresuccess) {
					dacip.setConfigurationstatus("ready");
				}

				// refresh the object
				dacip = new DACIntegrationpackage(dacsession,INTEGRATIONPACKAGEID,INTEGRATIONPACKAGEVERSION);
			}


			// Final gate: the most recently built package object must report ready, otherwise step
			// 1-4 fails without a specific code.
			if (!dacip.isReady()) {
				initstatus.setError();
			}


		} catch (DACSessionException e) {
			// A session failure is only logged and marks the step as failed; initialize then
			// throws, and no retry timer is scheduled for this step.
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			initstatus.setError();
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception
	{
		// Step 1-5 builds the static ExportEngine from exportresourcepath, read from the
		// integrationpackage section and resolved under resourcepath. A missing or empty value
		// fails the step with ERROR_EXPORTRESOURCEPATH_MISSING.
		InitStatus initstatus;

		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...trying to initialize export engine.");
		initstatus = new InitStatus();

		// read the exportresourcepath
		String exportresourcepath = gdConfig.getParameter("exportresourcepath","integrationpackage");
		if (exportresourcepath!=null && !exportresourcepath.equalsIgnoreCase("")) {

			log.info("startUp()...exportresourcepath: "+exportresourcepath);
			// Example: with resourcepath base/res/ and the value export, the engine gets
			// base/res/export.
			exportengine = new ExportEngine(resourcepath+exportresourcepath,".");

		} else {
			log.error("startUp()...exportresourcepath MISSING!");
			log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception
	{
		// Step 1-6 subscribes a consumer task to each topic the package lists. For each topic
		// element it reads topic, groupid, class and engineid, gets the engine through the cache
		// and, if the engine is ready, creates the named class by reflection, gives it the
		// connection, session and system id, and registers it. Nothing here calls setError, so the
		// returned status is the one just created.
		InitStatus initstatus;

		initmajorstate=majorstate;
		initminorstate=minorstate;
		log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);
		log.info("startup()...trying to initialize event engine and event streams.");
		initstatus = new InitStatus();

		//
		// check requirements
		// check if system is available
		//
		DACSystem dacsystem = new DACSystem(dacconnection,dacsystemid,null);
		// If the system object reports a status error, the whole body is skipped and the step
		// still succeeds.
		if (dacsystem.hasStatusError()==false) {

			try {

				//
				// create DACSession
				//
				DACSession dacsession = new DACSession(dacconnection,dacsystemid,gdConfig.getParameter("systemsessiontoken", "system"));

				//
				// read all topics the integrationpackage consumes
				//
				DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession,INTEGRATIONPACKAGEID,null);
				XML xmlTopics = dacip.getTopicsToConsume();
				// A null or empty topic list is treated as normal and only logged.
				if (xmlTopics!=null && xmlTopics.hasNodes()) {

					// go through all topics
					//
					xmlTopics.getElementStream().forEach((p)->{

						XML xmlTopic = new XML(p);

						// extract all needed informations
						String topic = xmlTopic.getValue("topic");
						String groupid = xmlTopic.getValue("groupid");
						String javaclass = xmlTopic.getValue("class");
						String engineid = xmlTopic.getValue("engineid");

						//
						// get the eventengine with this id
						//
						DACEventEngine eventengine = getEventEngine(dacsession,engineid);

						//
						// check that the eventengine is running, working and available
						//
						log.info("startup()...checking status of the eventengine with id: "+engineid);
						// A topic whose engine is not ready is skipped; the only trace is the
						// status log line above.
						if (eventengine.isReady()) {

							//
							// create the consumer task for that topic and subscribe it
							// a new kafkaconsumertask for every topic
							//
							log.info("startUp()...adding listener to topic.");
							KafkaConsumerTask thistask = null;
							try {
								// The class must be loadable, have a public no-argument
								// constructor and extend KafkaConsumerTask. Any failure, including
								// the cast, is logged and the loop continues with the next topic.
								Class<?> cls = Class.forName(javaclass);
								thistask = (KafkaConsumerTask)cls.getConstructor().newInstance();
								// Every task created in this call gets the same connection,
								// session and system id under these three keys.
								thistask.setData("dacconnection", dacconnection);
								thistask.setData("dacsession", dacsession);
								thistask.setData("dacsystemid", dacsystemid);
								eventengine.addTopicListener(topic, thistask, groupid);
								// startListeningAll is called after each topic is added, so an
								// engine that serves several topics is asked to start once per
								// topic.
								eventengine.startListeningAll();
							} catch (Exception e) {
								log.error(javaclass+"()...error initiating class", e);
							}

						}

					});


				} else {
					// integrationpackage has nothing to listen to
					log.info("startUp()...there are no topics to listen to.");
				}

			} catch (DACSessionException e) {
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			}

		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}

		return initstatus;
	}

	public static Long getFreeMemory()
  {
  	// maxMemory minus totalMemory is heap not yet reserved, and freeMemory is the unused part of
  	// the reserved heap. Example: max 1024 MB, total 256 MB, free 100 MB gives 868 MB, boxed into
  	// a Long.
  	return Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory();
  }





	//								#############################
	// 							 ###			EVENTENGINE FUNCTIONS					 ###
	//								#############################
	/**
	 * gets and initiates a reference to the event engine object
	 * executes always successfully
	 * @param dacsession a session, to access the system
	 * @param eventengineid id of the event engine
	 * @return the cached or newly created event engine
	 */
	public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid)
	{
		// reference to the daceventengine
		DACEventEngine engine = hmEventEngines.get(eventengineid);
		// Only ready engines are cached, so an engine that is not ready is built anew on every
		// call until it comes up ready. Callers still receive the unready object and must check
		// isReady themselves.
		if (engine==null) {
			engine = new DACEventEngine(dacsession,eventengineid,null);
			if (engine.isReady()) {
				// to avoid the construction and check again and again
				hmEventEngines.put(eventengineid, engine);
			}
		}
		return engine;
	}


	//								#############################
	// 							 ###				CONFIGURATION FUNCTIONS				 ###
	//								#############################
	/**
	 * configuration of this component at the system
	 * executes always successful
	 * returns the action with information, how the configuration was handled
	 */
	public static String configureIntegrationpackage() throws Exception
	{
		// The result is the reply's action (registered, updated, found or any other value). It is
		// null when the URL is missing, the system is not reachable, or the reply has no nodes.
		String action=null;
		String systemurl = gdConfig.getParameter("systemurl","system");
		//check environment if systemurl is to be read from there
		if (systemurl!=null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			// The literal $DAC_SYSTEM_URL$ in the configuration means the URL comes from the
			// environment variable DAC_SYSTEM_URL; if that variable is unset the result is null
			// and the error branch below runs.
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}
		if (systemurl!=null && !systemurl.equalsIgnoreCase("")) {
			if (DACSystem.checkComponentStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: "+systemurl+" - we will contact the system to configure this component.");
				// read configuration information
				HashMap<String,String> configurationmap = new HashMap<>();
				// The request holds the configured package id as id, the fixed "99" as requiredid,
				// version 221, and the endpoint fields PROTOCOL, HOST, PORT and PATH from Gadget.
				configurationmap.put("type","integrationpackage");
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
				configurationmap.put("id", gdConfig.getParameter("integrationpackageid","integrationpackage"));
				configurationmap.put("requiredid", INTEGRATIONPACKAGEID);
				configurationmap.put("name", "Accounts");
				configurationmap.put("version",INTEGRATIONPACKAGEVERSION);
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);
				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("integrationpackageid","integrationpackage"), configurationmap);
				if (xmlConfigurationinfo!=null && xmlConfigurationinfo.hasNodes()) {
					//
					// got decryption hash
					// used to decrypte all other encrypted information
					//
					action = xmlConfigurationinfo.getValue("action");
					// registered: every returned value is written as received (the decryption hash
					// to the base section, system and database values to the system section, the
					// package id from the //integrationpackage node), then saved, and a restart is
					// requested under that id.
					if (action!=null && action.equalsIgnoreCase("registered")) {
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						gdConfig.setParameter("decryptionhash", decryptionhash,"base");
						// set system settings, used for connecting to system database
						String systemid = xmlConfigurationinfo.getValue("systemid");
						gdConfig.setParameter("systemid", systemid,"system");
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						gdConfig.setParameter("systemdbprotocol", systemdbprotocol,"system");
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						gdConfig.setParameter("systemdbhost", systemdbhost,"system");
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						gdConfig.setParameter("systemdbport", systemdbport,"system");
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						gdConfig.setParameter("systemdbname", systemdbname,"system");
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						gdConfig.setParameter("systemdbuser", systemdbuser,"system");
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						gdConfig.setParameter("systemdbpassword", systemdbpassword,"system");
						// set id of this component
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						gdConfig.setParameter("integrationpackageid",integrationpackageid,"integrationpackage");
						gdConfig.saveConfigXML();
						// request restart
						DACSystem.requestComponentRestart(systemurl,integrationpackageid,PROTOCOL,HOST,PORT,PATH);
					} else if (action!=null && action.equalsIgnoreCase("updated")) {
						// set decryption hash
						Boolean change = false;
						// updated: each value is compared with the stored one and written only
						// when it differs; change records whether any value did.
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						if (!decryptionhash.equals(gdConfig.getParameter("decryptionhash"))) {
							gdConfig.setParameter("decryptionhash", decryptionhash,"base");
							change = true;
						}
						// set system settings, used for connecting to system database
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if (!systemid.equals(gdConfig.getParameter("systemid","system"))) {
							gdConfig.setParameter("systemid", systemid,"system");
							change = true;
						}
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						if (!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol","system"))) {
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol,"system");
							change = true;
						}
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if (!systemdbhost.equals(gdConfig.getParameter("systemdbhost","system"))) {
							gdConfig.setParameter("systemdbhost", systemdbhost,"system");
							change = true;
						}
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if (!systemdbport.equals(gdConfig.getParameter("systemdbport","system"))) {
							gdConfig.setParameter("systemdbport", systemdbport,"system");
							change = true;
						}
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						if (!systemdbname.equals(gdConfig.getParameter("systemdbname","system"))) {
							gdConfig.setParameter("systemdbname", systemdbname,"system");
							change = true;
						}
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						if (!systemdbuser.equals(gdConfig.getParameter("systemdbuser","system"))) {
							gdConfig.setParameter("systemdbuser", systemdbuser,"system");
							change = true;
						}
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// The reply's password is compared with the result of Encryption.encrypt
						// on the stored password under the received hash, not with the stored
						// value directly.
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword","system"),decryptionhash);
						if (!systemdbpassword.equals(tempw)) {
							gdConfig.setParameter("systemdbpassword", systemdbpassword,"system");
							change = true;
						}
						// set id
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						if (!integrationpackageid.equals(gdConfig.getParameter("integrationpackageid","integrationpackage"))) {
							gdConfig.setParameter("integrationpackageid",integrationpackageid,"integrationpackage");
							change = true;
						}
						// restart the component if something has changed
						if (change) {
							// Saving and the restart request happen only when at least one value
							// changed; an unchanged reply leaves the configuration file as it was.
							gdConfig.saveConfigXML();
							DACSystem.requestComponentRestart(systemurl,integrationpackageid,PROTOCOL,HOST,PORT,PATH);
						}
					} else if (action!=null && action.equalsIgnoreCase("found")) {
						// set id
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// found: only the package id is taken over; all other settings stay as
						// stored before the save and the restart request.
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						gdConfig.setParameter("integrationpackageid",integrationpackageid,"integrationpackage");
						gdConfig.saveConfigXML();
						// request restart
						DACSystem.requestComponentRestart(systemurl,integrationpackageid,PROTOCOL,HOST,PORT,PATH);
					}
					// For any other action nothing is written; the action is only logged and
					// returned.
					log.debug("configure()...configuration action: "+action);
				}
			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			log.error("configure()...url of the system gadget not set.");
		}
		return action;
	}


	//								#############################
	// 								###				RESTART FUNCTIONS						 ###
	//								#############################
	/**
	 * requests a restart of this component at the system
	 * executes always successfully
	 * returns whether the restart request succeeded
	 */
	public static Boolean restartIntegrationpackage() throws Exception
	{
		// Resolves the URL in the same way as configureIntegrationpackage, but the restart request
		// uses the fixed INTEGRATIONPACKAGEID rather than the configured id.
		Boolean success = false;
		String systemurl = gdConfig.getParameter("systemurl","system");
		//check environment if systemurl is to be read from there
		if (systemurl!=null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}
		if (systemurl!=null && !systemurl.equalsIgnoreCase("")) {
			if (DACSystem.checkComponentStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: "+systemurl+" - we will contact the system to RESTART this component.");
				// The result is false unless the system is reachable and requestComponentRestart
				// reports success.
				success = DACSystem.requestComponentRestart(systemurl,INTEGRATIONPACKAGEID,PROTOCOL,HOST,PORT,PATH);
			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			log.error("configure()...url of the system gadget not set.");
		}
		return success;
	}
}
