// Part of the connector library stand-in: the run of a node or relation collection in its own thread.
// It logs to <logpath>/Collector_<collectorname>_connector.log, works in <workpath>/<collectorname>/,
// runs the collection's phase, which fills tmp_<nodename>_<uniqueid>_tempdata.csv, packs that file
// into tmp_<nodename>_<uniqueid>_data.zip_1, writes tmp_<nodename>_<uniqueid>_response.xml and
// then calls the callback url (GET) when one is given.
package de.melvinia.connector.core;

import de.melvinia.gadget.Gadget;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

abstract class CollectionRun implements Runnable {

	private final String uniqueid;
	private final String collectorname;
	private final String logpath;
	private final String loglevel;
	private final String nodename;
	private final String callbackurl;
	private final String xmlstring;
	private final String workpath;
	private final String decryptionhash;
	private String status = "NEW";

	CollectionRun(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
			String nodename, String callbackurl, String xmlstring, String workpath) {
		this.decryptionhash = decryptionhash;
		this.uniqueid = uniqueid;
		this.collectorname = collectorname;
		this.logpath = logpath;
		this.loglevel = loglevel;
		this.nodename = nodename;
		this.callbackurl = callbackurl;
		this.xmlstring = xmlstring;
		this.workpath = workpath;
	}

	abstract void phase(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse)
			throws Exception;

	/** NEW, RUNNING, SUCCESS or ERROR */
	public String getStatus() {
		return status;
	}

	@Override
	public void run() {
		status = "RUNNING";
		String collector = collectorname.replace(" ", "_");
		String base = workpath.endsWith(File.separator) ? workpath : workpath + File.separator;
		String collectorworkpath = base + collector + File.separator;
		new File(collectorworkpath).mkdirs();
		String logdir = logpath.endsWith(File.separator) ? logpath : logpath + File.separator;
		Logger thislog = Gadget.fileLogger("collector-" + collector, new String[] { "collector." + collector }, loglevel,
				logdir + "Collector_" + collector + "_connector.log", null, null);
		String prefix = collectorworkpath + "tmp_" + nodename + "_" + uniqueid;
		ConnectorRequest coRequest = new ConnectorRequest(uniqueid, nodename, xmlstring, decryptionhash);
		ConnectorResponse coResponse = new ConnectorResponse(new File(prefix + "_tempdata.csv"));
		XML xmlResponse = new XML("response");
		xmlResponse.appendNode("uniqueid", uniqueid);
		xmlResponse.appendNode("nodename", nodename);
		try {
			thislog.info("run()...collection " + uniqueid + " of " + nodename + " for collector " + collectorname + " [running]");
			phase(thislog, collectorworkpath, coRequest, coResponse);
			File datafile = coResponse.getDatafile();
			long lines = coResponse.getLines();
			if (datafile.isFile()) {
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prefix + "_data.zip_1"))) {
					zip.putNextEntry(new ZipEntry(datafile.getName()));
					Files.copy(datafile.toPath(), zip);
					zip.closeEntry();
				}
			}
			xmlResponse.appendNode("status", "success");
			xmlResponse.appendNode("lines", String.valueOf(lines));
			xmlResponse.appendNode("archivefiles", datafile.isFile() ? "1" : "0");
			status = "SUCCESS";
			thislog.info("run()...collection " + uniqueid + " done, " + lines + " lines.");
		} catch (Exception e) {
			xmlResponse.appendNode("status", "error");
			xmlResponse.appendNode("message", e.getMessage());
			status = "ERROR";
			thislog.error("run()...[ERROR] in phase " + coResponse.getCurrentphase() + ": " + e.getMessage());
		}
		xmlResponse.appendNode("phase", coResponse.getCurrentphase());
		xmlResponse.toFile(new File(prefix + "_response.xml"));
		if (callbackurl != null && !callbackurl.isEmpty()) {
			try {
				HttpURLConnection connection = (HttpURLConnection) URI.create(callbackurl).toURL().openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(30000);
				thislog.info("run()...callback " + callbackurl + " answered " + connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				thislog.error("run()...[ERROR] callback " + callbackurl + " failed: " + e.getMessage());
			}
		}
	}
}
