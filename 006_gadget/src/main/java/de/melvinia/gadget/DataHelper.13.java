package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

/**
 * Builds Neo4j queries for the person and permission matrix views and runs them against
 * the database, returning the result as XML.
 */
public class DataHelper {
	/**
	 * Builds and runs a matrix query: for the direct reports of one manager, lists each permission
	 * held through accounts, with how many of those persons hold it. Text filters are skipped when
	 * empty, and the three flag filters act only on "true" or "false", ignoring case. Returns null
	 * when the database call throws a GraphException.
	 */
	public static XML filterPermissionsForPersonManagerMatrixView(GadgetLogger log, String managerglobaluniqueid, String rolemodelid,
			String surname, String givenname, 
			String hasexcessivepermissions, String hasmissingpermissions, String hasroles,
			String type, String status, String systemids) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";
		// The first four filters compare with equals, so surname, givenname, type and status must
		// not be null. Only systemids is checked for null later.
		if(!(surname.equals("") && givenname.equals("") && type.equals("") && status.equals(""))) {
			// The first flag decides whether the next condition opens the WHERE clause or is
			// joined with AND. Each branch must clear it, or a second WHERE would be emitted.
			boolean first = true;
			if(!surname.equals("")) {
				first = false;
				statement = statement + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
			}
			if(!(givenname.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement +" AND ";	
				}				
				statement = statement + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
				first = false;
			}
			if(!(type.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";	
				}			
				statement = statement + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";
				first = false;
			}
			if(!(status.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";	
				}						
				// "other" matches any person whose status is none of the six listed values, with
				// no parameter bound. Any other value is compared for equality.
				if(status.equalsIgnoreCase("other")) {
					// Any status outside the known set
					statement = statement + "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				}
				else {
					// Unlike the other filters, this adds no line break, so the next text written
					// must start with its own separator.
					statement = statement + "p.status = "+queryParameters.addParameter("status", status, "p");
				}
				first = false;
			}			
		}
		// The rolemodelid is bound under the same name "systemid" in every step, so all the role
		// steps filter on one application. Each WITH keeps p and the counts already made, so one
		// aggregation does not multiply the rows of the next.
		statement = statement + "WITH p\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, count(r) AS directrolecount\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, directrolecount, count(rr) AS rolerequestcount\r\n"+
								"OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"+
								"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"+
								"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"+
								"WITH \r\n"+
								"  p,\r\n"+
								"  directrolecount,\r\n"+
								"  rolerequestcount, \r\n"+
								" responsiblecount, \r\n"+
								"   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n"+
								"  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n"+
								"";
		// This WHERE follows the final WITH, so it filters on the counts just computed. Values
		// other than "true" or "false" add no condition, but they still enter this block.
		if(!(hasroles.equals("") && hasexcessivepermissions.equals("") && hasmissingpermissions.equals(""))) {
			boolean first = true;
			if(hasroles.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount > 0 \r\n";
				first = false;
			}
			else if(hasroles.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount = 0 \r\n";
				first = false;
			}
			if(hasexcessivepermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasexcessivepermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount = 0 \r\n";
				first = false;
			}
			if(hasmissingpermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasmissingpermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount = 0 \r\n";
				first = false;
			}
		}
		// A person with no account permission in a matching application drops out here, because
		// this is a plain MATCH, not an OPTIONAL one.
		statement = statement + "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"+
					"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"+
					"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"+
					"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"+
					"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"+
					"MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n"+ 
					"";
		// The split keeps blank entries between commas, and each one becomes its own systemid
		// parameter. For example, "A,B" gives WHERE ( a.systemid = $systemid0 or a.systemid =
		// $systemid1 ).
		if(!(systemids == null || systemids.equals(""))) {
			String[] systemidarr = systemids.split(",");
			for(int i=0; i<systemidarr.length;i++) {
				log.info("filterPermissionsForPersonManagerMatrixView... Datahelper()... i: "+i+" "+systemidarr[i]);
				if (i == 0) {
					statement = statement +" WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a")+"";
				}
				else {
					statement = statement +" or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a")+"";
				}
			}
			// The parenthesis must close only when it was opened above, so the OR list stays
			// grouped.
			statement = statement +") ";
		}
		// count(p) counts persons per permission row, and the rows are sorted by system, then by
		// the most widely held permission.
		statement = statement +"return \r\ndistinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(p) as count order by systemname, count desc, rightsname";
		try {
			// This logs the statement with its parameters filled in, for debugging only. The
			// database receives the placeholders and the parameter map.
			log.debug("filterPermissionsForPersonManagerMatrixView... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rights", "right", queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Builds one permission column for a person list. For every person in the company, it reports
	 * whether the person holds permission rid, has open add or remove tasks for it, and which
	 * roles of the rolemodelid application grant it. Returns null when the database call throws a
	 * GraphException.
	 */
	public static XML getPermissionColumnForPersonListByGlobaluniqueid(GadgetLogger log, String rolemodelid, String rid, String company, String level1, String level2, String level3, String usertype, String active, String pids, String switcher) {
	    String[] pidarr = null;
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... running");
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... rid: "+rid);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... company: "+company);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level1: "+level1);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level2: "+level2);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level3: "+level3);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... usertype: "+usertype);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... active: "+active);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... switcher: "+switcher);
		
		QueryParameters queryParameters = new QueryParameters();
		// company is bound without a null check, so this condition is always added. Every optional
		// filter after it can therefore start with AND.
		String statement = "match(p:Person) \r\nWHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+queryParameters.addParameter("uniqueid", company, "c")+"})\r\n";

		// "NOTRELEVANT" is excluded here and handled below, where it means the person has no unit
		// at that level.
		if(!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n";
		}
		
		if(!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n";
		}
		
		if(!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n";
		}
		
		// For "NOTRELEVANT", this selects persons whose orgunit id at that level is null or empty,
		// instead of matching an assigned unit.
		if(!(level1 == null)) {
			if(level1.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n";
			}
		}
		if(!(level2 == null)) {
			if(level2.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n";
			}
		}
		if(!(level3 == null)) {
			if(level3.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n";
			}
		}

		
		if(!(usertype == null || usertype.equals(""))) {
			statement = statement + " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n";
		}
		if(!(active == null || active.equals(""))) {
			statement = statement + " AND p.status = "+queryParameters.addParameter("status", active, "p")+" \r\n";
		}
		// Several names are bound more than once: uniqueid2 and uniqueid3 are reused here with rid
		// after holding the level values, and rolemodelid2 appears twice. How addParameter treats
		// a repeated name decides what the earlier filters compare against.
		statement = statement + "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"+
								"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"+
								"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"+
								"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"+
								"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"+
								"OPTIONAL MATCH(so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid3", rid, "s")+"})<-[:OWNS_SECURITYOBJECT]-(sys) with o1, o2, o3, p, count(p2) as personmanagercount, co, so, sys \r\n"+
								"OPTIONAL MATCH(addr:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid11", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'add'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, count(addr) as toaddcount \r\n"+
								"OPTIONAL MATCH(delr:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid12", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'remove'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, count(delr) as todeletecount \r\n"+
								"OPTIONAL MATCH(s:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid2", rid, "s")+"})<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n"+ 
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac \r\n";
		// The query carries every earlier variable through each WITH, because any variable left
		// out is no longer in scope. righthasrolerelation counts the roles of the application that
		// contain rid, for any person.
		statement = statement + "OPTIONAL MATCH(sp:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid7", rid, "sp")+"})<-[rper:CONTAINS_PERMISSION]-(r:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid, "app")+"})"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, count(rper) as righthasrolerelation, \r\n"+
								"EXISTS{\r\n"+
								"    MATCH (p)-[:HAS_ROLE]->(r1:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app")+"})\r\n"+
								"    MATCH (r1)-[:CONTAINS_ROLE*0..]->(r2:Role)-[:CONTAINS_PERMISSION]->(s2:SecurityObject)"+
								"WHERE s2.globaluniqueid = "+queryParameters.addParameter("uniqueid3", rid, "s2")+"\r\n"+
								"} as righthasrolepersonrelation ";
		statement = statement + "OPTIONAL MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app2")+"}) "+
								"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, collect(DISTINCT assigned) AS assigned_roles "+
								"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN assigned_roles\r\n"+
								"      WHERE r IS NOT NULL AND EXISTS {\r\n"+
								"        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s5:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid4", rid, "s5")+"})"+
								"\r\n      }\r\n"+
								"     ] AS rollen_nodes WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN rollen_nodes | r.globaluniqueid] AS rolelist ";
		statement = statement +  "return \r\ndistinct p.uniqueid as pid, toaddcount, todeletecount, ac.globaluniqueid as accountglobaluniqueid, p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n"+
						"p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n"+
						"o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n"+
						"personmanagercount, co.name as company, s.uniqueid as rid, so.globaluniqueid as globaluniqueidpermission, so.name as rightname, s.name as hasright, righthasrolerelation, righthasrolepersonrelation, rolelist, sys.systemid as systemid, sys.name as systemname  order by company, level1, level2, level3, personmanagercount, status, type, surname, givenname";
		

		try {
			log.debug("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rights", "right", queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
}
