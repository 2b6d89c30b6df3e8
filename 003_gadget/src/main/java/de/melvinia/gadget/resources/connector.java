/*
 * Handles one connector resource for a CSV collector. get answers read-only queries: the stored
 * configuration, status, collector log file listing, download and tail, derived collector paths
 * and a filtered resource file list. update carries out changes: renaming and deleting work
 * directories, saving configuration, checking or previewing a CSV file, uploading into a
 * collector's res folder, running a script from that folder, echoing getdata requests and
 * acknowledging updates. Both methods pick their branch from the request's resource view and write
 * XML, an attachment path or a success/error flag to the GadgetResponse. They share the static
 * CSVConnector.workpath, logpath and gdConfig, build collector folders as workpath plus collector
 * name with spaces turned into underscores, and check paths built from request input with
 * isInsideFolder.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CSVConnector;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.GadgetStatuscodes;
import de.melvinia.plugin.xml.XML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resource class that takes the four GadgetResource verbs; only get and update contain behaviour.
 */
public class connector implements GadgetResource
{
	/**
	 * One logger shared by all instances, named after Gadget.NAME; some branches log through it
	 * and others through the request's own logger.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);



	/**
	 * No create operation is handled, so the response is returned unchanged.
	 */
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	}

	/**
	 * No delete operation is handled here; directory deletion is done through update with the
	 * deleteworkpath view.
	 */
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	}

	/**
	 * Runs the one branch whose view name matches the request's resource view, ignoring case; the
	 * names are all different, so at most one block writes to the response, and an unknown view
	 * leaves it empty.
	 */
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
        // logpath is joined to file names by plain string concatenation below, so it must end in a
        // separator for the joined paths to point inside it.
        final String logpath = CSVConnector.logpath;

		String action = gdRequest.getResourceview();

		// Get the stored configuration
		if (action.equalsIgnoreCase("configuration"))
		{            
			// Wraps the configuration XML kept by gdConfig in a response element, without reading
			// the file again.
			XML xmlResponse = new XML("response");
			xmlResponse.appendXML(CSVConnector.gdConfig.getStoredConfigXML());
			gdResponse.appendXML(xmlResponse);
		}
		if (action.equalsIgnoreCase("status"))
		{            
			// Status reply holds a fixed version string, the platform and the init status code
			// taken from Gadget.
			XML xmlResponse = new XML("response");
			XML xmlStatus = new XML("status");
			xmlStatus.appendNode("version", "221");
			xmlStatus.appendNode("platform", Gadget.PLATFORM);
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		}
		if (action.equalsIgnoreCase("collectorlogfilelist"))
		{
			var collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".collectorlogfilelist()...collectorname: " + collectorname);
	        // Matched as a prefix, so the base log name and any file whose name continues it (for
	        // example a name with a rotation suffix) are all listed; "My Coll" looks for files
	        // starting with Collector_My_Coll_connector.log.
	        final String logFileNameStart = "Collector_" + collectorname.replace(" ", "_") + "_connector.log";        	
            XML xmlLogFiles = new XML("logfiles");
            File fPath = new File(logpath);    
            // The filter keeps only entries of logpath whose name starts with the computed prefix;
            // only names are returned, never paths.
            for (File myFile : fPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if(file.getName().startsWith(logFileNameStart))
                        return true;
                    return false;
                }
            })) {
                xmlLogFiles.appendNode("name", myFile.getName());
            }                                
            gdResponse.appendXML(xmlLogFiles);            
		}
		if (action.equalsIgnoreCase("collectorlogfile"))
		{
			String logfilename = gdRequest.getParameter("logfilename");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".collectorlogfile()...logfilename: " + logfilename);
			// logfilename comes straight from the request, so the result can hold relative
			// segments until the containment check below resolves it.
			String logfile = logpath + logfilename;            
			try
			{

				File fLogfile = new File(logfile);

				// Canonical resolution turns a name like ../other.log into a path outside logpath,
				// and an empty name into logpath itself; both fail here and are reported as
				// ERROR_FILE_NOTEXISTS.
				if(!isInsideFolder(new File(logpath), fLogfile))
				{
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}

				// A path that does not exist also fails isFile, so in that case the
				// ERROR_FILE_ISNOFILE code is the one returned.
				if(!fLogfile.isFile())
				{
					throw new Exception("ERROR_FILE_ISNOFILE");
				}
				if(!fLogfile.exists())
				{
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}
				gdRequest.log.info("...sending logfile.");
				// The response carries the download name and the absolute path instead of the file
				// content; the response object then delivers the file as an attachment.
				gdResponse.setType("attachment");
				gdResponse.setFilename(fLogfile.getName());
				gdResponse.setAbsoluteResourcePath(logfile);
			}
			catch(Exception e)
			{
				// The exception message is a status code string, which becomes the response error
				// and is turned into readable text for the log by GadgetStatuscodes.
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}
		}
		if (action.equalsIgnoreCase("collectorlogfilepart"))
		{
			String size = gdRequest.getParameter("size");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...size: " +size);
			// parseInt runs before the try block, so a missing or non-numeric size throws out of
			// get instead of becoming an error response.
			int iSize = Integer.parseInt(size);

			String collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: " +collectorname);
            // Builds the exact base log name for the collector, the same file the log file list
            // prefix-matches.
            final String logFileName = "Collector_" + collectorname.replace(" ", "_") + "_connector.log";        	
			String logfile = logpath + logFileName;
			
			XML xmlLog = new XML("log");
			try
			{
				RandomAccessFile randomfile = new RandomAccessFile (logfile, "r");
				gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...logfile: " +logfile);

				// Starts size*80 bytes before the end: size 50 on a 10000-byte file seeks to 6000,
				// on a 3000-byte file the negative result is clamped to 0 and the whole file is
				// read; the int product overflows for very large size values.
				long position = randomfile.length() -(iSize  * 80) ;
				if(position < 0)
				{
					position = 0L;
				}
				// The seek target is a byte offset, so the first line read can begin partway
				// through a line.
				randomfile.seek(position);

				// Reads until the pointer reaches the length measured at each check, so lines
				// written to the log during the read are picked up as well.
				while(randomfile.getFilePointer() < randomfile.length())
				{
					// RandomAccessFile.readLine widens each byte into one char, so encoding back
					// with ISO-8859-1 restores the raw bytes, which are then decoded as UTF-8 to
					// keep multi-byte characters intact.
					String logline = new String(randomfile.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					xmlLog.appendNode("logline", logline);
				}
				randomfile.close();
				gdResponse.appendXML(xmlLog);
			}
			catch(Exception e)
			{
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] " + GadgetStatuscodes.message(e.getMessage()), e);
			}
		}
		if (action.equalsIgnoreCase("resourcepath"))
		{
			var collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: " +collectorname);
			log.info("api."+this.getClass().getSimpleName() + ".upload()...CSVConnector.workpath: " + CSVConnector.workpath);
			// The name is appended directly to workpath, so workpath must end in a separator; the
			// same rule holds in every branch below that builds a collector folder.
			String rspath = CSVConnector.workpath + collectorname;
			// The replace runs over the whole joined string, so spaces in workpath itself also
			// become underscores: workpath /data/ with "My Coll" gives /data/My_Coll/res/.
			rspath = rspath.replace(" ", "_");
			rspath = rspath + File.separator + "res" + File.separator;
			
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcepath()...resourcepath: "+rspath);
            XML resourcepath = new XML("resourcepath");
            resourcepath.setText(rspath);
            gdResponse.appendXML(resourcepath);	
		}
		if (action.equalsIgnoreCase("workpath"))
		{
			var collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: " +collectorname);
			log.info("api."+this.getClass().getSimpleName() + ".upload()...CSVConnector.workpath: " + CSVConnector.workpath);
			// Same derivation as resourcepath but without the res suffix, giving the collector's
			// own folder, such as /data/My_Coll.
			String rspath = CSVConnector.workpath + collectorname;
			rspath = rspath.replace(" ", "_");
			
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcepath()...workpath: "+rspath);
            XML workpath = new XML("workpath");
            workpath.setText(rspath);
            gdResponse.appendXML(workpath);	
		}
		if (action.equalsIgnoreCase("resourcefilelist"))
		{
			var collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...collectorname: " + collectorname);
			// Both filter lists are comma-separated suffixes; entries are not trimmed, so ".csv,
			// .txt" keeps a leading space in its second entry.
			var blacklist = gdRequest.getParameter("blacklist");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...blacklist: " + blacklist);
			var whitelist = gdRequest.getParameter("whitelist");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...whitelist: " + whitelist);

			
			log.info("api."+this.getClass().getSimpleName() + ".resourcefilelist()...CSVConnector.workpath: " + CSVConnector.workpath);
			String rspath = CSVConnector.workpath + collectorname;
			rspath = rspath.replace(" ", "_");
			rspath = rspath + File.separator + "res" + File.separator;
			
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...resourcepath: "+rspath);
            XML xmlFiles = new XML("resourcefiles");

            File fPath = new File(rspath);    
            // files stays null when the folder lies outside workpath or cannot be listed (for
            // example it does not exist), and the reply is then an empty resourcefiles element.
            File[] files = isInsideFolder(new File(CSVConnector.workpath), fPath) ? fPath.listFiles() : null;
            List<String> wlist = new ArrayList<>();
            // An empty or missing whitelist leaves wlist empty, which below means every file
            // passes the whitelist step.
            if(whitelist != null && !whitelist.equals(""))
            {
            	String[] warr = whitelist.split(",");
            	for(int i=0; i<warr.length; i++)
            	{
            		wlist.add(warr[i]);
            	}            	      	
            }
            List<String> blist = new ArrayList<>();
            if(blacklist != null && !blacklist.equals(""))
            {
            	String[] barr = blacklist.split(",");
            	for(int i=0; i<barr.length; i++)
            	{
            		blist.add(barr[i]);
            	}            	      	
            }
            
            if(files != null)
            {
	            // Entries are listed without recursion, so subfolder names can appear too if they
	            // match the filters.
	            for(int i=0; i<files.length; i++) {
	            	boolean addfile = false;
	            	
	            	// only add files which fit the whitelist filter
	            	if(wlist!=null && wlist.size() > 0)
	            	{
	            		for(int j=0; j<wlist.size(); j++)
	            		{
	            			// Suffix match with no extension rule: whitelist ".csv" admits
	            			// data.csv and also mydatacsv? no, but it admits backup.old.csv since
	            			// only the ending is compared.
	            			if(files[i].getName().endsWith(wlist.get(j)))
	            			{
	            				addfile = true;
	            			}
	            		}
	            	}
	            	else
	            	{
	            		addfile = true;
	            	}

	            	// only add files which do not fit the blacklist filter
	            	if(blist!=null && blist.size() > 0)
	            	{
	            		// The blacklist runs after the whitelist and wins over it: whitelist
	            		// ".csv" and blacklist "old.csv" keep data.csv but drop data_old.csv.
	            		for(int j=0; j<blist.size(); j++)
	            		{
	            			if(files[i].getName().endsWith(blist.get(j)))
	            			{
	            				addfile = false;
	            			}
	            		}
	            	}

	            	// finally add the correct files to the resource file list
	            	if(addfile)
	            	{
	            		xmlFiles.appendNode("resourcefile", files[i].getName());	            			
	            	}
	            }            	
            }

            gdResponse.appendXML(xmlFiles);	
		}

	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Chooses the branch from the resource view, ignoring case; each view name here is
		// different, so one request runs at most one block.
		String action = gdRequest.getResourceview();

		// Rename the connector working directory
		if (action.equalsIgnoreCase("renameworkdirectory"))
		{			
			Boolean success = false;		

			String oldname = gdRequest.getParameter("oldname");
			String newname = gdRequest.getParameter("newname");

			log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...oldname: " + oldname);
			log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...newname: " + newname);

			
			// Both names go through the same underscore rule as get, so a collector renamed from
			// "A B" to "C D" moves workpath/A_B to workpath/C_D.
			String oldpath = CSVConnector.workpath + oldname;
			oldpath = oldpath.replace(" ", "_");
			String newpath = CSVConnector.workpath + newname;
			newpath = newpath.replace(" ", "_");
			try { 
				// File object
				File sourceFile = new File(oldpath); 
				File destFile = new File(newpath);                 

				// Both old and new folders must resolve strictly inside workpath; the thrown
				// IOException lands in the catch below and gives an error response.
				if(!isInsideFolder(new File(CSVConnector.workpath), sourceFile) || !isInsideFolder(new File(CSVConnector.workpath), destFile)) {
					throw new IOException();
				}
				// A missing source folder counts as success, so renaming a collector that never
				// created a work folder is accepted.
				if(!sourceFile.isDirectory()) {
					log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...directory does not exists - nothing to do");
					success = true;
				}
				else {
					// Rename file 
					if (sourceFile.isDirectory() && sourceFile.renameTo(destFile)) {             
						log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...Directory renamed successfully");
						success = true;
					} else {
						log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...Failed to rename directory");
						success = false;
					} 
				}
			} catch (Exception e) { 
				e.printStackTrace(); 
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
		
		// Delete the given working directory recursively
		if (action.equalsIgnoreCase("deleteworkpath"))
		{			
			Boolean success = false;		

			String workpath = gdRequest.getParameter("workpath");

			log.info("api."+this.getClass().getSimpleName()+".deleteworkpath()...workpath: " + workpath);
			

			try {                 		
				// An empty workpath deletes nothing yet still reports success.
				if(!workpath.equals(""))
				{
		            File deleteCollection = new File(workpath);
		            // The request gives a full path, not a collector name, so this check alone
		            // keeps deletion inside the connector workpath; workpath itself is refused
		            // because isInsideFolder excludes the base.
		            if(!isInsideFolder(new File(CSVConnector.workpath), deleteCollection))
		            {
		            	throw new IOException();
		            }
		            // Deletes depth-first; a partial failure leaves the folder in place while the
		            // branch still answers success.
		            deleteDirectory(deleteCollection);		            
				}				
				success = true;
			} catch (Exception e) { 
				e.printStackTrace(); 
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
		// Save the configuration
		if (action.equalsIgnoreCase("configuration"))
		{			
			Boolean success = false;		

			// These values are read with getVariable, not getParameter as in the get branches.
			String id = gdRequest.getVariable("id");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...id: " + id);

			String workpath = gdRequest.getVariable("workpath");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...workpath: " + workpath);

			String loglevel = gdRequest.getVariable("loglevel");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...loglevel: " + loglevel);

			String decryptionhash = gdRequest.getVariable("decryptionhash");
			// The decryption hash is logged as a mask so its value never appears in the log.
			log.info("api."+this.getClass().getSimpleName()+".configuration()...decryptionhash: ********");

			// connectorid and workpath go to the connector section, loglevel and decryptionhash to
			// the base section; the level is stored upper-case, so "debug" is saved as DEBUG.
			CSVConnector.gdConfig.setParameter("connectorid", id, "connector");
			CSVConnector.gdConfig.setParameter("workpath", workpath, "connector");
			CSVConnector.gdConfig.setParameter("loglevel", loglevel.toUpperCase(), "base");
			CSVConnector.gdConfig.setParameter("decryptionhash", decryptionhash, "base");

			try {
				// Values are kept in gdConfig before saving, so on a save failure they remain in
				// memory while the reply is an error.
				CSVConnector.gdConfig.saveConfigXML();
				success = true;
			} catch (Exception e) { 
				e.printStackTrace(); 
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
		
		// Check if file name is right and the connector can access the file
        if (action.equalsIgnoreCase("connect"))
        {
        	// Counts the non-empty lines accepted so far; it doubles as the first-line marker and
        	// ends up in the reply.
        	Integer linecount=0;
			
			// Check file 
			var xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".connection()...xmlstring: " + xmlstring);
			// The request carries its settings as one XML string whose child values (csvfile,
			// firstline, rowcount) are read below.
			XML xmlParameters = new XML("dummy").fromString(xmlstring);

			var csvfile = xmlParameters.getValue("csvfile");
			log.info("api."+this.getClass().getSimpleName()+".connect()...csvfile: " + csvfile);
						
			String firstline = xmlParameters.getValue("firstline");
			log.info("api."+this.getClass().getSimpleName()+".connect()...firstline: " + firstline);
						
			String rowcount = xmlParameters.getValue("rowcount");
			log.info("api."+this.getClass().getSimpleName()+".connect()...rowcount: " + rowcount);
									
			
    		Boolean success = false;	
			log.info("api."+this.getClass().getSimpleName()+".connect()...checking file.");
			File file = new File(csvfile);
			String creationtime = "";
			String filename = "";
						
			// Fall back to the file inside the connector workpath
			if(!file.exists())
			{
				// A relative name that does not exist from the process directory is tried again
				// under workpath; csvfile then keeps the joined path for reading and for the
				// reply.
				csvfile = CSVConnector.workpath + csvfile;
				log.info("api."+this.getClass().getSimpleName()+".connect()...file not found. Trying to find the file: " + csvfile + " in connector workpath.");
	
				file = new File(csvfile);
			}
			
			// irowcount stays 0 when rowcount is empty; the field check below runs only when
			// rowcount is given, so 0 is never compared.
			Integer irowcount = 0;
			String message = "";

			if(rowcount!=null && !rowcount.equalsIgnoreCase(""))
			{
				irowcount= Integer.parseInt(rowcount);
			}

        	// A missing, non-regular or unreadable file skips checking entirely, and the reply
        	// reports connected false with an empty message and a line count of 0.
        	if(file.exists() && file.isFile() && file.canRead()) 
				{
					try 
    				{
						// Only the steps before the inner try can reach the outer IOException
						// catch, because the inner catch takes every Exception.
						LocalDateTime ldtcreationtime = CSVConnector.getCreateTime(file);
						DateTimeFormatter formatter =DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
						creationtime = ldtcreationtime.format(formatter);
						filename = file.getName();

						FileInputStream inputStream = null;
						Scanner sc = null;

						try
						{
							inputStream = new FileInputStream(csvfile);
														
							    if (inputStream != null) 
								{
							        sc = new Scanner(inputStream, "UTF-8");
							    }
							    // Lines are decoded as UTF-8 by the Scanner regardless of any
							    // encoding set elsewhere.
							    while (sc!=null && sc.hasNextLine()) 
							    {
							        String line = sc.nextLine();
							        
							        // No need to parse the rows if the line is empty
							        if(line.equalsIgnoreCase(""))
							        {
							        	// Empty lines are skipped before counting, so blank lines
							        	// neither count nor take part in the header or field
							        	// checks.
							        	continue;
							        }
							        
							        // Check if first line matches the required one if needed
									if(linecount==0 && (firstline!=null && !firstline.equalsIgnoreCase("")))
							        {
										// The header check only happens when firstline is given,
										// and only on the first non-empty line; a leading byte
										// order mark is refused with its own code, since it would
										// also make startsWith fail.
										if(line.startsWith("\uFEFF")) 
										{
											inputStream.close();
											throw(new Exception("ERROR_WRONG_UTF8WITHBOMENCODING"));
										}
										else if (!line.startsWith(firstline)) {
											inputStream.close();
											throw(new Exception("ERROR_WRONG_HEADLINE"));
										}
							        }
							        
    								// Check some stuff if parsing rows is active
							        if(rowcount!=null && !rowcount.equalsIgnoreCase(""))
							        {
										// Check line for correct rowcount							        	
							        	Long countchar = line.chars().filter(ch -> ch == ';').count();
							        	// Fields are counted as semicolons plus one, so "a;b;c"
							        	// has 3; the header line is checked too, and any mismatch
							        	// ends the scan with ERROR_WRONG_ROWCOUNT.
							        	Integer count = countchar.intValue() + 1; // 1 entry has no ;
							        	
							        	if(count != irowcount)
							        	{
											log.error("api."+this.getClass().getSimpleName()+".connect()...wrong row count ("+count+" vs. "+irowcount+" in line["+linecount+"]:" + line);	        		        						        	

											inputStream.close();
											throw(new Exception("ERROR_WRONG_ROWCOUNT"));
							        	}							  
							        }

							    	// Incremented only after a line passes every active check.
							    	linecount++;
							    }
							    
							    // With a required header, the header itself is taken out of the
							    // count: a header plus 3 data lines gives 4 here and reports 3.
							    if(firstline!=null && !firstline.equalsIgnoreCase(""))								
								{
								    linecount--;
								}
							    	
							    
				    		    success = true;
								message = "SUCCESS";
								if(sc!=null) sc.close();
								inputStream.close();
						}
						catch(Exception e1)
						{
							// The message is the thrown code, such as ERROR_WRONG_HEADLINE, and
							// success stays false; linecount keeps the lines accepted before the
							// failure.
							message = e1.getLocalizedMessage();				
						}
					} catch (IOException e) 
					{
						// Reported when reading the file details fails before the line scan.
						message = "ERROR_OPENING_FILE";				
					}
				}
				else
				{
					 log.info("api."+this.getClass().getSimpleName()+".connect()...file not found.");
				}
				
				// Escape backslashes in the returned file path
				csvfile = csvfile.replace("\\", "\\\\");
				
				// The reply is built in every case, so the caller always gets message, connected,
				// path, name, creation time and line count, even after a failure.
				XML xmlResponse = new XML("response");
				XML xmlConnection = new XML("connection");
				xmlConnection.appendNode("message", message);
	            xmlConnection.appendNode("connected", String.valueOf(success));
	            xmlConnection.appendNode("csvfile", csvfile);
	            xmlConnection.appendNode("csvfilename", filename);
	            xmlConnection.appendNode("creationtime", creationtime);
	            xmlConnection.appendNode("linecount", linecount.toString());
	            xmlResponse.appendXML(xmlConnection);
                gdResponse.appendXML(xmlResponse);
		}
		
		// return xml for preview
        if (action.equalsIgnoreCase("preview"))
        {
			// Check file 
			var xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".connection()...xmlstring: " + xmlstring);
			XML xmlParameters = new XML("dummy").fromString(xmlstring);

			var csvfile = xmlParameters.getValue("csvfile");
			log.info("api."+this.getClass().getSimpleName()+".connect()...csvfile: " + csvfile);
						
			String firstline = xmlParameters.getValue("firstline");
			log.info("api."+this.getClass().getSimpleName()+".connect()...firstline: " + firstline);

			String fileencoding = xmlParameters.getValue("fileencoding");
			log.info("api."+this.getClass().getSimpleName()+".connect()...fileencoding: " + fileencoding);
			
			String delimiter = xmlParameters.getValue("delimiter");
			log.info("api."+this.getClass().getSimpleName()+".connect()...delimiter: " + delimiter);
						
			String firstcolumnnames = xmlParameters.getValue("firstcolumnnames");
			log.info("api."+this.getClass().getSimpleName()+".connect()...firstcolumnnames: " + firstcolumnnames);

			String columnnamesstring = xmlParameters.getValue("columnnamesstring");
			log.info("api."+this.getClass().getSimpleName()+".connect()...columnnamesstring: " + columnnamesstring);
									
			
    		Boolean success = false;	
			log.info("api."+this.getClass().getSimpleName()+".connect()...checking file.");
			File file = new File(csvfile);
						
        	// The preview reads only the given path; there is no fallback to workpath as in
        	// connect.
        	if(file.exists() && file.isFile() && file.canRead()) 
			{
				// Encoding, delimiter and column name settings are passed through unchanged;
				// CSVConnector builds the preview XML and it is appended as is.
				XML preview = CSVConnector.getCSVasXMLforPreview(log,
	    				csvfile,
	    				fileencoding,
	    				delimiter,
	    				firstcolumnnames,
	    				columnnamesstring
	    				);
				  gdResponse.appendXML(preview);
			}
			else
			{
				 log.info("api."+this.getClass().getSimpleName()+".connect()...file not found.");
				 log.error("api."+this.getClass().getSimpleName()+".preview()...file not found.");
				 gdResponse.setError();
				
			}
		}

		
		// Save an uploaded file into the collector's resource folder
        if (action.equalsIgnoreCase("upload"))
        {
        	String collectorid = gdRequest.getParameter("collectorid");
            log.info("api." + this.getClass().getSimpleName() + ".upload()...collectorid: " + collectorid);

            var collectorname = gdRequest.getParameter("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: " +collectorname);

        	String filename = gdRequest.getParameter("filename");
            log.info("api." + this.getClass().getSimpleName() + ".upload()...filename: " + filename);

            String filetype = gdRequest.getParameter("filetype");
            log.info("api." + this.getClass().getSimpleName() + ".upload()...filetype: " + filetype);
            
            // The file content comes from the request under the given file name.
            byte[] bFile = gdRequest.getFileFromRequest(filename);

            if(bFile != null && bFile.length > 0)
            {
            	log.info("api." + this.getClass().getSimpleName() + ".upload()...file from request received");
            }
            // Only a null body is refused; an empty byte array passes and is written as an empty
            // file.
            if(bFile == null)
            {
            	gdResponse.setError();
            	return;
            }

            
            log.info("api." + this.getClass().getSimpleName() + ".upload()...CSVConnector.workpath: " + CSVConnector.workpath);
            String importpath = CSVConnector.workpath + collectorname;
            importpath = importpath.replace(" ", "_");
            // The collector folder must lie strictly inside workpath and the file strictly inside
            // its res folder, so names such as ../x or an empty filename are refused before
            // anything is created.
            if(!isInsideFolder(new File(CSVConnector.workpath), new File(importpath))
            		|| !isInsideFolder(new File(importpath + File.separator + "res"), new File(importpath + File.separator + "res" + File.separator + filename)))
            {
            	log.error("api." + this.getClass().getSimpleName() + ".upload()...invalid collectorname or filename.");
            	gdResponse.setError();
            	return;
            }
            File fImportpath = new File(importpath);
            // mkdir creates one level only, so workpath must already exist for the collector
            // folder and then res to be created in two steps.
            if(!fImportpath.exists())
            {
            	fImportpath.mkdir();            	
            }
            
            // From here importpath points at the res folder, where the file is written.
            importpath = importpath + File.separator + "res";
            
            fImportpath = new File(importpath);
            if(!fImportpath.exists())
            {
            	fImportpath.mkdir();            	
            }
            
            
            String importfile = importpath + File.separator + filename;
			log.info("api."+this.getClass().getSimpleName()+".upload()...Save file: "+importfile);

            // An existing file of the same name is overwritten; the stream is closed by
            // try-with-resources whether or not the write succeeds.
            try (FileOutputStream stream = new FileOutputStream(importfile)) 
            {
                stream.write(bFile);
                gdResponse.setSuccess();
            } catch (IOException e) 
            {
                gdResponse.setError();
                e.printStackTrace();
            }
    	   
       }

        // Run a script from the collector's resource folder
        if (action.equalsIgnoreCase("executescript"))
        {
        	String collectorid = gdRequest.getVariable("collectorid");
            log.info("api." + this.getClass().getSimpleName() + ".executescript()...collectorid: " + collectorid);

            var collectorname = gdRequest.getVariable("collectorname");            
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".executescript()...collectorname: " +collectorname);

        	String scriptfile = gdRequest.getVariable("scriptfile");
            log.info("api." + this.getClass().getSimpleName() + ".executescript()...scriptfile: " + scriptfile);

            
            log.info("api." + this.getClass().getSimpleName() + ".upload()...CSVConnector.workpath: " + CSVConnector.workpath);
            String importpath = CSVConnector.workpath + collectorname;
            importpath = importpath.replace(" ", "_");
            importpath = importpath + File.separator + "res";
            // The collector folder (the parent of res) must be inside workpath and the script
            // strictly inside res; on failure the branch returns with nothing set on the response.
            if(!isInsideFolder(new File(CSVConnector.workpath), new File(importpath).getParentFile())
            		|| !isInsideFolder(new File(importpath), new File(importpath + File.separator + scriptfile)))
            {
            	log.error("api." + this.getClass().getSimpleName() + ".executescript()...invalid collectorname or scriptfile.");
            	return;
            }
            // The script name becomes an absolute path under res, which is also used as the
            // process working directory.
            scriptfile = importpath + File.separator + scriptfile;

            log.info("api." + this.getClass().getSimpleName() + ".executescript()...scriptfile: " + scriptfile);

            log.info("api." + this.getClass().getSimpleName() + ".executescript()...running script: " + scriptfile);

            try {
                	String osName = System.getProperty("os.name");
                	
                	log.info("api.phase_getnodedata()...running on OS: "+osName);
                	
                	Vector<String> veccommand = new Vector<String>();
                	// os.name is compared exactly: "Windows 95" gives command.com /C, "Windows XP"
                	// gives cmd.exe /C, and any other value, including non-Windows systems, gives
                	// powershell.exe.
                	if( osName.equals("Windows 95")) 
                	{
                		log.info("api.phase_getnodedata()...adding command.com /C");
                		veccommand.add("command.com");
                		veccommand.add("/C");
                	}
                	else if( osName.equals("Windows XP")) 
                	{
                		log.info("api.phase_getnodedata()...adding cmd.exe /C");
                		veccommand.add("cmd.exe");
                		veccommand.add("/C");
                	}
                	else
                	{
                		log.info("api.phase_getnodedata()...powershell.exe");
                		veccommand.add("powershell.exe");
                	}

                	log.info("api.phase_getnodedata()...importpath "+importpath);
                	
                	// The script path is passed in quotes; under any other os.name the command
                	// becomes powershell.exe -file "<workpath>/<collector>/res/<script>".
                	veccommand.add("-file");
                	veccommand.add("\""+scriptfile+"\"");

                	
    				String[] command = new String[veccommand.size()];
    				veccommand.copyInto(command);
    				
   		         String cmdString = "";
		         for (int i=0; i < command.length; i++) { 
		        	 if(command[i].contains("password") )
		        	 {
		        		 cmdString += command[i]+" ";       
		        		 cmdString += "******** ";       
		        		 i++; // skip the next parameter, which is the password
		        	 }
		        	 else
		        	 {
		        		 cmdString += command[i]+" ";       
		        	 }
		         } 

		         
		         ProcessBuilder pb = new ProcessBuilder(command);
		         // Merging stderr into stdout lets one reader drain all output, so the script
		         // cannot stall on a full error pipe.
		         pb.redirectErrorStream(true);
                pb.directory(new File(importpath));
                log.info("apiphase_getnodedata()...powershell workdirectory: " +pb.directory());
                Process p = pb.start();

                BufferedReader in = 
                        new BufferedReader(new InputStreamReader(p.getInputStream()));
                
                String AllLines = "";
                
                String line = null;
                // Output is read to the end before waiting, since waiting first could block if the
                // script fills its output buffer.
                while ( (line = in.readLine()) != null ) {
                   log.info("api[POWERSHELL]..." + line);
                   AllLines+= line;  
                }
                p.waitFor();
                
                log.info("api[POWERSHELL]...script exit value: " + p.exitValue());
                
                // A non-zero exit is turned into an exception whose message becomes the response
                // error.
                if(p.exitValue() != 0 )
                {
                    String errormessage = IOUtils.toString(p.getErrorStream(), "UTF-8");
                    log.info("api[POWERSHELL]...script ERROR: " + errormessage);
                    // Takes the last non-empty double-quoted text in the error output as the error
                    // code: for Failed "STEP1" with "E_NOFILE" it is E_NOFILE, and with no quoted
                    // text it stays POWERSHELL_ERROR.
                    Pattern pattern = Pattern.compile("\"([^\"]*)\"");
                    Matcher matcher = pattern.matcher(errormessage);
                    String errorcode = "POWERSHELL_ERROR";
                    while(matcher.find()) {
                    	String errorcodeps = matcher.group(1);
                    	if(errorcodeps!=null && !errorcodeps.equals(""))
                    	{
                    		errorcode = errorcodeps;
                    	}
                    }
                    log.info("api[POWERSHELL]...script ERROR code: " + errorcode);
                    throw new Exception(errorcode);                	
                }
                
                log.info("api[POWERSHELL]...successfully executed script.");
                
            }
            catch(Exception e)
            {
            	log.info(e);
            	gdResponse.setError(e.getMessage());
            }
        }

        // getdata is used to send data to the collector
        if (action.equalsIgnoreCase("getdata"))
        {        	
			// Get data
			var xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...xmlstring: " + xmlstring);
			XML xmlParameters = new XML("dummy").fromString(xmlstring);
			
			var command = xmlParameters.getValue("command");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...command: " + command);
						
			var parameter1 = xmlParameters.getValue("parameter1");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter1: " + parameter1);
						
			var parameter2 = xmlParameters.getValue("parameter2");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter2: " + parameter2);
						
			var parameter3 = xmlParameters.getValue("parameter3");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter3: " + parameter3);
						
			var parameter4 = xmlParameters.getValue("parameter4");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter4: " + parameter4);
						
			var parameter5 = xmlParameters.getValue("parameter5");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter5: " + parameter5);
						
			log.info("api."+this.getClass().getSimpleName()+".getdata()...handling getdata command: " + command);
            
            HashMap<String, String> somedata =  new HashMap<String, String>();
            
            XML xmlData = null;
            
            // Only the command testcommand, in any case, produces data; every other command gives
            // an error response.
            if("testcommand".equalsIgnoreCase(command))
            {
            	xmlData = new XML("somedata");
            }
            if(xmlData == null)
            {
            	gdResponse.setError();
            	return;
            }

            
        	XML xmlResponse = new XML("response");
			// The reply echoes the command and the five parameters back inside the data element.
			xmlData.appendNode("command", command);				
			xmlData.appendNode("parameter1", parameter1);				
			xmlData.appendNode("parameter2", parameter2);				
			xmlData.appendNode("parameter3", parameter3);				
			xmlData.appendNode("parameter4", parameter4);				
			xmlData.appendNode("parameter5", parameter5);				
			xmlResponse.appendXML(xmlData);
			gdResponse.appendXML(xmlResponse);
        }

        if (action.equalsIgnoreCase("update"))
        {
			Boolean success = false;		

 			String version = gdRequest.getVariable("version");
			log.info("api."+this.getClass().getSimpleName()+".update()...version: " + version);
						
			// success is set unconditionally, so this branch always answers success; the version
			// is only logged.
			success = true;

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
	
	/**
	 * Checks that target resolves strictly below folder after canonicalising both, which removes
	 * .. segments and, where the platform allows, follows links; any IOException during resolution
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File target) {
	    try {
	        Path base = folder.getCanonicalFile().toPath();
	        Path path = target.getCanonicalFile().toPath();
	        // Path.startsWith compares whole name elements, so /data/w2/x is not inside /data/w,
	        // and the folder itself is excluded: /data/w against /data/w gives false.
	        return path.startsWith(base) && !path.equals(base);
	    } catch (IOException e) {
	        return false;
	    }
	}

	/**
	 * Deletes a file or folder tree depth-first, so every folder is empty by the time its own
	 * delete runs.
	 */
	boolean deleteDirectory(File directoryToBeDeleted) {
	    File[] allContents = directoryToBeDeleted.listFiles();
	    // listFiles returns null for plain files, which ends the recursion at leaves.
	    if (allContents != null) {
	        for (File file : allContents) {
	            deleteDirectory(file);
	        }
	    }
	    // The result reports only the delete of the top-level entry; results for its contents are
	    // not checked.
	    return directoryToBeDeleted.delete();
	}

}
