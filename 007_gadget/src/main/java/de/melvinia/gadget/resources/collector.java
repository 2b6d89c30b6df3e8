/*
 * Exposes one collector of the local collector engine as a gadget resource, dispatching on the
 * request's view name within each verb. GET views list, download or tail the collector's engine
 * and connector log files and forward resource queries to the connector assigned to the collector;
 * DELETE removes the collector's log files; UPDATE runs, schedules, modifies, activates or
 * deactivates the collector and forwards uploads and script runs to its connector. The resource id
 * is the collector id, and the engine id always comes from the static CollectorEngine.engine.
 * Connector calls go through GadgetAPI with credentials from the "connector" section of
 * Gadget.gdConfig, and most failures end as gdResponse.setError plus a log entry.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Collector;
import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.CollectorManager;
import de.melvinia.gadget.Connector;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.GadgetStatuscodes;
import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each verb reads the view once and then tests it against a chain of independent if-blocks; the
 * view names are distinct, so at most one block runs, and an unknown view leaves the response
 * untouched.
 */
public class collector implements GadgetResource {

	/**
	 * Shared class logger registered under Gadget.NAME; only the upload, executescript and modify
	 * views write to it, while the other views log through the per-request gdRequest.log.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	/**
	 * Collectors are not created through this resource, so the response is left unchanged.
	 */
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// nothing to do here
	}

	/**
	 * Handles only the deleteLogs view; view names are matched case-insensitively, so "DeleteLogs"
	 * is accepted as well.
	 */
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// The resource id of the request path identifies the collector; the engine is always the
		// one running in this process.
		String collectorid = gdRequest.getResourceid();
		String engineid = CollectorEngine.engine.getEngineid();
		String action = gdRequest.getResourceview();

		//delete all logfiles of the collector
		if (action.equalsIgnoreCase("deleteLogs"))
		{	
			try {
				// Loading the collector is needed only for its path-safe name, which forms the log
				// file prefix; a failure here skips all deletion and is reported through the catch
				// below.
				Collector thiscollector = new Collector(engineid, collectorid);
				// Every file whose name starts with the engine log or connector log name of this
				// collector is deleted, including rotated files.
				String logFileNameStart = "Collector_" + thiscollector.getCollectorNameForPath();
				// For a path name of "Sales" the prefixes are "Collector_Sales_engine.log" and
				// "Collector_Sales_connector.log", so a file such as
				// "Collector_Sales_engine.log.1" matches too.
				String engineLogStart = logFileNameStart + "_engine.log";
				String connectorLogStart = logFileNameStart + "_connector.log";
		
				// listFiles returns null when the log path is not a readable directory; the for
				// loop then throws and the catch reports the error instead of deleting anything.
				File fPath = new File(CollectorEngine.logpath);		
				
	           for (File myFile : fPath.listFiles(new FileFilter() {
	                @Override
	                public boolean accept(File file) {
	                    if (file.getName().startsWith(engineLogStart) || file.getName().startsWith(connectorLogStart)) {
	                        return true;
	                    }
	                    return false;
	                }
	            })) {
					// A file that cannot be deleted is only logged by name and the loop continues,
					// so the response still carries no error for it.
					Boolean success = myFile.delete();
					if (!success)
					{
						gdRequest.log.info(" [WARNING] " + myFile.getName());
					}
	            }	           
							
			} catch (Exception e) {
				// The exception message doubles as a status code such as ERROR_FILE_ISNOFILE,
				// which GadgetStatuscodes.message turns into readable text for the log.
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}
	}
	
	/**
	 * Serves read views for the collector's logs and forwards resource queries; each view is
	 * independent and writes either data, an attachment or an error into gdResponse.
	 */
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String collectorid = gdRequest.getResourceid();
		String engineid = CollectorEngine.engine.getEngineid();
		String action = gdRequest.getResourceview();

		if (action.equalsIgnoreCase("enginelogfile"))
		{	
			// The caller chooses any file in the log directory by name, normally one returned by
			// the enginelogfilelist view.
			String logfilename = gdRequest.getParameter("logfilename");
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".enginelogfile()...logfilename: " + logfilename);
						
			// %LOGPATH%BUS145634537_engine.log
			String logpath = CollectorEngine.logpath;
			// The name is appended directly, so CollectorEngine.logpath has to end with a path
			// separator for the file to land inside the log directory.
			String logfile = logpath + logfilename;

			// Example: "Collector_Sales_engine.log" passes the name check because getName returns
			// it unchanged, while "../Collector_Sales_engine.log" yields
			// "Collector_Sales_engine.log" and is rejected; a null name is rejected before the
			// File is built.
			try {
				// only plain file names inside the log path are allowed
				if (logfilename == null || !new File(logfilename).getName().equals(logfilename))
				{
					throw new Exception("ERROR_FILE_ISNOFILE");
				}

				File fLogfile = new File(logfile);
				// isFile is false both for directories and for names that do not exist, so either
				// case ends with ERROR_FILE_ISNOFILE.
				if (!fLogfile.isFile())
				{
					throw new Exception("ERROR_FILE_ISNOFILE");	
				}	

				if (!fLogfile.exists())
				{
					throw new Exception("ERROR_FILE_NOTEXISTS");	
				}					
				
				gdRequest.log.info("api." + this.getClass().getSimpleName() + ".enginelogfile()...sending logfile.");
				
				// The response is turned into a file download: the filename is what the client
				// sees, and the absolute path tells the framework which file to stream.
				gdResponse.setType("attachment");
				gdResponse.setFilename(fLogfile.getName());									
				gdResponse.setAbsoluteResourcePath(logfile);							
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}		
		
		// Returns a logfiles element with one name child per engine log file of this collector,
		// including rotated files that share the prefix.
		if (action.equalsIgnoreCase("enginelogfilelist"))
		{	
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String logFileNameStart = "Collector_" + thiscollector.getCollectorNameForPath() + "_engine.log";
						
				XML xmlLogFiles = new XML("logfiles");
		
				// As in delete, a log path that is not a directory makes listFiles return null and
				// the loop throw into the catch.
				File fPath = new File(CollectorEngine.logpath);		
				
	           for (File myFile : fPath.listFiles(new FileFilter() {
	                @Override
	                public boolean accept(File file) {
	                    if (file.getName().startsWith(logFileNameStart)) {
	                        return true;
	                    }
	                    return false;
	                }
	            })) {
					xmlLogFiles.appendNode("name", myFile.getName());										
	            }	           
	           
	           // The XML is appended even when no file matched, giving an empty logfiles element.
	           gdResponse.appendXML(xmlLogFiles);		            
							
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}				

		// Returns roughly the last size lines of the collector's current engine log as logline
		// elements under a log element.
		if (action.equalsIgnoreCase("enginelogfilepart"))
		{	
			String size = gdRequest.getParameter("size");
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".logfilepart()...size: " + size);
						
			try {
				
				Collector thiscollector = new Collector(engineid, collectorid);
				
				// Always the active engine log; rotated files can only be fetched whole through
				// the enginelogfile view.
				String logFileName = CollectorEngine.logpath + "Collector_" + thiscollector.getCollectorNameForPath() + "_engine.log";
				
				String logfile = logFileName;
				
				XML xmlLog = new XML("log");
								
				RandomAccessFile randomfile;
				
				// Opening a missing log throws FileNotFoundException, which the catch below
				// reports as the response error.
				randomfile = new RandomAccessFile(logfile, "r");
				
				gdRequest.log.info("api." + this.getClass().getSimpleName() + ".logfilepart()...logfile: " + logfile);
				
				//read the size (number of lines) from the end of the file
				int iSize = Integer.parseInt(size);
								
				//approx 80 characters per line
				// 500 lines = 40000 characters				
				long position = randomfile.length() - (iSize * 80);
				
				// Example: size 500 gives 500 * 80 = 40000 bytes; a 100000-byte file is read from
				// offset 60000, while a 10000-byte file gives -30000, is clamped to 0 and is
				// returned whole.
				if (position < 0) { position = 0; }
				
				// The offset is a byte estimate, so it can land inside a line and the first
				// logline may be a partial line.
				randomfile.seek(position);
				
	            // Reads line by line until the file pointer reaches the length read at each check,
	            // so lines appended while reading are also picked up.
	            while (randomfile.getFilePointer() < randomfile.length()){
	            	// readLine maps each byte to one char; those chars are re-encoded with the
	            	// platform default charset and the result is decoded as UTF-8.
	            	String logline = new String(randomfile.readLine().getBytes(), StandardCharsets.UTF_8);
	            	xmlLog.appendNode("logline", logline);
	            }
				
				// The file is closed only after the loop finishes; the XML is appended after
				// closing.
				randomfile.close();
				gdResponse.appendXML(xmlLog);		            
							
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}		
				
		// Lists the connector log files of this collector, asking the connector over its API when
		// it runs remotely and scanning the local log directory otherwise.
		if (action.equalsIgnoreCase("connectorlogfilelist"))
		{	
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String connectorid = thiscollector.getConnectorID();
				// The connector is loaded by the id stored on the collector, and its type decides
				// whether the log files live on another host.
				Connector connector = new Connector(engineid, connectorid);
				
				//check if connector is remote
				if (connector.getType().equalsIgnoreCase("remote"))
				{	
					// The API base is the connector's configured URL with "api/" appended, so that
					// URL is expected to end with a slash.
					String connectorurl = connector.getUrl() + "api/";
					
					// instantiate the connector API
					GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
							
					// The remote connector identifies the collector by its display name, not by
					// the engine-side collector id.
					GadgetAPIRequest request = new GadgetAPIRequest("GET", "connector", null, "collectorlogfilelist");
					request.addParameter("collectorname", thiscollector.getCollectorName());

					GadgetAPIResponse response = thisconnector.sendRequest(request);						

					// A failed call becomes ERROR_GET_LOGFILELIST, so the caller sees a status
					// code rather than the connector's own message.
					if (!response.wasSuccess())
					{
						throw new Exception("ERROR_GET_LOGFILELIST");	
					}
					
					// The connector's XML is passed through unchanged, so its layout is whatever
					// the remote connector returns.
					XML xmlLogfilelist = response.getDataAsXML();
					
					gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfilelist()...xmlLogfileList: " + xmlLogfilelist.toFormatedString());
					
					gdResponse.appendXML(xmlLogfilelist);
				}
				else
				{
					String logpath = CollectorEngine.logpath;			
					
					// list the connector logfiles
					String logFileNameStart = "Collector_" + thiscollector.getCollectorNameForPath() + "_connector.log";
							
					XML xmlLogFiles = new XML("logfiles");
			
					File fPath = new File(logpath);		
					
		           for (File myFile : fPath.listFiles(new FileFilter() {
		                @Override
		                public boolean accept(File file) {
		                    if (file.getName().startsWith(logFileNameStart)) {
		                        return true;
		                    }
		                    return false;
		                }
		            })) {
						xmlLogFiles.appendNode("name", myFile.getName());										
		            }	           
		           
		           // As with engine logs, an empty match still yields an empty logfiles element.
		           gdResponse.appendXML(xmlLogFiles);		            
				}					
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}			
		
		// Delivers one connector log file as a download; a remote file is first fetched into the
		// local log directory and then served from there.
		if (action.equalsIgnoreCase("connectorlogfile"))
		{	
			String logpath = CollectorEngine.logpath;			
			// The name is read before the try so that both the remote and the local branch use the
			// same value.
			String logfilename = gdRequest.getParameter("logfilename");
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfile()...logfilename: " + logfilename);
						
			
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String connectorid = thiscollector.getConnectorID();
				Connector connector = new Connector(engineid, connectorid);
				
				//check if connector is remote
				if (connector.getType().equalsIgnoreCase("remote"))
				{	
					String connectorurl = connector.getUrl() + "api/";
					
					// instantiate the connector API
					GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
							
					// DOWNLOAD requests make GadgetAPI store the returned file under the path
					// given by setFilepath rather than returning XML.
					GadgetAPIRequest request = new GadgetAPIRequest("DOWNLOAD", "connector", null, "collectorlogfile");
					request.addParameter("logfilename",logfilename);					
					// A large timeout of 100000 is set because whole log files can take much
					// longer to transfer than the small XML queries of the other views.
					request.setTimeout("100000");
					
					// The downloaded file is written into the local log path, which is also where
					// the local branch reads from.
					request.setFilepath(logpath);
					
					GadgetAPIResponse response = null;	
					
					// Any exception from the transfer is only printed here; response stays null
					// and the check below turns it into ERROR_DOWNLOAD_DATAFILE.
					try
					{
						response = thisconnector.sendRequest(request);
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
					
					if (response == null || !response.wasSuccess())
					{
						throw new Exception("ERROR_DOWNLOAD_DATAFILE");	
					}					

					// getName strips any directory part, so the served path always points at the
					// file name directly inside the local log path.
					String downloadedname = new File(logfilename).getName();
					gdResponse.setType("attachment");
					gdResponse.setFilename(downloadedname);
					gdResponse.setAbsoluteResourcePath(logpath + downloadedname);
				}
				else
				{
					// The local branch repeats the engine log checks: plain name only, an existing
					// regular file, served as an attachment.
					String logfile = logpath + logfilename;
					try {
						// only plain file names inside the log path are allowed
						if (logfilename == null || !new File(logfilename).getName().equals(logfilename))
						{
							throw new Exception("ERROR_FILE_ISNOFILE");
						}

						// Errors of this inner try are reported here and never reach the outer
						// catch, which handles only collector or connector lookup failures.
						File fLogfile = new File(logfile);
						if (!fLogfile.isFile())
						{
							throw new Exception("ERROR_FILE_ISNOFILE");	
						}	

						if (!fLogfile.exists())
						{
							throw new Exception("ERROR_FILE_NOTEXISTS");	
						}					
						
						gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfile()...sending logfile.");
						
						gdResponse.setType("attachment");
						gdResponse.setFilename(fLogfile.getName());									
						gdResponse.setAbsoluteResourcePath(logfile);							
					} catch (Exception e) {
						gdResponse.setError(e.getMessage());
						gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
					}				
				}	
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}	

		// Tails the connector log, delegating to the remote connector or reading the local file
		// with the same 80-bytes-per-line estimate as the engine view.
		if (action.equalsIgnoreCase("connectorlogfilepart"))
		{	
			String size = gdRequest.getParameter("size");
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfilepart()...size: " + size);
						
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String connectorid = thiscollector.getConnectorID();
				Connector connector = new Connector(engineid, connectorid);
				
				//check if connector is remote
				if (connector.getType().equalsIgnoreCase("remote"))
				{	
					String connectorurl = connector.getUrl() + "api/";
					
					// instantiate the connector API
					GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
							
					GadgetAPIRequest request = new GadgetAPIRequest("GET", "connector", null, "collectorlogfilepart");
					request.addParameter("collectorname", thiscollector.getCollectorName());
					// The raw size string is forwarded unparsed, so the remote connector decides
					// how a missing or invalid size is handled.
					request.addParameter("size", size);					
					GadgetAPIResponse response = thisconnector.sendRequest(request);						

					if (!response.wasSuccess())
					{
						throw new Exception("ERROR_GET_LOGFILEPART");	
					}
					
					XML xmlLogfilepart = response.getDataAsXML();
					
					gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfilepart()...xmlLogfilepart: " + xmlLogfilepart.toFormatedString());
					
					gdResponse.appendXML(xmlLogfilepart);
				}
				else
				{
					// Parsing happens only in the local branch; a bad size throws here and is
					// reported by the outer catch.
					int iSize = Integer.parseInt(size); 
					
					String logpath = CollectorEngine.logpath;
					String logFileName = "Collector_" + thiscollector.getCollectorNameForPath() + "_connector.log";
					String logfile = logpath + logFileName;
					XML xmlLog = new XML("log");
					
					try
					{	
						RandomAccessFile randomfile = new RandomAccessFile(logfile, "r");
						
						gdRequest.log.info("api." + this.getClass().getSimpleName() + ".connectorlogfilepart()...logfile: " + logfile);
											
						//approx 80 characters per line
						// 500 lines = 40000 characters				
						long position = randomfile.length() - (iSize * 80);
						
						// Example: size 100 gives 8000 bytes back from the end; a file shorter
						// than 8000 bytes is read from offset 0.
						if (position < 0) { position = 0; }
						
						randomfile.seek(position);
						
			            // Same loop as for the engine log: reads until the end and may begin with
			            // a partial line.
			            while (randomfile.getFilePointer() < randomfile.length()){
			            	String logline = new String(randomfile.readLine().getBytes(), StandardCharsets.UTF_8);
			            	xmlLog.appendNode("logline", logline);
			            }
						
						randomfile.close();
						gdResponse.appendXML(xmlLog);		            
										
					} catch (Exception e) {
						gdResponse.setError(e.getMessage());
						gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
					}	
				}				
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}	
		
		// Asks the connector for the collector's resource path; unlike the log views there is no
		// remote check, so every connector type is called through its API.
		if (action.equalsIgnoreCase("resourcepath"))
		{	
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcepath()...collectorid: " + collectorid);
				
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String connectorid = thiscollector.getConnectorID();
				Connector connector = new Connector(engineid, connectorid);
				String connectorurl = connector.getUrl() + "api/";
				
				// instantiate the connector API
				GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
						
				GadgetAPIRequest request = new GadgetAPIRequest("GET", "connector", null, "resourcepath");
				request.addParameter("collectorname", thiscollector.getCollectorName());
				GadgetAPIResponse response = thisconnector.sendRequest(request);						

				if (!response.wasSuccess())
				{
					// Any unsuccessful reply is reported with the code ERROR_GET_LOGFILEPART.
					throw new Exception("ERROR_GET_LOGFILEPART");	
				}
				
				XML xmlresponse = response.getDataAsXML();
				
				gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcepath()...resourcepath: " + xmlresponse.toFormatedString());
				
				gdResponse.appendXML(xmlresponse);
								
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}		
		
		
		// Asks the connector for the collector's resource files, passing blacklist and whitelist
		// filters through untouched for the connector to interpret.
		if (action.equalsIgnoreCase("resourcefilelist"))
		{	
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcefilelist()...collectorid: " + collectorid);
			
			String blacklist = gdRequest.getParameter("blacklist");
			String whitelist = gdRequest.getParameter("whitelist");
			
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcefilelist()...blacklist: " + blacklist);
			gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcefilelist()...whitelist: " + whitelist);
			
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				String connectorid = thiscollector.getConnectorID();
				Connector connector = new Connector(engineid, connectorid);
				String connectorurl = connector.getUrl() + "api/";
				
				// instantiate the connector API
				GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
						
				GadgetAPIRequest request = new GadgetAPIRequest("GET", "connector", null, "resourcefilelist");
				request.addParameter("collectorname", thiscollector.getCollectorName());
				// Both filters are forwarded even when absent, so null values reach addParameter.
				request.addParameter("blacklist", blacklist);
				request.addParameter("whitelist", whitelist);
				
				GadgetAPIResponse response = thisconnector.sendRequest(request);						

				if (!response.wasSuccess())
				{
					throw new Exception("ERROR_GET_LOGFILEPART");	
				}
				
				XML xmlresponse = response.getDataAsXML();
				
				gdRequest.log.info("api." + this.getClass().getSimpleName() + ".resourcefilelist()...resourcefilelist: " + xmlresponse.toFormatedString());
				
				gdResponse.appendXML(xmlresponse);
								
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}					
		}		
	}
	
	
	/**
	 * Applies state-changing views; most report only success or a bare error without a message,
	 * since their exceptions are swallowed into the success flag.
	 */
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String collectorid = gdRequest.getResourceid();
		String engineid = CollectorEngine.engine.getEngineid();
		String action = gdRequest.getResourceview();

		//run the collector
		if (action.equalsIgnoreCase("run"))
		{
			// Success means the call returned without throwing; the result of the run itself is
			// not inspected.
			Boolean success = false;

			try {
				// The third argument is false here; runsingle below passes an extra true, and both
				// views share the same error handling.
				CollectorManager.runCollector(engineid, collectorid, false);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}	
		
		if (action.equalsIgnoreCase("runsingle"))
		{
			Boolean success = false;

			try {
				CollectorManager.runCollector(engineid, collectorid, false, true);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}	
				
		//resume the collector
		if (action.equalsIgnoreCase("resume"))
		{
			Boolean success = false;

			try {
				// Here the manager's boolean result decides success, so a false return and an
				// exception both lead to setError.
				success = CollectorManager.resumeCollector(engineid, collectorid);
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}		
		
		//delete the collector
		if (action.equalsIgnoreCase("delete"))
		{
			Boolean success = false;

			try {
				// Deletion takes only the collector id, without the engine id that the other
				// manager calls receive.
				success = CollectorManager.deleteCollector(collectorid);
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}
		
		//reset the collector specific Data
		if (action.equalsIgnoreCase("reset"))
		{
			Boolean success = false;

			try {
				CollectorManager.resetCollector (engineid, collectorid);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}		
		
		//add the collector to the collectorscheduler
		if (action.equalsIgnoreCase("schedule"))
		{
			Boolean success = false;

			try {
				// Scheduling goes straight to the engine's shared collector scheduler rather than
				// through CollectorManager.
				CollectorEngine.collectorscheduler.schedule(engineid, collectorid);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}			
		
		//remove the collector from the collectorscheduler
		if (action.equalsIgnoreCase("deschedule"))
		{
			Boolean success = false;

			try {
				CollectorEngine.collectorscheduler.deschedule(engineid, collectorid);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}					

		
		//reschedule the collector
		if (action.equalsIgnoreCase("reschedule"))
		{
			Boolean success = false;

			try {
				// The new schedule is read as a request variable, not as a query parameter like
				// the file names of the GET views.
				String schedule = gdRequest.getVariable("schedule");
				CollectorManager.rescheduleCollector (engineid, collectorid, schedule);
				success = true;
			} catch (Exception e) {
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}				
		
		//upload a file to the collector
		if (action.equalsIgnoreCase("upload"))
		{
			// The uploaded bytes are forwarded to the connector; the response is set inside the
			// inner try, so the success flag declared here plays no part.
			Boolean success = false;

			try
			{	
								
				log.info("api." +this.getClass().getSimpleName() +".upload()...collectorid: " +collectorid);				
				
				String filename = gdRequest.getParameter("filename");				
				log.info("api." +this.getClass().getSimpleName() +".upload()...filename: " +filename);				
				
				String filetype = gdRequest.getParameter("filetype");				
				log.info("api." +this.getClass().getSimpleName() +".upload()...filetype: " +filetype);				
				
				
				// The file is looked up in the request by the same name that the client sent as
				// the filename parameter.
				byte[] bFile = gdRequest.getFileFromRequest(filename);				
				
				// Only logs receipt; an empty or missing file does not stop the forwarding below.
				if (bFile != null && bFile.length > 0)
				{
					log.info("api." +this.getClass().getSimpleName() +".upload()...file from request received");					
				}
				
				//we trigger the transfer to the connector
				try {
					Collector thiscollector = new Collector(engineid, collectorid);
					String connectorid = thiscollector.getConnectorID();
					Connector connector = new Connector(engineid, connectorid);
					String connectorurl = connector.getUrl() + "api/";								
					
					// instantiate the connector API
					GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
					
					// Unlike the GET proxies, the collector id is also passed as the resource id
					// of the connector request.
					GadgetAPIRequest myrequest = new GadgetAPIRequest("UPDATE", "connector", collectorid, "upload");
					
					if (collectorid != null) myrequest.addParameter("collectorid", collectorid);
					
					if (filename != null) myrequest.addParameter("filename", filename);
					if (filetype != null) myrequest.addParameter("filetype", filetype);
					myrequest.addParameter("collectorname", thiscollector.getCollectorName());
					
	                // The file travels as a single entry keyed by its file name, so the connector
	                // sees the same name it receives in the filename parameter.
	                Map<String, byte[]> files = Collections.singletonMap(filename, bFile);

					GadgetAPIResponse response = thisconnector.sendByteArrays(myrequest, files);
					
					if (!response.wasSuccess())
					{
						throw new Exception("ERROR_UPLOAD_FILE");	
					}
					
					// Success is set only after the connector confirms the upload; any failure
					// sets the error with its status code instead.
					gdResponse.setSuccess();						
				} catch (Exception e) {
					
					gdResponse.setError(e.getMessage());
					gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
				}					
				
			} catch (Exception e) {
				
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}	
		}	

		//executescript
		if (action.equalsIgnoreCase("executescript"))
		{
			// Asks the connector to run a script for this collector; the success flag merges the
			// connector's reply with any exception into one bare result.
			Boolean success = false;

			try
			{	
								
				String scriptfile = gdRequest.getVariable("scriptfile");
				log.info("api." +this.getClass().getSimpleName() +".executescript()...scriptfile: " +scriptfile);				
				
				log.info("api." +this.getClass().getSimpleName() +".executescript()...collectorid: " +collectorid);			
				
				//we trigger the script execution on the connector
				try {
					Collector thiscollector = new Collector(engineid, collectorid);
					String connectorid = thiscollector.getConnectorID();
					Connector connector = new Connector(engineid, connectorid);
					String connectorurl = connector.getUrl() + "api/";								
					
					// instantiate the connector API
					GadgetAPI thisconnector = new GadgetAPI(connectorurl, Gadget.gdConfig.getParameter("apiuser", "connector"), Gadget.gdConfig.getParameter("apipassword", "connector"));
					
					GadgetAPIRequest myrequest = new GadgetAPIRequest("UPDATE", "connector", collectorid, "executescript");
					
					// Values are sent as typed string variables rather than parameters, which is
					// the form this connector request reads them in.
					if (collectorid != null) myrequest.addVariable(new GadgetAPIVariable("collectorid", collectorid, "string"));
					
					if (scriptfile != null) myrequest.addVariable(new GadgetAPIVariable("scriptfile", scriptfile, "string"));
					myrequest.addVariable(new GadgetAPIVariable("collectorname", thiscollector.getCollectorName(), "string"));
					
					GadgetAPIResponse response = thisconnector.sendRequest(myrequest);
					
					// The connector's own success flag becomes the result, so a rejected script
					// and a transport failure look the same to the caller.
					success = response.wasSuccess();
					
				} catch (Exception e) {			
					success = false;					
				}					
				
			} catch (Exception e) {				
					success = false;				
			}	
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}						

		//modify of a collector
		if (action.equalsIgnoreCase("modify"))
		{
			// Every field is read as a request variable and handed as a string to modifyCollector,
			// which decides whether the update succeeded.
			Boolean success = false;

			try
			{	
								
				String name = gdRequest.getVariable("name");
				log.info("api." +this.getClass().getSimpleName() +".modify()...name: " +name);				
				
				String description = gdRequest.getVariable("description");
				log.info("api." +this.getClass().getSimpleName() +".modify()...description: " +description);				
				
				String schedule = gdRequest.getVariable("schedule");
				log.info("api." +this.getClass().getSimpleName() +".modify()...schedule: " +schedule);				
				
				String loglevel = gdRequest.getVariable("loglevel");
				log.info("api." +this.getClass().getSimpleName() +".modify()...loglevel: " +loglevel);				
				
				String historymaxnumberofdays = gdRequest.getVariable("historymaxnumberofdays");
				log.info("api." +this.getClass().getSimpleName() +".modify()...historymaxnumberofdays: " +historymaxnumberofdays);				
				
				String statisticmaxnumberofdays = gdRequest.getVariable("statisticmaxnumberofdays");
				log.info("api." +this.getClass().getSimpleName() +".modify()...statisticmaxnumberofdays: " +statisticmaxnumberofdays);				
				
				String parameters = gdRequest.getVariable("parameters");
				log.info("api." +this.getClass().getSimpleName() +".modify()...parameters: " +parameters);				
				
				try {
					
					// The manager's boolean result is used directly, so a false return and an
					// exception both produce a bare error.
					success = CollectorManager.modifyCollector(engineid, collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, parameters);
					
				} catch (Exception e) {			
					success = false;					
				}					
				
			} catch (Exception e) {				
					success = false;				
			}	
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}					
		
		//modify of a collector series
		if (action.equalsIgnoreCase("modifyseries"))
		{
			Boolean success = false;

			try
			{					
				// The previous collector id links this collector into a series;
				// modifyCollectorSeries receives it unchanged, including a null value.
				String previouscollectorid = gdRequest.getVariable("previouscollectorid");
				log.info("api." +this.getClass().getSimpleName() +".modify()...previouscollectorid: " +previouscollectorid);				
				
				try {
					
					CollectorManager.modifyCollectorSeries(engineid, collectorid, previouscollectorid);
					
					success = true;
					
				} catch (Exception e) {			
					success = false;					
				}					
				
			} catch (Exception e) {				
					success = false;				
			}	
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}						
		
		//activate the collector
		if (action.equalsIgnoreCase("activate"))
		{
			Boolean success = false;
			
			// Unlike the other views, this call has no try block, so an exception from
			// activateCollector propagates out of update to the caller.
			success = CollectorManager.activateCollector(collectorid);		
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}					
		
		//deactivate the collector
		if (action.equalsIgnoreCase("deactivate"))
		{
			Boolean success = false;
			
			// Mirrors activate: the boolean result sets success or error, and an exception is not
			// caught here.
			success = CollectorManager.deactivateCollector(collectorid);		
			
			if (success)
			{
				gdResponse.setSuccess();
			}
			else
			{
				gdResponse.setError();
			}
		}					

	}
	
	
}
