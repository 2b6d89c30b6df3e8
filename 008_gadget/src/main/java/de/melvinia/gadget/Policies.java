/*
 * Runs the policies gadget's lifecycle on top of Gadget. prepare() sets the identity and
 * environment names, and initialize() then sets up file logging and the resource and export paths.
 * After that it runs three startup steps in fixed order (system db, history db, mail), where each
 * step runs only if the previous one succeeded, and on success it protects the index, command and
 * api paths. The connection, mail helper, export engine and step-state strings are public static
 * fields shared by all these methods. destroy() releases the connection and export engine.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportEngine;

import java.io.File;

public class Policies extends Gadget {
    private static final long serialVersionUID = 1L;

    /**
     * Startup progress: "0" before initialize, a major-minor step pair while a step runs, and
     * "SUCCESS" once all steps have passed.
     */
    public static String initmajorstate = "0";
    public static String initminorstate = "0";
    public static String initmessage = null;
    /**
     * Passed to every DACConnection this class creates.
     */
    public static final String SUPPORTEDDACCORDVERSION = "213";

    public static String workpath;
    public static String logpath;
    public static String resourcepath;

    public static MailHelper mailhelper = null;
    public static ExportEngine exportengine = null;
    public static DACConnection dacconnection = null;
    /**
     * Used as the DACSystem id both for the mail check and by the MailHelper.
     */
    public static String systemid = "1";

    public void prepare() {
        // The CONFIG names point to the system gadget rather than to this one.
        PROJECTNAME = "daccord-policies-gadget";
        VERSION = "2.1.3";
        NAME = "policies";
        DESCRIPTION = "the daccord policies gadget";
        PATH = "policies";

        ENVNAME = "DAC_POLICIES_HOME";

        CONFIGPROJECTNAME = "daccord-system-gadget";
        CONFIGENVNAME = "DAC_SYSTEM_HOME";
    }

    public void initialize() throws Exception {
        log.info("initialize()...[running]");

        // Replaces the inherited logger with a file logger, so the "[running]" line above still
        // goes to the previous logger.
        log = prepareFileLogger(
                gdConfig.getParameter("loglevel"),
                gdConfig.getParameter("logpath"),
                gdConfig.getParameter("logfile"),
                gdConfig.getParameter("logfilesizemax"),
                gdConfig.getParameter("logfilebackupindexmax"),
                null);

        log.info(seperator);
        log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");

        // This local shadows the static field. For a resource path "/opt/gd", the local becomes
        // "/opt/gd/", the static field becomes "/opt/gd/res/", and the export engine uses the
        // local path plus the configured export folder.
        String resourcepath = gdConfig.getResourcepath();
        if (!resourcepath.endsWith(File.separator)) resourcepath = resourcepath + File.separator;
        Policies.resourcepath = resourcepath + "res" + File.separator;

        log.info("startup()...resource path: " + Policies.resourcepath);

        String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
        exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");

        // Each step runs only if the one before it succeeded, so a failed system db step skips the
        // history and mail steps.
        boolean initsuccess = initSystemDB();
        if (initsuccess) initsuccess = initHistoryDB();

        if (initsuccess) initsuccess = initMailEngine("1", "6");

        if (initsuccess) {
            initmajorstate = "SUCCESS";
            initminorstate = "SUCCESS";
            addBasicSecurity();
        } else {
            // On failure, initmajorstate and initminorstate keep the numbers of the step that
            // failed.
            throw new Exception("ERROR_INVALID_CONFIGFILE");
        }
    }

    @Override
    public void destroy() {
        log.info("destroy()...[running]");
        log.info("shutdown()...Stopping " + NAME + ".");

        // A ready connection is destroyed before the statics are cleared. super.destroy() runs
        // last.
        if (dacconnection != null) dacconnection.destroy();

        dacconnection = null;
        exportengine = null;

        log.info("shutdown()..." + NAME + " successfully stopped.");
        log.info(seperator);
        super.destroy();
    }

    /**
     * Each rule matches by path prefix and requires an authenticated user. Index and command pages
     * use form login, while anything under /api/ uses basic authentication.
     */
    public static void addBasicSecurity() {

        // PATH-BASED AUTHORIZATION for /index.html
        ProtectedResource prPathIndex = new ProtectedResource("path", "startswith", "/index.html");
        prPathIndex.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathIndex.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Policies.gdSecurity.addProtectedResource(prPathIndex);

        // PATH-BASED AUTHORIZATION for /command.html
        ProtectedResource prPathCommand = new ProtectedResource("path", "startswith", "/command.html");
        prPathCommand.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathCommand.addRequiredAuthentication(Gadget.gdSecurity.authentication_FORM);
        Policies.gdSecurity.addProtectedResource(prPathCommand);

        // PATH-BASED AUTHORIZATION for /api/
        ProtectedResource prPathAPI = new ProtectedResource("path", "startswith", "/api/");
        prPathAPI.addRequiredAuthorization(Gadget.gdSecurity.authorization_AUTHENTICATED);
        prPathAPI.addRequiredAuthentication(Gadget.gdSecurity.authentication_BASIC);
        Policies.gdSecurity.addProtectedResource(prPathAPI);
    }

    /**
     * connects to the system db (and history db) using the configured parameters.
     * fails if the system db can't be reached or parameters are missing.
     */
    private static boolean initSystemDB() throws Exception {

        initmajorstate = "1";
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...connecting to system db.");
        log.info("startup()...at least the system db needs to be reached to get to the next step.");

        // Starts true, and only the two status codes in the switch below turn it false.
        Boolean success = true;

        String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
        log.info("startUp()...systemdbhost: " + systemdbhost);

        String systemdbport = gdConfig.getParameter("systemdbport", "system");
        log.info("startUp()...systemdbport: " + systemdbport);

        String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
        log.info("startUp()...systemdbuser: " + systemdbuser);

        String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
        // Only the presence of a password is logged, never its value.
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

        // An existing ready connection is reused, so only a missing or not-ready one is replaced.
        // One connection carries both the system and the history db parameters.
        if ((dacconnection == null) || (!dacconnection.isReady())) {
            dacconnection = new DACConnection(SUPPORTEDDACCORDVERSION, systemdbhost, systemdbport, systemdbuser, systemdbpassword,
                    historydbhost, historydbport, historydbuser, historydbpassword);
        }
        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
            log.info(DACMessages.text(initmessage));
        } else {
            initmessage = dacconnection.statusmessage();
            // An unlisted error status falls through default with success still true: the step
            // passes, but initmessage holds that status text.
            switch (dacconnection.statusmessage()) {
                case "ERROR_SYSTEMDB_NOCONNECTION":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                default:
            }
            // Only a failed step destroys the connection; the next step still uses it otherwise.
            if (!success) dacconnection.destroy();
        }

        if (success)
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
            log.error("startup()...please (re)configure the system via url: http://{host:port}/"
                    + PATH + "/index.html");
        }
        return success;
    }

    /**
     * checks the history db part of the existing connection.
     */
    private static boolean initHistoryDB() {
        // No new connection is opened here; this checks the status of the connection from the
        // previous step, so that step must run first.
        initmajorstate = "1";
        initminorstate = "4";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...connecting to history db.");
        log.info("startup()...at least the history db needs to be reached to get to the next step.");

        Boolean success = true;

        if (!dacconnection.hasStatusError()) {
            initmessage = "SUCCESS_HISTORYDB_CONNECTION";
            log.info(DACMessages.text(initmessage));
        } else {
            // Any error status destroys the connection here, and its status message is read
            // afterwards for the switch.
            if (dacconnection != null) dacconnection.destroy();

            initmessage = dacconnection.statusmessage();
            switch (dacconnection.statusmessage()) {
                // As in the system step, only these two codes fail the step, and other errors
                // leave success true.
                case "ERROR_HISTORYDB_NOCONNECTION":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                case "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER":
                    log.error(DACMessages.text(dacconnection.statusmessage()));
                    success = false;
                    break;
                default:
            }
        }

        if (success)
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
            log.error("startup()...please (re)configure the system via url: http://{host:port}/"
                    + PATH + "/index.html");
        }
        return success;
    }

    /**
     * initializes the MailHelper class if the system is configured to send mails.
     */
    private static boolean initMailEngine(String majorstate, String minorstate) throws Exception {
        // The step numbers come from the caller, so initialize() decides how this step is
        // reported.
        initmajorstate = majorstate;
        initminorstate = minorstate;
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to initialize mail engine.");

        Boolean success = true;

        // This uses the raw resource path. As in initialize(), a separator is appended if it is
        // missing.
        String mailbasepath = gdConfig.getResourcepath();
        if (!mailbasepath.endsWith(File.separator)) mailbasepath = mailbasepath + File.separator;
        // For a resource path "/opt/gd" this yields "/opt/gd/xsl/mail/", outside the "res" folder
        // used in initialize().
        String mailresourcepath = mailbasepath + "xsl" + File.separator + "mail" + File.separator;
        // A missing folder or a plain file fails the step, which makes initialize() throw.
        if (!(new File(mailresourcepath)).exists() || !(new File(mailresourcepath)).isDirectory()) {
            log.error("startUp()...mailresourcepath: " + mailresourcepath + " not available or not a directory.");
            success = false;
        } else {
            log.info("startUp()...mailresourcepath: " + mailresourcepath);
            DACSystem dacsystem = new DACSystem(dacconnection, systemid);
            // Disabled mail is not a failure: the step still succeeds, and mailhelper is left as
            // it was (null on first start).
            if ((dacsystem.mailenabled() != null) && dacsystem.mailenabled().equalsIgnoreCase("true")) {
                log.info("startUp()...system is configured to SEND mails with following SMTP configuration:");
                log.info("startUp()...daccord mailhost: " + dacsystem.mailhost());
                log.info("startUp()...daccord mailport: " + dacsystem.mailport());
                log.info("startUp()...daccord mailencryption: " + dacsystem.mailencryption());
                log.info("startUp()...daccord mailauthentication: " + dacsystem.mailauthentication());
                log.info("startUp()...daccord mailuser: " + dacsystem.mailuser());
                // The password is masked and only its presence is shown.
                log.info("startUp()...daccord mailuserpw: " + (dacsystem.mailuserpw() != null ? "******" : "null"));
                mailhelper = new MailHelper(dacconnection, systemid, mailresourcepath);
            } else {
                log.info("startUp()...system is configured NOT to send mails.");
            }
        }

        if (success)
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
        }
        return success;
    }

    /**
     * attempts to get the maximum of available main memory as a rough estimate by subtracting the
     * used from the maximum of memory.
     * <br><br>
     * <b>Hint:</b> as there are no stable functions to reserve memory it could occur that as one process
     * is running another is taking away 'free' memory at first. so assume that the returned value is
     * not a stable value to calculate your processing with.
     */
    public static Long getFreeMemory() {
        // Unallocated heap headroom (max minus total) plus the free part of the allocated heap.
        // For example, max 1024 MB, total 256 MB and free 100 MB give 868 MB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }
}
