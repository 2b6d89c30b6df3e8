/*
 * Moves cached collection statistics from CSV files in the statisticcache folder into the
 * collection_statistic table of the history database, as a cron4j task. Each run makes three
 * passes over the folder: new files are renamed with a timestamp and stored line by line, files
 * still marked as in process are retried, and files marked ready are deleted. A result file beside
 * each data file holds one line per data line, saying whether that line is done, open or skipped.
 * The retry pass reads the previous result in step with the data, so it stores only lines still
 * open or never reached. File suffixes carry the state between passes and between runs, and a file
 * moves on only once its store method reports nothing left open.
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
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the cached collection statistic files from the statisticcache folder
 * and writes their entries into the history database.
 * 
 * 1. renames all *_collection.csv files to *_collection.<timestamp>.recording_in_process
 * and stores their lines, writing the state of each line into a _result file.
 * 2. retries all .recording_in_process files, storing only the lines still open.
 * 3. renames completely stored files to .ready_to_delete and deletes them.
 */
public class StatisticCollectionCacheCleaner extends Task {

	// *******************************************
	// Variables
	// *******************************************
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private String engineid = null;
	private String schedulerid = null;

	public String getSchedulerid() {
		return this.schedulerid;
	} // getSchedulerid

	/**
	 * Always returns true.
	 */
	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	} // setSchedulerid

	/**
	 * StatisticCollectionCacheCleaner
	 * 
	 * @throws Exception
	 */
	public StatisticCollectionCacheCleaner(String engineid) throws Exception {
		this.engineid = engineid;
		init();
	} // StatisticCollectionCacheCleaner

	/**
	 * init
	 */
	private void init() {

	} // init

	/**
	 * run
	 */
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {

		long freemem = CollectorEngine.getFreeMemory();
		log.info("----------------------------------------------------------------------");
		// Free memory is logged before and after the run in kilobytes, which is the byte value
		// divided by 1024.
		log.info("run()...Running StatisticCollectionCacheCleaner" + " with free memory: " + (freemem / 1024) + " kbytes.");

		// workpath is joined without a separator, so it must already end with one. The folder must
		// exist, because the loops iterate listFiles directly.
		String statisticpath = CollectorEngine.workpath + "statisticcache";
		log.info("Searching for '_collection.csv' files in path: " + statisticpath);
		File fStatisticspath = new File(statisticpath);

		// First pass: only regular files ending in "_collection.csv" count as new.
		for (File myFile : fStatisticspath.listFiles()) {
			if (myFile.getName().endsWith("_collection.csv")) {
				if (myFile.isFile()) {

					log.debug("Found file to handle: " + myFile.getName());
					// For example, "a_collection.csv" renamed at millisecond 12345 becomes
					// "a_collection.12345.recording_in_process"; the timestamp keeps names apart
					// when the same prefix is cached again later.
					String newfilename = myFile.getName().substring(0, myFile.getName().length() - "_collection.csv".length()) + "_collection." + new Date().getTime()
							+ ".recording_in_process";
					log.debug("We will rename the file to new file with name: " + newfilename);
					String newcompletefilepath = statisticpath + File.separator + newfilename;
					// Renaming before storing means the file is treated as in process from now on,
					// so no later pass takes it for a new file again.
					myFile.renameTo(new File(newcompletefilepath));

					// the result file records for each line whether it was stored
					String newcompletecheckfilepath = newcompletefilepath + "_result";

					// Returns true when no line is left open; lines skipped for a wrong field
					// count do not hold the file back.
					Boolean success = storeNewCacheFile(newcompletefilepath, newcompletecheckfilepath);
					if (success) {
						// "a_collection.12345.recording_in_process" becomes
						// "a_collection.12345.ready_to_delete", and its result file becomes
						// "a_collection.12345.result_ready_to_delete".
						String nextcompletefilepath = newcompletefilepath.substring(0, newcompletefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
						log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
						new File(newcompletefilepath).renameTo(new File(nextcompletefilepath));

						// also rename our result-checkfile
						String nextcompletecheckfilepath = newcompletecheckfilepath.substring(0,
								newcompletecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
						log.debug("We will rename the file to new file with name: " + nextcompletecheckfilepath);
						new File(newcompletecheckfilepath).renameTo(new File(nextcompletecheckfilepath));
					} // if
				} // if
			} // if
		}

		// retry .recording_in_process files which could not be stored completely
		log.info("Searching for '_collection.recording_in_process' files in path: " + statisticpath);
		// Second pass: the folder is listed again, so files that the first pass just left as in
		// process are retried within this same run. Result files end in "_result", so they do not
		// match here.
		fStatisticspath = new File(statisticpath);

		for (File myFile : fStatisticspath.listFiles()) {
			if (myFile.getName().endsWith(".recording_in_process") && myFile.getName().contains("_collection.")) {
				if (myFile.isFile()) {

					log.debug("Found file to handle: " + myFile.getName());
					String completefilepath = statisticpath + File.separator + myFile.getName();
					String completecheckfilepath = completefilepath + "_result";
					// For "a_collection.12345.recording_in_process", the previous result is
					// "a_collection.12345.recording_in_process_previousresult".
					String completelastcheckfilepath = completecheckfilepath.substring(0, completecheckfilepath.length() - ".recording_in_process_result".length())
							+ ".recording_in_process_previousresult";

					log.debug("We will rename the file to new file with name: " + completelastcheckfilepath);
					File fcompletelastcheckfile = new File(completelastcheckfilepath);
					// A leftover previous result from an earlier retry is removed so the rename
					// below has a free target.
					if (fcompletelastcheckfile.exists()) {
						fcompletelastcheckfile.delete();
					}

					// The current result becomes the previous result, and the store call writes a
					// fresh result under the old name. If no result file exists, opening the
					// previous result fails and the data file stays in process.
					new File(completecheckfilepath).renameTo(new File(completelastcheckfilepath));

					Boolean success = storeCacheFileConsideringResult(completefilepath, completecheckfilepath, completelastcheckfilepath);
					if (success) {
						// On success the data file and both result files move to their delete
						// suffixes, which the third pass removes.
						String nextcompletefilepath = completefilepath.substring(0, completefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
						log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
						new File(completefilepath).renameTo(new File(nextcompletefilepath));

						// also rename our result-checkfiles
						String newcompletecheckfilepath = completecheckfilepath.substring(0,
								completecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
						log.debug("We will rename the file to new file with name: " + newcompletecheckfilepath);
						new File(completecheckfilepath).renameTo(new File(newcompletecheckfilepath));

						String newcompletelastcheckfilepath = completelastcheckfilepath.substring(0,
								completelastcheckfilepath.length() - ".recording_in_process_previousresult".length()) + ".previousresult_ready_to_delete";
						log.debug("We will rename the file to new file with name: " + newcompletelastcheckfilepath);
						new File(completelastcheckfilepath).renameTo(new File(newcompletelastcheckfilepath));
					} // if
				} // if
			} // if
		} // for

		// Third pass: deletes every file carrying one of the three delete suffixes.
		log.info("Searching for '_collection.ready_to_delete' files in path: " + statisticpath);
		fStatisticspath = new File(statisticpath);

		for (File myFile : fStatisticspath.listFiles()) {

			// The three suffixes never overlap: "x.result_ready_to_delete" does not end with
			// ".ready_to_delete", because an underscore, not a dot, precedes "ready".
			if (myFile.getName().endsWith(".ready_to_delete") && myFile.getName().contains("_collection.")) {
				if (myFile.isFile()) {
					log.debug("Found file to delete: " + myFile.getName());
					String completefilepath = statisticpath + File.separator + myFile.getName();
					new File(completefilepath).delete();
				} // if
			} // if

			if (myFile.getName().endsWith(".result_ready_to_delete") && myFile.getName().contains("_collection.")) {
				if (myFile.isFile()) {
					log.debug("Found file to delete: " + myFile.getName());
					String completefilepath = statisticpath + File.separator + myFile.getName();
					new File(completefilepath).delete();
				} // if
			} // if

			if (myFile.getName().endsWith(".previousresult_ready_to_delete") && myFile.getName().contains("_collection.")) {
				if (myFile.isFile()) {
					log.debug("Found file to delete: " + myFile.getName());
					String completefilepath = statisticpath + File.separator + myFile.getName();
					new File(completefilepath).delete();
				} // if
			} // if
		} // for

		freemem = CollectorEngine.getFreeMemory();
		log.info("run()...Finished StatisticCollectionCacheCleaner" + " with free memory: " + (freemem / 1024) + " kbytes.");
		log.info("----------------------------------------------------------------------");
	} // run

	/**
	 * storeNewCacheFile
	 * 
	 * @param filename
	 * @param checkfilename
	 * @return
	 */
	private Boolean storeNewCacheFile(String filename, String checkfilename) {
		String linebreak = System.getProperty("line.separator");
		FileWriter fwCheckfile = null;
		BufferedReader brDatafile = null;
		// Stays true unless a line fails to store or reading fails.
		Boolean alldone = true;

		// create checkfile
		try {
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {

			String line = "";
			Integer linecount = 0;
			Integer successcount = 0;
			Integer skippedcount = 0;

			brDatafile = new BufferedReader(new FileReader(filename));

			while ((line = brDatafile.readLine()) != null) {
				linecount++;

				// String.split drops trailing empty fields, so "a;b;;" gives two elements, and a
				// line whose last columns are empty ends up skipped.
				String[] stringarray = line.split(";");

				// The header starts the attempt counter at 1 in the result file; the retry pass
				// reads it back.
				if (stringarray[0].equalsIgnoreCase("datetime")) {
					fwCheckfile.write("loopcount;1" + linebreak);
					continue;
				}

				// A record needs exactly 13 columns, matching the parameters of
				// storeStatisticEvent.
				if (stringarray.length != 13) {
					// skipping this event, as the line has the wrong number of fields
					fwCheckfile.write(linecount.toString() + ";skipped" + linebreak);
					skippedcount++;
					continue;
				}

				if (stringarray.length == 13) {
					// If this throws an IOException, the outer catch ends the loop and later lines
					// get no result line. The retry pass finds no matching check line for them and
					// stores them.
					Boolean success = storeStatisticEvent(stringarray[0], stringarray[1], stringarray[2], stringarray[3], stringarray[4], stringarray[5],
							stringarray[6], stringarray[7], stringarray[8], stringarray[9], stringarray[10], stringarray[11], stringarray[12]);
					if (success) {
						fwCheckfile.write(linecount.toString() + ";done" + linebreak);
						successcount++;
					} else {
						// ERROR writing the line
						fwCheckfile.write(linecount.toString() + ";open" + linebreak);
						alldone = false;
					} // else
				} // if
			} // while

			// The count subtracts one for the single header line.
			log.info("storeNewCacheFile()...Processed " + String.valueOf(linecount - 1) + " statistic entries. ");
			log.info("storeNewCacheFile()...Recorded " + successcount + " entries successfully.");
			log.info("storeNewCacheFile()...Skipped " + skippedcount + " entries.");

		} catch (IOException e) {
			alldone = false;
			e.printStackTrace();
		} finally {
			if (fwCheckfile != null) {
				try {
					fwCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (brDatafile != null) {
				try {
					brDatafile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return alldone;
	} // storeNewCacheFile

	/**
	 * storeCacheFileConsideringResult
	 * 
	 * @param filename
	 * @param checkfilename
	 * @param lastcheckfilename
	 * @return
	 */
	private Boolean storeCacheFileConsideringResult(String filename, String checkfilename, String lastcheckfilename) {
		String linebreak = System.getProperty("line.separator");
		FileWriter fwCheckfile = null;
		BufferedReader brDatafile = null;
		BufferedReader brLastCheckfile = null;
		// Turns false on an open line, a failure, or a malformed line that had no earlier result.
		Boolean alldone = true;

		// create checkfile
		try {
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {

			String dataline = "";
			String checkline;
			Integer linecount = 0;
			Integer successcount = 0;
			Integer opencount = 0; // entries still to go
			// Attempt counter carried from run to run in the header line of the result file.
			Integer loopcount = 0;

			brDatafile = new BufferedReader(new FileReader(filename));

			brLastCheckfile = new BufferedReader(new FileReader(lastcheckfilename));

			// Data and previous result are read in lockstep, so matching is by position only; the
			// line number in the check line is never read.
			while ((dataline = brDatafile.readLine()) != null) {

				try {
					checkline = brLastCheckfile.readLine();
					String[] checkarray = null;
					if (checkline != null) {
						log.info("storeCacheFileConsideringResult()...found corresponding line in checkfile: " + checkline + " to dataline: " + dataline);
						checkarray = checkline.split(";");
					} else {
						log.info("storeCacheFileConsideringResult()...havent't found corresponding line in checkfile");
					} // else

					String[] stringarray = dataline.split(";");
					if (stringarray[0].equalsIgnoreCase("datetime")) {
						// set our loopcounter based on the entry in checkfile
						if (checkarray != null) {
							// "loopcount;1" in the previous result gives "loopcount;2" here; with
							// no previous line the counter starts from 0 and becomes 1.
							loopcount = Integer.parseInt(checkarray[1]);
						}
						loopcount++;
						fwCheckfile.write("loopcount;" + loopcount + linebreak);
					} else if (checkarray == null || checkarray[1].equalsIgnoreCase("open")) {
						// only store entries which are still open or missing from the previous result
						if (stringarray.length == 13) {
							// Reached only for lines previously open or with no previous result
							// line, so lines already done are not inserted twice.
							Boolean success = storeStatisticEvent(stringarray[0], stringarray[1], stringarray[2], stringarray[3], stringarray[4], stringarray[5],
									stringarray[6], stringarray[7], stringarray[8], stringarray[9], stringarray[10], stringarray[11], stringarray[12]);
							if (success) {
								log.info("storeCacheFileConsideringResult()...succesfully stored entry: " + dataline);
								fwCheckfile.write(linecount.toString() + ";done" + linebreak);
								successcount++;
							} else {
								// ERROR writing the line
								log.info("storeCacheFileConsideringResult()...ERROR storing entry: " + dataline);
								fwCheckfile.write(linecount.toString() + ";open" + linebreak);
								opencount++;
								alldone = false;
							} // else
						} else {
							// skipping this event, as the line has the wrong number of fields
							fwCheckfile.write(linecount.toString() + ";skipped" + linebreak);
							// A malformed line reached here blocks completion for this run. On the
							// next run its "skipped" line is copied unchanged and no longer
							// blocks.
							alldone = false;
						}
					} else {
						// leave the entry as it is for the next run
						fwCheckfile.write(checkline + linebreak);
					}

				} catch (IOException e) {
					log.info("storeCacheFileConsideringResult()...ERROR processing entry: " + dataline);
					e.printStackTrace();
					// A failure while reading the previous result or storing marks only this line
					// as open, and the loop goes on. A failure in this write itself escapes to the
					// outer catch.
					fwCheckfile.write(linecount.toString() + ";open" + linebreak);
					opencount++;
					alldone = false;
				}

				// linecount rises after handling, so here the header is 0 and the first data line
				// is 1, unlike the numbering of the first pass.
				linecount++;
			} // main while

			// The count subtracts one for the header line.
			log.info("storeCacheFileConsideringResult()...processed " + String.valueOf(linecount - 1) + " statistic entries in our " + loopcount + " loop.");
			log.info("storeCacheFileConsideringResult()...recorded " + successcount + " entries successfully.");
			log.info("storeCacheFileConsideringResult()...still have to record " + opencount + " entries.");

		} catch (IOException e) {
			alldone = false;
			e.printStackTrace();
		} finally {
			if (fwCheckfile != null) {
				try {
					fwCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (brDatafile != null) {
				try {
					brDatafile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (brLastCheckfile != null) {
				try {
					brLastCheckfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} // if
		}

		return alldone;
	} // storeCacheFileConsideringResult

	/**
	 * store statistic event
	 * 
	 * @throws IOException
	 */
	public Boolean storeStatisticEvent(String datetime, String collectorid, String collectionid, String result, String resultcode, String total_count, String add_count,
			String modify_count, String delete_count, String startdatetime, String enddatetime, String runtime, String deletiondatetime) throws IOException {

		// the values go to the database as parameters
		Record record = new Record();
		// Field names follow the CSV column order, so the cache files must list their columns in
		// the same order as the parameters.
		record.addData(new Field("datetime"), datetime);
		record.addData(new Field("collectorid"), collectorid);
		record.addData(new Field("collectionid"), collectionid);
		record.addData(new Field("result"), result);
		record.addData(new Field("resultcode"), resultcode);
		record.addData(new Field("total_count"), total_count);
		record.addData(new Field("add_count"), add_count);
		record.addData(new Field("modify_count"), modify_count);
		record.addData(new Field("delete_count"), delete_count);
		record.addData(new Field("startdatetime"), startdatetime);
		record.addData(new Field("enddatetime"), enddatetime);
		record.addData(new Field("runtime"), runtime);
		record.addData(new Field("deletiondatetime"), deletiondatetime);

		// percentage of events which are written to the database,
		// all events are stored
		float fPercentage = 100.0f;
		// With 100, Math.random() * 100 is always below 100, so the check always passes.
		Boolean simulate = getRandomBoolean(fPercentage);
		
		if (simulate) {
			// A new DatabaseAction on the history database is built for each event.
			DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
			update.addTable(new Table("collection_statistic"));
			log.debug("storeStatisticEvent()...sql: " + update.getAddRecordSQL(record));
			String sKeyfield = update.addRecord(record);
			// addRecord returns the new key, or null when nothing was added; null makes the caller
			// mark the line as open.
			if (sKeyfield != null) {
				return true;
			} else {
				return false;
			}
		}

		else {
			return false;
		}

	} // storeStatisticEvent

	/**
	 * Returns true with about probability percent chance: the random value lies in [0, 100), so
	 * 100 or more always gives true, 25 about one time in four, and a negative value never.
	 */
	static boolean getRandomBoolean(float probability) {
		double randomValue = Math.random() * 100;
		return randomValue <= probability;
	} // getRandomBoolean

} // class
