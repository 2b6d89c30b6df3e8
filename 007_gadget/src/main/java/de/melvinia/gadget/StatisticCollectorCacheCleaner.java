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

public class StatisticCollectorCacheCleaner extends Task {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	private String engineid = null;
	private String schedulerid = null;

	public String getSchedulerid() {
		return schedulerid;
	}

	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}

	public StatisticCollectorCacheCleaner(String engineid) throws Exception {

		this.engineid = engineid;
		init();
	}

	private void init() {

	}

	@Override
	public void execute(TaskExecutionContext taskexecutioncontext)
			throws RuntimeException {

		long freemem = CollectorEngine.getFreeMemory();
		log.info("----------------------------------------------------------------------");
		log.info("run()...Running StatisticCollectorCacheCleaner with free memory: "
				+ freemem / 1024 + " kbytes.");

		String statisticpath = CollectorEngine.workpath + "statisticcache";

		String filenameending = "_collector.csv";
		log.info("Searching for '" + filenameending + "' files in path: "
				+ statisticpath);
		File fStatisticspath = new File(statisticpath);
		for (File myFile : fStatisticspath.listFiles()) {

			if (myFile.getName().endsWith(filenameending) && myFile.isFile()) {
				String filename = null;
				String checkfilenameending = "_result";

				log.debug("Found file to handle: " + myFile.getName());

				filename = myFile.getName().substring(0, myFile.getName().length() - filenameending.length()) + "_collector." + new Date().getTime() + ".recording_in_process";
				log.debug("We will rename the file to new file with name: "
						+ filename);
				String newcompletefilepath = statisticpath + File.separator + filename;
				myFile.renameTo(new File(newcompletefilepath));
				
				String newcompletecheckfilepath = newcompletefilepath + checkfilenameending;


				// Store Statistic Cache File
				Boolean success = storeNewCacheFile(newcompletefilepath, newcompletecheckfilepath);

				if (success)
				{
					// Rename Successful Recorded Input Fils to final form
					String nextcompletefilepath = newcompletefilepath.substring(0, newcompletefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
					new File(newcompletefilepath).renameTo(new File(nextcompletefilepath));

					// Rename Successful Recorded Input Result Fils to final
					// form
					String nextcompletecheckfilepath = newcompletecheckfilepath.substring(0, newcompletecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletecheckfilepath);
					new File(newcompletecheckfilepath).renameTo(new File(nextcompletecheckfilepath));

				}

			}
		}

		filenameending = "_collector.recording_in_process";
		log.info("Searching for '" + filenameending + "' files in path: "
				+ statisticpath);
		fStatisticspath = new File(statisticpath);
		for (File myFile : fStatisticspath.listFiles()) {

			if (myFile.getName().endsWith(".recording_in_process")
					&& myFile.getName().contains("_collector.")
					&& myFile.isFile()) {
				String completefilepath = null;
				String checkfilenameending = "_result";

				log.debug("Found file to handle: " + myFile.getName());

				completefilepath = statisticpath + File.separator + myFile.getName();

				String completecheckfilepath = completefilepath + checkfilenameending;

				// Rename Previous Result Checkfile of prev runLoops to
				// get knowledge which lines are recorded till now
				String completelastcheckfilepath = completecheckfilepath.substring(0, completecheckfilepath.length() - ".recording_in_process_result".length()) + ".recording_in_process_previousresult";
				log.debug("We will rename the file to new file with name: " + completelastcheckfilepath);
				File fcompletelastcheckfile = new File(completelastcheckfilepath);
				if (fcompletelastcheckfile.exists())
				{
					// delete previous result file
					fcompletelastcheckfile.delete();
				}
				new File(completecheckfilepath).renameTo(new File(completelastcheckfilepath));

				// Store Statistic Cache File
				Boolean success = storeCacheFileConsideringResult(completefilepath, completecheckfilepath, completelastcheckfilepath);

				if (success)
				{
					// Rename Successful Recorded Input Fils to final form
					String nextcompletefilepath = completefilepath.substring(0, completefilepath.length() - ".recording_in_process".length()) + ".ready_to_delete";
					log.debug("We will rename the file to new file with name: " + nextcompletefilepath);
					new File(completefilepath).renameTo(new File(nextcompletefilepath));

					// Rename Successful Recorded Input Result Fils to final
					// form
					String newcompletecheckfilepath = completecheckfilepath.substring(0, completecheckfilepath.length() - ".recording_in_process_result".length()) + ".result_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + newcompletecheckfilepath);
					new File(completecheckfilepath).renameTo(new File(newcompletecheckfilepath));

					// Rename Successful Recorded Input previous result
					// checkfile to final form.
					String newcompletelastcheckfilepath = completelastcheckfilepath.substring(0, completelastcheckfilepath.length() - ".recording_in_process_previousresult".length()) + ".previousresult_ready_to_delete";
					log.debug("We will rename the file to new file with name: " + newcompletelastcheckfilepath);
					new File(completelastcheckfilepath).renameTo(new File(newcompletelastcheckfilepath));

				}

			}
		}

		// Delete Input Files and Checkfiles after successful check
		filenameending = "_collector.ready_to_delete";
		log.info("Searching for '" + filenameending + "' files in path: "
				+ statisticpath);
		fStatisticspath = new File(statisticpath);
		for (File myFile : fStatisticspath.listFiles()) {

			if (myFile.getName().endsWith(".ready_to_delete")
					&& myFile.getName().contains("_collector.")
					&& myFile.isFile()) {
				String completefilepath = null;

				log.debug("Found file to delete: " + myFile.getName());

				completefilepath = statisticpath + File.separator + myFile.getName();
				// Delete Input File
				File fStatisticscache = new File(completefilepath);
				fStatisticscache.delete();
			}

			if (myFile.getName().endsWith(".result_ready_to_delete")
					&& myFile.getName().contains("_collector.")
					&& myFile.isFile()) {
				String completefilepath = null;

				log.debug("Found file to delete: " + myFile.getName());

				completefilepath = statisticpath + File.separator + myFile.getName();
				// Delete Input Result File
				File fStatisticscacheresult = new File(completefilepath);
				fStatisticscacheresult.delete();
			}

			if (myFile.getName().endsWith(".previousresult_ready_to_delete")
					&& myFile.getName().contains("_collector.")
					&& myFile.isFile()) {
				String completefilepath = null;

				log.debug("Found file to delete: " + myFile.getName());

				completefilepath = statisticpath + File.separator + myFile.getName();
				// Delete Input previous result File
				File fStatisticscachepreviousresult = new File(completefilepath);
				fStatisticscachepreviousresult.delete();
			}
		}

		freemem = CollectorEngine.getFreeMemory();
		log.info("run()...Finished StatisticCollectorCacheCleaner with free memory: "
				+ freemem / 1024 + " kbytes.");
		log.info("----------------------------------------------------------------------");

	}

	/**
	 * In this method we open a FIle with Data Statistics recorded by Collector
	 * plugin and store the data in our history Database File Structure new
	 * Statistic: "datetime"
	 * ";"collectorid";"result";"resultcode";node_total_count;node_add_count;node_modify_count;node_delete_count;relation_total_count;relation_add_count;relation_modify_count;relation_delete_count;startdatetime;enddatetime;runtime;deletiondatetime
	 */
	private Boolean storeNewCacheFile(String filename, String checkfilename) {

		String line = "";
		String linebreak = System.getProperty("line.separator");

		FileWriter fwCheckfile = null;

		BufferedReader brDatafile = null;
		Boolean alldone = true;
		Integer linecount = 0;
		Integer successcount = 0;
		Integer skippedcount = 0;
		try {
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			brDatafile = new BufferedReader(new FileReader(filename));

			// Every time we need to go through input File and read all Lines.
			while ((line = brDatafile.readLine()) != null) {
				String[] stringarray = line.split(";");

				linecount++;

				// Check if Line is not first Line of Header, which we don't
				// have to recording into our DB.
				if (stringarray[0].equalsIgnoreCase("datetime")) {
					// just ignore Header Line, but write Loop Count to
					// Checkfile.
					fwCheckfile.write("loopcount;1" + linebreak);
					continue;
				}
				if (stringarray.length != 16) {
					fwCheckfile.write(linecount.toString() + ";skipped"
							+ linebreak);
					skippedcount++;
					continue;
				}
				// Coming here should be correct Statistic Data Line
				if (stringarray.length == 16) {

					Boolean success = storeStatisticEvent(stringarray[0],
							stringarray[1], stringarray[2], stringarray[3],
							stringarray[4], stringarray[5], stringarray[6],
							stringarray[7], stringarray[8], stringarray[9],
							stringarray[10], stringarray[11], stringarray[12],
							stringarray[13], stringarray[14], stringarray[15]);

					if (success) {

						// Record this line to resultfile.
						fwCheckfile
								.write(linecount.toString() + ";done" + linebreak);
						successcount++;
					} else {

						// Record "open" to resultfile
						fwCheckfile.write(linecount.toString() + ";open"
								+ linebreak);

						alldone = false;
					}
				}
			}
			log.info("storeNewCacheFile()...Processed "
					+ String.valueOf(linecount - 1) + " statistic entries. ");
			log.info("storeNewCacheFile()...Recorded " + successcount
					+ " entries successfully.");
			log.info("storeNewCacheFile()...Skipped " + skippedcount
					+ " entries.");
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
	}

	/**
	 * In this method we open a FIle with Data Statistics recorded by Collector
	 * plugin and store the data in our history Database File Structure new
	 * Statistic: "datetime"
	 * ";"collectorid";"result";"resultcode";node_total_count;node_add_count;node_modify_count;node_delete_count;relation_total_count;relation_add_count;relation_modify_count;relation_delete_count;startdatetime;enddatetime;runtime;deletiondatetime
	 * Only lines marked "open" in the previous checkfile are recorded again.
	 */
	private Boolean storeCacheFileConsideringResult(String filename,
			String checkfilename, String lastcheckfilename) {

		String line = "";
		String checkline = "";
		String linebreak = System.getProperty("line.separator");

		FileWriter fwCheckfile = null;

		BufferedReader brDatafile = null;
		BufferedReader brLastCheckfile = null;
		Boolean alldone = true;
		Integer linecount = 0;
		Integer successcount = 0;
		Integer opencount = 0;
		Integer loopcount = 0;
		try {
			fwCheckfile = new FileWriter(checkfilename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			brDatafile = new BufferedReader(new FileReader(filename));
			brLastCheckfile = new BufferedReader(
					new FileReader(lastcheckfilename));

			// Every time we need to go through input File and read all Lines.
			while ((line = brDatafile.readLine()) != null) {

				try {

					// we first need to check in checkfile, if line was already
					// processed succesfully
					Boolean success = false;
					checkline = brLastCheckfile.readLine();

					String[] checkarray = null;
					if (checkline != null) {
						log.info("storeCacheFileConsideringResult()...found corresponding line in checkfile: "
								+ checkline + " to dataline: " + line);
						checkarray = checkline.split(";");
					} else {
						log.info("storeCacheFileConsideringResult()...havent't found corresponding line in checkfile");
					}

					// Check if Line is not first Line of Header, which we
					// don't
					// have to recording into our DB.
					String[] stringarray = line.split(";");
					if (stringarray[0].equalsIgnoreCase("datetime"))
					{

						// Continue counting from the previous loopcount.
						if (checkarray != null) {
							loopcount = Integer.parseInt(checkarray[1]);
						}
						loopcount++;
						// just ignore Header Line, but write Loop Count to
						// Checkfile.
						fwCheckfile.write("loopcount;" + loopcount + linebreak);

					} else if (checkarray == null || checkarray[1].equalsIgnoreCase("open")) {

						if (stringarray.length == 16) {

							success = storeStatisticEvent(stringarray[0],
									stringarray[1], stringarray[2],
									stringarray[3], stringarray[4],
									stringarray[5], stringarray[6],
									stringarray[7], stringarray[8],
									stringarray[9], stringarray[10],
									stringarray[11], stringarray[12],
									stringarray[13], stringarray[14],
									stringarray[15]);

							if (success) {

								// Record this line to resultfile.
								log
										.info("storeCacheFileConsideringResult()...succesfully stored entry: "
												+ line);
								fwCheckfile.write(linecount.toString()
										+ ";done" + linebreak);
								successcount++;
							} else {
								log
										.info("storeCacheFileConsideringResult()...ERROR storing entry: "
												+ line);
								// Record "open" to resultfile
								fwCheckfile.write(linecount.toString()
										+ ";open" + linebreak);

								opencount++;

								alldone = false;
							}
						} else {

							fwCheckfile.write(linecount.toString()
									+ ";skipped" + linebreak);
							alldone = false;
						}

					} else {
						// write result line to new Checkfile
						fwCheckfile.write(checkline + linebreak);
					}

				}
				catch (IOException e)
				{
					log.info("storeCacheFileConsideringResult()...ERROR processing entry: " + line);
					alldone = false;

					e.printStackTrace();
					fwCheckfile.write(linecount.toString() + ";open" + linebreak);
					opencount++;
				}
				linecount++;

			}
			log.info("storeCacheFileConsideringResult()...processed "
					+ String.valueOf(linecount - 1)
					+ " statistic entries in our " + loopcount + " loop.");
			log.info("storeCacheFileConsideringResult()...recorded "
					+ successcount + " entries successfully.");
			log.info("storeCacheFileConsideringResult()...still have to record "
					+ opencount + " entries.");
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
			}
		}
		return alldone;
	}

	public Boolean storeStatisticEvent(String datetime, String collectorid,
			String result, String resultcode, String lastnodecounttotal,
			String lastnodecountadd, String lastnodecountmodify,
			String lastnodecountdelete, String lastrelationcounttotal,
			String lastrelationcountadd, String lastrelationcountmodify,
			String lastrelationcountdelete, String startdatetime,
			String enddatetime, String runtime, String deletiondatetime)
			throws IOException {

		// the values go to the database as parameters
		Record record = new Record();
		record.addData(new Field("datetime"), datetime);
		record.addData(new Field("collectorid"), collectorid);
		record.addData(new Field("result"), result);
		record.addData(new Field("resultcode"), resultcode);
		record.addData(new Field("node_total_count"), lastnodecounttotal);
		record.addData(new Field("node_add_count"), lastnodecountadd);
		record.addData(new Field("node_modify_count"), lastnodecountmodify);
		record.addData(new Field("node_delete_count"), lastnodecountdelete);
		record.addData(new Field("relation_total_count"), lastrelationcounttotal);
		record.addData(new Field("relation_add_count"), lastrelationcountadd);
		record.addData(new Field("relation_modify_count"), lastrelationcountmodify);
		record.addData(new Field("relation_delete_count"), lastrelationcountdelete);
		record.addData(new Field("startdatetime"), startdatetime);
		record.addData(new Field("enddatetime"), enddatetime);
		record.addData(new Field("runtime"), runtime);
		record.addData(new Field("deletiondatetime"), deletiondatetime);

		// Always attempt the insert; the entry stays open only if it fails.
		float fPercentage = 100;
		// call static method
		Boolean simulate = getRandomBoolean(fPercentage);
		if (simulate)
		{
			DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
			update.addTable(new Table("collector_statistic"));

			log.debug("storeStatisticEvent()...sql: " + update.getAddRecordSQL(record));

			String success = update.addRecord(record);
			if (success != null) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 
	 * @param probability
	 *            0-100
	 * @return true with the given probability in percent
	 */
	static boolean getRandomBoolean(float probability) {
		// get a random number between 0-100, probability should be
		// between 0-100
		double randomValue = Math.random() * 100;

		return (randomValue <= probability);
	}

}
