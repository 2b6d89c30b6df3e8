package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.accounts.definitions.Role;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataHelper {

	public static XML filterRemainingPersons(GadgetLogger log, String name, String addedpersons, String existingpersons, String showall, String orgunit) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(person.surname + ', ' + person.givenname) contains " + queryParameters.addParameter("name", name, "person") + "\r\n";
		}
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		
		statement = statement + where_clause;
		statement = statement + "OPTIONAL MATCH(person)-[:EMPLOYED_BY]->(c:Company) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) " +
								"\r\nWITH person, c, o1, o2, o3, o4, o5 ";
		if (orgunit != null && !orgunit.isEmpty()) {
			statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) ";
			statement = statement + "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) ";
			statement = statement + "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) ";
			statement = statement + "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) ";
			statement = statement + "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		statement = statement + "RETURN person.globaluniqueid as globaluniqueid, person.surname as surname, person.givenname as givenname, person.status as status, person.statusreason as statusreason, person.statusadditional as statusadditional, person.type as type, c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 ORDER BY surname, givenname ";
		
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}

		log.debug("filterRemainingPersons...[statement]: " + queryParameters.replacePlaceholderParameter(statement));

		try {
			
			XML _return = Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "persons", "person", queryParameters.getQueryParameters());

			return _return;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	public static XML filterRemainingPersonsCount(GadgetLogger log, String addedpersons, String existingpersons) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
				
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		
		statement = statement + where_clause;
		statement = statement + "RETURN count(person) as personcount";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }	

	public static XML filterRemainingPersonsCount(GadgetLogger log, String name, String addedpersons, String existingpersons, String orgunit) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(person.surname + ', ' + person.givenname) contains " + queryParameters.addParameter("name", name, "person") + "\r\n";
		}
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		statement = statement + where_clause;
		statement = statement + "OPTIONAL MATCH(person)-[:EMPLOYED_BY]->(c:Company) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) " +
								"\r\nWITH person, c, o1, o2, o3, o4, o5 ";
		if (orgunit != null && !orgunit.isEmpty()) {
			statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) ";
			statement = statement + "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) ";
			statement = statement + "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) ";
			statement = statement + "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) ";
			statement = statement + "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		statement = statement + "RETURN count(person) as personcountfilter";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	public static XML filterRemainingPersonsForRole(GadgetLogger log, String name, String addedpersons, String existingpersons, String showall, String orgunit, String globaluniqueidrole, String personuniqueid, String type) {
		
		List<String> personFields = Arrays.asList("globaluniqueid","surname","givenname","status","statusreason","statusadditional","type",
											  "companyname", "department1", "department2", "department3", "department4", "department5");
		
		Graph db = Roles.dacconnection.dacsystemdb().db();
			
		Role role = de.melvinia.plugin.daccord.extensions.accounts.definitions.Role.getByGUID(db, globaluniqueidrole);
		
		if (role == null) return null;
		
		try {
			XML persons = role.getRemainingPersonsXML(db, name, parsePersonIds(addedpersons, true), parsePersonIds(existingpersons, false), orgunit, personuniqueid, personFields);

			int personCountTotal = persons.count();
			
			// quotes are doubled so the name stays inside the XPath string literal
			String safeName = name != null ? name.replace("'", "''") : "";

			long personCountFilter = persons.countNodesByXpath(
				"//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), '" +
				safeName +
				"')]");

			// showall - Return all elements, otherwise up to 10
			if (showall != null && showall.equalsIgnoreCase("true")) {
				persons.appendNode("personcount", Integer.toString(personCountTotal));
				persons.appendNode("personcountfilter", Long.toString(personCountFilter));
				return persons;
			} else {
				XML persons2 = persons.findNodes(
					"//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + 
					safeName + 
						"')][position() >= 0 and position() < 11]", 
					"persons");
				persons2.appendNode("personcount", Integer.toString(personCountTotal));
				persons2.appendNode("personcountfilter", Long.toString(personCountFilter));
				return persons2;
			}
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	private static List<String> parsePersonIds(String personsString, boolean skipDelete) {
		List<String> ids = new ArrayList<>();

		for (String entry : personsString.split(";")) {
			String[] parts = entry.split(",");

			if (skipDelete && parts.length > 1 && parts[1].equalsIgnoreCase("delete")) {
				continue;
			}

			ids.add(parts[0]);
		}

		return ids;
	}

	public static XML filterRemainingRoles(GadgetLogger log, String name, String foldername, String addedroles, String existingroles, String showall, String systemid, String parentroleid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
	    String statement = "WITH " + queryParameters.addParameter("parentroleid", parentroleid, "app") + 
	                       " AS parentroleid " + 
	                       "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + 
	                       queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if (addedroles != null && !addedroles.equals("")) {
			//addedroles: "{5af0adbc-3878-4994-8c90-fa8f245f3021},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String rolecollection = "";
			String[] _roles = addedroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
					rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedroles;
		}		
		if (existingroles != null && !existingroles.equals("")) {
			String rolecollection = "";
			String[] _roles = existingroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
				rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingroles;
		}
		
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n" +
							 " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n" +
							 "WITH role, rf, p, [n IN nodes(p) | n.name] AS names, parentroleid \r\n" +
							 "WITH role, \r\n" + 
							 "      CASE \r\n" + 
							 "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n" +
							 "       ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n" +
							 "      END AS fullPath, parentroleid \r\n";
		
		if (foldername != null && !foldername.equals("")) {
			path_clause = path_clause + " WHERE fullPath IS NOT NULL \r\n" +
					    "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}
		
		statement = statement + where_clause + path_clause + 
							 "WITH role, min(fullPath) AS fullPath, parentroleid " + 
                             "OPTIONAL MATCH (parentRole:Role {globaluniqueid: parentroleid})\r\n" +
                             "\tWITH parentroleid, role, fullPath, parentRole,\r\n"+
						     "     CASE\r\n"+
						     "       WHEN parentRole IS NULL THEN false\r\n"+
						     "       WHEN parentRole.globaluniqueid = role.globaluniqueid THEN true\r\n"+
						     "       ELSE EXISTS {\r\n"+
						     "         MATCH (parentRole)-[:CONTAINS_ROLE*1..]->(role)\r\n"+
						     "       }\r\n"+
						     "     END AS roleloop "+
							 "RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status, fullPath AS folderpath, roleloop ORDER BY name ";
		
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}

		try {

			log.debug("filterRemainingRoles...[statement]: " + queryParameters.replacePlaceholderParameter(statement));

			XML _return = Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "roles", "role", queryParameters.getQueryParameters());

			return _return;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	public static XML filterRemainingRolesCount(GadgetLogger log, String addedroles, String existingroles, String systemid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
				
		if (addedroles != null && !addedroles.equals("")) {
			//addedroles: "{5af0adbc-3878-4994-8c90-fa8f245f3021},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String rolecollection = "";
			String[] _roles = addedroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
					rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedroles;
		}		
		if (existingroles != null && !existingroles.equals("")) {
			String rolecollection = "";
			String[] _roles = existingroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
				rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingroles;
		}
		
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n" +
							 " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n" +
							 "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n" +
							 "WITH role, \r\n" + 
							 "      CASE \r\n" + 
							 "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n" +
							 "       ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n" +
							 "      END AS fullPath \r\n";
		
		statement = statement + where_clause + path_clause + "WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecount";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

}
