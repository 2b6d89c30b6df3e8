/*
 * Drives the lifecycle of the roles gadget on top of the Gadget base class: configure() registers
 * it with the system, initialize() brings up its runtime parts and destroy() tears them down
 * again. configureGadget sends registration data to the system URL, writes the settings the system
 * returns into gdConfig and, whenever it wrote any, saves them and asks the system for a restart
 * so the next initialize can read them. initialize() runs numbered steps 1-1 to 1-8, each
 * recording its number in the shared init state and returning an InitStatus; a step runs only
 * while no earlier step has reported an error, and a remaining error ends in an exception.
 * Failures before the dependency check schedule registration retries every 30 seconds, while an
 * unready event engine schedules a single restart after 10 seconds. The connection, ids, export
 * engine, event engine cache, maintenance scheduler, AI module and task manager live in public
 * static fields shared by all these methods.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.ai.AI;
import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACEventEngine;
import de.melvinia.plugin.daccord.DACGadget;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * 
 * <p>
 * Roles is the class implementing the gadget servlet for daccords GUH framework.
 * </p>
 * 
 */
public class Roles extends Gadget {

    private static final long serialVersionUID = 1L;

    /**
     * Progress markers shared by all init steps: each step overwrites the two state fields with
     * its own numbers, so after a failure they name the failing step, for example 1-2 when the
     * system db could not be reached. initialize sets both to SUCCESS only when the last executed
     * step reports no error. initmessage is written only by initSystemDB and holds its last
     * connection status key.
     */
    public static String initmajorstate = "0",
            initminorstate = "0",
            initmessage = null;

    /**
     * DACCORDVERSION is passed to DACConnection and DACGadget and forms part of the database
     * script file names in initGadget; GADGETVERSION is sent as the version in the registration
     * request; INTEGRATIONPACKAGEID is handed only to the gadget create script as the
     * integrationpackageid parameter.
     */
    public static final String
            DACCORDVERSION = "222",
            GADGETVERSION = "222",
            INTEGRATIONPACKAGEID = "99";

    /**
     * resourcepath is assigned by initialize as the configured resource directory plus "res" and a
     * trailing separator; the database scripts and the export engine's resource folder are
     * resolved below it.
     */
    public static String
            workpath,
            logpath,
            resourcepath;

    // timers and threads for scheduled configuration
    public static Timer scheduledConfigurationTimer = null;

    /**
     * Filled by initParameters from the "systemid" parameter and used by checkDependencies and
     * initEventStreams to address this system.
     */
    public static String
            dacsystemid = null;

    /**
     * Created by initSystemDB only when it is null or not ready, so a repeated initialize reuses a
     * ready connection; destroy releases it and sets it back to null.
     */
    public static DACConnection dacconnection = null;

    /**
     * Set from the configured gadget id in initParameters; restartGadget sends this value, while
     * configureGadget works with the id it receives from the system.
     */
    public static String gadgetid = null;

    /**
     * Built by initExportEngine once exportresourcepath is configured; destroy releases it and
     * resets it to null.
     */
    public static ExportEngine exportengine = null;

    // available daccord Event Engines
    public static HashMap<String, DACEventEngine> hmEventEngines = new HashMap<>();

    // maintenance scheduler
    public static MaintenanceScheduler maintenancescheduler = null;

    // AI Plugin
    public static AI ai = null;

    // GadgetTaskManager instance
    public static GadgetTaskManager taskmanager = null;

    /**
     * Sets the constants used for the gadget
     */
    @Override
    public void prepare() {
        // These values fill fields of the base class: NAME appears in the startup and shutdown log
        // lines, and PATH is sent as "path" in both the registration map and every restart
        // request.
        PROJECTNAME = "daccord-roles-gadget";
        VERSION = "2.2.2";
        NAME = "roles";
        DESCRIPTION = "the daccord roles gadget";
        PATH = "roles";
    }

    /**
     * <code>configure()</code> contacts the system in order to finally
     * configure this gadget with the runtime parameters provided by the system.
     * 
     * @see Gadget#configure()
     */
    @Override
    public void configure() throws Exception {

        // Only delegates to configureGadget; its returned action is not used here, since a
        // registration takes effect through the saved configuration and the restart the system is
        // asked for.
        log.info("configure()...[running]");

        // call configureGadget to send registration data to system
        configureGadget();

    }

    /**
     * <code>initialize()</code> prepares logging and runs the initialization
     * steps of this gadget one after another.
     * 
     * @throws Exception
     * @see Gadget#initialize()
     */
    @Override
    public void initialize() throws Exception {

        log.info("initialize()...[running]");

        // prepare a fileLogger
        log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"), gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"), gdConfig.getParameter("logfilebackupindexmax"), null);

        // by default we force log4j to WARN for server components
        Configurator.setLevel(LogManager.getLogger("io.netty").getName(), "WARN");
        // Each call lowers the named library loggers to WARN, whatever level prepareFileLogger
        // gave the gadget's own log.
        Configurator.setLevel(LogManager.getLogger("org.apache.fop").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.kafka").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.xmlgraphics").getName(), "WARN");
        Configurator.setLevel(LogManager.getLogger("org.apache.http").getName(), "WARN");

        log.info(seperator);
        log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");

        String resourcepath = gdConfig.getResourcepath();
        // A separator is appended only when missing, so both "/opt/g" and "/opt/g/" end up as
        // "/opt/g/res/" below.
        if (!resourcepath.endsWith(System.getProperty("file.separator"))) resourcepath += System.getProperty("file.separator");
        // The local variable shadows the static field of the same name, so the result must be
        // stored through the qualified Roles.resourcepath.
        Roles.resourcepath = resourcepath + "res" + System.getProperty("file.separator");

        log.info("startup()...resource path: " + Roles.resourcepath);

        // Set the ProtectedResourceTimetolive
        String protectedresourcetime2live = "10";
        // Both time-to-live values are fixed at 10 here instead of being read from the
        // configuration; the log line below reports the authorizations value in minutes.
        if(protectedresourcetime2live != null) gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));

        // We will refresh authorizations for protected resources from system after a defined amount of time
        String grantedauthorizationsTimetolive = "10";
        // After this many minutes the security layer refreshes granted authorizations from the
        // system, as the log line states.
        gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
        log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive + " minutes valid. Afterwards we will refresh the authorizations.");

        // check configuration parameters, the basics
        InitStatus initstatus = initParameters("1", "1");

        // check db connection
        if (!initstatus.isError()) initstatus = initSystemDB("1", "2");

        // cancel a former timer
        if (scheduledConfigurationTimer != null) scheduledConfigurationTimer.cancel();

        // no system db, so we tries to configureGadget() and reschedule the config task (30,000 ms) 
        if (initstatus.isError()) {
            // Reached when step 1-1 or 1-2 failed, for example while the system has not yet sent a
            // gadget id or db settings. A ConfigurationTask with "REGISTER" then runs every 30 s,
            // starting after 30 s, on a new Timer kept in the static field so that a later
            // initialize or destroy can cancel it. initialize still throws below with the status
            // message of the failing step.
            log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
            TimerTask configurationTask = new ConfigurationTask("REGISTER");
            scheduledConfigurationTimer = new Timer();
            scheduledConfigurationTimer.schedule(configurationTask, 30000, 30000); // 30.000 ms
        }

        // GUH registered with system, but might has dependencies to other components
        else {

            // dependencies
            initstatus = checkDependencies("1", "3");

            // unresolved dependencies, we try again in 10 seconds 
            if (initstatus.isError()) {
                // An unready event engine leaves the status in error, which skips steps 1-4 to 1-8
                // and makes initialize throw. Timer.schedule with only a delay runs the
                // RestartTask once after 10 s rather than repeating it.
                log.error("startup()...DEPENDENCIES are not resolved right now. We will schedule another try in 10 seconds.");
                TimerTask restartTask = new RestartTask();
                scheduledConfigurationTimer = new Timer();
                scheduledConfigurationTimer.schedule(restartTask, 10000);
            }

            // gadget
            if (!initstatus.isError()) initstatus = initGadget("1", "4");

            // init export engine
            if (!initstatus.isError()) initstatus = initExportEngine("1", "5");

            // scheduler and maintenance
            if (!initstatus.isError()) initstatus = initMaintenanceScheduler("1", "6");

            // event streams
            if (!initstatus.isError()) initstatus = initEventStreams("1", "7");

            // AI Plugin
            if (!initstatus.isError()) initstatus = initAI("1", "8");

        }

        // throw exception if error occurred
        if (!initstatus.isError()) {
            // The markers switch from step numbers to SUCCESS only when the last executed step had
            // no error; otherwise the failing step's status message becomes the exception text.
            initmajorstate = "SUCCESS";
            initminorstate = "SUCCESS";
        }
        else throw new Exception(initstatus.getStatusmessage());

    }

    /**
     * <code>destroy()</code> destroys all open DAO instances to external endpoints
     * If you override make sure to call <code>super.destroy()</code>. 
     */
    @Override
    public void destroy() {

        // Teardown order: the timer is cancelled first so that no pending registration or restart
        // task fires during shutdown, then the system connection, export engine, maintenance
        // scheduler, event engines, task manager and AI module follow. Fields set back to null are
        // rebuilt on the next initialize, for instance initSystemDB creates a new connection when
        // dacconnection is null.
        log.info("destroy()...[running]");

        log.info("shutdown()...Stopping " + NAME + ".");

        if (scheduledConfigurationTimer != null) scheduledConfigurationTimer.cancel();
        scheduledConfigurationTimer = null;

        if (dacconnection != null) dacconnection.destroy();
        dacconnection = null;

        if (exportengine != null) exportengine.destroy();
        exportengine = null;

        // Only the scheduler is stopped; the field keeps its reference until
        // initMaintenanceScheduler replaces it with a new instance.
        if (maintenancescheduler != null) maintenancescheduler.scheduler.stop();

        // Engines are destroyed before the map is cleared, so their resources are released first.
        if (!hmEventEngines.isEmpty()) {
            // Each cached engine is destroyed while still reachable through the map.
            hmEventEngines.forEach((id, daceventengine) -> {
                log.debug("shutdown()...destroying EventEngine with id: " + id);
                daceventengine.destroy();
            });
        }
        // Clearing the cache makes getEventEngine build fresh engines on the next initialize
        // instead of handing out destroyed ones.
        hmEventEngines.clear();

        // The task manager exists only when initAI found a provider name, hence the null check.
        if (Roles.taskmanager != null) Roles.taskmanager.shutdown();

        if (Roles.ai != null) Roles.ai = null;

        log.info("shutdown()..." + NAME + " successfully stopped.");
        log.info(seperator);

        // Called last, after the gadget's own resources are released, as the contract in this
        // method's javadoc requires of overriders.
        super.destroy();

    }

    /**
     * <code>initParameters()</code> checks the availability of gadget runtime parameters. 
     * 
     * @param majorstate
     * @param minorstate
     * @return status object
     * @throws Exception
     */
    private static InitStatus initParameters(String majorstate, String minorstate) throws Exception {

        // Every init step starts by storing its step numbers in the shared markers, so an error or
        // exception inside the step leaves them pointing at this step, here 1-1.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...checking existence of required konfiguration parameters.");

        InitStatus initstatus = new InitStatus();

        //gadgetid
        String configadgetid = gdConfig.getParameter("gadgetid", "gadget");
        // An empty string counts as missing just like null. Without a gadget id the system id
        // check below is skipped and the status carries ERROR_GADGETID_MISSING, which sends
        // initialize into its 30 s registration retry.
        if (configadgetid == null || configadgetid.equalsIgnoreCase("")) {
            log.error("startUp()...gadgetid MISSING!");
            log.error("startup()...gadgetid is NOT SET (yet). Please wait until the component is configured.");
            initstatus.setError("ERROR_GADGETID_MISSING");
        }
        else {
            gadgetid = configadgetid;
            log.info("startUp()...gadgetid: " + gadgetid);
        }

        //systemid
        if (!initstatus.isError()) {
            String systemid = gdConfig.getParameter("systemid", "system");
            if (systemid == null || systemid.equalsIgnoreCase("")) {
                log.info("startUp()...systemid MISSING! ");
                log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
                initstatus.setError("ERROR_SYSTEMID_MISSING");
            }
            else {
                log.info("startUp()...systemid: " + systemid);
                // Stored in the static field read by checkDependencies and initEventStreams; when
                // it is missing the field keeps its previous value.
                Roles.dacsystemid = systemid;
            }
        }

        // Every step ends with the same three-way report: error first, then warning, then success,
        // each naming the step numbers stored above.
        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);

        return initstatus;

    }

    /**
     * <code>initSystemDB()</code> checks and initializes the connection to the
     * system database.<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     */
    private static InitStatus initSystemDB(String majorstate, String minorstate) throws Exception {

        // Step 1-2 runs only after step 1-1 passed, so the system id is already known here.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to connect to system db.");

        InitStatus initstatus = new InitStatus();

        // parameters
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
        // Unlike the other five parameters, the password is never written to the log; only its
        // presence is reported.
        if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) log.info("startUp()...systemdbpassword successfully read.");

        // connection to the system db
        if (dacconnection == null || !dacconnection.isReady()) dacconnection = new DACConnection(DACCORDVERSION, systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);

        // we check the connection to the systemdb/pool
        if (!dacconnection.hasStatusError()) {
            // The connection built or reused just above decides this step: without a status error
            // the step succeeds and initmessage holds the success key whose text is logged.
            initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
            log.info(DACMessages.text(initmessage));
        }
        else {

            // On failure the connection's status key becomes initmessage and, through the switch
            // below, the step's error code, so initialize throws with it after scheduling a
            // registration retry.
            if (dacconnection != null) dacconnection.destroy();

            initmessage = dacconnection.statusmessage();

            // Every status error marks the step as failed, these two with their own error code.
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

        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);

        return initstatus;

    }

    /**
     * <code> checkDependencies()</code> checks dependent components (e.g. the
     * event engine).<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     * 
     */
    private static InitStatus checkDependencies(String majorstate, String minorstate) throws Exception {

        // Step 1-3 runs only after parameters and the system db are in place, since it needs both
        // dacconnection and dacsystemid.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        // report
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...checking dependencies to other components.");

        // create initstatus
        InitStatus initstatus = new InitStatus();

        // parameters
        String systemid = gdConfig.getParameter("systemid", "system");
        // No DACSessionException is caught in this step, so a failure to build the session leaves
        // initialize at once, before any retry timer is scheduled.
        DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

        // look up the id of the event engine by its label
        String eventengineid = DACSystem.getComponentIDByLabel(dacconnection.dacsystemdb(), Roles.dacsystemid, "EventEngine", "engineid");
        // The engine is looked up by its component label and only its readiness matters here; the
        // instance is not added to hmEventEngines.
        DACEventEngine eventengine = new DACEventEngine(dacsession, eventengineid, null);

        // checkt the status and then check the result
        if (!eventengine.isReady()) {
            // This code makes initialize take its one-shot 10 s RestartTask branch instead of
            // continuing with step 1-4.
            initstatus.setError("ERROR_EVENTENGINE_NOTREADY");
        }
        else {
            log.info("startup()...required component EVENT ENGINE is ready!");
        }

        // return initstatus
        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initalization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initalization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * <code>initGadget()</code> checks if the gadget is configured and updates
     * that configuration if necessary. for update you need to provide the files
     * UPDATE_roles_gadget_vXXX.neo4j and UPDATE_roles_indexes_vXXX.neo4j in the
     * resource/database folder.<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     */
    private static InitStatus initGadget(String majorstate, String minorstate) throws Exception {

        // Step 1-4 creates or updates the gadget's database content from script files and requires
        // the gadget to report ready at the end.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        // we change the majorstate to indicate the next synchronization stage
        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...checking existence of gadget, it's configuration and version.");

        // define statusobject
        InitStatus initstatus = new InitStatus();

        // parameters
        String systemid = gdConfig.getParameter("systemid", "system");

        log.info("startUp()...gadgetid: " + gadgetid);

        // Only DACSessionException is caught; the exceptions thrown below for failed scripts leave
        // the method and initialize without the status report or any retry.
        try {

            // DACSession
            DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

            // DACGadget
            DACGadget dacgadget = new DACGadget(dacsession, gadgetid, DACCORDVERSION);

            // Creation path: the gadget script and then the index script are run, each only if its
            // file exists, and a missing file counts as success.
            if (dacgadget.isConfigurationRequired()) {

                // we look for a unpacked resource file /res/database/CREATE_roles_gadget_vXXX.neo4j
                // and execute it on the db if it exists
                log.info("startUp()...the gadget is not configured. We will do it now.");
                // With DACCORDVERSION "222" and resourcepath "/opt/g/res/" this resolves to
                // "/opt/g/res/database/CREATE_roles_gadget_v222.neo4j".
                String importfilepath = resourcepath + "database/CREATE_roles_gadget_v" + DACCORDVERSION + ".neo4j";
                Boolean configuresuccess = true;
                if (Files.exists(Path.of(importfilepath))) {
                    Map<String, Object> mParameters = new HashMap<String, Object>();
                    // Only the gadget create script receives a parameter; the index scripts and
                    // both update scripts get an empty map.
                    mParameters.put("integrationpackageid", INTEGRATIONPACKAGEID);
                    configuresuccess = dacgadget.configure(mParameters, importfilepath);
                    if (!configuresuccess) {
                        // The error is recorded before the throw, but the exception leaves the
                        // method, so the step report at its end is not reached.
                        initstatus.setError();
                        throw new Exception("Error executing Neo4j file: " + importfilepath);
                    }
                }

                // we look for a unpacked resource file /res/database/CREATE_roles_indexes_vXXX.neo4j
                // and execute it on the db if it exists
                importfilepath = resourcepath + "database" + System.getProperty("file.separator") + "CREATE_roles_indexes_v" + DACCORDVERSION + ".neo4j";
                if (Files.exists(Path.of(importfilepath))) {
                    log.info("startUp()...we will create indexes.");
                    Map<String, Object> mParameters = new HashMap<String, Object>();
                    configuresuccess = dacgadget.configure(mParameters, importfilepath);
                    if (!configuresuccess) {
                        initstatus.setError();
                        throw new Exception("Error executing Neo4j file: " + importfilepath);
                    }
                }

                // wait a moment and finally set configuration status
                Thread.sleep(5000);
                // Every failed script has thrown before this point, so reaching it means all
                // existing create scripts ran and the gadget is marked ready after the 5 s pause.
                if (configuresuccess) dacgadget.setConfigurationstatus("ready");

                // get a new instance to reevaluate config status etc
                dacgadget = new DACGadget(dacsession, gadgetid, DACCORDVERSION);

            }

            // Checked on the instance rebuilt after creation, so it sees the state left by the
            // create scripts rather than the one read before them.
            if (dacgadget.isUpdateRequired()) {

                log.info("startUp()...a gadget update is required. We will do it now.");

                // we look for unpacked resource file /res/database/UPDATE_roles_gadget_vXXX.neo4j
                // and execute it on the db if it exists
                log.info("startUp()...we will update database.");
                // Same naming scheme as the create scripts, e.g.
                // "/opt/g/res/database/UPDATE_roles_gadget_v222.neo4j" for the values above.
                String importfilepath = resourcepath + "database/UPDATE_roles_gadget_v" + DACCORDVERSION + ".neo4j";
                Boolean configuresuccess = true;
                if (Files.exists(Path.of(importfilepath))) {
                    Map<String, Object> mParameters = new HashMap<String, Object>();
                    configuresuccess = dacgadget.configure(mParameters, importfilepath);
                    if (!configuresuccess) {
                        initstatus.setError();
                        throw new Exception("Error executing Neo4j file: " + importfilepath);
                    }
                }

                // we look for a unpacked resource file res/database/UPDATE_roles_indexes_vXXX.neo4j
                // and execute it on the db if it exists
                log.info("startUp()...we will update indexes.");
                // Built with the platform separator, while the gadget script path above uses a
                // literal slash.
                importfilepath = resourcepath + "database" + System.getProperty("file.separator") + "UPDATE_roles_indexes_v" + DACCORDVERSION + ".neo4j";
                if (Files.exists(Path.of(importfilepath))) {
                    Map<String, Object> mParameters = new HashMap<String, Object>();
                    configuresuccess = dacgadget.configure(mParameters, importfilepath);
                    if (!configuresuccess) {
                        initstatus.setError();
                        throw new Exception("Error executing Neo4j file: " + importfilepath);
                    }
                }

                // wait a moment
                Thread.sleep(5000);

                // update version within database
                if (configuresuccess) {
                    log.info("startUp()...we will update database version.");
                    // The stored version is raised to DACCORDVERSION only after both update
                    // scripts ran or were absent, then the gadget is marked ready.
                    dacgadget.setVersion(DACCORDVERSION);
                }

                if (configuresuccess) dacgadget.setConfigurationstatus("ready");

                // get a new instance to reevaluate config status etc
                dacgadget = new DACGadget(dacsession, gadgetid, DACCORDVERSION);

            }

            // check the status and then check the result
            if (!dacgadget.isReady()) {
                // Readiness of the final instance decides the step: a gadget that is still not
                // ready fails it without an error code.
                initstatus.setError();
            }

        }
        catch (DACSessionException e) {
            // A session failure is logged as expected before the system is configured, yet it
            // still fails the step, so initialize throws afterwards.
            log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
            initstatus.setError();
        }

        // return status
        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * <code>initMaintenanceScheduler()</code> initializes the maintenance
     * scheduler and sets it productive.<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     */
    private static InitStatus initMaintenanceScheduler(String majorstate, String minorstate) throws Exception {

        // Step 1-6 never records an error itself; it reports success whenever creating and
        // starting the scheduler return normally, and exceptions propagate to initialize.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to initialize maintenance scheduler.");

        InitStatus initstatus = new InitStatus();

        String systemid = gdConfig.getParameter("systemid", "system");

        // DACSession
        DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));

        // start scheduling
        log.info("startup()...Starting to schedule maintenance tasks.");
        // Replaces any earlier instance held by the static field; destroy later stops the
        // scheduler through the same field.
        maintenancescheduler = new MaintenanceScheduler(dacsession);
        maintenancescheduler.scheduler.start();
        log.info("startup()...finished scheduling the maintenance tasks.");

        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * <code>initEventStreams()</code> initiates all event streams the gadget
     * wants to consume.
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     */
    private static InitStatus initEventStreams(String majorstate, String minorstate) throws Exception {

        // Step 1-7 always reports success: a system status error, a session failure or a failed
        // topic is only logged and never sets the status.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to initialize event engine and event streams.");

        InitStatus initstatus = new InitStatus();

        // When the system reports a status error the whole topic setup is skipped silently, yet
        // the step still counts as passed.
        DACSystem dacsystem = new DACSystem(Roles.dacconnection, Roles.dacsystemid, null);

        if (!dacsystem.hasStatusError()) {

            try {

                // The session uses the system id stored by initParameters rather than reading the
                // parameter again.
                DACSession dacsession = new DACSession(dacconnection, Roles.dacsystemid, gdConfig.getParameter("systemsessiontoken", "system"));
                // The gadget is created without a version here, as only its topic configuration is
                // read.
                DACGadget dacgadget = new DACGadget(dacsession, Roles.gadgetid, null);

                // the topics this gadget consumes
                XML xmlTopics = dacgadget.getTopicsToConsume();

                // check and return status
                if (xmlTopics != null && xmlTopics.hasNodes()) {

                    // Each topic element supplies the topic name, the consumer group id, the
                    // consumer class name and the id of the event engine to use.
                    xmlTopics.getElementStream().forEach((element) -> {

                        XML xmlTopic = new XML(element);
                        String topic = xmlTopic.getValue("topic");
                        String groupid = xmlTopic.getValue("groupid");
                        String javaclass = xmlTopic.getValue("class");
                        String engineid = xmlTopic.getValue("engineid");

                        // get a eventengine object
                        DACEventEngine eventengine = getEventEngine(dacsession, engineid);

                        // checkt the status and then check the result
                        log.info("startup()...checking status of the eventengine with id: " + engineid);
                        // An engine that is not ready is skipped for this topic with only the log
                        // line above; other topics are still processed.
                        if (eventengine.isReady()) {

                            // finally we add TopicListeners
                            log.info("startUp()...adding listener to topic.");
                            KafkaConsumerTask thistask = null;
                            try {

                                // we create the instance from the javaclass string
                                Class<?> cls = Class.forName(javaclass);
                                // The named class needs a public no-argument constructor and must
                                // be a KafkaConsumerTask; otherwise reflection or the cast throws,
                                // the error is logged and only this topic is affected.
                                thistask = (KafkaConsumerTask) cls.getConstructor().newInstance();
                                // The task receives the shared connection, this step's session and
                                // the system id under these keys before it is registered as a
                                // listener.
                                thistask.setData("dacconnection", Roles.dacconnection);
                                thistask.setData("dacsession", dacsession);
                                thistask.setData("dacsystemid", Roles.dacsystemid);

                                // now add listeners and start listening
                                eventengine.addTopicListener(topic, thistask, groupid);
                                // Called after every added listener, so an engine shared by
                                // several topics is told to start listening once per topic.
                                eventengine.startListeningAll();
                            }
                            catch (Exception e1) {
                                log.error(javaclass + "()...error initiating class", e1);
                            }
                        }

                    });

                }
                else log.info("startUp()...there are no topics to listen to.");

            }
            catch (DACSessionException e) {
                // A session failure only logs here; the step's status stays clean.
                log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
            }

        }

        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * <code>initExportEngine()</code> checks and initializes the export engine.<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return InitStatus
     * @throws Exception
     */
    private static InitStatus initExportEngine(String majorstate, String minorstate) throws Exception {

        // Step 1-5 runs before the maintenance scheduler, so the export engine exists before any
        // scheduled task starts.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to initialize export engine.");

        InitStatus initstatus = new InitStatus();

        //exportresourcepath
        String exportresourcepath = gdConfig.getParameter("exportresourcepath", "gadget");
        // A missing or empty path fails the step with ERROR_EXPORTRESOURCEPATH_MISSING, which
        // stops steps 1-6 to 1-8 and makes initialize throw.
        if (exportresourcepath == null || exportresourcepath.equalsIgnoreCase("")) {
            log.error("startUp()...exportresourcepath MISSING!");
            log.error("startup()...exportresourcepath is NOT SET. Please check the configuration.");
            initstatus.setError("ERROR_EXPORTRESOURCEPATH_MISSING");
        }
        else {
            log.info("startUp()...exportresourcepath: " + exportresourcepath);
            // The configured path is relative to resourcepath, so "export" becomes
            // "/opt/g/res/export" for the example above.
            exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");
        }

        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * <code>initAI()</code> initializes the AI module.<br/>
     * 
     * @param majorstate
     * @param minorstate
     * @return
     * @throws Exception
     */
    private static InitStatus initAI(String majorstate, String minorstate) throws Exception {

        // Step 1-8 is optional: without a provider name it only logs and still reports success.
        initmajorstate = majorstate;
        initminorstate = minorstate;

        log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
        log.info("startup()...trying to initialize AI Plugin.");

        InitStatus initstatus = new InitStatus();

        String aiprovidername = gdConfig.getParameter("aiprovidername", "aiprovider");
        log.info("startUp()...aiprovidername: " + aiprovidername);

        String aiprovidermodel = gdConfig.getParameter("aiprovidermodel", "aiprovider");
        log.info("startUp()...aiprovidermodel: " + aiprovidermodel);

        String aiproviderapikey = gdConfig.getParameter("aiproviderapikey", "aiprovider");
        if (aiproviderapikey != null && !aiproviderapikey.equalsIgnoreCase("")) log.info("startUp()...aiproviderapikey successfully read.");

        // The provider name alone decides whether the AI module is set up; an empty value counts
        // as missing like null.
        if (aiprovidername != null && !aiprovidername.equalsIgnoreCase("")) {

            ai = new AI(aiprovidername, "");

            // GadgetTaskManager
            taskmanager = new GadgetTaskManager();
            taskmanager.initialize();

            log.info("startup()... AI module to provider: " + aiprovidername + " successfully initialized.");

        }
        else {
            log.info("startup()... no AI configuration found.");
        }

        if (initstatus.isError()) log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-" + initminorstate);
        else if (initstatus.isWarning()) log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-" + initminorstate);
        else log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
        return initstatus;

    }

    /**
     * 
     * <code>getFreeMemory()</code> returns the currently free memory in bytes.<br/>
     * 
     * @return Long
     */
    public static Long getFreeMemory() {
        // Adds the headroom the heap may still grow into to the free part of the current heap;
        // with a maximum of 1024 MB, 256 MB allocated and 56 MB of that free, it returns 1024 -
        // 256 + 56 = 824 MB, in bytes.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    /**
     * 
     * <code>getEventEngine()</code> gets and provides a event engine instance and remembers it in order to avoid redundancy.
     * 
     * @param dacsession
     * @param eventengineid
     * @return
     */
    public static DACEventEngine getEventEngine(DACSession dacsession, String eventengineid) {

        // Cache keyed by engine id: a cached engine is returned whatever session is passed, and
        // only a ready new engine is stored, so an unready one is returned but rebuilt on the next
        // call.
        DACEventEngine engine = hmEventEngines.get(eventengineid);
        if (engine == null) {
            engine = new DACEventEngine(dacsession, eventengineid, null);
            if (engine.isReady()) hmEventEngines.put(eventengineid, engine);
        }
        return engine;
    }

    /**
     * <code>configureGadget()</code> provides the automated configuration (and
     * registration) of the gadget: it sends the registration data of this
     * gadget to the system, stores the returned configuration (system id,
     * system database connection, gadgetid) and requests a restart if needed.
     * 
     * @return String
     * @throws Exception
     */
    public static String configureGadget() throws Exception {

        // Stays null when the system URL is unset, the system is unreachable or the reply has no
        // nodes; otherwise it carries the action named in the reply.
        String action = null;

        String systemurl = gdConfig.getParameter("systemurl", "system");
        // The configured value may be the literal placeholder shown, in which case the URL is
        // taken from the DAC_SYSTEM_URL environment variable, which may itself be absent.
        if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) systemurl = System.getenv("DAC_SYSTEM_URL");

        if (systemurl == null || systemurl.equalsIgnoreCase("")) {
            log.error("configure()...url of the system gadget not set.");
        }
        // we cast a call to system to find out if it is up.
        else if (DACSystem.checkComponentStatus(systemurl)) {

            log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to configure this component.");

            // create request string 
            HashMap<String, String> configurationmap = new HashMap<String, String>();
            // Registration data combines configuration values with the base class's protocol,
            // host, port, path and platform so the system can reach and identify this gadget.
            configurationmap.put("type", "gadget");
            configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
            configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
            configurationmap.put("id", gdConfig.getParameter("gadgetid", "gadget"));
            configurationmap.put("name", "Roles");
            configurationmap.put("version", GADGETVERSION);
            configurationmap.put("protocol", PROTOCOL);
            configurationmap.put("host", HOST);
            configurationmap.put("port", PORT);
            configurationmap.put("path", PATH);
            configurationmap.put("platform", PLATFORM);

            // The request is addressed with the gadget id currently configured, which is empty or
            // missing before the first registration.
            XML xmlConfigurationinfo = DACSystem.sendConfigurationRequest(systemurl, gdConfig.getParameter("gadgetid", "gadget"), configurationmap);
            if (xmlConfigurationinfo != null && xmlConfigurationinfo.hasNodes()) {

                // we can now finally process the result of the system's REGISTER/UPDATE task
                // (1) REGISTERED
                action = xmlConfigurationinfo.getValue("action");
                // Registered: every returned value is written without comparison, the decryption
                // hash into the "base" section, the system and db settings into "system" and the
                // gadget id into "gadget".
                if (action != null && action.equalsIgnoreCase("registered")) {

                    // set the decryption hash
                    String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
                    gdConfig.setParameter("decryptionhash", decryptionhash, "base");

                    // set the systemid
                    String systemid = xmlConfigurationinfo.getValue("systemid");
                    gdConfig.setParameter("systemid", systemid, "system");

                    // system dbprotocol
                    String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
                    gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");

                    // system dbhost
                    String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
                    gdConfig.setParameter("systemdbhost", systemdbhost, "system");

                    // system dbport
                    String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
                    gdConfig.setParameter("systemdbport", systemdbport, "system");

                    // system dbname
                    String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
                    gdConfig.setParameter("systemdbname", systemdbname, "system");

                    // system dbuser
                    String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
                    gdConfig.setParameter("systemdbuser", systemdbuser, "system");

                    // system dbpassword
                    String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
                    gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");

                    // set gadgetid
                    XML xmlComponent = xmlConfigurationinfo.findNode("//gadget");
                    // This local shadows the static gadgetid, so the static field keeps its old
                    // value until initParameters reads the saved id on the next initialize.
                    String gadgetid = xmlComponent.getValue("gadgetid");
                    gdConfig.setParameter("gadgetid", gadgetid, "gadget");

                    // save and request restart
                    gdConfig.saveConfigXML();
                    // The restart is requested under the newly assigned id after the configuration
                    // is saved, so the restarted gadget reads the new settings.
                    DACSystem.requestComponentRestart(systemurl, gadgetid, PROTOCOL, HOST, PORT, PATH);

                }
                // (2) UPDATED
                else if (action.equalsIgnoreCase("updated")) {

                    // Updated: each returned value is compared with the stored one and written
                    // only if it differs; change records whether anything was written.
                    Boolean change = false;

                    // set the decryption hash
                    String decryptionhash = xmlConfigurationinfo.getValue("decryptionhash");
                    if (!decryptionhash.equals(gdConfig.getParameter("decryptionhash"))) {
                        gdConfig.setParameter("decryptionhash", decryptionhash, "base");
                        change = true;
                    }

                    // system id
                    String systemid = xmlConfigurationinfo.getValue("systemid");
                    if (!systemid.equals(gdConfig.getParameter("systemid", "system"))) {
                        gdConfig.setParameter("systemid", systemid, "system");
                        change = true;
                    }

                    // system dbprotocol
                    String systemdbprotocol = xmlConfigurationinfo.getValue("systemdbprotocol");
                    if (!systemdbprotocol.equals(gdConfig.getParameter("systemdbprotocol", "system"))) {
                        gdConfig.setParameter("systemdbprotocol", systemdbprotocol, "system");
                        change = true;
                    }

                    // system dbhost
                    String systemdbhost = xmlConfigurationinfo.getValue("systemdbhost");
                    if (!systemdbhost.equals(gdConfig.getParameter("systemdbhost", "system"))) {
                        gdConfig.setParameter("systemdbhost", systemdbhost, "system");
                        change = true;
                    }

                    // system dbport
                    String systemdbport = xmlConfigurationinfo.getValue("systemdbport");
                    if (!systemdbport.equals(gdConfig.getParameter("systemdbport", "system"))) {
                        gdConfig.setParameter("systemdbport", systemdbport, "system");
                        change = true;
                    }

                    // system dbname
                    String systemdbname = xmlConfigurationinfo.getValue("systemdbname");
                    if (!systemdbname.equals(gdConfig.getParameter("systemdbname", "system"))) {
                        gdConfig.setParameter("systemdbname", systemdbname, "system");
                        change = true;
                    }

                    // system dbuser
                    String systemdbuser = xmlConfigurationinfo.getValue("systemdbuser");
                    if (!systemdbuser.equals(gdConfig.getParameter("systemdbuser", "system"))) {
                        gdConfig.setParameter("systemdbuser", systemdbuser, "system");
                        change = true;
                    }

                    // system dbpassword
                    String systemdbpassword = xmlConfigurationinfo.getValue("systemdbpassword");
                    // The configured password is encrypted with the hash just received before it
                    // is compared with the reply's value; only a mismatch stores the new value and
                    // marks a change.
                    String tempw = Encryption.encrypt(gdConfig.getParameter("systemdbpassword", "system"), decryptionhash);
                    if (!systemdbpassword.equals(tempw)) {
                        gdConfig.setParameter("systemdbpassword", systemdbpassword, "system");
                        change = true;
                    }

                    // set the gadgetid
                    XML xmlComponent = xmlConfigurationinfo.findNode("//gadget");
                    String gadgetid = xmlComponent.getValue("gadgetid");
                    if (!gadgetid.equals(gdConfig.getParameter("gadgetid", "gadget"))) {
                        gdConfig.setParameter("gadgetid", gadgetid, "gadget");
                        change = true;
                    }

                    // save and request restart
                    if (change) {
                        // Saving and restarting happen only when some value differed, so an
                        // identical reply leaves the configuration file and the running gadget
                        // untouched.
                        gdConfig.saveConfigXML();
                        DACSystem.requestComponentRestart(systemurl, gadgetid, PROTOCOL, HOST, PORT, PATH);
                    }

                }
                // (3) FOUND
                else if (action.equalsIgnoreCase("found")) {

                    // take over the gadgetid known to the system
                    XML xmlComponent = xmlConfigurationinfo.findNode("//gadget");
                    // Found: only the gadget id known to the system is taken over, and the
                    // configuration is saved and a restart requested unconditionally.
                    String gadgetid = xmlComponent.getValue("gadgetid");
                    gdConfig.setParameter("gadgetid", gadgetid, "gadget");

                    // save and restart
                    gdConfig.saveConfigXML();
                    DACSystem.requestComponentRestart(systemurl, gadgetid, PROTOCOL, HOST, PORT, PATH);

                }

                // report
                log.debug("configure()...configuration action: " + action);

            }
        }
        else {
            log.info("configure()...system gadget is not reachable yet.");
        }

        // Callers get "registered", "updated", "found", any other action the reply named, or null
        // when nothing was sent or returned.
        return action;

    }

    /**
     * <code>restartGadget()</code> requests a restart from the system.<br/>
     * 
     * @return
     * @throws Exception
     */
    public static Boolean restartGadget() throws Exception {

        // Stays false unless the system is reachable and the restart request itself reports
        // success.
        Boolean success = false;

        String systemurl = gdConfig.getParameter("systemurl", "system");
        // Resolves the system URL the same way as configureGadget, including the environment
        // variable placeholder.
        if (systemurl != null && systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$")) systemurl = System.getenv("DAC_SYSTEM_URL");

        if (systemurl == null || systemurl.equalsIgnoreCase("")) {
            log.error("configure()...url of the system gadget not set.");
        }
        // we cast a call to system to find out if it is up.
        else if (DACSystem.checkComponentStatus(systemurl)) {

            // The restart is requested with the static gadgetid read during initParameters, unlike
            // configureGadget, which uses the id from the system's reply.
            log.info("configure()...system gadget is reachable on url: " + systemurl + " - we will contact the system to RESTART this component.");

            // contact the system and ask for restart
            success = DACSystem.requestComponentRestart(systemurl, gadgetid, PROTOCOL, HOST, PORT, PATH);

        }
        else {
            log.info("configure()...system gadget is not reachable yet.");
        }

        return success;

    }

}
