/*
 * Serves relation collections through the Gadget resource interface. update with view "collect"
 * starts a RelationCollection on its own thread and replies at once. get with view "response" or
 * "data" looks for a file under the collector's folder in the work path and returns it as an
 * attachment. Both sides build names from the same request variables (collectorname, nodename,
 * uniqueid), so a get must repeat the values its collect used. create and delete do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.ActiveDirectoryConnector;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.RelationCollection;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the relation Gadget resource.
 * 
 */
public class relation implements GadgetResource {

	private static Logger log = LogManager.getLogger(Gadget.NAME);

	@Override	
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {		
		//not needed

	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		//not needed
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// The two view checks below are independent if-blocks; a view that matches neither leaves
		// gdResponse unchanged.
		String action = gdRequest.getResourceview();
		if (action.equalsIgnoreCase("response")) {
			log.info("api."+this.getClass().getSimpleName()+".response()...[running]");

			String uniqueid = gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".response()...uniqueid: "+uniqueid);

			String collectorname = gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".response()...collectorname: "+collectorname);

			String nodename = gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".response()...nodename: "+nodename);

			// Spaces in the collector name become underscores, so "AD Main" maps to workpath +
			// "AD_Main" + separator; the separator added again on the next lines gives a doubled
			// separator, which java.io.File collapses.
			String collectorworkpath = ActiveDirectoryConnector.workpath + collectorname.replace(" ","_") + File.separator;
			String filename = "tmp_" + nodename + "_"+uniqueid+"_response.xml";
			String responsefilename = collectorworkpath+File.separator+filename;

			log.info("api."+this.getClass().getSimpleName()+".response()...checking for responsefile with name: "+responsefilename);

			File fResponsefile = new File(responsefilename);
			// A file is sent only if it exists and its canonical path lies under the work path, so
			// a nodename such as "../x" that resolves elsewhere is not served; in either failing
			// case the response stays untouched.
			if (fResponsefile.exists() && isInsideWorkpath(fResponsefile)) {
				log.info("api."+this.getClass().getSimpleName()+".response()...sending responsefile.");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFilename(filename);
				gdResponse.setAbsoluteResourcePath(responsefilename);
			}

		}
		
		if (action.equalsIgnoreCase("data")) {
			log.info("api."+this.getClass().getSimpleName()+".data()...[running]");

			String uniqueid = gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".data()...uniqueid: "+uniqueid);

			String collectorname = gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".data()...collectorname: "+collectorname);

			String nodename = gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".data()...nodename: "+nodename);

			// Unlike the other values, archivefile is read with getParameter rather than
			// getVariable.
			String archivefile = gdRequest.getParameter("archivefile");
			log.info("api."+this.getClass().getSimpleName()+".data()...archivefile: "+archivefile);

			String collectorworkpath = ActiveDirectoryConnector.workpath + collectorname.replace(" ","_") + File.separator;
			// The archive name is appended after "_data.zip_", e.g. nodename "n1", uniqueid "42",
			// archivefile "001" gives "tmp_n1_42_data.zip_001".
			String filename = "tmp_" + nodename + "_"+uniqueid+"_data.zip_"+archivefile;
			String datafilename = collectorworkpath+File.separator+filename;

			log.info("api."+this.getClass().getSimpleName()+".response()...checking for datafile (archive) with name: "+datafilename);

			File fResponsefile = new File(datafilename);
			if (fResponsefile.exists() && isInsideWorkpath(fResponsefile)) {
				log.info("api."+this.getClass().getSimpleName()+".response()...sending file (archive).");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFilename(filename);
				gdResponse.setAbsoluteResourcePath(datafilename);
			}
		}
	}

	/**
	 * Both paths are made canonical, resolving ".." and symbolic links, before comparing.
	 * Path.startsWith compares whole name elements, so "/work2/f" is not treated as inside
	 * "/work". An IOException counts as outside.
	 */
	private static boolean isInsideWorkpath(File file) {
		try {
			File base = new File(ActiveDirectoryConnector.workpath).getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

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
			// A missing or empty logpath falls back to the connector's default; workpath below
			// does the same.
			if (logpath==null || logpath.equalsIgnoreCase("")) {
				logpath = ActiveDirectoryConnector.logpath;
			}
			log.info("api."+this.getClass().getSimpleName()+".collect()...logpath: "+logpath);

			String workpath = gdRequest.getVariable("workpath");
			if (workpath==null ||workpath.equalsIgnoreCase("")) {
				workpath = ActiveDirectoryConnector.workpath;
			}
			log.info("api."+this.getClass().getSimpleName()+".collect()...workpath: "+workpath);
			
			String loglevel = gdRequest.getVariable("loglevel");
			log.info("api."+this.getClass().getSimpleName()+".collect()...loglevel: "+loglevel);			

			String decryptionhash = gdRequest.getVariable("decryptionhash");
			// the hash itself is never written to the log
			log.info("api."+this.getClass().getSimpleName()+".collect()...decryptionhash: "+(decryptionhash == null ? "null" : "********"));			

			String nodename = gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".collect()...nodename: "+nodename);			

			String xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".collect()...xmlstring: "+xmlstring);			

			// prepare callback
			String requesterip = gdRequest.getRequesterip();
			log.info("api."+this.getClass().getSimpleName()+".collect()...requesterip: "+requesterip);			

			String callbackurl = gdRequest.getVariable("callbackurl");
			callbackurl = callbackurl.replace("{ip}", requesterip);
			log.info("api."+this.getClass().getSimpleName()+".collect()...callbackurl: "+callbackurl);			

			// execute collection
			RelationCollection thiscollection = new RelationCollection(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath);
			// The collection runs on a separate thread. Failures inside it never reach this
			// response.
			Thread thread = new Thread(thiscollection);
			thread.start();

			// Success here only means the thread was started, not that the collection finished.
			gdResponse.setSuccess();
		}
	}
}
