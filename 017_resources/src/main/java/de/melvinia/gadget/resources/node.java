/*
 * Serves a script-connector resource over the gadget API. The update view "collect" reads the
 * request variables and fills an empty log or work path from ScriptConnector. It then starts the
 * Runnable from collection() on a new thread and reports success before that collection ends. The
 * get views "response" and "data" locate that collection's output file in the collector's folder
 * under ScriptConnector.workpath. They hand the file back as an attachment only when it exists
 * inside that root. Subclasses change the kind of collection by overriding collection(); create
 * and delete do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.NodeCollection;
import de.melvinia.gadget.ScriptConnector;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The node resource of the script connector: starts a node collection (collect) and sends its
 * response file (response) and data archive (data) from the collector's work folder.
 */
public class node implements GadgetResource {

	/**
	 * The logger is named by Gadget.NAME, so these messages land in the gadget's log.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	/** the collection this resource starts */
	Runnable collection(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
			String nodename, String callbackurl, String xmlstring, String workpath) {
		// This is the hook a subclass overrides to run a different Runnable with the same
		// arguments; the relation resource returns a RelationCollection here.
		return new NodeCollection(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath);
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. Path.startsWith matches whole name
	 * elements, so a sibling folder such as "work2" is not inside "work". If resolving fails, the
	 * file counts as outside and is not sent.
	 */
	private static boolean isInsideWorkpath(File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(new File(ScriptConnector.workpath).getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// Any view other than "response" or "data" leaves the response unchanged.
		String action = gdRequest.getResourceview();
		if (action.equalsIgnoreCase("response") || action.equalsIgnoreCase("data")) {
			String uniqueid = gdRequest.getVariable("uniqueid");
			String collectorname = gdRequest.getVariable("collectorname");
			String nodename = gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+"."+action+"()...uniqueid: "+uniqueid+", collectorname: "+collectorname+", nodename: "+nodename);

			// Spaces in the collector name become underscores; for example, "Node Col" maps to the
			// folder "Node_Col". This lookup always uses ScriptConnector.workpath, not a workpath
			// given in the collect request.
			String collectorworkpath = ScriptConnector.workpath + collectorname.replace(" ", "_") + File.separator;
			// Example: nodename "relation", uniqueid "u1" and archivefile "1" give
			// "tmp_relation_u1_data.zip_1"; the response view gives
			// "tmp_relation_u1_response.xml".
			String filename = "tmp_" + nodename + "_" + uniqueid + (action.equalsIgnoreCase("response") ? "_response.xml"
					: "_data.zip_" + gdRequest.getParameter("archivefile"));
			File file = new File(collectorworkpath + filename);
			log.info("api."+this.getClass().getSimpleName()+"."+action+"()...checking for file with name: "+file);
			// Both checks must hold. A missing file, or a name whose parts lead outside the work
			// root, sets nothing on the response.
			if (file.exists() && isInsideWorkpath(file)) {
				log.info("api."+this.getClass().getSimpleName()+"."+action+"()...sending file.");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFilename(filename);
				gdResponse.setAbsoluteResourcePath(file.getPath());
			}
		}
	}

	/** collect: starts the collection in a new thread */
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String action = gdRequest.getResourceview();
		if (action.equalsIgnoreCase("collect")) {
			log.info("api."+this.getClass().getSimpleName()+".collect()...[running]");
			String uniqueid = gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".collect()...uniqueid: "+uniqueid);
			String collectorname = gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".collect()...collectorname: "+collectorname);
			String logpath = gdRequest.getVariable("logpath");
			// Both null and an empty string fall back to the connector-wide default path.
			if (logpath == null || logpath.equalsIgnoreCase("")) {
				logpath = ScriptConnector.logpath;
			}
			String workpath = gdRequest.getVariable("workpath");
			if (workpath == null || workpath.equalsIgnoreCase("")) {
				workpath = ScriptConnector.workpath;
			}
			log.info("api."+this.getClass().getSimpleName()+".collect()...logpath: "+logpath+", workpath: "+workpath);
			String loglevel = gdRequest.getVariable("loglevel");
			String decryptionhash = gdRequest.getVariable("decryptionhash");
			String nodename = gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".collect()...nodename: "+nodename);
			String xmlstring = gdRequest.getVariable("xmlstring");
			String callbackurl = gdRequest.getVariable("callbackurl");
			// Every "{ip}" in the callback URL is replaced with the address of the requester.
			callbackurl = callbackurl.replace("{ip}", gdRequest.getRequesterip());
			// The collection runs on its own thread, so success here only means the collection has
			// started. Its results are fetched later through the response and data views.
			new Thread(collection(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath)).start();
			gdResponse.setSuccess();
		}
	}
}
