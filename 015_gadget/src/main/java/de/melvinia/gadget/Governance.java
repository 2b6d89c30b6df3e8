/*
 * Starts and stops a governance component on the Gadget base class. prepare sets its identity, and
 * configure asks a system gadget to register it. initialize then runs numbered steps 1-1 to 1-8,
 * each returning an InitStatus, and a step runs only if every earlier one succeeded. The results
 * go into static fields that later steps and destroy rely on, so the order matters: initParameters
 * sets dacsystemid, initSystemDB opens dacconnection, step 1-6 builds mailhelper, and step 1-8
 * hands all three to event listeners. Failed startup schedules a retry timer, and destroy releases
 * the shared objects.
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
import de.melvinia.plugin.daccord.extensions.governance.base.DACMailHelper;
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
 * Everything the steps produce is kept in static fields, so the values are shared by every
 * instance and stay readable through the class name from other code.
 */
public class Governance extends Gadget
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the major number of the step now running, is set to SUCCESS once every step has
	 * passed, and keeps the failing step's number when initialize throws.
	 */
	public static String						initmajorstate 							= "0";
	/**
	 * Minor counterpart of initmajorstate, updated at the same points; after a missing systemid,
	 * for example, the pair reads 1 and 1.
	 */
	public static String						initminorstate 							= "0";
	/**
	 * Set by initSystemDB to the message key of the last connection attempt, whether it succeeded
	 * or not.
	 */
	public static String						initmessage 							= null;
	
	/**
	 * Passed to the system database connection as its version argument.
	 */
	public static final String 					DACCORDVERSION							= "223";
	/**
	 * Embedded in every database script file name and passed when the integration package is
	 * loaded, so a script whose name carries a different value is not found and is skipped.
	 */
	public static final String 					INTEGRATIONPACKAGEVERSION				= "223";
	/**
	 * Used as the integration package id in steps 1-4 and 1-8 and on restart, and as the prefix
	 * for the default policy and report package ids.
	 */
	public static final String 					INTEGRATIONPACKAGEID					= "102";
	
	public static String 						workpath;
	public static String 						logpath;
	/**
	 * Set by initialize to the configured resource path plus a res folder and a trailing
	 * separator; the script, mail, certification and export paths are all built from it.
	 */
	public static String 						resourcepath;
	
	/**
	 * Stays null until step 1-6 succeeds; since step 1-8 runs after it, the event listeners
	 * receive the built helper.
	 */
	public static DACMailHelper					mailhelper								= null;
	
	/**
	 * Holds either the repeating registration retry or the one-shot restart; initialize cancels
	 * the old timer before setting a new one, so only one timer is held at a time.
	 */
	public static Timer 						scheduledConfigurationTimer 			= null;
	
	/**
	 * Copied from the systemid parameter in step 1-1; later steps use it for component lookups and
	 * sessions.
	 */
	public static String 						dacsystemid 							= null;
	
	/**
	 * Opened in step 1-2 and reused while it reports ready; all sessions and component lookups in
	 * later steps run through it.
	 */
	public static DACConnection 				dacconnection 							= null;
	
	/**
	 * Created once early in initialize under the raw resource path, then replaced in step 1-5 by
	 * one under the res folder.
	 */
	public static ExportEngine 					exportengine 							= null;
	
	/**
	 * Cache of event engines keyed by engine id; getEventEngine adds only engines that report
	 * ready.
	 */
	public static HashMap<String,DACEventEngine>	hmEventEngines 							= new HashMap<String,DACEventEngine>();
	
	/**
	 * Created and started in step 1-7; destroy stops its scheduler.
	 */
	public static MaintenanceScheduler			maintenancescheduler					= null;
	
	// Configuration stuff -------------------------------------------------------------------------------------------------------
	public void prepare()
	{
		// Fills the identity fields inherited from Gadget; PATH is also sent to the system gadget
		// during registration and restart requests.
		PROJECTNAME = "daccord-governance-gadget";
		VERSION 	= "2.2.3";
		NAME 		= "governance";
		DESCRIPTION	= "the daccord governance gadget";
		PATH 		= "governance";		
	}

	/**
	 * Registration runs through configureIntegrationpackage; the action it returns is not used
	 * here.
	 */
	public void configure() throws Exception
	{
		log.info("configure()...[running]");
		
		// configure component in the system gadget
		configureIntegrationpackage();
	}
	
	/**
	 * Runs the startup sequence. Each step runs only if the one before it succeeded. A missing
	 * parameter or system database failure schedules a repeating retry. A dependency failure
	 * schedules a one-shot restart. Any error ends in an exception carrying the status message.
	 */
	public void initialize() throws Exception
	{
		log.info("initialize()...[running]");
		

		// prepare logging
		log = prepareFileLogger(gdConfig.getParameter("loglevel"),gdConfig.getParameter("logpath"),gdConfig.getParameter("logfile"),gdConfig.getParameter("logfilesizemax"),gdConfig.getParameter("logfilebackupindexmax"),null);
        // These calls come after the file logger is replaced, so the chatty library loggers are
        // set to WARN against the new configuration.
        Configurator.setLevel(LogManager.getLogger("io.netty").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(), "WARN");


        log.info(seperator);
		log.info("startup()...Starting "+NAME+" (Version "+VERSION+").");		

		// resourcepath for this component - of type String
		String localResourcepath = gdConfig.getResourcepath();
		// Adds a trailing separator if it is missing, so that the res folder is joined correctly:
		// a configured /opt/gadget becomes /opt/gadget/res/.
		if(!localResourcepath.endsWith(File.separator)) { localResourcepath = localResourcepath + File.separator; }
		resourcepath = localResourcepath + "res" + File.separator;
		log.info("startup()...resource path: "+resourcepath);

		
		// time to live for protected resources and granted authorizations
		String protectedresourcetime2live = "10";
		// The time-to-live is a fixed value of 10 here, not a configuration parameter, and is
		// converted to an Integer before it is handed to the security layer.
		if(protectedresourcetime2live!=null)
		{
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));
		}
		String grantedauthorizationsTimetolive = "10";
		// The log line below treats this value as 10 minutes, after which granted authorizations
		// are loaded again.
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is "+grantedauthorizationsTimetolive+" minutes valid. Afterwards we will refresh the authorizations.");


		// init export engine
		String exportresourcepath = gdConfig.getParameter("exportresourcepath","export");
		// This engine sits under the resource path without the res folder; step 1-5 later replaces
		// it.
		exportengine = new ExportEngine(localResourcepath+exportresourcepath,".");		
		

		// start the InitProcess
		// Step - 1-1: Read required parameters
		InitStatus initstatus = initParameters("1","1");

		// Step 1-2: Try to connect to system db
		if(!initstatus.isError())
		{
			// The connection is attempted only when step 1-1 found both ids; otherwise initstatus
			// keeps the parameter error.
			initstatus = initSystemDB("1","2");						
		}
		
		// Cancel existing timer if running
		if(scheduledConfigurationTimer != null)
		{
			// Cancels a timer left from an earlier run before deciding whether to set a new one,
			// so retries from repeated initialize calls do not pile up.
			scheduledConfigurationTimer.cancel();
		}				

		if(initstatus.isError())
		{
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			
			// Activate timer to retry
			scheduledConfigurationTimer = new Timer();
			// Both the first delay and the repeat period are 30 seconds, so a ConfigurationTask
			// runs every 30 seconds until the timer is cancelled.
			scheduledConfigurationTimer.schedule(configurationTask, 30*1000,30*1000);
		}
		else
		{

			//Step 1-3: Check Dependencies
			initstatus = checkDependencies("1","3");
			// On a dependency failure the one-shot restart is scheduled for 10 seconds later,
			// initstatus stays in error so steps 1-4 to 1-8 are skipped, and the exception below
			// still fires.
			if(initstatus.isError())
			{
				log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");
				TimerTask restartTask = new RestartTask();
				
				// Activate timer to retry
				scheduledConfigurationTimer = new Timer();
				scheduledConfigurationTimer.schedule(restartTask,10*1000);
			}
			
			// Step 1-4: Init integrationpackage
			if(!initstatus.isError()) { initstatus = initIntegrationpackage("1","4"); }
			
			// Step 1-5: Init exportengine
			if(!initstatus.isError()) { initstatus = initExportEngine("1","5"); }

			// Step 1-6: Init mailengine
			if(!initstatus.isError()) { initstatus = initMailEngine("1","6"); }
			
			// Step 1-7: Init Maintenance Scheduler
			if(!initstatus.isError()) { initstatus = initMaintenanceScheduler("1","7"); }
			
			// Step 1-8: Init Event Stream
			if(!initstatus.isError()) { initstatus = initEventStreams("1","8"); }
		}
		
		// Whichever step failed, its status message becomes the exception text, and initmajorstate
		// and initminorstate keep that step's numbers.
		if(initstatus.isError()) { throw new Exception(initstatus.getStatusmessage()); }
		else
		{
			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
		}		
	}
	
	/**
	 * Teardown runs in a fixed order: the timer is cancelled first, then the connection, export
	 * engine, maintenance scheduler and cached event engines are released, and the base class is
	 * destroyed last.
	 */
	@Override
	public void destroy()
	{
		log.info("destroy()...[running]");
		
		log.info("shutdown()...Stopping "+NAME+".");

		
		// The timer is cancelled first so that no retry or restart task fires while the other
		// objects are being released.
		if(scheduledConfigurationTimer != null) { scheduledConfigurationTimer.cancel(); }				
		scheduledConfigurationTimer = null;
		
		if(dacconnection != null) { dacconnection.destroy(); }				
		// Nulling the reference makes the next initSystemDB create a new connection instead of
		// reusing a destroyed one.
		dacconnection = null;

		if(exportengine != null) { exportengine.destroy(); }				
		exportengine = null;
		
		// Only the scheduler is stopped; the field keeps its reference until step 1-7 replaces it.
		if(maintenancescheduler != null) { maintenancescheduler.scheduler.stop(); }
		
		// Every cached event engine is destroyed and the map cleared; initialize does not
		// recreate it, so the emptied map is reused by getEventEngine after a later initialize.
		if(!hmEventEngines.isEmpty()) { hmEventEngines.forEach((id,daceventengine)->{ log.debug("shutdown()...destroying EventEngine with id: "+id); daceventengine.destroy(); }); }
		hmEventEngines.clear();
		
		log.info("shutdown()..."+NAME+" successfully stopped.");
		log.info(seperator);

		log.info("shutdown()..."+NAME+" successfully stopped.");
		log.info(seperator);


		// The base class is destroyed last, after every component resource above has been
		// released.
		super.destroy();
	}
	
	   
    /**
     * Step 1-1 checks that the integrationpackageid and systemid parameters are present and
     * non-empty. Only systemid is stored, in dacsystemid. The first one that is missing sets the
     * step's error code.
     */
    private static InitStatus initParameters(String majorstate, String minorstate) throws Exception
	{
    	// Every step starts by writing its own numbers into the shared state, so a failure or
    	// exception leaves that step's numbers there.
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...checking existence of required configuration parameters.");

		InitStatus initstatus = new InitStatus();

		String integrationpackageid = gdConfig.getParameter("integrationpackageid","integrationpackage");
		if(integrationpackageid!=null && !integrationpackageid.equalsIgnoreCase(""))
		{
			log.info("startUp()...integrationpackageid: "+integrationpackageid);
			
		}
		else
		{
			log.error("startUp()...integrationpackageid MISSING!");
			log.error("startup()...integrationpackageid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_INTEGRATIONPACKAGEID_MISSING");	
		}
		
		// systemid is checked only after the package id passed, so at most one error code is set.
		if(!initstatus.isError()) 
		{
			String systemid = gdConfig.getParameter("systemid","system");
			if(systemid!=null && !systemid.equalsIgnoreCase(""))
			{
				log.info("startUp()...systemid: "+systemid);
				dacsystemid  = systemid;
			}
			else
			{
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}
		
		// The same three-way log tail closes every step: error first, then warning, otherwise
		// success.
		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}		
		return initstatus;
	}

    /**
     * Step 1-2 reads the six system database parameters and connects with them, reusing an
     * existing connection that is still ready. Only two connection status messages mark the step
     * as failed.
     */
    private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...trying to connect to system db.");

		InitStatus initstatus = new InitStatus();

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

		// the password itself is not logged
		String systemdbpassword = gdConfig.getParameter("systemdbpassword","system");
		// The password is only checked for presence so that success can be logged; an empty or
		// null value is still passed to the connection.
		if(systemdbpassword!=null && !systemdbpassword.equalsIgnoreCase(""))
		{
			log.info("startUp()...systemdbpassword successfully read.");			
		}

		// connect to database
		if(dacconnection==null || !dacconnection.isReady())
		{
			dacconnection = new DACConnection(DACCORDVERSION,systemdbprotocol,systemdbhost,systemdbport,systemdbname,systemdbuser,systemdbpassword);
		}

		if(!dacconnection.hasStatusError())
		{
			initmessage 	= "SUCCESS_SYSTEMDB_CONNECTION";			
			log.info(DACMessages.text(initmessage));
		}
		else
		{
			if(dacconnection!=null) { dacconnection.destroy(); }
			initmessage = dacconnection.statusmessage();
			// The status message is mapped to an error code; any message other than these two is
			// stored in initmessage but leaves initstatus without an error.
			switch(dacconnection.statusmessage())
			{
				case "ERROR_SYSTEMDB_NOCONNECTION" :
					log.error(DACMessages.text(dacconnection.statusmessage()));		
					initstatus.setError("ERROR_SYSTEMDB_NOCONNECTION");					
					break;
				case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER" :
					log.error(DACMessages.text(dacconnection.statusmessage()));
					initstatus.setError("ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER");					
					break;
			}				
		}				
		
		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate);
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);
		}		
		return initstatus;
	}	
	
    /**
     * Step 1-3 opens a system session and builds wrappers for the event engine, policy engine,
     * report engine, portal and integration package 1. It looks up each engine's id by label in
     * the system database, then checks each wrapper's readiness.
     */
    private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception
	{
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...checking dependencies to other components.");

		InitStatus initstatus = new InitStatus();


	   	// Create system session
		String systemid = gdConfig.getParameter("systemid","system");
		// The session is built from the systemid parameter and the configured session token, and
		// is shared by all five wrappers below.
		DACSession dacsession = new DACSession(dacconnection,systemid,gdConfig.getParameter("systemsessiontoken", "system"));
		
		// check eventengine
		String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"EventEngine","engineid");
		DACEventEngine eventengine = new DACEventEngine(dacsession,eventengineid,null);
		
		// check policyengine
		String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"PolicyEngine","engineid");
		DACPolicyEngine policyengine = new DACPolicyEngine(dacsession,policyengineid,null);
		
		// check ReportEngine
		String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"ReportEngine","engineid");
		DACReportEngine reportengine = new DACReportEngine(dacsession,reportengineid,null);

		// check ipersons
		DACIntegrationpackage dacippersons = new DACIntegrationpackage(dacsession,"1",null);
		
		// retrieve portal ID and create a DAC Portal and check readyness.
		String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"Portal","portalid");
		DACPortal portal = new DACPortal(dacsession,portalid,null);

		
		// All five readiness checks run even after one fails, and each failure sets its own error
		// code on the same status object.
		if(!eventengine.isReady())
		{
			initstatus.setError("ERROR_EVENTENGINE_NOTREADY");
		}
		
		if(!policyengine.isReady())
		{
			initstatus.setError("ERROR_POLICYENGINE_NOTREADY");
		}
		
		if(!reportengine.isReady())
		{
			initstatus.setError("ERROR_REPORTENGINE_NOTREADY");
		}
		
		if(!portal.isReady())
		{
			initstatus.setError("ERROR_PORTAL_NOTREADY");
		}
		
		if(!dacippersons.isReady())
		{
			initstatus.setError("ERROR_IPPERSONS_NOTREADY");
		}
		
		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}		
		return initstatus;
	}   
    
    /**
     * Step 1-4 loads the integration package by the fixed id. If it needs configuration, the
     * CREATE scripts run; if it then needs an update, the UPDATE scripts run. A final readiness
     * check decides the result. A script that returns false sets an error and throws a plain
     * Exception, which passes out of initialize.
     */
    private static InitStatus initIntegrationpackage(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...checking existence of integrationpackage, it's configuration and version.");

		InitStatus initstatus = new InitStatus();

		// The session uses the configured systemid, while the package itself is always looked up
		// by the fixed INTEGRATIONPACKAGEID.
		String systemid = gdConfig.getParameter("systemid","system");

		String integrationpackageid = INTEGRATIONPACKAGEID;
		log.info("startUp()...integrationpackageid: "+integrationpackageid);

		try
		{

			// Create system session
			DACSession dacsession = new DACSession(dacconnection,systemid,gdConfig.getParameter("systemsessiontoken", "system"));
			
			// check integrationpackage			
			DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession,integrationpackageid,INTEGRATIONPACKAGEVERSION);					
			// First configuration: scripts run in a fixed order for tables, indexes, portal
			// resources, policy packages and report packages, and each one runs only if its file
			// exists.
			if(dacip.isConfigurationRequired())
			{
				log.info("startUp()...the integrationpackage is not configured. We will do it now.");

				// initialize database - step 1
				// Create tables within neo4j database
				String importfilepath = resourcepath+"database/CREATE_governance_integrationpackage_v"+INTEGRATIONPACKAGEVERSION+".neo4j";

				// Starts as true, so a missing script file counts as success, and a false result
				// always throws before the status update further down.
				Boolean configuresuccess = true;
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters = new HashMap<String,Object>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}
				
				// retrieve portal ID
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"Portal","portalid");

				// step 2
				// Create indexes within neo4j database
				importfilepath = resourcepath+"database"+File.separator+"CREATE_governance_indexes_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				// The index script path uses File.separator while the other script paths here use
				// a forward slash, so on a system whose separator is not a slash the two forms
				// differ.
				if(Files.exists(Path.of(importfilepath)))
				{
					log.info("startUp()...we will create indexes.");					
					Map<String,Object> mParameters = new HashMap<String,Object>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
				}
		
				
				
				// short pause before continuing with the portal integration
				Thread.sleep(5000);
				
				// step 3
				// integrate with portal: import resources
				importfilepath = resourcepath+"database/CREATE_governance_portalintegration_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				// The portal script receives the portal id looked up above as its portalid
				// parameter, and the portal's protected resources are refreshed only after the
				// script succeeds.
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters2 = new HashMap<String,Object>();
					mParameters2.put("portalid",portalid);
					configuresuccess = dacip.configure(mParameters2,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// Refresh new ressouces in portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");	
					// A new portal wrapper on the same session triggers the refresh so that the
					// newly imported resources show up in the portal.
					DACPortal portal = new DACPortal(dacsession,portalid,null);
					portal.refreshProtectedRessources();					
				}

				
				// Policyengine
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				// The default policy package id is the package id plus p0; with
				// INTEGRATIONPACKAGEID 102 this gives 102p0.
				String policypackageid = INTEGRATIONPACKAGEID+"p0";
				log.info("startUp()...we will import and schedule the default policypackage with id "+policypackageid+" in policyengine: "+policyengineid);
				importfilepath = resourcepath+"database/CREATE_governance_policypackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters3 = new HashMap<String,Object>();
					mParameters3.put("policyengineid",policyengineid);
					configuresuccess = dacip.configure(mParameters3,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// activate policypackage
					log.info("startUp()...successfully imported the policypackage. Scheduling them now!");
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					// Scheduling is skipped without logging an error when the policy engine
					// wrapper reports a status error.
					if(!dacpolicyengine.hasStatusError())
					{
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}										
				}
				
				// Reportengine
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				// Likewise the report package id is the package id plus r0; with 102 this gives
				// 102r0.
				String reportpackageid = INTEGRATIONPACKAGEID+"r0";
				log.info("startUp()...we will import and schedule the default reportpackage with id "+reportpackageid+" in reportengine: "+reportengineid);
				importfilepath = resourcepath+"database/CREATE_governance_reportpackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters4 = new HashMap<String,Object>();
					mParameters4.put("reportengineid",reportengineid);
					configuresuccess = dacip.configure(mParameters4,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// activate reportpackage
					log.info("startUp()...successfully imported the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					if(!dacreportengine.hasStatusError())
					{
						dacreportengine.scheduleReportpackage(reportpackageid);
					}										
				}
				
				// refresh configuration
				if(configuresuccess) {dacip.setConfigurationstatus("ready"); }
				
				// reload the integrationpackage to read the new configuration status
				dacip = new DACIntegrationpackage(dacsession,integrationpackageid,INTEGRATIONPACKAGEVERSION);
			}
			// Checked on the reloaded package, so a package that has just been configured can
			// still be updated in the same call.
			if(dacip.isUpdateRequired())
			{
				log.info("startUp()...a integrationpackage update is required. We will do it now.");

				// update database - step 1
				log.info("startUp()...we will update database.");
				// The update path runs the same five script kinds as configuration, in the same
				// order but with UPDATE file names; it also stores the new version before setting
				// the ready status.
				String importfilepath = resourcepath+"database/UPDATE_governance_integrationpackage_v"+INTEGRATIONPACKAGEVERSION+".neo4j";

				// As in the configuration block, a missing file leaves this as true, and a false
				// result throws before the version is written.
				Boolean configuresuccess = true;
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters = new HashMap<String,Object>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}
				}
				
				// step 2
				// Update indexes within neo4j database
				log.info("startUp()...we will update indexes.");
				importfilepath = resourcepath+"database"+File.separator+"UPDATE_governance_indexes_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if(Files.exists(Path.of(importfilepath)))
				{					
					Map<String,Object> mParameters = new HashMap<String,Object>();
					configuresuccess = dacip.configure(mParameters,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
				}
		
				// short pause before continuing with the portal integration
				Thread.sleep(5000);
				
				// retrieve portal ID
				String portalid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(),dacsystemid,"Portal","portalid");

				// step 3
				// integrate with portal: import resources
				importfilepath = resourcepath+"database/UPDATE_governance_portalintegration_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				// The same portalid parameter and refresh as in the configuration path, applied to
				// the update script.
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters2 = new HashMap<String,Object>();
					mParameters2.put("portalid",portalid);
					configuresuccess = dacip.configure(mParameters2,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// Refresh new ressouces in portal
					log.info("startUp()...refreshing protected ressource in the portal, to make the integrationpackage visible.");	
					DACPortal portal = new DACPortal(dacsession,portalid,null);
					portal.refreshProtectedRessources();					
				}

				
				// Policyengine
				String policyengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "PolicyEngine", "engineid");
				// The update path schedules the same default package ids, 102p0 here and 102r0
				// below.
				String policypackageid = INTEGRATIONPACKAGEID+"p0";
				log.info("startUp()...we will update and schedule the default policypackage with id "+policypackageid+" in policyengine: "+policyengineid);
				importfilepath = resourcepath+"database/UPDATE_governance_policypackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters3 = new HashMap<String,Object>();
					mParameters3.put("policyengineid",policyengineid);
					configuresuccess = dacip.configure(mParameters3,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// activate policypackage
					log.info("startUp()...successfully updated the policypackage. Scheduling them now!");
					// The package is scheduled only when the policy engine wrapper reports no
					// status error; otherwise the step goes on without it.
					DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,policyengineid,null);
					if(!dacpolicyengine.hasStatusError())
					{
						dacpolicyengine.schedulePolicypackage(policypackageid);
					}										
				}
				
				// Reportengine
				String reportengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), dacsystemid, "ReportEngine", "engineid");
				// The same report package id as in the configuration path; scheduling is skipped
				// when the report engine wrapper reports a status error.
				String reportpackageid = INTEGRATIONPACKAGEID+"r0";
				log.info("startUp()...we will update and schedule the default reportpackage with id "+reportpackageid+" in reportengine: "+reportengineid);
				importfilepath = resourcepath+"database/UPDATE_governance_reportpackages_v"+INTEGRATIONPACKAGEVERSION+".neo4j";
				if(Files.exists(Path.of(importfilepath)))
				{
					Map<String,Object> mParameters4 = new HashMap<String,Object>();
					mParameters4.put("reportengineid",reportengineid);
					configuresuccess = dacip.configure(mParameters4,importfilepath);
					if(!configuresuccess) 
					{
						initstatus.setError();
						throw new Exception("Error executing Neo4j file: "+importfilepath);
					}					
					
					// activate reportpackage
					log.info("startUp()...successfully updated the reportpackage. Scheduling them now!");
					DACReportEngine dacreportengine = new DACReportEngine(dacsession,reportengineid,null);
					if(!dacreportengine.hasStatusError())
					{
						dacreportengine.scheduleReportpackage(reportpackageid);
					}										
				}
								
				// update the version of the integrationpackage
				if(configuresuccess) 
				{
					// The version is written before the status is set to ready, and the package is
					// then reloaded so that isReady sees both changes.
					log.info("startUp()...we will update database version.");
					dacip.setVersion(INTEGRATIONPACKAGEVERSION);
				}
				
				// refresh configuration
				if(configuresuccess) {dacip.setConfigurationstatus("ready"); }

				// reload the integrationpackage to read the new configuration status
				dacip = new DACIntegrationpackage(dacsession,integrationpackageid,INTEGRATIONPACKAGEVERSION);
			}
			// Readiness is read from the package as last loaded, after any configuration and
			// update above.
			if(!dacip.isReady())
			{
				initstatus.setError();				
			}
			
		}
		catch(DACSessionException e)
		{
			// A session failure is expected before the system is configured; it is turned into an
			// error status instead of an exception, so the normal retry path handles it.
			log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			initstatus.setError();
		}
		
		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}	
		return initstatus;
	}   
    		
    /**
     * Step 1-5 replaces the export engine with one rooted at resourcepath plus the
     * exportresourcepath parameter, for example /opt/gadget/res/ plus export gives
     * /opt/gadget/res/export. The step fails only when that parameter is null or empty.
     */
    private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...trying to initialize export engine.");
    	
		InitStatus initstatus = new InitStatus();

		// export paths
		String exportresourcepath = gdConfig.getParameter("exportresourcepath","integrationpackage");		
		if(exportresourcepath!=null && !exportresourcepath.equalsIgnoreCase(""))
		{
			log.info("startUp()...exportresourcepath: "+exportresourcepath);
			exportengine = new ExportEngine(resourcepath+exportresourcepath,".");
		}
		else
		{
			log.error("startUp()...exportresourcepath MISSING!");
			log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");	
		}		
		
		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initalization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}	
		return initstatus;
	}   
	
    /**
     * Step 1-7 creates the maintenance scheduler with a fresh system session and starts it. The
     * step never sets an error status, so it fails only by throwing.
     */
    private static InitStatus initMaintenanceScheduler(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...trying to initialize maintenance scheduler.");
    	
		InitStatus initstatus = new InitStatus();

	   	// Create system session
		String systemid = gdConfig.getParameter("systemid","system");
		DACSession dacsession = new DACSession(dacconnection,systemid,gdConfig.getParameter("systemsessiontoken", "system"));

		// start maintenance scheduler
		log.info("startup()...Starting to schedule maintenance tasks.");
		// The scheduler keeps the session built above for the tasks it runs.
		maintenancescheduler = new MaintenanceScheduler(dacsession);
		maintenancescheduler.scheduler.start();
		log.info("startup()...finished scheduling the maintenance tasks.");
		
		if(initstatus.isError())
		{
		    log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}	
		return initstatus;
	} 

    /**
     * Step 1-8 reads the topics to consume from the integration package and registers one listener
     * per topic on the event engine named in that entry. Failures for a single topic and session
     * failures are only logged, so this step never reports an error status.
     */
    private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...trying to initialize event engine and event streams.");
    	
		InitStatus initstatus = new InitStatus();

	   	// check the system
		DACSystem dacsystem = new DACSystem(dacconnection,dacsystemid,null);
		// Nothing is registered when the system wrapper reports a status error.
		if(!dacsystem.hasStatusError())
		{
			try 
			{
				// The session and the shared static objects are handed to every listener, so they
				// must be set before this step runs.
				DACSession dacsession = new DACSession(dacconnection,dacsystemid,gdConfig.getParameter("systemsessiontoken", "system"));

				// find topics to listen to
				DACIntegrationpackage dacip = new DACIntegrationpackage(dacsession,INTEGRATIONPACKAGEID,null);
				XML xmlTopics = dacip.getTopicsToConsume();				
				// An empty or missing topic list is logged and counts as success.
				if(xmlTopics!=null && xmlTopics.hasNodes())
				{

					// Each element must hold topic, groupid, class and engineid; it is wrapped in
					// its own XML object so these values can be read from it.
					xmlTopics.getElementStream().forEach(p->{
						
						XML xmlTopic = new XML(p);
						String topic = xmlTopic.getValue("topic");
						String groupid = xmlTopic.getValue("groupid");
						String javaclass = xmlTopic.getValue("class");
						
						// add topic listener(s)
						String engineid = xmlTopic.getValue("engineid");
						// Engines come from the cache, so topics that share an engine id share one
						// engine object.
						DACEventEngine eventengine = Governance.getEventEngine(dacsession, engineid);
						log.info("startup()...checking status of the eventengine with id: "+engineid);
						// Topics whose engine is not ready are skipped without an error log.
						if(eventengine.isReady())
						{
							log.info("startUp()...adding listener to topic.");
							KafkaConsumerTask thistask = null;
							try 
							{
								// The class named in the topic entry is loaded by name and built
								// through its no-argument constructor; it must be a
								// KafkaConsumerTask subclass, or the cast fails and the exception
								// is logged below.
								Class<?> cls = Class.forName(javaclass); 
								thistask = (KafkaConsumerTask) cls.getConstructor().newInstance();
								// setting handover data for the callback controller
								thistask.setData("dacconnection", dacconnection);
								// These values are keyed by name for the consumer task to read
								// when it handles events.
								thistask.setData("dacsession", dacsession);
								thistask.setData("dacsystemid", dacsystemid);
								thistask.setData("mailhelper", mailhelper);
								// Listening is started after each listener is added, so listeners
								// start as they are registered rather than after all topics are
								// read.
								eventengine.addTopicListener(topic,thistask,groupid);
								// start listeners
								eventengine.startListeningAll();				
							}
							catch(Exception e)
							{
								// Failures are logged per topic, so one bad class does not stop
								// the remaining topics.
								log.error(javaclass+"()...error initiating class",e);
							}
						}
						
					});									
				}
				else
				{
					log.info("startUp()...there are no topics to listen to.");
				}
			}
			catch(DACSessionException e1)
			{
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
			}
		}

		if(initstatus.isError())
		{
		    log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}	
		return initstatus;
	} 

    /**
     * Step 1-6 requires both a mail folder and a certifications folder under resourcepath. Only
     * then is the mail helper built, whether or not the system has mail sending enabled.
     */
    private static InitStatus initMailEngine(String majorstate, String minorstate) throws Exception
    {
    	initmajorstate = majorstate;
    	initminorstate = minorstate;
    	log.info("startup()...processing initialization step "+initmajorstate+"-"+initminorstate);

    	// Do a parameter check
    	log.info("startup()...trying to initialize mail engine.");
    	
		InitStatus initstatus = new InitStatus();

		String 	mailresourcepath = resourcepath + "mail"+File.separator;
		String	certificationresourcepath = resourcepath + "certifications"+File.separator;
		
		// A missing mail folder is reported before the certifications folder is checked, so only
		// one of the two errors is set.
		if(new File(mailresourcepath).exists() && new File(mailresourcepath).isDirectory()) 
		{ 				
			if(new File(certificationresourcepath).exists() && new File(certificationresourcepath).isDirectory()) 
			{ 				

				log.info("startUp()...mailresourcepath: "+mailresourcepath);
				
				// The system's mail settings only decide what is logged here; the helper is
				// created either way, and the password is logged only as a mask.
				DACSystem dacsystem = new DACSystem(dacconnection,dacsystemid,null);
				if(dacsystem.mailenabled()!=null && dacsystem.mailenabled().equalsIgnoreCase("true"))
				{
					log.info("startUp()...system is configured to SEND mails with following SMTP configuration:");
					log.info("startUp()...daccord mailhost: "+dacsystem.mailhost());
					log.info("startUp()...daccord mailport: "+dacsystem.mailport());
					log.info("startUp()...daccord mailencryption: "+dacsystem.mailencryption());
					log.info("startUp()...daccord mailauthentication: "+dacsystem.mailauthentication());
					log.info("startUp()...daccord mailuser: "+dacsystem.mailuser());
					log.info("startUp()...daccord mailuserpw: "+(dacsystem.mailuserpw()!=null ? "********" : null));
				}
				else
				{
					log.info("startUp()...system is configured NOT to send mails.");					
				}

	 
				// Init mailhelper class
				mailhelper = new DACMailHelper(dacconnection, dacsystemid, mailresourcepath, certificationresourcepath, Gadget.gdConfig.getParameter("alternativecontentpath"));				
	 			
			} 			
			else
			{
				// When this error is set, mailhelper is not rebuilt and keeps its earlier value,
				// which is null on a first start.
				log.error("startUp()...certificationresourcepath: "+certificationresourcepath+" not available or not a directory.");
				initstatus.setError("ERROR_CERTIFICATIONRESOURCEPATH_MISSING");				 				
			}
		}
		else
		{
			log.error("startUp()...mailresourcepath: "+mailresourcepath+" not available or not a directory.");
			initstatus.setError("ERROR_MAILRESOURCEPATH_MISSING");				 				
		}


		if(initstatus.isError())
		{
			log.error("startup()...ERROR - failed to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else if (initstatus.isWarning())
		{
			log.info("startup()...WARNING - problems to process initialization step "+initmajorstate+"-"+initminorstate); 
		}
		else
		{
			log.info("startup()...successfully processed initialization step "+initmajorstate+"-"+initminorstate);		
		}	
		return initstatus;
	} 
		
	/**
	 * Computes how much heap the JVM can still use: the room the heap can still grow plus the free
	 * part of the current heap. With max 1024 MB, total 512 MB and free 100 MB the result is 1024
	 * - 512 + 100 = 612 MB.
	 */
	public static Long getFreeMemory()
	{
		return Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory();
	}
	
	/**
	 * Returns the cached engine for an id, or builds one. A new engine is cached only if it is
	 * ready, so a not-ready engine is returned to the caller but built again on the next call. The
	 * map is a plain HashMap with no locking.
	 */
	public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid)
	{
		DACEventEngine engine = hmEventEngines.get(eventengineid);
		if(engine==null)
		{
			engine = new DACEventEngine(dacsession, eventengineid,null);
			if(engine.isReady())
			{
				hmEventEngines.put(eventengineid, engine);
			}
		}			
		return engine;
	}
	
	public static String configureIntegrationpackage() throws Exception
	{		
		// Stays null when the URL is missing, the system gadget is unreachable or there is no
		// usable reply, and the caller then gets null.
		String action = null;
		
		String systemurl = gdConfig.getParameter("systemurl","system");
		// The literal placeholder $DAC_SYSTEM_URL$ is replaced by the environment variable of that
		// name; if the variable is unset the URL becomes null and the error branch below is taken.
		if(systemurl!=null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) { systemurl = System.getenv("DAC_SYSTEM_URL"); }
		if(systemurl!=null && !systemurl.equalsIgnoreCase(""))
		{
			// check if gadget is online
			if(DACSystem.checkComponentStatus(systemurl))
			{
				log.info("configure()...system gadget is reachable on url: "+systemurl+" - we will contact the system to configure this component.");		
				
				// We send the request
				HashMap<String,String> configurationmap = new HashMap<String,String>();
				
				// The request describes this component: its type, its configured id, the fixed
				// required id, its name, version and network address, plus the current decryption
				// hash and log level.
				configurationmap.put("type","integrationpackage");
				
				// decryptionhash
				configurationmap.put("decryptionhash",gdConfig.getParameter("decryptionhash"));
				
				// loglevel
				configurationmap.put("loglevel",gdConfig.getParameter("loglevel"));
				
				configurationmap.put("id",gdConfig.getParameter("integrationpackageid","integrationpackage"));			
				configurationmap.put("requiredid",INTEGRATIONPACKAGEID);
				configurationmap.put("name","Governance");
				configurationmap.put("version",DACCORDVERSION);
				configurationmap.put("protocol",PROTOCOL);
				configurationmap.put("host",HOST);
				configurationmap.put("port",PORT);
				configurationmap.put("path",PATH);
				configurationmap.put("platform",PLATFORM);

				// request configuration from system gadget
				XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("integrationpackageid","integrationpackage"), configurationmap); 
				if(xmlConfigurationinfo!=null && xmlConfigurationinfo.hasNodes())
				{
					// The system gadget replies with an action. registered stores every returned
					// value, updated stores only changed values and found stores only the package
					// id; each of these saves the configuration and requests a restart, except
					// updated with no change.
					action = xmlConfigurationinfo.getValue("action");
					if(action!=null && action.equalsIgnoreCase("registered"))
					{
						// decryptionhash
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						// Settings are written to several sections, base, system and
						// integrationpackage, and nothing is stored on disk until saveConfigXML
						// below.
						gdConfig.setParameter("decryptionhash", decryptionhash,"base"); 

						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						gdConfig.setParameter("systemid", systemid,"system"); 

						// systemdbprotocol
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						gdConfig.setParameter("systemdbprotocol", systemdbprotocol,"system"); 
					
						// systemdbhost
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						gdConfig.setParameter("systemdbhost", systemdbhost,"system"); 

						// systemdbport
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						gdConfig.setParameter("systemdbport", systemdbport,"system"); 

						// systemdbname
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						gdConfig.setParameter("systemdbname", systemdbname,"system"); 

						// systemdbuser
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						gdConfig.setParameter("systemdbuser", systemdbuser,"system"); 

						// systemdbpassword
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						gdConfig.setParameter("systemdbpassword", systemdbpassword,"system"); 
					
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");						
						
						// The package id comes from the integrationpackage node of the reply, not
						// from the top-level values.
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						gdConfig.setParameter("integrationpackageid", integrationpackageid,"integrationpackage");
												
						// save changes
						gdConfig.saveConfigXML();
						
						// send restart command to system gadget
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					}
					else if(action.equalsIgnoreCase("updated"))
					{
						// Set when any value differs from the stored one; if nothing differs,
						// nothing is saved and no restart is requested.
						Boolean change = false;
												
						// decryptionhash
						String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
						// Each returned value is compared with the stored one and written back
						// only when they differ.
						if(!decryptionhash.equals(gdConfig.getParameter("decryptionhash")))
						{
							gdConfig.setParameter("decryptionhash", decryptionhash,"base"); 
							change = true;
						}
						
						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if(!systemid.equals(gdConfig.getParameter("systemid","system")))
						{
							gdConfig.setParameter("systemid", systemid,"system"); 
							change = true;
						}

						// systemdbprotocol
						String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
						if(!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol","system")))
						{
							gdConfig.setParameter("systemdbprotocol", systemdbprotocol,"system"); 
							change = true;
						}

						// systemdbhost
						String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
						if(!systemdbhost.equals(gdConfig.getParameter("systemdbhost","system")))
						{
							gdConfig.setParameter("systemdbhost", systemdbhost,"system"); 
							change = true;
						}

						// systemdbport
						String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
						if(!systemdbport.equals(gdConfig.getParameter("systemdbport","system")))
						{
							gdConfig.setParameter("systemdbport", systemdbport,"system"); 
							change = true;
						}

						// systemdbname
						String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
						if(!systemdbname.equals(gdConfig.getParameter("systemdbname","system")))
						{
							gdConfig.setParameter("systemdbname", systemdbname,"system"); 
							change = true;
						}

						// systemdbuser
						String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
						if(!systemdbuser.equals(gdConfig.getParameter("systemdbuser","system")))
						{
							gdConfig.setParameter("systemdbuser", systemdbuser,"system"); 
							change = true;
						}

						// systemdbpassword
						String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
						// The stored password is encrypted with the newly returned decryption
						// hash, and that result is compared with the returned password; a mismatch
						// stores the returned value.
						String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword","system"),decryptionhash);
						if(!systemdbpassword.equals(tempw))
						{
							gdConfig.setParameter("systemdbpassword", systemdbpassword,"system"); 
							change = true;
						}
											
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");						
						
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						if(!integrationpackageid.equals(gdConfig.getParameter("integrationpackageid","integrationpackage")))
						{
							gdConfig.setParameter("integrationpackageid", integrationpackageid,"integrationpackage");	
							change = true;
						}

						
						// The configuration is saved and a restart requested only when at least
						// one value changed.
						if(change)
						{
							// save changed configuration
							gdConfig.saveConfigXML();
							
							// send restart command to system gadget
							DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
						}						
					}
					else if (action.equalsIgnoreCase("found"))
					{
						XML xmlComponent = xmlConfigurationinfo.findNode("//integrationpackage");						
						String integrationpackageid = xmlComponent.getValue("integrationpackageid");
						// A found reply carries only the package id, so the system and database
						// settings stay as they are.
						gdConfig.setParameter("integrationpackageid", integrationpackageid,"integrationpackage");
						gdConfig.saveConfigXML();
						// send restart command to system gadget
						DACSystem.requestComponentRestart(systemurl, integrationpackageid, PROTOCOL, HOST, PORT, PATH);
					}
					// Logged for any reply with nodes, including actions that match none of the
					// branches above.
					log.debug("configure()...xmlConfigurationinfo: "+xmlConfigurationinfo.toFormatedString());
			 	}						
			}
			else
			{
				log.info("configure()...system gadget is not reachable yet.");
			}
		}
		else
		{
			log.error("configure()...url of the system gadget not set.");
		}		
		return action;
	}

	public static Boolean restartIntegrationpackage() throws Exception
	{
		Boolean success = false;
		// Resolves the system gadget URL the same way as configureIntegrationpackage, including
		// the environment variable placeholder.
		String systemurl = gdConfig.getParameter("systemurl","system");
		if(systemurl!=null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) { systemurl = System.getenv("DAC_SYSTEM_URL"); }
		if(systemurl!=null && !systemurl.equalsIgnoreCase(""))
		{
			// check if gadget is online
			if(DACSystem.checkComponentStatus(systemurl))
			{
				log.info("configure()...system gadget is reachable on url: "+systemurl+" - we will contact the system to RESTART this component.");
				// The restart request uses the fixed INTEGRATIONPACKAGEID, while
				// configureIntegrationpackage uses the id returned by the system gadget.
				success = DACSystem.requestComponentRestart(systemurl, INTEGRATIONPACKAGEID, PROTOCOL, HOST, PORT, PATH);
			}
			else
			{
				log.info("configure()...system gadget is not reachable yet.");
			}
		}
		else
		{
			log.error("configure()...url of the system gadget not set.");
		}		
		// Returns false when the URL is unset or the system gadget is unreachable; otherwise it
		// returns the result of the restart request.
		return success;
	}
}
