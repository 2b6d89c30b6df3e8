/*
 * Runs the startup and shutdown sequence of the collector engine as a Gadget subclass. initialize
 * swaps in a file logger, then runs seven numbered steps in order, each returning a success flag.
 * The steps connect the system graph database, connect the history database, check the license,
 * load and version-check the engine record, create the working directories, and start the
 * collector and maintenance schedulers. Later steps read the public statics that earlier steps
 * set, so the order cannot be changed freely. destroy undoes this in reverse: it stops both
 * schedulers, resets connector state, marks the engine down and closes both databases.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.Database;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.io.File;
import java.util.Arrays;

public class CollectorEngine extends Gadget {

    private static final long serialVersionUID = 1L;

    /**
     * Number of the step now running, held as text. Each initstateN sets it first so the shared
     * log lines can report which step passed or failed; it stays at the last step reached.
     */
    private static String initstate = "0";

    // -------------------------------------
    // collector engine related definitions

    public static final String MINORSEPERATOR      = "----------------------------------------------------------------------";
    public static final String MAJORSEPERATOR      = "**********************************************************************";
    /**
     * Semicolon-separated list that initstate1 splits and matches exactly against the system
     * database version. For example "212" is accepted, but "2.1.2" or " 212" is not, because the
     * check is whole-string equality in the split list.
     */
    public static final String COMPATIBLEDACCORDVERSIONS = "210;211;212;213"; // <h>210</h>, <h>211</h>, <h>212</h> and <h>213</h> are compatible.
    /**
     * Same format and exact-match rule as above, but checked by initstate2 against the value read
     * from the history database's version table.
     */
    public static final String COMPATIBLEHISTORYDBVERSIONS = "210;211;212;213"; // <h>210</h>, <h>211</h>, <h>212</h> and <h>213</h> are compatible.
    /**
     * Version the engine record must carry after initstate4; any other value makes that step fail.
     */
    public static final String COLLECTORENGINEVERSION = "213";

    /**
     * Stored engine versions that initstate4 rewrites to COLLECTORENGINEVERSION before comparing.
     * For example a record at "211" becomes "213" and passes, while "209" is left as is and then
     * fails the equality check.
     */
    public static final String AUTOUPDATE_SUPPORTEDCEVERSION = "210;211;212"; // These are the versions where the CE can be autoupdated to version COLLECTORENGINEVERSION.

    /**
     * Set only by initstate5 and always ends with File.separator, so child paths can be built by
     * plain concatenation.
     */
    public static String workpath;
    public static String logpath;

    /**
     * Shared handles set during startup and read by later steps and by destroy. They stay null
     * until their step succeeds: systemdb and dac in step 1, historydb in step 2, engine in step
     * 4.
     */
    public static Graph systemdb = null;
    public static Database historydb = null;
    public static Daccord dac = null;
    public static Engine engine = null;

    public static CollectorScheduler collectorscheduler = null;
    public static MaintenanceScheduler maintenancescheduler = null;

    /**
     * Fills the identifying fields inherited from Gadget; ENVNAME holds the name of an environment
     * variable rather than a path.
     */
    public void prepare() {
        PROJECTNAME = "daccord-collector-engine";
        VERSION     = "2.1.3";
        NAME        = "collectorengine";
        DESCRIPTION = "the daccord collector engine";
        PATH = "collectorengine";
        ENVNAME = "DAC_COLLECTORENGINE_HOME";
    }

    /**
     * The first log line goes to the logger in place before the call; prepareFileLogger then
     * replaces log with one built from the loglevel, logpath, logfile, size and backup settings in
     * gdConfig. Every step is guarded by the previous flag, so the first failure skips all later
     * steps. Any failure ends with an Exception carrying "ERROR_INIT_CONFIGURATION".
     */
    public void initialize() throws Exception {
        log.info("initialize()...[running]");

        log = prepareFileLogger(
                gdConfig.getParameter("loglevel"),
                gdConfig.getParameter("logpath"),
                gdConfig.getParameter("logfile"),
                gdConfig.getParameter("logfilesizemax"),
                gdConfig.getParameter("logfilebackupindexmax"),
                null
        );

        log.info(seperator);
        log.info("startup()...Starting CollectorEngine (Version " + VERSION + ").");

        boolean initsuccess = true;

        initsuccess = initstate1();
        if (initsuccess) initsuccess = initstate2();
        if (initsuccess) initsuccess = initstate3();
        if (initsuccess) initsuccess = initstate4();
        if (initsuccess) initsuccess = initstate5();
        if (initsuccess) initsuccess = initstate6();
        if (initsuccess) initsuccess = initstate7();

        // The engine state is set to running only after all seven steps pass. While startup is in
        // progress it stays at "startup", set in step 4.
        if (initsuccess) {
            engine.setState("running");

            log.info("**********************************************************");
            log.info("**                                                      **");
            log.info("**                     S U C C E S S                    **");
            log.info("**                                                      **");
            log.info("**********************************************************");

            // getFreeMemory returns bytes, so dividing by 1024 logs kilobytes; for example
            // 536870912 bytes logs as 524288 kbytes.
            Long freemem = getFreeMemory();
            log.info("startup()...Free Memory: " + freemem / 1024 + " kbytes.");

        } else {
            log.info("**********************************************************");
            log.info("**                                                      **");
            log.info("**                     E R R O R                        **");
            log.info("**                                                      **");
            log.info("**********************************************************");

            throw new Exception("ERROR_INIT_CONFIGURATION");

        }

    }

    /**
     * Expects initialize to have run all seven steps, since it uses engine, both schedulers and
     * both databases as they were set there.
     */
    @Override
    public void destroy() {
        log.info("destroy()...[running]");

        log.info("shutdown()...Stopping CollectorEngine.");

        // The "shutdown" state covers the teardown below. The final "down" state is what
        // initstate4 checks on the next start to tell a clean stop from an unclean one.
        engine.setState("shutdown");

        // stopping the scheduler
        collectorscheduler.scheduler.stop();
        maintenancescheduler.scheduler.stop();

        log.info("shutdown()...Starting to reset the state of the connectors.");
        // Uses the same engine id and "notrunning" value as step 6, so connector state is reset
        // both when the engine stops and when it starts.
        ConnectorManager.setConnectorsState(engine.getEngineid(), "notrunning");
        log.info("shutdown()...finished resetting state of the connectors.");

        engine.setState("down");

        // The databases are closed last because the connector reset and the state updates above
        // run while they are still open.
        systemdb.destroy();
        historydb.destroy();

        log.info("shutdown()...CollectorEngine successfully stopped.");
        log.info(seperator);

        super.destroy();
    }

    /**
     * On success this step leaves systemdb connected and dac constructed; later steps use dac for
     * the license check. Every error is turned into a message through the string switch, and the
     * step reports false instead of throwing.
     */
    private boolean initstate1() {
        CollectorEngine.initstate = "1";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...Connecting to system database ...");

        Boolean success = false;

        try {
            // Each connection setting is read from the "engine" section of the config. The
            // password is never logged; only the fact that a non-empty one was read is logged.
            String systemdbhost = (String)gdConfig.getParameter("systemdbhost", "engine");
            log.info("startUp()...systemdbhost: " + systemdbhost);

            String systemdbport = (String)gdConfig.getParameter("systemdbport", "engine");
            log.info("startUp()...systemdbport: " + systemdbport);

            String systemdbuser = (String)gdConfig.getParameter("systemdbuser", "engine");
            log.info("startUp()...systemdbuser: " + systemdbuser);

            String systemdbpassword = (String)gdConfig.getParameter("systemdbpassword", "engine");
            if ((systemdbpassword != null) && !systemdbpassword.equalsIgnoreCase("")) log.info("startUp()...systemdbpassword successfully read.");

            // A missing or empty value for any of the four settings stops the step before a
            // connection is attempted.
            if ( (systemdbhost == null) || (systemdbport == null)|| (systemdbuser == null) || (systemdbpassword == null) ||
                 systemdbhost.equalsIgnoreCase("") || systemdbport.equalsIgnoreCase("") || systemdbuser.equalsIgnoreCase("") || systemdbpassword.equalsIgnoreCase("")) throw new Exception("ERROR_PARAMETER_MISSING");

            systemdb = new Graph(systemdbhost, systemdbport, systemdbuser, systemdbpassword);

            if (systemdb == null) throw new Exception("ERROR_INIT_DB");
            if (!systemdb.isConnected()) throw new Exception("ERROR_CONNECTING_DB");

            log.info("startup()...Successfully connected to system database ...");
            log.info("startup()...Checking DACCORD version ...");

            // Daccord is built with no arguments, so the version it reports is taken from
            // elsewhere; a null version is treated as a database that is not this system's.
            dac = new Daccord();

            if (dac.getVersion() == null) {
                log.error("startup()...[ERROR] This is not a daccord system database.");
                throw new Exception("ERROR_NO_DACCORDB");
            }

            // Splitting "210;211;212;213" gives four entries, and contains needs an exact match,
            // so trailing spaces or another format are rejected.
            if (!Arrays.asList(CollectorEngine.COMPATIBLEDACCORDVERSIONS.split(";")).contains(dac.getVersion())) {
                log.error("startup()...[ERROR] This daccord version is not supported by this collectorengine.");
                throw new Exception("ERROR_WRONG_VERSION");
            }

            log.info("startup()...Successfully checked daccord version. Found supported daccord version: " + dac.getVersion());
            success = true;

        } catch (GraphException e) {
            e.printStackTrace();
            success = false;
        } catch (Exception e) {
            String message;
            // Maps each error code thrown above to a log message. Only unknown exceptions also
            // print a stack trace.
            switch (e.getLocalizedMessage()) {
                case "ERROR_PARAMETER_MISSING":
                    message = "[ERROR]...there are mandatory parameters missing..";
                    break;
                case "ERROR_INIT_DB":
                    message = "[ERROR]...unable to intialize system database with the given parameters.";
                    break;
                case "ERROR_CONNECTING_DB":
                    message = "[ERROR]...unable to connect to the system database with the given credentials.";                    break;
                case "ERROR_NO_DACCORDB":
                    message = "[ERROR]...this does not seem to be a correct system daccord database.";                    break;
                case "ERROR_WRONG_VERSION":
                    message = "[ERROR]...the version of this daccord system database is not compatible to this collectorengine.";                    break;
                default:
                    message = "[ERROR]...error connecting system database.";
                    e.printStackTrace();
            }

            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
            // Points the operator to the web page where the database connection can be set again.
            log.error("startup()...please (re)configure the system database connection via url: http://{host:port}/collectorengine/index.html");
        }

        return(success);
    }

    /**
     * Mirrors initstate1 for the history database. It leaves historydb connected and checks the
     * value in its version table against COMPATIBLEHISTORYDBVERSIONS.
     */
    private boolean initstate2() {
        CollectorEngine.initstate = "2";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...Connecting to history database ...");

        Boolean success = false;

        try {
            String historydbhost = (String)this.gdConfig.getParameter("historydbhost", "engine");
            log.info("startUp()...historydbhost: " + historydbhost);

            String historydbport = (String)this.gdConfig.getParameter("historydbport", "engine");
            log.info("startUp()...historydbport: " + historydbport);

            String historydbuser = (String)this.gdConfig.getParameter("historydbuser", "engine");
            log.info("startUp()...historydbuser: " + historydbuser);

            String historydbpassword = (String)this.gdConfig.getParameter("historydbpassword", "engine");
            if ((historydbpassword != null) && !historydbpassword.equalsIgnoreCase("")) log.info("startUp()...historydbpassword successfully read.");

            if ( (historydbhost == null) || (historydbport == null)|| (historydbuser == null) || (historydbpassword == null) ||
                    historydbhost.equalsIgnoreCase("") || historydbport.equalsIgnoreCase("") || historydbuser.equalsIgnoreCase("") || historydbpassword.equalsIgnoreCase("")) throw new Exception("ERROR_PARAMETER_MISSING");

            try {
                // The fourth argument is a fixed database name, so only host, port, user and
                // password come from the config.
                historydb = new Database(
                        Database.type_MYSQL,
                        historydbhost,
                        historydbport,
                        "daccord",
                        historydbuser,
                        historydbpassword);

                // getConnection is called here so that a connection failure surfaces during
                // startup, not on the first query.
                historydb.getConnection();

            } catch (Exception e) {
                // A failure with no message is reported as an initialization error, and one with a
                // message as a connection or credentials error. The outer switch then picks the
                // matching text.
                if (e.getLocalizedMessage()==null)    {
                    throw new Exception("ERROR_INIT_DB");
                }
                else {
                    throw new Exception("ERROR_CONNECTING_DB");
                }
            }

            log.info("startup()...Successfully connected to history database ...");
            log.info("startup()...Checking db version ...");

            /* get the version of the database */

            String statement = "SELECT version FROM version;";
            Query query = new Query(statement);
            DatabaseAction search = new DatabaseAction(historydb,query);

            // Reads the "version" column from the query result. A null result means the version
            // table gave nothing, and the database is treated as not a history database of this
            // system.
            String version = search.getSearchRecordsString("version","");

            if (version == null) {
                log.error("startup()...[ERROR] This is not a daccord history database.");
                throw new Exception("ERROR_NO_DACCORDDB");
            }

            if (!Arrays.asList(CollectorEngine.COMPATIBLEHISTORYDBVERSIONS.split(";")).contains(version)) {
                log.error("startup()...[ERROR] This daccord history db version is not supported by this collectorengine.");
                throw new Exception("ERROR_WRONG_VERSION");
            }

            log.info("startup()...Successfully checked daccord version. Found supported daccord version: " + version);
            success = true;

        } catch (Exception e) {
            String message;
            // The code "ERROR_NO_DACCORDDB" here differs from the one in initstate1, so each
            // switch matches only the codes its own method throws.
            switch (e.getLocalizedMessage()) {
                case "ERROR_PARAMETER_MISSING":
                    message = "[ERROR]...there are mandatory parameters missing..";
                    break;
                case "ERROR_INIT_DB":
                    message = "[ERROR]...unable to intialize history database with the given parameters.";
                    break;
                case "ERROR_CONNECTING_DB":
                    message = "[ERROR]...unable to connect to the history database with the given credentials.";
                    break;
                case "ERROR_NO_DACCORDDB":
                    message = "[ERROR]...this does not seem to be a correct history daccord database.";
                    break;
                case "ERROR_WRONG_VERSION":
                    message = "[ERROR]...the version of this daccord history database is not compatible to this collectorengine.";
                    break;
                default:
                    message = "[ERROR]...error connecting history database.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
            log.error("startup()...please (re)configure the history database connection via url: http://{host:port}/collectorengine/index.html");
        }

        return(success);
    }

    /**
     * Relies on dac from step 1. A false isLicensed result fails the step with the invalid-license
     * message.
     */
    private boolean initstate3() {
        CollectorEngine.initstate = "3";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...Validating License ...");

        Boolean success = false;

        try {
            if (!dac.isLicensed()) throw new Exception("ERROR_LICENSE_INVALID");

            success = true;

        } catch (Exception e) {
            String message;
            switch (e.getLocalizedMessage()) {
                case "ERROR_LICENSE_INVALID":
                    message = "[ERROR]...there is no valid license installed.";
                    break;
                default:
                    message = "[ERROR]...error validating license.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
        }

        return(success);
    }

    /**
     * Loads the engine record for the configured engineid. It updates the version when possible,
     * rejects any other version, and moves the state to "startup".
     */
    private boolean initstate4() {
        CollectorEngine.initstate = "4";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...initializing collectorengine ...");

        Boolean success = false;

        try {

            String engineid = (String)gdConfig.getParameter("engineid", "engine");
            log.info("startUp()...engineid: " + engineid);

            // Checked here because Engine and every later step, including connector and scheduler
            // setup, are keyed on this id.
            if ((engineid == null) || engineid.equalsIgnoreCase("")) throw new Exception("ERROR_NO_ENGINEID");

            engine = new Engine(engineid);

            // Runs before the equality check, so a supported older version is rewritten and then
            // passes.
            if (Arrays.asList(CollectorEngine.AUTOUPDATE_SUPPORTEDCEVERSION.split(";")).contains(engine.getVersion())  ) {
                engine.setVersion(CollectorEngine.COLLECTORENGINEVERSION);
            }

            if (!engine.getVersion().equalsIgnoreCase(CollectorEngine.COLLECTORENGINEVERSION)) {
                throw new Exception("ERROR_ENGINE_WRONVERSION");
            }

            // A clean destroy leaves the state at "down". Any other stored state, such as
            // "running" after a crash, only logs a warning and does not stop startup.
            if (!engine.getState().equalsIgnoreCase("down"))
                log.info("startup()...[WARNING] Engine was not shutdown correctly the last time.");

            engine.setState("startup");

            success = true;

        } catch (Exception e) {
            String message;
            switch (e.getLocalizedMessage()) {
                case "ERROR_NO_ENGINEID":
                    message = "[ERROR]...there is no engineid configured in the configurationfile.";
                    break;
                case "ERROR_NO_ENGINE":
                    message = "[ERROR]...unable to initialize engine.";
                    break;
                default:
                    message = "[ERROR]...error initializing engine.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
        }

        return(success);
    }

    /**
     * Builds the directory layout under the configured workpath and publishes workpath and logpath
     * as statics.
     */
    private boolean initstate5() {
        CollectorEngine.initstate = "5";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...preparing work- and logpath.");

        Boolean success = false;

        try {

            // Validating workpath
            String workpath = (String)gdConfig.getParameter("workpath","engine");

            if ((workpath == null) || (workpath.equalsIgnoreCase("")) ) throw new Exception("ERROR_WORKPATH_MISSING");

            // Adds a separator if one is missing, so "/data/ce" becomes "/data/ce/" and the log
            // directory becomes "/data/ce/logs/".
            if (!workpath.endsWith(File.separator)) workpath = workpath + File.separator;

            CollectorEngine.workpath = workpath;
            log.info("startup()...working path: " + workpath);

            File fWorkpath = new File(workpath);

            if (!fWorkpath.exists()) {
                log.info("startup()...workpath does not exists, we will create it now.");
                // mkdir creates only the last path element, so the parent of workpath has to exist
                // already.
                fWorkpath.mkdir();
            }

            // Validating logpath
            logpath = workpath + "logs" + File.separator;

            log.info("startup()...logging path: " + logpath);

            File fLogpath = new File(logpath);

            if (!fLogpath.exists()) {
                log.info("startup()...logpath does not exists, we will create it now.");
                fLogpath.mkdir();
            }

            // Checking historyeventspath
            String historyeventspath = workpath + "historycache" + File.separator;
            File fHistoryeventspath  = new File(historyeventspath);

            if (!fHistoryeventspath.exists()) {
                log.info("startup()...historyeventspath does not exists, we will create it now.");
                fHistoryeventspath.mkdir();
            }

            // Checking statisticeventspath
            String statisticeventspath = workpath + "statisticcache" + File.separator;
            File fStatisticeventspath  = new File(statisticeventspath);

            if (!fStatisticeventspath.exists()) {
                log.info("startup()...statisticeventspath does not exists, we will create it now.");
                fStatisticeventspath.mkdir();
            }

            // Checking connectorpath
            String connectorpath = workpath + "Connector" + File.separator;
            File fConnectorpath  = new File(connectorpath);

            if (!fConnectorpath.exists()) {
                log.info("startup()...connectorpath does not exists, we will create it now.");
                fConnectorpath.mkdir();
            }

            success = true;

        } catch (GraphException e) {
            e.printStackTrace();
            success = false;
        } catch (Exception e) {
            String message;
            switch (e.getLocalizedMessage()) {
                case "ERROR_WORKPATH_MISSING":
                    message = "[ERROR]...the workpath is not configured.";
                    break;
                default:
                    message = "[ERROR]...preparing work- and logpath.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
            log.error("startup()...please (re)configure the database connection via url: http://{host:port}/collectorengine/index.html");
        }

        return(success);
    }

    /**
     * Marks every connector of this engine as "notrunning" before starting the collector
     * scheduler. This clears stale running states left by an earlier run before any collector is
     * scheduled again.
     */
    private boolean initstate6() {
        CollectorEngine.initstate = "6";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...initializing connectors and collectors ...");

        Boolean success = false;

        try {

          log.info("startup()...Starting to reset the state of the connectors.");
          ConnectorManager.setConnectorsState(engine.getEngineid(), "notrunning");
          log.info("startup()...finished resetting state of the connectors.");

          log.info("startup()...Starting to schedule the collectors.");
          // The scheduler is built for this engine's id and started at once. destroy stops it
          // through the same public scheduler field.
          collectorscheduler = new CollectorScheduler(engine.getEngineid());
          collectorscheduler.scheduler.start();
          log.info("startup()...finished scheduling the collectors.");

          success = true;

        } catch (Exception e) {
            String message;
            // Same message table as initstate4, so any exception from the reset or the scheduler
            // start falls to the default message and prints its stack trace.
            switch (e.getLocalizedMessage()) {
                case "ERROR_NO_ENGINEID":
                    message = "[ERROR]...there is no engineid configured in the configurationfile.";
                    break;
                case "ERROR_NO_ENGINE":
                    message = "[ERROR]...unable to initialize engine.";
                    break;
                default:
                    message = "[ERROR]...error initializing engine.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
        }

        return(success);
    }

    /**
     * Resets the maintenance state for this engine, then creates and starts the maintenance
     * scheduler, in the same pattern as the collector step.
     */
    private boolean initstate7() {
        CollectorEngine.initstate = "7";

        log.info("startup()...processing initialization step " + initstate);
        log.info("startup()...initializing maintenance scheduler ...");

        Boolean success = false;

        try {

            log.info("startup()...Starting to reset the state of the connectors.");
            // Clears any "running" maintenance state left from a previous run before the scheduler
            // can start new maintenance tasks.
            MaintenanceScheduler.setMaintenanceState(engine.getEngineid(), "notrunning");
            log.info("startup()...finished resetting state of the connectors.");

            log.info("startup()...Starting to schedule maintenance tasks.");
            maintenancescheduler = new MaintenanceScheduler(engine.getEngineid());
            maintenancescheduler.scheduler.start();
            log.info("startup()...finished scheduling the maintenance tasks.");

            success = true;

        } catch (Exception e) {
            String message;
            switch (e.getLocalizedMessage()) {
                case "ERROR_NO_ENGINEID":
                    message = "[ERROR]...there is no engineid configured in the configurationfile.";
                    break;
                case "ERROR_NO_ENGINE":
                    message = "[ERROR]...unable to initialize engine.";
                    break;
                default:
                    message = "[ERROR]...error initializing engine.";
                    e.printStackTrace();
            }
            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step " + initstate);
        } else {
            log.error("startup()...failed to process initalization step " + initstate);
        }

        return(success);
    }

    /**
     * Estimates how much more heap the JVM can still use. It takes the ceiling not yet claimed
     * (max minus total) and adds the free part of the claimed heap. For example, max 1024 MB,
     * total 256 MB and free 56 MB give 824 MB.
     */
    public static Long getFreeMemory() {
        Long freemem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() +Runtime.getRuntime().freeMemory();
        return(freemem);
    }

}
