package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

/**
 * Static query helpers that build Cypher statements for identities, companies, systems and
 * organisational units, run them against the database and return the results as XML.
 */
public class DataHelper {

	public static XML filterAssignedIdentitiesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, String addedIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		XML filteredIdentities = new XML("identityCollection");
				
		if(globaluniqueid != null && !globaluniqueid.isEmpty())
		{
			// get assigned identities
			String statement = 		"MATCH (a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})<-[:HAS_ROLE]-(identity:Identity) \r\n";
			String whereClause = 	"";
			// in case of added identities
			if(addedIdentities != null && !addedIdentities.isEmpty())
			{
				String[] identities = addedIdentities.split(";"); 
				int excludedIndex = 0;
				for(String identity : identities)
				{
					String[] uuid_operation = identity.split(",");

					// identities marked as "delete" are excluded from the assigned identities of the role
					String operation	= uuid_operation[1];
					if(operation != null && operation.equalsIgnoreCase("delete"))
					{
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause += "(identity.globaluniqueid <> " + queryParameters.addParameter("excludedid" + excludedIndex++, uuid_operation[0], "identity") + ") ";
					}					
				}				
			}

			// in case a name value is passed
			if(name != null && !name.equals(""))
			{
				String namePlaceholder = queryParameters.addParameter("name", name, "identity");
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(identity.surname) contains " + namePlaceholder + " or tolower(identity.givenname) contains " + namePlaceholder + " ) ";
			}
			
			// in case a status value is passed
			if(status != null && !status.equals(""))
			{
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(identity.status = " + queryParameters.addParameter("status", status, "identity") + ") ";
			}
			
			statement += whereClause;
			statement += "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
								+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
								+ "o3.name as department3, o4.name as department4, o5.name as department5 \r\n";
			statement	+= "ORDER BY surname, givenname";

			try
			{
				log.debug("filterAssignedIdentitiesForRoleForEdit...[statement 1]: " + queryParameters.replacePlaceholderParameter(statement));
				filteredIdentities.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters()));
			}
			catch(GraphException e)
			{
				e.printStackTrace();
			}
		}
		
		// add the identities that are not marked as "delete" to the assigned set
		if(addedIdentities != null && !addedIdentities.isEmpty())
		{
			boolean	onlydelete	= true;
			int addedIndex = 0;
			
			String whereClause = "";
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String operation	= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					onlydelete = false;
					whereClause += (whereClause.equals("") ? "WHERE ( " : " OR ");
					whereClause += "(identity.globaluniqueid = " + queryParameters.addParameter("addedid" + addedIndex++, uuid_operation[0], "identity") + ") ";
				}					
			}
			if (identities != null && identities.length > 0)
				whereClause += " ) ";

			// in case a name value is passed
			if(name != null && !name.equals(""))
			{
				String namePlaceholder = queryParameters.addParameter("name2", name, "identity");
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(identity.surname) contains " + namePlaceholder + " or tolower(identity.givenname) contains " + namePlaceholder + " ) ";
			}
			
			// in case a status value is passed
			if(status != null && !status.equals(""))
			{
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(identity.status = " + queryParameters.addParameter("status2", status, "identity") + ") ";
			}

			if(!onlydelete)
			{
				String statement;
				statement = "MATCH (identity:Identity) \r\n"
									+ whereClause
									+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
									+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
									+ "o3.name as department3, o4.name as department4, o5.name as department5 "
									+ "ORDER BY surname, givenname \r\n";
	
				log.debug("filterAssignedIdentitiesForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
				
				try
				{
					filteredIdentities.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters()));
				}
				catch(GraphException e)
				{
					e.printStackTrace();
				}
			}
		}

		long countTotal		= filteredIdentities.countNodesByXpath("//identities/identity");
		long countFilter	= filteredIdentities.countNodesByXpath("//identities/identity[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + name + "')]");

		if(countFilter == 0)
		{
			// if we had no match on the filter we return a no entries xml with the correct stats counter
			XML xmlFiltered = new XML("identities");
					
			xmlFiltered.appendNode("identitycount", Long.toString(countTotal));
			xmlFiltered.appendNode("identitycountfilter", Long.toString(countFilter));
			
			return xmlFiltered;
		}
		else
		{
			// if we had a match on the filter we return those entries xml with the correct stats counter
			XML xmlFiltered = filteredIdentities.findNodes("//identities/identity[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + name + "')]", "identities");
			xmlFiltered.appendNode("identitycount", Long.toString(countTotal));
			xmlFiltered.appendNode("identitycountfilter", Long.toString(countFilter));
			
			return xmlFiltered;
		}
	}

	public static XML filterRemainingIdentities(GadgetLogger log, String name, String addedIdentities, String existingIdentities, String showall)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
					
		// in case a name value is passed
		if(name != null && !name.equals(""))
		{
			where_clause = " WHERE tolower(identity.surname + ', ' + identity.givenname) contains " + queryParameters.addParameter("name", name, "identity") + "\r\n";
		}
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
							+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
							+ "o3.name as department3, o4.name as department4, o5.name as department5 "
							+ "ORDER BY surname, givenname ";
		
	 	if(showall == null || !showall.equalsIgnoreCase("true"))
	 		statement += " limit 10";
		
		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return filteredIdentities;	
	}

	public static XML filterRemainingIdentitiesCount(GadgetLogger log, String addedIdentities, String existingIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "RETURN count(identity) as identitycount";

		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		return filteredIdentities;	
	}

	public static XML filterRemainingIdentitiesCount(GadgetLogger log, String name, String addedIdentities, String existingIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
					
		// in case a name value is passed
		if(name != null && !name.equals(""))
		{
			where_clause = " WHERE tolower(identity.surname + ', ' + identity.givenname) contains " + queryParameters.addParameter("name", name, "identity") + "\r\n";
		}
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
							+ "RETURN count(identity) as identitycountfilter";

		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		return filteredIdentities;	
	}
	
	public static XML getCompanies(GadgetLogger log)
	{
		log.info("getCompanies... Datahelper()... running");

		String statement = "MATCH (n:Company) OPTIONAL MATCH (n)<-[:EMPLOYED_BY]-(p:Person) RETURN n.name as name, n.code as code, n.uniqueid as uniqueid, n.globaluniqueid as globaluniqueid, count(p) as personcount order by n.name";

		XML companies = null;
		try
		{
			companies = Roles.dacconnection.dacsystemdb().db().getXML(statement, "companies", "company");
			log.info("...getCompanies(): " + companies.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return companies;
	}

	public static XML getSystems(GadgetLogger log, String showhidden)
	{
		log.info("getSystems... Datahelper()... running");

		String statement = "";
		if (showhidden.equalsIgnoreCase("true"))
			statement = "match(s:System) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		else
			statement = "match(s:System) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		
		XML systems = null;
		try
		{
			systems = Roles.dacconnection.dacsystemdb().db().getXML(statement, "systems", "system");
			log.info("...getSystems(): " + systems.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return systems;
	}

	public static XML getSystemsForRolesFilter(GadgetLogger log, String showhidden)
	{
		log.info("getSystemsForRolesFilter... Datahelper()... running");

		String statement = "";
		if (showhidden.equalsIgnoreCase("true"))
			statement = "match(s:System {systemtypeid:'accounts'}) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		else
			statement = "match(s:System {systemtypeid:'accounts'}) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		
		XML systems = null;
		try
		{
			systems = Roles.dacconnection.dacsystemdb().db().getXML(statement, "systems", "system");
			log.info("...getSystemsForRolesFilter(): " + systems.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return systems;
	}

	public static XML getLevel1(GadgetLogger log, String company)
	{
		log.info("getLevel1... Datahelper()... running");

		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->(o:Orgunit) OPTIONAL MATCH (o)<-[]-(p:Person) return count(p) as personcount, o.name as level1, o.code as code, o.uniqueid as uniqueid, o.globaluniqueid as globaluniqueid order by o.name";

		XML orgunits = null;
		try
		{
			log.info("getLevel1... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));			
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel1(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}
	
	public static XML getLevel2(GadgetLogger log, String level1, String company)
	{
		log.info("getLevel2... Datahelper()... running");
		
		QueryParameters queryParameters = new QueryParameters();
		
		String	statement			= 	"match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->"
										+	"(o:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2", level1, "o") + "})-[:HAS_ORGUNIT]->"
										+	"(o2:Orgunit)  OPTIONAL MATCH (o2)<-[]-(p:Person) return count(p) as personcount, o2.name as level2, o2.code as code, o2.uniqueid as uniqueid, o2.globaluniqueid as globaluniqueid order by o2.name";
											
		XML orgunits = null;
		try
		{
			log.info("getLevel2... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel2(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}
	
	public static XML getLevel3(GadgetLogger log, String level1, String level2, String company)
	{
		log.info("getLevel3... Datahelper()... running");
		log.info("...level1: " + level1);
		log.info("...level2: " + level2);
		log.info("...company: " + company);
		
		QueryParameters queryParameters = new QueryParameters();
		
		String	statement			= 	"match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->"
										+	"(o:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2", level1, "o") + "})-[:HAS_ORGUNIT]->"
										+	"(o2:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid3", level2, "o2") + "})-[:HAS_ORGUNIT]->"
										+	"(o3:Orgunit)  OPTIONAL MATCH (o3)<-[]-(p:Person) return count(p) as personcount, o3.name as level3, o3.code as code, o3.uniqueid as uniqueid, o3.globaluniqueid as globaluniqueid order by o3.name";

		log.info("getLevel3... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));

		XML orgunits = null;
		try
		{
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel3(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}
}
