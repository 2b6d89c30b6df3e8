/*
 * Starts and stops the Exchange gadget. prepare fills the static description fields of Gadget.
 * initialize sets up the file logger, the resource path and the export engine, then runs four
 * initialization steps in a fixed order. Each step stores its number in initmajorstate and
 * initminorstate and returns a boolean; the first false skips every later step and makes
 * initialize throw. The steps share the static dacconnection, which initSystemDB opens and destroy
 * releases.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;

/***********************************
 * Class Exchange
 * Startupclass for the DAC Exchange Gadget
 *
 */
public class Exchange extends Gadget {
	
	/**
	 * SerialVersionUID due to Serializable
	 */
	private static final long serialVersionUID = 1L;

	//gadget initialization 
	
	public static String initmajorstate = "0";
	/**
	 * With initmajorstate this names the step being run, from 1-1 to 1-4. Both become SUCCESS only
	 * after all four steps pass; after a failure they keep the numbers of the failing step.
	 */
	public static String initminorstate = "0";
	/**
	 * Holds the last message key set by step 1-2 or 1-4: either its success key or the
	 * connection's status message.
	 */
	public static String initmessage = null;
	
	//initialization specific values//
	
	public final static String DACCORDVERSION = "213";
	public final static String COMPATIBLEDACCORDVERSIONS = "212;213;220";
	public final static String REQUIREDCONNECTORVERSION = "220";
	
	public final static String UPDATE_SUPPORTEDCONNECTORVERSIONS = "";
	public final static String AUTOUPDATE_SUPPORTEDCONNECTORVERSIONS = "210;211;212";

	/**
	 * Used as the database id of the package and in the registration file name, giving
	 * integrationpackage_5.xml.
	 */
	public final static String INTEGRATIONPACKAGEID = "5";
	public final static String INTEGRATIONPACKAGEVERSION = "220";

	public static String workpath;
	public static String logpath;
	/**
	 * Set by initialize to the configured resource path plus res, for example /opt/app/res/.
	 */
	public static String resourcepath;
	
	public static ExportEngine exportengine = null;
	/**
	 * Created in initSystemDB, reused by steps 1-3 and 1-4, and released and cleared in destroy.
	 */
	public static DACConnection dacconnection = null;
	
	/**
	 * Picks the system record that step 1-3 looks up and opens a session for.
	 */
	public static String systemid = "1";

	
	/**
	 * Method prepare
	 * sets the static values describing this Gadget
	 * @return void
	 */
	public void prepare() {
		// initialize logs NAME and VERSION, and the step failure messages build their hint from
		// PATH, so these values appear there.
		Gadget.PROJECTNAME = "daccord-exchange-gadget";
		Gadget.VERSION = "2.2.0";
		Gadget.NAME = "exchange";
		Gadget.DESCRIPTION = "the daccord exchange gadget";
		Gadget.PATH = "exchange";
		Gadget.ENVNAME = "DAC_EXCHANGE_HOME";
		Gadget.CONFIGPROJECTNAME = "daccord-system-gadget";
		Gadget.CONFIGENVNAME = "DAC_SYSTEM_HOME";
	}
	
	
	/**
	 * setup methods
	 *
	 * @throws Exception if one of the initialization steps fails
	 */
	public void initialize() throws Exception {
		
		// Written through the log inherited from Gadget, before it is replaced by the file logger
		// below.
		log.info("initialize()...[running]");
		
		/*logger setup*/
		
		log = prepareFileLogger(
				gdConfig.getParameter("loglevel"),
				gdConfig.getParameter("logpath"),
				gdConfig.getParameter("logfile"),
				gdConfig.getParameter("logfilesizemax"),
				gdConfig.getParameter("logfilebackupindexmax"),
				null
		);
		
		log.info(seperator);
		log.info("startup()...Starting " + Gadget.NAME + " (Version " + VERSION + ").");
		log.info("Default Encoding: " + System.getProperty("file.encoding"));		
		log.info("Default Charset: " + Charset.defaultCharset().displayName());
		
		/* resource path setup */
		
		String resourcepath = this.gdConfig.getResourcepath();
		
		// Ensures one trailing separator, so /opt/app becomes /opt/app/ and the next line gives
		// /opt/app/res/.
		if(!resourcepath.endsWith(File.separator)) {
			resourcepath = resourcepath + File.separator;
		}
		
		Exchange.resourcepath = resourcepath + "res" + File.separator;
		log.info("startup()...resource path: " + Exchange.resourcepath);
		
		/* export engine setup */
		
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
		// Uses the local resourcepath, without res: with /opt/app/ and a configured
		// exportresourcepath of tpl, the engine gets /opt/app/tpl.
		exportengine = new ExportEngine(
			resourcepath + exportresourcepath,
			"."
		);
		
		/* system initialisation */
		
		boolean initsuccess;
		
		// Each step runs only if all earlier ones returned true; the system database must be
		// reachable before the package can be registered in it.
		initsuccess = registerIntegrationPackageToFilesystem();
		
		if (initsuccess) {initsuccess = initSystemDB();}
		if (initsuccess) {initsuccess = registerIntegrationPackageToSystemDB();}
		if (initsuccess) {initsuccess = initHistoryDB();}
		
		if (initsuccess) {
			initmajorstate 		= "SUCCESS";
			initminorstate 		= "SUCCESS";
		} else {
			// Any failed step ends here, leaving initmajorstate and initminorstate at the numbers
			// of that step.
			throw new Exception("ERROR_INIT_GADGET");
		}


	}//initialize
	

	
	/**
	 * Shutdown requires to release all resources
	 *
	 * @return void
	 */
	@Override
	public void destroy() {
		
		log.info("destroy()...[running]");
		
		// dacconnection
		log.info("shutdown()...Stopping " + Gadget.NAME + ".");
		// The null check lets destroy run even when initSystemDB never created a connection.
		if (dacconnection != null) { dacconnection.destroy(); }
		dacconnection = null;
		exportengine = null;
		
		log.info("shutdown()..." + Gadget.NAME + " successfully stopped.");
		log.info(Gadget.seperator);	
					
		super.destroy();
		
	}


	/**
	 * initialization.
	 *
	 * return boolean
	 */
	private boolean registerIntegrationPackageToFilesystem() {

		initmajorstate = "1";
		initminorstate = "1";
		
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		Boolean success = false;

		log.info("startup()...registering integrationpackage to system via file.");
		
		String packagesdirectory = gdConfig.getResourcepath();
		// java.io.File drops a trailing separator, so /opt/gadgets/exchange/ yields /opt/gadgets,
		// and the next line gives /opt/gadgets/daccord-system-gadget/res/integrationpackages.
		packagesdirectory = new File(packagesdirectory).getParentFile().getPath();
		packagesdirectory = packagesdirectory + File.separator + "daccord-system-gadget" + File.separator + "res" + File.separator + "integrationpackages";
                File fPackagesdirectory = new File(packagesdirectory);
		
               	// When this directory is missing nothing is written, and the step still passes.
               	if(fPackagesdirectory.exists() &&
                   fPackagesdirectory.isDirectory() == true) {
				
			log.info("startup()...integrationpackages directory found on local filesystem.");
                    
			String filename = packagesdirectory + File.separator + "integrationpackage_" + INTEGRATIONPACKAGEID + ".xml";
			File fPackagesfile = new File(filename);
			
			// An existing file is left untouched and counts as success, so repeated starts do not
			// rewrite it.
			if(!fPackagesfile.exists()) {
			
				XML xmlIntegrationpackage = new XML("integrationpackage");
				
				xmlIntegrationpackage.appendNode("id", INTEGRATIONPACKAGEID);
				xmlIntegrationpackage.appendNode("url", "http://localhost:55080/exchange/");
				
				Path pFilepath = Paths.get(filename);
				// Success here depends only on the file write; the log line below is written
				// either way.
				success = xmlIntegrationpackage.toFileWithPath(pFilepath);
				
				log.info("startup()...successfully registered integrationpackage to system via file: " + filename);
			}
			else {
				success = true;
				log.info("startup()... integrationpackage registration already exists. This is fine.");
			}
			
		} else {
			success = true;
			log.info("startup()...directory for integrationpackages not found on local filesystem at path: " + packagesdirectory);
		}

		return success;
		
	}
	
	
	

	/**
	 * system db connection.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean initSystemDB()  throws Exception {
		
		initmajorstate = "1";
		initminorstate = "2";
		
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		log.info("startup()...connecting to system db.");
		log.info("startup()...at least the system db needs to be reached to get to the next step.");
		
		// Starts true; only the two status messages handled in the switch turn it false, so any
		// other error status still lets the step pass.
		Boolean success = true;
		
		String systemdbhost			= gdConfig.getParameter("systemdbhost", "system");
		log.info("startUp()...systemdbhost: " + systemdbhost);
		
		String systemdbport			= gdConfig.getParameter("systemdbport", "system");
		log.info("startUp()...systemdbport: " + systemdbport);
		
		String systemdbuser 		= gdConfig.getParameter("systemdbuser", "system");
		log.info("startUp()...systemdbuser: " + systemdbuser);
		
		String systemdbpassword 	= gdConfig.getParameter("systemdbpassword", "system");
		if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) { 
			log.info("startUp()...systemdbpassword successfully read.");
		}
		
		String historydbhost		= gdConfig.getParameter("historydbhost", "history");
		log.info("startUp()...historydbhost: " + historydbhost);
		
		String historydbport		= gdConfig.getParameter("historydbport", "history");
		log.info("startUp()...historydbport: " + historydbport);
		
		String historydbuser 		= gdConfig.getParameter("historydbuser", "history");
		log.info("startUp()...historydbuser: " + historydbuser);
		
		String historydbpassword 	= gdConfig.getParameter("historydbpassword", "history");
		if (historydbpassword != null && !historydbpassword.equalsIgnoreCase("")) { 
			log.info("startUp()...historydbpassword successfully read.");
		}

		/*check system db connectivity*/
		
		if (dacconnection == null || !dacconnection.isReady()) { 
			// A ready connection from an earlier run is reused. Otherwise a new one is built with
			// both the system and the history database parameters, and initHistoryDB later checks
			// its status.
			dacconnection = new DACConnection(
					DACCORDVERSION,
					systemdbhost, systemdbport, systemdbuser, systemdbpassword, 
					historydbhost, historydbport, historydbuser, historydbpassword
			);
		}
		
		if (!dacconnection.hasStatusError()) { 
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";	
			log.info(DACMessages.text(initmessage));  	
		} else {
			if (dacconnection != null) { dacconnection.destroy(); }
			initmessage = dacconnection.statusmessage();
			// The switch reads the status message after destroy has been called; step failure
			// depends only on which message is returned.
			switch (dacconnection.statusmessage()) {
				case "ERROR_SYSTEMDB_NOCONNECTION":
					log.error(DACMessages.text(dacconnection.statusmessage()));
					success = false;
					break;
				case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
					log.error(DACMessages.text(dacconnection.statusmessage()));
					success = false;
					break;
			}//end switch
		}//end if
	
		
		if (success) {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);	
		} else {
			log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
			log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
		}
	
		return success;

	}
	

	/**
	 * system db configuration.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean registerIntegrationPackageToSystemDB() throws Exception {
		

		initmajorstate = "1";
		initminorstate = "3";

		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

		log.info("startup()...registering integrationpackage to system database.");    
		
		Boolean success = false;	
				
		// Registration needs the system with id systemid to exist in the system DB; if it does
		// not, the step is skipped and passes.
		DACSystem dacsystem = new DACSystem(dacconnection, systemid, false);
		
		// An error status on the system lookup means the system is not configured, and the else
		// branch passes the step.
		if (!dacsystem.hasStatusError()) {

			String portalid = "1";

			try {
				// Can throw DACSessionException, which is caught below, so every call in this try
				// block needs a valid session.
				DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

				log.info("startup()...checking existence of integration package in system database.");

				DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, false);
				
				// With no database entry, the package is created with the fixed id, version, names
				// and descriptions. Otherwise the existing entry is updated below.
				if (!integrationpackage.hasDBObject()) {
	
					log.info("startup()...No integrationpackage with this id found in database ... creating a new one!");
	
					integrationpackage.configure(
							INTEGRATIONPACKAGEID, INTEGRATIONPACKAGEVERSION, "Exchange", "Exchange",
							"This is the Exchange Integrationpackage", "Dies ist das Exchange-Integrationpaket", "http://localhost:55080/exchange/", "exchange", 
							"dacexchange", "Exchange"
					);
					
				} else {
					
					log.info("startup()...integration package found. It's current status is " + integrationpackage.statusmessage());
					
					// Sets the system type only when it is null or empty, but the update on the
					// next line runs in both cases.
					if (integrationpackage.systemtypeid() == null || integrationpackage.systemtypeid().equalsIgnoreCase("")) {
						integrationpackage.setSystemtypeid("Exchange");
					}
					integrationpackage.updateSystemWithSystemtypeid("Exchange");
					
					DataHelper.updateSystemWithType(log, dacsession);
				}
				
				log.info("startup()...checking existence of portal in system database.");
					
				// In this branch the result of the step comes only from the portal integration,
				// after the package has been created or updated.
				success = DataHelper.implementPortalIntegration(
					log, dacsession, portalid
				);

			} catch(DACSessionException e) {
				// The exception is only logged and the step passes.
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
				success = true;
			}

		} else {
			log.info("startup()...daccord system with id: " + systemid + " currently not configured in the system database.");
			// With no configured system the registration is postponed, and the step reports
			// success so that initialization goes on.
			success = true;
		}
		
		if (success) {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		} else {
			log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
		}
		
		return success;

	}

	

	/**
	 * history db connection.
	 *
	 * @return boolean
	 */
	private static boolean initHistoryDB() {
		
		initmajorstate = "1";
		initminorstate = "4";
		
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		log.info("startup()...connecting to history db.");
		log.info("startup()...the history db needs to be reached to get to the next step.");
		
		Boolean success = true;

		// Opens no new connection; it checks the status of the connection from step 1-2, which
		// already holds the history database parameters.
		if (!dacconnection.hasStatusError()) { 
			initmessage = "SUCCESS_HISTORYDB_CONNECTION";	
			log.info(DACMessages.text(initmessage));  		
		} else {
			if (dacconnection != null) { dacconnection.destroy(); }
			initmessage = dacconnection.statusmessage();
			switch (dacconnection.statusmessage()) {
				case "ERROR_HISTORYDB_NOCONNECTION":
					log.error(DACMessages.text(dacconnection.statusmessage()));
					success = false;
					break;
				case "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER":
					log.error(DACMessages.text(dacconnection.statusmessage()));
					success = false;
					break;
			}//end switch
		}//end if
	
		
		if (success) {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);	
		} else {
			log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
			log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
		}
		
		return success;

	}


	/**
	 * gets the free memory
	 *
	 * @return Long
	 */
	public static Long getFreeMemory() {
		// Adds the heap not yet claimed from the system to the free part of the claimed heap: with
		// max 1024, total 256 and free 100 MB it returns 868 MB.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}
	
	
	
}//END OF CLASS
