package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.List;

public class DataHelper {

	public static XML filterApproverTasks(GadgetLogger log, String approverglobaluniqueid, String name, String department, String type, String status, String runtime, String sortfield, String sortdirection, int pagesize, int page, String showall) {
		log.debug("filterApproverTasks...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		
		String sortstring = "";
		
		// only a plain sort direction and a plain field name may go into the ORDER BY clause
		String direction = "DESC".equalsIgnoreCase(sortdirection) ? "DESC" : ("ASC".equalsIgnoreCase(sortdirection) ? "ASC" : "");
		
		// Sorting by name uses lowercase "surname, givenname", so "Zoe Adams" sorts as "adams,
		// zoe" ahead of "bob baker".
		if (sortfield != null && sortfield.equals("name")) {
			sortstring = "toLower(person.surname + ', ' + person.givenname) " + direction;
		}else if(sortfield != null && !sortfield.isEmpty() && !sortfield.equals("standard")){
			// Department sorting joins the five orgunit levels with " -> " and strips the " ->
			// null" pieces left by missing levels, so a person with only o1 and o2 sorts as "A ->
			// B".
			if(sortfield.equalsIgnoreCase("department"))
				sortstring = "replace(apoc.text.join([o1.name, o2.name, o3.name, o4.name, o5.name],\" -> \"), \" -> null\", \"\")"+ direction;
			else if(sortfield.matches("[A-Za-z0-9_.]+"))
				sortstring = sortfield +" "+direction;
			else
				sortstring = "oldestruntimeduration DESC";
		}else {
			sortstring = "oldestruntimeduration DESC";
		}
		
		String whereStatement = "";
		if(name != null && !name.isEmpty()){
			// The first active filter opens the WHERE and every later one is joined with AND, so
			// the order of these blocks does not change the meaning except for the department
			// clause noted below.
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "tolower(person.givenname + ' ' + person.surname) CONTAINS " + queryParameters.addParameter("name", name, "person");
		}
		if(department != null && !department.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			// The organisation-unit and company tests are joined with OR inside this one clause,
			// but they are not wrapped in an outer parenthesis. If another filter follows with
			// AND, AND binds more tightly and attaches only to the last company test.
			whereStatement += "( " +
					"o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", department, "o1") + " ) or " +
	                "( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", department, "o2") + " ) or " +
	                "( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", department, "o3") + " ) or " +
	                "( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", department, "o4") + " ) or " +
	                "( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", department, "o5") + " ) or " +
	                "( c.namelow CONTAINS " + queryParameters.addParameter("companynamelow", department, "c") + " ) ";
		}
		if(type != null && !type.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.type = " + queryParameters.addParameter("type", type, "person") + " \r\n";
		}
		if(status != null && !status.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.status = " + queryParameters.addParameter("status", status, "person") + " \r\n";
		}
		if(runtime != null && !runtime.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			
			
			// "critical" means seven or more days open and "upcoming" means exactly one day; any
			// other value is read as a maximum day count, converted by toInteger in the query.
			if(runtime.equals("critical"))
				whereStatement += " (runtimeduration >= 7) \r\n";
			else if(runtime.equals("upcoming"))
				whereStatement += " (runtimeduration = 1) \r\n";
			else
				whereStatement += " (runtimeduration <= toInteger(" + queryParameters.addParameter("runtime", runtime, "rr") + ")) \r\n";
		}
		
		try {
			
			// The first ORDER BY sorts each person's requests by age, oldest first, before the
			// collect, so head(sortedRequests) is the oldest request and its age becomes
			// oldestruntimeduration.
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"optional match(rr)<-[:HAS_ROLEREQUEST]-(role:Role)\r\n"+
					"WITH rr, person, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration, collect(DISTINCT role.name) AS rolenames\r\n" + 
					"optional match(person)-[:EMPLOYED_BY]->(c:Company)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"WITH rr, person, rolenames, runtime, runtimeduration, c, o1, o2, o3, o4, o5\r\n"+
					whereStatement + 
					"\r\nORDER BY person, runtimeduration DESC\r\n" +
			"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     collect( DISTINCT {\r\n" + 
					"         runtime: runtime,\r\n" + 
					"         runtimeduration: runtimeduration,\r\n" + 
					"         rr: rr,\r\n" + 
					"         roles: rolenames\r\n" + 
					"     }) AS sortedRequests\r\n" + 
					"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     head(sortedRequests) AS nextRequest,\r\n" + 
					"     size(sortedRequests) AS totalrrcount,\r\n" + 
					"     sortedRequests\r\n" + 
					"UNWIND sortedRequests AS r\r\n" + 
					"UNWIND r.roles AS roleName\r\n" + 
					"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     nextRequest,\r\n" + 
					"     totalrrcount,\r\n" + 
					"     collect(DISTINCT roleName) AS rolename\r\n" + 
					"RETURN DISTINCT\r\n" + 
					"     person.globaluniqueid AS globaluniqueid,\r\n" + 
					"     person.surname AS surname,\r\n" + 
					"     person.givenname AS givenname,\r\n" + 
					"     person.type AS type,\r\n" + 
					"     person.status AS status,\r\n" + 
					"     rolename,\r\n" +
					"     c.name as company, \r\n" + 
					"     o1.name as department1, \r\n" + 
					"     o2.name as department2, \r\n" + 
					"     o3.name as department3, \r\n" + 
					"     o4.name as department4, \r\n" + 
					"     o5.name as department5, \r\n" + 
					"     nextRequest.runtime AS oldestruntime,\r\n" + 
					"     nextRequest.runtimeduration AS oldestruntimeduration,\r\n" + 
					"     totalrrcount\r\n" + 
					"ORDER BY "+sortstring;
			
			// Unless showall is "true" in any case, the LIMIT 10 is appended after the final ORDER
			// BY, so only the first ten sorted rows come back.
			if(showall == null || !showall.equalsIgnoreCase("true"))
				statementfilter = statementfilter + " limit 10";
					
			log.debug("filterApproverTasks...[statement]: " + statementfilter);
			
			// Page 0 runs the query with bound parameters; any other page passes the statement
			// with parameters inlined to Paging, which then applies pagesize and page.
			if(page == 0)
				return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletasks", "roletask", queryParameters.getQueryParameters());  
			else {
				Paging paging = new Paging(Roles.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "roletasks", "roletask", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}  
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasks...[ERROR]: " + e);
		}
		
		// Null comes back when the query throws, including a failure while paging.
		return null;
	}
	
	/**
	 * This counts distinct persons who have at least one request still waiting for this approver's
	 * approval, with no filters applied.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid) {
		log.debug("filterApproverTasksCount...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		
		try {
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"RETURN count(DISTINCT person) AS taskcount";
					
			log.debug("filterApproverTasksCount...[statement]: " + statementfilter);
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();  

		}
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasksCount...[ERROR]: " + e);
		}
		
		
		return null;
	}
	
	/**
	 * The department, type and status filters are passed as empty strings, which turns them off.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid, String name, String runtime) {
		return filterApproverTasksCount(log, approverglobaluniqueid, name, "", "", "", runtime);
	}
	
	/**
	 * The filters are built the same way as in filterApproverTasks, so a list and its count agree
	 * only while the two WHERE builders stay the same.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid, String name, String department, String type, String status, String runtime) {
		log.debug("filterApproverTasksCount...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		String whereStatement = "";
		if(name != null && !name.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "tolower(person.givenname + ' ' + person.surname) CONTAINS " + queryParameters.addParameter("name", name, "person");
		}
		if(department != null && !department.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "( " +
					"o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", department, "o1") + " ) or " +
	                "( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", department, "o2") + " ) or " +
	                "( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", department, "o3") + " ) or " +
	                "( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", department, "o4") + " ) or " +
	                "( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", department, "o5") + " ) or " +
	                "( c.namelow CONTAINS " + queryParameters.addParameter("companynamelow", department, "c") + " ) ";
		}
		if(type != null && !type.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.type = " + queryParameters.addParameter("type", type, "person") + " \r\n";
		}
		if(status != null && !status.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.status = " + queryParameters.addParameter("status", status, "person") + " \r\n";
		}
		if(runtime != null && !runtime.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			
			
			if(runtime.equals("critical"))
				whereStatement += " (runtimeduration >= 7) \r\n";
			else if(runtime.equals("upcoming"))
				whereStatement += " (runtimeduration = 1) \r\n";
			else
				whereStatement += " (runtimeduration <= toInteger(" + queryParameters.addParameter("runtime", runtime, "rr") + ")) \r\n";
		}
		
		try {
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"WITH rr, person, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n" +
					"optional match(person)-[:EMPLOYED_BY]->(c:Company)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"WITH rr, person, runtime, runtimeduration, c, o1, o2, o3, o4, o5\r\n"+
					whereStatement + "\r\n"+
					"RETURN count(DISTINCT person) AS taskcountfilter";
			
			log.debug("filterApproverTasksCount...[statement]: " + statementfilter);
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();  

		}
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasksCount...[ERROR]: " + e);
		}
		
		
		return null;
	}
	
	/**
	 * The role-name, application-name and runtime filters apply to the open requests between one
	 * approver and one person. Rows are ordered with the oldest request first.
	 */
	public static XML filterTasksForPerson(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid, String name, String rolemodelname, String runtime) {
		QueryParameters queryParameters = new QueryParameters();
		String where_filter = "";
		if(name != null && !name.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(tolower(r.name) CONTAINS "+queryParameters.addParameter("name", name, "r")+") \r\n";
		}
		if(rolemodelname != null && !rolemodelname.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(tolower(rm.name) CONTAINS "+queryParameters.addParameter("rolemodelname", rolemodelname, "rm")+") \r\n";
		}
		if(runtime != null && !runtime.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(runtimeduration <= toInteger("+queryParameters.addParameter("runtime", runtime, "rr")+")) \r\n";
		}
		
		
		// Both globaluniqueid parameters share the name "globaluniqueid" and differ only by the
		// third argument, so QueryParameters has to tell them apart by it.
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"MATCH(rr)<-[:HAS_ROLEREQUEST]-(r:Role)<-[:OWNS_ROLE]-(rm:Application) \r\n"+
						"WITH rr, r, rm, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration \r\n"+
						where_filter +
						"RETURN DISTINCT r.globaluniqueid as roleid, r.name as rolename, r.description as description, rm.name as rolemodelname, rm.systemid as rolemodelid, runtime, runtimeduration, rr.rolerequestid as rolerequestid \r\n"+
						"ORDER BY runtimeduration DESC";
		
		// The log shows the statement with its values inlined.
		log.debug("filterTasksForPerson()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletasks", "roletask", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		// Returns null when the query throws.
		return xml;
	}
	
	/**
	 * This counts distinct open role requests for the pair, not roles or persons.
	 */
	public static XML filterTasksForPersonCount(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"RETURN DISTINCT count(DISTINCT rr) as taskcount";
		log.debug("filterTasksForPersonCount()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * It uses the same filters as filterTasksForPerson and counts distinct requests that pass
	 * them.
	 */
	public static XML filterTasksForPersonCount(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid, String name, String rolemodelname, String runtime) {
		QueryParameters queryParameters = new QueryParameters();
		String where_filter = "";
		if(name != null && !name.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE ":" AND ";
			where_filter += "(tolower(r.name) CONTAINS "+queryParameters.addParameter("name", name, "r")+") \r\n";
		}
		if(rolemodelname != null && !rolemodelname.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE ":" AND ";
			where_filter += "(tolower(rm.name) CONTAINS "+queryParameters.addParameter("rolemodelname", rolemodelname, "rm")+") \r\n";
		}
		if(runtime != null && !runtime.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(runtimeduration <= toInteger("+queryParameters.addParameter("runtime", runtime, "rr")+")) \r\n";
		}
		
		
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"MATCH(rr)<-[:HAS_ROLEREQUEST]-(r:Role)<-[:OWNS_ROLE]-(rm:Application) \r\n"+
						"WITH rr, r, rm, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration \r\n"+
						where_filter +
						"RETURN DISTINCT count(DISTINCT rr) as taskcountfilter";
		log.debug("filterTasksForPersonCount()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * The ids are written straight into a Cypher list literal, not passed as parameters. A null id
	 * becomes the text "null".
	 */
	public static XML getOpenRoleTasksByPerson(String approverglobaluniqueid, String[] objectids) {
		QueryParameters queryParameters = new QueryParameters();
		String objectsarray = "[";
		
		Boolean first = true;
		for(String id : objectids) {
			// escape the id so it stays inside its quoted Cypher string literal
			String escapedId = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if(first) {
				objectsarray += "'" + escapedId + "'";
				first = false;
			}else {
				objectsarray += ",'" + escapedId + "'";
			}
		}
		// An empty array gives "[]", so no person matches and the result has no objects.
		objectsarray += "]";
		
		// Without an approver id, any approver counts, and the OPTIONAL MATCH keeps requests that
		// have no approver at all. With an id, only that approver's requests remain.
		String approverFilter = "OPTIONAL MATCH (approver:Person)-[r_mine:IS_APPROVER]->(rr)\r\n";
		
		if(approverglobaluniqueid != null && !approverglobaluniqueid.isEmpty())
			approverFilter = "MATCH (approver:Person{globaluniqueid: "+queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver")+"})-[r_mine:IS_APPROVER]->(rr)\r\n";

		
		// Seven or more days is counted as critical and one to six as upcoming. A request created
		// today, at zero days, is in neither count.
		String statement = "MATCH (n:Person)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)\r\n" +
							"WHERE n.globaluniqueid IN " + objectsarray + " AND rr.requirements_not_fulfilled CONTAINS 'add_approval'\r\n" +
							approverFilter +
							"WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						   "WITH n, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n" +
						   "WITH n, \r\n" +
		                   "     count(rr) AS totalrr,\r\n" +
		                   "     count(CASE WHEN runtimeduration >= 7 THEN 1 END) AS criticalrr,\r\n" +
		                   "     count(CASE WHEN runtimeduration < 7 AND runtimeduration >= 1 THEN 1 END) AS upcomingrr,\r\n" +
		                   "     min(runtimeduration) AS oldestruntimeduration,\r\n" +
		                   "     collect(DISTINCT approvers) AS allApprovers \r\n" +
		                   "RETURN DISTINCT n.globaluniqueid as globaluniqueid, oldestruntimeduration, totalrr, criticalrr, upcomingrr, apoc.coll.toSet(apoc.coll.flatten(allApprovers)) AS approver \r\n" +
		                   "ORDER BY oldestruntimeduration DESC";
		        
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
			// All returned ids are joined into one comma-separated string, for example "a,b,c",
			// and added as an allobjectids node. It stays empty when nothing matched.
			List<XML> globaluniqueids = xml.findNodesByXPath("//globaluniqueid");
			String allobjectids = "";
			for(XML p : globaluniqueids) {
				if(allobjectids.isBlank())
					allobjectids = p.getText();
				else
					allobjectids = allobjectids +","+p.getText();
			}
			xml.appendNode("allobjectids", allobjectids);
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
