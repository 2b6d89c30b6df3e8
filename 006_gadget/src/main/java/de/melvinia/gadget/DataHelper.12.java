package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

	public static XML filterPersonsForMatrixView(GadgetLogger log , String company, String level1, String level2, String level3, String usertype, String active) 
	{
		log.info("filterPersonsForMatrixView... Datahelper()... running");	
		log.info("filterPersonsForMatrixView... Datahelper()... company: " + company);
		log.info("filterPersonsForMatrixView... Datahelper()... level1: " + level1);
		log.info("filterPersonsForMatrixView... Datahelper()... level2: " + level2);
		log.info("filterPersonsForMatrixView... Datahelper()... level3: " + level3);
		log.info("filterPersonsForMatrixView... Datahelper()... usertype: " + usertype);
		log.info("filterPersonsForMatrixView... Datahelper()... active: " + active);
		
			
			QueryParameters queryParameters = new QueryParameters();
			String statement = "match(p:Person) \r\n"
					+ "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c") +"})\r\n" ;

			
			// A level value is used as an orgunit globaluniqueid only when it is not null, not
			// empty and not "NOTRELEVANT". The checks at 36 to 43 handle "NOTRELEVANT" on their
			// own, where it means the person has no unit at that level.
			if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
			
			if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
			
			if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;

			
			if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
			
			if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
		
			if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

			if (!(usertype == null || usertype.equals("")))	
				statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
			
			// "other" (in any case) selects every status outside the six listed values. Any other
			// non-empty value is matched exactly as a parameter.
			if (!(active == null || active.equals("")))	
			{
				if (active.equalsIgnoreCase("other"))
					statement+=  " AND ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				else
					statement+=  " AND p.status = "+ queryParameters.addParameter("status", active, "p");
				
			}
		
			// These OPTIONAL MATCHes keep people without orgunits, a manager link or a company.
			// count(p2) groups the rows by every other returned column, so each person appears
			// once with a manager count.
			statement +=  " OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"
			 	+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
			 	+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"
			 	+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
			 	+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
			 	+ "return \r\n"
			 	+ "p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n"
			 	+ "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n"
			 	+ "o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n"
			 	+ "count(p2) as personmanagercount, co.name as company  order by company, level1, level2, level3, personmanagercount, status, type, surname, givenname"; 
			
		
		try {
			// replacePlaceholderParameter is only used to build the logged text. The query itself
			// runs with the parameters kept separate.
			log.debug("filterPersonsForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"persons", 
					"person",
					queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			// On a GraphException the stack trace is printed and null is returned, so callers must
			// handle a null result.
			return null;
		}
	}
	
	public static XML filterBusinessRolesForMatrixView(GadgetLogger log , String rolemodelid, String company, String level1, String level2, String level3, String usertype, String active, String systemids) 
	{
		log.info("filterBusinessRolesForMatrixView... Datahelper()... running");	
		log.info("filterBusinessRolesForMatrixView... Datahelper()... company: " + company);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level1: " + level1);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level2: " + level2);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level3: " + level3);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... usertype: " + usertype);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... active: " + active);
		
		
			QueryParameters queryParameters = new QueryParameters();
			String statement = "match(p:Person) \r\n"
					  + "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c")+"})\r\n" ;
			
			if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
			
			if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
			
			if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;
			
			if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
			
			if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
			
			if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

			if (!(usertype == null || usertype.equals("")))	
				statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
			
			if (!(active == null || active.equals("")))	
				statement+=  " AND p.status = "+ queryParameters.addParameter("status", active, "p")+" \r\n" ;
			
			// This is an inner MATCH, so only people who hold at least one role of the given role
			// model stay in the result.
			statement+= "MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rm1", rolemodelid, "app2")+"})";
			statement+= " MATCH (a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)";
			
			// An empty or null systemids value leaves the account match without a system filter,
			// so every application counts.
			if (!(systemids == null || systemids.equals("")))	
			{
				// Each comma-separated id becomes its own parameter systemid0, systemid1 and so
				// on, joined with "or" inside one pair of brackets. For "X,Y" this gives "WHERE (
				// a.systemid = $0 or a.systemid = $1 )". The ids are not trimmed, so a space after
				// a comma becomes part of the id.
				String [] systemidarr = systemids.split(",");
				for (int i=0; i< systemidarr.length; i++)
				{
					
					if (i == 0)
						statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
					else
						statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
					
				}
				
				statement+=  ") ";
			}
			
			// Roles are kept only when they, or a role they contain at any depth (0 hops
			// included), hold a permission that is one of the security objects s matched above.
			// collect() folds every row into a single list first, so s is bound outside that
			// aggregation.
			statement+= " WITH collect(DISTINCT assigned) AS assigned_roles\r\n"
							+ "\t\t\tWITH [r IN assigned_roles\r\n"
							+ "\t\t\t      WHERE r IS NOT NULL AND EXISTS {\r\n"
							+ "\t\t\t        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s)\r\n"
							+ "\t\t\t      }\r\n"
							+ "\t\t\t     ] AS rollen_nodes\r\n"
							+ "\t\t\t UNWIND rollen_nodes AS rolle\r\n"
							+ "\t\t\t RETURN DISTINCT\r\n"
							+ "\t\t\trolle.name AS rollenname,\r\n"
							+ "\t\t\trolle.globaluniqueid AS globaluniqueid\r\n"
							+ "\t\t\tORDER BY rollenname;";
		
		try {
			log.debug("filterBusinessRolesForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"persons", 
					"person",
					queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterPermissionsForMatrixView(GadgetLogger log , String company, String level1, String level2, String level3, String usertype, String active, String systemids) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "match(p:Person) \r\n"
						+ "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c")+"})\r\n" ;
				
		
		if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
		statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
		
		if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
		
		if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;
		
		if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
		
		if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
		
		if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

		if (!(usertype == null || usertype.equals("")))	
			statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
		
		if (!(active == null || active.equals("")))	
			statement+=  " AND p.status = "+queryParameters.addParameter("status", active, "p")+" \r\n" ;
		
	
		// This string starts with no space, so it relies on the previous condition ending in
		// "\r\n". When no filter is added, it follows the company line, which does end in "\r\n".
		statement +=  "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n" 
				+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
				+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n" 
				+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
				+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
				+ "MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n";

		
		if (!(systemids == null || systemids.equals("")))	
		{
			String [] systemidarr = systemids.split(",");
			for (int i=0; i< systemidarr.length; i++)
			{
				log.info("filterPermissionsForMatrixView... Datahelper()... i: " + i + " " + systemidarr[i]);
				if (i == 0)
					statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
				else
					statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a");
				
			}
			
			statement+=  ") ";
		}
		
		
		
		// The rows group by system and security object, so count(p) is the number of matched
		// person rows that reach each right. The result is ordered by the most common right first
		// within each system.
		statement +=  "return \r\n" 
				+ "distinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(p) as count order by systemname, count desc, rightsname"; 
		
			
		
		try {
			log.debug("filterPermissionsForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"rights", 
					"right",
					queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterPermissionsForPersonMatrixView(GadgetLogger log , String rolemodelid, String surname, String givenname, String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String type, String status, String systemids) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Person)\r\n" ;
				
		// surname, givenname, type and status are called with equals() and are never checked for
		// null, so a null value here throws a NullPointerException. An empty string means the
		// filter is not applied.
		if (!(surname.equals("") && givenname.equals("") && type.equals("") && status.equals("")))
		{
			// The first condition that is added opens the WHERE clause and each later one is
			// joined with AND. Each filter below sets first to false once it has added its
			// condition.
			boolean first = true;
		
			if (!surname.equals(""))
			{
				first = false;
				statement+= " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n" ;
			}
			
			if (!givenname.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				statement+= "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n" ;
				first = false;
			}
		
			if (!type.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				statement+= " p.type = "+ queryParameters.addParameter("type", type, "p")+"\r\n" ;
				first = false;
			}
			
			if (!status.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				if (status.equalsIgnoreCase("other"))
					statement+= "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				else
					statement+= "p.status = " + queryParameters.addParameter("status", status, "p");
					
				first = false;
			}
		}
		// The Cypher text has no line break or space before WITH, so the preceding condition must
		// end in "\r\n" for the words not to run together. The status branch adds none, so this
		// WITH joins directly onto the status condition.
		statement+= "WITH p\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, count(r) AS directrolecount\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, directrolecount, count(rr) AS rolerequestcount\r\n"
				+  "OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"
				+  "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"
				+  "OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"
				+  "WITH \r\n"
				+  "  p,\r\n"
				+  "  directrolecount,\r\n"
				+  "  rolerequestcount, \r\n"
				+  " responsiblecount, \r\n"
				+  "   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n"
				+  "  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n";
					
		
				
		
			// These three flags only accept "true" or "false", in any case. Any other non-empty
			// value adds no condition, and that can leave a WHERE with no condition only when
			// nothing else is added.
			if (!(hasroles.equals("") && hasexcessivepermissions.equals("") && hasmissingpermissions.equals("")))
			{
				boolean first = true;
			
				if (hasroles.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+= " directrolecount > 0 \r\n";
					first = false;
				}
				else
				if (hasroles.equalsIgnoreCase("false"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " directrolecount = 0 \r\n";
					first = false;
				}
				
				if (hasexcessivepermissions.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " excessivepermissioncount > 0 \r\n";
					first = false;
				}
				else
				if (hasexcessivepermissions.equalsIgnoreCase("false"))
				{
						if (first)
							statement+= " WHERE ";
						else
							statement+= " AND ";
						statement+=  " excessivepermissioncount = 0 \r\n";
						first = false;
				}
				
				if (hasmissingpermissions.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " missingpermissioncount > 0 \r\n";
					first = false;
				}
				else
					if (hasmissingpermissions.equalsIgnoreCase("false"))
					{
							if (first)
								statement+= " WHERE ";
							else
								statement+= " AND ";
							statement+=  " missingpermissioncount = 0 \r\n";
							first = false;
					}
	
			}
	
		
		// This WHERE comes after the WITH above, so it filters on the computed counts rather than
		// on Person properties.
		statement +=  "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n" 
				+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
				+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n" 
				+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
				+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
				+ "MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n";
		
		
		// The systemid filter below is placed after a MATCH, so its WHERE applies only to that
		// MATCH clause.
		if (!(systemids == null || systemids.equals("")))	
		{
			String [] systemidarr = systemids.split(",");
			for (int i=0; i< systemidarr.length; i++)
			{
				log.info("filterPermissionsForPersonMatrixView... Datahelper()... i: " + i + " " + systemidarr[i]);
				if (i == 0)
					statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
				else
					statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a");
				
			}
			
			statement+=  ") ";
		}
		

				statement +=  "return \r\n"
				+ "distinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(p) as count order by systemname, count desc, rightsname"; 
		
			
		
		try {
			log.debug("filterPermissionsForPersonMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"rights", 
					"right",
					queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	

}
