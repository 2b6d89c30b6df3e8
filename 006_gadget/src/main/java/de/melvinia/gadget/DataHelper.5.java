package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {
	
	/**
	 * Counts the roles linked to the folder, optionally narrowed by a case-sensitive substring of
	 * the role name. Returns the first child of the result (the count node), or null if the query
	 * throws a GraphException.
	 */
	public static XML filterRolesForFolderCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(c:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:INCLUDES_ROLE]->(p:Role) \r\n ";
		
		// A null or empty name adds no WHERE clause, so every role in the folder is counted.
		if (name != null && !name.equals("")) {
			statement += " WHERE p.name contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";				
		}
		
		statement += "RETURN \r\n" +
			"count(p) as rolecount";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/*
	 * Liste aller Rollen, die zu dem übergebenen Rollenordner gehören.  
	 */
	public static XML filterRolesForFolderForEdit(GadgetLogger log, String globaluniqueid, String name, String addedRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		XML xml = new XML("roleCollection");
		
		// Query 1: Querying database
		String statement = "";
		// A null or empty folder id skips the database query, so only the added roles from query 2
		// can appear.
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			// Build statement:		
			statement = "MATCH (a:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:INCLUDES_ROLE]->(role:Role) \r\n";
			
			// Rollen, die hinzugefügt UND wieder entfernt wurden, werden nicht berücksichtigt. 
			if (addedRoles != null && !addedRoles.isEmpty()) { 
				String whereClause = "";			
				// The addedRoles format is "id,action" pairs joined by ';', e.g.
				// "r1,delete;r2,add". Each entry must contain a comma, otherwise role[1] is out of
				// bounds. Any action other than "delete" (case-insensitive) counts as an addition.
				String[] roles = addedRoles.split(";");
				int index = 0;
				for (String s : roles) {
					String role[] = s.split(",");
					if (role[1] != null && role[1].equalsIgnoreCase("delete")) {
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						// The exclusions are joined with AND, so a role is dropped if it matches
						// any deleted id. For "r1,delete;r3,delete" this gives WHERE (id <>
						// $deletedrole0) AND (id <> $deletedrole1).
						whereClause += "(role.globaluniqueid <> " + queryParameters.addParameter("deletedrole" + index++, role[0], "role") + ") ";
					}
				}
								
				// ... und anhängen. 
				statement += whereClause;
			}
			
			// ... und jetzt abschließen. 
			statement += "RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status \r\n";
			statement += "ORDER BY name";
			
			// Query
			try {
				xml.appendXML(
					Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters())
				);		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		
		// Query 2: Rollen, die hinzugefügt wurden und nicht gelöscht.
		if (addedRoles != null && !addedRoles.isEmpty()) {
			// This stays true when every entry is a deletion, and then query 2 is skipped entirely
			// because its WHERE clause would be empty and match every Role.
			boolean onlydelete = true;
			
			String whereClause = "";			
			String[] roles = addedRoles.split(";");
			// The parameter names "addedrole"+index differ from "deletedrole"+index, so both
			// queries can share one QueryParameters instance without collisions.
			int index = 0;
			for (String s : roles) {
				String role[] = s.split(",");
				if (role[1] != null && !role[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					
					// The added ids are joined with OR, so any listed id matches.
					whereClause += (whereClause.equals("") ? "WHERE " : " OR ");					
					whereClause += "(role.globaluniqueid = " + queryParameters.addParameter("addedrole" + index++, role[0], "role") + ") ";
				}
			}
									
			if (!onlydelete) {	
				// Build statement: 	
				statement = "MATCH (role:Role) \r\n" + whereClause +
					"RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status ORDER BY name \r\n";
				
				// Query
				try {
					xml.appendXML(
						Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters())
					);		
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
	
		// Jetzt XPath auf das XML absetzen und Gesamtanzahl ermitteln. 	
		long countTotal = xml.countNodesByXpath("//roles/role");
		
		// Und filtern...		
		long countFilter = xml.countNodesByXpath("//roles/role[contains(lower-case(name/text()), '" + (name == null ? null : name.replace("'", "''")) + "')]");
		// When the filter matches nothing, only the two counts are returned under a new "roles"
		// root, with no role nodes. The element names here are "foldercount" and
		// "foldercountfilter", while the branch with results uses "rolecount" and
		// "rolecountfilter".
		if (countFilter == 0) {
			// Szenario 1: Filter liefert keine Ergebnisse 
			XML xmlFiltered =  new XML("roles");
									
			xmlFiltered.appendNode("foldercount",  Long.toString(countTotal));
			xmlFiltered.appendNode("foldercountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;
		} else {
			// Szenario 2: irgendwelche Ergebnisse
			XML xmlFiltered = xml.findNodes("//roles/role[contains(lower-case(name/text()), '" + (name == null ? null : name.replace("'", "''")) + "')]", "subroles");					
						
			xmlFiltered.appendNode("rolecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;	
		}
	}

	/**
	 * Lists the roles of a folder, sorted by name. The output is capped at 10 rows unless showall
	 * equals "true" (case-insensitive); null or any other value keeps the cap. Returns null on
	 * GraphException.
	 */
	public static XML filterRolesForFolder(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(a:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:INCLUDES_ROLE]->(p:Role) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE p.name contains " + queryParameters.addParameter("name1", name, "p") + " \r\n";				
		}
		
		statement += "RETURN \r\n" +
			"p.name AS name, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
			"p.status AS status \r\n" +
			"order by p.name asc";
					
		// The cap is appended after ORDER BY, so the 10 rows returned are the first 10 by name.
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/*
	 * Liste aller Subrollen der übergebenen Rolle. 
	 */
	public static XML filterSubrolesForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:CONTAINS_ROLE]->(p:Role) \r\n ";
		
		if (name != null && !name.equals("")) {
			// Only the stored name is lowercased here, so a name containing uppercase letters
			// never matches.
			statement += " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + " \r\n";				
		}
		
		statement += "RETURN \r\n" +
			"p.name AS name, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
			"p.status AS status \r\n" +
			"order by p.name asc";
					
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * Counts all persons responsible for the role, with no filters. Returns the count node, or
	 * null on GraphException.
	 */
	public static XML filterResponsiblesForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * This overload counts only the persons that pass the name and org unit filters. The name and
	 * org unit values are compared against the precomputed lowercase properties (surnamelow,
	 * givennamelow, namelow), so they must be passed in lowercase.
	 */
	public static XML filterResponsiblesForRoleCount(GadgetLogger log, String globaluniqueid, String name, String orgunit) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";				
		}
		
		// "with p" closes the scope of the name WHERE and drops the Role variable c, so c can be
		// reused below for the Company.
		statement += 
		"with p \r\n" + 
		"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
		"WITH p, c, o1, o2, o3, o4, o5 ";
				 		
		// A level with no org unit yields null for CONTAINS. The person is kept only if at least
		// one of the five levels matches.
		if (orgunit != null && !orgunit.isEmpty()) {
			statement +=
				" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
				"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
				"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
				"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
				"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		
		statement += 
			"RETURN \r\n" +
			"count(p) as personcountfilter";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/**
	 * Responsible persons of the role, with company and up to five org unit levels. Capped at 10
	 * rows unless showall is "true".
	 */
	public static XML filterResponsiblesForRole(GadgetLogger log, String globaluniqueid, String name, String orgunit, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";				
		}
		
		// OPTIONAL MATCH keeps persons without a company or org unit, returning null columns for
		// the missing parts instead of dropping the person.
		statement += 
			"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
			"WITH p, c, o1, o2, o3, o4, o5 ";	
					
		if (orgunit != null && !orgunit.isEmpty()) {
			statement +=
				" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
				"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
				"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
				"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
				"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
	
		statement += 
			"RETURN \r\n" +
			"p.username AS username, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
			"p.uniqueid AS uniqueid,\r\n" +
			"p.workforceid AS workforceid,\r\n" +
			"p.surname AS surname,\r\n" +
			"p.givenname AS givenname,\r\n" + 
			"p.status AS status,\r\n" +
			"p.statusreason AS statusreason,\r\n" +
			"p.statusadditional AS statusadditional,\r\n" +
			"p.type AS type, \r\n" +
			"c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 \r\n" +
			"order by p.surname, p.givenname asc";
						
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/*
	 * Liste aller Verantwortlichen, die zu der übergebenen Rolle gehören.  
	 */
	public static XML filterResponsiblesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, String orgunit, String addedResponsibles) {
		QueryParameters queryParameters = new QueryParameters();
		
		XML xml = new XML("responsibleCollection");
		
		// Query 1: Querying database
		String statement = "";
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			// Build statement:		
			statement = "MATCH (a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})<-[:IS_ROLERESPONSIBLE]-(responsible:Person) \r\n";
			
			// Verantwortliche, die hinzugefügt UND wieder entfernt wurden, werden nicht berücksichtigt. 
			String whereClause = "";
			// Uses the same "id,action" format as the role list, and each entry must contain a
			// comma.
			if (addedResponsibles != null && !addedResponsibles.isEmpty()) {							
				String[] responsibles = addedResponsibles.split(";");
				int index = 0;
				for (String s : responsibles) {
					String responsible[] = s.split(",");
					if (responsible[1] != null && responsible[1].equalsIgnoreCase("delete")) {
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause += "(responsible.globaluniqueid <> " + queryParameters.addParameter("deletedresponsible" + index++, responsible[0], "responsible") + ") ";
					}
				}								
			}
			
			// Name and status conditions are ANDed onto the deletion exclusions, keeping one WHERE
			// clause before the OPTIONAL MATCH lines.
			if (name != null && !name.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(responsible.surname) contains " + queryParameters.addParameter("name1", name, "responsible") + " or tolower(responsible.givenname) contains " + queryParameters.addParameter("name2", name, "responsible") + " ) ";
			}
			
			if (status != null && !status.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(responsible.status = " + queryParameters.addParameter("status1", status, "responsible") + ") ";			
			}
			
			// ... und anhängen. 
			statement += whereClause;
			
			statement += 
				"OPTIONAL MATCH(responsible)-[:EMPLOYED_BY]->(c:Company) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
				"WITH responsible, c, o1, o2, o3, o4, o5 ";
			
			if (orgunit != null && !orgunit.isEmpty()) {
				statement +=
					" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
					"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
					"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
					"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
					"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
			}
			
			// ... und jetzt abschließen. 
			statement += 
				"RETURN responsible.globaluniqueid as globaluniqueid, responsible.surname as surname, responsible.givenname as givenname, responsible.status as status, " +
				"responsible.statusreason as statusreason, responsible.statusadditional as statusadditional, responsible.type as type, c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 \r\n";
			
			statement += "ORDER BY surname, givenname";
			
			// Query
			try {
				// The debug output shows the statement with the parameter values substituted; the
				// query itself is still executed with parameters.
				log.debug("filterResponsiblesForRoleForEdit...[statement 1]: " + queryParameters.replacePlaceholderParameter(statement));
				xml.appendXML(
					Roles.dacconnection.dacsystemdb().db().getXML(statement, "responsibles", "responsible", queryParameters.getQueryParameters())
				);		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		
		// Query 2: Verantwortliche, die hinzugefügt wurden und nicht gelöscht.
		if (addedResponsibles != null && !addedResponsibles.isEmpty()) {
			boolean onlydelete = true;
			
			String whereClause = "";
			
			// The parameter names used here (addedresponsible*, name3/name4, status2) differ from
			// those in query 1, because both queries share one QueryParameters instance. The
			// orgunit parameters repeat the same names with the same value.
			String[] responsibles = addedResponsibles.split(";");
			int index = 0;
			for (String s : responsibles) {
				String responsible[] = s.split(",");
				if (responsible[1] != null && !responsible[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					
					// The OR group is opened with "WHERE (" so that the name and status conditions
					// ANDed below apply to the whole group. This gives WHERE ((id=$a0) OR
					// (id=$a1)) AND (...).
					whereClause += (whereClause.equals("") ? "WHERE ( " : " OR ");					
					whereClause += "(responsible.globaluniqueid = " + queryParameters.addParameter("addedresponsible" + index++, responsible[0], "responsible") + ") ";
				}
			}
			
			// The split array is never empty, so the closing parenthesis is always added. When
			// every entry is a deletion, onlydelete stays true and this clause is never used.
			if (responsibles != null && responsibles.length > 0) {
				whereClause += " ) ";
			}
			
			if (name != null && !name.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");					
				whereClause += "(tolower(responsible.surname) contains " + queryParameters.addParameter("name3", name, "responsible") + " or tolower(responsible.givenname) contains " + queryParameters.addParameter("name4", name, "responsible") + " ) ";
			}
			
			if (status != null && !status.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(responsible.status = " + queryParameters.addParameter("status2", status, "responsible") + ") ";
			}
			
			
			// Query 2 matches persons by id across the whole graph, not by their relation to the
			// role, because these assignments are not yet stored.
			if (!onlydelete) {	
				// Build statement: 	
				statement = "MATCH (responsible:Person) \r\n" + whereClause +
					"OPTIONAL MATCH(responsible)-[:EMPLOYED_BY]->(c:Company) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
					"WITH responsible, c, o1, o2, o3, o4, o5 ";
			
				if (orgunit != null && !orgunit.isEmpty()) {
					statement +=
						" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
						"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
						"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
						"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
						"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
				}
			
				statement += "RETURN responsible.globaluniqueid as globaluniqueid, responsible.surname as surname, responsible.givenname as givenname, responsible.status as status, " +
					"responsible.statusreason as statusreason, responsible.statusadditional as statusadditional, responsible.type as type, " +
					"c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 " +
					"ORDER BY surname, givenname \r\n";
			
				// Query
				try {
					log.debug("filterResponsiblesForRoleForEdit...[statement 2]: " + queryParameters.replacePlaceholderParameter(statement));
					xml.appendXML(
						Roles.dacconnection.dacsystemdb().db().getXML(statement, "responsibles", "responsible", queryParameters.getQueryParameters())
					);		
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
	
		// Jetzt XPath auf das XML absetzen und Gesamtanzahl ermitteln. 	
		long countTotal = xml.countNodesByXpath("//responsibles/responsible");
		
		// Und filtern...		
		long countFilter = xml.countNodesByXpath("//responsibles/responsible[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + (name == null ? null : name.replace("'", "''")) + "')]");
		// When the filter matches nothing, only the total and filtered counts are returned under a
		// new "responsibles" root, with no person nodes.
		if (countFilter == 0) {
			XML xmlFiltered =  new XML("responsibles");
									
			xmlFiltered.appendNode("responsiblecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("responsiblecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;
		} else {
			// The XPath matches against "surname,givenname" in lowercase, so an input like "doe,j"
			// can span both names.
			XML xmlFiltered = xml.findNodes("//responsibles/responsible[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + (name == null ? null : name.replace("'", "''")) + "')]", "responsibles");
			
			xmlFiltered.appendNode("responsiblecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("responsiblecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;	
		}
	}
}
