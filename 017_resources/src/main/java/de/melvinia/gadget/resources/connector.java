/*
 * Serves one resource endpoint whose get and update methods dispatch on the request's resource
 * view, comparing it case-insensitively against fixed names in a chain of independent if blocks.
 * Each matching branch reads request parameters or variables, works against static state held by
 * ScriptConnector (the stored configuration, logpath and workpath), and writes XML, an attachment
 * path, or success or error into the response. Most file paths are built by appending request
 * values to logpath or workpath. Branches that touch files check the result with isInside, which
 * compares canonical paths, before reading, listing, renaming, deleting or writing. create and
 * delete have empty bodies.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.ConnectorHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.GadgetStatuscodes;
import de.melvinia.gadget.ScriptConnector;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class connector implements GadgetResource
{
	/**
	 * Static logger shared by all instances; some branches log through it and others through the
	 * per-request gdRequest.log.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// The view names below are all distinct, so at most one branch runs; an unmatched view
		// leaves the response untouched.
		String action = gdRequest.getResourceview();
		
		if (action.equalsIgnoreCase("configuration"))
		{
			XML xmlResponse = new XML("response");
			xmlResponse.appendXML(ScriptConnector.gdConfig.getStoredConfigXML());
			gdResponse.appendXML(xmlResponse);
		}
		
		if (action.equalsIgnoreCase("status"))
		{
			XML xmlResponse = new XML("response");
			XML xmlStatus = new XML("status");
			// The version is a fixed literal; initsuccess reports the value of Gadget.statuscode.
			xmlStatus.appendNode("version", "221");
			xmlStatus.appendNode("platform", Gadget.PLATFORM);
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		}
		
		// Log file
		if (action.equalsIgnoreCase("collectorlogfilelist"))
		{
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".collectorlogfilelist()...collectorname: "+collectorname);
			
			String logpath = ScriptConnector.logpath;
			// Names are matched by prefix, so for collector "My Job" any file starting with
			// "Collector_My_Job_connector.log" is listed, including names with a suffix after
			// ".log".
			String logFileNameStart = "Collector_" + collectorname.replace(" ", "_") + "_connector.log";
			
			XML xmlLogFiles = new XML("logfiles");
			
			File fPath = new File(logpath);
			for (File myFile : fPath.listFiles(new FileFilter()
			{
					@Override
					public boolean accept(File file) {
						if (file.getName().startsWith(logFileNameStart)) {
							return true;
						} else {
							return false;
						}
					}
				}
			)) {
				xmlLogFiles.appendNode("name", myFile.getName());
			}
			gdResponse.appendXML(xmlLogFiles);
		}
		if (action.equalsIgnoreCase("collectorlogfile")) {
			String logfilename = gdRequest.getParameter("logfilename");
			gdRequest.log.info("api." + this.getClass().getSimpleName() +
				".collectorlogfile()...logfilename: " + logfilename);

			String logpath = ScriptConnector.logpath;
			// The file name is appended to logpath without adding a separator, so logpath must
			// already end with one.
			String logfile = logpath + logfilename;

			try {
				File fLogfile = new File(logfile);
				// A name containing ".." or a link that resolves outside logpath is rejected here
				// and reported with the same code as a missing file.
				if (!isInside(new File(logpath), fLogfile)) {
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}
				if (fLogfile.isFile() == false) {
					throw new Exception("ERROR_FILE_ISNOFILE");
				}
				if (fLogfile.exists() == false) {
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}	
				gdRequest.log.info("...sending logfile.");
				// The file is not read in this branch; only its name and absolute path are handed
				// to the response.
				gdResponse.setType("attachment");
				gdResponse.setFilename(fLogfile.getName());
				gdResponse.setAbsoluteResourcePath(logfile);
			} catch(Exception e) {
				// The exception message doubles as the error code and as the key for the
				// GadgetStatuscodes lookup in the log.
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] "+GadgetStatuscodes.message(e.getMessage()), e);
			}
		}
		
		if (action.equalsIgnoreCase("collectorlogfilepart"))
		{
			String size = gdRequest.getParameter("size");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...size: "+size);
			// size must be a decimal integer; it is parsed before the try block, so a parse
			// failure propagates out of get instead of becoming a response error.
			int iSize = Integer.parseInt(size);
			
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: "+collectorname);
			
			
			String logpath = ScriptConnector.logpath;
			String logFileName = "Collector_" + collectorname.replace(" ", "_") + "_connector.log";
			String logfile = logpath + logFileName;
			XML xmlLog = new XML("log");
			
			try {
				if (!isInside(new File(logpath), new File(logfile))) {
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}
				RandomAccessFile randomfile = new RandomAccessFile(logfile, "r");
				gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...logfile: "+logfile);
				
				// size is a line count at an estimated 80 bytes per line, computed in int before
				// widening. With size 50 and a 10,000-byte file the read starts at byte 6,000;
				// with a 3,000-byte file the result is negative and is clamped to 0 below.
				long position = randomfile.length() - iSize*80;

				if (position < 0) {position = 0;}
				
				// The offset is a byte position and can fall inside a line, so the first line
				// returned may be only the tail of that line.
				randomfile.seek(position);
				
				// Each readLine advances the file pointer, so the loop ends once the last line up
				// to the end of the file has been read.
				while (randomfile.getFilePointer() < randomfile.length())
				{
					// readLine() maps each byte to one char, so take the raw bytes back and decode them as UTF-8
					String logline = new String(randomfile.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					xmlLog.appendNode("logline", logline);
				}
				randomfile.close();
				gdResponse.appendXML(xmlLog);
			} catch (Exception e) {
				gdResponse.setError(e.getMessage());
				gdRequest.log.error(" [ERROR] "+GadgetStatuscodes.message(e.getMessage()), e);
			}
		}
		if (action.equalsIgnoreCase("resourcepath"))
		{
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: "+collectorname);
			
			log.info("api."+this.getClass().getSimpleName()+".upload()...CSVConnector.workpath: "+ScriptConnector.workpath);
			// Spaces are replaced across the whole string, workpath included. With workpath
			// "/data/work/" and collector "My Job" on a "/" system the result is
			// "/data/work/My_Job/res/".
			String rspath = ScriptConnector.workpath+collectorname;
			rspath = rspath.replace(" ", "_");
			rspath += File.separator + "res" + File.separator;

			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcepath()...resourcepath: "+rspath);
			XML resourcepath = new XML("resourcepath");
			resourcepath.setText(rspath);
			gdResponse.appendXML(resourcepath);
		}
		// Builds the same per-collector directory as resourcepath, without the trailing res
		// segment; neither branch checks that the directory exists.
		if (action.equalsIgnoreCase("workpath"))
		{
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: "+collectorname);
			
			log.info("api."+this.getClass().getSimpleName()+".upload()...CSVConnector.workpath: "+ScriptConnector.workpath);
			String rspath = ScriptConnector.workpath + collectorname;
			rspath = rspath.replace(" ", "_");

			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcepath()...workpath: "+rspath);
			XML workpath = new XML("workpath");
			workpath.setText(rspath);
			gdResponse.appendXML(workpath);
		}
		
		if (action.equalsIgnoreCase("resourcefilelist"))
		{
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...collectorname: "+collectorname);
			
			String blacklist = gdRequest.getParameter("blacklist");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...blacklist: "+blacklist);
			
			String whitelist = gdRequest.getParameter("whitelist");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...whitelist: "+whitelist);
			
			log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...CSVConnector.workpath: "+ScriptConnector.workpath);
			String rspath = ScriptConnector.workpath+collectorname;
			rspath = rspath.replace(" ", "_");
			rspath += File.separator + "res" + File.separator;

			gdRequest.log.info("api."+this.getClass().getSimpleName()+".resourcefilelist()...resourcepath: "+rspath);
			XML xmlFiles = new XML("resourcefiles");
			
			File fPath = new File(rspath);
			// A directory resolving outside workpath yields null, which later produces an empty
			// resourcefiles element.
			File[] files = isInside(new File(ScriptConnector.workpath), fPath) ? fPath.listFiles() : null;
			
			List<String> wlist = new ArrayList<String>();
			// Lists are split on commas without trimming, so an entry is matched exactly as given,
			// leading spaces included.
			if (whitelist != null && !whitelist.equals("")) {
				String[] warr = whitelist.split(",");
				for (int i=0; i<warr.length; i++) {
					wlist.add(warr[i]);
				}
			}
			List<String> blist = new ArrayList<String>();
			if (blacklist != null && !blacklist.equals("")) {
				String[] barr = blacklist.split(",");
				for (int i=0; i<barr.length; i++) {
					blist.add(barr[i]);
				}
			}
			
			if (files != null) {
				for (int i=0; i<files.length; i++)
				{
					// The whitelist decides first: if it has entries, a name must end with one of
					// them, otherwise every entry is accepted. The blacklist then removes any
					// suffix match, so it wins over the whitelist. With whitelist ".csv" and
					// blacklist "_old.csv", "a.csv" is listed and "a_old.csv" is not.
					// Subdirectories of res are treated like files.
					boolean addfile = false;
					if (wlist != null && wlist.size() > 0) {
						for (int j=0; j<wlist.size(); j++) {
							if (files[i].getName().endsWith(wlist.get(j))) {
								addfile = true;
							}
						}
					} else {
						addfile = true;
					}
					if (blist != null && blist.size() > 0) {
						for (int j=0; j<blist.size(); j++) {
							if (files[i].getName().endsWith(blist.get(j))) {
								addfile = false;
							}
						}
					}
					if (addfile) {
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
		String action = gdRequest.getResourceview();
		
		// Both names are relative to workpath and get the same space-to-underscore replacement
		// before use.
		if (action.equalsIgnoreCase("renameworkdirectory"))
		{
			Boolean success = false;
			
			String oldname = gdRequest.getParameter("oldname");
			String newname = gdRequest.getParameter("newname");
			
			log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...oldname: "+oldname);
			log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...newname: "+newname);
			
			String oldpath = ScriptConnector.workpath+oldname;
			oldpath = oldpath.replace(" ", "_");
			String newpath = ScriptConnector.workpath+newname;
			newpath = newpath.replace(" ", "_");
			
			try {
				File sourceFile = new File(oldpath);
				File destFile = new File(newpath);
				if (!isInside(new File(ScriptConnector.workpath), sourceFile) || !isInside(new File(ScriptConnector.workpath), destFile)) {
					throw new Exception("ERROR_FILE_NOTEXISTS");
				}
				// A missing source directory counts as success, since there is nothing to rename.
				if (!sourceFile.isDirectory()) {
					log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...directory does not exists - nothing to do");
					success = true;
				} else {
					if (sourceFile.isDirectory() && sourceFile.renameTo(destFile)) 
					{
						log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...Directory renamed successfully");
						success = true;
					}else
					{
						log.info("api."+this.getClass().getSimpleName()+".renameworkpath()...Failed to rename directory");
						success = false;
					} 
				}
			} catch (Exception e) {
				// Any exception ends as a bare error with no message in the response.
				e.printStackTrace();
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			} else {
				gdResponse.setError();
			}
		}
		if (action.equalsIgnoreCase("deleteworkpath"))
		{
			Boolean success = false;
			
			// Unlike renameworkdirectory, this parameter is taken as a full path rather than a
			// name under workpath.
			String workpath = gdRequest.getParameter("workpath");
			
			log.info("api."+this.getClass().getSimpleName()+".deleteworkpath()...workpath: "+workpath);
			
			try {
				// An empty path skips deletion and still reports success.
				if (!workpath.equals("")) {
					File fWorkpath = new File(workpath);
					// The target must lie under workpath and may not be workpath itself, so only
					// its subdirectories can be removed.
					if (!isInside(new File(ScriptConnector.workpath), fWorkpath) || fWorkpath.getCanonicalFile().equals(new File(ScriptConnector.workpath).getCanonicalFile())) {
						throw new Exception("ERROR_FILE_NOTEXISTS");
					}
					// Success is reported whenever no exception is thrown; the boolean result of
					// the delete is not consulted.
					deleteDirectory(fWorkpath);
				}
				success = true;
			} catch(Exception e) {
				e.printStackTrace();
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			} else {
				gdResponse.setError();
			}
		}
		if (action.equalsIgnoreCase("configuration"))
		{
			Boolean success = false;
			
			// Values come from request variables rather than parameters, unlike the other update
			// branches.
			String id = gdRequest.getVariable("id");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...id: "+id);
			
			String workpath = gdRequest.getVariable("workpath");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...workpath: "+workpath);
			
			String loglevel = gdRequest.getVariable("loglevel");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...loglevel: "+loglevel);
			
			String decryptionhash = gdRequest.getVariable("decryptionhash");
			// the hash itself is a secret and is not written to the log
			log.info("api."+this.getClass().getSimpleName()+".configuration()...decryptionhash: "+(decryptionhash != null ? "***" : null));
			
			// Connector id and workpath go into the "connector" section, log level and hash into
			// "base". The log level is stored upper-cased. The in-memory values are already
			// changed even if the save below fails.
			ScriptConnector.gdConfig.setParameter("connectorid", id, "connector");
			ScriptConnector.gdConfig.setParameter("workpath", workpath, "connector");
			ScriptConnector.gdConfig.setParameter("loglevel", loglevel.toUpperCase(), "base");
			ScriptConnector.gdConfig.setParameter("decryptionhash", decryptionhash, "base");
			try {
				ScriptConnector.gdConfig.saveConfigXML();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			
			if (success)
			{
				gdResponse.setSuccess();
			} else {
				gdResponse.setError();
			}
		}

		if (action.equalsIgnoreCase("connect"))
		{
			String xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".connect()...xmlstring: "+xmlstring);
			
			try {
				// The connection description arrives as an XML string and is combined with the
				// decryption hash stored by the configuration branch.
				ConnectorHelper helper = new ConnectorHelper(log, xmlstring, ScriptConnector.gdConfig.getParameter("decryptionhash"));
				XML xmlConnection = helper.phase_checkconnection();
				XML xmlResponse = new XML("response");
				xmlResponse.appendXML(xmlConnection);
				gdResponse.appendXML(xmlResponse);
			} catch (Exception e) {
				log.error("api."+this.getClass().getSimpleName()+".connect()...error: "+e.getMessage(), e);
				gdResponse.setError("Connection test failed: "+e.getMessage());
			}
		}
		
		if (action.equalsIgnoreCase("preview"))
		{
			String xmlstring = gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".preview()...xmlstring: "+xmlstring);

			try {
				ConnectorHelper helper = new ConnectorHelper(log, xmlstring, ScriptConnector.gdConfig.getParameter("decryptionhash"));
				// The preview result is appended directly, whereas connect wraps its result in a
				// response element.
				XML xmlPreview = helper.phase_getpreviewdata();
				gdResponse.appendXML(xmlPreview);
			} catch (Exception e) {
				log.error("api."+this.getClass().getSimpleName()+".preview()...error: "+e.getMessage(), e);
				gdResponse.setError("Error in preview: "+e.getMessage());
			}
		}

		// This branch only logs the requested version; success is set unconditionally, so it
		// always reports success.
		if (action.equalsIgnoreCase("update"))
		{
			Boolean success = false;
			String version = gdRequest.getVariable("version");
			log.info("api."+this.getClass().getSimpleName()+".update()...version: "+version);
			
			success = true;
			
			if (success)
			{
				gdResponse.setSuccess();
			} else {
				gdResponse.setError();
			}
		}
		
		if (action.equalsIgnoreCase("upload"))
		{
			String collectorid = gdRequest.getParameter("collectorid");
			log.info("api."+this.getClass().getSimpleName()+".upload()...collectorid: "+collectorid);
			
			String collectorname = gdRequest.getParameter("collectorname");
			gdRequest.log.info("api."+this.getClass().getSimpleName()+".logfilepart()...collectorname: "+collectorname);
			
			String filename = gdRequest.getParameter("filename");
			log.info("api."+this.getClass().getSimpleName()+".upload()...filename: "+filename);
			
			String filetype = gdRequest.getParameter("filetype");
			log.info("api."+this.getClass().getSimpleName()+".upload()...filetype: "+filetype);
			
			byte[] bFile = gdRequest.getFileFromRequest(filename);
			// A zero-length file is neither logged nor rejected; it passes on and produces an
			// empty file. Only a null result is refused.
			if (bFile != null && bFile.length > 0) {
				log.info("api."+this.getClass().getSimpleName()+".upload()...file from request received");
			}
			if (bFile == null) {
				gdResponse.setError();
				return;
			}
			
			log.info("api."+this.getClass().getSimpleName()+".upload()...CSVConnector.workpath: "+ScriptConnector.workpath);
			String importpath = ScriptConnector.workpath;

			File fImportpath = new File(importpath);
			// mkdir creates one level at a time, so workpath, the collector directory and res are
			// created in that order.
			if (!fImportpath.exists()) {fImportpath.mkdir();}
			
			importpath += collectorname;
			importpath = importpath.replace(" ", "_");
			fImportpath = new File(importpath);
			// Rejects collector names that resolve outside workpath before any directory is
			// created for them.
			if (!isInside(new File(ScriptConnector.workpath), fImportpath)) {
				gdResponse.setError();
				return;
			}
			if (!fImportpath.exists()) {fImportpath.mkdir();}

			importpath += File.separator + "res";
			fImportpath = new File(importpath);
			if (!fImportpath.exists()) {fImportpath.mkdir();}
			
			importpath += File.separator+filename;
			// The file name is checked against res, so a name such as "../x" that leaves res is
			// refused.
			if (!isInside(fImportpath, new File(importpath))) {
				gdResponse.setError();
				return;
			}
			log.info("api."+this.getClass().getSimpleName()+".upload()...Save file: "+importpath);
			// An existing file of the same name is overwritten; try-with-resources closes the
			// stream on both success and failure.
			try(  FileOutputStream stream1 = new FileOutputStream(importpath); )
			{
				stream1.write(bFile);
				
				gdResponse.setSuccess();
			} catch (IOException e) {
				gdResponse.setError();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/data/work2" is not inside "/data/work", while the base itself counts as
	 * inside. An IOException while resolving is treated as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. listFiles returns
	 * null for a plain file, which ends the recursion there. Only the result for the top-level
	 * entry is returned.
	 */
	boolean deleteDirectory(File directoryToBeDeleted) {
	    File[] allContents = directoryToBeDeleted.listFiles();
	    if (allContents != null) {
	        for (File file : allContents) {
	            deleteDirectory(file);
	        }
	    }
	    return directoryToBeDeleted.delete();
	}
}
