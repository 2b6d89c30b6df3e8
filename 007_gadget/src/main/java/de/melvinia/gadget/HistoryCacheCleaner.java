/*
 * Runs as a scheduled cron4j task that moves history rows cached in CSV files under the engine's
 * work path into the history database, tracking progress through file renames and per-line result
 * files. Each run promotes earlier-day ".creation_in_process" files to ".ready_to_record", renames
 * each "_history.csv" file to a timestamped ".recording_in_process" name and records its rows,
 * retries every remaining ".recording_in_process" file against its previous result file, and
 * finally deletes files marked ready to delete. A file with any open row keeps its in-process name
 * for the next run.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.database.Table;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This task ist the HistoryCacheCleaner of 'Gadget' project.
 */
public class HistoryCacheCleaner extends Task {
	// Logger = Log4j
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	/**
	 * Set once by the constructor.
	 */
	private String engineid = null;
	private String schedulerid = null;	

	
	/**
	 * @return the schedulerid
	 */
	public String getSchedulerid() {
		return schedulerid;
	}

	/**
	 * @param schedulerid the schedulerid to set
	 */
	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}


	public HistoryCacheCleaner(String engineid) throws Exception {
		this.engineid=engineid;

		init();
	}
	
	private void init() {
	}
	
	
	/**
	 * Einstiegspunkt des Tasks
	 */
	@Override
	public void execute(TaskExecutionContext context) throws RuntimeException {
		// Free memory is logged at the start and again at the end of the run.
		long freemem = CollectorEngine.getFreeMemory();
		log.info("----------------------------------------------------------------------");
		log.info("run()...Running HistoryCacheCleaner with free memory: " + freemem/1024 + " kbytes.");
		

		// All four phases below work only on the files directly inside this directory.
		String historypath = CollectorEngine.workpath + "historycache";
		//create datestring from today to compare it with .creation_in_process files
		String sdatetocheck = new SimpleDateFormat("yyyyMMdd").format(new Date());
				
		//first look for files which can be handled now
		log.info("Searching for '.creation_in_process' files with an old timestamp (NOT: " + sdatetocheck + ") in path: " + historypath);
		File fHistorypath = new File(historypath);

		// Phase one: a ".creation_in_process" file whose name does not begin with today's yyyyMMdd
		// string is renamed to ".ready_to_record"; files with today's prefix are left alone.
		for (File myFile : fHistorypath.listFiles()) {
			if (myFile.getName().endsWith(".creation_in_process")){
				if (myFile.isFile() && !myFile.getName().startsWith(sdatetocheck)){
					log.debug("Found file to handle: " + myFile.getName());
					// Only the suffix is swapped, e.g. "x.creation_in_process" becomes
					// "x.ready_to_record".
					String newfilename = myFile.getName().substring(0, myFile.getName().length() - ".creation_in_process".length()) + ".ready_to_record";
					log.debug("We will rename the file to new file with name: " + newfilename);
					myFile.renameTo(new File(historypath + File.separator + newfilename));
				}
			}
		}
		

		//check all data files ending with "_history.csv" to be processed
		//also build up a check file with the result of each line

		log.info("Searching for '_history.csv' files in path: " + historypath);
		fHistorypath = new File(historypath);

		// Phase two: every "_history.csv" file is taken into recording.
		for (File myFile : fHistorypath.listFiles()) {
			if (myFile.getName().endsWith("_history.csv")){
				if (myFile.isFile()){
					log.debug("Found file to handle: " + myFile.getName());
					// The current time in milliseconds makes the name unique, e.g.
					// "abc_history.csv" becomes "abc_history.1234567890123.recording_in_process".
					String newfilename = myFile.getName().substring(0, myFile.getName().length() - "_history.csv".length()) + "_history."+ new Date().getTime() + ".recording_in_process";
					log.debug("We will rename the file to new file with name: " + newfilename);
					String newcompletefilepath = historypath + File.separator + newfilename;
					myFile.renameTo(new File(newcompletefilepath));
					// The result file sits beside the data file, e.g.
					// "abc_history.1234567890123.recording_in_process_result".
					String newcompletecheckfilepath = newcompletefilepath + "_result";
					//process this file new and store a check info	
					Boolean success = storeNewCacheFile(newcompletefilepath, newcompletecheckfilepath);
					// On failure both files keep their in-process names, so phase three picks them
					// up.
					if (success){
						//rename it to immediately deletable file
						String nextcompletefilepath = newcompletefilepath.substring(0,newcompletefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
						log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
						new File(newcompletefilepath).renameTo(new File(nextcompletefilepath));

						//rename corresponding checkfile
						String nextcompletecheckfilepath = newcompletecheckfilepath.substring(0,newcompletecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
						log.debug("We will rename the file to new file with name: " + nextcompletecheckfilepath);
						new File(newcompletecheckfilepath).renameTo(new File(nextcompletecheckfilepath));
					}
				}
			}
		}

		//check all data files ending with ".recording_in_process" to be processed
		//also check corresponding checkfile and create a new last checkfile with result file
		
		log.info("Searching for '_history.recording_in_process' files in path: " + historypath);
		fHistorypath = new File(historypath);

		// Phase three lists the directory anew, so it sees files left open by earlier runs and
		// also those that failed in phase two of this same run, which therefore get a second try
		// at once.
		for (File myFile : fHistorypath.listFiles()) {
			if (myFile.getName().endsWith(".recording_in_process")){
				if (myFile.getName().contains("_history.")){
					if (myFile.isFile()){
						log.debug("Found file to handle: " + myFile.getName());
						String completefilepath = historypath + File.separator + myFile.getName();
						String completecheckfilepath = completefilepath + "_result";
						// For "abc_history.1234567890123.recording_in_process" this gives
						// "abc_history.1234567890123.recording_in_process_previousresult".
						String completelastcheckfilepath = completecheckfilepath.substring(0,completecheckfilepath.length() - ".recording_in_process_result".length()) + ".recording_in_process_previousresult";
						log.debug("We will rename the file to new file with name: " + completelastcheckfilepath);
						File fcompletelastcheckfile = new File(completelastcheckfilepath);
						// An older previous-result file is removed first, so the rename onto that
						// name does not meet an existing file.
						if (fcompletelastcheckfile.exists()){
							fcompletelastcheckfile.delete();
						}
						// The last result becomes the previous result;
						// storeCacheFileConsideringResult then writes a fresh "_result" file from
						// it.
						new File(completecheckfilepath).renameTo(new File(completelastcheckfilepath));
						//check and process this file
						Boolean success = storeCacheFileConsideringResult(completefilepath, completecheckfilepath, completelastcheckfilepath);
						// When success is false, all three files keep their in-process names and
						// the next run repeats this step.
						if (success){
							//rename it to immediately deletable file
							String nextcompletefilepath = completefilepath.substring(0,completefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
							log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
							new File(completefilepath).renameTo(new File(nextcompletefilepath));
							
							//rename corresponding checkfiles
							String newcompletecheckfilepath = completecheckfilepath.substring(0,completecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
							log.debug("We will rename the file to new file with name: " + newcompletecheckfilepath);
							new File(completecheckfilepath).renameTo(new File(newcompletecheckfilepath));

							String newcompletelastcheckfilepath = completelastcheckfilepath.substring(0,completelastcheckfilepath.length() - ".recording_in_process_previousresult".length()) + ".previousresult_ready_to_delete";
							log.debug("We will rename the file to new file with name: " + newcompletelastcheckfilepath);
							new File(completelastcheckfilepath).renameTo(new File(newcompletelastcheckfilepath));
						}
					}
				}
			}
		}

		//cleaning up last step
		//check now for all ".ready_to_delete" or ".result_ready_to_delete" or ".previousresult_ready_to_delete" files to be deleted
		
		log.info("Searching for '_history.ready_to_delete' files in path: " + historypath);
		fHistorypath = new File(historypath);

		// Phase four deletes the marked files; the three suffixes need separate checks because
		// ".result_ready_to_delete" has an underscore, not a dot, before "ready" and so does not
		// end with ".ready_to_delete".
		for (File myFile : fHistorypath.listFiles()) {
			if (myFile.getName().endsWith(".ready_to_delete")){
				if (myFile.getName().contains("_history.")){
					if (myFile.isFile()){
						log.debug("Found file to delete: " + myFile.getName());
						String completefilepath = historypath + File.separator + myFile.getName();
						new File(completefilepath).delete();
					}
				}
			}
			if (myFile.getName().endsWith(".result_ready_to_delete")){
				if (myFile.getName().contains("_history.")){
					if (myFile.isFile()){
						log.debug("Found file to delete: " + myFile.getName());
						String completefilepath = historypath + File.separator + myFile.getName();
						new File(completefilepath).delete();
					}
				}
			}
			if (myFile.getName().endsWith(".previousresult_ready_to_delete")){
				if (myFile.getName().contains("_history.")){
					if (myFile.isFile()){
						log.debug("Found file to delete: " + myFile.getName());
						String completefilepath = historypath + File.separator + myFile.getName();
						new File(completefilepath).delete();
					}
				}
			}
		}

		freemem = CollectorEngine.getFreeMemory();
		log.info("run()...Finished HistoryCacheCleaner with free memory: " + freemem/1024 + " kbytes.");
		log.info("----------------------------------------------------------------------");
	}

	
	/**
	 * Records each row of a new data file and writes one line per row to the result file,
	 * returning false if any row stays open or reading fails. The header row, whose first field is
	 * "datetime", is written as "loopcount;1"; rows without exactly 11 fields are written as
	 * "n;skipped" and do not turn the result false; stored rows are written as "n;done", failed
	 * ones as "n;open".
	 */
	private Boolean storeNewCacheFile(String filename, String checkfilename){
		String linebreak = System.getProperty("line.separator");

		//first build up check file for new processing
		FileWriter fwCheckfile = null;
		Boolean alldone = true;
		try {
			fwCheckfile = new FileWriter(checkfilename);
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
				
		BufferedReader brDatafile = null;
		try {
			brDatafile = new BufferedReader(new FileReader(filename));
			String line = "";
			Integer linecount = 0;
			Integer successcount = 0;
			Integer skippedcount = 0;

			while ((line = brDatafile.readLine()) != null) {
				// Counting is 1-based and includes the header, so with one header row the first
				// data row is written as number 2.
				linecount++;
				//get data strings
				String[] stringarray = line.split(";");
				
				//skip headline
				if (!stringarray[0].equalsIgnoreCase("datetime")){

					//try to record corresponding history event
					if (stringarray.length != 11){
						fwCheckfile.write(linecount.toString() + ";" + "skipped" + linebreak);
						skippedcount++;
						continue;
					}
					if (stringarray.length == 11){
						Boolean success = storeHistoryEvent(stringarray[0],stringarray[1],stringarray[2],stringarray[3],stringarray[4],stringarray[5],stringarray[6],stringarray[7],stringarray[8],stringarray[9],stringarray[10]);

						if (success){
							//save the corresponding result to our check file
							fwCheckfile.write(linecount.toString() + ";" + "done" + linebreak);
							successcount++;
						}else{							
							fwCheckfile.write(linecount.toString() + ";" + "open" + linebreak);
							alldone = false;
						}						
					}

				}else{
					fwCheckfile.write("loopcount" + ";" + "1" + linebreak);
				}//if
				
			}//while
			// linecount - 1 assumes exactly one header row.
			log.info("storeNewCacheFile()...Processed " + String.valueOf(linecount-1) + " history entries. ");
			log.info("storeNewCacheFile()...Recorded " + successcount + " entries successfully.");
			log.info("storeNewCacheFile()...Skipped " + skippedcount + " entries.");
			

		} catch (IOException e) {
			alldone = false;
			e.printStackTrace();
		} finally {
			if(fwCheckfile != null) {
				try {
					fwCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(brDatafile != null) {
				try {
					brDatafile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		return alldone;
	}
	


	/**
	 * Records again only the rows whose status in the previous result file is "open" or which have
	 * no line there, and writes a complete new result file. Data lines and previous result lines
	 * are paired by position, not by the number they carry. If the previous result file cannot be
	 * opened, no row is handled and false is returned.
	 */
	private Boolean storeCacheFileConsideringResult(String filename, String checkfilename, String lastcheckfilename){
		String linebreak = System.getProperty("line.separator");

		//first build up check file for new processing
		FileWriter fwCheckfile = null;
		Boolean alldone = true;
		try {
			fwCheckfile = new FileWriter(checkfilename);
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		BufferedReader brDatafile = null;
		BufferedReader brLastCheckfile = null;
		try {
			brDatafile = new BufferedReader(new FileReader(filename));
			brLastCheckfile = new BufferedReader(new FileReader(lastcheckfilename));
			String dataline = "";
			Integer linecount = 0;
			Integer successcount = 0;
			Integer opencount = 0;
			// Holds the number of passes over this file as kept in the header line of the result
			// file.
			Integer loopcount = 0;
			
			while ((dataline = brDatafile.readLine()) != null) {
				try{
					// Reading the previous result line advances it in step with the data file, one
					// line per data line.
					String checkline = brLastCheckfile.readLine();
					String[] checkarray = null;
					if (checkline != null) {
						log.info("storeCacheFileConsideringResult()...found corresponding line in checkfile: " + checkline + " to dataline: " + dataline);
						//get result string
						checkarray = checkline.split(";");
					}else{
						log.info("storeCacheFileConsideringResult()...havent't found corresponding line in checkfile");
					}

					//get data strings
					String[] stringarray = dataline.split(";");
					
					//data lines first, the headline is handled below
					if (!stringarray[0].equalsIgnoreCase("datetime")){

						//entries still open in the previous result, or missing from it, are recorded again
						if (checkarray == null || checkarray[1].equalsIgnoreCase("open")){

							//try to record corresponding history event

							if (stringarray.length == 11){
								Boolean success = storeHistoryEvent(stringarray[0],stringarray[1],stringarray[2],stringarray[3],stringarray[4],stringarray[5],stringarray[6],stringarray[7],stringarray[8],stringarray[9],stringarray[10]);

								if (success){
									log.info("storeCacheFileConsideringResult()...succesfully stored entry: " + dataline);

									//save the corresponding result to our check file
									fwCheckfile.write(linecount.toString() + ";" + "done" + linebreak);
									successcount++;
								}else{
									log.info("storeCacheFileConsideringResult()...ERROR storing entry: " + dataline);
									fwCheckfile.write(linecount.toString() + ";" + "open"  + linebreak);
									opencount++;
									alldone = false;
								}						
							}else{
								// corner case with old error in history file
								fwCheckfile.write(linecount.toString() + ";" + "skipped" + linebreak);
								// Unlike storeNewCacheFile, a row with the wrong field count here
								// makes the whole file count as not done.
								alldone = false;
							}
						}else{
							// no open result, so we just copy the previous status
							fwCheckfile.write(checkline + linebreak);
						}
					}else{
						//headline: take over the loop number of the previous result and count it up
						if (checkarray != null){
							// The previous header line carries the pass number, e.g. "loopcount;1"
							// is read as 1 and written back as "loopcount;2".
							loopcount = Integer.parseInt(checkarray[1]);
						}
						loopcount++;
						fwCheckfile.write("loopcount" + ";" + loopcount + linebreak);
					}
				}catch (IOException e) {
					log.info("storeCacheFileConsideringResult()...ERROR processing entry: " + dataline);
					e.printStackTrace();
					fwCheckfile.write(linecount.toString() + ";" + "open" + linebreak);
					opencount++;
					alldone = false;
				}
				// Counting starts at 0 and is raised after the row, so the header is number 0 and
				// the first data row number 1 in this file.
				linecount++;

			}//while
			log.info("storeCacheFileConsideringResult()...processed " + String.valueOf(linecount-1) + " history entries in our " + loopcount + " loop.");
			log.info("storeCacheFileConsideringResult()...recorded " + successcount + " entries successfully.");
			log.info("storeCacheFileConsideringResult()...still have to record " + opencount + " entries.");
			

		} catch (IOException e) {
			alldone = false;
			e.printStackTrace();
		} finally {
			if(fwCheckfile != null) {
				try {
					fwCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(brDatafile != null) {
				try {
					brDatafile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
			if(brLastCheckfile != null) {
				try {
					brLastCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		return alldone;
	}
	
	
	/**
	 * Builds a record of the 11 history columns in the given order and inserts it into the
	 * "history" table of the history database. Returns true only when addRecord returns a non-null
	 * value; a database I/O failure is thrown to the caller, which marks the row open.
	 */
	public Boolean storeHistoryEvent(String datetime, String collectorid, String collectionid, String systemid, String eventtype, String objecttype, String objectcode, String sourceobjectuniqueid, String targetobjectuniqueid, String data, String deletiondatetime) throws IOException{
		
		// the values go to the database as parameters; the collections write data with its backslashes
		// doubled, which are stored single as before
		Record record = new Record();
		record.addData(new Field("datetime"), datetime);
		record.addData(new Field("collectorid"), collectorid);
		record.addData(new Field("collectionid"), collectionid);
		record.addData(new Field("systemid"), systemid);
		record.addData(new Field("eventtype"), eventtype);
		record.addData(new Field("objecttype"), objecttype);
		record.addData(new Field("objectcode"), objectcode);
		record.addData(new Field("sourceobjectuniqueid"), sourceobjectuniqueid);
		record.addData(new Field("targetobjectuniqueid"), targetobjectuniqueid);
		// The Java literal "\\\\" is two backslashes, so each doubled backslash in the data text
		// becomes a single one.
		record.addData(new Field("data"), data.replace("\\\\", "\\"));
		record.addData(new Field("deletiondatetime"), deletiondatetime);
		
		//all entries are stored
		float fPercentage = (float) 100.0;
		// With 100 the check always passes, because Math.random()*100 is below 100 and so never
		// above it.
		Boolean simulate = getRandomBoolean(fPercentage);
		if (simulate){
			DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
			update.addTable(new Table("history"));
			log.debug("storeHistoryEvent()...sql: " + update.getAddRecordSQL(record));
			String success = update.addRecord(record);
			if (success != null){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}			
	}
	
	
	  /**
	   * Returns true with about probability/100 chance: Math.random()*100 lies in [0, 100), so for
	   * 25 a value up to 25 gives true, about a quarter of calls; 100 or more always gives true.
	   */
	  static boolean getRandomBoolean(float probability) {
	    double randomValue = Math.random()*100;
	    return randomValue <= probability;
	  }



}
