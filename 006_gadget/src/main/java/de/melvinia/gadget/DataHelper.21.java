package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataHelper {

	/*
	 * DataHead approver rolerequests 
	 * Gruppenanträge durch Approver 
	 * Table See All View  - HeadApprover
	 * 
	 * show role requests filtered by person
	 * Filter by string request name
	 */	
	public static XML filterRoleRequestsByPerson(String globaluniqueid, String name, String description, String runtime, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();

		String where_filter = "";
		// runtime is written into the query, so only whole numbers are accepted
		if (runtime!=null && !runtime.isEmpty() && runtime.trim().matches("-?\\d+")) {
			// where_filter is always empty here, so this always starts with WHERE. The check
			// leaves room for more conditions.
			where_filter += (where_filter.equals("")?"WHERE ":" AND ");
			where_filter += "(runtimeduration <= "+ runtime.trim() +") \r\n";
		}
		
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND tolower(role.name) CONTAINS " + queryParameters.addParameter("name", name, "role") + "\r\n"
				+ "  AND tolower(role.description) CONTAINS " + queryParameters.addParameter("description", description, "role") + "\r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ where_filter
				+ "RETURN DISTINCT role.globaluniqueid as target_globaluniqueid,role.name as target_name,role.description as target_description,role.status as target_status,app.name as target_application, approvers, runtime, runtimeduration, rr.rolerequestid as rolerequestid \r\n"
				+ "ORDER BY runtimeduration DESC";
		
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters());
			return xml;
			
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts distinct roles with open add-approval requests for this approver, with no name,
	 * description or runtime filter. Returns null on failure.
	 */
	public static XML filterRoleRequestsByPersonCount(String globaluniqueid, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' \r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ "RETURN count(DISTINCT role) as rrcount";
		
		try {
			// The count query yields one row, so only the first child is returned.
			return Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}		
	}	
	
	/**
	 * Same query as filterRoleRequestsByPerson, but it returns only the count of distinct roles,
	 * from the first child of the result.
	 */
	public static XML filterRoleRequestsByPersonCount(String globaluniqueid, String name, String description, String runtime, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();

		String where_filter = "";
		// runtime is written into the query, so only whole numbers are accepted
		if (runtime!=null && !runtime.isEmpty() && runtime.trim().matches("-?\\d+")) {
			where_filter += (where_filter.equals("")?"WHERE ":" AND ");
			where_filter += "(runtimeduration <= "+ runtime.trim() +") \r\n";
		}
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND tolower(role.name) CONTAINS " + queryParameters.addParameter("name", name, "role") + "\r\n"
				+ "  AND tolower(role.description) CONTAINS " + queryParameters.addParameter("description", description, "role") + "\r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ where_filter
				+ "RETURN count(DISTINCT role) as rrcountfilter";

		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}		
	}		
	
	
	
	
	/**
	 * Summarises, for one person, the role requests still waiting for this approver's add
	 * approval. Returns null if the query fails.
	 */
	public static XML getRoleRequestDetailsByPerson(String approverglobaluniqueid, String globaluniqueid) {
		

		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "MATCH (n:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[r_mine:IS_APPROVER]-(approver:Person{globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})\r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ "WITH n, \r\n"
				+ "     count(rr) AS totalrr,\r\n"
				+ "     count(CASE WHEN runtimeduration >= 7 THEN 1 END) AS criticalrr,\r\n"
				+ "     count(CASE WHEN runtimeduration < 7 AND runtimeduration >= 1 THEN 1 END) AS upcomingrr,\r\n"
				+ "     min(runtimeduration) AS oldestruntimeduration,\r\n"
				+ "     collect(DISTINCT approvers) AS allApprovers \r\n"
				+ "RETURN DISTINCT n.globaluniqueid as globaluniqueid, oldestruntimeduration, totalrr, criticalrr, upcomingrr, apoc.coll.toSet(apoc.coll.flatten(allApprovers)) AS approver \r\n"
				+ "ORDER BY oldestruntimeduration DESC";
				
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																		"objects",
																		"object",
																		queryParameters.getQueryParameters());
			return xml;	

			
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Marks each listed role request as approved by approverid. Returns true only when every query
	 * ran without a GraphException.
	 */
	public static boolean markMultiRequestApproved(GadgetLogger log, 
			String[] rolerequestids, String approverid, String approvername, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype ) {
		
		log.debug("markMultiRequestApproved...[Datahelper]...running");
		log.info("markMultiRequestApproved...[approverid]: " + approverid);
		log.info("markMultiRequestApproved...[approvername]: " + approvername);
		
		// Each id is handled in its own query. On the first failure the method returns false, and
		// ids already handled stay marked. An empty array runs no query and returns true.
		for (String rolerequestid : rolerequestids) {
		
			// A new timestamp is taken for each request, so marks within one call can differ by
			// seconds.
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			log.info("markMultiRequestApproved...[timeStamp]: " + timeStamp);
			
	        QueryParameters queryParameters = new QueryParameters();
			
	        String statement = "MATCH (approver:Person {globaluniqueid: " + queryParameters.addParameter("approverid", approverid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest {rolerequestid: " + queryParameters.addParameter("rolerequestid", rolerequestid, "rr") + "})<-[:HAS_ROLEREQUEST]-(role:Role)\r\n"
	        		+ "OPTIONAL MATCH (rr)<-[r_other:IS_APPROVER]-(secondapprover:Person)\r\n"
	        		+ "WHERE approver <> secondapprover\r\n"
	        		+ "WITH rr, r_mine, r_other,\r\n"
	        		+ "     role.add_approval_mode       AS mode,\r\n"
	        		+ "     coalesce(r_other.status, '') AS otherStatus\r\n"
	        		+ "SET r_mine.status = 'approved'\r\n"
	        		+ "WITH rr, mode, otherStatus\r\n"
	        		+ "WHERE mode <> 'twooftwo' OR otherStatus = 'approved'\r\n"
	        		+ " SET   rr.taskaction = 'approved', \r\n"
	        		+ "  rr.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatoruniqueid = " + queryParameters.addParameter("approverid", approverid, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatorname = " + queryParameters.addParameter("approvername", approvername, "rr") + ", \r\n"
	        		+ "  rr.marktimestamp = " + queryParameters.addParameter("timeStamp", timeStamp, "rr");
	        
			try {
				Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
				
			} catch (GraphException e) {
				log.error("markRequest...[ERROR]: " + e);
				e.printStackTrace();
				
				return false;
			}
		} 
		
		return true;
	}	
}
