package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

// Builds Cypher queries that filter roles by name, folder path, and already added or existing roles, and runs them.
public class DataHelper {
	
	// Roles
	public static XML filterRemainingRolesCount(GadgetLogger log, String name, String foldername, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			// addedRoles is a list of entries separated by ';', each written as
			// globaluniqueid,operation. Every entry must contain a comma, because role[1] is read
			// without a length check. Example: "a1,add;b2,delete" excludes only a1.
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				// Entries marked "delete" (in any letter case) are left out, so those roles show
				// up again as candidates. If every entry is a delete, the list becomes "IN []".
				// NOT of that is true for every role, so nothing is excluded.
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					// The index rises only for kept entries, so the parameter names addedrole0,
					// addedrole1, ... have no gaps. The names must stay distinct from
					// existingrole* because both sets share one QueryParameters.
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			// The first filter to be added opens the WHERE. Any later filter is joined with AND,
			// so the filters can be added in any order.
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			// existingRoles uses the same ';' and ',' layout, but only the first field is read.
			// The entries carry no operation, so every listed role is always excluded.
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			// This WHERE sits after a WITH, so it drops path rows before the grouping. When
			// foldername is given, roles with no folder are excluded from the count.
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}

		// Grouping on role collapses the many path rows into one row per role, keeping the
		// lexicographically smallest path. Without this step count(role) would count every path
		// instead of every role.
		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecountfilter";
		
		try {
			// The count query returns a single row, so only the first child element is handed
			// back. On a GraphException the trace is printed and the method returns null, so
			// callers must handle null.
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static XML filterRemainingRolesForRole(GadgetLogger log, String globaluniqueid_role, String name, String foldername, String addedRoles, String existingRoles, String showall, String systemid, String parentroleid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		// parentroleid is carried through every WITH. Each WITH starts a new scope, so any WITH
		// that leaves it out makes it unavailable to the later roleloop check.
		String statement = "WITH " + queryParameters.addParameter("parentroleid", parentroleid, "app") + " AS parentroleid MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		// The role being edited is always excluded. Because this WHERE is always set, every later
		// filter is joined with AND.
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";

		if (name!=null && !name.equals("")) {
			where_clause += " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		 
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names, parentroleid \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath, parentroleid \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}
		
		// roleloop is true when the candidate is the parent role itself or is reachable from it
		// through CONTAINS_ROLE. It is false when parentroleid matches no role. Callers can use it
		// to spot nesting that would form a cycle.
		statement += where_clause + path_clause + "WITH role, min(fullPath) AS fullPath, parentroleid OPTIONAL MATCH (parentRole:Role {globaluniqueid: parentroleid})\r\n" + 
											"\tWITH parentroleid, role, fullPath, parentRole,\r\n" + 
											"     CASE\r\n" + 
											"       WHEN parentRole IS NULL THEN false\r\n" + 
											"       WHEN parentRole.globaluniqueid = role.globaluniqueid THEN true\r\n" + 
											"       ELSE EXISTS {\r\n" + 
											"         MATCH (parentRole)-[:CONTAINS_ROLE*1..]->(role)\r\n" + 
											"       }\r\n" + 
											"     END AS roleloop " + 
										" RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status, fullPath AS folderpath, roleloop ORDER BY name ";
		// wenn nicht explizit showall, dann nur erste 10
		if (showall==null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
		
		try {
			// The log line shows the statement with its placeholders filled in. The query itself
			// is still run with bound parameters.
			log.debug("filterRemainingRolesForRole...[statement]: " + queryParameters.replacePlaceholderParameter(statement));
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This count takes no name or folder filter. It gives the total number of candidates for the
	 * role, while the overload below gives the filtered number.
	 */
	public static XML filterRemainingRolesForRoleCount(GadgetLogger log, String globaluniqueid_role, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		// A WITH that groups per role is kept even with no folder filter, so each role is counted
		// once however many folder paths it has.
		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecount";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * This is the filtered counterpart. The result column is named rolecountfilter so the caller
	 * can tell it apart from the unfiltered rolecount.
	 */
	public static XML filterRemainingRolesForRoleCount(GadgetLogger log, String globaluniqueid_role, String name, String foldername, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";

		if (name!=null && !name.equals("")) {
			where_clause += " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}

		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecountfilter";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	// ProcessInstances
	public static XML filterRemainingRolesForProcessInstance(GadgetLogger log, String name, String addedRoles, String existingRoles, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}

		// The limit and showall rule work the same way as in filterRemainingRolesForRole.
		statement += where_clause + " RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status ORDER BY name ";
		// wenn nicht explizit showall, dann nur erste 10
		if (showall==null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This version has no name filter, so the WHERE is built only from the added and existing role
	 * lists. When both are empty, every role is counted.
	 */
	public static XML filterRemainingRolesForProcessInstanceCount(GadgetLogger log, String addedRoles, String existingRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		statement += where_clause + " RETURN count(role) as rolecount";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This variant also filters by name and names its column rolecountfilter, matching the other
	 * filtered counts.
	 */
	public static XML filterRemainingRolesForProcessInstanceCount(GadgetLogger log, String name, String addedRoles, String existingRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		statement += where_clause + " RETURN count(role) as rolecountfilter";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
}
