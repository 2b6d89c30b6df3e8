package de.melvinia.gadget;

import de.melvinia.connector.core.Connector;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

public class CSVConnector extends Gadget {

	private static final long serialVersionUID = 1L;

	public static String initmajorstate = "0";
	public static String initminorstate = "0";
	public static String initmessage = null;

	// current dac accord versions supported by this connector
	public static final String SUPPORTEDDACCORDVERSIONS = "220;221";

	// current DAC accord protocol type/version this program is using
	public static final String CONNECTORVERSION = "221";

	public static String workpath;
	public static String logpath;

	public static Timer scheduledConfigurationTimer = null;

	// constants from parameters
	public static String dacsystemid = null;
	public static String connectorid = null;

	public static String configurationaction = null;

	public void prepare() {
		// set the identity of this gadget
		Gadget.PROJECTNAME = "daccord-csv-connector";
		Gadget.VERSION = "2.2.1";
		Gadget.NAME = "csvconnector";
		Gadget.DESCRIPTION = "the daccord csv connector";
		Gadget.PATH = "csvconnector";
		Gadget.ENVNAME = "DAC_CSVCONNECTOR_HOME";
	}

	public void configure() throws Exception {
		log.info("configure()...[running]");
		configurationaction = configureConnector();
	}

	/**
	 * initialize the csv connector
	 */
	public void initialize() throws Exception {

		log.info("initialize()...[running]");

		// create logging instance
		log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"),
				gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"),
				gdConfig.getParameter("logfilebackupindexmax"), null);

		log.info(seperator);
		log.info("startup()...Starting " + Gadget.NAME + " (Version " + Gadget.VERSION + ").");

		// set protected resource timetolive to default value 10 minutes
		String protectedresourcetime2live = "10";
		if (protectedresourcetime2live != null) {
			gdSecurity.setProtectedResourceTimetolive(Integer.valueOf(protectedresourcetime2live));
		}

		// set granted authorizations timetolive to default value 10 minutes
		String grantedauthorizationsTimetolive = "10";
		gdSecurity.setGrantedAuthorizationsTimetolive(Integer.valueOf(grantedauthorizationsTimetolive));
		log.info("startUp()...protection for authorizations is " + grantedauthorizationsTimetolive
				+ " minutes valid. Afterwards we will refresh the authorizations.");

		InitStatus initstatus = CSVConnector.initParameters("1", "1");

		// Cancelling any timer left from an earlier run keeps two retry schedules from running
		// side by side; on an init error a new one is created below.
		if (scheduledConfigurationTimer != null) {
			scheduledConfigurationTimer.cancel();
		}

		if (initstatus.isError()) {
			log.error("startup()...REGISTRATION is not done successfully right now. We will schedule another try in 30 seconds.");
			TimerTask configurationTask = new ConfigurationTask("REGISTER");
			scheduledConfigurationTimer = new java.util.Timer();
			// Retries every 30 seconds after a first wait of 30 seconds (30 * 1000 ms), until the
			// timer is cancelled here or in destroy().
			scheduledConfigurationTimer.schedule(configurationTask, 30 * 1000, 30 * 1000);
		} else {
			// Folders are set up only once the parameter step has passed, since the work path
			// comes from the same configuration; on the retry path initstatus keeps the parameter
			// error, so the exception below is thrown.
			initstatus = CSVConnector.initFolders("1", "2");
		}

		if (!initstatus.isError()) {
			// A connector that has just registered is configured once more so its stored identity
			// and paths are sent back to the system gadget.
			if ((configurationaction != null) && (configurationaction.equalsIgnoreCase("registered"))) {
				log.info("startUp()...initialization and registration successfull. Updating connector one final time.");
				configurationaction = CSVConnector.configureConnector();
			}

			initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
		} else {
			// Startup fails with the status message, for example ERROR_CONNECTORID_MISSING, while
			// the scheduled retry keeps running.
			throw new Exception(initstatus.getStatusmessage());
		}
	}

	/**
	 * unload() of CSVConnector
	 */
	@Override
	public void destroy() {
		log.info("destroy()...[running]");
		log.info("shutdown()...Stopping " + Gadget.NAME + ".");

		// stopping schedule configuration
		if (CSVConnector.scheduledConfigurationTimer != null) {
			CSVConnector.scheduledConfigurationTimer.cancel();
		}
		// Set to null even when it was already null, so a later initialize() starts without a
		// stale timer.
		CSVConnector.scheduledConfigurationTimer = null;

		log.info("shutdown()..." + Gadget.NAME + " successfully stopped.");
		log.info(Gadget.seperator);
		super.destroy();
	}

	private static InitStatus initParameters(final String majorstate, final String minorstate) throws Exception {

		InitStatus initstatus = null;

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of required configuration parameters.");

		initstatus = new InitStatus();

		// Check, if we have a connectorid
		// otherwise this component could not work
		String configconnectorid = gdConfig.getParameter("connectorid", "connector");
		// Empty and null are treated alike; either one sets the error and skips the systemid
		// check.
		if ((configconnectorid != null) && (!configconnectorid.equalsIgnoreCase(""))) {
			CSVConnector.connectorid = configconnectorid;
			log.info("startUp()...connectorid: " + CSVConnector.connectorid);
		} else {
			// configuration is missing...
			// log error
			log.error("startUp()...connectorid MISSING!");
			log.error("startup()...connectorid is NOT SET (yet). Please wait until the component is configured.");
			initstatus.setError("ERROR_CONNECTORID_MISSING");
		}

		// Check, if we have a systemid
		// otherwise this component could not work
		if (!initstatus.isError()) {
			// Checked only after the connectorid is present, so at most one error code is reported
			// per run.
			String systemid = gdConfig.getParameter("systemid", "system");
			if ((systemid != null) && (!systemid.equalsIgnoreCase(""))) {
				log.info("startUp()...systemid: " + systemid);
				CSVConnector.dacsystemid = systemid;
			} else {
				// configuration is missing...
				// log error
				log.info("startUp()...systemid MISSING! ");
				log.error("startup()...systemid is NOT SET (yet). Please wait until the component is configured.");
				initstatus.setError("ERROR_SYSTEMID_MISSING");
			}
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-"
					+ initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-"
					+ initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * Just to be sure that all folder are available
	 * 
	 * @throws Exception
	 * 
	 */
	private static InitStatus initFolders(final String majorstate, final String minorstate) throws Exception {

		InitStatus initstatus = null;

		initmajorstate = majorstate;
		initminorstate = minorstate;
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		log.info("startup()...checking existence of required folders.");

		initstatus = new InitStatus();

		String configworkpath = gdConfig.getParameter("workpath", "connector");
		String connectorpath = null;
		// Only one directory level is created by mkdir(), so a workpath whose parent is missing is
		// not created here.
		if ((configworkpath != null) && (!configworkpath.equalsIgnoreCase(""))) {
			// does directory exist
			final File fWorkpath = new File(configworkpath);
			if (!fWorkpath.exists()) {
				// directory does not exist, we have to create it
				log.info("startup()...workpath does not exists, we will create it now.");
				fWorkpath.mkdir();
			}

			// create path
			if (!configworkpath.endsWith(File.separator)) {
				configworkpath = configworkpath + File.separator;
			}
			// With workpath "/data", connectorpath becomes "/data/Connector" once the separator
			// has been added.
			connectorpath = configworkpath + "Connector";

			final File fConnectorpath = new File(connectorpath);
			if (!fConnectorpath.exists()) {
				// directory does not exist, we have to create it
				log.info("startup()...connectorpath does not exists, we will create it now.");
				fConnectorpath.mkdir();
			}
		} else {
			// configuration is missing...
			// log error
			log.error("startUp()...workpath MISSING!");
			log.error("startup()...workpath is NOT SET. Please check the configuration.");
			initstatus.setError("ERROR_WORKPATH_MISSING");
		}

		if (!initstatus.isError()) {
			// Continuing the example: "/data/Connector/csvconnector/", with a trailing separator
			// so file names can be appended directly.
			CSVConnector.workpath = connectorpath + File.separator + Gadget.NAME + File.separator;
			log.info("startup()...working path: " + CSVConnector.workpath);

			final File fWorkpath = new File(CSVConnector.workpath);
			if (!fWorkpath.exists()) {
				// directory does not exist, we have to create it
				log.info("startup()...workpath does not exists, we will create it now.");
				fWorkpath.mkdir();
			}
		}

		// Create logging directory
		if (!initstatus.isError()) {
			// Logs sit next to the Connector folder, for example "/data/logs/".
			CSVConnector.logpath = configworkpath + "logs" + File.separator;
			log.info("startup()...logging path: " + CSVConnector.logpath);

			final File fLogpath = new File(CSVConnector.logpath);
			if (!fLogpath.exists()) {
				// directory does not exist, we have to create it
				log.info("startup()...logpath does not exists, we will create it now.");
				fLogpath.mkdir();
			}
		}

		if (initstatus.isError()) {
			log.error("startup()...ERROR - failed to process initialization step " + initmajorstate + "-"
					+ initminorstate);
		} else if (initstatus.isWarning()) {
			log.info("startup()...WARNING - problems to process initialization step " + initmajorstate + "-"
					+ initminorstate);
		} else {
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		}

		return initstatus;
	}

	/**
	 * 
	 * Free memory left on this system.
	 * 
	 * 
	 * 
	 * @return (Long) Return the amount of free memory of this system
	 * 
	 */

	public static Long getFreeMemory() {
		// Heap that can still be claimed: the part not yet reserved (max - total) plus the free
		// part of the reserved heap.
		return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime()
				.freeMemory());
	}

	public static String configureConnector() throws Exception {
		String action = null;

		// find url of the daccord system gadget
		String systemurl = gdConfig.getParameter("systemurl", "system");
		// The placeholder makes the URL come from the DAC_SYSTEM_URL environment variable; if that
		// is unset, systemurl becomes null and the missing-URL error is logged.
		if ((systemurl != null) && (systemurl.equalsIgnoreCase("$DAC_SYSTEM_URL$"))) {
			// the url is taken from the environment variable
			systemurl = System.getenv("DAC_SYSTEM_URL");
		}

		if ((systemurl != null) && (!systemurl.equalsIgnoreCase(""))) {
			// The configuration request is only sent when the system gadget answers the status
			// check; otherwise null is returned and nothing changes.
			if (Connector.checkStatus(systemurl)) {
				log.info("configure()...system gadget is reachable on url: " + systemurl
						+ " - we will contact the system to configure this component.");

				// create gadget configuration information map
				// (don't send all parameters, send only the one needed for
				// configuration)
				HashMap<String, String> configurationmap = new HashMap<String, String>();
				configurationmap.put("type", "connector");
				configurationmap.put("decryptionhash", gdConfig.getParameter("decryptionhash"));
				configurationmap.put("loglevel", gdConfig.getParameter("loglevel"));
				configurationmap.put("id", gdConfig.getParameter("connectorid", "connector"));
				configurationmap.put("name", "CSVConnector");
				configurationmap.put("version", CSVConnector.CONNECTORVERSION);

				// add networking information to configuration
				configurationmap.put("protocol", PROTOCOL);
				configurationmap.put("host", HOST);
				configurationmap.put("port", PORT);
				configurationmap.put("path", PATH);
				configurationmap.put("platform", PLATFORM);

				// send configuration request
				XML xmlConfigurationinfo = Connector.sendConfigurationRequest(systemurl,
						gdConfig.getParameter("connectorid", "connector"), configurationmap);

				// we got some configuration info from system
				if ((xmlConfigurationinfo != null) && (xmlConfigurationinfo.hasNodes())) {

					// we evaluate the action we got from the daccord gadget
					// (system)
					action = xmlConfigurationinfo.getValue("action");
					// "registered" stores every value from the reply, saves the configuration and
					// asks for a restart so the new values take effect.
					if ((action != null) && (action.equalsIgnoreCase("registered"))) {
						// store system information
						String serverhash = xmlConfigurationinfo.getValue("decryptionhash");
						gdConfig.setParameter("decryptionhash", serverhash, "base");

						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						gdConfig.setParameter("systemid", systemid, "system");

						// Get connector information from servers answer and
						// store it
						XML xmlComponent = xmlConfigurationinfo.findNode("//connector");
						String connectorid = xmlComponent.getValue("connectorid");
						gdConfig.setParameter("connectorid", connectorid, "connector");

						String workpath = xmlComponent.getValue("workpath");
						gdConfig.setParameter("workpath", workpath, "connector");

						// write all new parameters into configuration file
						gdConfig.saveConfigXML();

						// inform Daccord that this connector needs a restart
						Connector.requestRestart(systemurl, connectorid, PROTOCOL, HOST, PORT, PATH);
					} else if ((action != null) && action.equalsIgnoreCase("updated")) {
						// "updated" saves and requests a restart only when the hash or systemid
						// differs from what is stored, so an unchanged reply causes no restart.
						Boolean change = false;
						String serverhash = xmlConfigurationinfo.getValue("decryptionhash");
						// The reply must contain decryptionhash and systemid here, because
						// equals() is called on the received values.
						if (!serverhash.equals(gdConfig.getParameter("decryptionhash"))) {
							gdConfig.setParameter("decryptionhash", serverhash, "base");
							change = true;
						}

						// systemid
						String systemid = xmlConfigurationinfo.getValue("systemid");
						if (!systemid.equals(gdConfig.getParameter("systemid", "system"))) {
							gdConfig.setParameter("systemid", systemid, "system");
							change = true;
						}

						// Get connector information from servers answer
						XML xmlComponent = xmlConfigurationinfo.findNode("//connector");
						String connectorid = xmlComponent.getValue("connectorid");

						// write all new parameters into configuration file
						if (change) {
							gdConfig.saveConfigXML();

							// inform Daccord that this connector needs a restart
							Connector.requestRestart(systemurl, connectorid, PROTOCOL, HOST, PORT, PATH);
						}
					} else if ((action != null) && action.equalsIgnoreCase("found")) {
						// "found" updates only the connectorid before saving and restarting.
						XML xmlComponent = xmlConfigurationinfo.findNode("//connector");
						String connectorid = xmlComponent.getValue("connectorid");
						gdConfig.setParameter("connectorid", connectorid, "connector");

						// write all new parameters into configuration file
						gdConfig.saveConfigXML();

						// inform Daccord that this connector needs a restart
						Connector.requestRestart(systemurl, connectorid, PROTOCOL, HOST, PORT, PATH);
					}

					// the configuration info contains the decryption hash, so only the action is logged
					log.debug("configure()...xmlConfigurationinfo action: " + action);
				} else {
					// system gadget is not ready yet
					log.info("configure()...system gadget is reachable, but not ready yet.");
				}
			} else {
				// system gadget is not reachable yet
				log.info("configure()...system gadget is not reachable yet.");
			}
		} else {
			// url of system gadget missing
			log.error("configure()...url of the system gadget not set.");
		}
		// Null when the system was unreachable, not ready, or sent no action; initialize()
		// compares this value with "registered".
		return action;
	}

	/**
	 * The function returns the creation time of a specified file. (Simple implementation to change the time type from
	 * file to LocalDateTime)
	 * 
	 * @param (file)
	 *            Specifies the file object, which creation time has to be determined.
	 * @return (LocalDateTime) The creation time.
	 * 
	 */

	public static LocalDateTime getCreateTime(File file) throws IOException {
		// define a Path
		Path path = Paths.get(file.getPath());

		// access a file's attributes
		BasicFileAttributeView basicfile = Files.getFileAttributeView(path, BasicFileAttributeView.class,
				LinkOption.NOFOLLOW_LINKS);
		// Links are not followed, so a symbolic link reports its own creation time, not that of
		// its target.
		BasicFileAttributes attr;
		attr = basicfile.readAttributes();
		long date = attr.creationTime().toMillis();
		// Milliseconds since the epoch are turned into local time with the system default time
		// zone.
		Instant instant = Instant.ofEpochMilli(date);
		// LocalDateTime
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}

	/**
	 * 
	 * Check whether the CSV file contains all columns with identical count of values and/or the correct file encoding
	 * according to a given row count. There is no check according the content of the values by now. The check will be
	 * stopped by the first error detection.
	 * 
	 * @param (thislog)
	 *            Object to write into the logfile.
	 * @param (file)
	 *            CSV file as File object to access the name.
	 * @param (csvfile)
	 *            Path to the (temporary) file, which should be checked.
	 * @param (rowcount)
	 *            The expected value of semicolon separated entries in a single row/line. If the rowcount is set to ''
	 *            the check will be skipped.
	 * @param (firstline)
	 *            Expected string from header line. If the firstline is set to '' the check will be skipped.
	 * @return (boolean) True or false to say, whether the file is validated successful or not.
	 * 
	 */

	public static Boolean checkFile(Logger thislog, File file, String csvfile, String rowcount, String firstline) {
		try {
			Integer linecount = 0;
			// Stays 0 when rowcount is empty, but then the row count check is skipped anyway.
			Integer irowcount = 0;

			String message = "";

			if ((rowcount != null) && (!rowcount.equalsIgnoreCase(""))) {
				// A rowcount that is not a number throws NumberFormatException, which is not an
				// IOException and so leaves the method uncaught.
				irowcount = Integer.parseInt(rowcount);
			}

			// The creation time is read from file, while the content is read from csvfile; the two
			// may be different files.
			LocalDateTime ldtcreationtime = getCreateTime(file);
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			String linecreationtime = ldtcreationtime.format(formatter);

			String filename = file.getName();

			Scanner sc = null;
			FileInputStream inputStream = null;

			try {
				inputStream = new FileInputStream(csvfile);
				if (inputStream != null) {
					sc = new Scanner(inputStream, "UTF-8");
				}
				String line;
				while (sc != null && sc.hasNextLine()) {
					line = sc.nextLine();
					// Blank lines are skipped and are not counted, so they never fail the row
					// count check.
					if (!line.equalsIgnoreCase("")) {
						// first line
						if ((linecount == 0) && (firstline != null) && (!firstline.equalsIgnoreCase(""))) {
							// a file encoded as UTF-8 with BOM is rejected
							if (line.startsWith("\uFEFF")) {
								// The BOM check is done only when a header is expected, because it
								// runs on the first non-blank line only.
								inputStream.close();
								throw new Exception(
										"ERROR_WRONG_UTF8WITHBOMENCODING");
							}
							// This is a prefix test, so a header with more columns after the
							// expected text still passes.
							if (!line.startsWith(firstline)) {
								inputStream.close();
								throw new Exception(
										"ERROR_WRONG_HEADLINE");
							}
						}

						// number of delimiters +1 = number of entries in a row
						if ((rowcount != null) && (!rowcount.equalsIgnoreCase(""))) {
							Long countchar = line.chars().filter(ch -> ch == ';').count();
							// For example "a;b;c" has two semicolons and so three entries;
							// semicolons inside quoted values are counted as well.
							Integer count = countchar.intValue() + 1;
							if (!count.equals(irowcount)) {
								log.error("api.connect()...wrong row count (" + count + " vs. " + irowcount +
										" in line[" + linecount + "]:" + line);
								inputStream.close();
								throw new Exception(
										"ERROR_WRONG_ROWCOUNT");
							}
						}
						linecount++;
					}
				}
				// On the error paths the stream is closed before each throw; the Scanner itself is
				// never closed.
				inputStream.close();

				// Remove counted first line from total linecount
				if ((firstline != null) && (!firstline.equalsIgnoreCase(""))) {
					linecount--;
				}

			} catch (Exception e1) {
				// Every validation error is turned into false here, so the error code in the
				// exception message is lost to the caller.
				return false;
			}

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 *
	 * Function to access the CSV-parser functionality from the connector implementation.
	 * Reads a CSV file and returns its content as XML for the DAC preview node.
	 *
	 * @returns XML
	 *
	 */

	public static XML getCSVasXMLforPreview(Logger thislog, String csvfile, String fileencoding,
			String delimiter, String firstcolumnnames, String columnnamesstring) {

		// columns in the dataset of the csv-file
		String[] columnNames = null;
		thislog.info("phase_getnodedata()...trying to read CSV-file: " + csvfile);
		CSVParser Reader = new CSVParser(csvfile, fileencoding, null);
		// Only the first character of delimiter is used, and an empty delimiter throws
		// StringIndexOutOfBoundsException.
		Reader.setDelimiter(delimiter.charAt(0));
		Reader.setContainsDummyLine(false);
		thislog.debug("phase_getnodedata()...reader delimiter: " + Reader.getDelimiter());
		thislog.debug("phase_getnodedata()...reader stringdelimiter: " + Reader.getStringDelimiter());

		// Only the exact lowercase text "true" takes the column names from the first line; any
		// other value uses columnnamesstring.
		if (firstcolumnnames.equals("true")) {
			Reader.setFirstLineAreColumnNames(true);
		} else {
			Reader.setFirstLineAreColumnNames(false);
			// Names are split on commas whatever the CSV delimiter is, for example "id,name,mail"
			// gives three columns.
			columnNames = columnnamesstring.split(",");
			Reader.setColumnNames(columnNames);

			Reader.setContainsDummyLine(false);
			// To initialize the lenght of structure for the values and nodes
			Reader.setNumberValuesInRow(columnNames.length);
		}

		XML response = Reader.parseForPreview();

		// Read back after parsing, because with a header line the parser fills the names from the
		// file.
		columnNames = Reader.getColumnNames();

		thislog.debug("phase_getnodedata()...maxcount: " + Reader.getMaxCount());
		thislog.debug("phase_getnodedata()...numbervaluesinrow: " + Reader.getNumberValuesInRow());
		for (int i = 0; i < columnNames.length; i++) {
			thislog.debug("phase_getnodedata()...getColumnNames[" + i + "]: " + columnNames[i]);
		}

		thislog.info("response: " + response);
		return response;
	}
}
