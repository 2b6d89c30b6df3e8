/*
 * Scheduled cron4j task that cleans up and re-evaluates every RoleRequest node, but only while
 * event handling is switched on. execute reads a combined enabled flag from the graph and only
 * then runs updateRoleRequests. That method first deletes assignment requests that lack a Role or
 * a Person/Identity link, then those past add_effective_until. Finally it passes every remaining
 * RoleRequest to RoleRequestConsumerTask.updateRoleRequests, in the same priority order the Kafka
 * consumer uses.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.driver.Record;

public class RoleRequestMaintenanceTask extends Task {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	private DACSession dacsession = null;
	private String schedulerid = null;

	public String getSchedulerid() {
		return schedulerid;
	}

	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}

	public RoleRequestMaintenanceTask(DACSession dacsession) throws Exception {
		this.dacsession = dacsession;

		init();

	}

	private void init() {

    }

	@Override
	public void execute(TaskExecutionContext taskexecutioncontext)
			throws RuntimeException {
    	
    	// The flag is true only when stream 992 and both the extension and event-handling flags of
    	// the system database are true. It is read as a string and compared with "true" ignoring
    	// case.
    	String statement = "MATCH (s:Stream{streamid: '992'}) " +
				"MATCH (d:SystemDatabase) " +
				"RETURN (toBoolean(s.enabled) AND toBoolean(d.extensionenabled) AND toBoolean(d.eventhandlingenabled)) AS enabled";
			
		try {
			String enabled = dacsession.dacconnection().dacsystemdb().db().getString(statement, "enabled");
			if (enabled.equalsIgnoreCase("true")) {
				updateRoleRequests();
			}
		} catch (GraphException e) {
			log.error("RoleRequestMaintenanceTask()...error while checking database state: {}", e.getMessage());
		}
		
			
	}

	
	private void updateRoleRequests() {
		
		Graph database = dacsession.dacconnection().dacsystemdb().db();
		
		// Matches assignment requests missing either link: no incoming HAS_ROLEREQUEST from a
		// Role, or none from a Person or Identity.
		String statementDeleteOrphan = "MATCH (rr:RoleRequest{type:'assignment'}) "
				+ "WHERE NOT (rr)<-[:HAS_ROLEREQUEST]-(:Role) "
				+ "OR NOT (:Person|Identity)-[:HAS_ROLEREQUEST]->(rr) "
				+ "WITH rr, count(rr) AS deletedCount "
				+ "DETACH DELETE rr "
				+ "RETURN deletedCount";
		// Each of the three steps has its own try, so a failed delete does not stop the steps
		// after it.
		try {
			log.debug("RoleRequestMaintenanceTask()...remove RoleRequests without assigned Roles or Person/Identity, execute statement {}", statementDeleteOrphan);
			String deletedCount = database.getString(statementDeleteOrphan, "deletedCount");
			log.info("RoleRequestMaintenanceTask()...removed {} orphan RoleRequest(s)", deletedCount);
		} catch (GraphException e) {
			log.error("RoleRequestMaintenanceTask()...error while trying to remove RoleRequests without assigned Roles or Person/Identity: {}", e.getMessage());
		}
		
		// Runs before the fetch below, so expired requests are not re-evaluated. Requests without
		// add_effective_until are not matched, because a comparison with null is not true.
		String statementDeleteExpired = "MATCH (rr:RoleRequest{type:'assignment'}) "
				+ "WHERE rr.add_effective_until < date() "
				+ "WITH rr, count(rr) AS deletedCount "
				+ "DETACH DELETE rr "
				+ "RETURN deletedCount";
		try {
			log.debug("RoleRequestMaintenanceTask()...delete expired RoleRequests, execute statement {}", statementDeleteExpired);
			String deletedCount = database.getString(statementDeleteExpired, "deletedCount");
			log.info("RoleRequestMaintenanceTask()...removed {} expired RoleRequest(s)", deletedCount);
		} catch (GraphException e) {
			log.error("RoleRequestMaintenanceTask()...error while trying to remove RoleRequests with add_effective_until in the past: {}", e.getMessage());
		}
		
		// Fetches every RoleRequest, not only assignments, sorted like the consumer query so that
		// grants early in the list reach the later requirement checks.
		String statementGetRoleRequests = "MATCH (rr:RoleRequest) " +
			"RETURN rr AS roleRequest " +
			"ORDER BY "
			+ "  CASE WHEN toLower(rr.action) = 'delete' THEN 0 ELSE 1 END, "
			+ "  CASE WHEN rr.requirements THEN 1 ELSE 0 END, "
			+ "  CASE "
			+ "    WHEN rr.requirements_not_fulfilled IS NULL THEN 0 "
			+ "    WHEN toLower(rr.requirements_not_fulfilled) CONTAINS 'add_incompatible_roles' "
			+ "      OR toLower(rr.requirements_not_fulfilled) CONTAINS 'add_mandatory_roles' "
			+ "      OR toLower(rr.requirements_not_fulfilled) CONTAINS 'add_assignments_max' "
			+ "    THEN 1 "
			+ "    ELSE 0 "
			+ "  END, "
			+ "  rr.roleglobaluniqueid, "
			+ "  rr.rolerequestid";
		
		List <Record> roleRequests;
		try {
			log.debug("RoleRequestMaintenanceTask()...get RoleRequests, execute statement {}", statementGetRoleRequests);
			roleRequests = database.execute(statementGetRoleRequests);
			RoleRequestConsumerTask.updateRoleRequests(roleRequests, dacsession);
		} catch (GraphException e) {
			log.error("RoleRequestMaintenanceTask()...error while trying to re-evaluate RoleRequest: {}", e.getMessage());
		}
	}
	
}
