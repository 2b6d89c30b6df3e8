/*
 * Sets up the Active Directory gadget of the daccord system, starts it in order, and shuts it
 * down. prepare only fills in the inherited identity fields. initialize swaps in a file logger,
 * resolves the resource and export paths, then runs four numbered startup steps in a fixed order:
 * file registration, system DB connection, system DB registration, history DB check. Each step
 * runs only if the previous one returned true. The steps share static state: the single
 * DACConnection, the major/minor step counters, and the last status message key. destroy releases
 * the connection and the export engine before handing over to the parent class.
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
 * The ActiveDirectory class extends the Gadget class
 * and takes the role of a Daccord Gadget.
 *
 * @see {@link Gadget}
 */
public class ActiveDirectory extends Gadget {

    private static final long serialVersionUID = 1L;

    // internal properties
    public static String initmajorstate = "0";
    /**
     * Each startup step overwrites the major/minor pair at its start, so after a failure the pair
     * names the failed step, such as "1-3". Both values become "SUCCESS" only once all four steps
     * pass.
     */
    public static String initminorstate = "0";
    /**
     * Holds the message key of the most recent connection check. This is either a fixed success
     * key or the status message reported by the connection.
     */
    public static String initmessage = null;

    // internal application properties
    public static final String DACCORDVERSION                               = "213";
    public static final String COMPATIBLEDACCORDVERSIONS                    = "210;211;212;213";
    public static final String REQUIREDCONNECTORVERSION                     = "213";
    public static final String UPDATE_SUPPORTEDCONNECTORVERSIONS            = "200";
    public static final String AUTOUPDATE_SUPPORTEDCONNECTORVERSIONS        = "210;211;212";
    /**
     * Written as the id into both the XML file and the database registration. The file name
     * "integrationpackage_2.xml" spells the id out separately, so changing this value means
     * changing that name too.
     */
    public static final String INTEGRATIONPACKAGEID                         = "2";
    public static final String INTEGRATIONPACKAGEVERSION                    = "213";

    public static String workpath;
    public static String logpath;
    /**
     * Set by initialize to the configured resource path followed by "res" and a separator. The
     * setting is static, so every instance sees it.
     */
    public static String resourcepath;

    /**
     * Created in initialize and set back to null in destroy. Between those two calls it is shared
     * by every user of the class.
     */
    public static ExportEngine exportengine = null;

    /**
     * daccord connection related properties
     */
    public static DACConnection dacconnection = null;

    /**
     * daccord system related properties
     */
    public static String systemid = "1";

    /**
     * The prepare method implements the Gadget prepare method.
     *
     * @see Gadget
     */
    public void prepare() {
        // internal compiletime properties
        PROJECTNAME = "daccord-activedirectory-gadget";
        // These assignments only fill in inherited fields. PATH is reused later in the
        // reconfiguration hint that is logged when a database step fails.
        VERSION = "2.1.3";
        NAME = "activedirectory";
        DESCRIPTION = "the daccord activedirectory gadget";
        PATH = "activedirectory";
        ENVNAME = "DAC_ACTIVEDIRECTORY_HOME";
        CONFIGPROJECTNAME = "daccord-system-gadget";
        CONFIGENVNAME = "DAC_SYSTEM_HOME";
    }

    /**
     * The initialize method implements the Gadget initialize method.
     *
     * @throws Exception to capture problems within initialization
     * @see Gadget
     */
    public void initialize() throws Exception {
        // Written through the logger in place before the call below replaces it with the file
        // logger built from the "logpath" and "logfile" settings.
        log.info("initialize()...[running]");

        // configure logging
        log = prepareFileLogger(gdConfig.getParameter("loglevel"),
                gdConfig.getParameter("logpath"),
                gdConfig.getParameter("logfile"),
                gdConfig.getParameter("logfilesizemax"),
                gdConfig.getParameter("logfilebackupindexmax"),
                null);
        log.info(Gadget.seperator);

        log.info("startup()...Starting " + Gadget.NAME + " (Version " + VERSION + ").");

        // This local variable shadows the static field. The separator check turns "/opt/gadget"
        // into "/opt/gadget/", and the static field then becomes "/opt/gadget/res/".
        String resourcepath = gdConfig.getResourcepath();
        if (!resourcepath.endsWith(File.separator)) {
            resourcepath += File.separator;
        }
        ActiveDirectory.resourcepath = resourcepath + "res" + File.separator;
        log.info("startup()...resource path: " + ActiveDirectory.resourcepath);

        /**
         * instantiation of export engine
         */
        String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
        // The export engine is built from the local path, which has no "res" segment. With a
        // parameter value of "export", the example above gives "/opt/gadget/export".
        exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");

        boolean initsuccess;

        // register integrationpackage in system by file
        initsuccess = registerIntegrationPackageToFilesystem();

        // Each step is skipped once any earlier one has returned false. The order matters: the
        // system DB registration and the history check both use the connection created by
        // initSystemDB.
        if (initsuccess) {
            initsuccess = initSystemDB();
        }
        if (initsuccess) {
            initsuccess = registerIntegrationPackageToSystemDB();
        }

        if (initsuccess) {
            initsuccess = initHistoryDB();
        }

        if (initsuccess) {
            initmajorstate = "SUCCESS";
            initminorstate = "SUCCESS";
        } else {
            // No step name goes into the exception. Callers can read initmajorstate,
            // initminorstate and initmessage, which still describe the step that failed.
            throw new Exception("ERROR_INIT_GADGET");
        }
    }

    /**
     * The destroy method implements the Gadget destroy method.
     *
     * @see Gadget
     */
    @Override
    public void destroy() {
        log.info("destroy()...[running]");

        log.info("shutdown()...Stopping " + Gadget.NAME + ".");

        // The field is set to null afterwards, so a later initSystemDB finds no connection and
        // builds a new one instead of reusing a destroyed one.
        if (dacconnection != null) {
            dacconnection.destroy();
        }
        dacconnection = null;
        exportengine = null;

        log.info("shutdown()..." + Gadget.NAME + " successfully stopped.");
        log.info(Gadget.seperator);

        // The parent's destroy runs last, after this class has released its own resources and
        // written its final log lines.
        super.destroy();
    }

    /**
     * This method creates a special xml file named
     * "integrationpackage_<id>.xml" containing the url for sending requests
     * to the gadget.
     *
     * @return success Boolean value representing successstate.
     */
    private boolean registerIntegrationPackageToFilesystem() {

        // register integrationpackage in system by file
        initmajorstate = "1";
        // Step 1-1 writes a registration file into the system gadget's resource tree, which lies
        // beside this gadget's own resource directory.
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

        Boolean success = false;
        log.info("startup()...registering integrationpackage to system via file.");

        // check existence of local directory for integrationpackages
        String packagesdirectory = gdConfig.getResourcepath();
        // The directory is found relative to the parent of the resource path. For example,
        // "/opt/dac/activedirectory" leads to
        // "/opt/dac/daccord-system-gadget/res/integrationpackages".
        packagesdirectory = new File(packagesdirectory).getParentFile().getPath();
        packagesdirectory += File.separator
                + "daccord-system-gadget"
                + File.separator
                + "res"
                + File.separator
                + "integrationpackages";
        File fPackagesdirectory = new File(packagesdirectory);
        if (fPackagesdirectory.exists() && fPackagesdirectory.isDirectory()) {
            log.info("startup()...integrationpackages directory found on local filesystem.");

            // check existence of file for integrationpackage
            String filename = packagesdirectory + File.separator + "integrationpackage_2.xml";
            File fPackagesfile = new File(filename);
            // An existing file is left as it is, so a changed URL is not written into a file that
            // is already there. A missing directory also counts as success, which means this step
            // fails only when writing a new file fails.
            if (!fPackagesfile.exists()) {
                XML xmlIntegrationpackage = new XML("integrationpackage");
                xmlIntegrationpackage.appendNode("id", ActiveDirectory.INTEGRATIONPACKAGEID);
                // Keep this URL the same as the one passed to configure in the database
                // registration below.
                xmlIntegrationpackage.appendNode("url", "http://localhost:55080/activedirectory/");

                // create file
                Path pFilepath = Paths.get(filename);

                // The step result comes from the write itself, so a failed write makes initialize
                // abort.
                success = xmlIntegrationpackage.toFileWithPath(pFilepath);
                log.info("startup()...successfully registered integrationpackage to system via file: " + filename);
            } else {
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
     * This method initializes the connection to the system database.
     *
     * @return success Boolean value representing successstate.
     * @throws Exception Generic exception type.
     */
    private static boolean initSystemDB() throws Exception {
        // init systemdb
        initmajorstate = "1";
        // Step 1-2 reads the system and history database settings together, because a single
        // DACConnection is built from both sets.
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

        log.info("startup()...connecting to system db.");
        log.info("startup()...at least the system db needs to be reached to get to the next step.");

        Boolean success = true;

        String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
        log.info("startUp()...systemdbhost: " + systemdbhost);

        String systemdbport = gdConfig.getParameter("systemdbport", "system");
        log.info("startUp()...systemdbport: " + systemdbport);

        String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
        log.info("startUp()...systemdbuser: " + systemdbuser);

        String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
        // Only the presence of the password is logged. A null or empty value simply produces no
        // log line.
        if ((systemdbpassword != null) && (!systemdbpassword.equalsIgnoreCase(""))) {
            log.info("startUp()...systemdbpassword successfully read.");
        }

        String historydbhost = gdConfig.getParameter("historydbhost", "history");
        log.info("startUp()...historydbhost: " + historydbhost);

        String historydbport = gdConfig.getParameter("historydbport", "history");
        log.info("startUp()...historydbport: " + historydbport);

        String historydbuser = gdConfig.getParameter("historydbuser", "history");
        log.info("startUp()...historydbuser: " + historydbuser);

        String historydbpassword = gdConfig.getParameter("historydbpassword", "history");
        if ((historydbpassword != null) && (!historydbpassword.equalsIgnoreCase(""))) {
            log.info("startUp()...historydbpassword successfully read.");
        }

        // A connection that already exists and reports ready is reused. Otherwise a new connection
        // is built from the settings read above.
        if ((dacconnection == null) || (!dacconnection.isReady())) {
            dacconnection = new DACConnection(DACCORDVERSION,
                    systemdbhost, systemdbport, systemdbuser, systemdbpassword,
                    historydbhost, historydbport, historydbuser, historydbpassword);
        }
        // Any status error fails the step; the switch below only changes which key gets logged.
        // initmessage receives the connection's status message, so the caller can tell which key
        // caused the failure.
        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
            log.info(DACMessages.text(initmessage));
        } else {
            if (dacconnection != null) {
                dacconnection.destroy();
            }
            initmessage = dacconnection.statusmessage();
            switch (dacconnection.statusmessage()) {
                case "ERROR_SYSTEMDB_NOCONNECTION":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                // Status errors other than the two listed fail the step as well.
                default:
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
            }
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
            // Leaves the step result unchanged; it only points the operator at this gadget's
            // configuration page under PATH.
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return success;
    }

    /**
     * This method registers the the integrationpackage with the system database.
     *
     * @return success Boolean value representing successstate.
     * @throws Exception Generic exception type.
     */
    private static boolean registerIntegrationPackageToSystemDB() throws Exception {

        // register integrationpackage in datastorage
        initmajorstate = "1";
        // Step 1-3 starts with success set to false. Only the result of
        // DataHelper.implementPortalIntegration can make it true.
        initminorstate = "3";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

        log.info("startup()...registering integrationpackage to system database.");
        Boolean success = false;

        // systemid defaults to "1". If that system is not known in the database, the step is
        // logged as not configured and returns false, which still aborts initialize.
        DACSystem dacsystem = new DACSystem(dacconnection, ActiveDirectory.systemid);
        if (!dacsystem.hasStatusError()) {
            // Fixed portal id handed to DataHelper when it checks the portal integration.
            String portalid = "1";
            // A DACSessionException is caught and only logged, but success stays false. The
            // message calls this acceptable, yet initialize still throws.
            try {

                // initializing session
                DACSession dacsession = new DACSession(dacconnection, ActiveDirectory.systemid, gdConfig.getParameter("systemsessiontoken", "system"));

                // check existence of integrationpackage in datastorage
                log.info("startup()...checking existence of integration package in system database.");
                DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, false);
                // If no database object exists for the package id, configure is called with the
                // id, the daccord version, names and descriptions (English and German), the gadget
                // URL, and the system type "ActiveDirectoryDomain".
                if (!integrationpackage.hasDBObject()) {
                    log.info("startup()...No integrationpackage with this id found in database ... creating a new one!");

                    // create new DACIntegrationpackage object
                    integrationpackage.configure(INTEGRATIONPACKAGEID,
                            DACCORDVERSION,
                            "Active Directory", "Active Directory",
                            "This is the ActiveDirectory Integrationpackage",
                            "Dies ist das Active Directory-Integrationpaket",
                            "http://localhost:55080/activedirectory/",
                            "activedirectory",
                            "dacactivedirectory",
                            "ActiveDirectoryDomain");
                } else {
                    log.info("startup()...integration package found. It's current status is " + integrationpackage.statusmessage());
                    // For a package that already exists, a null or empty system type id is filled
                    // in first. The update with "ActiveDirectoryDomain" then runs in every case of
                    // this branch.
                    if ((integrationpackage.systemtypeid() == null)
                            || (integrationpackage.systemtypeid().equalsIgnoreCase(""))) {
                        integrationpackage.setSystemtypeid("ActiveDirectoryDomain");
                    }
                    integrationpackage.updateSystemWithSystemtypeid("ActiveDirectoryDomain");
                }

                log.info("startup()...checking existence of portal in system database.");
                // This return value alone decides whether step 1-3 passes.
                success = DataHelper.implementPortalIntegration(log, dacsession, portalid);
            } catch (DACSessionException e) {
                log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
            }
        } else {
            log.info("startup()...daccord system with id: " + ActiveDirectory.systemid + " currently not configured in the system database.");
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
        }
        return success;
    }

    /**
     * This method initializes the connection to the history database.
     *
     * @return success Boolean value representing successstate.
     */
    private static boolean initHistoryDB() {
        // init historydb
        initmajorstate = "1";
        // Step 1-4 opens no new connection. It re-checks the status of the shared connection from
        // step 1-2, which was built with the history database settings as well.
        initminorstate = "4";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);

        log.info("startup()...connecting to history db.");
        log.info("startup()...the history db needs to be reached to get to the next step.");

        Boolean success = true;
        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_HISTORYDB_CONNECTION";
            log.info(DACMessages.text(initmessage));
        } else {
            // As in the system step, the connection is destroyed before its status message is read
            // and logged.
            if (dacconnection != null) {
                dacconnection.destroy();
            }
            initmessage = dacconnection.statusmessage();
            // Every case sets success to false. The listed keys are logged exactly like any other
            // status error.
            switch (dacconnection.statusmessage()) {
                case "ERROR_HISTORYDB_NOCONNECTION":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                // As in the system step, unlisted status errors fail this step as well.
                default:
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
            }
        }
        if (success) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        } else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return success;
    }

    public static Long getFreeMemory() {

        // Adds the heap not yet claimed by the JVM to the free part of the claimed heap; all
        // values are in bytes. For example, with max 1024 MB, total 256 MB and free 100 MB, the
        // result is 1024 − 256 + 100 = 868 MB.
        return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());

    }

}
