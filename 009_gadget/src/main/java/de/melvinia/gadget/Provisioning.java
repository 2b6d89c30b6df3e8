/*
 * Starts, configures and stops a provisioning component built on the Gadget base class, keeping
 * its connections and engines in static fields shared by every method. configure asks a central
 * system component, reachable by URL, for this component's settings; it writes what comes back
 * into the local configuration, saves it and requests a restart. initialize runs numbered steps
 * 1-1 to 1-7 in a fixed order, and each step runs only if the earlier ones reported no error. If a
 * step fails, it schedules a retry or restart timer for steps 1-1 to 1-3 and then throws. destroy
 * cancels that timer and releases the connection and all engines.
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
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACMailHelper;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class Provisioning extends Gadget
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each init step writes its own numbers here, "1" and "1" to "7", before doing any work. After
	 * a failure they therefore name the failing step. They become "SUCCESS" only when every step
	 * has passed, and stay "0" before the first step runs.
	 */
	public static String initmajorstate = "0";
	public static String initminorstate = "0";
	/**
	 * Set only by initSystemDB, either to the success message key or to the connection's status
	 * message after a failed connect.
	 */
	public static String initmessage = null;

	/**
	 * Passed as the first argument when the system-db connection is built, and sent as "version"
	 * in the configuration request.
	 */
	public static final String DACCORDVERSION = "220";
	public static final String INTEGRATIONPACKAGEVERSION = "220";
	/**
	 * Fixed id used to load the integration package in steps 1-4 and 1-7, sent as "requiredid" and
	 * used for restart requests. The configured "integrationpackageid" parameter is a separate
	 * value that step 1-1 only checks for presence.
	 */
	public static final String INTEGRATIONPACKAGEID = "100";
	public static String workpath;
	public static String logpath;
	/**
	 * Set by initialize to the configured resource path plus "res" and a trailing separator, for
	 * example "/opt/gd" becomes "/opt/gd/res/". Later code appends sub-folder names to it
	 * directly.
	 */
	public static String resourcepath;
	/**
	 * Built in step 1-6, and only when both the mail and the provisioning-request folders exist.
	 */
	public static DACMailHelper mailhelper = null;
	
	/**
	 * Holds whichever retry or restart task initialize scheduled last. initialize cancels it
	 * before creating a new one, and destroy cancels and clears it.
	 */
	public static Timer scheduledConfigurationTimer = null;

	/**
	 * Filled from the "systemid" parameter in step 1-1. Later steps use it to look up component
	 * ids and to open sessions.
	 */
	public static String dacsystemid = null;
	/**
	 * Created in step 1-2 and kept while it reports ready, so a repeated initialize reuses it. It
	 * is also handed to consumer tasks and the mail helper.
	 */
	public static DACConnection dacconnection = null;
	public static String gadgetid = null;

	//Engines
	public static ExportEngine exportengine = null;
	/**
	 * Cache of event engines keyed by engine id. getEventEngine adds only engines that report
	 * ready, and destroy empties it.
	 */
	public static HashMap<String,DACEventEngine> hmEventEngines = new HashMap<>();

	/**
	 * Sets the identity fields read by the base class. PATH is also sent in configuration and
	 * restart requests to the system component.
	 */
	public void prepare()
	{
		PROJECTNAME = "daccord-provisioning-gadget";
		VERSION = "2.2.0";
		NAME = "provisioning";
		DESCRIPTION = "the daccord provisioning gadget";
		PATH = "provisioning";
	}

	/**
	 * The action string returned by configureIntegrationpackage is not used here; configure only
	 * triggers the exchange.
	 */
	@Override
	public void configure() throws Exception
	{
		log.info("configure()...[running]");

		//configure the integrationpackage
		configureIntegrationpackage();
	}

	@Override
	public void initialize() throws Exception
	{
		log.info("initialize()...[running]");

		// Replaces the logger with a file logger built from configuration parameters. The
		// "running" line above went to the previous logger; everything after this goes to the
		// file.
		log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"), gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"), gdConfig.getParameter("logfilebackupindexmax"), null);
		// Third-party library loggers are raised to WARN so their output does not flood the
		// component log.
		Configurator.setLevel(LogManager.getLogger("io.netty").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(), "WARN");
		Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(), "WARN");

		log.info(seperator);
		log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");

		//resourcefile path
		String resourcepath = gdConfig.getResourcepath();
		// Appending the separator when it is missing makes "res" a child folder rather than a
		// suffix of the last folder name.
		if(!resourcepath.endsWith(File.separator))
			resourcepath += File.separator;
		Provisioning.resourcepath = resourcepath + "res" + File.separator;
		log.info("startup()...resource path: " + Provisioning.resourcepath);

		//password protection protectedresources
		String protectedresourcetime2live = "10";
		// Protected resources and granted authorizations both receive a time-to-live of 10. The
		// log line below gives the unit for authorizations as minutes.
		if(protectedresourcetime2live != null)
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));

		//password protection grantedauthorizations
		String grantedauthorizationsTimetolive = "10";
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive + " minutes valid. Afterwards we will refresh the authorizations.");

		//first step parameters
		InitStatus initstatus = initParameters("1", "1");

		//second step db connection
		if(!initstatus.isError())
			initstatus = initSystemDB("1", "2");

		//cancel any previously scheduled timer
		if(scheduledConfigurationTimer != null)
			scheduledConfigurationTimer.cancel();

		//system still not available
		if(initstatus.isError())
		{
			// Reached when step 1-1 or 1-2 failed, meaning parameters are missing or the database
			// is unreachable. A ConfigurationTask runs first after 30 seconds and then every 30
			// seconds. initialize still throws below because the status stays in error.
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
			// The task is created with the action "REGISTER"; what the task does with it is
			// defined in its own class.
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			scheduledConfigurationTimer = new Timer();
			scheduledConfigurationTimer.schedule(configurationTask, 30000, 30000);
		}
		else		
		{
			//third step check dependencies
			initstatus = checkDependencies("1", "3");

			//restart integrationpackage, because dependencies are not ok
			if(initstatus.isError())
			{
				// On dependency failure a one-shot RestartTask fires after 10 seconds. Steps 1-4
				// to 1-7 are skipped because the status stays in error, and the method throws at
				// the end.
				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");
				TimerTask restartTask = new RestartTask();
				scheduledConfigurationTimer = new Timer();
				scheduledConfigurationTimer.schedule(restartTask, 10000);
			}

			//fourth step check integrationpackage
			if(!initstatus.isError())
				initstatus = initIntegrationpackage("1", "4");

			//fifth step initialize export engine
			if(!initstatus.isError())
				initstatus = initExportEngine("1", "5");

			//sixth step initialize mail engine
			if(!initstatus.isError())
				initstatus = initMailEngine("1", "6");

			//seven step initialize event streams engine
			if(!initstatus.isError())
				initstatus = initEventStreams("1", "7");
		}

		// For example, if step 1-5 fails with ERROR_EXPORTRESOURCEPATH_MISSING, the major and
		// minor state stay "1" and "5" and the thrown exception carries that status message.
		if(!initstatus.isError())
		{
			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
		}
		else
			throw new Exception(initstatus.getStatusmessage());
	}

	/**
	 * Cancels the timer first so no retry or restart fires while resources are released. Every
	 * reference is nulled afterwards, so the next initialize builds a new connection instead of
	 * reusing a destroyed one.
	 */
	@Override
	public void destroy()
	{
		log.info("destroy()...[running]");
		log.info("shutdown()...Stopping " + NAME + ".");

		//stop scheduled timer
		if(scheduledConfigurationTimer != null)
			scheduledConfigurationTimer.cancel();
		scheduledConfigurationTimer = null;

		//destroy dacconnection
		if(dacconnection != null)
			dacconnection.destroy();
		dacconnection = null;

		//destroy exportengine
		if(exportengine != null)
			exportengine.destroy();
		exportengine = null;

		//destroy all eventengines
		if(!hmEventEngines.isEmpty())
		{
			// Each cached engine is destroyed before the map is cleared, so a later getEventEngine
			// call creates fresh engines.
			hmEventEngines.forEach((id, daceventengine) -> {
				log.debug("shutdown()...destroying EventEngine with id: " + id);
				daceventengine.destroy();
			});
		}
		hmEventEngines.clear();

		log.info("shutdown()..." + NAME + " successfully stopped.");
		log.info(seperator);

		// The base class is torn down last, after this component's own resources are released.
		super.destroy();
	}

	/** 
	 * initializing the gadgets parameters which are required to establish a systemdb connection<br>
	 * major state: 1<br>
	 * minor state: 1<br>
	 * required configuration parameter:<br>
	 * 
	 * <li>integrationpackage / integrationpackageid</li>
	 * <li>system / systemid</li>
	 * @param majorstate
	 * @param minorstate
	 * @return
	 */
	private static InitStatus initParameters(String majorstate, String minorstate) throws Exception
	{
		// The step numbers are stored in shared state before any checks, so the summary log lines
		// and initialize's error report refer to this step.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " +  initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of required configuration parameters.");

		InitStatus initstatus = new InitStatus();

		//integrationpackageid
		String integrationpackageid = gdConfig.getParameter("integrationpackageid", "integrationpackage");
		// A null or empty id is treated as not configured yet, which is normal before the
		// component has been registered with the system.
		if(integrationpackageid != null && !integrationpackageid.equalsIgnoreCase(""))
			log.info("startUp()...integrationpackageid: " + integrationpackageid);
		else
		{
			log.error("startUp()...integrationpackageid MISSING!");
			log.error("startup()...integrationpackageid is NOT SET (yet). Please wait until the component is configured.");
			// Setting the error here skips the systemid check below, so only the first missing
			// parameter is reported.
			initstatus.setError("ERROR_INTEGRATIONPACKAGEID_MISSING");
		}

		//systemid
		if(!initstatus.isError())
		{
			String systemid = gdConfig.getParameter("systemid", "system");
			if(systemid != null && !systemid.equalsIgnoreCase(""))
			{
				log.info("startUp()...systemid: " + systemid);
				// Only assignment of dacsystemid in this class; every later step depends on it
				// being set here.
				dacsystemid = systemid;
			}
			else
			{
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}

		// Every step ends with the same summary: error is checked first, then warning, otherwise
		// success.
		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/** 
	 * initializing the dacsystemdb connection<br>
	 * major state: 1<br>
	 * minor state: 2<br>
	 * required configuration parameter:<br>
	 * 
	 * <li>system / systemdbprotocol</li>
	 * <li>system / systemdbhost</li>
	 * <li>system / systemdbport</li>
	 * <li>system / systemdbname</li>
	 * <li>system / systemdbuser</li>
	 * <li>system / systemdbpassword</li>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 */
	private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception
	{
		// Same step bookkeeping as in initParameters, here for step 1-2.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " +  initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to connect to system db.");

		InitStatus initstatus = new InitStatus();

		//systemdb protocol
		String systemdbprotocol = gdConfig.getParameter("systemdbprotocol", "system");
		log.info("startUp()...systemdbprotocol: " + systemdbprotocol);

		//systemdb host
		String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
		log.info("startUp()...systemdbhost: " + systemdbhost);

		//systemdb port
		String systemdbport = gdConfig.getParameter("systemdbport", "system");
		log.info("startUp()...systemdbport: " + systemdbport);

		//systemdb db name
		String systemdbname = gdConfig.getParameter("systemdbname", "system");
		log.info("startUp()...systemdbname: " + systemdbname);

		//systemdb user
		String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
		log.info("startUp()...systemdbuser: " + systemdbuser);

		//systemdb password
		String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
		// The password itself is never logged; only a note that it was read is written.
		if(systemdbpassword != null && !systemdbpassword.equalsIgnoreCase(""))
			log.info("startUp()...systemdbpassword successfully read.");
		
		//create dac connection
		if(dacconnection == null || !dacconnection.isReady())
			dacconnection = new DACConnection(DACCORDVERSION, systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);
		if(!dacconnection.hasStatusError())
		{
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));
		}
		else
		{
			//destroy dac connection
			if(dacconnection != null)
				dacconnection.destroy();
			// The connection's status message becomes initmessage, and the switch below maps known
			// messages to step errors.
			initmessage = dacconnection.statusmessage();

			// The known failures are "no connection" and "missing parameter"; each is logged
			// through the message catalogue and becomes the step's error code.
			switch(dacconnection.statusmessage())
			{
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

		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/** 
	 * Checking dependencies to other components<br>
	 * major state: 1<br>
	 * minor state: 3<br>
	 * dependencies:<br>
	 * 
	 * <li>eventengine</li>
	 * <li>policyengine</li>
	 * <li>reportengine</li>
	 * <li>portal</li>
	 * <li>integrationpackage 1</li>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 * @throws Exception 
	 */
	private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception
	{
		// Step 1-3 checks that the other components this one needs report ready.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking dependencies to other components.");

		InitStatus initstatus = new InitStatus();

		// Opens a session with the configured systemid and the session token from the "system"
		// section. Component ids are then looked up by label in the system database.
		String systemid = gdConfig.getParameter("systemid", "system");
		DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
		String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "EventEngine", "engineid");
		DACEventEngine eventengine = new DACEventEngine(dacsession, eventengineid);
		String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
		DACPolicyEngine policyengine = new DACPolicyEngine(dacsession, policyengineid);
		String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
		DACReportEngine reportengine = new DACReportEngine(dacsession, reportengineid);
		// Integration package "1" is a fixed dependency, checked like the engines and the portal.
		DACIntegrationpackage dacippersons = new DACIntegrationpackage(dacsession, "1");
		String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
		DACPortal portal = new DACPortal(dacsession, portalid);

		// All five checks run even after one fails, so every not-ready component gets its setError
		// call.
		if(!eventengine.isReady())
			initstatus.setError("ERROR_EVENTENGINE_NOTREADY");
		if(!policyengine.isReady())
			initstatus.setError("ERROR_POLICYENGINE_NOTREADY");
		if(!reportengine.isReady())
			initstatus.setError("ERROR_REPORTENGINE_NOTREADY");
		if(!portal.isReady())
			initstatus.setError("ERROR_PORTAL_NOTREADY");
		if(!dacippersons.isReady())
			initstatus.setError("ERROR_IPPERSONS_NOTREADY");

		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/**
	 * checking the integrationpackage and configuring it if required<br>
	 * major state: 1<br>
	 * minor state: 4<br>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 * @throws Exception 
	 */
	private static InitStatus initIntegrationpackage(String majorstate, String minorstate) throws Exception
	{
		// Step 1-4 configures the integration package on first start and then confirms that it is
		// ready.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of integrationpackage, it's configuration and version.");

		InitStatus initstatus = new InitStatus();
		DACIntegrationpackage dacip = null;
		String systemid = gdConfig.getParameter("systemid", "system");

		log.info("startUp()...integrationpackageid: " + INTEGRATIONPACKAGEID);

		try
		{
			// Opening the session can throw DACSessionException, which the catch below turns into
			// a step error.
			DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
			dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID);

			//Check if ip is not configured
			if(dacip.isConfigurationRequired())
			{
				String importfilepath = null;
				Boolean configuresuccess = null;			
				log.info("startUp()...the integrationpackage is not configured. We will do it now.");
	
				//post gadget configuration (Create node, Constraints ...)
				importfilepath = resourcepath + "database/CREATE_provisioning_integrationpackage_v220.neo4j";
				Map<String, Object> mParameters = new HashMap<>();
				configuresuccess = dacip.configure(mParameters, importfilepath);
				
				//post gadget configuration (Create Indexes ...)
				log.info("startUp()...we will create indexes.");
				importfilepath = resourcepath + "database" + File.separator + "CREATE_provisioning_indexes_v220.neo4j";
				// The import call comes before the && so it always runs. The combined result is
				// false if any base import failed, for example true, false, true gives false.
				configuresuccess = dacip.configure(mParameters, importfilepath) && configuresuccess;

				// Blocks the initialize thread for 5 seconds before the portal integration import.
				Thread.sleep(5000);
	
				//connect to portal
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "Portal", "portalid");
				importfilepath = resourcepath + "database/CREATE_provisioning_portalintegration_v220.neo4j";
				Map<String, Object> mParameters2 = new HashMap<>();
				mParameters2.put("portalid", portalid);
				configuresuccess = dacip.configure(mParameters2, importfilepath) && configuresuccess;
				// Snapshot of the three base imports, taken because configuresuccess is reused for
				// the package imports below.
				Boolean baseconfiguresuccess = configuresuccess;
	
				//refresh protected resource
				log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
				DACPortal portal = new DACPortal(dacsession, portalid);
				// The portal is refreshed after the portal integration import so it picks up the
				// new package.
				portal.refreshProtectedRessources();
	
				//import default policypackage
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				// The fixed policy package id is scheduled only when its import succeeded and the
				// policy engine has no status error.
				String policypackageid = "100p0";
				log.info("startUp()...we will import and schedule the default policypackage with id " + policypackageid + " in policyengine: " + policyengineid);
				importfilepath = resourcepath + "database/CREATE_provisioning_policypackages_v220.neo4j";
				Map<String, Object> mParameters3 = new HashMap<>();
				mParameters3.put("policyengineid", policyengineid);
				// Assigned, not combined, so configuresuccess now holds only this import's result.
				configuresuccess = dacip.configure(mParameters3, importfilepath);
				if(configuresuccess)
				{
					log.info("startUp()...successfully imported the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, policyengineid);
					if(!dacpolicyengine.hasStatusError())
						dacpolicyengine.schedulePolicypackage(policypackageid);
				}
				else
					log.error("startUp()...ERROR importing default policypackage.");
	
				//import default reportpackage
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				String reportpackageid = "100r0";
				log.info("startUp()...we will import and schedule the default reportpackage with id " + reportpackageid + " in reportengine: " + reportengineid);
				importfilepath = resourcepath + "database/CREATE_provisioning_reportpackages_v220.neo4j";
				Map<String, Object> mParameters4 = new HashMap<>();
				mParameters4.put("reportengineid", reportengineid);
				// Overwritten again, so at the ready check below it reflects this report package
				// import together with the base snapshot.
				configuresuccess = dacip.configure(mParameters4, importfilepath);
				if(configuresuccess)
				{
					log.info("startUp()...successfully imported the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession, reportengineid);
					if(!dacreportengine.hasStatusError())
						dacreportengine.scheduleReportpackage(reportpackageid);
				}
				else
					log.error("startUp()...ERROR importing default reportpackage.");
	
				//mark the integrationpackage as configured
				if(configuresuccess && baseconfiguresuccess)
					dacip.setConfigurationstatus("ready");
	
				//refresh protected resources
				log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");
				// Refreshed a second time after the status change.
				portal.refreshProtectedRessources();

				//reload dacip after configuration
				dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID);
			}

			//Version handling
			if(dacip.isUpdateRequired())
			{
				log.info("startUp()...a integrationpackage update is required. We will do it now.");
				dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID);
			}

			// setError is called without a message here, unlike the other steps.
			if(!dacip.isReady())
				initstatus.setError();
		}
		catch(DACSessionException e)
		{
			// A session failure is treated as "not configured yet" and reported as a plain step
			// error.
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			initstatus.setError();
		}
		
		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/** 
	 * initializing the exportengine<br>
	 * major state: 1<br>
	 * minor state: 5<br>
	 * required configuration parameter:<br>
	 * 
	 * <li>integrationpackage / exportresourcepath</li>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 */
	private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception
	{
		// Step 1-5 builds the export engine from a path configured in the "integrationpackage"
		// section.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize export engine.");

		InitStatus initstatus = new InitStatus();

		//export resource path
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "integrationpackage");
		// The configured path is relative to resourcepath, for example "/opt/gd/res/" plus
		// "export" gives "/opt/gd/res/export". The second argument "." is passed as given.
		if(exportresourcepath != null && !exportresourcepath.equalsIgnoreCase(""))
		{
			log.info("startUp()...exportresourcepath: " + exportresourcepath);
			
			//create export engine
			exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");
		}
		else
		{
			log.error("startUp()...exportresourcepath MISSING!");
			log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");
		}

		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/** 
	 * initializing the topics and the eventengine<br>
	 * major state: 1<br>
	 * minor state: 7<br>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 */
	private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception
	{
		// Step 1-7 attaches one consumer task for each topic the integration package declares. No
		// branch in this method sets an error, so problems here are only logged.
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize event engine and event streams.");

		InitStatus initstatus = new InitStatus();

		//check dacsystem
		DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid);
		// If the system object reports a status error, no topics are attached and the step still
		// reports success.
		if(!dacsystem.hasStatusError())
		{
			try
			{
				//connect to integrationpackage
				DACSession dacsession = new DACSession(dacconnection, dacsystemid, gdConfig.getParameter("systemsessiontoken", "system"));
				DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID);

				//start listening to any defined topic
				XML xmlTopics = dacip.getTopicsToConsume();
				if(xmlTopics != null && xmlTopics.hasNodes())
				{
					xmlTopics.getElementStream().forEach(p -> {
						XML xmlTopic = new XML(p);
						String topic = xmlTopic.getValue("topic");
						String groupid = xmlTopic.getValue("groupid");
						String javaclass = xmlTopic.getValue("class");
						String engineid = xmlTopic.getValue("engineid");

						//get eventengine
						DACEventEngine eventengine = getEventEngine(dacsession, engineid);
						log.info("startup()...checking status of the eventengine with id: " + engineid);
						// If the engine is not ready, the topic is skipped, with only the status
						// check above in the log.
						if(eventengine.isReady())
						{
							log.info("startUp()...adding listener to topic.");
							
							//create task
							KafkaConsumerTask thistask = null;
							try {
								// The class is loaded by name and needs a public no-argument
								// constructor. A class that is not a KafkaConsumerTask fails the
								// cast and lands in the catch below.
								Class<?> cls = Class.forName(javaclass);
								thistask = (KafkaConsumerTask) cls.getConstructor().newInstance();
								// The task receives the shared connection, the session and the
								// system id under fixed keys before it is registered.
								thistask.setData("dacconnection", dacconnection);
								thistask.setData("dacsession", dacsession);
								thistask.setData("dacsystemid", dacsystemid);
								
								//add consumer and start
								eventengine.addTopicListener(topic, thistask, groupid);
								// startListeningAll is called after each listener is added, so it
								// runs once per attached topic.
								eventengine.startListeningAll();
							} catch (Exception e1) {
								log.error(javaclass + "()...error initiating class",e1);
							}
						}
					});
				}
				else
					log.info("startUp()...there are no topics to listen to.");
			}
			catch(DACSessionException e)
			{
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			}
		}

		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	/** 
	 * initializing the mailengine<br>
	 * major state: 1<br>
	 * minor state: 6<br>
	 * 
	 * @param majorstate
	 * @param minorstate
	 * @return
	 */
	private static InitStatus initMailEngine(String majorstate, String minorstate) throws Exception
	{
		// Step 1-6 needs the "mail" and "provisioningrequests" folders under resourcepath, for
		// example "/opt/gd/res/mail/".
		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...trying to initialize mail engine.");

		InitStatus initstatus = new InitStatus();

		//mail templates path
		String mailresourcepath = resourcepath + "mail" + File.separator;

		//provisioning request path
		String provisoningresourcepath = resourcepath + "provisioningrequests" + File.separator;
		
		//check
		if(new File(mailresourcepath).exists() && new File(mailresourcepath).isDirectory())
		{
			//check
			if(new File(provisoningresourcepath).exists() && new File(provisoningresourcepath).isDirectory())
			{
				log.info("startUp()...mailresourcepath: " + mailresourcepath);
				//check dacsystem
				DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid);
				// The mail-enabled flag only changes what is logged; the mail helper is created
				// either way.
				if(dacsystem.mailenabled() != null && dacsystem.mailenabled().equalsIgnoreCase("true"))
				{
					log.info("startUp()...system is configured to SEND mails with following SMTP configuration:");
					log.info("startUp()...daccord mailhost: " + dacsystem.mailhost());
					log.info("startUp()...daccord mailport: " + dacsystem.mailport());
					log.info("startUp()...daccord mailencryption: " + dacsystem.mailencryption());
					log.info("startUp()...daccord mailauthentication: " + dacsystem.mailauthentication());
					log.info("startUp()...daccord mailuser: " + dacsystem.mailuser());
					// The password is masked in the log rather than read from the system object.
					log.info("startUp()...daccord mailuserpw: ********");
				}
				else
					log.info("startUp()...system is configured NOT to send mails.");
				
				// alternativecontentpath is read without a section name, unlike the system
				// parameters.
				mailhelper = new DACMailHelper(dacconnection, dacsystemid, mailresourcepath, provisoningresourcepath, gdConfig.getParameter("alternativecontentpath"));
			}
			else
			{
				log.error("startUp()...provisoningresourcepath: " + provisoningresourcepath + " not available or not a directory.");
				initstatus.setError("ERROR_PROVISIONINGRESOURCEPATH_MISSING");
			}
		}
		else
		{
			log.error("startUp()...mailresourcepath: " + mailresourcepath + " not available or not a directory.");
			initstatus.setError("ERROR_MAILRESOURCEPATH_MISSING");
		}

		if(initstatus.isError())
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
		else if(initstatus.isWarning())
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
		else
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		return initstatus;
	}

	// ***************************************************************************
	// HELPER FUNCTIONS
	// ***************************************************************************

	public static Long getFreeMemory()
	{
	    // Heap the JVM can still use: the unused part of the maximum plus the free part of the
	    // current heap. For example, max 1024 MB, total 512 MB and free 100 MB give 612 MB.
	    return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}	
	
	/**
	 * On a cache hit the engine is returned without checking readiness. On a miss a new engine is
	 * built and cached only if it is ready. A non-ready engine is still returned, and the next
	 * call for that id builds another one.
	 */
	public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid) {
		
		DACEventEngine engine = hmEventEngines.get(eventengineid);
		
		if(engine == null)
		{
			engine = new DACEventEngine(dacsession, eventengineid);
			if(engine.isReady())
			{
				hmEventEngines.put(eventengineid , engine);
			}			
		}
		
		return engine;
	}
	
	// ***************************************************************************
	// CONFIGURATION MANAGEMENT FUNCTIONS
	// ***************************************************************************
	public static String configureIntegrationpackage() throws Exception
	{
		// Returns the action from the system's answer, such as "registered", "updated" or "found".
		// It stays null when the URL is missing, the system is unreachable or the answer is empty.
		String action = null;

		//get gadget configuration through system component
		//check if system component is reachable
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// The placeholder "$DAC_SYSTEM_URL$" means the URL is taken from the environment variable
		// of that name.
		if(systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$"))
			systemurl = System.getenv("DAC_SYSTEM_URL");

		//retrieve config file config xml
		if(systemurl != null && !systemurl.equalsIgnoreCase(""))
		{
			// Checks that the system component responds before anything is sent to it.
			if(DACSystem.checkComponentStatus(systemurl))
			{
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to configure this component.");

				// Describes this component to the system: its type, current ids, log level and the
				// network address where the system can reach it.
				HashMap<String, String> configurationmap = new HashMap<String, String>();
				configurationmap.put("type", "integrationpackage");
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
				configurationmap.put("id", gdConfig.getParameter("integrationpackageid", "integrationpackage"));
				configurationmap.put("requiredid", INTEGRATIONPACKAGEID);
				configurationmap.put("name", "Provisioning");
				configurationmap.put("version", DACCORDVERSION);
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);

				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("integrationpackageid", "integrationpackage"), configurationmap);
				if(xmlConfigurationinfo != null && xmlConfigurationinfo.hasNodes())
				{
					//get action from config file
					action = xmlConfigurationinfo.getValue("action");
					// "registered" overwrites every system and database parameter unconditionally,
					// saves the configuration and requests a restart so initialize runs with the
					// new values.
					if(action != null && action.equalsIgnoreCase("registered"))
					{
						//base configuration
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						gdConfig.setParameter("decryptionhash", decryptionhash, "base");

						//base configuration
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

						//basic component information
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// The package id is taken from the integrationpackage node, not from the
						// top level of the answer.
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");

						//save file
						gdConfig.saveConfigXML();

						//request restart
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);					
					}
					else if("updated".equalsIgnoreCase(action))
					{
						// "updated" compares each received value with the stored one. The
						// configuration is saved and a restart requested only if at least one
						// value differs.
						Boolean change = false;

						//base configuration
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						if(!decryptionhash.equals(gdConfig.getParameter("decryptionhash")))
						{
							gdConfig.setParameter("decryptionhash", decryptionhash, "base");
							change = true;
						}

						//base configuration
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if(!systemid.equals(gdConfig.getParameter("systemid", "system")))
						{
							gdConfig.setParameter("systemid", systemid, "system");
							change = true;
						}
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						if(!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol", "system")))
						{
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
							change = true;
						}
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if(!systemdbhost.equals(gdConfig.getParameter("systemdbhost", "system")))
						{
							gdConfig.setParameter("systemdbhost", systemdbhost, "system");
							change = true;
						}
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if(!systemdbport.equals(gdConfig.getParameter("systemdbport", "system")))
						{
							gdConfig.setParameter("systemdbport", systemdbport, "system");
							change = true;
						}
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						if(!systemdbname.equals(gdConfig.getParameter("systemdbname", "system")))
						{
							gdConfig.setParameter("systemdbname", systemdbname, "system");
							change = true;
						}
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						if(!systemdbuser.equals(gdConfig.getParameter("systemdbuser", "system")))
						{
							gdConfig.setParameter("systemdbuser", systemdbuser, "system");
							change = true;
						}
						//compare encryption
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// The stored password is encrypted with the newly received hash and then
						// compared with the received value, so the two are compared in encrypted
						// form.
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword", "system"), decryptionhash);
						if(!systemdbpassword.equals(tempw))
						{
							gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");
							change = true;
						}

						//basic component information
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						if(!integrationpackageid.equals(gdConfig.getParameter("integrationpackageid" , "integrationpackage")))
						{
							gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");
							change = true;
						}

						//check if anything has changed
						if(change)
						{
							//save file
							gdConfig.saveConfigXML();

							//request restart
							DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
						}
					}
					else if("found".equalsIgnoreCase(action))
					{
						//basic component information
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");
						// "found" updates only the integration package id, then saves and requests
						// a restart.
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						gdConfig.setParameter("integrationpackageid", integrationpackageid, "integrationpackage");

						//save file
						gdConfig.saveConfigXML();

						//request restart
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					}
					
					// Logged for every non-empty answer, including actions that match none of the
					// branches above.
					log.debug("configure()...configuration response received with action: " + action);
				}
			}
			else
				log.info("configure()...system gadget is not reachable yet.");
		}
		else
		{
			log.error("configure()...url of the system gadget not set.");
		}
		
		return action;
	}

	public static Boolean restartIntegrationpackage() throws Exception
	{
		// Stays false unless the system is reachable and the restart request returns true.
		Boolean success = false;

		//get gadget configuration through system component
		//check if system component is reachable
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// Resolves the system URL the same way as configureIntegrationpackage.
		if(systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$"))
			systemurl = System.getenv("DAC_SYSTEM_URL");

		//request restart through the system component
		if(systemurl != null && !systemurl.equalsIgnoreCase(""))
		{
			if(DACSystem.checkComponentStatus(systemurl))
			{
				log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to RESTART this component.");

				// The restart is requested for the fixed INTEGRATIONPACKAGEID, not for the
				// configured integrationpackageid parameter.
				success = DACSystem.requestComponentRestart(systemurl, INTEGRATIONPACKAGEID, PROTOCOL, HOST, PORT, PATH);					
			}
			else
				log.info("configure()...system gadget is not reachable yet.");
		}
		else
		{
			log.error("configure()...url of the system gadget not set.");
		}
		
		return success;
	}
}
