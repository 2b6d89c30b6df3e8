/*
 * Serves node collections through the resource API. update with view collect starts a
 * NodeCollection on a new thread and returns at once, so results are fetched later through get.
 * get with view response or data returns a file named from nodename and uniqueid in the
 * collector's directory under ActiveDirectoryConnector.workpath. A file is sent as an attachment
 * only when it exists and isInsideWorkpath confirms it resolves inside that work path. create and
 * delete accept requests but do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.ActiveDirectoryConnector;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.NodeCollection;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class node implements GadgetResource {

	/********************************************************************************************************************************
	 * 
	 * Basic properties
	 * 
	 ********************************************************************************************************************************/
	private static Logger log=LogManager.getLogger(Gadget.NAME);

	/**
	 * Both paths are compared in canonical form, so . and .. segments, duplicate separators and
	 * symbolic links are resolved first; e.g. with workpath /data/work, /data/work/c1/x passes
	 * while /data/work/../etc/x resolves to /data/etc/x and fails. A path that cannot be
	 * canonicalized counts as outside.
	 */
	private static boolean isInsideWorkpath(String filename) {
		try {
			String base=new File(ActiveDirectoryConnector.workpath).getCanonicalPath();
			String target=new File(filename).getCanonicalPath();
			// Requiring a trailing separator keeps a sibling such as /data/work2 from matching
			// /data/work, and means the work path itself does not pass.
			String prefix=base.endsWith(File.separator) ? base : base+File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/*****************************************************************************************************************************************
	 * 
	 * Of course there can be a CREATE method on the node resource - but what should happen?
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	};

	/*****************************************************************************************************************************************
	 * 
	 * Of course there can be a DELETE method on the node resource - but what should happen?
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	};

	/*****************************************************************************************************************************************
	 * 
	 * Gets the response file or the data archive of a node collection.
	 * 
	 * Get the data archive from the node. view: data
	 * Get the result from the node. view: response
	  * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Unknown views, and files that are missing or outside the work path, leave the response
		// unchanged.
		String action=gdRequest.getResourceview();
	
		//Get the result from the node.
		if (action.equalsIgnoreCase("response")) {
			
			log.info("api."+this.getClass().getSimpleName()+".response()...[running]");
			//read parameters from request
			String uniqueid=gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".response()...uniqueid: "+uniqueid);

			String collectorname=gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".response()...collectorname: "+collectorname);

			String nodename=gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".response()...nodename: "+nodename);

			// Spaces in the collector name become underscores, e.g. My Collector gives
			// My_Collector; the doubled separator added below is removed in the canonical path
			// used by the check.
			String collectorworkpath=ActiveDirectoryConnector.workpath+collectorname.replace(" ", "_")+File.separator;
			
			// Example: nodename users and uniqueid 42 give tmp_users_42_response.xml.
			String filename="tmp_"+nodename+"_"+uniqueid+"_response.xml";
			String responsefilename=collectorworkpath+File.separator+filename;
			log.info("api."+this.getClass().getSimpleName()+".response()...checking for responsefile with name: "+responsefilename);

			File fResponsefile=new File(responsefilename);
			// Both conditions must hold, so request values whose collectorname, nodename or
			// uniqueid lead out of the work path are rejected even if the file exists.
			if (isInsideWorkpath(responsefilename) && fResponsefile.exists()) {
				//there is a responsefile
				log.info("api."+this.getClass().getSimpleName()+".response()...sending responsefile.");
				// The response becomes an attachment download of that absolute path, offered under
				// the bare file name.
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFilename(filename);
				gdResponse.setAbsoluteResourcePath(responsefilename);
			};
		};

		//Get the data archive from the node.
		if (action.equalsIgnoreCase("data")) {
			
			log.info("api."+this.getClass().getSimpleName()+".data()...[running]");
			//read parameters from request
			String uniqueid=gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".data()...uniqueid: "+uniqueid);

			String collectorname=gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".data()...collectorname: "+collectorname);

			String nodename=gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".data()...nodename: "+nodename);

			// archivefile is read with getParameter, unlike the other values, and is appended
			// after _data.zip_; e.g. users, 42 and 001 give tmp_users_42_data.zip_001.
			String archivefile=gdRequest.getParameter("archivefile");
			log.info("api."+this.getClass().getSimpleName()+".data()...archivefile: "+archivefile);

			String collectorworkpath=ActiveDirectoryConnector.workpath+collectorname.replace(" ", "_")+File.separator;
			
			String filename="tmp_"+nodename+"_"+uniqueid+"_data.zip_"+archivefile;
			String datafilename=collectorworkpath+File.separator+filename;
			log.info("api."+this.getClass().getSimpleName()+".response()...checking for datafile (archive) with name: "+datafilename);

			File fResponsefile=new File(datafilename);
			if (isInsideWorkpath(datafilename) && fResponsefile.exists()) {
				//there is a datafile
				log.info("api."+this.getClass().getSimpleName()+".response()...sending datafile (archive).");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFilename(filename);
				gdResponse.setAbsoluteResourcePath(datafilename);
			};
			
		};
	};

	/*****************************************************************************************************************************************
	 * 
	 * Starts the collection of the node in a new thread.
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String action=gdRequest.getResourceview();
		
		Boolean success=false;
		
		//UPDATE Collect
		if (action.equalsIgnoreCase("collect")) {
			
			log.info("api."+this.getClass().getSimpleName()+".collect()...[running]");
			//read parameters from request
			String uniqueid=gdRequest.getVariable("uniqueid");
			log.info("api."+this.getClass().getSimpleName()+".collect()...uniqueid: "+uniqueid);

			String collectorname=gdRequest.getVariable("collectorname");
			log.info("api."+this.getClass().getSimpleName()+".collect()...collectorname: "+collectorname);

			
			String logpath=gdRequest.getVariable("logpath");
			// A missing or empty logpath, and below a missing or empty workpath, falls back to the
			// value held statically by ActiveDirectoryConnector.
			if (logpath==null || logpath.equalsIgnoreCase("")) {logpath=ActiveDirectoryConnector.logpath;};
			log.info("api."+this.getClass().getSimpleName()+".collect()...logpath: "+logpath);

			String workpath=gdRequest.getVariable("workpath");
			if (workpath==null || workpath.equalsIgnoreCase("")) {workpath=ActiveDirectoryConnector.workpath;};
			log.info("api."+this.getClass().getSimpleName()+".collect()...workpath: "+workpath);

			String loglevel=gdRequest.getVariable("loglevel");
			log.info("api."+this.getClass().getSimpleName()+".collect()...loglevel: "+loglevel);

			String decryptionhash=gdRequest.getVariable("decryptionhash");
			if (decryptionhash!=null) {log.info("api."+this.getClass().getSimpleName()+".collect()...decryptionhash successfully read.");};

			String nodename=gdRequest.getVariable("nodename");
			log.info("api."+this.getClass().getSimpleName()+".collect()...nodename: "+nodename);

			String xmlstring=gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".collect()...xmlstring: "+xmlstring);

			String requesterip=gdRequest.getRequesterip();
			log.info("api."+this.getClass().getSimpleName()+".collect()...requesterip: "+requesterip);

			//replace {ip} in callbackurl with correct ip.
			String callbackurl=gdRequest.getVariable("callbackurl");
			// Every {ip} placeholder in the callback URL is replaced by the requester's address; a
			// request without callbackurl fails here with a NullPointerException.
			callbackurl=callbackurl.replace("{ip}", requesterip);
			log.info("api."+this.getClass().getSimpleName()+".collect()...callbackurl: "+callbackurl);
			
			// All request values go to the NodeCollection constructor, and the collection then
			// runs as the thread's Runnable.
			NodeCollection thiscollection=new NodeCollection(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath);
			
			Thread thread = new Thread(thiscollection);
			log.info("api."+this.getClass().getSimpleName()+".collect()...starting thread nodecollection.");
			// The thread is started without being joined, so the request returns while the
			// collection is still running.
			thread.start();		

			// Success here means only that the thread was started; the outcome of the collection
			// is not known at this point.
			gdResponse.setSuccess();
	
		};
	};
}
