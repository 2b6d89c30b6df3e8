/*
 * Starts up and shuts down a gadget that registers its integration package and connects to the
 * system and history databases. prepare fills the shared Gadget identity fields. initialize then
 * builds the file logger and export engine and runs four numbered steps in a fixed order: file
 * registration, system database connection, database registration with portal integration, and the
 * history database check. Each step writes its number into the static init state fields and
 * returns a flag; the first false flag skips the remaining steps and makes initialize throw. The
 * static connection opened in step 1-2 is reused by later steps and released by destroy.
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
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * All state is held in static fields, so every instance shares the same connection, export engine,
 * paths and init state.
 */
public class EntraID extends Gadget {

    private static final long serialVersionUID = 1L;
    /**
     * Progress markers for startup. Each step overwrites both fields with its own numbers, from
     * 1-1 to 1-4, so after a failure they name the step that failed. Both become SUCCESS only when
     * all four steps pass.
     */
    public static String initmajorstate = "0";
    public static String initminorstate = "0";
    /**
     * Status key from the last database check. It is either a SUCCESS key set by the step itself
     * or the connection's status message, and it is turned into log text through DACMessages.text.
     */
    public static String initmessage = null;

    /**
     * Version lists are kept as single semicolon-separated strings.
     */
    public static final String DACCORDVERSION = "213";
    public static final String COMPATIBLEDACCORDVERSIONS = "210;211;212;213";
    public static final String REQUIREDCONNECTORVERSION = "213";
    public static final String UPDATE_SUPPORTEDCONNECTORVERSIONS = "";
    public static final String AUTOUPDATE_SUPPORTEDCONNECTORVERSIONS = "210;211;212";
    /**
     * Identifier used to look up and create the integration package in the system database in step
     * 1-3. The file name written in step 1-1 carries the same number as a literal.
     */
    public static final String INTEGRATIONPACKAGEID = "6";
    public static final String INTEGRATIONPACKAGEVERSION = "213";

    /** work, log and resource paths */
    public static String workpath;
    public static String logpath;
    /**
     * Set by initialize to the configured resource path followed by a res subdirectory. It always
     * ends in a separator.
     */
    public static String resourcepath;

    /** export engine */
    public static ExportEngine exportengine = null;

    /** daccord connection */
    public static DACConnection dacconnection = null;

    /**
     * Identifier of the system record read in step 1-3. The session is opened against the same
     * identifier.
     */
    public static String systemid = "1";

    public EntraID() {
    }

    /**
     * Sets the static identity fields that initialize and destroy later read for log lines, and
     * that the failure hints read for the configuration path.
     */
    public void prepare() {
        Gadget.PROJECTNAME = "daccord-entraid-gadget";
        Gadget.VERSION = "2.1.3";
        Gadget.NAME = "entraid";
        Gadget.DESCRIPTION = "the daccord entra id gadget";
        Gadget.PATH = "entraid";
        Gadget.ENVNAME = "DAC_ENTRAID_HOME";
        Gadget.CONFIGPROJECTNAME = "daccord-system-gadget";
        Gadget.CONFIGENVNAME = "DAC_SYSTEM_HOME";
    }

    public void initialize() throws Exception {
        // This line goes through the logger that existed before the file logger built on the next
        // line replaces it.
        log.info("initialize()...[running]");
        log = this.prepareFileLogger( gdConfig.getParameter( "loglevel" ), gdConfig.getParameter( "logpath" ), gdConfig.getParameter( "logfile" ), gdConfig.getParameter( "logfilesizemax" ), gdConfig.getParameter( "logfilebackupindexmax" ), null );
         log.info( Gadget.seperator );
         log.info( "startup()...Starting "  + Gadget.NAME + " (Version " + Gadget.VERSION + ")." );
        // set path for resource files.
        String resourcepath = gdConfig.getResourcepath();
         // Adds a separator when it is missing so the subpaths join correctly. For example,
         // /opt/gadget becomes /opt/gadget/, and then /opt/gadget/res/.
         if (!resourcepath.endsWith(File.separator)) {
            resourcepath = resourcepath + File.separator;
         }
        EntraID.resourcepath = resourcepath + "res" + File.separator;
         log.info( "startup()...resource path: " + EntraID.resourcepath  );
         // The export engine is rooted at the local resource path plus this value, not under the
         // res subdirectory stored in the static field. With /opt/gadget/ and export, the root is
         // /opt/gadget/export.
         String exportresourcepath = gdConfig.getParameter( "exportresourcepath", "export" );
             exportengine = new ExportEngine( resourcepath + exportresourcepath, "." );

         // Each step runs only if every earlier step returned true. A failed file registration
         // therefore leaves the databases untouched and the init state at 1-1.
         boolean initsuccess = registerIntegrationPackageToFilesystem();
         // system db initialization.
         if (initsuccess) {
             initsuccess = initSystemDB();
         }
         // register integrationpackage to system db.
         if (initsuccess) {
             initsuccess = registerIntegrationPackageToSystemDB();
         }
         // history db initialization.
         if (initsuccess) {
             initsuccess = initHistoryDB();
         }
         if (initsuccess) {
             // Reached only after all four steps succeed. The markers are overwritten so they no
             // longer show the last step number.
             initmajorstate = "SUCCESS";
             initminorstate = "SUCCESS";
             log.info( "**********************************************************" );
             log.info( "**                                                      **" );
             log.info( "**                     S U C C E S S                    **" );
             log.info( "**                                                      **" );
             log.info( "**********************************************************" );
              // The result is in bytes, so dividing by 1024 gives the kilobytes that are logged.
              long freemem = getFreeMemory();
             log.info("startup()...Free Memory: " + freemem / 1024 + " kbytes." );
         } else {
             log.info( "**********************************************************" );
             log.info( "**                                                      **" );
             log.info( "**                     E R R O R                        **" );
             log.info( "**                                                      **" );
             log.info( "**********************************************************" );
             
             // Every step failure surfaces as this same message. The init state fields still hold
             // the number of the step that failed.
             throw new Exception("ERROR_INVALID_CONFIGFILE");
         }
    }

    @Override
	public void destroy() {
        log.info("destroy()...[running]");
        log.info("shutdown()...Stopping " + Gadget.NAME + "." );

        if (dacconnection != null) {
            dacconnection.destroy();
        }

        // Clearing the static fields makes the next initialize build a new connection, because
        // step 1-2 reuses only a non-null connection that reports ready.
        dacconnection = null;
        exportengine = null;
        log.info( "shutdown()..." + Gadget.NAME + " successfully stopped." );
        log.info( Gadget.seperator );
        super.destroy();
    }
    
    /**
     * Step 1-1 writes a small XML registration file into the system gadget's integrationpackages
     * directory. A missing directory and an existing file both count as success, so only a failed
     * write can stop startup here.
     */
    private boolean registerIntegrationPackageToFilesystem() {
    	// 1-1 registration of integrationpackage to filesystem.
        initmajorstate = "1";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate );

        Boolean success = false;
        log.info("startup()...registering integrationpackage to system via file." );
        // check structure of integrationpackages directory and it's integrationpackage file.
        String packagesdirectory = gdConfig.getResourcepath();
        // The target sits beside this gadget's resource directory. For example,
        // /opt/gadgets/entraid has the parent /opt/gadgets, which leads to
        // /opt/gadgets/daccord-system-gadget/res/integrationpackages.
        packagesdirectory = new File( packagesdirectory ).getParentFile().getPath();
        packagesdirectory = packagesdirectory + File.separator + "daccord-system-gadget" + File.separator + "res" + File.separator + "integrationpackages";
        File fPackagesdirectory = new File( packagesdirectory );
        // When the directory is absent, the step is logged and treated as success, not as an
        // error.
        if (fPackagesdirectory.exists() && fPackagesdirectory.isDirectory()) {
            log.info("startup()...integrationpackages directory found on local filesystem." );
            String filename = packagesdirectory + File.separator + "integrationpackage_6.xml";
            File fPackagesfile = new File( filename );
            // An existing file is never overwritten, so edits made to it outside this gadget
            // survive restarts.
            if (!fPackagesfile.exists()) {
                // register integration package to the system through a file in the integrationpackages directory.
                // The file is only written if it does not exist yet.
                XML xmlIntegrationpackage = new XML( "integrationpackage" );
                xmlIntegrationpackage.appendNode( "id", "6" );
                xmlIntegrationpackage.appendNode( "url", "http://localhost:55080/entraid/" );
                Path pFilepath = Paths.get( filename );
                // The step result comes only from the write. The log line below is written either
                // way.
                success = xmlIntegrationpackage.toFileWithPath( pFilepath );
                log.info("startup()...successfully registered integrationpackage to system via file: " + filename );
            } else {
                success = true;
                log.info("startup()... integrationpackage registration already exists. This is fine." );
            }
        } else {
            success = true;
            log.info("startup()...directory for integrationpackages not found on local filesystem at path: " + packagesdirectory  );
        }

        return (success);
    }

    /**
     * Step 1-2 reads the connection parameters for both databases from configuration and opens one
     * shared connection. It decides success from the connection's status message.
     */
    private static boolean initSystemDB() throws Exception {
        // 1-2 system db initialization.
        initmajorstate = "1";
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate );

        /* 1-2 a) connect to system db. */

         log.info("startup()...connecting to system db.");
         log.info("startup()...at least the system db needs to be reached to get to the next step." );
         Boolean success = true;

         /* read the system db parameters */
         String systemdbhost = gdConfig.getParameter( "systemdbhost", "system" );
         log.info("startUp()...systemdbhost: " + systemdbhost );
         String systemdbport = gdConfig.getParameter( "systemdbport", "system" );
         log.info("startUp()...systemdbport: " + systemdbport );
         String systemdbuser = gdConfig.getParameter( "systemdbuser", "system" );
         log.info("startUp()...systemdbuser: " + systemdbuser );
         String systemdbpassword = gdConfig.getParameter( "systemdbpassword", "system");
         // Only the presence of the password is logged, never its value.
         if ((systemdbpassword != null) && (!systemdbpassword.equalsIgnoreCase(""))) {
            log.info("startUp()...systemdbpassword successfully read." );
        }
        /* read the history db parameters */
        String historydbhost = gdConfig.getParameter( "historydbhost", "history" );
        log.info("startUp()...historydbhost: " + historydbhost );
        String historydbport = gdConfig.getParameter( "historydbport", "history" );
        log.info("startUp()...historydbport: " + historydbport );
        String historydbuser = gdConfig.getParameter( "historydbuser", "history" );
        log.info("startUp()...historydbuser: " + historydbuser );
        String historydbpassword = gdConfig.getParameter( "historydbpassword", "history");
        if ((historydbpassword != null) && (!historydbpassword.equalsIgnoreCase(""))) {
            log.info("startUp()...historydbpassword successfully read." );
        }
        // An existing connection that reports ready is kept, so a repeated initialize does not
        // open a second one.
        if ((dacconnection == null) || (!dacconnection.isReady())) {
            dacconnection = new DACConnection( "213",
                                               systemdbhost,
                                               systemdbport,
                                               systemdbuser,
                                               systemdbpassword,
                                               historydbhost,
                                               historydbport,
                                               historydbuser,
                                               historydbpassword );
        }
        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
             log.info(DACMessages.text( initmessage ));
        } else {
            initmessage = dacconnection.statusmessage();
            // Only these two status messages fail the step. Any other error status falls to
            // default, leaving success true. For example, a history-side status here still lets
            // startup reach step 1-4, which checks it.
            switch (dacconnection.statusmessage()) {
                case "ERROR_SYSTEMDB_NOCONNECTION":
                    log.error(DACMessages.text( dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
                    log.error(DACMessages.text( dacconnection.statusmessage()));
                    success = false;
                    break;
                default:
                    break;
            }
            // The connection is released only when the step fails.
            if (!success) {
                dacconnection.destroy();
            }
        }
        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate );
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate );
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + Gadget.PATH + "/index.html" );
        }
        
        return ( success );
    }

    /**
     * Step 1-3 needs the system record to exist. If it does, a session is opened, the integration
     * package is created or its system type is filled in, and portal integration runs. Its result
     * alone decides the step.
     */
    private static boolean registerIntegrationPackageToSystemDB() throws Exception {
        boolean success = false;
        String portalid = null;
        // 1-3 register integrationpackage to system.
        initmajorstate = "1";
        initminorstate = "3";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate );
        log.info("startup()...registering integrationpackage to system database." );

        // 1-3 a) check if integrationpackage exists in system db and register integrationpackage if neccessary.
        DACSystem dacsystem = new DACSystem( dacconnection, systemid );
        // When the system record has an error status, success stays false, so initialize throws
        // even though this is logged at info level.
        if (!dacsystem.hasStatusError()) {
            // the system exists in the system database.
                portalid = "1";
                try {
                    // DACSession is built with the configured token; this step does not use the
                    // token.
                    DACSession dacsession = new DACSession( dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system") ); // the sessiontoken is without interest here.
                    log.info("startup()...checking existence of integration package in system database." );
                    DACIntegrationpackage integrationpackage = new DACIntegrationpackage( dacsession, INTEGRATIONPACKAGEID, false );
                    // A package with no database object is created with fixed identity,
                    // descriptions, URL, path names and the system type id.
                    if (!integrationpackage.hasDBObject()) {
                        /* the instance of the system currently does not have an integrationpackage. Create one! */
                        log.info("startup()...No integrationpackage with this id found in database ... creating a new one!" );
                        integrationpackage.configure(   INTEGRATIONPACKAGEID,
                                                    INTEGRATIONPACKAGEVERSION,
                                                    "Entra ID",
                                                    "Entra ID",
                                                    "This is the Entra ID Integrationpackage",
                                                    "Dies ist das Entra ID Integrationpaket",
                                                    "http://localhost:55080/entraid/",
                                                    "entraid",
                                                    "dacentraid",
                                                    "EntraIDTenant");
                    } else {
                        log.info("startup()...integration package found. It's current status is " + integrationpackage.statusmessage() );
                        /* the integrationpackage already has a dbobject in the system db.
                           Set the systemtypeid if it is missing. */
                        if ((integrationpackage.systemtypeid() == null) || (integrationpackage.systemtypeid().equalsIgnoreCase(""))) {
                            integrationpackage.setSystemtypeid( "EntraIDTenant" );
                        }
                        // This update runs for every existing package, whether or not the id had
                        // to be filled in.
                        integrationpackage.updateSystemWithSystemtypeid("EntraIDTenant");
                    }
                    // b) portal integration.
                    log.info("startup()...checking existence of portal in system database." );
                    // Only the portal integration result decides this step. Creating or updating
                    // the package does not change success.
                    success = ( DataHelper.implementPortalIntegration(log, dacsession, portalid));
                } catch (DACSessionException e) {
                    log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
                }
            } else {
                log.info("startup()...daccord system with id: " + systemid + " currently not configured in the system database." );
            }
        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate );
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate );
        }

        return ( success );
    }

    /**
     * Step 1-4 opens no new connection. It checks the status of the shared connection from step
     * 1-2, which was built with the history parameters as well.
     */
    private static boolean initHistoryDB() {
        // 1-4 history db initialization.
        initmajorstate = "1";
        initminorstate = "4";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate );

        /* 1-4 a) connect to history db. */

         log.info("startup()...connecting to history db.");
         log.info("startup()...the history db needs to be reached to get to the next step." );
         Boolean success = true;
        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_HISTORYDB_CONNECTION";
             log.info(DACMessages.text( initmessage ));
        } else {
            if (dacconnection != null) {
                dacconnection.destroy();
            }
            initmessage = dacconnection.statusmessage();
            // As in step 1-2, only these two history status messages fail the step. Any other
            // error status leaves success true.
            switch (dacconnection.statusmessage()) {
                case "ERROR_HISTORYDB_NOCONNECTION":
                    log.error(DACMessages.text( dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER":
                    log.error(DACMessages.text( dacconnection.statusmessage()));
                    success = false;
                    break;
                default:
                    break;
            }
        }
        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate );
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate );
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + Gadget.PATH + "/index.html" );
        }
        return ( success );
    }
    
	/**
	 * Adds the heap the JVM may still grow into to the free part of the current heap. For example,
	 * a 1024 MB maximum, a 256 MB current heap and 100 MB free give 768 + 100 = 868 MB.
	 */
	public static Long getFreeMemory() {
		return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory();
	}

}
