/*
 * Loads cached policy statistic CSV files into the history database as a scheduled cron4j task,
 * and records per-line progress in a companion result file so that failed rows can be retried on
 * later runs. Each execute call makes three passes over the statisticcache directory. The first
 * renames new *_policy.csv files with a timestamp and loads them. The second reloads leftover
 * .recording_in_process files, using their previous result file to skip rows already done. The
 * third deletes files marked ready_to_delete. A file's state is carried only by its name suffix,
 * and a file advances only when its load method returns true.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs under the cron4j scheduler, which calls execute once per scheduled run.
 */
public class StatisticCacheCleaner extends Task {

	/**
	 * Logs under the shared Gadget.NAME logger rather than a per-class logger.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private String engineid = null;
	/**
	 * Held only for callers through the getter and setter below; execute does not read it.
	 */
	private String schedulerid = null; 

	public String getSchedulerid() {
		return schedulerid;
	}

	/**
	 * Always returns true.
	 */
	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}

	/**
	 * Only records the engine id; init adds nothing further.
	 */
	public StatisticCacheCleaner(String engineid) throws Exception {
		this.engineid = engineid;
		init();
	}

	private void init() {
	}

	
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {

		// Free memory is logged before and after the run, converted to kbytes by dividing by 1024.
		long freemem = PolicyEngine.getFreeMemory();
		log.info("----------------------------------------------------------------------");
		log.info("run()...Running StatisticCacheCleaner with free memory: " + (freemem / 1024) + " kbytes.");

		//============= Searching for *_policy.csv files in statisticcache path
		//============= and starting to handle those
		String statisticpath = PolicyEngine.workpath + "statisticcache";
		log.info("Searching for '_policy.csv' files in path: " + statisticpath);

		// The directory must exist, because listFiles returns null for a missing directory and the
		// loop would then throw.
		File fStatisticspath = new File(statisticpath);
		for (final File myFile : fStatisticspath.listFiles()) {
			if ( myFile.getName().endsWith("_policy.csv") && myFile.isFile() ) {
				
				log.debug("Found file to handle: " + myFile.getName());
				// Strips the "_policy.csv" suffix and appends the current millis, e.g.
				// "web_policy.csv" becomes "web_policy.12345.recording_in_process", so repeated
				// uploads of the same name never collide.
				String newfilename = myFile.getName().substring(0,myFile.getName().length() - "_policy.csv".length()) + "_policy." + new Date().getTime() + ".recording_in_process";
				log.debug("We will rename the file to new file with name: " + newfilename);
				String newcompletefilepath = statisticpath + File.separator + newfilename;
				// Renaming before loading takes the file out of the *.csv pattern, so a failed
				// load is not reloaded as new; the second pass picks it up instead, in this same
				// run.
				myFile.renameTo(new File(newcompletefilepath));

				// The result file holds one status line per data line, e.g.
				// "web_policy.12345.recording_in_process_result".
				String newcompletecheckfilepath = newcompletefilepath + "_result";
				Boolean success = storeNewCacheFile(newcompletefilepath,newcompletecheckfilepath);

				// On success both files get ready_to_delete suffixes, so the third pass of this
				// same run deletes them.
				if (success) {
					String nextcompletefilepath = newcompletefilepath.substring(0,newcompletefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
					(new File(newcompletefilepath)).renameTo(new File(nextcompletefilepath));

					// "web_policy.12345.recording_in_process_result" becomes
					// "web_policy.12345.result_ready_to_delete".
					String nextcompletecheckfilepath = newcompletecheckfilepath.substring(0,newcompletecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletecheckfilepath);
					(new File(newcompletecheckfilepath)).renameTo(new File(nextcompletecheckfilepath));
				}
			}
			
		}

		//============= Searching for *_policy.recording_in_process files
		//============= and starting to handle those
		log.info("Searching for '_policy.recording_in_process' files in path: " + statisticpath);

		// A fresh listing is needed so that files renamed in the first pass, including those whose
		// load just failed, are seen here.
		fStatisticspath = new File(statisticpath);
		for (final File myFile : fStatisticspath.listFiles()) {
			if ( myFile.getName().endsWith(".recording_in_process") && myFile.getName().contains("_policy.") && myFile.isFile() ) {
				
				log.debug("Found file to handle: " + myFile.getName());

				String completefilepath = statisticpath + File.separator + myFile.getName();
				String completecheckfilepath = completefilepath + "_result";
				// "web_policy.12345.recording_in_process_result" maps to
				// "web_policy.12345.recording_in_process_previousresult".
				String completelastcheckfilepath = completecheckfilepath.substring(0,completecheckfilepath.length() - ".recording_in_process_result".length()) + ".recording_in_process_previousresult";
				
				log.debug("We will rename the file to new file with name: " + completelastcheckfilepath);
				File fcompletelastcheckfile = new File(completelastcheckfilepath);
				// Any older previous-result file is removed first so that the rename below has a
				// free target.
				if (fcompletelastcheckfile.exists())
					fcompletelastcheckfile.delete();
				new File(completecheckfilepath).renameTo(new File(completelastcheckfilepath));

				// Reads the data file with the previous result beside it and writes a new result
				// file under the normal _result name.
				Boolean success = storeCacheFileConsideringResult(completefilepath,completecheckfilepath,completelastcheckfilepath);
				if (success) {
					String nextcompletefilepath = completefilepath.substring(0,completefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
					(new File(completefilepath)).renameTo(new File(nextcompletefilepath));

					String newcompletecheckfilepath = completecheckfilepath.substring(0,completecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + newcompletecheckfilepath);
					(new File(completecheckfilepath)).renameTo(new File(newcompletecheckfilepath));

					// All three files are renamed on success, so that the third pass deletes each
					// of them.
					String newcompletelastcheckfilepath = completelastcheckfilepath.substring(0,completelastcheckfilepath.length() - ".recording_in_process_previousresult".length()) + ".previousresult_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + newcompletelastcheckfilepath);
					(new File(completelastcheckfilepath)).renameTo(new File(newcompletelastcheckfilepath));
				}
			}
		}
		
		//============= Searching for *_policy.ready_to_delete files
		//============= and deleting those
		log.info("Searching for '_policy.ready_to_delete' files in path: " + statisticpath);

		// A third listing is taken so that the renames from the second pass are visible.
		fStatisticspath = new File(statisticpath);
		for (final File myFile : fStatisticspath.listFiles()) {
			// The three suffix checks are disjoint, because ".result_ready_to_delete" and
			// ".previousresult_ready_to_delete" have no dot before "ready".
			if ( myFile.getName().endsWith(".ready_to_delete") && myFile.getName().contains("_policy.") && myFile.isFile() ) {
				
				log.debug("Found file to delete: " + myFile.getName());

				String completefilepath = statisticpath + File.separator + myFile.getName();
				(new File(completefilepath)).delete();
			}
			if ( myFile.getName().endsWith(".result_ready_to_delete") && myFile.getName().contains("_policy.") && myFile.isFile() ) {
				
				log.debug("Found file to delete: " + myFile.getName());

				String completefilepath = statisticpath + File.separator + myFile.getName();
				(new File(completefilepath)).delete();
			}
			if ( myFile.getName().endsWith(".previousresult_ready_to_delete") && myFile.getName().contains("_policy.") && myFile.isFile() ) {
				
				log.debug("Found file to delete: " + myFile.getName());

				String completefilepath = statisticpath + File.separator + myFile.getName();
				(new File(completefilepath)).delete();
			}
		}
		
		freemem = PolicyEngine.getFreeMemory();
		log.info("run()...Finished StatisticCacheCleaner with free memory: " + (freemem / 1024) + " kbytes.");
		log.info("----------------------------------------------------------------------");
	}

	/**
	 * Reads the data file line by line and writes one status line per input line, so the result
	 * file lines up with the data file by position. Returns false after an IOException or when any
	 * row is left open; skipped rows do not make it false.
	 */
	private Boolean storeNewCacheFile(String filename, String checkfilename) {

        String dataline = "";
        // use buffering, reading one line at a time
        // FileReader always assumes default encoding is OK!
        BufferedReader brDatafile = null;
		FileWriter fwCheckfile = null;

		String linebreak = System.getProperty("line.separator");
		Boolean alldone = true;	
		
		try {
			// The result file is opened before reading starts, so it exists even when reading
			// fails.
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try 
        {
        	brDatafile = new BufferedReader( new FileReader(filename));

            dataline = "";
        	Integer linecount = 0;
        	Integer successcount = 0;
        	Integer skippedcount = 0;

        	while ((dataline = brDatafile.readLine()) != null) {
				linecount++;
				
				// String.split drops trailing empty strings, so a row that ends in empty fields
				// yields fewer than 11 parts and is marked skipped.
				String[] stringarray = dataline.split(";");
				// The header row, identified by its first field "datetime", starts the loop
				// counter at 1 for later passes.
				if (stringarray[0].equalsIgnoreCase("datetime")) {
					fwCheckfile.write("loopcount;1" + linebreak);
				}
				else {
					if (stringarray.length != 11) {
						fwCheckfile.write(linecount.toString() + ";skipped"	+ linebreak);
						skippedcount++;
						continue;
					}
					
					if (stringarray.length == 11) {
						Boolean success = storeStatisticEvent(stringarray[0], stringarray[1], stringarray[2], stringarray[3], stringarray[4], stringarray[5], stringarray[6], stringarray[7], stringarray[8], stringarray[9], stringarray[10]);
						if (success) {
							fwCheckfile.write(linecount.toString() + ";done" + linebreak);
							successcount++;
						}
						else {
							fwCheckfile.write(linecount.toString() + ";open" + linebreak);
							alldone = false;
						}
						continue;
					}
				}
			}
			// One is subtracted to leave the header line out of the entry count.
			log.info("storeNewCacheFile()...Processed " + String.valueOf(linecount - 1)	+ " statistic entries. ");
			log.info("storeNewCacheFile()...Recorded " + successcount + " entries successfully.");
			log.info("storeNewCacheFile()...Skipped " + skippedcount + " entries.");
			
        } catch (IOException e) {
            alldone = false;
            e.printStackTrace();
        } finally 
        {
            // Closing the writer flushes the status lines; until then the result file may be
            // incomplete.
            try 
            { 
                if (fwCheckfile != null) 
                    fwCheckfile.close();
            } catch (IOException e) 
            {e.printStackTrace();}
            try 
            { 
                if (brDatafile != null) 
                brDatafile.close();
            } catch (IOException e)
            {e.printStackTrace();}
        }
		
        return alldone;
	}
	
	/**
	 * Re-runs a data file against the result of its earlier attempt and writes a fresh result.
	 * Only rows whose earlier status was "open", or that have no earlier status line, are stored
	 * again; all other status lines are copied as they stand. Returns false when any row is still
	 * open or an IOException occurs.
	 */
	private Boolean storeCacheFileConsideringResult(String filename, String checkfilename, String lastcheckfilename) {

        String dataline = "";
        // use buffering, reading one line at a time
        // FileReader always assumes default encoding is OK!
        BufferedReader brDatafile = null;
        BufferedReader brLastCheckfile = null;
		FileWriter fwCheckfile = null;

		String linebreak = System.getProperty("line.separator");
		Boolean alldone = true;	
		
		try {
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try 
        {
        	brDatafile = new BufferedReader( new FileReader(filename));
			// If no previous result exists, FileNotFoundException lands in the outer catch and
			// false is returned; the data file then stays in place, with an empty result file, for
			// the next run.
			brLastCheckfile = new BufferedReader( new FileReader(lastcheckfilename));

            dataline = "";
        	Integer linecount = 0;
        	Integer successcount = 0;
        	Integer opencount = 0;
        	Integer loopcount = 0;
        	while ((dataline = brDatafile.readLine()) != null) {
				try {
					
					// Lines are paired by position only: the nth data line goes with the nth
					// previous result line, whatever number that result line records.
					String checkline = brLastCheckfile.readLine();
					String[] checkarray = null;
					if (checkline != null) {
						log.info("storeCacheFileConsideringResult()...found corresponding line in checkfile: " + checkline + " to dataline: " + dataline);
						checkarray = checkline.split(";");
					}
					else
						log.info("storeCacheFileConsideringResult()...havent't found corresponding line in checkfile");
					
					String[] stringarray = dataline.split(";");
					if (stringarray[0].equalsIgnoreCase("datetime")) {
						if (checkarray != null) {
							// The header status carries the attempt counter forward, e.g.
							// "loopcount;2" in the previous result is written as "loopcount;3".
							loopcount = Integer.parseInt(checkarray[1]);
						}
						loopcount++;
						fwCheckfile.write("loopcount;" + loopcount + linebreak);
					}
					else {
						if (checkarray != null) {
							// Only rows that earlier failed to store are retried, which keeps rows
							// already marked done from being inserted twice.
							if (checkarray[1].equalsIgnoreCase("open")) {
								if (stringarray.length != 11) {
									fwCheckfile.write(linecount.toString() + ";skipped"	+ linebreak);
									// In this branch a malformed row counts as not done, unlike
									// the branch for rows with no previous status line.
									alldone = false;
								}
								
								if (stringarray.length == 11) {
									Boolean success = storeStatisticEvent(stringarray[0], stringarray[1], stringarray[2], stringarray[3], stringarray[4], stringarray[5], stringarray[6], stringarray[7], stringarray[8], stringarray[9], stringarray[10]);
									if (success) {
										log.info("storeCacheFileConsideringResult()...succesfully stored entry: " + dataline);
										fwCheckfile.write(linecount.toString() + ";done" + linebreak);
										successcount++;
									}
									else {
										log.info("storeCacheFileConsideringResult()...ERROR storing entry: " + dataline);
										fwCheckfile.write(linecount.toString() + ";open" + linebreak);
										opencount++;
										alldone = false;
									}
								}
							}
							else {
								// Copying the old status line unchanged keeps the new result
								// aligned line by line with the data file.
								fwCheckfile.write(checkline + linebreak);
							}
						}
						else {
							// With no previous status line, the row is handled as in a first load.
							if (stringarray.length != 11) {
								fwCheckfile.write(linecount.toString() + ";skipped" + linebreak);
							}
							else if (storeStatisticEvent(stringarray[0], stringarray[1], stringarray[2], stringarray[3], stringarray[4], stringarray[5], stringarray[6], stringarray[7], stringarray[8], stringarray[9], stringarray[10])) {
								fwCheckfile.write(linecount.toString() + ";done" + linebreak);
								successcount++;
							}
							else {
								fwCheckfile.write(linecount.toString() + ";open" + linebreak);
								opencount++;
								alldone = false;
							}
						}
					}
						
				} catch (IOException e) {
					// Per-line IOExceptions are caught inside the loop so that the remaining lines
					// are still processed.
					log.info("storeCacheFileConsideringResult()...error while processing line " + linecount);
					alldone = false;
					e.printStackTrace();
				}

				linecount++;
			}
			log.info("storeCacheFileConsideringResult()...processed " + String.valueOf(linecount - 1)	+ " statistic entries in our " + loopcount + " loop.");
			log.info("storeCacheFileConsideringResult()...recorded " + successcount + " entries successfully.");
			log.info("storeCacheFileConsideringResult()...still have to record " + opencount + " entries.");
			
        } catch (IOException e) {
            alldone = false;
            e.printStackTrace();
        } finally 
        {
            try 
            { 
                if (fwCheckfile != null) 
                    fwCheckfile.close();
            } catch (IOException e) 
            {e.printStackTrace();}
            try 
            { 
                if (brDatafile != null) 
                	brDatafile.close();
            } catch (IOException e)
            {e.printStackTrace();}
            try 
            { 
                if (brLastCheckfile != null) 
                	brLastCheckfile.close();
            } catch (IOException e)
            {e.printStackTrace();}
        }
		
        return alldone;
	}
	
	public Boolean storeStatisticEvent(String datetime, String policyid, String result, String resultcode,
			String returnvalue, String targetobject, String level, String startdatetime, String enddatetime, String runtime, String deletiondatetime) throws IOException {

		// Text fields are passed through Engine.escape and wrapped in single quotes. policyid and
		// runtime go in bare as numeric literals, so they must already be valid numbers or the
		// statement fails.
		String SQL = 
				"INSERT INTO policy_statistic (datetime,policyid,result,resultcode,returnvalue,targetobject,level,startdatetime,enddatetime,runtime,deletiondatetime) "
						+ "VALUES ('" 
						+ Engine.escape(datetime)
						+ "',"
						+ policyid
						+ ",'"
						+ Engine.escape(result)
						+ "','"
						+ Engine.escape(resultcode)
						+ "','"
						+ Engine.escape(returnvalue)
						+ "','"
						+ Engine.escape(targetobject)
						+ "','"
						+ Engine.escape(level)
						+ "','"
						+ Engine.escape(startdatetime)
						+ "','"
						+ Engine.escape(enddatetime)
						+ "',"
						+ runtime
						+ ",'"
						+ Engine.escape(deletiondatetime)
						+ "')";
		
		float fPercentage = 100f;		
		// With 100, getRandomBoolean always returns true, because Math.random() is below 1 and the
		// value therefore stays below 100; a lower percentage would make that share of rows return
		// false and remain open for a later retry.
		Boolean simulate = getRandomBoolean(fPercentage);
		if (simulate) {
			DatabaseAction update = new DatabaseAction(PolicyEngine.historydb);
			log.debug("storeStatisticEvent()...sql: " + SQL );
			// A non-null result from modifyRecord counts as stored; null marks the row as open.
			String success = update.modifyRecord(new Query(SQL));
			if (success != null)
				return true;
			else
				return false;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * 
	 * @param   probability percentage likelihood 0 - 100 that cause the event to occur.
	 * @return  true (probability)% of the time, false otherwise.
	 *
	 */
	static boolean getRandomBoolean(float probability) {
	     // E.g. with probability 30, a random 0.25 gives 25, which is at most 30, so the result is
	     // true; a random 0.5 gives 50, so the result is false.
	     double randomValue = Math.random() * 100;
	     return randomValue <= probability;
	}	

}
