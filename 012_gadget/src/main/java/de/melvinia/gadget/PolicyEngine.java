/*
 * Starts up and shuts down the policy engine gadget. prepare() sets the gadget's identity, then
 * initialize() switches to a file logger and runs six steps in a fixed order: system graph,
 * history database, license, engine record, working paths and schedulers. Each step returns false
 * on failure, and a failure stops the chain. Each step fills public static fields that later
 * steps, other classes and destroy() read: dac from step 1 is used by step 3, and engine from step
 * 4 by step 6 and destroy(). destroy() stops both schedulers, marks the engine down and closes
 * both databases.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.Database;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.io.File;
import java.util.Arrays;

/**
 * All runtime state lives in static fields, so every instance and any other class share one set of
 * connections, paths and schedulers.
 */
public class PolicyEngine extends Gadget {
	private static final long serialVersionUID = 1L;

	/**
	 * Set to the step's number as the first act of each initstateN method, so the log lines inside
	 * that step name it. After a failure it keeps the number of the step that failed.
	 */
	private static String initstate = "0";

	public static final String MINORSEPERATOR =
			"----------------------------------------------------------------------";
	public static final String MAJORSEPERATOR =
			"**********************************************************************";
	/**
	 * Compared with the engine's stored version in initstate4, and written into that record when
	 * the stored version is on the auto-update list.
	 */
	public static final String POLICYENGINEVERSION = "213";
	/**
	 * Matched by splitting on ";" and comparing whole strings, so "213" matches but "2.1.3" or "
	 * 213" would not.
	 */
	public static final String COMPATIBLEDACCORDVERSIONS =
			"210;211;212;213";
	public static final String COMPATIBLEDHISTORYDBVERSIONS =
			"210;211;212;213";
	/**
	 * Stored engine versions in this list are raised to POLICYENGINEVERSION before the exact
	 * version check, so only these and "213" itself pass step 4.
	 */
	public static final String AUTOUPDATE_SUPPORTEDPEVERSION = "210;211;212";

	/**
	 * Set by initstate5 and always ends with File.separator; logpath is this value plus "logs".
	 */
	public static String workpath;

	public static String logpath;

	public static String resourcepath;

	public static String mailresourcepath;

	public static String alternativemailresourcepath;

	/**
	 * These stay null until their step succeeds; destroy() dereferences them without checks, so it
	 * expects a completed initialize().
	 */
	public static Graph systemdb = null;

	public static Database historydb = null;

	public static Daccord dac = null;

	public static Engine engine = null;

	public static PolicyScheduler policyscheduler = null;

	public static MaintenanceScheduler maintenancescheduler = null;

	@Override
	public void prepare() {
		Gadget.PROJECTNAME = "daccord-policy-engine";
		Gadget.VERSION = "2.1.3";
		Gadget.NAME = "policyengine";
		Gadget.DESCRIPTION = "the daccord policy engine";
		Gadget.PATH = "policyengine";
		Gadget.ENVNAME = "DAC_POLICYENGINE_HOME";

	}

	public void initialize() throws Exception {
		log.info("initialize()...[running]");
		// Replaces the logger with a file logger built from the config, so the "[running]" line
		// just above still goes to the previous logger.
		log = prepareFileLogger(
				gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"),
				gdConfig.getParameter("logfile"),
				gdConfig.getParameter("logfilesizemax"),
				gdConfig.getParameter("logfilebackupindexmax"), null);
		log.info(seperator);
		log.info(
				"startup()...Starting PolicyEngine (Version " + VERSION + ").");
		// Each later step runs only if all earlier ones returned true; a false result skips the
		// rest and ends in the ERROR branch.
		boolean initsuccess = initstate1();
		if (initsuccess) {
			initsuccess = initstate2();
		}
		if (initsuccess) {
			initsuccess = initstate3();
		}
		if (initsuccess) {
			initsuccess = initstate4();
		}
		if (initsuccess) {
			initsuccess = initstate5();
		}
		if (initsuccess) {
			initsuccess = initstate6();
		}

		if (initsuccess) {
			// The "running" state is set only here, after all six steps have passed.
			engine.setState("running");
			log.info("**********************************************************");
			log.info("**                                                      **");
			log.info("**                     S U C C E S S                    **");
			log.info("**                                                      **");
			log.info("**********************************************************");
			// getFreeMemory() returns bytes, so dividing by 1024 gives the kbytes in the log; for
			// example, 268435456 bytes logs as 262144 kbytes.
			long freemem = getFreeMemory();
			log.info("startup()...Free Memory: " + (freemem / 1024)
					+ " kbytes.");
		} else {
			log.info("**********************************************************");
			log.info("**                                                      **");
			log.info("**                     E R R O R                        **");
			log.info("**                                                      **");
			log.info("**********************************************************");
			// Every step failure turns into this one exception; the step that failed shows only in
			// the log.
			throw new Exception("ERROR_INIT_CONFIGURATION");
		}
	}

	@Override
	public void destroy() {
		log.info("destroy()...[running]");
		log.info(
				"shutdown()...Stopping PolicyEngine.");
		// The state becomes "shutdown" before the schedulers stop and "down" afterwards. A "down"
		// state is what initstate4 expects to find at the next start.
		engine.setState("shutdown");
		policyscheduler.scheduler.stop();
		maintenancescheduler.scheduler.stop();
		log.info(
				"shutdown()...Starting to reset the state of the connectors.");
		log.info(
				"shutdown()...finished resetting state of the connectors.");
		engine.setState("down");
		// The databases are closed last, after the schedulers have stopped.
		systemdb.destroy();
		historydb.destroy();
		log.info(
				"shutdown()...PolicyEngine successfully stopped.");
		log.info(Gadget.seperator);
		super.destroy();
	}

	// db connection
	private boolean initstate1() {
		initstate = "1";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info("startup()...Connecting to system database ...");
		Boolean success = false;
		try {
			String systemdbhost =
					gdConfig.getParameter("systemdbhost", "engine");
			log.info("startUp()...systemdbhost: " + systemdbhost);
			String systemdbport =
					gdConfig.getParameter("systemdbport", "engine");
			log.info("startUp()...systemdbport: " + systemdbport);
			String systemdbuser =
					gdConfig.getParameter("systemdbuser", "engine");
			log.info("startUp()...systemdbuser: " + systemdbuser);
			String systemdbpassword =
					gdConfig.getParameter("systemdbpassword", "engine");
			// we do not log this value
			if (systemdbpassword != null && !systemdbpassword.equalsIgnoreCase("")) {
				log.info("startUp()...systemdbpassword successfully read.");
			}
			// All four values are required, and an empty string counts as missing.
			if (systemdbhost == null || systemdbport == null
					|| systemdbuser == null || systemdbpassword == null
					|| systemdbhost.equalsIgnoreCase("")
					|| systemdbport.equalsIgnoreCase("")
					|| systemdbuser.equalsIgnoreCase("")
					|| systemdbpassword.equalsIgnoreCase("")) {
				throw new Exception("ERROR_PARAMETER_MISSING");
			}
			systemdb = new Graph(
					systemdbhost, systemdbport, systemdbuser, systemdbpassword);
			if (systemdb == null) {
				throw new Exception("ERROR_INIT_DB");
			}
			if (!systemdb.isConnected()) {
				throw new Exception("ERROR_CONNECTING_DB");
			}
			log.info("startup()...Successfully connected to system database ...");
			log.info("startup()...Checking DACCORD version ...");
			// Created only after systemdb is connected. A null version means the graph is
			// rejected, and an unlisted version is rejected as well.
			dac = new Daccord();
			if (dac.getVersion() == null) {
				log.error(
						"startup()...[ERROR] This is not a daccord database.");
				throw new Exception("ERROR_NO_DACCORDB");
			}
			// For example, a version of "212" is found in ["210","211","212","213"] and passes,
			// while "209" throws ERROR_WRONG_VERSION.
			if (!Arrays.asList(COMPATIBLEDACCORDVERSIONS.split(";")).contains(dac.getVersion())) {
				log.error(
						"startup()...[ERROR] This daccord version is not supported by this policyengine.");
				throw new Exception("ERROR_WRONG_VERSION");
			}
			log.info(
					"startup()...Successfully checked daccord version. Found supported daccord version: "
							+ dac.getVersion());
			success = true;
		} catch (GraphException e) {
			e.printStackTrace();
			success = false;
		} catch (Exception e) {
			String message;
			// Maps the internal error codes thrown above to log messages. Any other message takes
			// the default branch, which also prints the stack trace.
			switch (e.getLocalizedMessage()) {
			case "ERROR_PARAMETER_MISSING":
				message =
				"[ERROR]...there are mandatory parameters missing..";
				break;
			case "ERROR_INIT_DB":
				message =
				"[ERROR]...unable to intialize database with the given parameters.";
				break;
			case "ERROR_CONNECTING_DB":
				message =
				"[ERROR]...unable to connect to the database with the given credentials.";
				break;
			case "ERROR_NO_DACCORDB":
				message =
				"[ERROR]...this does not seem to be a correct daccord database.";
				break;
			case "ERROR_WRONG_VERSION":
				message =
				"[ERROR]...the version of this daccord database is not compatible to this policyengine.";
				break;
			default:
				message =
				"[ERROR]...error connecting database.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step "
							+ initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step "
							+ initstate);
			log.error(
					"startup()...please (re)configure the database connection via url: http://{host:port}/policyengine/index.html");
		}
		return success;
	}

	// history db connection
	private boolean initstate2() {
		initstate = "2";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info("startup()...Connecting to history database ...");
		Boolean success = false;
		try {
			String historydbhost =
					gdConfig.getParameter("historydbhost", "engine");
			log.info("startUp()...historydbhost: " + historydbhost);
			String historydbport =
					gdConfig.getParameter("historydbport", "engine");
			log.info("startUp()...historydbport: " + historydbport);
			String historydbuser =
					gdConfig.getParameter("historydbuser", "engine");
			log.info("startUp()...historydbuser: " + historydbuser);
			String historydbpassword =
					gdConfig.getParameter("historydbpassword", "engine");
			// we do not log this value
			if (historydbpassword != null && !historydbpassword.equalsIgnoreCase("")) {
				log.info("startUp()...historydbpassword successfully read.");
			}
			if (historydbhost == null || historydbport == null
					|| historydbuser == null || historydbpassword == null
					|| historydbhost.equalsIgnoreCase("")
					|| historydbport.equalsIgnoreCase("")
					|| historydbuser.equalsIgnoreCase("")
					|| historydbpassword.equalsIgnoreCase("")) {
				throw new Exception("ERROR_PARAMETER_MISSING");
			}
			// Any failure while building or opening the connection becomes one of two codes:
			// ERROR_INIT_DB when the exception has no message, otherwise ERROR_CONNECTING_DB.
			try {
				historydb = new Database(
						Database.type_MYSQL, historydbhost, historydbport,
						"daccord", historydbuser, historydbpassword);
				historydb.getConnection();
			} catch (Exception e) {
				if (e.getLocalizedMessage() == null) {
					throw new Exception("ERROR_INIT_DB");
				}
				throw new Exception("ERROR_CONNECTING_DB");
			}
			log.info(
					"startup()...Successfully connected to history database ...");
			log.info(
					"startup()...Checking db version ...");
			// The history database must contain a version table. A null result is treated as "not
			// a history database", and a value outside COMPATIBLEDHISTORYDBVERSIONS is rejected.
			String statement = "SELECT version FROM version;";
			Query query = new Query(statement);
			DatabaseAction search = new DatabaseAction(
					historydb, query);
			String version = search.getSearchRecordsString("version", "");
			if (version == null) {
				log.error(
						"startup()...[ERROR] This is not a daccord history database.");
				throw new Exception("ERROR_NO_DACCORDDB");
			}
			if (!Arrays.asList(COMPATIBLEDHISTORYDBVERSIONS.split(";")).contains(version)) {
				log.error(
						"startup()...[ERROR] This daccord history db version is not supported by this policyengine.");
				throw new Exception("ERROR_WRONG_VERSION");
			}
			log.info(
					"startup()...Successfully checked daccord version. Found supported daccord version: "
							+ version);
			success = true;
		} catch (Exception e) {
			String message;
			switch (e.getLocalizedMessage()) {
			case "ERROR_PARAMETER_MISSING":
				message =
				"[ERROR]...there are mandatory parameters missing..";
				break;
			case "ERROR_INIT_DB":
				message =
				"[ERROR]...unable to intialize history database with the given parameters.";
				break;
			case "ERROR_CONNECTING_DB":
				message =
				"[ERROR]...unable to connect to the history database with the given credentials.";
				break;
			case "ERROR_NO_DACCORDDB":
				message =
				"[ERROR]...this does not seem to be a correct history daccord database.";
				break;
			case "ERROR_WRONG_VERSION":
				message =
				"[ERROR]...the version of this daccord history database is not compatible to this collectorengine.";
				break;
			default:
				message =
				"[ERROR]...error connecting history database.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step "
							+ initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step "
							+ initstate);
			log.error(
					"startup()...please (re)configure the history database connection via url: http://{host:port}/collectorengine/index.html");
		}
		return success;
	}

	// is there a license?
	private boolean initstate3() {
		initstate = "3";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info("startup()...Validating License ...");
		Boolean success = false;
		try {
			// Depends on dac, which initstate1 set; this step only runs after steps 1 and 2 have
			// succeeded.
			if (!dac.isLicensed()) {
				throw new Exception("ERROR_LICENSE_INVALID");
			}
			success = true;
		} catch (Exception e) {
			String message;
			switch (e.getLocalizedMessage()) {
			case "ERROR_LICENSE_INVALID":
				message =
				"[ERROR]...there is no valid license installed.";
				break;
			default:
				message =
				"[ERROR]...error validating license.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step "
							+ initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step "
							+ initstate);
		}
		return success;
	}

	// initialize policyengine
	private boolean initstate4() {
		initstate = "4";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info("startup()...initializing policyengine ...");
		Boolean success = false;
		try {
			String engineid = gdConfig.getParameter("engineid", "engine");
			log.info("startUp()...engineid: " + engineid);
			if (engineid == null || engineid.equalsIgnoreCase("")) {
				throw new Exception("ERROR_NO_ENGINEID");
			}
			engine = new Engine(engineid);
			// For example, a stored version of "211" is rewritten to "213" and then passes the
			// check below. A stored "209" is left as it is, fails the equality check and lands in
			// the default error message.
			if (Arrays.asList(AUTOUPDATE_SUPPORTEDPEVERSION.split(";")).contains(engine.getVersion())) {
				engine.setVersion(POLICYENGINEVERSION);
			}

			if (!engine.getVersion().equalsIgnoreCase(POLICYENGINEVERSION)) {
				throw new Exception("ERROR_ENGINE_WRONVERSION");
			}

			// Any state other than "down" means the last run did not reach the end of destroy();
			// this case only logs a warning and startup continues.
			if (!engine.getState().equalsIgnoreCase("down")) {
				log.info(
						"startup()...[WARNING] Engine was not shutdown correctly the last time.");
			}
			// "startup" stays in place until initialize() sets "running" after step 6.
			engine.setState("startup");
			success = true;
		} catch (Exception e) {
			String message;
			switch (e.getLocalizedMessage()) {
			case "ERROR_NO_ENGINEID":
				message =
				"[ERROR]...there is no engineid configured in the configurationfile.";
				break;
			case "ERROR_NO_ENGINE":
				message =
				"[ERROR]...unable to initialize engine.";
				break;
			default:
				message =
				"[ERROR]...error initializing engine.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step "
							+ initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step "
							+ initstate);
		}
		return success;
	}

	// work and log path
	private boolean initstate5() {
		initstate = "5";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info(
				"startup()...preparing work- and logpath.");
		Boolean success = false;
		try {
			// This local variable hides the static workpath field; the field gets the normalized
			// value through this.workpath below.
			String workpath =
					gdConfig.getParameter("workpath", "engine");
			String alternativemailresourcepath =
					gdConfig.getParameter("alternativemailresourcepath", "engine");
			if (workpath == null || workpath.equalsIgnoreCase("")) {
				throw new Exception("ERROR_WORKPATH_MISSING");
			}
			// Normalizes the path so that the names appended below join correctly; for example,
			// "/opt/pe" becomes "/opt/pe/" where the separator is "/".
			if (!workpath.endsWith(File.separator)) {
				workpath = workpath + File.separator;
			}
			this.workpath = workpath;
			log.info(
					"startup()...working path: " + workpath);
			File fWorkpath = new File(workpath);
			if (!fWorkpath.exists()) {
				log.info(
						"startup()...workpath does not exists, we will create it now.");
				// File.mkdir() creates only the last path element, so the parent of workpath must
				// already exist.
				fWorkpath.mkdir();
			}
			// With workpath "/opt/pe/", this gives "/opt/pe/logs/".
			this.logpath = workpath + "logs" + File.separator;
			log.info(
					"startup()...logging path: " + this.logpath);
			File fLogpath = new File(this.logpath);
			if (!fLogpath.exists()) {
				log.info(
						"startup()...logpath does not exists, we will create it now.");
				fLogpath.mkdir();
			}
			// The historycache and statisticcache folders are only created here; they are not
			// stored in any field.
			String historyeventspath = workpath + "historycache" + File.separator;
			File fHistoryeventspath = new File(historyeventspath);
			if (!fHistoryeventspath.exists()) {
				log.info(
						"startup()...historyeventspath does not exists, we will create it now.");
				fHistoryeventspath.mkdir();
			}
			String statisticeventspath = workpath + "statisticcache" + File.separator;
			File fStatisticeventspath = new File(statisticeventspath);
			if (!fStatisticeventspath.exists()) {
				log.info(
						"startup()...statisticeventspath does not exists, we will create it now.");
				fStatisticeventspath.mkdir();
			}
			// The resource root comes from the gadget config rather than the "engine" section, and
			// it is normalized the same way as workpath.
			String resourcepath =
					gdConfig.getResourcepath();
			if (!resourcepath.endsWith(File.separator)) {
				resourcepath = resourcepath + File.separator;
			}
			// With a resource root of "/r/", the mail templates path is "/r/xsl/mail/" and
			// resourcepath is "/r/res/".
			this.mailresourcepath = resourcepath + "xsl" + File.separator + "mail"
					+ File.separator;
			log.info(
					"startup()...mailresource path: " + this.mailresourcepath);
			this.resourcepath = resourcepath + "res" + File.separator;
			log.info(
					"startup()...resource path: " + this.resourcepath);
			// Stored exactly as read, with no check and no added separator, so it may be null or
			// empty.
			this.alternativemailresourcepath = alternativemailresourcepath;
			log.info(
					"startup()...alternativemailresource path: " + this.alternativemailresourcepath);
			success = true;
		} catch (GraphException e) {
			e.printStackTrace();
			success = false;
		} catch (Exception e) {
			String message;
			switch (e.getLocalizedMessage()) {
			case "ERROR_WORKPATH_MISSING":
				message =
				"[ERROR]...the workpath is not configured.";
				break;
			default:
				message =
				"[ERROR]...preparing work- and logpath.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step " + initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step " + initstate);
			log.error(
					"startup()...please (re)configure the database connection via url: http://{host:port}/policyengine/index.html");
		}
		return success;
	}

	// initialize scheduler
	private boolean initstate6() {
		initstate = "6";
		log.info(
				"startup()...processing initialization step " + initstate);
		log.info(
				"startup()...initializing connectors and policies ...");
		Boolean success = false;
		try {
			log.info(
					"startup()...Starting to reset the state of the connectors.");
			log.info(
					"startup()...finished resetting state of the connectors.");

			log.info(
					"startup()...Starting to schedule maintenance tasks.");
			// Both schedulers are keyed by the engine id loaded in initstate4. The maintenance
			// scheduler starts first, and destroy() stops them in the reverse order.
			maintenancescheduler = new MaintenanceScheduler(engine.getEngineid());
			maintenancescheduler.scheduler.start();
			log.info(
					"startup()...finished scheduling the maintenance tasks.");

			log.info(
					"startup()...Starting to schedule the policies.");
			policyscheduler = new PolicyScheduler(engine.getEngineid());
			policyscheduler.scheduler.start();
			log.info(
					"startup()...finished scheduling the policies.");

			success = true;
		} catch (Exception e) {
			String message;
			// This step throws no coded errors of its own, so scheduler failures reach the default
			// branch and print their stack trace.
			switch (e.getLocalizedMessage()) {
			case "ERROR_NO_ENGINEID":
				message =
				"[ERROR]...there is no engineid configured in the configurationfile.";
				break;
			case "ERROR_NO_ENGINE":
				message =
				"[ERROR]...unable to initialize engine.";
				break;
			default:
				message =
				"[ERROR]...error initializing engine.";
				e.printStackTrace();
			}
			log.error(message);
			success = false;
		}
		if (success) {
			log.info(
					"startup()...successfully processed initialization step " + initstate);
		} else {
			log.error(
					"startup()...failed to process initalization step " + initstate);
		}
		return success;
	}

	/**
	 * Estimates how many more bytes the heap can still provide: the headroom to the heap limit
	 * plus the unused part of the current heap. For example, with a 1024 MB maximum, 256 MB
	 * allocated and 100 MB of that free, the result is 868 MB.
	 */
	public static Long getFreeMemory() {
		return Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory()
				+ Runtime.getRuntime().freeMemory();
	}

}
