/*
 * Runs the lifecycle of the persons gadget. prepare sets its identity, and configure asks the
 * system gadget to register the component or to send it a changed configuration. initialize then
 * runs numbered steps in a fixed order: parameters, system DB connection, dependency check,
 * integration package import or update, export engine, and event streams. Each step writes its
 * number into initmajorstate and initminorstate and returns an InitStatus, and a step runs only if
 * the one before it had no error. All methods share static state: the connection, system id,
 * resource path, export engine, retry timer and event engine cache. destroy releases that state.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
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
 * Its static methods use inherited static members such as log, gdConfig, gdSecurity, seperator and
 * the PROTOCOL, HOST, PORT, PATH and PLATFORM values, so every helper here is static and works on
 * class-level state rather than on the instance.
 */
public class Persons extends Gadget {

	private static final long serialVersionUID = 1L;
	/**
	 * Each init step overwrites these with its own number, such as "1" and "3" for
	 * checkDependencies. They become "SUCCESS" only after initialize completes, so after a thrown
	 * exception they still name the step that failed.
	 */
	public static String initmajorstate = "0";
	public static String initminorstate = "0";
	/**
	 * Set by initSystemDB to a message key: the success key, or the connection's status message
	 * when the connection has an error.
	 */
	public static String initmessage = null;
	/**
	 * Passed as the first argument of every new DACConnection built in initSystemDB.
	 */
	public static final String DACCORDVERSION = "223";
	/**
	 * Used both as the target version of the integration package and as the suffix of every import
	 * file name. With "223", the file is CREATE_persons_integrationpackage_v223.neo4j.
	 */
	public static final String INTEGRATIONPACKAGEVERSION = "223";
	/**
	 * Sent as requiredid in the configuration request, and used as the package id when
	 * initEventStreams reads the topics to consume.
	 */
	public static final String INTEGRATIONPACKAGEID = "1";
	public static String workpath; // defines the work path...sometimes needed
	public static String logpath; // defines the log path...sometimes needed
	/**
	 * Assigned in initialize as the configured resource path plus "res" and a separator. Every
	 * import file path and the policy package directory are built on top of it, so initialize must
	 * run before the init steps.
	 */
	public static String resourcepath; // the path to the resources of the component
	/**
	 * A single timer shared by the registration retry and the delayed restart. It is cancelled
	 * before a new schedule and in destroy, so at most one of the two tasks is pending.
	 */
	public static Timer scheduledConfigurationTimer = null;
	/**
	 * Filled from the "systemid" parameter by initParameters. Later steps use it to look up
	 * component ids and to build DACSystem and DACSession objects.
	 */
	public static String dacsystemid = null;
	/**
	 * Reused by later initialize runs while isReady() holds, and rebuilt otherwise. Consumer tasks
	 * also receive it through setData.
	 */
	public static DACConnection dacconnection = null;
	public static ExportEngine exportengine = null;
	/**
	 * Cache of event engines keyed by engine id. getEventEngine fills it, and destroy empties it
	 * after destroying each entry.
	 */
	public static HashMap<String, DACEventEngine> hmEventEngines = new HashMap<>();


	/**
	 * Sets the identity values. PATH is sent to the system gadget both in configuration requests
	 * and in restart requests.
	 */
	public void prepare() {
		PROJECTNAME = "daccord-persons-gadget";
		VERSION = "2.2.3";
		NAME = "persons";
		DESCRIPTION = "the daccord persons gadget";
		PATH = "persons";
	}

	/**
	 * Delegates to configureIntegrationpackage and drops the returned action. A registration or
	 * change answer from the system leads to a restart request, not to a re-run here.
	 */
	public void configure() throws Exception {
		log.info("configure()...[running]");
		configureIntegrationpackage();
	}

	/**
	 * Runs the init steps in order, and any error stops the chain. A missing registration
	 * schedules a repeating retry, and unresolved dependencies schedule a one-shot restart. In
	 * both cases the method still ends by throwing an exception that carries the status message.
	 */
	public void initialize() throws Exception {
		log.info("initialize()...[running]");

		/*
		 * Prepare Log4J
		 */
		
		log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"), gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"), gdConfig.getParameter("logfilebackupindexmax"), null);
		// Lowers the network, export, messaging, graphics and HTTP client libraries to WARN so
		// their debug output does not fill the gadget log file.
		Configurator.setLevel(LogManager.getLogger("io.netty").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(), "WARN");
		log.info(seperator);
		log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");

		// set the resource path
		String resourcepath = gdConfig.getResourcepath();
		// Guarantees exactly one trailing separator. With "/" as separator, a configured "base"
		// becomes "base/", and the static field then becomes "base/res/".
		if (!resourcepath.endsWith(File.separator)) {
			resourcepath = resourcepath + File.separator;
		}
        // The static field gets the res subfolder, while the local variable of the same name keeps
        // the configured path with only the trailing separator. Code later in this method that
        // uses resourcepath reads the local one.
        Persons.resourcepath = resourcepath + "res" + File.separator;
		log.info("startup()...resource path: " + Persons.resourcepath);

		String protectedresourcetime2live;
		protectedresourcetime2live = "10";
		if (protectedresourcetime2live != null)
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));
		String grantedauthorizationsTimetolive = "10";
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive
				+ " minutes valid. Afterwards we will refresh the authorizations.");

		// we prepare an empty export engine
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
		// An engine is created before any step runs, so exportengine has a value even when a later
		// step stops initialization. initExportEngine replaces it when step 1-5 is reached.
		exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");

		
		// Steps 1-1 and 1-2 need no other component. A failure here means the gadget is not yet
		// registered or cannot reach the system DB.
		InitStatus initstatus = initParameters("1", "1");
		if (!initstatus.isError()) {
			initstatus = initSystemDB("1", "2");
		}

		// Cancelling any earlier timer first keeps repeated initialize calls from stacking several
		// pending retries or restarts.
		if (scheduledConfigurationTimer != null) {
			scheduledConfigurationTimer.cancel();
		}
		if (initstatus.isError()) {
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");

			// if the configuration was not successfull we will periodically try to configure this component
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			scheduledConfigurationTimer = new Timer();
			// The first try comes after 30000 ms and then repeats every 30000 ms until the timer
			// is cancelled.
			scheduledConfigurationTimer.schedule(configurationTask, 30000, 30000);
		} else {

			// Runs only when parameters and the DB connection are fine, because it needs
			// dacconnection and dacsystemid.
			initstatus = checkDependencies("1", "3");
			if (initstatus.isError()) {
				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");

				// we restart this component after 10 seconds to check dependencies again.
				TimerTask restartTask = new RestartTask();
				scheduledConfigurationTimer = new Timer();
				// A one-shot schedule with no period, so the restart task fires once after 10000
				// ms. The error status stays set, so steps 1-4 to 1-6 are skipped.
				scheduledConfigurationTimer.schedule(restartTask, 10000);
			}

			// Each remaining step runs only if every earlier step returned no error, which keeps
			// steps 1-4, 1-5 and 1-6 in this order.
			if (!initstatus.isError())
				initstatus = initIntegrationpackage("1", "4");

			if (!initstatus.isError())
				initstatus = initExportEngine("1", "5");
			

			if (!initstatus.isError())
				initstatus = initEventStreams("1", "6");

		}

		// On success both state fields become "SUCCESS". On any error the exception carries the
		// status message, while a retry or restart timer scheduled above stays active.
		if (!initstatus.isError()) {
			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
		} else {
			throw new Exception(initstatus.getStatusmessage());
		}

	}

	
	@Override
	public void destroy() {
		log.info("destroy()...[running]");
		log.info("shutdown()...Stopping " + NAME + ".");

		// Cancelling and then nulling the timer leaves the next initialize with nothing to cancel.
		if (scheduledConfigurationTimer != null) {
			scheduledConfigurationTimer.cancel();
		}
		scheduledConfigurationTimer = null;

		if (dacconnection != null) {
			dacconnection.destroy();
		}
		dacconnection = null;

		
		if (exportengine != null)
			exportengine.destroy();
		exportengine = null;
		
		
		if (!hmEventEngines.isEmpty()) {
			// Each cached engine is destroyed under its id before the map is cleared below.
			hmEventEngines.forEach((id, daceventengine) -> {
				log.debug("shutdown()...destroying EventEngine with id: " + id);
				daceventengine.destroy();
			});
		}
		// The map is cleared, not set to null, so getEventEngine or a second destroy in the same
		// class lifetime still finds an empty map.
		hmEventEngines.clear();
		log.info("shutdown()..." + NAME + " successfully stopped.");

		log.info(seperator);
		log.info("shutdown()..." + NAME + " successfully stopped.");
		log.info(seperator);
		// Called last, so the inherited teardown runs after this gadget's own resources are
		// released.
		super.destroy();
	}


	/**
	 * Step 1-1 checks that integrationpackageid and systemid are present, with null and "" both
	 * counting as missing. systemid is checked only if the package id passed, so at most one error
	 * code is set. On success it stores systemid in dacsystemid.
	 */
	private static InitStatus initParameters(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of required configuration parameters.");
		InitStatus initstatus = new InitStatus();

		String integrationpackageid = gdConfig.getParameter("integrationpackageid", "integrationpackage");
		// equalsIgnoreCase("") matches only the empty string, so it acts as an emptiness test
		// after the null check.
		if (integrationpackageid != null && !integrationpackageid.equalsIgnoreCase("")) {
			log.info("startUp()...integrationpackageid: " + integrationpackageid);
		} else {
			log.error("startUp()...integrationpackageid MISSING!");
			log.error("startup()...integrationpackageid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_INTEGRATIONPACKAGEID_MISSING");
		}

		if (!initstatus.isError()) {
			String systemid = gdConfig.getParameter("systemid", "system");
			if (systemid != null && !systemid.equalsIgnoreCase("")) {
				log.info("startUp()...systemid: " + systemid);
				dacsystemid = systemid;
			} else {
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}

		// Every step ends with this same three-way log, choosing error, warning or success from
		// the status, followed by the step number such as "1-1".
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
	 * Step 1-2 reads the six connection parameters from the system section and keeps or rebuilds
	 * dacconnection. It turns the connection's status message into initmessage and, for the two
	 * known error keys, into an error status.
	 */
	private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to connect to system db.");
		InitStatus initstatus = new InitStatus();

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

		// The password is never logged; only the fact that a non-empty value was read.
		String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
		if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) {
			log.info("startUp()...systemdbpassword successfully read.");
		}

		// Reuses an existing connection that is still ready. A missing or not-ready connection is
		// replaced by one built from the parameters just read.
		if (dacconnection == null || !dacconnection.isReady()) {
			dacconnection = new DACConnection(DACCORDVERSION, systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);
		}

		if (!dacconnection.hasStatusError()) {
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));
		} else {
			if (dacconnection != null) dacconnection.destroy();
			initmessage = dacconnection.statusmessage();
			// Each known status key becomes the error code of the same name on the returned
			// status.
			switch (dacconnection.statusmessage()) {
			case "ERROR_SYSTEMDB_NOCONNECTION":
				log.error(DACMessages.text(dacconnection.statusmessage()));
				initstatus.setError("ERROR_SYSTEMDB_NOCONNECTION");
				break;

			case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
				log.error(DACMessages.text(dacconnection.statusmessage()));
				initstatus.setError("ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER");
				break;
			}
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
	 * Step 1-3 opens a session with the system session token and looks up four component ids by
	 * label in the system DB: EventEngine, PolicyEngine and ReportEngine under "engineid", and
	 * Portal under "portalid". It builds a client for each and sets an error for every one that is
	 * not ready.
	 */
	private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking dependencies to other components.");
		InitStatus initstatus = new InitStatus();

		String systemid = gdConfig.getParameter("systemid", "system");
		// systemid here is read from the same configuration entry that initParameters stored in
		// dacsystemid, so the session and the lookups refer to the same system.
		DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

		// check event engine
		String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "EventEngine", "engineid");
		DACEventEngine eventengine = new DACEventEngine(dacsession, eventengineid, null);

		// check policy engine
		String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
		DACPolicyEngine policyengine = new DACPolicyEngine(dacsession, policyengineid, null);

		// check report engine
		String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
		DACReportEngine reportengine = new DACReportEngine(dacsession, reportengineid, null);

		// check portal
		String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
		DACPortal portal = new DACPortal(dacsession, portalid, null);

		// All four readiness checks run even after an earlier one failed, so the log and the
		// status see every missing dependency.
		if (!eventengine.isReady()) {
			initstatus.setError("ERROR_EVENTENGINE_NOTREADY");
		}

		if (!policyengine.isReady()) {
			initstatus.setError("ERROR_POLICYENGINE_NOTREADY");
		}

		if (!reportengine.isReady()) {
			initstatus.setError("ERROR_REPORTENGINE_NOTREADY");
		}

		if (!portal.isReady()) {
			initstatus.setError("ERROR_PORTAL_NOTREADY");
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
	 * Step 1-4 brings integration package "1" to the expected version in two phases: a first-time
	 * configuration when required, then an update when required, then a readiness check. Each
	 * phase applies up to five .neo4j files in this order: package, indexes, portal integration,
	 * policy packages, report packages. A missing file is skipped. A failed file throws a plain
	 * Exception that the DACSessionException handler below does not catch, so it propagates out of
	 * initialize.
	 */
	private static InitStatus initIntegrationpackage(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of integrationpackage, it's configuration and version.");
		InitStatus initstatus = new InitStatus();

		String systemid = gdConfig.getParameter("systemid", "system");

		String integrationpackageid = "1";
		log.info("startUp()...integrationpackageid: " + integrationpackageid);

		try {
			DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
			// The object reports whether configuration or update is needed for version
			// INTEGRATIONPACKAGEVERSION. It is rebuilt after each phase so the next check sees the
			// stored state.
			DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession, integrationpackageid, INTEGRATIONPACKAGEVERSION);
			if (dacip.isConfigurationRequired()) {
				log.info("startUp()...the integrationpackage is not configured. We will do it now.");
				
				// With resourcepath "base/res/", this is
				// base/res/database/CREATE_persons_integrationpackage_v223.neo4j.
				String importfilepath = resourcepath + "database/CREATE_persons_integrationpackage_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				// Starts as true, so a phase whose files are all absent still marks the package
				// ready below.
				Boolean configuresuccess = true;
				if (Files.exists(Path.of(importfilepath))) {					
					// The base package and index files get an empty parameter map. The later files
					// receive the id of the component they integrate with.
					Map<String,Object> mParameters = new HashMap<>();
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				} 

				importfilepath = resourcepath + "database" + File.separator + "CREATE_persons_indexes_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";				
				if (Files.exists(Path.of(importfilepath))) {					
					log.info("startUp()...we will create indexes.");
					Map<String,Object> mParameters = new HashMap<>();				
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				} 

				// Pauses five seconds after the package and index files and before the portal
				// integration is applied.
				Thread.sleep(5000);
				
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
				log.info("startUp()...we will integrate this package into portal with id: " + portalid);
				importfilepath = resourcepath + "database/CREATE_persons_portalintegration_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
								
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters2 = new HashMap<>();
					// The portal id found by label is handed to the import file as parameter
					// "portalid".
					mParameters2.put("portalid", portalid);
					configuresuccess = dacip.configure(mParameters2, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession, portalid, null);					
					// After the portal integration file runs, the portal's protected resources are
					// refreshed so the package appears there.
					portal.refreshProtectedRessources();
				} 

				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");								
				// The policy package id is fixed as "1p0". It is scheduled only after the policy
				// package file imported successfully.
				String policypackageid =  "1p0";
				log.info("startUp()...we will import and schedule the default policypackage with id " + policypackageid + " in policyengine: " + policyengineid);
				importfilepath = resourcepath + "database/CREATE_persons_policypackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";				
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters3 = new HashMap<>();
					mParameters3.put("policyengineid", policyengineid);
					configuresuccess = dacip.configure(mParameters3, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					log.info("startUp()...successfully imported the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, policyengineid, null);							
					// Scheduling is skipped without error when the policy engine client reports a
					// status error.
					if (!dacpolicyengine.hasStatusError()) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}
				} 

				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");								
				String reportpackageid =  "1r0";
				log.info("startUp()...we will import and schedule the default reportpackage with id " + reportpackageid + " in reportengine: " + reportengineid);
				importfilepath = resourcepath + "database/CREATE_persons_reportpackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters4 = new HashMap<>();
					mParameters4.put("reportengineid", reportengineid);
					configuresuccess = dacip.configure(mParameters4, importfilepath);
					// Here a failed report package import throws like the other files, while in
					// the update phase below it is only logged.
					if (configuresuccess) {
						log.info("startUp()...successfully imported the reportpackage. Scheduling them now!");
						DACReportEngine dacreportengine = new DACReportEngine(dacsession, reportengineid, null);
						if (!dacreportengine.hasStatusError()) {
							dacreportengine.scheduleReportpackage(reportpackageid);							
						}
					} else if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				} 

				// Every failure above throws, so reaching this line means each present file
				// succeeded. The status is set to "ready", and the package is then reloaded.
				if (configuresuccess) dacip.setConfigurationstatus("ready");
				dacip = new DACIntegrationpackage(dacsession, integrationpackageid, INTEGRATIONPACKAGEVERSION);
			}

			// Runs after a fresh configuration as well, because the reloaded package is asked
			// again. Mirrors the create phase with the UPDATE_ files and the same parameters,
			// pause and scheduling.
			if (dacip.isUpdateRequired()) {
				log.info("startUp()...a integrationpackage update is required. We will do it now.");

				log.info("startUp()...we will update database.");
				String importfilepath = resourcepath + "database/UPDATE_persons_integrationpackage_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				Boolean configuresuccess = true;
				if (Files.exists(Path.of(importfilepath))) {					
					Map<String,Object> mParameters = new HashMap<>();
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				} 

				log.info("startUp()...we will update indexes.");
				importfilepath = resourcepath + "database" + File.separator + "UPDATE_persons_indexes_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				
				if (Files.exists(Path.of(importfilepath))) {					
					Map<String,Object> mParameters = new HashMap<>();				
					configuresuccess = dacip.configure(mParameters, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
				} 

				Thread.sleep(5000);
				
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
				importfilepath = resourcepath + "database/UPDATE_persons_portalintegration_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters2 = new HashMap<>();
					mParameters2.put("portalid", portalid);
					configuresuccess = dacip.configure(mParameters2, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
	
					}
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
					DACPortal portal = new DACPortal(dacsession, portalid, null);					
					portal.refreshProtectedRessources();

				} 

				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");								

				String policypackageid =  "1p0";
				log.info("startUp()...we will update and schedule the default policypackage with id " + policypackageid + " in policyengine: " + policyengineid);
				importfilepath = resourcepath + "database/UPDATE_persons_policypackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters3 = new HashMap<>();
					mParameters3.put("policyengineid", policyengineid);
					configuresuccess = dacip.configure(mParameters3, importfilepath);
					if (!configuresuccess) {
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: " + importfilepath);
					}
					log.info("startUp()...successfully updated the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, policyengineid, null);							
					if (!dacpolicyengine.hasStatusError()) {
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}
				} 

				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");								
				String reportpackageid =  "1r0";
				log.info("startUp()...we will update and schedule the default reportpackage with id " + reportpackageid + " in reportengine: " + reportengineid);
				importfilepath = resourcepath + "database/UPDATE_persons_reportpackages_v" + INTEGRATIONPACKAGEVERSION + ".neo4j";
				if(Files.exists(Path.of(importfilepath))) {
					Map<String,Object> mParameters4 = new HashMap<>();
					mParameters4.put("reportengineid", reportengineid);
					configuresuccess = dacip.configure(mParameters4, importfilepath);
					if (configuresuccess) {
						log.info("startUp()...successfully updated the reportpackage. Scheduling them now!");
						DACReportEngine dacreportengine = new DACReportEngine(dacsession, reportengineid, null);
						if (!dacreportengine.hasStatusError()) {
							dacreportengine.scheduleReportpackage(reportpackageid);							
						}
					} else {
						// Unlike the other files, a failed report package update does not throw.
						// configuresuccess stays false, so neither the new version nor the ready
						// status is written below.
						log.error("startUp()...ERROR updating default reportpackage.");
					}
				} 

				if (configuresuccess) {
					log.info("startUp()...we will update database version.");
					// The stored version is raised to INTEGRATIONPACKAGEVERSION only when the last
					// applied file succeeded.
					dacip.setVersion(INTEGRATIONPACKAGEVERSION);
				}
				if (configuresuccess) dacip.setConfigurationstatus("ready");
				dacip = new DACIntegrationpackage(dacsession, integrationpackageid, INTEGRATIONPACKAGEVERSION);
			}

			// The final gate for step 1-4: a package that is not ready after both phases fails the
			// step.
			if (!dacip.isReady()) {
				initstatus.setError();
			}

		} catch (DACSessionException e) {
			// A session that cannot be opened, for example before the system has configured this
			// component, is treated as a step error rather than a thrown exception.
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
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
	 * Works with the policy package of category "person" and type "count". When none exists, it
	 * creates the package from the policypackages_count directory under resourcepath and imports
	 * that directory's policies into the policy engine. The engine id and the new package id are
	 * passed as parameters.
	 */
	private static InitStatus initPolicypackage(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of standard policypackage and version.");
		InitStatus initstatus = new InitStatus();

		String systemid = gdConfig.getParameter("systemid", "system");

		try {
			DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

			String category = "person";
			String type = "count";
			String name = "count";
			// With resourcepath "base/res/", the directory is base/res/policypackages_count/.
			String importdirectory = resourcepath + "policypackages_count/";

			DACAction action = new DACAction(dacsession);
			XML xml = action.getPolicypackage(null, category, null, type, "1");
			// A null result or one without nodes both count as "no package yet" and lead to
			// creation.
			if (xml == null || !xml.hasNodes()) {				
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");				
				DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, policyengineid, null);
				// Creation and import are skipped when the policy engine client has a status
				// error.
				if (!dacpolicyengine.hasStatusError()) {
					log.info("...creating new policypackage with category: " + category + " and type: " + type);
					XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);
					log.info("...created policypackage: " + xmlPolicypackage);
					String policypackageid = xmlPolicypackage.getValue("policypackageid");
					log.info("...created policypackageid: " + policypackageid);
					Map<String,Object> mParameters = new HashMap<>();
					mParameters.put("policyengineid", policyengineid);
					mParameters.put("policypackageid", policypackageid);
					XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);
					log.info("...created Policies: " + xmlPolicies);
				}
			} else {
				String packagename = xml.findNode("name").getText();
				String packagecat = xml.findNode("category").getText();
				String packageversion = xml.findNode("version").getText();
				XML definitionxml = action.getPolicypackageDefinition(importdirectory, packagecat, packagename);
				if (definitionxml != null && definitionxml.hasNodes()) {
					String newversion = definitionxml.getValue("version");
					if (!newversion.equalsIgnoreCase(packageversion)) {
						// version needs to be updated
					}
				}
			}
		} catch (DACSessionException e) {
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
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
	 * Step 1-5 replaces the provisional export engine with one rooted at resourcepath plus the
	 * exportresourcepath parameter from the integrationpackage section. A null or empty value is
	 * an error.
	 */
	private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize export engine.");
		InitStatus initstatus = new InitStatus();

		
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "integrationpackage");
		if (exportresourcepath != null && !exportresourcepath.equalsIgnoreCase("")) {
			log.info("startUp()...exportresourcepath: " + exportresourcepath);	
			// With resourcepath "base/res/" and a parameter value "exp", the engine root is
			// base/res/exp.
			exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");
		} else {
			log.error("startUp()...exportresourcepath MISSING!");
			log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");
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
	 * Step 1-6 reads the topics to consume from the integration package and attaches a consumer
	 * task to the event engine named for each topic. No branch here sets an error or warning, so
	 * problems are only logged and this step does not stop initialization.
	 */
	private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception {

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize event engine and event streams.");
		InitStatus initstatus = new InitStatus();

		DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);
		// When the system object reports a status error, no topics are read and the step ends as
		// success.
		if (!dacsystem.hasStatusError()) {

			try {
				DACSession dacsession = new DACSession(dacconnection, dacsystemid, gdConfig.getParameter("systemsessiontoken", "system"));
				DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, INTEGRATIONPACKAGEVERSION);
				XML xmlTopics = dacip.getTopicsToConsume();
				if (xmlTopics != null && xmlTopics.hasNodes()) {
					// Each topic element supplies four values: topic, groupid, class and engineid.
					// A not-ready engine skips that topic without error.
					xmlTopics.getElementStream().forEach(element -> {
						XML xmlTopic = new XML(element);
						String topic = xmlTopic.getValue("topic");  // the name of the topic we defined in the integrationpackage to consume
						String groupid = xmlTopic.getValue("groupid"); // the name of the kafka consumergroup we defined in the integrationpackage to consume
						String javaclass = xmlTopic.getValue("class");  // the class we defined in the integrationpackage to handle messages in this topic
						String engineid = xmlTopic.getValue("engineid");  // the id of the event engine we defined in the integrationpackage to use
						DACEventEngine eventengine = getEventEngine(dacsession, engineid);
						log.info("startup()...checking status of the eventengine with id: " + engineid);
						if (eventengine.isReady()) {							
							log.info("startUp()...adding listener to topic.");
							KafkaConsumerTask thistask = null;
							try {
								// The class named in the package is loaded by reflection. It must
								// be a KafkaConsumerTask with a public no-argument constructor, or
								// the cast or constructor lookup fails.
								Class<?> cls = Class.forName(javaclass);									
								thistask = (KafkaConsumerTask) cls.getConstructor().newInstance();
								// The task receives the shared connection, session and system id
								// through setData before it is registered, so its message handling
								// can reach the system DB.
								thistask.setData("dacconnection", dacconnection);
								thistask.setData("dacsession", dacsession);								
								thistask.setData("dacsystemid", dacsystemid);								
								eventengine.addTopicListener(topic, thistask, groupid);								
								// Listening is started after each added listener, not once after
								// the loop.
								eventengine.startListeningAll();	
							} catch (Exception e) {
								// A failure for one topic is logged and the forEach continues with
								// the next topic.
								log.error(javaclass + "()...error initiating class", e);
							}
						}
					});
				} else {
					log.info("startUp()...there are no topics to listen to.");
				}

			} catch (DACSessionException e) {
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


	/*
	 * It looks like the {@link Runtime}.{@link Runtime#freeMemory() freeMemory()}
	 * method only returns an approximation on the free memory that can be allocated
	 * for new objects.
	 * This approximation is basically the difference between the <i>default heap
	 * size that can be expanded if needed</i> and the <i>currently allocated
	 * Memory</i>.
	 * The memory that can still be allocated up to the maximum heap size is
	 * calculated as follows.
	 */
	public static Long getFreeMemory() {
		// Example with 1024 MB maximum, 256 MB total and 100 MB free: 1024 - 256 + 100 = 868 MB
		// can still be allocated.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}


	/*
	 * This function fetches the event engine object with the given id. It checks, if this object is still stored in the hmEventEngines list and 
	 * if yes it just returns this one. If not, it establishes the event engine and returns it. Only an event engine that is ready
	 * is added to the list hmEventEngines.
	 */
	public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid) {
		// A cached engine is returned as is. A new engine that is not ready is still returned but
		// not cached, so the next call for that id builds a fresh one.
		DACEventEngine engine = hmEventEngines.get(eventengineid);
		if (engine == null) {
			engine = new DACEventEngine(dacsession, eventengineid, null);
			if (engine.isReady()) {
				hmEventEngines.put(eventengineid, engine);
			}
		}
		return engine;
	}


	/**
	 * Asks the system gadget to register this component or to confirm its configuration. It
	 * returns the action from the answer ("registered", "updated", "found" or another value), or
	 * null when the URL is unset, the system is unreachable or the answer is empty. Answers that
	 * change the local configuration save it and request a restart of this component.
	 */
	public static String configureIntegrationpackage() throws Exception {

		String action = null;

		// we first get the configuration parameter from the gadget.config file
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// The literal placeholder, compared ignoring case, is replaced by the DAC_SYSTEM_URL
		// environment variable. If that variable is unset, systemurl becomes null and the "not
		// set" branch logs an error.
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {
			if (DACSystem.checkComponentStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to configure this component.");
				// The request describes this component: the type, the current hash and log level,
				// its configured id, the required id INTEGRATIONPACKAGEID, the name, the version,
				// and the address values protocol, host, port, path and platform.
				HashMap<String,String> configurationmap = new HashMap<>();
				configurationmap.put("type", "integrationpackage");
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash")); 
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel")); 
				configurationmap.put("id", gdConfig.getParameter("integrationpackageid", "integrationpackage"));
				configurationmap.put("requiredid", INTEGRATIONPACKAGEID);
				configurationmap.put("name", "Persons");
				configurationmap.put("version", INTEGRATIONPACKAGEVERSION);
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);

				// we send the configuration xml to the system to be configured
				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("integrationpackageid", "integrationpackage"), configurationmap);

				if (xmlConfigurationinfo != null && xmlConfigurationinfo.hasNodes()) {

					action = xmlConfigurationinfo.getValue("action");

					// A new registration overwrites every connection value and the package id
					// without comparing them, saves the file, and asks the system to restart the
					// component so initialize runs with the new values.
					if (action != null && action.equalsIgnoreCase("registered")) {
						// the system has sent us the complete configuration after registration
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						// The hash goes into the "base" section, which is where the one-argument
						// getParameter("decryptionhash") reads it.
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

						// The package id comes from the integrationpackage node of the answer, not
						// from the top-level values.
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");						
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");

						gdConfig.saveConfigXML();

						// we will send the system a restart
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);

					} else if ("updated".equalsIgnoreCase(action)) {
						// the system has sent us the NEW configuration to update our gadget.config file
						Boolean change = false;

						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						if (!decryptionhash.equals(gdConfig.getParameter("decryptionhash"))) {
							gdConfig.setParameter("decryptionhash", decryptionhash, "base"); change = true;
						}

						String systemid = xmlConfigurationinfo.getValue("systemid");
						if (!systemid.equals(gdConfig.getParameter("systemid", "system"))) {
							gdConfig.setParameter("systemid", systemid, "system"); change = true;
						}
						
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");				
						if (!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol", "system"))) {
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system"); change = true;
						}

						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if (!systemdbhost.equals(gdConfig.getParameter("systemdbhost", "system"))) {
							gdConfig.setParameter("systemdbhost", systemdbhost, "system"); change = true;
						}

						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if (!systemdbport.equals(gdConfig.getParameter("systemdbport", "system"))) {
							gdConfig.setParameter("systemdbport", systemdbport, "system"); change = true;
						}

						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");				
						if (!systemdbname.equals(gdConfig.getParameter("systemdbname", "system"))) {
							gdConfig.setParameter("systemdbname", systemdbname, "system"); change = true;
						}

						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");				
						if (!systemdbuser.equals(gdConfig.getParameter("systemdbuser", "system"))) {
							gdConfig.setParameter("systemdbuser", systemdbuser, "system"); change = true;
						}

						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// The received password is compared with the locally read password run
						// through Encryption.encrypt with the received hash, so both sides are in
						// encrypted form.
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword", "system"), decryptionhash);
						if (!systemdbpassword.equals(tempw)) {
							gdConfig.setParameter("systemdbpassword", systemdbpassword, "system"); change = true;
						}

						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");						
						if (!integrationpackageid.equals(gdConfig.getParameter("integrationpackageid", "integrationpackage"))) {
							gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");
							change = true;
						}

						if (change) {
							gdConfig.saveConfigXML();
							// we will send the system a restart
							DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
						}

					} else if ("found".equalsIgnoreCase(action)) {
						// we store the integrationpackageid sent by the system
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");						
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");
						gdConfig.saveConfigXML();

						// we will send the system a restart
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					}
					// Logs the whole answer at debug level whenever it had nodes, whatever the
					// action was.
					log.debug("configure()...xmlConfigurationinfo: " + xmlConfigurationinfo.toFormatedString());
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
	 * Resolves the system URL as configureIntegrationpackage does, then asks the system to restart
	 * component "1" at this gadget's address. It returns the request's result, or false when the
	 * URL is unset or the system is unreachable.
	 */
	public static Boolean restartIntegrationpackage() throws Exception {

		Boolean success = false;

		// we first get the configuration parameter from the gadget.config file
		String systemurl = gdConfig.getParameter("systemurl", "system");
		if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) {
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}

		if (systemurl != null && !systemurl.equalsIgnoreCase("")) {
			if (DACSystem.checkComponentStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to RESTART this component.");
				// we will send the system a restart
				success = DACSystem.requestComponentRestart(systemurl, "1", PROTOCOL, HOST, PORT, PATH);

			} else {
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			log.error("configure()...url of the system gadget not set.");
		}
		return success;
	}

}
