/*
 * Runs the startup checks of a daccord system gadget as an ordered chain of steps. The steps cover
 * the EULA, the system and history databases, the shared system object, the admin user, the
 * license and the mail settings. Runs that have a session add the portal, collector engine, policy
 * engine and system policies. Each step writes its step number pair and message into the public
 * static progress fields, logs the outcome and returns an InitResponse whose status decides
 * whether the next step runs. initialize() sets the static resource path and export engine, and
 * initSystem() creates the static connection and system object that the later steps query, so
 * those must run first.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACHistoryDatabase;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.daccord.DACSystemDatabase;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.xml.XML;

import java.io.File;

/**
 * All state lives in static fields, so every instance and every static caller share one
 * connection, one system object and one progress record.
 */
public class DaccordSystem extends Gadget {

    private static final long serialVersionUID = 1L;

    /**
     * Progress record of the latest step. Each step sets the major/minor pair before doing its
     * work, so after a failed chain the pair names the failing step, e.g. 2-3 when the license is
     * missing. A fully successful initialize() sets both fields to SUCCESS, and a fully successful
     * runInitializations() sets them to 9 and 1.
     */
    public static String initmajorstate = "0";
    public static String initminorstate = "0";
    /**
     * Status key of the latest step, passed through DACMessages.text() for logging. The admin and
     * license steps set it to an empty string on success, and the mail step leaves it unchanged.
     */
    public static String initmessage = null;

    /**
     * Passed as the first argument when initSystem() builds the DACConnection.
     */
    public static final String DACCORDVERSION = "213";

    public static String workpath;
    public static String logpath;
    /**
     * Set by initialize() to the configured resource directory plus res and a separator. The EULA
     * file and the policy package directory are resolved against it, so the static steps need
     * initialize() to have run first.
     */
    public static String resourcepath;
    public static ExportEngine exportengine = null;
    /**
     * Created by initSystem() on top of dacconnection and read by initAdmin(), initLicense() and
     * the portal and engine steps, which all assume it is non-null.
     */
    public static DACSystem dacsystem = null;
    public static DACConnection dacconnection = null;

    //---------- preparations ----------------------------------------

    public void prepare() {
        // Sets the shared Gadget identity. PATH appears in every reconfiguration URL the steps
        // log, and NAME and VERSION appear in the startup banner.
        Gadget.PROJECTNAME = "daccord-system-gadget";
        Gadget.VERSION = "2.1.3";
        Gadget.NAME = "System";
        Gadget.DESCRIPTION = "the daccord system gadget";
        Gadget.PATH = "system";
        Gadget.ENVNAME = "DAC_SYSTEM_HOME";
    }

    /**
     * Sets up logging and paths, then runs the startup chain without a session, so the portal,
     * engine and policy steps are left out. Unlike runInitializations(), a step is skipped only
     * after an ERROR, so a WARNING from initSystem() still lets the admin step run.
     */
    public void initialize() throws Exception {
        // This line goes to the logger in place before the file logger below replaces it.
        log.info("initialize()...[running]");

        log = prepareFileLogger(gdConfig.getParameter("loglevel"),
                gdConfig.getParameter("logpath"),
                gdConfig.getParameter("logfile"),
                gdConfig.getParameter("logfilesizemax"),
                gdConfig.getParameter("logfilebackupindexmax"),
                null);

        log.info(seperator);
        log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");
        String resourcepath = gdConfig.getResourcepath();
        // Example with / as the separator: a resource path of /opt/dac becomes /opt/dac/ in the
        // local variable. The static field becomes /opt/dac/res/, and the export engine base is
        // /opt/dac/ followed by the exportresourcepath parameter.
        if (!resourcepath.endsWith(File.separator)) resourcepath += File.separator;
        DaccordSystem.resourcepath = resourcepath + "res" + File.separator;
        log.info("startup()...resource path: " + DaccordSystem.resourcepath);
        String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
        // The export engine is created before any check runs, so it exists even when startup
        // fails, and destroy() releases it.
        exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");

        // The EULA step runs for its logging and progress fields. Its response is replaced by the
        // system database result before anything checks it, so the chain below starts from step
        // 1-1.
        InitResponse initresponse = initEula();
        initresponse = initSystemDB();
        if (!initresponse.isError()) {
            initresponse =  initHistoryDB();
        }
        if (!initresponse.isError()) {
            initresponse =  initSystem();
        }
        if (!initresponse.isError()) {
            initresponse =  initAdmin();
        }
        if (!initresponse.isError()) {
            // Basic security is registered only after the admin step passes and before the license
            // check, so the protected paths exist even when the license step fails.
            addBasicSecurity();
            initresponse =  initLicense();
        }
        if (!initresponse.isError()) {
            initresponse =  initMailConfiguration();
        }
        if (!initresponse.isError()) {
            // This success marker differs from the 9 and 1 that runInitializations() writes, so
            // code reading these fields can see either form.
            initmajorstate = "SUCCESS";
            initminorstate = "SUCCESS";
        }
    }


    /**
     * Destroys the system object before the connection it was built on, then the export engine. It
     * nulls all three fields, so a second destroy() or a later initSystem() finds nothing left to
     * release.
     */
    @Override
    public void destroy() {
        log.info("destroy()...[running]");
        log.info("shutdown()...Stopping " + NAME + ".");

        if (dacsystem != null) dacsystem.destroy();
        if (dacconnection != null) dacconnection.destroy();
        if (exportengine != null) exportengine.destroy();

        dacsystem = null;
        dacconnection = null;
        exportengine = null;

        log.info("shutdown()..." + NAME + " successfully stopped.");
        log.info(seperator);
        super.destroy();
    }

    //---------- initializations ----------------------------------------

    public static boolean runInitializations(DACSession dacsession) throws Exception {
        // Runs the full chain for a session. From the history database on, each step runs only
        // after a plain SUCCESS, so a WARNING from initSystem(), the portal or an engine stops the
        // chain and the method returns false. The first gate uses !isError(), but initEula()
        // returns only SUCCESS or ERROR, so it acts the same way.
        InitResponse initresponse = initEula();
        if (!initresponse.isError()) initresponse = initSystemDB();
        if (initresponse.isSuccess()) initresponse =  initHistoryDB();
        if (initresponse.isSuccess()) initresponse =  initSystem();
        if (initresponse.isSuccess()) initresponse =  initAdmin();
        if (initresponse.isSuccess()) initresponse =  initLicense();
        if (initresponse.isSuccess()) initresponse =  initMailConfiguration();
        if (initresponse.isSuccess()) initresponse =  initPortal(dacsession);
        if (initresponse.isSuccess()) initresponse =  initCollectorEngine(dacsession);
        if (initresponse.isSuccess()) initresponse =  initPolicyEngine(dacsession);
        if (initresponse.isSuccess()) initresponse =  initSystemPolicies(dacsession);
        // Example: if every step succeeds, the progress fields read 9-1 with SUCCESS and true is
        // returned. If the license is missing they stay at 2-3 with ERROR_LICENSE_MISSING, and
        // false is returned.
        if (initresponse.isSuccess()) {
            initmajorstate = "9";
            initminorstate = "1";
            initmessage = "SUCCESS";
        }
        return initresponse.isSuccess();
    }


    /**
     * Runs every step regardless of earlier results and collects one component element per step,
     * followed by the session's integration packages for the given language. The EULA and mail
     * steps are not included. initSystem() runs before initAdmin() and initLicense() because those
     * read the system object it recreates, and afterwards the progress fields name the last step,
     * 5-2.
     */
    public static XML checkComponents(DACSession dacsession, String language) throws Exception {
        XML xmlComponents = new XML("<components></components>");
        xmlComponents.appendXML(initSystemDB().getStatusXML("systemdb"));
        xmlComponents.appendXML(initHistoryDB().getStatusXML("historydb"));
        xmlComponents.appendXML(initSystem().getStatusXML("system"));
        xmlComponents.appendXML(initAdmin().getStatusXML("admin"));
        xmlComponents.appendXML(initLicense().getStatusXML("license"));
        xmlComponents.appendXML(initPortal(dacsession).getStatusXML("portal"));
        xmlComponents.appendXML(initCollectorEngine(dacsession).getStatusXML("collectorengine"));
        xmlComponents.appendXML(initPolicyEngine(dacsession).getStatusXML("policyengine"));
        xmlComponents.appendXML(initSystemPolicies(dacsession).getStatusXML("systempolicies"));
        XML xmlIntegrationpackages = dacsession.getDACIntegrationpackagesXML(language);
        xmlComponents.appendXML(xmlIntegrationpackages);
        return xmlComponents;
    }

    /**
     * Protects three path prefixes. /index.html and /command.html need an authenticated user
     * through form login, and anything under /api/ needs an authenticated user through HTTP basic
     * authentication.
     */
    public static void addBasicSecurity() {
        ProtectedResource prPathIndex = new ProtectedResource("path", "startswith", "/index.html");
        prPathIndex.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
        prPathIndex.addRequiredAuthentication(gdSecurity.authentication_FORM);
        gdSecurity.addProtectedResource(prPathIndex);

        ProtectedResource prPathCommand = new ProtectedResource("path", "startswith", "/command.html");
        prPathCommand.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
        prPathCommand.addRequiredAuthentication(gdSecurity.authentication_FORM);
        gdSecurity.addProtectedResource(prPathCommand);

        ProtectedResource prPathAPI = new ProtectedResource("path", "startswith", "/api/");
        prPathAPI.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
        prPathAPI.addRequiredAuthentication(gdSecurity.authentication_BASIC);
        gdSecurity.addProtectedResource(prPathAPI);
    }



    /**
     * Reads the eula file under the resource path. An accepted value equal to true in any letter
     * case gives SUCCESS, any other value gives ERROR_EULA_DECLINED, and a missing file gives
     * ERROR_EULA_NOTACCEPTED.
     */
    private static InitResponse initEula() {
        initmajorstate = "0";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...check if EULA was excepted.");
        log.info("startup()...the eula needs to be excepted to get to the next step.");
        InitResponse initresponse = null;

        // With a resourcepath of /opt/dac/res/ this opens /opt/dac/res/eula, the same file that
        // initSystem() may create.
        String eulafilepath = resourcepath + "eula";
        File fEula = new File(eulafilepath);
        if (fEula.exists()) {
            XML xmlEula = XML.fromFile(fEula);
            String accepted = xmlEula.getValue("accepted");
            if (accepted.equalsIgnoreCase("true")) {
                initresponse = new InitResponse(InitResponse.status_SUCCESS, "SUCCESS_EULA_ACCEPTED");
            }
            else {
                initresponse = new InitResponse(InitResponse.status_ERROR, "ERROR_EULA_DECLINED");
            }
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, "ERROR_EULA_NOTACCEPTED");
        }
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }



    /**
     * Checks that the system database can be reached. It opens a temporary DACSystemDatabase with
     * the system section's parameters, copies its status message and then destroys it, so no
     * connection from this step is kept.
     */
    private static InitResponse initSystemDB() throws Exception {
        initmajorstate = "1";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...connecting to system db.");
        log.info("startup()...at least the system db needs to be reached to get to the next step.");
        InitResponse initresponse = null;
        String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
        log.info("startUp()...systemdbhost: " + systemdbhost);
        String systemdbport = gdConfig.getParameter("systemdbport", "system");
        log.info("startUp()...systemdbport: " + systemdbport);
        String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
        log.info("startUp()...systemdbuser: " + systemdbuser);
        String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
        // Only the fact that a non-empty password was read is logged, never its value.
        if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) log.info("startUp()...systemdbpassword successfully read.");
        DACSystemDatabase tempsystemdb = new DACSystemDatabase(systemdbhost, systemdbport, systemdbuser, systemdbpassword);
        initmessage = tempsystemdb.statusmessage();
        log.info(DACMessages.text(initmessage));
        // hasStatusError() alone decides the outcome, so any other database status counts as
        // SUCCESS here.
        if (!tempsystemdb.hasStatusError()) {
            initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        // The temporary database is released before the result is logged or returned, on success
        // and on error alike.
        tempsystemdb.destroy();
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Same reachability test as initSystemDB(), run against the history section's parameters as
     * step 1-2.
     */
    private static InitResponse initHistoryDB() throws Exception {
        initmajorstate = "1";
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...connecting to history db.");
        log.info("startup()...at least the history db needs to be reached to get to the next step.");
        InitResponse initresponse = null;
        String historydbhost = gdConfig.getParameter("historydbhost", "history");
        log.info("startUp()...historydbhost: " + historydbhost);
        String historydbport = gdConfig.getParameter("historydbport", "history");
        log.info("startUp()...historydbport: " + historydbport);
        String historydbuser = gdConfig.getParameter("historydbuser", "history");
        log.info("startUp()...historydbuser: " + historydbuser);
        String historydbpassword = gdConfig.getParameter("historydbpassword", "history");
        if (historydbpassword != null && !historydbpassword.equalsIgnoreCase("")) log.info("startUp()...historydbpassword successfully read.");
        DACHistoryDatabase temphistorydb = new DACHistoryDatabase(historydbhost, historydbport, historydbuser, historydbpassword);
        initmessage = temphistorydb.statusmessage();
        log.info(DACMessages.text(initmessage));
        if (!temphistorydb.hasStatusError()) {
            initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        temphistorydb.destroy();
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Builds the long-lived connection from both parameter sets and the system object with id 1,
     * and keeps both in static fields for later steps and for destroy(). A ready system maps to
     * SUCCESS, a status warning to WARNING, and anything else to ERROR. The objects stay assigned
     * even on ERROR.
     */
    private static InitResponse initSystem() throws Exception {
        initmajorstate = "2";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the daccord system.");
        log.info("startup()...there needs to be a configured daccord system with the id:1 in the system db.");
        InitResponse initresponse = null;
        String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
        String systemdbport = gdConfig.getParameter("systemdbport", "system");
        String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
        String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
        String historydbhost = gdConfig.getParameter("historydbhost", "history");
        String historydbport = gdConfig.getParameter("historydbport", "history");
        String historydbuser = gdConfig.getParameter("historydbuser", "history");
        String historydbpassword = gdConfig.getParameter("historydbpassword", "history");
        // Earlier connection and system objects in these fields are destroyed before they are
        // replaced here.
        if (dacsystem != null) dacsystem.destroy();
        if (dacconnection != null) dacconnection.destroy();
        dacconnection = new DACConnection(
                   DaccordSystem.DACCORDVERSION,
                   systemdbhost, systemdbport, systemdbuser, systemdbpassword,
                   historydbhost, historydbport, historydbuser, historydbpassword);
        dacsystem = new DACSystem(dacconnection, "1");
        initmessage = dacsystem.statusmessage();
        log.info(DACMessages.text(initmessage));
        // A ready system or one with a warning counts as configured, so a missing eula file is
        // written with accepted set to true. The next initEula() call then returns SUCCESS.
        if (dacsystem.isReady() || dacsystem.hasStatusWarning()) {
            String eulafilepath = resourcepath + "eula";
            File fEula = new File(eulafilepath);
            if (!fEula.exists()) {
                XML xmlEula = new XML("eula");
                xmlEula.appendNode("accepted", "true");
                xmlEula.appendNode("date", "unknown");
                xmlEula.appendNode("version", "1.0.0");
                xmlEula.toFile(fEula);
            }
            if (dacsystem.isReady()) {
                initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
            }
            else {
                initresponse = new InitResponse(InitResponse.status_WARNING, initmessage);
            }
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Needs dacsystem from initSystem(). Returns ERROR_ADMIN_MISSING when the system reports no
     * admin, otherwise SUCCESS with an empty message.
     */
    private static InitResponse initAdmin() {
        initmajorstate = "2";
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the admin user.");
        log.info("startup()...there needs to be a configured admin user (with credentials) in the system.");
        InitResponse initresponse = null;
        if (dacsystem.hasAdmin()) {
            initmessage = "";
            initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
        }
        else {
            initmessage = "ERROR_ADMIN_MISSING";
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Like initAdmin(), but asks the system object whether it is licensed. A failure leaves the
     * progress at 2-3 with ERROR_LICENSE_MISSING.
     */
    private static InitResponse initLicense() {
        initmajorstate = "2";
        initminorstate = "3";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the license.");
        log.info("startup()...there needs to be a valid license in the system.");
        InitResponse initresponse = null;
        if (dacsystem.isLicensed()) {
            initmessage = "";
            initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
        }
        else {
            initmessage = "ERROR_LICENSE_MISSING";
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Optional step with no failure branch: it always returns SUCCESS. It carries whatever
     * initmessage the previous step left, for example the empty message from a passed license
     * check.
     */
    private static InitResponse initMailConfiguration() {
        initmajorstate = "2";
        initminorstate = "4";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the mail configuration.");
        log.info("startup()...the mail configuration is optional.");
        InitResponse initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
        return initresponse;
    }


    /**
     * Probes the portal at a fixed local URL through the session and maps ready, warning and any
     * other state to SUCCESS, WARNING and ERROR. It destroys the probe before returning. The
     * result carries the portal's status message. The line logged after the probe reads
     * dacsystem's status message, so dacsystem must be set.
     */
    public static InitResponse initPortal(DACSession dacsession) {
        initmajorstate = "3";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the inchorus portal.");
        log.info("startup()...there needs to be at least on portal with status:ready.");
        InitResponse initresponse = null;
        String url = "http://localhost"+":"+"55080"+"/daccord/";
        DACPortal dacportal = new DACPortal(dacsession, url);
        initmessage = dacportal.statusmessage();
        log.error(DACMessages.text(dacsystem.statusmessage()));
        if (dacportal.isReady() || dacportal.hasStatusWarning()) {
            if (dacportal.isReady()) {
                initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
            }
            else {
                initresponse = new InitResponse(InitResponse.status_WARNING, initmessage);
            }
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        dacportal.destroy();
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Same probe pattern as initPortal(), applied to the collector engine at its own local URL as
     * step 4-1, also reading dacsystem for its log line.
     */
    public static InitResponse initCollectorEngine(DACSession dacsession) {
        initmajorstate = "4";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the collector engine.");
        InitResponse initresponse = null;
        String url = "http://localhost"+":"+"55080"+"/collectorengine/";
        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, url);
        initmessage = daccollectorengine.statusmessage();
        log.error(DACMessages.text(dacsystem.statusmessage()));
        if (daccollectorengine.isReady() || daccollectorengine.hasStatusWarning()) {
            if (daccollectorengine.isReady()) {
                initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
            }
            else {
                initresponse = new InitResponse(InitResponse.status_WARNING, initmessage);
            }
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        daccollectorengine.destroy();
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Same probe pattern for the policy engine as step 5-1. In both chains it runs just before
     * initSystemPolicies().
     */
    public static InitResponse initPolicyEngine(DACSession dacsession) {
        initmajorstate = "5";
        initminorstate = "1";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing the policy engine.");
        InitResponse initresponse = null;
        String url = "http://localhost"+":"+"55080"+"/policyengine/";
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, url);
        initmessage = dacpolicyengine.statusmessage();
        log.error(DACMessages.text(dacsystem.statusmessage()));
        if (dacpolicyengine.isReady() || dacpolicyengine.hasStatusWarning()) {
            if (dacpolicyengine.isReady()) {
                initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);
            }
            else {
                initresponse = new InitResponse(InitResponse.status_WARNING, initmessage);
            }
        }
        else {
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);
        }
        dacpolicyengine.destroy();
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Looks up policy package 1 in the policypackages directory under the resource path through an
     * action bound to the session.
     */
    public static InitResponse initSystemPolicies(DACSession dacsession) {
        initmajorstate = "5";
        initminorstate = "2";
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate + "");
        log.info("startup()...initializing general policies");
        InitResponse initresponse = null;
        DACAction action = new DACAction(dacsession);
        String policypackageid = "1";
        String importdirectory = resourcepath+"policypackages/";
        XML xmlPolicypackages = action.getPolicypackages(importdirectory, policypackageid, null, null);
        // No package nodes gives ERROR_POLICYPACKAGE_NOTCONFIGURED. Otherwise only the first
        // package is inspected: an update element with child nodes gives
        // WARNING_POLICYPACKAGE_UPDATEREQUIRED, which stops runInitializations() but still appears
        // in checkComponents(). Anything else gives SUCCESS.
        if (!xmlPolicypackages.hasNodes()) {
            initmessage = "ERROR_POLICYPACKAGE_NOTCONFIGURED";
            initresponse = new InitResponse(InitResponse.status_ERROR, initmessage);

        }
        else if (xmlPolicypackages.getFirstChild().findNode("update").hasNodes()) {
            initmessage = "WARNING_POLICYPACKAGE_UPDATEREQUIRED";
            initresponse = new InitResponse(InitResponse.status_WARNING, initmessage);
        }
        else {
            initmessage = "SUCCESS_POLICYPACKAGE_CONFIGURED";
            initresponse = new InitResponse(InitResponse.status_SUCCESS, initmessage);

        }
        if (!initresponse.isError()) {
            log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate + "");
        }
        else {
            log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate + "");
            log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
        }
        return initresponse;
    }


    /**
     * Memory the heap can still use, in bytes: the part not yet reserved (max minus total) plus
     * the free part of what is reserved. Example: max 1024 MB, total 256 MB and free 100 MB give
     * 868 MB.
     */
    public static Long getFreeMemory() {
        return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
    }

}
