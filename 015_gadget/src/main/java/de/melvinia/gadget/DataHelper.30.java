package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import de.melvinia.plugin.xml.XML;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DataHelper {

	/**
	 * Returns the permission details with the SecurityObject's own properties appended and the
	 * fixed risk score maximum and thresholds; null on a graph error.
	 */
	public static XML getPermissionAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getPermissionAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
    	String statement = "" +
    			"MATCH(so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"}) \r\n "+
 			   "OPTIONAL MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"+
 			   "OPTIONAL MATCH (pm:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so) \r\n"+
 			   "WITH app, count(DISTINCT pm) AS pm_count, collect(DISTINCT pm.surname + ', ' + pm.givenname) as responsible \r\n"+
 			   "RETURN \r\n"+
 			   "app.name as Application_name,\r\n"+
 			   "app.systemid as Application_systemid,\r\n"+
 			   "pm_count, \r\n"+
 			   "responsible \r\n";
    	try {
    		//Get details
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"permissions","permission", queryParameters.getQueryParameters());
    		//Get node itself
			XML permission = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("SecurityObject", "globaluniqueid", globaluniqueid);
			//Add node to result
			xmlDetails.findNode("//permission").appendXML(permission);
			//Append max risk score and thresholds
			xmlDetails.appendNode("maxRiskscorePermission", Double.toString(3.0));
			xmlDetails.appendNode("thresholdWarningPermission", Double.toString(1.0));
			xmlDetails.appendNode("thresholdErrorPermission", Double.toString(2.0));
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	/**
	 * Returns the role details with the Role's own properties appended; null on a graph error.
	 */
	public static XML getRoleAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getRoleAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
    	String statement = "" +
    			"MATCH(r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"}) \r\n "+
    			"OPTIONAL MATCH (app:Application)-[:OWNS_ROLE]->(r) \r\n"+
    			"OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(r) \r\n"+
    			"OPTIONAL MATCH (rm:Person)-[:IS_ROLERESPONSIBLE]->(r) \r\n"+
    			"RETURN \r\n"+
    			"app.name as Application_name,\r\n"+
    			"app.systemid as Application_systemid,\r\n"+
    			"rf.name as RoleFolder_systemid,\r\n"+
    			"rf.globaluniqueid as RoleFolder_globaluniqueid,\r\n"+
    			"count(DISTINCT rm) as rm_count,\r\n"+
    			"collect(DISTINCT rm.surname + ', ' + rm.givenname) as responsible";
    	try {
    		//Get details
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"roles","role", queryParameters.getQueryParameters());
    		//Get node itself
			XML role = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Role", "globaluniqueid", globaluniqueid);
			//Add node to result
			xmlDetails.findNode("//role").appendXML(role);
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	/**
	 * Lists the responsible persons of an account sorted by surname then given name, with
	 * department levels, company and location; at most ten rows unless showall is "true" in any
	 * case.
	 */
	public static XML filterManagerForAccounts(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n ";
		
		
		// The name filter matches the lowercased "givenname surname" pair but the search text
		// itself is passed unchanged, so an uppercase search finds nothing.
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
					"RETURN \r\n"+
					"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
					"p.type AS type,\r\n"+
					"p.status AS status,\r\n"+
					"p.statusreason as statusreason, \r\n"+
					"p.statusadditional as statusadditional, \r\n"+
					"o1.name as department1,\r\n"+
					"o2.name as department2,\r\n"+
					"o3.name as department3,\r\n"+
					"o4.name as department4,\r\n"+
					"o5.name as department5,\r\n"+
					"c.name as company_name,\r\n"+
					"l.name as location_name\r\n"+
					"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the account's responsible persons matching name; this count filters on p.name, not on
	 * the given and surname pair used by the list, so the two can disagree.
	 */
	public static XML filterManagerForAccountsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE tolower(p.name) contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			// Returns only the first row, which holds the single count.
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts all responsible persons of the account without a name filter, under the key
	 * personcount instead of personcountfilter.
	 */
	public static XML filterManagerForAccountsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same listing as filterManagerForAccounts, for the responsible persons of a security object.
	 */
	public static XML filterRightsmanagerForSecurityObjects(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n ";
		
	
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
				"RETURN \r\n"+
				"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
				"p.type AS type,\r\n"+
				"p.status AS status,\r\n"+
				"p.statusreason as statusreason, \r\n"+
				"p.statusadditional as statusadditional, \r\n"+
				"o1.name as department1,\r\n"+
				"o2.name as department2,\r\n"+
				"o3.name as department3,\r\n"+
				"o4.name as department4,\r\n"+
				"o5.name as department5,\r\n"+
				"c.name as company_name,\r\n"+
				"l.name as location_name\r\n"+
				"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the security object's responsible persons filtered on p.name, as in
	 * filterManagerForAccountsCount.
	 */
	public static XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE tolower(p.name) contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same listing as filterManagerForAccounts, for the responsible persons of a role.
	 */
	public static XML filterRolesmanagerForSecurityObjects(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
	
		
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
				"RETURN \r\n"+
				"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
				"p.type AS type,\r\n"+
				"p.status AS status,\r\n"+
				"p.statusreason as statusreason, \r\n"+
				"p.statusadditional as statusadditional, \r\n"+
				"o1.name as department1,\r\n"+
				"o2.name as department2,\r\n"+
				"o3.name as department3,\r\n"+
				"o4.name as department4,\r\n"+
				"o5.name as department5,\r\n"+
				"c.name as company_name,\r\n"+
				"l.name as location_name\r\n"+
				"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the role's responsible persons filtered on p.name, as in
	 * filterManagerForAccountsCount.
	 */
	public static XML filterRolesmanagerForSecurityObjectsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE tolower(p.name) contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterRolesmanagerForSecurityObjectsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns one row per person and security object pair with the isExcessive and hasCR flags, or
	 * null when the query or a filter rule fails.
	 */
	public static XML getPersonSecurityObjectExcessiveRightsStatus(XML affectedObjects, String certificationid, String rolemodelid, String filter1, String filter2 ) {
		QueryParameters queryParameters = new QueryParameters();
		//Get all affected persons and permissions
		Set<String> personIds = new HashSet<>();
		Set<String> permissionIds = new HashSet<>();
		
		// Sets drop duplicate ids when one person or permission appears in several affected rows.
		affectedObjects.getElementStream().forEach((p) -> {
			XML test = new XML(p);
			personIds.add(test.getValue("personglobaluniqueid"));
			permissionIds.add(test.getValue("permissionglobaluniqueid"));
		});

		//Build Cypher list literals, escaping each id as a string literal
		String persons = personIds.stream()
                .map(s -> "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'")
                .collect(Collectors.joining(", ", "[", "]"));
		
		String permissions = permissionIds.stream()
                .map(s -> "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'")
                .collect(Collectors.joining(", ", "[", "]"));
		
		try {
			String cypherfilter_person = "";
			// A non-empty filter string is compiled by RuleEngine into a Cypher condition on the
			// variable person and appended with AND; a RuleException from either filter makes the
			// method return null.
			if (filter1 !=null && !filter1.isEmpty())
			{
				RuleEngine engine = new RuleEngine(filter1);
				cypherfilter_person = " AND "+engine.getCypherStatementFilter("person");
			}
			
			String cypherfilter_permission = "";
			// The permission filter is built against the variable so, which must match the alias
			// used in the second MATCH.
			if (filter2 !=null && !filter2.isEmpty())
			{
				RuleEngine engine = new RuleEngine(filter2);
				cypherfilter_permission = " AND "+engine.getCypherStatementFilter("so");
			}

			
			// The person and permission id lists are spliced in as escaped literals, while
			// rolemodelid and certificationid go through QueryParameters; an empty affectedObjects
			// yields "[]" for both lists, so the MATCH returns no rows.
			String statement = "MATCH (person:Person)\r\n"
		                   + "WHERE person.globaluniqueid IN "+persons+cypherfilter_person+"\r\n"
		                   + "OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid,"app")+"})\r\n"
		                   + "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)\r\n"
		                   + "WITH person, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
		                   + "OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)\r\n"
		                   + "OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm2:SecurityObject)\r\n"
		                   + "WITH person, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm2.globaluniqueid) + directrolerights) AS allrolerights\r\n"
		                   + "MATCH (so:SecurityObject)\r\n"
		                   + "WHERE so.globaluniqueid IN "+permissions+cypherfilter_permission+"\r\n"
		                   + "WITH person, so, allrolerights, EXISTS {\r\n"
		                   + "\tMATCH (person)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so)\r\n"
		                   + "} AS hasPermission\r\n"
		                   + "WITH person, so, hasPermission, (hasPermission AND NOT so.globaluniqueid IN allrolerights) AS isExcessive\r\n"
		                   + "WITH person, so, isExcessive, EXISTS {\r\n"
		                   + "\tMATCH (c:Certification {certificationid:"+queryParameters.addParameter("certificationid", certificationid,"c")+"})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(person)\r\n"
		                   + "\tMATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so)\r\n"
		                   + "} AS hasCR\r\n"
		                   + "OPTIONAL MATCH (manager:Person)-[:IS_PERSONMANAGER]->(person)\r\n"
		                   + "OPTIONAL MATCH (responsible:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so)\r\n"
		                   + "RETURN\r\n"
		                   + "person.globaluniqueid AS personglobaluniqueid,\r\n"
		                   + "so.globaluniqueid AS securityobjectglobaluniqueid,\r\n"
		                   + "manager.globaluniqueid AS personmanagerglobaluniqueid,\r\n"
		                   + "collect(responsible.globaluniqueid) as permissionmanagerglobaluniqueid,\r\n"
		                   + "isExcessive,\r\n"
		                   + "hasCR";
				    	          
	    	XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"excessiverights","excessiveright", queryParameters.getQueryParameters());
	
			return xmlDetails;
		} catch (GraphException | RuleException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reconciles certification requests with the rows from
	 * getPersonSecurityObjectExcessiveRightsStatus: creates a request for excessive rights lacking
	 * one, deletes one whose rights are no longer excessive, and leaves the other two combinations
	 * untouched.
	 */
	public static void processCertificationRequestsForExcessiveRights(XML excessiveRightsData, XML certificationdata) {
	    // Iterate through each person/security object entry of the excessive rights data
		excessiveRightsData.getElementStream().forEach((p) -> {
			XML test = new XML(p);
			String personglobaluniqueid = test.getValue("personglobaluniqueid");
			
			String securityobjectglobaluniqueid = test.getValue("securityobjectglobaluniqueid");

	    	// Boolean.parseBoolean yields false for a missing or non-"true" value, so a row
	    	// lacking a flag counts as not excessive or as having no request.
	    	boolean isExcessive = Boolean.parseBoolean(test.getValue("isExcessive"));
	    	boolean hasCR = Boolean.parseBoolean(test.getValue("hasCR"));

	        // If there is no existing certification request and the user does have excessive rights
	        if (!hasCR && isExcessive) {
				String personmanageruniqueid = test.getValue("personmanagerglobaluniqueid");
				// Reads the managers from the nested permissionmanagerglobaluniqueids element that
				// the collected list becomes in the XML result.
				List<XML> permissionmanagerglobaluniqueidList = test.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");

	            createCertificationRequestForExcessiveRights(
	                    certificationdata,
	                    personglobaluniqueid,
	                    securityobjectglobaluniqueid,
	                    personmanageruniqueid,
	                    permissionmanagerglobaluniqueidList
	            );
	        // If there is an existing certification request but the user no longer has excessive rights
	        } else if (hasCR && !isExcessive) {
	        	String certificationid = certificationdata.getValue("certificationid");
				deleteCertificationRequestForExcessiveRights(certificationid, personglobaluniqueid, securityobjectglobaluniqueid);
	        }
	        
		});
	}

}
