// Stands in for the system plugin's DACConnection: a gadget's connection to the system database
// (and, in the nine-setting form, to the history database), with its status message.
package de.melvinia.plugin.daccord;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACConnection {

	private static final Logger log = LogManager.getLogger(DACConnection.class);

	private final String version;
	private DACSystemDatabase systemdb = null;
	private DACHistoryDatabase historydb = null;
	private String statusmessage;

	public DACConnection(String version, String systemdbhost, String systemdbport, String systemdbuser, String systemdbpassword,
			String historydbhost, String historydbport, String historydbuser, String historydbpassword) {
		this.version = version;
		systemdb = new DACSystemDatabase(systemdbhost, systemdbport, systemdbuser, systemdbpassword);
		statusmessage = systemdb.statusmessage();
		if (!systemdb.hasStatusError()) {
			historydb = new DACHistoryDatabase(historydbhost, historydbport, historydbuser, historydbpassword);
			if (historydb.hasStatusError()) statusmessage = historydb.statusmessage();
		}
		log.info("DACConnection()...version " + version + ": " + statusmessage);
	}

	public DACConnection(String version, String systemdbprotocol, String systemdbhost, String systemdbport, String systemdbname,
			String systemdbuser, String systemdbpassword) {
		this.version = version;
		systemdb = new DACSystemDatabase(systemdbprotocol, systemdbhost, systemdbport, systemdbname, systemdbuser, systemdbpassword);
		statusmessage = systemdb.statusmessage();
		log.info("DACConnection()...version " + version + ": " + statusmessage);
	}

	public DACSystemDatabase dacsystemdb() {
		return systemdb;
	}

	public DACHistoryDatabase dachistorydb() {
		return historydb;
	}

	public String version() {
		return version;
	}

	public String statusmessage() {
		return statusmessage;
	}

	public Boolean hasStatusError() {
		return statusmessage.startsWith("ERROR");
	}

	public Boolean isReady() {
		return systemdb != null && systemdb.isReady() && !hasStatusError();
	}

	/** true when the component's home (environment variable or system property envname) is a folder on this machine */
	public Boolean isLocalComponent(String projectname, String envname) {
		String home = System.getProperty(envname, System.getenv(envname));
		boolean local = home != null && new File(home).isDirectory();
		log.info("isLocalComponent()..." + projectname + " local: " + local);
		return local;
	}

	/** closes the databases; the status message stays readable */
	public void destroy() {
		if (systemdb != null) systemdb.destroy();
		if (historydb != null) historydb.destroy();
	}
}
