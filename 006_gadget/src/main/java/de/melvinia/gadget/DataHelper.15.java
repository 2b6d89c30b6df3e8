package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {

	/**
	 * 
	 * check if a person has permission(s) and optionally to check for specified permissen types
	 * 
	 * 
	 * @param log
	 * @param managerglobaluniqueid globaluniqueid of the acting person manager
	 * @param rolemodelid the systemid of the application containing the rights to search for
	 * @param rid the globaluniqueid(!) of the specified permission to filter for
	 * @param surname surname of the searched person
	 * @param givenname givenname of the searched person
	 * @param type type of the searched person, e.g. 'employee'
	 * @param status status of the searched person, e.g. 'active'
	 * @param switcher listing mode, only logged here
	 * @return XML
	 */
	public static XML getPMColForPersonManagerMatrixListByGlu(GadgetLogger log, String managerglobaluniqueid, String rolemodelid, String rid, String surname, String givenname, String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String type, String status, String switcher, String sortfield, String sortdirection, int pagesize, int page)
	{
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... running");
		
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... rid: " + rid);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... surname: " + surname);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... givenname: " + givenname);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasexcessivepermissions: "+hasexcessivepermissions);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasmissingpermissions: "+hasmissingpermissions);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasroles: "+hasroles);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... status: "+status);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... switcher: "+switcher);

		String sortstring = "";
		
		if(sortfield != null && sortfield.equals("responsibilities")) {	
			sortstring = "(toInteger(accountresponsiblecount) + toInteger(rightsresponsiblecount))"+sortdirection;
		}
		else {
			sortstring = sortfield+" "+sortdirection;
		}
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "MATCH (p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";
		
		// add the filters
		if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("")){

			// The first active filter opens the WHERE and every later one is joined with AND, so
			// the filters can be set in any combination.
			boolean first = true;
			
			if(!surname.equals("")) {
				
				first = false;
				statement = statement + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
			}
			
			if(!givenname.equals("")) {
								
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				
				statement = statement + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
				
				first = false;
			}
			if(!type.equals("")) {

				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				
				statement = statement + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";

				first = false;
			}
			if(!status.equals("")) {
						
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
					}
			
				// "other" is matched case-insensitively and selects every status outside the fixed
				// list below, without binding a parameter.
				if (status.equalsIgnoreCase("other")){
					// all other statuses
					statement = statement + "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				}else{
					statement = statement + "p.status = "+queryParameters.addParameter("status", status, "p");
				}
				first = false;
			}
		}
	
		// Each OPTIONAL MATCH is closed by a WITH that aggregates, so every stage keeps exactly
		// one row per person even when nothing matches; count then gives 0 instead of dropping the
		// person.
		statement = statement + 
				"WITH p\r\n" +
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n" + 
						"WITH p, count(r) AS directrolecount\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
						"WITH p, directrolecount, count(rr) AS rolerequestcount\r\n" + 
						"OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
						"WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n" + 
						"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n" + 
						"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n" + 
						"WITH \r\n" + 
						"  p,\r\n" + 
						"  directrolecount,\r\n" + 
						"  rolerequestcount, \r\n" +
						" responsiblecount, \r\n" +
						"   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n" + 
						"  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n";
	
		
		// These filters must follow the WITH above, because the counts they test only exist after
		// that aggregation. Each flag accepts "true" or "false" in any case; any other value adds
		// no condition.
		if(!hasroles.equals("") || !hasexcessivepermissions.equals("") || !hasmissingpermissions.equals("")) {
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
		
		// rid is bound under several parameter names, so every match below looks at the same
		// single permission for each person.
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
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac \r\n"+
				"OPTIONAL MATCH(sp:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid7", rid, "sp")+"})<-[rper:CONTAINS_PERMISSION]-(r:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid, "app")+"})"+
                "with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, count(rper) as righthasrolerelation, \r\n"+
				"EXISTS{\r\n"+
                "    MATCH (p)-[:HAS_ROLE]->(r1:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app")+"})\r\n"+
                "    MATCH (r1)-[:CONTAINS_ROLE*0..]->(r2:Role)-[:CONTAINS_PERMISSION]->(s2:SecurityObject)WHERE s2.globaluniqueid = "+queryParameters.addParameter("uniqueid3", rid, "s2")+"\r\n"+
                "} as righthasrolepersonrelation ";

		statement = statement + 
		"OPTIONAL MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app2")+"}) "+
		"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, collect(DISTINCT assigned) AS assigned_roles "+
        "WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN assigned_roles\r\n"+
        "      WHERE r IS NOT NULL AND EXISTS {\r\n"+
        "        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s5:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid4", rid, "s5")+"})\r\n"+
        "      }\r\n"+
        "     ] AS rollen_nodes WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN rollen_nodes | r.globaluniqueid] AS rolelist ";
        
		// The row is made distinct per person, permission and account, and the ORDER BY is built
		// from the quoted sort field, not from the raw input.
		statement = statement + 
				"return \r\n" + 
				"distinct p.uniqueid as pid, toaddcount, todeletecount, ac.globaluniqueid as accountglobaluniqueid, p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n" + 
				"p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n" + 
				"o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n" + 
				"personmanagercount, co.name as company, s.uniqueid as rid, so.globaluniqueid as globaluniqueidpermission, so.name as rightname, s.name as hasright, righthasrolerelation, righthasrolepersonrelation, rolelist, sys.systemid as systemid "+
				orderByClause(sortfield, sortdirection);

		// A page of 0 means "no paging" and returns every row in one XML document.
		if(page != 0){

			Paging paging = new Paging(Roles.dacconnection.dacsystemdb().db());	
			
			try {

				// The paged path inlines the parameters into the statement text before running it,
				// while the unpaged path passes them separately.
				log.debug("getPMColForPersonManagerMatrixListByGlu()...: "+queryParameters.replacePlaceholderParameter(statement));

				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statement), "rights", "right", pagesize, page);
					
					return xmlPage;

			} catch (GraphException e) {

		
				// On a graph error the caller receives null instead of an exception, in both
				// branches.
				e.printStackTrace();
				return null;
			}
				
		}else{

			try {
				
				return Roles.dacconnection.dacsystemdb().db().getXML(statement,"rights","right", queryParameters.getQueryParameters());
				
								
			} catch (GraphException e) {
				
				e.printStackTrace();
				
				return null;
			}
				
		}
		
		
	}
	
	/**
	 * builds the order by clause, quoting each part of the sort field as an identifier
	 * and accepting only the cypher sort direction keywords
	 */
	private static String orderByClause(String sortfield, String sortdirection) {
		// A null or blank sort field yields no ORDER BY at all, so the rows come back in database
		// order.
		if (sortfield == null || sortfield.trim().isEmpty()) {
			return "";
		}
		StringBuilder field = new StringBuilder();
		// The -1 limit keeps empty segments, so "a..b" still produces three quoted parts instead
		// of silently dropping one.
		for (String part : sortfield.trim().split("\\.", -1)) {
			if (field.length() > 0) {
				field.append('.');
			}
			// Each dot-separated part is wrapped in backticks with inner backticks doubled, so the
			// sort field can only ever name an identifier, e.g. "p.surname" becomes `p`.`surname`.
			field.append('`').append(part.trim().replace("`", "``")).append('`');
		}
		String direction = sortdirection == null ? "" : sortdirection.trim();
		// Only the four Cypher direction keywords are accepted, in any case; anything else becomes
		// empty, which leaves Cypher's default ascending order.
		if (!direction.matches("(?i)asc|ascending|desc|descending")) {
			direction = "";
		}
		return " order by " + field + " " + direction;
	}

    /**
     * create a new role (with rights and persons as options)
     * 
     * @param log Logger from gadget
     * @param rolemodelid rolemodelid of the role model that owns the new role
     * @param parentroleid the roleid of the role to be build under
     * @param rolename name of the new role
     * @param roledescription description of the new role
     * @param rids string of right uniqueids to be connected to the new role
     * @param pids string of person uniqueids to be connected to the new role
     * @param subroleid if set, the rights are not connected
     * @return true if successfull
     */
    public static boolean createRole( GadgetLogger log, String rolemodelid, String parentroleid, String rolename, String roledescription, String rids, String pids, String subroleid) {

    	// The role id is fetched before any statement is built, because every statement below
    	// matches the new role by this id.
    	String roleid = getNextRoleid( log, rolemodelid );
    	
		QueryParameters queryParameters = new QueryParameters();
		
		List<String> lstatement = new ArrayList<>();
		
		String statement;

		// The statements run as one list with one shared parameter set, so every placeholder name
		// in this batch has to differ, hence roleid2, roleid4 and so on.
		statement = 		"MATCH (rm:RoleModel {rolemodelid: "+queryParameters.addParameter("rolemodelid", rolemodelid, "rm")+"}) "
							+  "MERGE (rm)-[:OWNS_ROLE]->(r:Role {roleid: "+queryParameters.addParameter("roleid", roleid, "r")+"});\r\n";
			
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid2", roleid, "r")+"}) "
							+  "set r.uniqueid = "+queryParameters.addParameter("roleid3", roleid, "r")+";\r\n";
		
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid4", roleid, "r")+"}) "
							+  "set r.name = "+queryParameters.addParameter("name", rolename, "r")+";";
		
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid5", roleid, "r")+"}) "
							+  "set r.description = "+queryParameters.addParameter("description", roledescription, "r")+";";
		
		lstatement.add(statement);

		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid5", roleid, "r")+"}) "
						+  "set r.assignment_type = "+queryParameters.addParameter("assignment_type", "manual", "r")+";";
		
		lstatement.add(statement);
		
		// The new role is hung under the parent with a CONTAINS_ROLE edge pointing from parent to
		// child; if the parent id matches no role, nothing is created.
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid6", roleid, "r")+"}) "
						+  "MATCH(r2:Role {roleid: "+queryParameters.addParameter("parentroleid", parentroleid, "r2")+"}) "
						+  "CREATE (r)<-[:CONTAINS_ROLE]-(r2);";
	
		lstatement.add(statement);
		
		
		try {
			
			boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters.getQueryParameters());
			
			if(success == false) {
				
				//return negative boolean is error to be catched
				return false;
			}
					
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		log.info("createRole... Datahelper()... roleid: "+roleid);

		
		// Rights are linked only when rids is non-empty and no subroleid is given.
		if (rids != null && !rids.equals("") && (subroleid == null || subroleid.equals(""))) {
			
			// The split does not trim, so ids must be comma-separated with no spaces; a trailing
			// comma adds no empty id.
			String[] ridarr = rids.split(",");

			// create List<String> containing a statement for each permission-uniqueid 
			
			List<String> lstatementRR = new ArrayList<>();
			QueryParameters queryParametersRR = new QueryParameters();
			
			
			for (int i = 0; i < ridarr.length; i++){
				
			
				// The index suffix keeps the parameter names unique within the batch, e.g.
				// roleid0/uniqueid0, roleid1/uniqueid1.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRR.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (s:SecurityObject {uniqueid:"+queryParametersRR.addParameter("uniqueid"+String.valueOf(i), ridarr[i], "s")+"}) "
									+  "CREATE (r)-[:CONTAINS_PERMISSION]->(s);";
					
				lstatementRR.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRR,queryParametersRR.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		// Persons are linked in their own batch after the rights, so a failure here leaves the
		// role and its rights in place.
		if (pids != null && !pids.equals("")) {

			String[] pidarr = pids.split(",");

			// create List<String> containing a statement for each person-uniqueid 
			
			List<String> lstatementRP = new ArrayList<>();
			QueryParameters queryParametersRP = new QueryParameters();
			
			
			for (int i = 0; i < pidarr.length; i++){
				
			
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRP.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (p:Person {uniqueid:"+queryParametersRP.addParameter("uniqueid"+String.valueOf(i), pidarr[i], "p")+"}) "
									+  "CREATE (r)<-[:HAS_ROLE]-(p);";
					
				lstatementRP.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRP,queryParametersRP.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addPersonToRole( GadgetLogger log, String roleid, String pids) {

		log.info("addPersonToRole... Datahelper()... roleid: "+roleid);

		// A null or empty pids list changes nothing and counts as success.
		if (pids != null && !pids.equals("")) {

			String statement;

			String[] pidarr = pids.split(",");

			// create List<String> containing a statement for each person-uniqueid 
			
			List<String> lstatementRP = new ArrayList<>();
			QueryParameters queryParametersRP = new QueryParameters();
			
			
			for (int i = 0; i < pidarr.length; i++){
				
			
				// The index suffix keeps each statement's parameter names distinct inside the
				// shared parameter set.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRP.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (p:Person {uniqueid:"+queryParametersRP.addParameter("uniqueid"+String.valueOf(i), pidarr[i], "p")+"}) "
									+  "CREATE (r)<-[:HAS_ROLE]-(p);";
					
				lstatementRP.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRP,queryParametersRP.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addRightToRole( GadgetLogger log, String roleid, String rids) {

		log.info("addRightToRole... Datahelper()... roleid: "+roleid);

		// A null or empty rids list changes nothing and counts as success.
		if (rids != null && !rids.equals("")) {

			String statement;

			String[] ridarr = rids.split(",");

			// create List<String> containing for each right-uniqueid 
			
			List<String> lstatementRR = new ArrayList<>();
			QueryParameters queryParametersRR = new QueryParameters();
			
			
			for (int i = 0; i < ridarr.length; i++){
				
			
				// The index suffix keeps each statement's parameter names distinct inside the
				// shared parameter set.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRR.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (s:SecurityObject {uniqueid:"+queryParametersRR.addParameter("uniqueid"+String.valueOf(i), ridarr[i], "s")+"}) "
									+  "CREATE (r)-[:CONTAINS_PERMISSION]->(s);";
					
				lstatementRR.add(statement);

			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRR,queryParametersRR.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addRoleToRole( GadgetLogger log, String parentroleid, String subroleid) {
    	String statement;

    	QueryParameters queryParameters = new QueryParameters();
    	
    	// The edge points from parent to sub role, the same direction used when createRole
    	// attaches a new role under its parent.
    	statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("parentroleid", parentroleid, "r")+"}) "
						+  "MATCH(r2:Role {roleid: "+queryParameters.addParameter("subroleid", subroleid, "r2")+"}) "
						+  "CREATE (r)-[:CONTAINS_ROLE]->(r2);";
    	
		try {
			
			// The result of execute is not checked, so this method returns false only when a
			// GraphException is thrown.
			Roles.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
			
			return true;
				
		} catch (GraphException e) {
			
			log.error("addRoleToRole...[ERROR]: "+e);
			e.printStackTrace();
			
			return false;
		}	
	}
    
}
