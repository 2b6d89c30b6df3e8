/*
 * Starts and stops a workflow engine component: it gets its settings from a central system gadget,
 * runs a staged startup, and keeps the resulting connection and engine in static fields.
 * initialize() runs steps 1-1 to 1-4 in order, each returning an InitStatus, and each step runs
 * only when the one before it reported no error. initmajorstate and initminorstate record the step
 * most recently entered. When reading parameters or connecting to the system database fails, a
 * repeating timer retries registration; when the dependency check fails, a one-shot restart is
 * scheduled; any error left at the end is thrown. configureEngine() asks the system gadget for
 * configuration, saves what it returns and requests a restart so the new values take effect, and
 * destroy() cancels the shared timer and closes the connection.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.daccord.DACWorkflowEngine;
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
 * Nearly all state is static, so the step methods, the timer tasks and the static configure and
 * restart helpers all read and overwrite the same values.
 */
public class WorkflowEngine extends Gadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Both start at "0", and each step method overwrites them with its own step numbers. They
	 * become "SUCCESS" only after every step passes, so after a failure they hold the numbers of
	 * the step that failed.
	 */
	public static String initmajorstate = "0";
	public static String initminorstate = "0";
	/**
	 * Set only by initSystemDB, either to the success key or to the connection's own status
	 * message.
	 */
	public static String initmessage = null;

	/**
	 * DACCORDVERSION is passed to the connection and the engine, written by setVersion during an
	 * update, and sent as "version" in the configuration request; WORKFLOWENGINEVERSION only
	 * selects the database script file names.
	 */
	public final static String DACCORDVERSION = "223";
	public final static String WORKFLOWENGINEVERSION = "223";

	public static String workpath;
	public static String logpath;
	/**
	 * Set by initialize() to the configured resource path with res/ appended; initEngine builds
	 * its script paths from it, so it must be set before step 1-4 runs.
	 */
	public static String resourcepath;

	/**
	 * A single field holds either the 30-second repeating registration retry or the 10-second
	 * one-shot restart; initialize() cancels whatever it holds before scheduling anew, and
	 * destroy() cancels it.
	 */
	public static Timer scheduledConfigurationTimer = null;

	/**
	 * dacsystemid and engineid are filled by step 1-1; dacconnection is filled by step 1-2 and
	 * kept across calls; dacengine is filled by step 1-4.
	 */
	public static String dacsystemid = null;
	public static DACConnection dacconnection = null;
	public static String engineid = null;
	public static DACWorkflowEngine dacengine = null;

	// ============================================================
	//
	// P R E P A R E

	@Override
	public void prepare() {

		// GADGET specific parameters
		PROJECTNAME = "daccord-workflow-engine";
		VERSION = "2.2.3";
		NAME = "workflowengine";
		DESCRIPTION = "the daccord workflow engine";
		// PATH is also sent as "path" to the system gadget with every configuration and restart
		// request.
		PATH = "workflowengine";
	}

	// ============================================================
	//
	// C O N F I G U R E

	@Override
	public void configure() throws Exception {
		log.info("configure()...[running]");

		// The action string returned by configureEngine() is discarded here.
		configureEngine();
	}

	// ============================================================
	//
	// I N I T I A L I Z E

	@Override
	public void initialize() throws Exception {
		log.info("initialize()...[running]");

		// Logfile configuration
		log = prepareFileLogger(gdConfig.getParameter("loglevel"),
								gdConfig.getParameter("logpath"),
								gdConfig.getParameter("logfile"),
								gdConfig.getParameter("logfilesizemax"),
								gdConfig.getParameter("logfilebackupindexmax"),
								null);

		// These library loggers are set to WARN independently of the loglevel that was just
		// applied to the gadget's own file logger.
		Configurator.setLevel(LogManager.getLogger("io.netty").getName(),
							  "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(),
				  			  "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(),
		  			  		  "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(),
		  			  		  "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(),
			  			  	  "WARN");

		log.info(seperator);
		log.info("startup()...Starting WorkflowEngine (Version " + VERSION + ").");

		// Resource path configuration       Resource path /res/
		String resourcepath = gdConfig.getResourcepath();
		// The separator is appended only when it is missing, so both "/opt/gd" and "/opt/gd/"
		// become "/opt/gd/res/".
		if (!resourcepath.endsWith(File.separator)) resourcepath += File.separator;
		resourcepath = resourcepath + "res" + File.separator;
		WorkflowEngine.resourcepath = resourcepath;
		log.info("startup()...resource path: "+WorkflowEngine.resourcepath);

		// PROTECTED RESOURCE EXPIRE TIMER
		String protectedresourcetime2live = "10";
		if (protectedresourcetime2live != null) {
			// Both time-to-live values are fixed at 10 here rather than read from configuration;
			// the log line below states the unit as minutes.
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));
		}

		// AUTHORIZATION EXPIRE TIMER
		String grantedauthorizationsTimetolive = "10";
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive + " minutes valid. Afterwards we will refresh the authorizations.");

		// ****************************************************************************
		// Step: 1-1
		// ****************************************************************************

		InitStatus initstatus = initParameters("1", "1");

		// ****************************************************************************
		// Step: 1-2
		// ****************************************************************************

		if (!initstatus.isError()) {
			// When step 1-1 fails, this step is skipped and the error from 1-1 carries on into the
			// registration retry branch below.
			initstatus = initSystemDB("1", "2");
		}

		// cancel current timer, we will schedule new configuration task
		if (scheduledConfigurationTimer != null) scheduledConfigurationTimer.cancel();

		// An error from step 1-1 or 1-2 is handled here: the REGISTER task first runs after 30 s
		// and then every 30 s until the timer is cancelled by the next initialize() or by
		// destroy().
		if (initstatus.isError()) {

			// ATTENTION: Registration of this component is needed!!!
			// We will schedule it every 30 seconds.

			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");

			TimerTask configurationTask = new ConfigurationTask("REGISTER");

			scheduledConfigurationTimer = new Timer();
			scheduledConfigurationTimer.schedule(configurationTask, 30000, 30000);

		} else {

			// ****************************************************************************
			// Step: 1-3
			// ****************************************************************************

			initstatus = checkDependencies("1", "3");

			// we are not ready now. Schedule a restart in 10 seconds (after waiting for the depending components).
			if (initstatus.isError()) {

				// ATTENTION: Some components are not ready yet!!!
				// We will schedule a restart in 10 seconds.

				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");

				// Only a one-shot restart is scheduled here; initstatus keeps its error, so step
				// 1-4 is skipped and initialize() throws at the end.
				TimerTask restartTask = new RestartTask();

				scheduledConfigurationTimer = new Timer();
				scheduledConfigurationTimer.schedule(restartTask, 10000);
			}

			// ****************************************************************************
			// Step: 1-4
			// ****************************************************************************

			if (!initstatus.isError()) {
				// Reached only when both the system database connection and the portal check have
				// succeeded.
				initstatus = initEngine("1", "4");
			}
		}

		// SUCCESSFULLY FINISHED STARTUP INITIALIZATION --------------------------------------
		if (!initstatus.isError()) {

			// The step counters are replaced by SUCCESS only on this path.
			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";

		} else {

			// The exception carries the status message of the failing step, and any retry or
			// restart timer scheduled above keeps running afterwards.
			throw new Exception(initstatus.getStatusmessage());
		}
	}


	@Override
	public void destroy() {
		log.info("destroy()...[running]");

		// Shutdown the Gadget main-functionalities, like, threads
		log.info("shutdown()...Stopping WorkflowEngine.");

		// The null assignments below are not guarded by the if statements; each one runs after its
		// guarded cancel or destroy call. The timer is stopped first, then the connection, and
		// super.destroy() runs last.
		if	(scheduledConfigurationTimer != null) scheduledConfigurationTimer.cancel();
			scheduledConfigurationTimer = null;

		if	(dacconnection != null) dacconnection.destroy();
			dacconnection = null;

		log.info("shutdown()..." + NAME + " successfully stopped.");
		log.info(seperator);

		super.destroy();
	}


	// ****************************************************************************
	// Step: 1-1
	// > reading and setting initialization parameters
	// ****************************************************************************

	private static InitStatus initParameters(String majorstate, String minorstate) throws Exception
	{
		// engineid is read from the engine section and systemid from the system section, and null
		// or empty counts as missing. systemid is checked only when engineid was present, so at
		// most one error code is set; for example, an empty engineid gives ERROR_ENGINEID_MISSING
		// and leaves dacsystemid unchanged.
		InitStatus initstatus = null;

		// MAJOR STEP 1
		initmajorstate = majorstate;
		// MINOR STEP 1 - CHECK ESSENTIAL CONFIGURATION
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of required configuration parameters.");

		initstatus = new InitStatus();

		// Gadget id
		String configengineid = gdConfig.getParameter("engineid", "engine");
		if (configengineid == null || configengineid.equalsIgnoreCase("")) {
			log.error("startUp()...engineid MISSING!");
			log.error("startup()...engineid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_ENGINEID_MISSING");
		} else {
			engineid = configengineid;
			log.info("startUp()...engineid: " + engineid);
		}

		// System id
		if (!initstatus.isError()) {
			final String systemid = gdConfig.getParameter("systemid", "system");
			if (systemid == null || systemid.equalsIgnoreCase("")) {
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			} else {
				log.info("startUp()...systemid: " + systemid);
				// dacsystemid is needed later by checkDependencies to look up the portal's
				// component id.
				dacsystemid = systemid;
			}
		}

		// ****************************************************************************
		// Print information to logfile
		// ****************************************************************************

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}


	// ****************************************************************************
	// Step: 1-2
	// > Connecting to system db
	// > set initmajor- initminor- initmessage
	// ****************************************************************************

	private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception
	{
		// Reads the six connection settings from the system section and logs them, except the
		// password, for which only the fact that it was read is logged.
		InitStatus initstatus = null;

		// MAJOR STEP 1
		initmajorstate = majorstate;
		// MINOR STEP 2 - CONNECT TO SYSTEM DB
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to connect to system db.");

		initstatus = new InitStatus();

		// read system db connection settings
		String systemdbprotocol = gdConfig.getParameter("systemdbprotocol", "system");
		log.info("startUp()...systemdbprotocol: " + systemdbprotocol);
		String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
		log.info("startUp()...systemdbhost: " + systemdbhost);
		String systemdbport = gdConfig.getParameter("systemdbport", "system");
		log.info("startUp()...systemdbport: " + systemdbport);
		String systemdbname = gdConfig.getParameter("systemdbname", "system");
		log.info("startUp()...systemdbname: " + systemdbname);
		String systemdbuser  = gdConfig.getParameter("systemdbuser", "system");
		log.info("startUp()...systemdbuser: " + systemdbuser);
		String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
		if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) {
			log.info("startUp()...systemdbpassword successfully read.");
		}

		// create a instance of the connection class
		if (dacconnection == null || !dacconnection.isReady()) {
			// An existing connection that is ready is reused; a new one is built only when there
			// is none or it is not ready. The outcome is then checked through its status rather
			// than through an exception.
			dacconnection = new DACConnection(DACCORDVERSION,
											  systemdbprotocol,
										      systemdbhost,
										      systemdbport,
										      systemdbname,
										      systemdbuser,
										      systemdbpassword);
		}

		// The two known connection errors set their own error status; any other status message
		// sets itself as the error.
		if (!dacconnection.hasStatusError()) {

			// The message key is turned into log text by DACMessages.text.
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));

		} else {

			if	(dacconnection != null) dacconnection.destroy();

			// On failure initmessage holds the raw status key from the connection.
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

		// ****************************************************************************
		// Print information to logfile
		// ****************************************************************************

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}


	// ****************************************************************************
	// Step: 1-3
	// > check other components
	// ****************************************************************************

	private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception
	{
		// Needs dacconnection from step 1-2 and dacsystemid from step 1-1, so it must run after
		// both. It opens a session with the system session token, looks up the component labelled
		// "Portal" in the system database, and reports ERROR_PORTAL_NOTREADY when that portal is
		// not ready.
		InitStatus initstatus = null;

		// MAJOR STEP 1
		initmajorstate = majorstate;
		// MINOR STEP 3
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking dependencies to other components.");

		initstatus = new InitStatus();

		// WAIT FOR ESSENTIAL COMPONENTS

		final String systemid = gdConfig.getParameter("systemid", "system");

		// portal must be ready to offer its portal pages
		DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
		// The lookup uses the static dacsystemid, while the session above uses the systemid just
		// read from configuration; both come from the same systemid parameter.
		final String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
		DACPortal portal = new DACPortal(dacsession, portalid, null);

		if (!portal.isReady()) {
			initstatus.setError("ERROR_PORTAL_NOTREADY");
		} else {
			log.info("startup()...required component PORTAL is ready!");
		}

		// ****************************************************************************
		// Print information to logfile
		// ****************************************************************************

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}


	// ****************************************************************************
	// Step: 1-4
	// > checking engine database and version
	// ****************************************************************************

	private static InitStatus initEngine(String majorstate, String minorstate) throws Exception
	{
		// Builds the engine, runs the create script on first-time configuration and the update
		// script when an update is required, and then judges success by isReady() on the final
		// engine object.
		InitStatus initstatus = null;

		// MAJOR STEP 1
		initmajorstate = majorstate;
		// MINOR STEP 4
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize and start engine.");

		initstatus = new InitStatus();

		final String systemid = gdConfig.getParameter("systemid", "system");
		log.info("startUp()...engineid: " + engineid);

		try {
			// A DACSessionException from here on is caught below and turned into an error status;
			// any other exception leaves the method and propagates out of initialize().
			DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
			dacengine = new DACWorkflowEngine(dacsession, engineid, DACCORDVERSION);

			// Init/Configure the engine if nessecary
			if (dacengine.isConfigurationRequired()) {

				log.info("startUp()...the engine is not configured. We will do it now.");

				// IMPORT engine files
				String importfilepath = resourcepath + "database/CREATE_workflowengine_camunda_v"+ WORKFLOWENGINEVERSION +".neo4j";
				// The presence of this marker file under the resource path selects the alternate
				// create script; the update branch below makes the same check for its script.
				if (new File(resourcepath + "netiqwe").exists()) {
					log.info("startUp()... file /res/netiqwe exists. Assuming this is a NetIQ WF Engine.");
					importfilepath = resourcepath + "database/CREATE_workflowengine_netiqwe_v"+ WORKFLOWENGINEVERSION +".neo4j";
				}

				// configuresuccess starts as true, so a missing script file still counts as
				// success and the configuration status is set to "ready".
				Boolean configuresuccess = true;
				if (Files.exists(Path.of(importfilepath))) {

		            Map<String, Object> mParameters = new HashMap<String, Object>();
					configuresuccess = dacengine.configure(mParameters, importfilepath);
				}

				// If SUCCESS. indicate engine database has been configured
				if (configuresuccess) {
					dacengine.setConfigurationstatus("ready");
				}

				// A fresh engine object is built here, and the type check and update check below
				// run against it.
				dacengine = new DACWorkflowEngine(dacsession, engineid, DACCORDVERSION);

				// Process import is scheduled only during first-time configuration and only for
				// this engine type. It runs once after 30 s on its own local timer, which is not
				// stored, so destroy() does not cancel it.
				if (dacengine.isTypeCamunda()) {

					// this will schedule process import after the gadget is initialized
					log.info("startUp()...the workflow engine is ready now. We will schedule the import of process definitions.");

					TimerTask processimportTask = new ProcessImportTask(systemid);

					Timer scheduledProcessImportTimer = new Timer();
					scheduledProcessImportTimer.schedule(processimportTask, 30000);
				}
			}

			// Update the engine if nessecary
			if (dacengine.isUpdateRequired()) {
				// Update script paths follow the create naming with an UPDATE prefix and the same
				// version suffix taken from WORKFLOWENGINEVERSION.
				log.info("startUp()...a update is required. We will do it now.");

		            Boolean configuresuccess = true;
		            String importfilepath = resourcepath + "database/UPDATE_workflowengine_camunda_v"+ WORKFLOWENGINEVERSION +".neo4j";
		            if (new File(resourcepath + "netiqwe").exists()) {
		            	log.info("startUp()... file /res/netiqwe exists. Assuming this is a NetIQ WF Engine.");
		                importfilepath = resourcepath + "database/UPDATE_workflowengine_netiqwe_v"+ WORKFLOWENGINEVERSION +".neo4j";
		            }

					if (Files.exists(Path.of(importfilepath))) {

			            Map<String, Object> mParameters = new HashMap<String, Object>();
						configuresuccess = dacengine.configure(mParameters, importfilepath);

						// A failed update marks the error and throws a plain Exception; the catch
						// below does not handle it, so it propagates out of initialize().
						if (!configuresuccess) {
							initstatus.setError();
							throw new Exception("Error executing Neo4j file: " + importfilepath);
						}
					}

					// If SUCCESS. indicate engine database has been configured with this version
					if (configuresuccess) {
						log.info("startUp()...we will update database version.");
						dacengine.setVersion(DACCORDVERSION);
					}

					dacengine = new DACWorkflowEngine(dacsession, engineid, DACCORDVERSION);
			}

			// The ready state of the last engine object built decides the result of the step,
			// whichever branches ran before.
			if (!dacengine.isReady()) {
				initstatus.setError();
			}

		} catch (DACSessionException e) {
			// A session failure marks the step as failed instead of aborting startup with an
			// exception.
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			initstatus.setError();
		}

		// ****************************************************************************
		// Print information to logfile
		// ****************************************************************************

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}


	public static Long getFreeMemory() {
		// Memory the JVM could still use is its maximum heap minus the heap already reserved, plus
		// the free part of that reserved heap. With max 1024 MB, total 256 MB and free 56 MB, the
		// result is 1024 - 256 + 56 = 824 MB.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}


	/* ##################################################################################################################
	 *
	 * CONFIGURE ENGINE
	 *
	 */

	public static String configureEngine() throws Exception {
		// Returns the action from the system gadget's reply, or null when the URL is unset, the
		// gadget is unreachable or the reply has no nodes.
		String action = null;

		// Try to connect to SYSTEM gadget and ask for configuration
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// When the configured URL equals this placeholder, the value is taken from the
		// DAC_SYSTEM_URL environment variable; if that variable is unset, the URL is null and the
		// error branch below is taken.
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) systemurl = System.getenv("DAC_SYSTEM_URL");

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {

			if (DACSystem.checkComponentStatus(systemurl)) {

				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to configure this component.");

				// These values describe this component to the system gadget; PROTOCOL, HOST, PORT
				// and PLATFORM come from the parent class.
				HashMap<String,String> configurationmap = new HashMap<String,String>();
				configurationmap.put("type", "workflowengine");
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
				configurationmap.put("id", gdConfig.getParameter("engineid", "engine"));
				configurationmap.put("name", "WorkflowEngine");
				configurationmap.put("version", DACCORDVERSION);
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);

				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("engineid", "engine"), configurationmap);

				if (xmlConfigurationinfo != null && xmlConfigurationinfo.hasNodes()) {

					action = xmlConfigurationinfo.getValue("action");
					// Registration overwrites every system and engine setting unconditionally,
					// saves the configuration and asks for a restart, so initialize() then reads
					// the new values.
					if (action != null && action.equalsIgnoreCase("registered")) {

						// System
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						gdConfig.setParameter("decryptionhash", decryptionhash, "base");
						String systemid = xmlConfigurationinfo.getValue("systemid");
						gdConfig.setParameter("systemid", systemid, "system");
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						gdConfig.setParameter("systemdbhost", systemdbhost, "system");
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						gdConfig.setParameter("systemdbport", systemdbport, "system");
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						gdConfig.setParameter("systemdbname", systemdbname, "system");
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						gdConfig.setParameter("systemdbuser", systemdbuser, "system");
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");

						// Workflow Engine
						XML xmlComponent = xmlConfigurationinfo.findNode("//workflowengine");
						// This engineid and the workpath below are locals that shadow the static
						// fields; the static engineid changes only when step 1-1 runs after the
						// restart.
						String engineid = xmlComponent.getValue("engineid");
						gdConfig.setParameter("engineid", engineid, "engine");
						String workpath = xmlComponent.getValue("workpath");
						gdConfig.setParameter("workpath", workpath, "engine");

						gdConfig.saveConfigXML();
						DACSystem.requestComponentRestart(systemurl, engineid, PROTOCOL, HOST, PORT, PATH);

					} else if ("updated".equalsIgnoreCase(action)) {

						// Only values that differ from the stored ones are written, and saving
						// plus a restart happen only when at least one value differed; for
						// example, a changed systemdbhost alone sets change and triggers both.
						Boolean change = false;

						// System
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						// decryptionhash is compared with the base-section parameter, read by the
						// one-argument getParameter.
						if (!decryptionhash.equals(gdConfig.getParameter("decryptionhash"))) {
							gdConfig.setParameter("decryptionhash", decryptionhash, "base");
							change = true;
						}
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if (!systemid.equals(gdConfig.getParameter("systemid", "system"))) {
							gdConfig.setParameter("systemid", systemid, "system");
							change = true;
						}
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						if (!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol", "system"))) {
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
							change = true;
						}
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if (!systemdbhost.equals(gdConfig.getParameter("systemdbhost", "system"))) {
							gdConfig.setParameter("systemdbhost", systemdbhost, "system");
							change = true;
						}
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if (!systemdbport.equals(gdConfig.getParameter("systemdbport", "system"))) {
							gdConfig.setParameter("systemdbport", systemdbport, "system");
							change = true;
						}
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						if (!systemdbname.equals(gdConfig.getParameter("systemdbname", "system"))) {
							gdConfig.setParameter("systemdbname", systemdbname, "system");
							change = true;
						}
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						if (!systemdbuser.equals(gdConfig.getParameter("systemdbuser", "system"))) {
							gdConfig.setParameter("systemdbuser", systemdbuser, "system");
							change = true;
						}
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// The received password is compared not with the stored value directly but
						// with the stored value encrypted using the received decryptionhash.
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword", "system"), decryptionhash);
						if (!systemdbpassword.equals(tempw)) {
							gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");
							change = true;
						}

						// Workflow-Engine
						XML xmlComponent = xmlConfigurationinfo.findNode("//workflowengine");
						// In this branch only engineid is compared; workpath is not read.
						String engineid = xmlComponent.getValue("engineid");
						if (!engineid.equals(gdConfig.getParameter("engineid", "engine"))) {
							gdConfig.setParameter("engineid", engineid, "engine");
							change = true;
						}

						if (change) {
							gdConfig.saveConfigXML();
							DACSystem.requestComponentRestart(systemurl, engineid, PROTOCOL, HOST, PORT, PATH);
						}

					} else if ("found".equalsIgnoreCase(action)) {

						// A "found" reply updates only the engineid before saving and requesting a
						// restart.
						XML xmlComponent = xmlConfigurationinfo.findNode("//workflowengine");
						String engineid = xmlComponent.getValue("engineid");
						gdConfig.setParameter("engineid", engineid, "engine");

						gdConfig.saveConfigXML();
						DACSystem.requestComponentRestart(systemurl, engineid, PROTOCOL, HOST, PORT, PATH);
					}

					log.debug("configure()...configuration action: " + action);
				}

			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}

		} else {
			log.error("configure()...url of the system gadget not set.");
		}

		return action;
	}


	/**
	 * Returns false when the URL is unset or the system gadget is unreachable; otherwise it
	 * returns the result of the restart request.
	 */
	public static Boolean restartEngine() throws Exception {
		Boolean success = false;

		// Try to connect to SYSTEM gadget and ask for a restart
		String systemurl = gdConfig.getParameter("systemurl", "system");
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) systemurl = System.getenv("DAC_SYSTEM_URL");

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {

			if (DACSystem.checkComponentStatus(systemurl)) {

				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to RESTART this component.");

				// Uses the static engineid, which is set only after step 1-1 has succeeded; before
				// that it is null.
				success = DACSystem.requestComponentRestart(systemurl, engineid, PROTOCOL, HOST, PORT, PATH);

			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}

		} else {
			log.error("configure()...url of the system gadget not set.");
		}

		return success;
	}

}
