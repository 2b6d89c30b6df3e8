/*
 * Starts and runs the requests component inside the Gadget lifecycle. prepare sets the component's
 * identity strings. configure asks the system gadget for registration data and stores it in
 * gdConfig. initialize then runs numbered startup steps 1-1 to 1-7, each returning an InitStatus,
 * and stops at the first error. All shared state is static: the DACConnection, the system id, the
 * cached workflow and event engines, the export engine, the mail helper and two timers, which the
 * step methods, the engine lookup helpers and housekeeping all read. housekeeping brings the
 * process instance records kept through DataHelper in line with what Camunda reports, and destroy
 * cancels the timers and destroys the connection and engines in a fixed order.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.camunda.CamundaAction;
import de.melvinia.plugin.camunda.CamundaException;
import de.melvinia.plugin.camunda.CamundaResponse;
import de.melvinia.plugin.camunda.CamundaSession;
import de.melvinia.plugin.camunda.CamundaSystem;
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
import de.melvinia.plugin.daccord.DACWorkflowEngine;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.dom4j.Element;

/**
 * daccord gadget for handling process requests.
 * 
 */
public class Requests extends Gadget {

	private static final long serialVersionUID = 1L;

	// init status flags
	public static String initmajorstate = "0";
	/**
	 * These two record the step in progress: each step method writes its numbers here first, so
	 * after a failure they still point at the failing step (for example 1 and 4). Both become
	 * SUCCESS only when every step has passed.
	 */
	public static String initminorstate = "0";
	/**
	 * Holds the last status key from initSystemDB: either SUCCESS_SYSTEMDB_CONNECTION or the raw
	 * statusmessage of the connection. It is a key, not text; DACMessages.text turns it into the
	 * logged message.
	 */
	public static String initmessage = null;

	// daccord version
	public static final String DACCORDVERSION = "223";
	// integrationpackage version
	public static final String INTEGRATIONPACKAGEVERSION = "223";
	// integrationpackage id
	public static final String INTEGRATIONPACKAGEID = "101";

	public static String workpath;
	public static String logpath;
	/**
	 * Set in initialize to the gadget resource path with a trailing separator plus res and another
	 * separator, e.g. /srv/gadget becomes /srv/gadget/res/. Every script, mail, process and export
	 * path is built by appending to this value, so it must be set before steps 1-4 to 1-6 run.
	 */
	public static String resourcepath;

	/**
	 * Built in step 1-6 and used by sendMail. Until that step succeeds it is null, and sendMail
	 * then fails inside its try block and returns false.
	 */
	public static ProcessMailHelper mailhelper = null;
	/**
	 * Shared by the repeating registration retry and the one-shot dependency restart. initialize
	 * cancels any earlier instance before creating a new one, and destroy cancels it and sets it
	 * to null.
	 */
	public static java.util.Timer scheduledConfigurationTimer = null;
	/**
	 * Created only after every startup step has succeeded, to run the housekeeping task; destroy
	 * cancels it and sets it to null.
	 */
	public static java.util.Timer processInstanceHousekeepingTimer = null;

	/**
	 * Copied from the systemid parameter in step 1-1 only when that parameter is present. Later
	 * steps, the component lookups and housekeeping read it from here.
	 */
	public static String dacsystemid = null;
	/**
	 * Created in step 1-2 and reused by later initialize calls while it reports isReady. The event
	 * stream tasks also receive it, and destroy destroys it and sets it to null so the next start
	 * builds a new one.
	 */
	public static DACConnection dacconnection = null;
	public static String gadgetid = null;
	/**
	 * Created in step 1-5 from resourcepath plus the exportresourcepath parameter; destroy
	 * releases it.
	 */
	public static ExportEngine exportengine = null;

	/**
	 * Cache of workflow engines keyed by engine id; getWorkflowEngine adds only engines that
	 * report ready. Step 1-7 hands this map to every consumer task. destroy swaps in a new map
	 * instead of clearing this one, so a task that holds the old reference keeps the old map with
	 * its destroyed engines.
	 */
	public static HashMap<String, DACWorkflowEngine> hmWorkflowEngines = new HashMap<String, DACWorkflowEngine>();
	/**
	 * Cache of event engines keyed by engine id, filled by getEventEngine with ready engines only.
	 * Step 1-7 registers topic listeners on these engines, and destroy destroys them all before
	 * swapping in a new map.
	 */
	public static HashMap<String, DACEventEngine> hmEventEngines = new HashMap<String, DACEventEngine>();

	/**
	 * Preparation of the gadget starts here. Variables with basic gadget
	 * information are filled.
	 */
	@Override
	public void prepare() {
		// here we provide basis information for our gadget here
		PROJECTNAME = "daccord-requests-gadget";
		VERSION = "2.2.3";
		NAME = "requests";
		DESCRIPTION = "the daccord requests gadget";
		// PATH is also sent to the system gadget in the configuration map and in every restart
		// request, so the system gadget receives exactly this value for the component.
		PATH = "requests";
	}

	/**
	 * Configuration of the gadget starts here.
	 */
	@Override
	public void configure() throws Exception {
		// configure does no local setup of its own; everything happens in
		// configureIntegrationpackage.
		log.info("configure()...[running]");

		// The returned action is discarded here. When the reply is registered, updated with
		// changes, or found, the received values are written to gdConfig, saved to the config file
		// and followed by a restart request, so the startup steps read the stored values.
		configureIntegrationpackage();
	}

	/**
	 * Initialization of the gadget starts here. External connections and other
	 * important configurations are done.
	 */
	@Override
	public void initialize() throws Exception {
		// initialize replaces the logger before any step runs, so every later log line goes to the
		// configured log file.
		log.info("initialize()...[running]");

		// initialize file logger
		log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"),
				gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"),
				gdConfig.getParameter("logfilebackupindexmax"), null);

		// Sets these library loggers to WARN, so their INFO and DEBUG output is dropped whatever
		// loglevel the gadget itself uses.
		Configurator.setLevel(LogManager.getLogger("io.netty").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(), "WARN");

		log.info(seperator);
		log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");

		// getting basis resource path
		String resourcepath = gdConfig.getResourcepath();
		// Adds a trailing separator before res is appended, so /srv/gadget and /srv/gadget/ both
		// give /srv/gadget/res/. The local variable hides the static field, which is why the
		// assignment below names Requests.resourcepath explicitly.
		if (!resourcepath.endsWith(File.separator)) {
			resourcepath = resourcepath + File.separator;
		}
		Requests.resourcepath = resourcepath + "res" + File.separator;
		log.info("startup()...resource path: " + Requests.resourcepath);

		// configure protection
		String protectedresourcetime2live = "10"; // minutes
		// Both lifetimes are fixed at 10 minutes here rather than read from gdConfig, and
		// Integer.valueOf turns the string into the minute count passed to gdSecurity.
		if (protectedresourcetime2live != null) {
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live)); // minutes
		}

		// check granted authorizations not older than 10 minutes
		String grantedauthorizationsTimetolive = "10"; // minutes
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive)); // minutes
		log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive
				+ " minutes valid. Afterwards we will refresh the authorizations.");

		// main startup phase...
		// necessary to successfully start the gadget

		// parameters are existing step 1-1
		InitStatus initstatus = initParameters("1", "1");

		// successfully connected to the system db step 1-2
		if (!initstatus.isError()) {
			// Each step runs only when the one before returned no error. The InitStatus of the
			// first failing step is therefore the one whose message is thrown at the end of
			// initialize.
			initstatus = initSystemDB("1", "2");
		}

		// Cancels a timer left over from an earlier initialize call before a new one may be
		// created. java.util.Timer.cancel discards the scheduled runs but does not interrupt a run
		// already in progress.
		if (scheduledConfigurationTimer != null)
			scheduledConfigurationTimer.cancel();

		if (initstatus.isError()) {
			// When step 1-1 or 1-2 fails, a ConfigurationTask is scheduled to run first after
			// 30000 ms and then every 30000 ms. initialize still throws below with that step's
			// message.
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
			// retry the registration periodically
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			scheduledConfigurationTimer = new java.util.Timer();
			scheduledConfigurationTimer.schedule(configurationTask, 30000, 30000);
		} else {
			// depending services are available step 1-3
			initstatus = checkDependencies("1", "3");
			// A dependency failure schedules a single RestartTask after 10000 ms instead of a
			// repeating task. Because initstatus stays in error, steps 1-4 to 1-7 are skipped and
			// initialize throws.
			if(initstatus.isError()) {
				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");
				TimerTask restartTask = new RestartTask();
				scheduledConfigurationTimer = new java.util.Timer();
				scheduledConfigurationTimer.schedule(restartTask, 10000);
			}
			
			// we have all basic configuration parameters available to start step 1-4
			if (!initstatus.isError()) {
				// Step 1-4 creates or migrates the integration package in the system database. If
				// it fails, the export, mail and event stream steps are all skipped.
				initstatus = initIntegrationpackage("1", "4");
			}

			// we have all basic configuration parameters available
			if (!initstatus.isError()) {
				// The export engine needs the static resourcepath set above and the
				// exportresourcepath parameter.
				initstatus = initExportEngine("1", "5");
			}

			// we have all basic configuration parameters available
			if (!initstatus.isError()) {
				// mailhelper is built only when both the mail and the process resource directories
				// exist under resourcepath.
				initstatus = initMailEngine("1", "6");
			}

			// other engines available step 1-7
			if (!initstatus.isError()) {
				// Step 1-7 never sets an error itself: topics whose engine is not ready, failed
				// consumer classes and session failures are only logged, so reaching this step
				// means startup will succeed.
				initstatus = initEventStreams("1", "7");
			}
		}

		// final startup step for the gadget
		if (!initstatus.isError()) {
			// Housekeeping is scheduled only after every step has passed: the first run comes
			// after 60000 ms (one minute), then one run every 3600000 ms (one hour).
			TimerTask housekeepingTask = new ProcessInstanceHousekeepingTask("configuration");
			processInstanceHousekeepingTimer = new java.util.Timer();
			processInstanceHousekeepingTimer.schedule(housekeepingTask, 60000, 3600000);
			
			// These are the only assignments of SUCCESS. After a failure the flags keep the
			// numbers of the last step tried.
			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
		} else {
			// The exception carries the failing step's status message to the caller. Any retry or
			// restart timer scheduled above has already been started and keeps running.
			throw new Exception(initstatus.getStatusmessage());
		}
	}

	/**
	 * Destroying all connections starts here.
	 */
	@Override
	public void destroy() {
		log.info("destroy()...[running]");

		log.info("shutdown()...Stopping " + NAME + ".");

		// The timers are cancelled before the connection and the engines are destroyed, so no
		// further scheduled run starts against released objects. A run that is already executing
		// is not stopped by cancel.
		if (scheduledConfigurationTimer != null) {
			// if we have an timer running to establish a connection to the system
			// component then stop this job...
			scheduledConfigurationTimer.cancel();
		}
		// Set to null even when no timer existed, so a later initialize finds nothing to cancel.
		scheduledConfigurationTimer = null;
		
		if (processInstanceHousekeepingTimer != null) {
			// stop the housekeeping timer
			processInstanceHousekeepingTimer.cancel();
		}
		processInstanceHousekeepingTimer = null;

		// Setting dacconnection to null makes initSystemDB build a new connection on the next
		// initialize instead of checking the destroyed one.
		if (dacconnection != null) {
			dacconnection.destroy();
		}
		dacconnection = null;

		// Every cached engine is destroyed before the maps are replaced with empty ones.
		if (!hmWorkflowEngines.isEmpty()) {
			hmWorkflowEngines.forEach((id, dacworkflowengine) -> {
				log.debug("shutdown()...destroying WorkflowEngine with id: " + id);
				dacworkflowengine.destroy();
			});
		}
		// The map is replaced, not cleared, so getWorkflowEngine starts with an empty cache and
		// builds new engines after a restart.
		hmWorkflowEngines = new HashMap<String, DACWorkflowEngine>();

		// Setting the export engine to null makes step 1-5 create a new one on the next start.
		if (Requests.exportengine != null) {
			exportengine.destroy();
		}
		exportengine = null;

		// Event engines are destroyed last among the shared objects, after the workflow engines
		// and the export engine.
		if (!hmEventEngines.isEmpty()) {
			hmEventEngines.forEach((id, daceventengine) -> {
				log.debug("shutdown()...destroying EventEngine with id: " + id);
				daceventengine.destroy();
			});
		}
		hmEventEngines = new HashMap<String, DACEventEngine>();

		log.info("shutdown()..." + NAME + " successfully stopped.");
		log.info(seperator);

		// Gadget's own destroy runs last, after the timers, the connection and the engines above
		// have been released.
		super.destroy();
	}

	// methods to allow initialization in different try and error states

	/**
	 * Status step 1.
	 * 
	 * @return InitStatus
	 * @throws Exception
	 */
	private static InitStatus initParameters(String majorstate, String minorstate) throws Exception {

		// Every step method starts the same way: it stores its step numbers in the static flags
		// and creates a fresh InitStatus, so no error from an earlier step is carried over.
		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// check existence of basic dtgconfig parameters
		log.info("startup()...checking existence of required configuration parameters.");
		InitStatus initstatus = new InitStatus();

		// The configured package id is only checked for presence here. Step 1-4 works with the
		// fixed INTEGRATIONPACKAGEID, not with this value.
		String integrationpackageid = gdConfig.getParameter("integrationpackageid", "integrationpackage");
		if (integrationpackageid != null && !integrationpackageid.equalsIgnoreCase("")) {
			log.info("startUp()...integrationpackageid: " + integrationpackageid);
		} else {
			log.error("startUp()...integrationpackageid MISSING!");
			log.error("startup()...integrationpackageid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_INTEGRATIONPACKAGEID_MISSING");
		}

		// systemid is checked only when the package id exists, so at most one error code is set,
		// and ERROR_INTEGRATIONPACKAGEID_MISSING takes precedence over ERROR_SYSTEMID_MISSING.
		if (!initstatus.isError()) {
			String systemid = gdConfig.getParameter("systemid", "system");
			if (systemid != null && !systemid.equalsIgnoreCase("")) {
				log.info("startUp()...systemid: " + systemid);
				// dacsystemid is assigned only in the success branch; when the parameter is
				// missing, the value from an earlier run stays in place.
				dacsystemid = systemid;
			} else {
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}

		// Every step method ends with the same summary: error, then warning, then success, logged
		// with the step numbers.
		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Status step 2.
	 * 
	 * @return InitStatus
	 * @throws Exception
	 */
	private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// try to connect to the systemdb
		// check existence of dtgconfig parameters
		log.info("startup()...trying to connect to system db.");
		InitStatus initstatus = new InitStatus();

		// All six connection values come from the system section that configureIntegrationpackage
		// fills after registration. Missing values are passed on as null and only logged, and the
		// switch below has its own case for a missing-parameter status.
		String systemdbprotocol = gdConfig.getParameter("systemdbprotocol", "system");
		log.info("startUp()...systemdbprotocol: " + systemdbprotocol);

		String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
		log.info("startUp()...systemdbhost: " + systemdbhost);

		String systemdbport = gdConfig.getParameter("systemdbport", "system");
		log.info("startUp()...systemdbport: " + systemdbport);

		String systemdbname = gdConfig.getParameter("systemdbname", "system");
		log.info("startUp()...systemdbname: " + systemdbname);

		String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
		log.info("startUp()...systemdbuser: " + systemdbuser);

		String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
		// Only the fact that a password was read is logged, never the value itself.
		if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) {
			log.info("startUp()...systemdbpassword successfully read.");
		}

		// create
		if (dacconnection == null || !dacconnection.isReady()) {
			// A connection from an earlier attempt is kept while it reports ready. Otherwise a new
			// one is built from the values just read, together with DACCORDVERSION.
			dacconnection = new DACConnection(DACCORDVERSION, systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);
		}

		// The status of the connection decides the result of this step. On error the connection is
		// destroyed, but the field keeps the object, so its statusmessage can still be read in the
		// lines that follow.
		if (!dacconnection.hasStatusError()) {
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));
		} else {
			if (dacconnection != null)
				dacconnection.destroy();
			// initmessage receives the raw status key; the switch below logs the translated text.
			initmessage = dacconnection.statusmessage();
			// Every status message sets an error, the two listed below with their own error code.
			switch (dacconnection.statusmessage()) {
			// In each branch the error code that is set is the same string as the status key, e.g.
			// ERROR_SYSTEMDB_NOCONNECTION in gives ERROR_SYSTEMDB_NOCONNECTION out.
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
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}
	
	/**
	 * Status step 3.
	 * 
	 * @return InitStatus
	 * @throws Exception
	 */
	private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		log.info("startup()...checking dependencies to other components.");
		InitStatus initstatus = new InitStatus();

		// # check engines and integrationpackages
		String systemid = gdConfig.getParameter("systemid", "system");
		// This step opens a session with the systemsessiontoken parameter and does not catch
		// DACSessionException, so a session failure here leaves initialize as an exception instead
		// of an InitStatus error.
		DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
		
		// The engine and portal ids are looked up by component label and id property in the system
		// database, for the dacsystemid set in step 1-1.
		String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "EventEngine", "engineid");
		DACEventEngine eventengine = new DACEventEngine(dacsession, eventengineid, null);

		String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
		DACPolicyEngine policyengine = new DACPolicyEngine(dacsession, policyengineid, null);

		String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
		DACReportEngine reportengine = new DACReportEngine(dacsession, reportengineid, null);

		// dacippersons is built for package id 1 with a null version, unlike the
		// INTEGRATIONPACKAGEID package that step 1-4 checks with a version.
		DACIntegrationpackage dacippersons = new DACIntegrationpackage(dacsession, "1"/*id*/, null);
		
		String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
		DACPortal portal = new DACPortal(dacsession, portalid, null);
		
		// All five checks run even after an earlier one has failed, each setting its own code, in
		// the order event engine, policy engine, report engine, portal, persons package.
		if(!eventengine.isReady()) initstatus.setError("ERROR_EVENTENGINE_NOTREADY");
		if(!policyengine.isReady()) initstatus.setError("ERROR_POLICYENGINE_NOTREADY");
		if(!reportengine.isReady()) initstatus.setError("ERROR_REPORTENGINE_NOTREADY");
		if(!portal.isReady()) initstatus.setError("ERROR_PORTAL_NOTREADY");
		if(!dacippersons.isReady()) initstatus.setError("ERROR_IPPERSONS_NOTREADY");
		// # check engines and integrationpackages - END
		
		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Status step 4.
	 * 
	 * @return InitStatus
	 * @throws Exception
	 */
	private static InitStatus initIntegrationpackage(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// getting information from gadget config
		log.info("startup()...checking existence of integrationpackage, it's configuration and version.");
		InitStatus initstatus = new InitStatus();

		// The session uses systemid read again from gdConfig, while the component lookups below
		// use dacsystemid from step 1-1; both come from the same parameter.
		String systemid = gdConfig.getParameter("systemid", "system");
		// the integrationpackageid is hardcoded
		log.info("startUp()...integrationpackageid: " + INTEGRATIONPACKAGEID);

		// Only DACSessionException is caught. A failing script throws a plain Exception that
		// leaves this method and initialize at once and skips the summary logs below.
		try {
			DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
			// The package object is built for the fixed id and version. Its
			// isConfigurationRequired, isUpdateRequired and isReady answers drive the three blocks
			// below.
			DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, INTEGRATIONPACKAGEVERSION);

			// check if we need to initialize the integrationpackage
			if (dacip.isConfigurationRequired()) {
				// Order of the first configuration: package script, index script, a 5-second
				// pause, portal script, policy package, report package, then the ready status.
				log.info("startUp()...the integrationpackage is not configured. We will do it now.");

				// get import statements
				String importfilepath = resourcepath + "database/CREATE_lifecycle_integrationpackage_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				// configuresuccess starts as true, so a missing script file is skipped without
				// failing the step.
				Boolean configuresuccess = true;

				// A script runs only when its file exists. The name includes the version, e.g.
				// resourcepath plus database/CREATE_lifecycle_integrationpackage_v223.neo4j.
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters = new HashMap<String, Object>();

					// execute config
					configuresuccess = dacip.configure(mParameters, importfilepath);
					// A failing script sets the error and throws, so none of the later scripts,
					// schedules or the ready status are reached.
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				}

				// check index migrations
				importfilepath = resourcepath + "database" + File.separator + "CREATE_lifecycle_indexes_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";

				// The index script path is joined with File.separator, while the other script
				// paths use a literal forward slash after database.
				if (Files.exists(Path.of(importfilepath))) {
					log.info("startUp()...we will create indexes.");

					// init parameterization
					Map<String, Object> mParameters = new HashMap<String, Object>();

					// execute config
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				}

				// Sleep for 5000 milliseconds (5 seconds)
				Thread.sleep(5000);

				// portal integration 
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");

				// get import statements
				importfilepath = resourcepath + "database/CREATE_lifecycle_portalintegration_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";

				// The portal script receives the looked-up portal id as its portalid parameter.
				// The protected resources are refreshed only after that script has run, and only
				// when the file exists.
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters2 = new HashMap<String, Object>();
					mParameters2.put("portalid", portalid);

					// execute config
					configuresuccess = dacip.configure(mParameters2, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}

					// refresh the protected resources of the portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession, portalid, null);
					portal.refreshProtectedRessources();
				}

				// policy package - BEGIN
				// get id of policyengine
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				
				// get id of policypackage
				String policypackageid = INTEGRATIONPACKAGEID + "p0";
				// The policy package id is the package id with p0 appended, e.g. 101 plus p0 gives
				// 101p0. The report package below uses r0 and gives 101r0.
				log.info("startUp()...we will import and schedule the default policypackage with id " + policypackageid + " in policyengine: " + policyengineid);

				// get import statements
				importfilepath = resourcepath + "database/CREATE_lifecycle_policypackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				// The policy script receives policyengineid as its only parameter and is followed
				// by scheduling the package on that engine.
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters3 = new HashMap<String, Object>();
					mParameters3.put("policyengineid", policyengineid);

					// execute config
					configuresuccess = dacip.configure(mParameters3, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					
					// initialize policyengine to schedule the newly available policy
					log.info("startUp()...successfully imported the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					// When the policy engine reports a status error, scheduling is skipped without
					// setting an error in initstatus.
					if(!dacpolicyengine.hasStatusError()) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}
				}
				// policy package - END

				// report package - BEGIN
				// get id of reportengine
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				
				// get id of reportpackage
				String reportpackageid = INTEGRATIONPACKAGEID + "r0";
				log.info("startUp()...we will import and schedule the default reportpackage with id " + reportpackageid + " in reportengine: " + reportengineid);

				// get import statements
				importfilepath = resourcepath + "database/CREATE_lifecycle_reportpackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters4 = new HashMap<String, Object>();
					mParameters4.put("reportengineid", reportengineid);

					// execute config
					configuresuccess = dacip.configure(mParameters4, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					
					// initialize reportengine to schedule the newly available report
					log.info("startUp()...successfully imported the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					// As with the policy engine, a report engine with a status error gets no
					// schedule and the step does not fail for it.
					if(!dacreportengine.hasStatusError()) {
						dacreportengine.scheduleReportpackage(reportpackageid);
					}
				}
				// report package - END
				
				// we are ready
				if (configuresuccess) {
					// Marks the package ready once its scripts have run. The object is then
					// rebuilt, so the update and ready checks below see the stored state rather
					// than the one loaded at the start.
					dacip.setConfigurationstatus("ready");
				}

				// recreate the object to refresh its state
				dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, INTEGRATIONPACKAGEVERSION);
			}

			// check if we need to update the integrationpackage
			if (dacip.isUpdateRequired()) {
				// The update block also runs right after a first configuration when the rebuilt
				// object still reports an update. It uses the UPDATE_ script files in the same
				// order as the CREATE_ block.
				log.info("startUp()...a integrationpackage update is required. We will do it now.");

				// update database
				log.info("startUp()...we will update database.");

				// get migration statements
				String importfilepath = resourcepath + "database/UPDATE_lifecycle_integrationpackage_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				// As in the create block, a missing UPDATE_ file is skipped and leaves
				// configuresuccess true.
				Boolean configuresuccess = true;

				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters = new HashMap<String, Object>();

					// execute config
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				}

				// check index migrations
				log.info("startUp()...we will update indexes.");
				// Like the create block, the index script path uses File.separator while the other
				// script paths use a forward slash.
				importfilepath = resourcepath + "database" + File.separator + "UPDATE_lifecycle_indexes_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";

				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters = new HashMap<String, Object>();

					// execute config
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				}

				// Sleep for 5000 milliseconds (5 seconds)
				Thread.sleep(5000);

				// portal integration 
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");

				// get import statements
				importfilepath = resourcepath + "database/UPDATE_lifecycle_portalintegration_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";

				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters2 = new HashMap<String, Object>();
					mParameters2.put("portalid", portalid);

					// execute config
					configuresuccess = dacip.configure(mParameters2, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}

					// refresh the protected resources of the portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession, portalid, null);
					portal.refreshProtectedRessources();
				}

				// policy package - BEGIN
				// get id of policyengine
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				
				// get id of policypackage
				String policypackageid = INTEGRATIONPACKAGEID + "p0";
				// The update reuses the same package ids, 101p0 and 101r0, and schedules them
				// again after their scripts have run.
				log.info("startUp()...we will update and schedule the default policypackage with id " + policypackageid + " in policyengine: " + policyengineid);

				// get migration statements
				importfilepath = resourcepath + "database/UPDATE_lifecycle_policypackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters3 = new HashMap<String, Object>();
					mParameters3.put("policyengineid", policyengineid);

					// execute config
					configuresuccess = dacip.configure(mParameters3, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					
					// initialize policyengine to schedule the newly available policy
					log.info("startUp()...successfully updated the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					if(!dacpolicyengine.hasStatusError()) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}
				}
				// policy package - END

				// report package - BEGIN
				// get id of reportengine
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				
				// get id of reportpackage
				String reportpackageid = INTEGRATIONPACKAGEID + "r0";
				log.info("startUp()...we will update and schedule the default reportpackage with id " + reportpackageid + " in reportengine: " + reportengineid);

				// get import statements
				importfilepath = resourcepath + "database/UPDATE_lifecycle_reportpackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				if (Files.exists(Path.of(importfilepath))) {
					// init parameterization
					Map<String, Object> mParameters4 = new HashMap<String, Object>();
					mParameters4.put("reportengineid", reportengineid);

					// execute config
					configuresuccess = dacip.configure(mParameters4, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					
					// initialize reportengine to schedule the newly available report
					log.info("startUp()...successfully updated the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					if(!dacreportengine.hasStatusError()) {
						dacreportengine.scheduleReportpackage(reportpackageid);
					}
				}
				// report package - END
				
				if (configuresuccess) {
					// update version
					log.info("startUp()...we will update database version.");
					// The stored version is raised to INTEGRATIONPACKAGEVERSION before the status
					// is set to ready, and both happen only when no script has failed.
					dacip.setVersion(INTEGRATIONPACKAGEVERSION);
				}

				// update configuration status
				if (configuresuccess) {
					dacip.setConfigurationstatus("ready");
				}

				// recreate the object to refresh its state
				dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, INTEGRATIONPACKAGEVERSION);
			}

			// we might not be ready
			if (!dacip.isReady()) {
				// If the package still does not report ready after both blocks, the step fails
				// without a specific error code.
				initstatus.setError();
			}

		} catch (DACSessionException e) {
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			// A session failure fails the step without throwing, so initialize ends with this
			// status and its generic message.
			initstatus.setError();
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Status step 7.
	 * 
	 * @return InitStatus
	 * @throws Exception
	 */
	private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// getting information from gadget config
		log.info("startup()...trying to initialize event engine and event streams.");

		InitStatus initstatus = new InitStatus();

		// check if system is reachable
		DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);
		// When the system object reports a status error, no topics are set up and the step still
		// returns without an error.
		if (!dacsystem.hasStatusError()) {

			try {
				DACSession dacsession = new DACSession(dacconnection, dacsystemid, gdConfig.getParameter("systemsessiontoken", "system"));

				// listen to topic
				DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, null);
				// The topic list comes from the integration package. Each node names a topic, a
				// consumer group, a consumer class and the event engine id to listen on.
				XML xmlTopics = dacip.getTopicsToConsume();

				if (xmlTopics != null && xmlTopics.hasNodes()) {
					xmlTopics.getElementStream().forEach(p -> {
						XML xmlTopic = new XML(p);

						// Extract attributes from xmlTopic
						String topic = xmlTopic.getValue("topic");
						String groupid = xmlTopic.getValue("groupid");
						String javaclass = xmlTopic.getValue("class");
						String engineid = xmlTopic.getValue("engineid");

						// Get event engine
						DACEventEngine eventengine = getEventEngine(dacsession, engineid);

						log.info("startup()...checking status of the eventengine with id: " + engineid);
						// A topic whose event engine is not ready is skipped without setting an
						// error. getEventEngine also does not cache such an engine, so it is
						// rebuilt on the next lookup.
						if (eventengine.isReady()) {
							log.info("startUp()...adding listener to topic.");

							// adding listener for topic
							KafkaConsumerTask thistask = null;
							try {
								// The consumer class is loaded by the name given in the topic
								// entry. It needs a public no-argument constructor and must be a
								// KafkaConsumerTask; any failure here only affects this one topic.
								Class<?> cls = Class.forName(javaclass);
								thistask = (KafkaConsumerTask) cls.getConstructor().newInstance();

								// set data required from the topic
								thistask.setData("dacconnection", dacconnection);
								thistask.setData("dacsession", dacsession);
								thistask.setData("dacsystemid", dacsystemid);
								thistask.setData("hmWorkflowEngines", hmWorkflowEngines);

								// add me to the listener for topics on this event engine
								eventengine.addTopicListener(topic, thistask, groupid);

								// start listening to all topics at one time
								eventengine.startListeningAll();
							} catch (Exception e) {
								// The failure is logged under the class name from the topic entry,
								// and the forEach goes on with the next topic.
								log.error(javaclass + "()...error initiating class", e);
							}
						}
					});
				} else {
					// With no topics the step succeeds and no consumer is created.
					log.info("startUp()...there are no topics to listen to.");
				}

			} catch (DACSessionException e) {
				// A session failure is only logged here, so step 1-7 still returns without an
				// error.
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			}
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Status step 5.
	 * 
	 * @return InitStatus.
	 * @throws Exception
	 */
	private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// getting information from gadget config
		log.info("startup()...trying to initialize export engine.");
		InitStatus initstatus = new InitStatus();

		// The export path is read from the integrationpackage section and is relative to
		// resourcepath with no separator added, e.g. templates gives /srv/gadget/res/templates.
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "integrationpackage");
		if (exportresourcepath != null && !exportresourcepath.equalsIgnoreCase("")) {
			log.info("startUp()...exportresourcepath: " + exportresourcepath);

			// initialize ExportEngine
			exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");
		} else {
			log.error("startUp()...exportresourcepath MISSING!");
			log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Status step 6.
	 * 
	 * @return InitStatus.
	 * @throws Exception
	 */
	private static InitStatus initMailEngine(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		// getting information from gadget config
		log.info("startup()...trying to initialize mail engine.");
		InitStatus initstatus = new InitStatus();

		// These paths are built from the normalized static resourcepath.
		String mailresourcepath = resourcepath + "mail" + File.separator;
		String processresourcepath = resourcepath + "processes" + File.separator;

		// Both directories must exist. The mail directory is checked first, so when both are
		// missing only ERROR_MAILRESOURCEPATH_MISSING is set.
		if (new File(mailresourcepath).exists() && new File(mailresourcepath).isDirectory()) {
			if (new File(processresourcepath).exists() && new File(processresourcepath).isDirectory()) {
				log.info("startUp()...mailresourcepath: " + mailresourcepath);

				// print some basic mail configuration
				DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);
				// The mailenabled value is compared case-insensitively with true and only changes
				// what is logged; mailhelper is built whatever the value.
				if (dacsystem.mailenabled() != null && dacsystem.mailenabled().equalsIgnoreCase("true")) {
					log.info("startUp()...system is configured to SEND mails with following SMTP configuration:");
					log.info("startUp()...daccord mailhost: " + dacsystem.mailhost());
					log.info("startUp()...daccord mailport: " + dacsystem.mailport());
					log.info("startUp()...daccord mailencryption: " + dacsystem.mailencryption());
					log.info("startUp()...daccord mailauthentication: " + dacsystem.mailauthentication());
					log.info("startUp()...daccord mailuser: " + dacsystem.mailuser());
					// The password is shown as asterisks when one is set and logged as null
					// otherwise.
					log.info("startUp()...daccord mailuserpw: " + (dacsystem.mailuserpw() != null ? "********" : null));
				} else {
					log.info("startUp()...system is configured NOT to send mails.");
				}

				// initialize mail service
				mailhelper = new ProcessMailHelper(dacconnection, dacsystemid, mailresourcepath, processresourcepath);
			} else {
				log.error("startUp()...processresourcepath: " + processresourcepath + " not available or not a directory.");
				initstatus.setError("ERROR_PROCESSRESOURCEPATH_MISSING");
			}
		} else {
			log.error("startUp()...mailresourcepath: " + mailresourcepath + " not available or not a directory.");
			initstatus.setError("ERROR_MAILRESOURCEPATH_MISSING");
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Checks the memory usage of the current running instance of this gadget.
	 * 
	 * @return Returns the free memory in bytes.
	 */
	public static Long getFreeMemory() {
		// Free memory is the heap the JVM may still grow into plus the unused part of the current
		// heap: max minus total plus free. For example, 1024 MB max, 512 MB total and 100 MB free
		// give 612 MB.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}

	// helper method to provide the engine reference quickly
	public static DACWorkflowEngine getWorkflowEngine(DACSession dacsession, String workflowengineid) {
		// Returns the cached engine when one exists. Otherwise it builds a new one and caches it
		// only if it reports ready, so an engine that is not ready is still returned but is
		// rebuilt on the next call.
		DACWorkflowEngine engine = hmWorkflowEngines.get(workflowengineid);
		if (engine==null) {
			log.info("getWorkflowEngine()... engine is Null. Initializing new engine...");
			engine = new DACWorkflowEngine(dacsession, workflowengineid, null);
			if (engine.isReady()) {
				hmWorkflowEngines.put(workflowengineid, engine);
			}
			log.info("getWorkflowEngine()... new engine is initialized");
		} else
			log.info("getWorkflowEngine()... using existing engine object");
		return engine;
	}

	// helper method to provide the engine reference quickly
	public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid) {
		// Same lookup as getWorkflowEngine without the logging: a cache hit is returned as is, and
		// a new engine is cached only when it reports ready.
		DACEventEngine engine = hmEventEngines.get(eventengineid);
		if (engine==null) {
			engine = new DACEventEngine(dacsession, eventengineid, null);
			if (engine.isReady()) {
				hmEventEngines.put(eventengineid, engine);
			}
		}
		return engine;
	}

	/**
	 * Method that should be called after the gadget is started to be configured
	 * with the help of the daccord system.
	 * 
	 * @return Returns action that was executed by the system.
	 * @throws Exception
	 */
	public static String configureIntegrationpackage() throws Exception {
		String action = null;

		// get important configuration information from the local configuration
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// The literal placeholder $DAC_SYSTEM_URL$ means the URL is taken from the environment
		// variable of that name. If that variable is unset, systemurl becomes null and the
		// missing-url branch is taken.
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {
			// check if system gadget is reachable
			if (DACSystem.checkComponentStatus(systemurl)) {
				// Reaching this point needs a URL and a positive answer from checkComponentStatus;
				// otherwise the method returns null without contacting the system gadget.
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to configure this component.");

				// create parameter map
				HashMap<String, String> configurationmap = new HashMap<String, String>();
				// The map describes this component to the system gadget: type, stored and required
				// ids, name, version, and the PROTOCOL, HOST, PORT and PATH under which it runs,
				// plus the current decryptionhash and loglevel.
				configurationmap.put("type", "integrationpackage");

				// used to encrypt/decrypt passwords
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
				// get log-level from actually set log-level
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
				// get configuration information for this instance
				configurationmap.put("id", Gadget.gdConfig.getParameter("integrationpackageid", "integrationpackage"));
				// requiredid carries the fixed INTEGRATIONPACKAGEID, while id carries whatever id
				// is stored locally, which is empty or missing before the first registration.
				configurationmap.put("requiredid", INTEGRATIONPACKAGEID);
				configurationmap.put("name", "Requests");
				configurationmap.put("version", INTEGRATIONPACKAGEVERSION);
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);

				// send configuration request to the system gadget
				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, Gadget.gdConfig.getParameter("integrationpackageid", "integrationpackage"), configurationmap);

				// process configuration info
				if (xmlConfigurationinfo != null && xmlConfigurationinfo.hasNodes()) {
					// get action that was executed from the system
					action = xmlConfigurationinfo.getValue("action");
					// Three replies are handled. registered stores every value, updated stores
					// only values that differ, and found stores only the package id. Each branch
					// that stores something saves the config file and requests a restart; any
					// other action leaves the configuration unchanged and is only logged.
					if (action != null && action.equalsIgnoreCase("registered")) {
						// we are registered successfully in the system

						// init configuration automatically
						// decryptionhash
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						// decryptionhash is stored in the base section and the remaining values in
						// the system or integrationpackage sections, which are the sections
						// initialize and the step methods read.
						gdConfig.setParameter("decryptionhash", decryptionhash, "base");
						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						gdConfig.setParameter("systemid", systemid, "system");

						// connect it directly to the system db
						// systemdbprotocol
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
						// systemdbhost
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						gdConfig.setParameter("systemdbhost", systemdbhost, "system");
						// systemdbport
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						gdConfig.setParameter("systemdbport", systemdbport, "system");
						// systemdbname
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						gdConfig.setParameter("systemdbname", systemdbname, "system");
						// systemdbuser
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						gdConfig.setParameter("systemdbuser", systemdbuser, "system");
						// systemdbpw
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");

						// get parameters for component
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// componentid
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						// The package id from the integrationpackage node is stored last. The file
						// is then saved and the restart is requested for this newly received id.
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");

						// save configfile
						gdConfig.saveConfigXML();

						// request restart from system gadget
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					} else if (action != null && action.equalsIgnoreCase("updated")) {
						// we need to update our local configuration
						Boolean change = false;

						// In the updated case each received value is compared with the stored one
						// and written only when it differs; any difference sets change. If
						// getValue returns null for a value, calling equals on it throws and
						// leaves this method.
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						if (!decryptionhash.equals(gdConfig.getParameter("decryptionhash"))) {
							gdConfig.setParameter("decryptionhash", decryptionhash, "base");
							change = true;
						}
						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if (!systemid.equals(gdConfig.getParameter("systemid", "system"))) {
							gdConfig.setParameter("systemid", systemid, "system");
							change = true;
						}
						// systemdbprotocol
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						if (!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol", "system"))) {
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
							change = true;
						}
						// systemdbhost
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if (!systemdbhost.equals(gdConfig.getParameter("systemdbhost", "system"))) {
							gdConfig.setParameter("systemdbhost", systemdbhost, "system");
							change = true;
						}
						// systemdbport
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if (!systemdbport.equals(gdConfig.getParameter("systemdbport", "system"))) {
							gdConfig.setParameter("systemdbport", systemdbport, "system");
							change = true;
						}
						// systemdbname
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						if (!systemdbname.equals(gdConfig.getParameter("systemdbname", "system"))) {
							gdConfig.setParameter("systemdbname", systemdbname, "system");
							change = true;
						}
						// systemdbuser
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						if (!systemdbuser.equals(gdConfig.getParameter("systemdbuser", "system"))) {
							gdConfig.setParameter("systemdbuser", systemdbuser, "system");
							change = true;
						}
						// systemdbpw
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// the received password is encrypted, so compare it with the
						// encrypted local one
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword", "system"), decryptionhash);
						// The comparison relies on Encryption.encrypt giving the same output for
						// the same input and hash. A match leaves the stored value untouched and
						// does not set change.
						if (!systemdbpassword.equals(tempw)) {
							gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");
							change = true;
						}

						// get parameters for component
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// componentid
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						// Without any change nothing is saved and no restart is requested, so
						// repeated updated replies with the same values have no effect.
						if (!integrationpackageid.equals(gdConfig.getParameter("integrationpackageid", "integrationpackage"))) {
							gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");
							change = true;
						}

						// only save of there was a change
						if (change) {
							// save configfile
							gdConfig.saveConfigXML();

							// request restart from system gadget
							DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
						}
					} else if (action != null && action.equalsIgnoreCase("found")) {
						// get parameters for component
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// componentid
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						// found stores the package id without comparing it, and always saves the
						// file and requests a restart.
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");

						// save configfile
						gdConfig.saveConfigXML();

						// request restart from system gadget
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					}

					// Logged only when the reply had nodes, and whether or not the action matched
					// one of the three branches.
					log.debug("configure()...xmlConfigurationinfo processed with action: " + action);
				}
			} else {
				// An unreachable system gadget returns null, so configure performs no registration
				// this time.
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			log.error("configure()...url of the system gadget not set.");
		}

		return action;
	}

	/**
	 * Method that should be called to test send mail functionality
	 * 
	 * @return Returns whether the mail was sent successfully.
	 * @throws Exception
	 */
	public Boolean sendMail() throws Exception {
		// Sends a test mail with fixed values: process person-add-approval, task test, language DE
		// and an empty data element named data. It returns false when mailhelper is null or
		// sending throws, because every exception is only printed.
		Boolean success = false;

		// process id and task id for mails
		String processid = "person-add-approval";
		String taskid = "test";

		// some mail attributes
		String mailto = "recipient@mail.example";
		String mailcc = null;
		String mailbcc = null;
		String languagecode = "DE";

		try {
			// get data
			XML xmlData = new XML("data");

			// send mail now
			success = mailhelper.sendMail(processid, taskid, mailto, mailcc, mailbcc, languagecode, xmlData);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Brings the process instance records kept through DataHelper in line with Camunda for
	 * workflow engine 1. Records Camunda no longer lists are updated with status error and deleted
	 * with end. Camunda instances that have no record get one built from their variables, first
	 * task and identity links. It runs only for engines of type DACCORD_CAMUNDA, and session and
	 * Camunda errors are logged and end the run.
	 */
	public static void housekeeping() {
		try {
			DACSession dacsession = new DACSession(dacconnection, dacsystemid, gdConfig.getParameter("systemsessiontoken", "system"));
			// The engine id is fixed at 1 and fetched through the cache, so a ready engine object
			// is reused across hourly runs.
			DACWorkflowEngine worflowEngine = getWorkflowEngine(dacsession, "1");

			if(worflowEngine.type().equals("DACCORD_CAMUNDA")) {
				// Create a map to hold the lists of process instance IDs with process ids as keys
				List<String> processes = DataHelper.getAllProcesses(worflowEngine.id());
				Map<String, List<String>> dbProcessInstancesMap = new HashMap<>();

				// Iterate through the list of process ids
				for (String processId : processes) {
					// Get the list of process instance IDs for the current process id
					List<String> processinstanceids = DataHelper.getProcessInstancesFromProcessid(processId);
					dbProcessInstancesMap.put(processId, processinstanceids);
				}

				// Print the map with process ids as keys and their respective process instance IDs
				for (Map.Entry<String, List<String>> entry : dbProcessInstancesMap.entrySet()) {
					String processId = entry.getKey();
					log.debug("housekeeping()...Process id: " + processId);
					List<String> values = entry.getValue();
					for (String value : values) {
						log.debug("housekeeping()...processinstanceid for " + processId + ": " + value);
					}
				}

				// Get all camunda process instances
				String camundaurl = worflowEngine.camundaurl();
				// Initialize the CamundaSystem class with the Camunda URL
				CamundaSystem camundasystem = new CamundaSystem(camundaurl);
				try {
					// Create map object from camunda data for comparason
					Map<String, List<String>> camundaProcessInstancesMap = new HashMap<>();

					// Set up Camunda session credentials: the system's admin user and its decrypted password
					String camundaUsername = dacsession.dacsystem().adminusername();
					String camundaPassword = Encryption.decrypt(dacsession.dacsystem().adminuserpassword(), gdConfig.getParameter("decryptionhash"));

					// Initialize variables for the loop
					int pageSize = 10; // Number of items to retrieve per page
					// pageNumber is an item offset, not a page index, and grows by pageSize, so
					// the requests cover items 0-9, 10-19, 20-29 and so on.
					int pageNumber = 0; // Starting offset
					CamundaSession camundasession = new CamundaSession(camundasystem, camundaUsername, camundaPassword);
					CamundaAction camundaAction = new CamundaAction(camundasession);

					CamundaResponse processInstanceResponce;
					// The loop stops after a failed response or after a page without nodes, so a
					// run that does not fail ends with one request that returns nothing.
					do {
						processInstanceResponce = camundaAction.getProcessInstances(pageSize, pageNumber);

						// Get the resulting list of process instances
						XML processInstancedata = processInstanceResponce.getXML();

						//Process the retrieved data and update the offset
						Iterator<org.dom4j.Element> iterator = processInstancedata.getChildren();

						// Loop through the child elements and access id and definitionId
						while (iterator.hasNext()) {
							Element element = iterator.next();
							String processInstanceId = element.element("id").getStringValue();
							String processDefinitionId = element.element("definitionId").getStringValue();
							// Each instance costs one extra request for its definition, used only
							// to learn the process name. An instance whose definition request
							// fails is not added to the map.
							CamundaResponse processDefinitionResponce = camundaAction.getProcessDefinition(processDefinitionId);
							if (processDefinitionResponce.wasSuccess()) {
								XML processDefinitiondata =  processDefinitionResponce.getXML();
								// The name of the first child in the definition reply is the key,
								// so Camunda instances are grouped by process name while the
								// database map is keyed by process id; the comparisons below use
								// flat id lists, so the keys need not match.
								String processName = processDefinitiondata.getFirstChild().getElement().element("name").getStringValue();
								
								List<String> processInstances = camundaProcessInstancesMap.get(processName);
								if (processInstances != null) {
									// List.of gives an immutable list, so a second instance is
									// added to an ArrayList copy that replaces the old list, e.g.
									// [a] becomes a new [a, b].
									List<String> processInstancesMutable = new ArrayList<>(processInstances);
									processInstancesMutable.add(processInstanceId);
									camundaProcessInstancesMap.put(processName, processInstancesMutable);
								} else {
									List<String> newList = List.of(processInstanceId);
									camundaProcessInstancesMap.put(processName, newList);
								}
							} else {
								log.error("housekeeping()...Unsuccessful camunda response");
							}
						}

						// Increase the offset for the next iteration
						pageNumber += pageSize;
					} while (processInstanceResponce.wasSuccess() && processInstanceResponce.getXML().hasNodes()); // Continue the loop if there are more process instances to retrieve

					for (Map.Entry<String, List<String>> entry : camundaProcessInstancesMap.entrySet()) {
						String processId = entry.getKey(); 
						List<String> values = entry.getValue();
						log.info("Ammount of camunda process instances for the process" + processId + ":" + values.size());
						for (String value : values) {
							log.debug("housekeeping()...processinstanceid for " + processId + ": " + value);
						}
					}

					// Collect all camunda process instances
					List<String> allCamundaProcessInstances = camundaProcessInstancesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

					// Get instances to remove from db
					for (Map.Entry<String, List<String>> entry : dbProcessInstancesMap.entrySet()) {
						// Ids are compared across all processes: a record is removed when its id
						// appears under no process name in Camunda. For example, database [a, b,
						// c] and Camunda [b] leave [a, c] to remove.
						String processName = entry.getKey();
						List<String> processInstances = entry.getValue();

						// Create a list to hold the instances that need to be removed
						List<String> instancesToRemove = new ArrayList<>(processInstances);

						// Remove all the instances that are present in camundaProcessInstancesMap
						instancesToRemove.removeAll(allCamundaProcessInstances);

						// Print the remaining instances that need to be removed
						log.info("housekeeping()...instances To Remove from process " + processName + ": " + instancesToRemove);
						for (String instanceToRemove : instancesToRemove) {
							// Each stale record first gets status error with taskid error and is
							// then deleted with end. A failed delete is only logged and the loop
							// continues.
							HashMap<String,String> properties = new HashMap<String,String>(Map.of(
								"taskid", "error"
							));
							DataHelper.updateProcessInstance(worflowEngine.id(),processName,instanceToRemove,"error",properties);
							Boolean status = DataHelper.deleteProcessInstance(worflowEngine.id(), processName, instanceToRemove, "end");
							if (status) {
								log.info("housekeeping()...Process Instance was succesufully removed.");
							} else {
								log.error("housekeeping()...Process Instance could not have been removed.");
							}
						}
					}
					// Get instances to create in the db
					// Create arrays for comparason
					List<String> allDbProcessInstances = dbProcessInstancesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
					// Create a list to hold the instances that need to be created
					List<String> instancesToCreate = new ArrayList<>(allCamundaProcessInstances);

					// removeAll drops every id that has a database record, so what remains are
					// Camunda instances without one, e.g. Camunda [a, b] and database [a] leave
					// [b].
					instancesToCreate.removeAll(allDbProcessInstances);
					log.info("Ammount of instances to create: " + instancesToCreate.size());
					log.info("Instances to create: " + instancesToCreate);
					for (String instanceToCreate : instancesToCreate) {
						HashMap<String,String> properties = new HashMap<String,String>();
						// One variables request per new instance. Every listed variable must be
						// present in the reply, since dom4j element returns null for a missing
						// child and the following call then throws outside the CamundaException
						// handler.
						CamundaResponse processInstanceVariablesResponce = camundaAction.getProcessInstanceVariables(instanceToCreate);
						if (processInstanceVariablesResponce.wasSuccess()) {
							String workflowengineid = processInstanceVariablesResponce.getXML().getElement().element("workflowengineid").element("value").getStringValue();
							properties.put("workflowengineid", workflowengineid);	
							String processid = processInstanceVariablesResponce.getXML().getElement().element("processid").element("value").getStringValue();
							properties.put("processid", processid);
							String processinstanceid = processInstanceVariablesResponce.getXML().getElement().element("processinstanceid").element("value").getStringValue();
							properties.put("processinstanceid", processinstanceid);
							String processinitiatorobjecttype = processInstanceVariablesResponce.getXML().getElement().element("processinitiatorobjecttype").element("value").getStringValue();
							properties.put("processinitiatorobjecttype", processinitiatorobjecttype);
							String processinitiatoruniqueidpropertyname = processInstanceVariablesResponce.getXML().getElement().element("processinitiatoruniqueidpropertyname").element("value").getStringValue();
							properties.put("processinitiatoruniqueidpropertyname", processinitiatoruniqueidpropertyname);
							String processinitiatoruniqueid = processInstanceVariablesResponce.getXML().getElement().element("processinitiatoruniqueid").element("value").getStringValue();
							properties.put("processinitiatoruniqueid", processinitiatoruniqueid);
							String processtargetobjecttype = processInstanceVariablesResponce.getXML().getElement().element("processtargetobjecttype").element("value").getStringValue();
							properties.put("processtargetobjecttype", processtargetobjecttype);
							String processtargetuniqueidpropertyname = processInstanceVariablesResponce.getXML().getElement().element("processtargetuniqueidpropertyname").element("value").getStringValue();
							properties.put("processtargetuniqueidpropertyname", processtargetuniqueidpropertyname);
							String processtargetuniqueid = processInstanceVariablesResponce.getXML().getElement().element("processtargetuniqueid").element("value").getStringValue();
							properties.put("processtargetuniqueid", processtargetuniqueid);
							String alternativetargetname = processInstanceVariablesResponce.getXML().getElement().element("alternativetargetname").element("value").getStringValue();
							properties.put("alternativetargetname", alternativetargetname);
							String alternativetargetnamelow = processInstanceVariablesResponce.getXML().getElement().element("alternativetargetnamelow").element("value").getStringValue();
							properties.put("alternativetargetnamelow", alternativetargetnamelow);
							var descriptionsuffix = processInstanceVariablesResponce.getXML().getElement().element("descriptionsuffix").element("value").getStringValue();
							properties.put("descriptionsuffix", descriptionsuffix);
							// Task data
							CamundaResponse taskResponce = camundaAction.getTasksByInstanceId(instanceToCreate);
							// Only the first task of the instance is used: its taskDefinitionKey
							// becomes taskid, and its id is used to fetch the identity links.
							var taskid = taskResponce.getXML().getFirstChild().getElement().element("taskDefinitionKey").getStringValue();
							properties.put("taskid", taskid);
							var taskuniqueid = taskResponce.getXML().getFirstChild().getElement().element("id").getStringValue();
							
							// approver starts as the string null, which the check before the
							// approver assignment treats the same as a real null.
							var approver = "null";
							String approvercandidategroups = null;
							String approvercandidateusers = null;
							List<String> groups = new ArrayList<String>();
							List<String> users = new ArrayList<String>();

							// Task IdentityLinks data
							CamundaResponse identityLinksResponce = camundaAction.getIdentityLinksByTaskId(taskuniqueid);
							if (identityLinksResponce.wasSuccess()) {
								// Approvercandidates
								Iterator<org.dom4j.Element> linksIterator = identityLinksResponce.getXML().getChildren(); 
								// Loop through the identity links and collect candidates and assignee
								while (linksIterator.hasNext()) {
									Element element = linksIterator.next();
									// Each candidate link adds both its groupId and its userId to
									// the lists. An assignee link sets approver, and a later
									// assignee replaces an earlier one.
									if (element.element("type").getStringValue().equals("candidate")) {
										groups.add(element.element("groupId").getStringValue());
										users.add(element.element("userId").getStringValue());
									} else if (element.element("type").getStringValue().equals("assignee")) {
										approver = element.element("userId").getStringValue();
									};
								}

								// Candidates are stored joined with semicolons, e.g. groups g1 and
								// g2 become g1;g2. When the identity links request fails, both
								// values stay null.
								approvercandidategroups = String.join(";", groups);
								approvercandidateusers = String.join(";", users);
							} else {
								log.error("housekeeping()...Unsuccessful camunda response");
							}

							properties.put("approver", approver);
							properties.put("approvercandidategroups", approvercandidategroups);
							properties.put("approvercandidateusers", approvercandidateusers);
							// The record is created first. Then one assignment is created per
							// non-null user candidate, one per non-null group candidate, and one
							// for the approver when it was set.
							DataHelper.createProcessInstance(workflowengineid,processid,processinstanceid,camundaPassword,processinitiatorobjecttype,processinitiatoruniqueidpropertyname,processinitiatoruniqueid,processtargetobjecttype,processtargetuniqueidpropertyname,processtargetuniqueid,properties);

							for (String usercandidate : users.stream().filter(item -> item != null).collect(Collectors.toList())) {
								DataHelper.createProcessInstanceApproverCandidateSingleAssignment(workflowengineid,processid,processinstanceid,usercandidate, null);
							}
							
							for (String groupcandidate : groups.stream().filter(item -> item != null).collect(Collectors.toList())) {
								DataHelper.createProcessInstanceApproverCandidateMultipleAssignments(workflowengineid,processid,processinstanceid,groupcandidate, false);
							}

							// Only an assignee found in the identity links leads to an approver
							// assignment.
							if (!(approver == null) && !approver.equalsIgnoreCase("null")) {
								DataHelper.createProcessInstanceApproverSingleAssignment(workflowengineid, processinstanceid, approver);
							}
						} else {
							log.error("housekeeping()...Unsuccessful camunda response");
						}
					}
					// Reaching this line means both comparison passes have finished; per-instance
					// failures before it are only logged.
					log.info("housekeeping()...END OF JOB.");
				} catch (CamundaException e) {
					// Handle any exceptions that occurred during the Camunda session initialization
					log.error("housekeeping()...Error while initializing camunda session: " + e);
				}
			} else {
				// wrong type of workflowengine
				log.error("Wrong type of Worflow Enginge");
			}
		} catch (DACSessionException e) {
			// Handle any exceptions that occurred during the DACSession initialization
			log.error("Problem retrieving dac session: " + e);
		}
	}

	/**
	 * Requests a restart of this component from the daccord system.
	 * 
	 * @return Returns whether the restart was requested successfully.
	 * @throws Exception 
	 */
	public static Boolean restartIntegrationpackage() throws Exception {
		// Resolves the URL in the same way as configureIntegrationpackage, but requests the
		// restart for the fixed INTEGRATIONPACKAGEID rather than the stored id. Returns false when
		// the URL is missing or the system gadget is unreachable.
		Boolean success = false;
		
		// get important configuration information from the local configuration
		String systemurl = gdConfig.getParameter("systemurl", "system");
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {
			// check if system gadget is reachable
			if (DACSystem.checkComponentStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to RESTART this component.");

				// request restart from system gadget
				success = DACSystem.requestComponentRestart(systemurl, INTEGRATIONPACKAGEID, PROTOCOL, HOST, PORT, PATH);
			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			log.error("configure()...url of the system gadget not set.");
		}
		
		return success;
	}
}
