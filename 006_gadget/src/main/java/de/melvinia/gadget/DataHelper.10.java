package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helper methods that build Cypher queries for roles, permissions and identities
 * and read their results as XML.
 */
public class DataHelper {

	public static XML filterAssignedPermissionsForRoleCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:CONTAINS_PERMISSION]->(p:SecurityObject) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";
		}
		statement = statement + "RETURN \r\n" +
				"count(p) as permissioncountfilter";

		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedPermissionsForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:CONTAINS_PERMISSION]->(p:SecurityObject) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";
		}
		statement = statement + "OPTIONAL MATCH(p)<-[:OWNS_SECURITYOBJECT]->(c:Application) \r\n";
		statement = statement + "RETURN \r\n" + 
				"p.name AS name, \r\n" + 
				" p.globaluniqueid AS globaluniqueid,\r\n" +
				"p.uniqueid AS uniqueid,\r\n" + 
				"p.status AS status,\r\n" + 
				"p.type AS type, \r\n" + 
				"c.name as applicationname \r\n" +
				"order by p.name asc";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		try {
			log.debug("filterAssignedPermissionsForRole()...statement: " + queryParameters.replacePlaceholderParameter(statement));
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedPermissionsForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String addedPermissions, String application, String addedSubroles) {
		QueryParameters queryParameters = new QueryParameters();
		XML xml = new XML("permissionCollection");

		List<String> subroleIds = new ArrayList<String>();
		if ((addedSubroles != null) && (!addedSubroles.isEmpty())) {
			for (String s : addedSubroles.split(";")) {
				String[] subrole = s.split(",");
				if (subrole.length > 1) {
					if (!subrole[1].equalsIgnoreCase("delete")) subroleIds.add(subrole[0]);	
				}
			}
		}
		String subroleidsParameter = queryParameters.addParameter("subroleids", subroleIds, "sr");

		if ((globaluniqueid != null) && (!globaluniqueid.isEmpty())) {
			String statement = "MATCH " + "(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})-[:CONTAINS_PERMISSION]->(securityobject:SecurityObject) \r\n";
			String whereClause = "";
			if ((addedPermissions != null) && (!addedPermissions.isEmpty())) {
				String[] securityobjects = addedPermissions.split(";");
				for (String s : securityobjects) {
					String securityobject[] = s.split(",");
					if ((securityobject[1] != null) && (securityobject[1].equalsIgnoreCase("delete"))) {
						whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause = whereClause + "(securityobject.globaluniqueid <> '" + securityobject[0].replace("\\", "\\\\").replace("'", "\\'") + "') ";
					}
				}
			}
			if ( (name != null) && (!name.equals("")) ) {
				whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause = whereClause + "(tolower(securityobject.namelow) contains " + queryParameters.addParameter("name", name, "securityobject") + " ) ";
			}
			statement = statement + whereClause;

			if ((application != null) && (!application.equals(""))) {
				statement = statement + "MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
			} else {
				statement = statement + "OPTIONAL MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
			}
			statement = statement + "OPTIONAL MATCH (subrole:Role)-[:CONTAINS_PERMISSION]->(securityobject) WHERE subrole.globaluniqueid IN " + subroleidsParameter + " \r\n" + 
					"WITH securityobject, c, [n IN collect(subrole.name) | '\"' + n + '\"'] AS subrolenames \r\n" + 
					"WITH securityobject, c, \r\n" + 
					"  CASE WHEN size(subrolenames) = 0 THEN NULL \r\n" + 
					"       ELSE reduce(s = subrolenames[0], x IN subrolenames[1..] | s + ', ' + x) \r\n" + 
					"  END AS coveredbysubrolename \r\n" +
					"RETURN \r\n" + 
					"securityobject.name AS name, \r\n" + 
					" securityobject.globaluniqueid AS globaluniqueid,\r\n" +
					"securityobject.uniqueid AS uniqueid,\r\n" + 
					"securityobject.status AS status,\r\n" + 
					"securityobject.type AS type, \r\n" + 
					"c.name as applicationname, \r\n" + 
					"coveredbysubrolename \r\n" +
					"order by securityobject.name asc";
			try {
				log.debug("filterAssignedPermissionsForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
				xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		if ((addedPermissions != null) && (!addedPermissions.isEmpty())) {
			boolean onlydelete = true;
			String whereClause = "";
			String[] securityobjects = addedPermissions.split(";");
			for (String s : securityobjects) {
				String securityobject[] = s.split(",");
				if ((securityobject[1] != null) && (!securityobject[1].equalsIgnoreCase("delete"))) {
					onlydelete = false;
					whereClause = whereClause + (whereClause.equals("") ? "WHERE ( " : " OR ");
					whereClause = whereClause + "(securityobject.globaluniqueid = '" + securityobject[0].replace("\\", "\\\\").replace("'", "\\'") + "') ";
				}
			}
			if ((securityobjects != null) && (securityobjects.length > 0)) {
				whereClause = whereClause + " ) ";
			}
			if ( (name != null) && (!name.equals("")) ) {
				whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause = whereClause + "(tolower(securityobject.namelow) contains " + queryParameters.addParameter("name", name, "securityobject") + " ) ";
			}
			
			if (!onlydelete) {
				String statement = "MATCH (securityobject:SecurityObject) \r\n" + whereClause;
				if ((application != null) && (!application.equals(""))) {
					statement = statement + " MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
				} else {
					statement = statement + " OPTIONAL MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
				}
				statement = statement +
						"OPTIONAL MATCH (subrole:Role)-[:CONTAINS_PERMISSION]->(securityobject) WHERE subrole.globaluniqueid IN " + subroleidsParameter + " \r\n" + 
						"WITH securityobject, c, [n IN collect(subrole.name) | '\"' + n + '\"'] AS subrolenames \r\n" + 
						"WITH securityobject, c, \r\n" + 
						"  CASE WHEN size(subrolenames) = 0 THEN NULL \r\n" + 
						"       ELSE reduce(s = subrolenames[0], x IN subrolenames[1..] | s + ', ' + x) \r\n" + 
						"  END AS coveredbysubrolename \r\n";
				statement = statement + "RETURN \r\n" + 
						"securityobject.name AS name, \r\n" + 
						" securityobject.globaluniqueid AS globaluniqueid,\r\n" +
						"securityobject.uniqueid AS uniqueid,\r\n" + 
						"securityobject.status AS status,\r\n" + 
						"securityobject.type AS type, \r\n" + 
						"c.name as applicationname, \r\n" + 
						"coveredbysubrolename \r\n" +
						"order by securityobject.name asc";
				try {
					log.debug("filterAssignedPermissionsForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
					xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}

		long countTotal = xml.countNodesByXpath("//permissions/permission");
		long countFilter = xml.countNodesByXpath("//permissions/permission[contains(lower-case(name/text()), '" + name + "')]");
		if (countFilter == 0) {
			XML xmlFiltered = new XML("permissions");
			xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
			xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));
			return xmlFiltered;
		} else {
			XML xmlFiltered = xml.findNodes("//permissions/permission[contains(lower-case(name/text()), '" + name + "')]", "permissions");
			xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
			xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}

	public static XML filterRemainingPermissions(GadgetLogger log, String name, String addedPermissions, String existingPermissions, String showall, String application) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ( (name != null) && (!name.equals("")) ) {
			where_clause = " WHERE tolower(permission.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		if ((application != null) && (!application.equals(""))) {
			statement = statement + where_clause + "MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
		} else {
			statement = statement + where_clause + "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
		}
		statement = statement + " RETURN DISTINCT permission.globaluniqueid as globaluniqueid, permission.name as name, permission.status as status, permission.type as type, c.name as applicationname ORDER BY permission.name ";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		log.debug("filterRemainingPermissions()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterRemainingPermissionsCount(GadgetLogger log, String addedPermissions, String existingPermissions) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		statement = statement + " RETURN count(permission) as permissioncount";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterRemainingPermissionsCount(GadgetLogger log, String name, String addedPermissions, String existingPermissions, String application) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ( (name != null) && (!name.equals("")) ) {
			where_clause = " WHERE tolower(permission.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		if ((application != null) && (!application.equals(""))) {
			statement = statement + where_clause + "MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
		} else {
			statement = statement + where_clause + "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
		}
		statement = statement + " RETURN count(permission) as permissioncountfilter";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Identity) \r\n return count(p) as identitycount ";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRoleCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Identity) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or " +  
					"p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
		}
		statement = statement + "RETURN \r\n" +
				"count(p) as identitycountfilter";

		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})<-[:HAS_ROLE]-(p:Identity) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
		}
		statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +  
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"; 

		statement = statement + "RETURN \r\n" + 
				"p.username AS username, \r\n" + 
				" p.globaluniqueid AS globaluniqueid,\r\n" +
				"p.uniqueid AS uniqueid,\r\n" + 
				"p.workforceid AS workforceid,\r\n" + 
				"p.surname AS surname,\r\n" + 
				"p.givenname AS givenname,\r\n" + 
				"p.status AS status,\r\n" + 
				"p.type AS type, \r\n" +  
				"c.name as companyname, " + 
				"o1.name as department1, " + 
				"o2.name as department2, " + 
				"o3.name as department3, " + 
				"o4.name as department4, " + 
				"o5.name as department5 \r\n" +
				"order by p.surname, p.givenname asc";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	
}
