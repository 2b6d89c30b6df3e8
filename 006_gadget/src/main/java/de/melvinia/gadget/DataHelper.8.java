package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleEvaluableString;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Helpers that filter and count roles and persons, and that check whether roles are valid for a user
// by evaluating rules against person or other object data.
public class DataHelper {

	// Get all roles for add dialogs including role requirement handling
	// ******************************************************************	
	public static XML filterRemainingRolesForPersonData(	GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession, GadgetLogger log
												,	String name, String addedRoles, String existingRoles, String showall
												,	HashMap<String, String> personmap, HashMap<String, String> currentpersonmap, String rolefolder) {
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		String statement = "";
		statement = "MATCH(role:Role)<-[:OWNS_ROLE]-(a:Application) "
				+ "where a.status = 'active' "
				+ "and a.provisioningenabled = 'true' "
				+ "and role.targetassignment = 'person' "
				+ "and role.status = 'active' "
				+ "and (role.automatic_assignment_rule is null or role.automatic_assignment_rule = '') " ;
				
		
		// Filter by given filter string (name etc..)			
		if(name!=null && !name.equals("")) {
			// Name matching lower-cases only the stored name, so the caller must pass the filter
			// text already in lower case.
			where_clause = " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") +"\r\n";
		} 
			
		
		// Filter all roles given by roles added at the moment
		String addedRolesCollection = "";
		if(addedRoles!=null && !addedRoles.equals("")) {
			String[] roles = addedRoles.split(";");
			for(String s : roles) {				
				// Each entry must be "id,operation"; an entry without a comma throws
				// ArrayIndexOutOfBoundsException here, because role[1] does not exist.
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if(operation!=null && !operation.equalsIgnoreCase("delete")) {
					addedRolesCollection = addedRolesCollection + (addedRolesCollection.equals("") ? "" : ",");
					// escape the id for use inside a Cypher string literal
					addedRolesCollection = addedRolesCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			// Roles marked "delete" are left out of the list, so they are offered again; if every
			// entry is a delete the list is empty and the NOT IN [] test keeps all roles.
			String whereAddedRoles = "AND NOT (role.globaluniqueid IN [" + addedRolesCollection + "]) ";
			where_clause = where_clause + whereAddedRoles;
		}
		
		// Filter all roles given by roles already added / assigned to the person / previous iterations
		String existingRolesCollection = "";
		if(existingRoles!=null&&!existingRoles.equals("")) {
			String[] roles = existingRoles.split(";");
			for(String s : roles) {
				// Only the id before the first comma is used; anything after it is ignored.
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				existingRolesCollection = existingRolesCollection + (existingRolesCollection.equals("") ? "" : ",");
				// escape the id for use inside a Cypher string literal
				existingRolesCollection = existingRolesCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
					
			}
			String whereExistingRoles = "AND NOT (role.globaluniqueid IN [" + existingRolesCollection + "]) ";
			where_clause = where_clause + whereExistingRoles;
		}
		
		statement = statement + where_clause;
		
		
		// With a folder filter only roles inside a matching folder remain; without one the
		// OPTIONAL MATCH keeps roles that are in no folder, with a null parentfoldername.
		if(rolefolder != null && !rolefolder.equals("")) {
			statement = statement + " with role,a "
					+ "MATCH(rfp:RoleFolder)" + "-[:INCLUDES_ROLE]->" + "(role) " 
					+ "where tolower(rfp.name) contains "+queryParameters.addParameter("rolefolder", rolefolder, "rfp")+" ";
		} else {
			statement = statement + " with role,a "
					+ "OPTIONAL MATCH(rfp:RoleFolder)" + "-[:INCLUDES_ROLE]->" + "(role) ";
		}
		
		// The assigned roles and every role they contain at any depth (the 0.. range includes the
		// assigned role itself) are gathered into roleIds, and incrolesconflict is true when any
		// id in role.add_incompatible_roles appears there. With both lists empty the IN [] tests
		// match nothing and roleIds is empty, so no role reports a conflict.
		statement = statement + "OPTIONAL MATCH(assignedrole:Role) WHERE assignedrole.globaluniqueid IN [" + addedRolesCollection + "] "
								+ "OR assignedrole.globaluniqueid IN [" + existingRolesCollection + "] \r\n"														
								+ "OPTIONAL MATCH (assignedrole)-[:CONTAINS_ROLE*0..]->(rsub:Role) \r\n"
								+ "WITH rfp, role, collect(DISTINCT assignedrole.globaluniqueid) + collect(DISTINCT rsub.globaluniqueid) AS roleIds, split(role.add_incompatible_roles, \",\") AS incompatibleRoles \r\n"							
								+ " RETURN rfp.name as parentfoldername, role.globaluniqueid as globaluniqueid, role.name as name"
								+ ", role.status as status"
								+ ", role.request_add_whitelist_rule_self as request_add_whitelist_rule_self"
								+ ", role.request_add_blacklist_rule_self as request_add_blacklist_rule_self"
								+ ", role.request_add_whitelist_rule_other as request_add_whitelist_rule_other"
								+ ",role.request_add_blacklist_rule_other as request_add_blacklist_rule_other"
								+ ", role.add_approval_mode as add_approval_mode"
								+ ", role.add_incompatible_roles_requirementhandling as add_incompatible_roles_requirementhandling"								
								+ ", role.add_effective_from_requirementmode as add_effective_from_requirementmode"
								+ ", role.add_effective_until_requirementmode as add_effective_until_requirementmode"
								+ ", any(x IN incompatibleRoles WHERE x IN roleIds) AS incrolesconflict \r\n"
								+ "ORDER BY name ";
				
		XML xml = null;

		try {
			log.debug("filterRemainingRolesForPersonData...[statement]: " + queryParameters.replacePlaceholderParameter(statement));
			xml = Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles","role",queryParameters.getQueryParameters());
			log.debug("filterRemainingRolesForPersonData...[xml-unfiltered]: " + xml);
			
			// Rules are evaluated in Java after the query, so the total and filter counts below
			// count only roles the current user may request for themselves.
			xml = filterValidRolesSelf(log, xml, gdSession, gdRequest, dacsession);
			gdRequest.log.debug("...[filtered role list with type self]: " + xml.toFormatedString());

		} catch (GraphException e) {
			e.printStackTrace();
		}			
					
		// If the query threw, xml is still null here and this line throws NullPointerException.
		int countTotal = xml.count();
		// escape the filter string for use inside an XPath string literal
		String xpathName = name == null ? null : name.replace("'", "''");
		// countFilter counts roles whose lower-cased name contains the filter text, while
		// countTotal counts every role left after the rule filter.
		long countFilter = xml.countNodesByXpath("//roles/role[contains(lower-case(name/text()), '" + xpathName + "')]");

		
		if(showall != null && showall.equalsIgnoreCase("true")) {
			xml.appendNode("rolecount", Integer.toString(countTotal));
			xml.appendNode("rolecountfilter",Long.toString(countFilter));
			return xml;
		} else {
			// Returns at most ten matching roles: XPath positions start at 1, so position() < 11
			// keeps positions 1 to 10. With a null name the search text becomes the word null.
			XML xmlFiltered = xml.findNodes("//roles/role[contains(lower-case(name/text()), '" + xpathName + "')][position() >= 0 and position() < 11]", "roles");
			xmlFiltered.appendNode("rolecount", Integer.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter",Long.toString(countFilter));
			return xmlFiltered;			
		}
	
	}
	
	/**
	 * requiredauthorizations is a semicolon-separated list and must not be null.
	 */
	private static boolean isUserAuthorized(GadgetSession gdSession, GadgetRequest gdRequest, String requiredauthorizations) {
	    ArrayList<Authorization> requiredAuths = new ArrayList<>();
	     
	    for (String auth : requiredauthorizations.split(";")) {
	        requiredAuths.add(new Authorization(auth));
	    }

	    return GadgetSecurity.isAuthorized(gdSession.getGrantedAuthorizations(gdRequest), requiredAuths);
	}
	

	
	private static boolean isNullOrEmpty(String str) {		
		return str == null || str.isEmpty();
	}
	
	

	/**
	 * Loads every property of the object, found by the given id property, into a rule-evaluable
	 * object. When the lookup fails the error is logged and an object without attributes is
	 * returned, so the rules run against no data rather than stopping the whole list.
	 */
	private static RuleEvaluableString getRuleEvaluableStringForObject(String objecttype, String uniqueidpropertyname, String uniqueid) {
		//receive all object attributes as HashMap (property, value)
		HashMap<String, String> objectAttributes = null;
		
		try {				
			objectAttributes = Roles.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap(objecttype, uniqueidpropertyname, uniqueid);

		} catch (Exception e) {
			Gadget.log.error("Error while receiving filtered " + objecttype + " data from daccord database", e);
			objectAttributes = new HashMap<String, String>();
		}
		
		//create RulevaluableString object and add the attributes to it
		RuleEvaluableString ruleEvaluableObject = new RuleEvaluableString(objecttype);
		for (Map.Entry<String, String> entry : objectAttributes.entrySet()) {
			String thisproperty = entry.getKey();
			String thisvalue = entry.getValue();
			ruleEvaluableObject.addAttribute(thisproperty, thisvalue);
		}
		
		return ruleEvaluableObject;
	}

	/**
	 * A null or empty rule, or one that fails to parse or run, never matches.
	 */
	private static boolean matchesRule(String rule, RuleEvaluableString ruleEvaluableObject) {
		// Handle invalid rule by treating it as a failure (return false)
		if (isNullOrEmpty(rule)) {
			return false;
		}
		
		// Instantiate and validate a RuleEngine
		try {
			RuleEngine ruleEngine = new RuleEngine(rule);
			
			// Evaluate the parsed RuleEngine
			return ruleEngine.matches(ruleEvaluableObject);
			
		} catch (Exception e) {
			Gadget.log.error("Error while evaluating rule: " + rule, e);
			return false;
		}
	}
	
	private static XML filterValidRolesSelf(GadgetLogger log, XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession) {		

		XML xmlRoles = xml;
		
		// Without an account no role is offered at all.
		if(!dacsession.hasAccount()) {
			return new XML("<roles></roles>");
		}
		
		// Each role that fails is removed from the same document that is being streamed.
		xmlRoles.getElementStream().forEach((p) -> {
			
			XML xmlRole = new XML(p);
						
			String globaluniqueid = xmlRole.getValue("globaluniqueid");
			log.debug("filterValidRolesSelf...[globaluniqueid]: " + globaluniqueid);
			
			String addwhitelistRuleSelf = xmlRole.getValue("request_add_whitelist_rule_self");
			log.debug("filterValidRolesSelf...[addwhitelistRuleSelf]: " + addwhitelistRuleSelf);
			String addblacklistRuleSelf = xmlRole.getValue("request_add_blacklist_rule_self");
			
			String addwhitelistRuleOther = xmlRole.getValue("request_add_whitelist_rule_other");
			String addblacklistRuleOther = xmlRole.getValue("request_add_blacklist_rule_other");
			
			// filter
			Boolean isValid = false;
			
			// Roles that carry any "other" rule are always dropped here; only roles with no
			// "other" rules can be requested for oneself.
			if(isNullOrEmpty(addwhitelistRuleOther) && isNullOrEmpty(addblacklistRuleOther)) {
				// assume request is "self" type when no rules are present for "other"
				if(isNullOrEmpty(addwhitelistRuleSelf) && isNullOrEmpty(addblacklistRuleSelf)) {
					isValid = true;
				} else {
					String personuniqueid = dacsession.personglobaluniqueid();
					if(!isNullOrEmpty(personuniqueid)) {
						
						// get RuleEvaluableObject
						RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
						
						// Apply whitelist and blacklist rules
						boolean whitelistMatches = matchesRule(addwhitelistRuleSelf, ruleEvaluableObject);
						boolean blacklistMatches = matchesRule(addblacklistRuleSelf, ruleEvaluableObject);

						// include object if it matches the whitelist rule and not the blacklist rule
						if (whitelistMatches && !blacklistMatches) {
							isValid = true;
						}
					}
					
				}
			}
			
			if(!isValid) {
				
				String xpath = "//roles/role[globaluniqueid='" + globaluniqueid + "']";
				xmlRoles.removeElement(xpath);
			}
		});

		// An empty result is replaced by a fresh, empty roles element.
		return xmlRoles.getElementStream().count() > 0 ? xml : new XML("<roles></roles>");
	}	
	
	/**
	 * A role stays only when both checks pass: the self rules against the session's person and the
	 * other rules against the object given by type, id property and id. If any of those three
	 * values is missing or empty, the result is an empty list.
	 */
	private static XML filterValidProcessesOther(GadgetLogger log, XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession, String otherobjecttype, String otheruniqueidpropertyname, String otheruniqueid) {		

		XML xmlRoles = xml;
		
		if(!dacsession.hasAccount()) {
			return new XML("<roles></roles>");
		}
		
		if(otherobjecttype==null || otherobjecttype.equalsIgnoreCase("") ||
		   otheruniqueidpropertyname==null || otheruniqueidpropertyname.equalsIgnoreCase("") ||
		   otheruniqueid==null || otheruniqueid.equalsIgnoreCase("")) {
			return new XML("<roles></roles>");
		}
		
		xmlRoles.getElementStream().forEach((p) -> {
			
			XML xmlRole = new XML(p);
						
			String globaluniqueid = xmlRole.getValue("globaluniqueid");
			log.debug("filterValidProcessesOther...[globaluniqueid]: " + globaluniqueid);
			
			String addwhitelistRuleSelf = xmlRole.getValue("request_add_whitelist_rule_self");
			log.debug("filterValidProcessesOther...[addwhitelistRuleSelf]: " + addwhitelistRuleSelf);
			String addblacklistRuleSelf = xmlRole.getValue("request_add_blacklist_rule_self");
			
			String addwhitelistRuleOther = xmlRole.getValue("request_add_whitelist_rule_other");
			log.debug("filterValidProcessesOther...[addwhitelistRuleOther]: " + addwhitelistRuleOther);
			String addblacklistRuleOther = xmlRole.getValue("request_add_blacklist_rule_other");
					
			
			// filter
			Boolean isValid = false;
			Boolean isvalidself = false;
			Boolean isvalidother = false;
			
			// self filter
			if(isNullOrEmpty(addwhitelistRuleSelf) && isNullOrEmpty(addblacklistRuleSelf)) {
				isvalidself = true;
			} else {
				String personuniqueid = dacsession.personglobaluniqueid();
				// A session without a person id fails every role that has self rules.
				if(!isNullOrEmpty(personuniqueid)) {
					
					// get RuleEvaluableObject
					RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
					
					// Apply whitelist and blacklist rules
					boolean whitelistMatches = matchesRule(addwhitelistRuleSelf, ruleEvaluableObject);
					boolean blacklistMatches = matchesRule(addblacklistRuleSelf, ruleEvaluableObject);

					// include object if it matches the whitelist rule and not the blacklist rule
					if (whitelistMatches && !blacklistMatches) {
						isvalidself = true;
					}
				}	
			}		
			log.debug("filterValidProcessesOther...[isvalidself]: " + isvalidself);
			
			// object type filter
			if(isNullOrEmpty(addwhitelistRuleOther) && isNullOrEmpty(addblacklistRuleOther)) {
				isvalidother = true;
			} else {
				// get RuleEvaluableObject
				RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject(otherobjecttype, otheruniqueidpropertyname, otheruniqueid);
				
				boolean whitelistMatches = matchesRule(addwhitelistRuleOther, ruleEvaluableObject);
				boolean blacklistMatches = matchesRule(addblacklistRuleOther, ruleEvaluableObject);

				// include object if it matches the whitelist rule and not the blacklist rule
				if (whitelistMatches && !blacklistMatches) {
					isvalidother = true;
				}						
			}
			log.debug("filterValidProcessesOther...[isvalidother]: " + isvalidother);
			
			if(isvalidself && isvalidother) {
				isValid = true;
			}
			
			if(!isValid) {				
				String xpath = "//roles/role[globaluniqueid='" + globaluniqueid + "']";
				xmlRoles.removeElement(xpath);
			}
		});
		
		log.debug("filterValidProcessesOther...[xmlRoles]: " + xmlRoles);

		return xmlRoles.getElementStream().count() > 0 ? xml : new XML("<roles></roles>");
	}	
	
	// Count all persons assigned to a role
	// ***********************************
	public static XML filterAssignedPersonsForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Person) \r\n "
				   	+ "return count(p) as personcount ";

		
		
		try {
			// Returns the single count row, or null if the query fails.
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return  null;
		}
	}	    
    
    
	// Count all role requests between persons and a role
	// ***********************************
	public static XML filterRequestForRolePersonRelationCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(:Person) \r\n "
				   	+ "return count(rr) as requestcount ";

		
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "requestcounts", "requestcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return  null;
		}
	}
	
	// Get all counted persons 
	// ***************************
	public static XML filterAssignedPersonsForRoleCount(GadgetLogger log, String globaluniqueid, String name, String orgunit, String expiresin) {
				QueryParameters queryParameters = new QueryParameters();
				// The expiry calculation and the orgunit WHERE come after the WITH, so these
				// filters apply to values computed for each assignment.
				String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[rel:HAS_ROLE]-(p:Person) \r\n ";

				
				// Filter by name			
				if(name!=null && !name.equals("")) {
					statement = statement + " WHERE p.surnamelow contains " +queryParameters.addParameter("name1", name, "p")
										  + " or p.givennamelow contains "+queryParameters.addParameter("name2", name, "p")
										  +"\r\n";
				} 
				
				

				statement = statement + "with p, rel \r\n"
						+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
						+ "WITH p, rel, c, o1, o2, o3, o4, o5, tostring(duration.between(date(), rel.effective_until)) as duration, duration.inDays(date(), rel.effective_until).days as duration_days \r\n";
				
				String whereClause = "";
				// Filter by orgunit			
				if(orgunit!=null && !orgunit.isEmpty()) {
						whereClause = "WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) "
						+ "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) "
						+ "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) "
						+ "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) "
						+ "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
				} 
				
				// Filter by expires in (only numeric values are put into the statement)
				if(expiresin!=null && !expiresin.isEmpty() && expiresin.matches("-?\\d+(\\.\\d+)?")) {
						// An orgunit filter already started the WHERE, so the expiry test is added
						// with AND. Because AND binds tighter than the OR chain, it applies only
						// to the o5 branch.
						if(whereClause.startsWith("WHERE")) {
							whereClause = whereClause + " AND ";
						} else {
							whereClause = whereClause + "WHERE ";
						}
						whereClause = whereClause + "duration_days <= " + expiresin + " \r\n";
				} 
				


				statement = statement + whereClause
									  + "RETURN \r\n"
									  + "count(p) as personcountfilter";				
				
				try {
					log.debug("filterAssignedPersonsForRoleCount...[statement ]: " + queryParameters.replacePlaceholderParameter(statement));

					
					return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
				} catch (GraphException e) {
					e.printStackTrace();
					return  null;
				}
	}   	
	
	// Get all counted request relations 
	// ***************************
	public static XML filterRequestForRolePersonRelationCount(GadgetLogger log, String globaluniqueid, String name, String orgunit, String requirement) {
				QueryParameters queryParameters = new QueryParameters();
				// The Role node is bound as r here. Its id is still registered with the owner
				// alias "c", the same as in the other counting methods.
				String statement = "MATCH(r:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(p:Person) \r\n ";

				
				// Filter by name			
				if(name!=null && !name.equals("")) {
					statement = statement + " WHERE p.surnamelow contains " +queryParameters.addParameter("name1", name, "p")
										  + " or p.givennamelow contains "+queryParameters.addParameter("name2", name, "p")
										  +"\r\n";
				} 
				
				

				statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
						+ "WITH p, r, rr, c, o1, o2, o3, o4, o5 \r\n";
				
				// Filter by orgunit
				if(orgunit!=null && !orgunit.isEmpty()) {
						// This WHERE belongs to the WITH above; the WITH at its end makes room for
						// a later WHERE on the requirement.
						statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) "
						+ "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) "
						+ "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) "
						+ "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) "
						+ "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) "
						+"WITH p, r, rr, c, o1, o2, o3, o4, o5 \r\n";
				} 
				
				if(requirement!=null && !requirement.isEmpty()) {
						// Without an orgunit filter this WHERE follows the first WITH directly;
						// with one it follows the second.
						statement = statement + " WHERE ( rr.requirements_not_fulfilled CONTAINS " + queryParameters.addParameter("requirement", requirement, "rr") + " ) " + " ";
				} 				

				statement = statement + "RETURN \r\n"
									  + "count(rr) as requestcountfilter";	
				try {
					return Roles.dacconnection.dacsystemdb().db().getXML(statement, "requestcounts", "requestcount", queryParameters.getQueryParameters()).getFirstChild();
				} catch (GraphException e) {
					e.printStackTrace();
					return  null;
				}
	}    		

}
