/*
 * Wraps one cron4j Scheduler and keeps each Collector's stored status, state and scheduler id in
 * step with the tasks registered in it. The constructor loads the engine's collectors through
 * CollectorManager.getCollectors and registers again those whose status is "scheduled" and whose
 * schedule is not empty. schedule, deschedule, launch and resume then act on single collectors,
 * and the Collector instances themselves are handed to cron4j. The id returned by cron4j when a
 * task is scheduled is stored on the collector, so deschedule can later remove that exact entry.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class CollectorScheduler {

	private static Logger log = LogManager.getLogger(Gadget.NAME);

	/**
	 * All registrations go through this one cron4j instance, so a scheduler id stored on a
	 * collector only means something to this object.
	 */
	Scheduler scheduler = new Scheduler();

	public CollectorScheduler(String engineid) {
		XML xmlCollectors = CollectorManager.getCollectors(engineid);
		// A failure for one collector is printed and the loop continues with the next row.
		Iterator<Element> nodes = xmlCollectors.getChildren();
		while (nodes.hasNext()) {
			XML xmlNode = new XML(nodes.next());
			String collectorid = xmlNode.getValue("collectorid");
			try {
				Collector thiscollector = new Collector(engineid, collectorid);
				// A new Scheduler starts empty, so collectors stored as "scheduled" are registered
				// again here; any other status only resets the state to open.
				if (thiscollector.getStatus().equalsIgnoreCase("scheduled")) {
					if ((thiscollector.getSchedule() != null)
							&& (!thiscollector.getSchedule().equalsIgnoreCase(""))
							&& (thiscollector.getSchedule().length() != 0)) {
						//
						// Puts a task in the scheduler. The task is a class
						// instance which implements the
						// java.lang.Runnable interface.
						//
						log.info("startup()...Starting Thread for Collector '"
								+ thiscollector.getCollectorName() + "' with schedule "
								+ thiscollector.getSchedule());
						String schedulerid = scheduler.schedule(thiscollector.getSchedule(),
								thiscollector);
						// The new id replaces any id kept from an earlier run; deschedule needs it
						// to remove the task.
						thiscollector.setSchedulerid(schedulerid);
						thiscollector.setCollectorState_SCHEDULED();
					}
				} else {
					log.info("startup()...Skipping Collector '"
							+ thiscollector.getCollectorName() + "', cause it is "
							+ thiscollector.getStatus().toUpperCase() + ".");
					thiscollector.setCollectorState("open");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		log.info("startup()...Finished starting Threads.");
	}

	/**
	 * Returns true only when a task was registered; disabled and notconfigured collectors are only
	 * reset to state open.
	 */
	public Boolean schedule(String engineid, String collectorid) {
		Boolean success = false;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);

			// if state is DISABLED then we do not handle this Collector anymore
			if (thiscollector.getStatus().equalsIgnoreCase("disabled")
					|| thiscollector.getStatus().equalsIgnoreCase("notconfigured")) {
				log.info("schedule()...Skipping Collector '"
						+ thiscollector.getCollectorName() + "', cause it is "
						+ thiscollector.getStatus().toUpperCase() + ".");
				thiscollector.setCollectorState("open");
			} else {
				// An already scheduled collector or an empty or null schedule leaves the collector
				// untouched and returns false.
				if (!thiscollector.getStatus().equalsIgnoreCase("scheduled")
						&& (thiscollector.getSchedule() != null)
						&& (!thiscollector.getSchedule().equalsIgnoreCase(""))
						&& (thiscollector.getSchedule().length() != 0)) {
					//
					// Puts a task in the scheduler. The task is a class
					// instance which implements the
					// java.lang.Runnable interface.
					//
					log.info("schedule()...Starting Thread for Collector '"
							+ thiscollector.getCollectorName() + "' with schedule "
							+ thiscollector.getSchedule());
					String schedulerid = scheduler.schedule(thiscollector.getSchedule(),
							thiscollector);
					thiscollector.setSchedulerid(schedulerid);
					thiscollector.setCollectorState_SCHEDULED();
					// The status is set last, so the next schedule call sees "scheduled" and does
					// not register a second task.
					thiscollector.setStatus("scheduled");
					success = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true only for a collector that is scheduled and has a non-empty scheduler id. In
	 * that case the cron4j entry is removed and the scheduler id and next start time are cleared,
	 * leaving the status notscheduled.
	 */
	public Boolean deschedule(String engineid, String collectorid) {
		Boolean success = false;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			if (thiscollector.getStatus().equalsIgnoreCase("scheduled")) {
				if ((thiscollector.getSchedulerid() != null)
						&& (!thiscollector.getSchedulerid().equalsIgnoreCase(""))) {
					log.info("deschedule()...Stopping Thread for Collector '"
							+ thiscollector.getCollectorName());
					scheduler.deschedule(thiscollector.getSchedulerid());
					thiscollector.setCollectorState("open");
					thiscollector.setSchedulerid("");
					thiscollector.setNextstarttime("");
					thiscollector.setStatus("notscheduled");
					success = true;
				}
			} else {
				log.info("deschedule()...Skipping Collector '"
						+ thiscollector.getCollectorName() + "', cause it is "
						+ thiscollector.getStatus().toUpperCase() + ".");
				thiscollector.setCollectorState("open");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Loads the collector by id and has cron4j run it once right away, apart from its schedule.
	 */
	public Boolean launch(String engineid, String collectorid) {
		Boolean success = false;
		try {
			Collector thiscollector = new Collector(engineid, collectorid);
			log.info("launch()...Starting Task for Collector '"
					+ thiscollector.getCollectorName());
			scheduler.launch(thiscollector);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Runs the caller's instance as it is, so settings applied to it before the call stay with the
	 * launched task.
	 */
	public Boolean launch(String engineid, Collector thiscollector) {
		Boolean success = false;
		try {
			log.info("launch()...Starting Task for Collector '"
					+ thiscollector.getCollectorName());
			scheduler.launch(thiscollector);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public boolean pause(TaskExecutor taskexecutor, Integer time) {
		taskexecutor.pause();
		return true;
	}

	public boolean resume(TaskExecutor taskexecutor) {
		taskexecutor.resume();
		return true;
	}

	/**
	 * Looks through the tasks cron4j is executing now and resumes each one whose guid matches,
	 * ignoring case, and that is paused; a task that is not running at that moment is not found.
	 */
	public boolean resume(String taskexecutorid) {
		TaskExecutor[] taskexecutors = scheduler.getExecutingTasks();

		for (int i = 0; i < taskexecutors.length; i++) {

			TaskExecutor thistaskexecutor = taskexecutors[i];
			if (thistaskexecutor.getGuid().equalsIgnoreCase(taskexecutorid)
					&& thistaskexecutor.isPaused()) {
				log.info("resume()... found taskexecutor with id: "
						+ thistaskexecutor.getGuid() + " is status PAUSED. We resume it now!");
				thistaskexecutor.resume();
			}

		}
		return true;

	}

}
