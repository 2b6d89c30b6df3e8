package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataHelper {

	public static XML filterPersonsForManagerVulnerabilities(GadgetLogger log, String managerglobaluniqueid, String surname, String givenname, String responsiblefor,  String unhandledvulnerabilities,  String tohandlevulnerabilities, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection) {
		
			log.debug("filterPersonsForManagerVulnerabilities...[Datahelper]...running");
			
			// Any value other than asc/desc (or their long forms), including null, becomes "", so
			// ORDER BY falls back to the database default ascending order.
			sortdirection = orderDirection(sortdirection);

			//RENAME SORT FIELDS WHICH WERE COMPUTED "ON THE FLY" 
			String sortstring = "ORDER BY ";
			if(sortfield != null && sortfield.equals("surname")) {
				sortstring = sortstring + "surnamelow " + sortdirection;
			} else if(sortfield != null && sortfield.equals("givenname")) {
				sortstring = sortstring + "givennamelow " + sortdirection;	
			} else if(sortfield != null && sortfield.equals("responsibility")) {
				sortstring = sortstring + "vulnerabilityresponsiblecount " + sortdirection;
			} else if(sortfield != null && sortfield.equals("unhandledvulnerabilities_oldestdate")) {
				// Persons without an unhandled vulnerability have a null oldest date. The leading
				// CASE keeps them after dated rows whatever the direction.
				sortstring = sortstring + "CASE \r\n"
						+ "\tWHEN unhandledvulnerabilities_oldestdate IS NULL THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, unhandledvulnerabilities_oldestdate " + sortdirection;
			} else if(sortfield != null && sortfield.equals("unhandledvulnerabilities")) {
				// A person with no vulnerabilities yields 0/0 for the percentage, which is
				// formatted as the string 'NaN'. The CASE puts those rows after all numeric ones
				// in either direction, and toFloat then sorts the rest numerically instead of as
				// text.
				sortstring = sortstring + "CASE handledvulnerabilities_percentage\r\n"
						+ "\tWHEN 'NaN' THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, toFloat(handledvulnerabilities_percentage) " + sortdirection; 
			} else if(sortfield != null && sortfield.equals("tohandlevulnerabilities")) {
				// Same NaN-last ordering as above, applied to the handler percentage, which is NaN
				// when the person handles no vulnerabilities.
				sortstring = sortstring + "CASE handlerhandledvulnerabilities_percentage\r\n"
						+ "\tWHEN 'NaN' THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, toFloat(handlerhandledvulnerabilities_percentage) " + sortdirection; 
			} else {
				// Unknown sort fields are backtick-quoted per dot segment, so "p.name" becomes
				// `p`.`name` and a backtick inside a name is doubled rather than ending the
				// identifier.
				sortstring = sortstring + (sortfield != null ? cypherIdentifier(sortfield) : "null") + " " + sortdirection;					
			}

			
	    	try{
	    		QueryParameters queryParameters = new QueryParameters();
	    		
	    		//MATCH PERSON OF MANAGER
				String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";

				//FILTER PERSON
				if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("") ) {
					boolean first = true;
					if(!surname.equals("")) {
						first = false;
						statementfilter = statementfilter + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
					} 				
					if(!givenname.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						statementfilter = statementfilter + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";	
						first = false;
					}
					if(!type.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						statementfilter = statementfilter + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";	
						first = false;
					}
					if(!status.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						
						// "other" matches every status outside the fixed list. Add a new status to
						// this list or it will show up under "other".
						if(status.equalsIgnoreCase("other")) {
							statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
						} else {
							statementfilter = statementfilter + " p.status = "+queryParameters.addParameter("status", status, "p")+" ";
						}
						
						first = false;
					}			
				}
				
				//FILTER UNHANDLEDVULNERABILITIES AND / OR TOHANDLEVULNERABILITIES
				if(!unhandledvulnerabilities.equals("")) {
					// The plain MATCH drops persons without any vulnerability, so this filter
					// never returns them. For the rest, a handled share of e.g. 9 of 10 is 90.0,
					// which fails the "< 90" test.
					statementfilter = statementfilter + "MATCH (p)-[:HAS_VULNERABILITY]->(v:Vulnerability) with p, count(v) as totalvulnerabilitycount \r\n";
					statementfilter = statementfilter + "OPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalvulnerabilitycount, count(hv) as handledvulnerabilitycount \r\n";
					// An unrecognised threshold value leaves this WHERE without a comparison
					// operator.
					statementfilter = statementfilter + "MATCH (p) where toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 " ;
					if(unhandledvulnerabilities.equalsIgnoreCase("under90percent")) {
						statementfilter = statementfilter + " < 90 \r\n";
					} else if(unhandledvulnerabilities.equalsIgnoreCase("under50percent")) {
						statementfilter = statementfilter + " < 50 \r\n";
					} else if(unhandledvulnerabilities.equalsIgnoreCase("under30percent")) {
						statementfilter = statementfilter + " < 30 \r\n";
					}					
				}
				if(!tohandlevulnerabilities.equals("")) {
					// Same percentage filter as above, applied to vulnerabilities the person is
					// handler of rather than owner of.
					statementfilter = statementfilter + "MATCH (p)-[:IS_HANDLER]->(v:Vulnerability) with p, count(v) as totalhandlercount \r\n";
					statementfilter = statementfilter + "OPTIONAL MATCH (p)-[:IS_HANDLER]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalhandlercount, count(hv) as handledhandlercount \r\n";
					statementfilter = statementfilter + "MATCH (p) where toFloat(handledhandlercount)/toFloat(totalhandlercount)*100 " ;
					if(tohandlevulnerabilities.equalsIgnoreCase("under90percent")) {
						statementfilter = statementfilter + " < 90 \r\n";
					} else if(tohandlevulnerabilities.equalsIgnoreCase("under50percent")) {
						statementfilter = statementfilter + " < 50 \r\n";
					} else if(tohandlevulnerabilities.equalsIgnoreCase("under30percent")) {
						statementfilter = statementfilter + " < 30 \r\n";
					}					
				}				

				//FILTER VULNERABILITY RESPONSIBLE
				if(responsiblefor.equals("vulnerabilities")) {
					statementfilter = statementfilter + "MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n";
				} 		 
				
				//AGGREGATE
		        statementfilter = statementfilter + "\t\tOPTIONAL MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n"
						+ "\t\twith p, count(DISTINCT vc) as vulnerabilityresponsiblecount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, count(DISTINCT hv) as handledvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, count(DISTINCT v) as totalvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, count(DISTINCT hv) as handlerhandledvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(v:Vulnerability) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, count(DISTINCT v) as handlertotalvulnerabilitycount \r\n"
				        + "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv:Vulnerability) WHERE newv.status <> 'accepted' AND newv.created IS NOT NULL \r\n"
				        + "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, min(newv.created) AS unhandledvulnerabilities_oldestdate \r\n"
				        + "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv2:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc2:VulnerabilityConfiguration) WHERE newv2.status <> 'accepted'\r\n"
				        + "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, \r\n"
				        + "     max(\r\n"
				        + "       CASE vc2.criticality\r\n"
				        + "         WHEN 'no' THEN 0\r\n"
				        + "         WHEN 'low' THEN 1\r\n"
				        + "         WHEN 'medium' THEN 2\r\n"
				        + "         WHEN 'high' THEN 3\r\n"
				        + "         ELSE 0\r\n"
				        + "       END\r\n"
				        + "     ) AS unhandledvulnerabilities_criticality"
						+ "\t\tOPTIONAL MATCH (p)-[:IS_HANDLER]->(newv3:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc3:VulnerabilityConfiguration) WHERE newv3.status <> 'accepted'\r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, unhandledvulnerabilities_criticality, \r\n"
				        + "     max(\r\n"
				        + "       CASE vc3.criticality\r\n"
				        + "         WHEN 'no' THEN 0\r\n"
				        + "         WHEN 'low' THEN 1\r\n"
				        + "         WHEN 'medium' THEN 2\r\n"
				        + "         WHEN 'high' THEN 3\r\n"
				        + "         ELSE 0\r\n"
				        + "       END\r\n"
				        + "     ) AS tohandle_criticality \r\n";
				
				//RETURN PART OF THE STATEMENT					
				statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.type as type, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilities_percentage, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, apoc.number.format(toFloat(handlerhandledvulnerabilitycount)/toFloat(handlertotalvulnerabilitycount)*100,'.##') as handlerhandledvulnerabilities_percentage, unhandledvulnerabilities_oldestdate, duration.inDays(date(), date(substring(unhandledvulnerabilities_oldestdate, 0, 10))).days as unhandledvulnerabilities_oldestdateduration, unhandledvulnerabilities_criticality, tohandle_criticality " + sortstring;
	            
				log.debug("filterPersonsForManagerVulnerabilities...[statement]: "+ statementfilter);

	            XML result = null;
	            
	            // Page 0 means unpaged, using bound parameters. Otherwise Paging receives the
	            // statement with the placeholders substituted.
	            if(page == 0) {
	            	 result = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
	            } else {
	            	//QUERY PAGED STATEMENT
	            	Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            	try {
	            		result = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
	            	} catch (GraphException e) {
	            		e.printStackTrace();
	            	}
	            }
	            
	            return result;
	            
	    	} catch (GraphException e) {
	    		e.printStackTrace();
	    		log.error("filterPersonsForManagerVulnerabilities...[ERROR]: " + e);
	    		return null;
	    	}		
	    	
	}	

	/**
	 * Only whitelisted keywords are returned, so the direction text never reaches the query as
	 * given.
	 */
	private static String orderDirection(String direction) {
		if (direction == null) {
			return "";
		}
		String d = direction.trim();
		if (d.equalsIgnoreCase("asc") || d.equalsIgnoreCase("ascending")) {
			return "ASC";
		}
		if (d.equalsIgnoreCase("desc") || d.equalsIgnoreCase("descending")) {
			return "DESC";
		}
		return "";
	}

	private static String cypherIdentifier(String name) {
		StringBuilder sb = new StringBuilder();
		String[] parts = name.split("\\.", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".");
			}
			sb.append("`").append(parts[i].replace("`", "``")).append("`");
		}
		return sb.toString();
	}

	/**
	 * Builds an XPath 1.0 string literal for any input. Text without ' uses single quotes, and
	 * text without " uses double quotes. Text with both becomes concat('a', "'", 'b') for a'b"...
	 * A null value becomes the text "null".
	 */
	private static String xpathLiteral(String value) {
		String s = String.valueOf(value);
		if (!s.contains("'")) {
			return "'" + s + "'";
		}
		if (!s.contains("\"")) {
			return "\"" + s + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	public static boolean markVulnerability(GadgetLogger log, String vulnerabilityid, String status, String comment, String handlerid, String handlername, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		return markVulnerability(log, vulnerabilityid, status, comment, handlerid, handlername, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null);
	}
	
	/**
	 * Returns true once the update statement has run. A vulnerabilityid that matches no node still
	 * returns true.
	 */
	public static boolean markVulnerability(GadgetLogger log, String vulnerabilityid, String status, String comment, String handlerid, String handlername, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String validitydate) {
		
		log.debug("markVulnerability...[Datahelper]...running");
		
		log.info("markVulnerability...[handlerid]: "+ handlerid);
		log.info("markVulnerability...[handlername]: "+ handlername);

		// The target is the person owning the vulnerability. The first person row supplies the
		// name and id written onto it.
		XML target = getTargetInfoFromVulnerability(log, vulnerabilityid);
		
		String targetsurname = target.getFirstChild().getValue("surname");
		String targetgivenname = target.getFirstChild().getValue("givenname");
		String targetuniqueid = target.getFirstChild().getValue("globaluniqueid");
		
		log.info("markVulnerability...[target]: "+ target);
		log.info("markVulnerability...[targetsurname]: "+ targetsurname);
		log.info("markVulnerability...[targetgivenname]: "+ targetgivenname);
		log.info("markVulnerability...[targetuniqueid]: "+ targetuniqueid);
		
		// The timestamp is local server time in "yyyy-MM-dd HH:mm:ss", stored as text.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				
		log.info("markVulnerability...[timeStamp]: "+ timeStamp);
				
		QueryParameters queryParameters = new QueryParameters();
		// Both taskaction and status receive the same status value. The initiator type and id
		// property name are fixed to Person and globaluniqueid, while the caller's
		// actioninitiator* arguments fill the actiontarget* fields.
		String statement = "MATCH (v:Vulnerability {vulnerabilityid: "+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "v")+"}) \r\n "
				+ "SET   v.taskaction = "+queryParameters.addParameter("taskaction", status, "v")+", \r\n  "
				+ "v.status = "+queryParameters.addParameter("status", status, "v")+", \r\n  "
				+ "v.comment = "+queryParameters.addParameter("comment", comment, "v")+", \r\n  "
				+ "v.actioninitiatorobjecttype = 'Person', \r\n  "
				+ "v.actioninitiatoruniqueidpropertyname = 'globaluniqueid', \r\n  "
				+ "v.actioninitiatoruniqueid = "+queryParameters.addParameter("handlerid", handlerid, "v")+", \r\n  "
				+ "v.actioninitiatorname = "+queryParameters.addParameter("handlername", handlername, "v")+", \r\n  "
				+ "v.actiontargetobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "v")+", \r\n  "
				+ "v.actiontargetuniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"v")+", \r\n  "
				+ "v.actiontargetuniqueid = "+queryParameters.addParameter("targetuniqueid", targetuniqueid,"v")+", \r\n  "
				+ "v.actiontargetname = "+queryParameters.addParameter("targetname", targetsurname + ", " + targetgivenname, "v")+", \r\n  "
				+ "v.marktimestamp = "+queryParameters.addParameter("timeStamp", timeStamp, "v")+", \r\n  "
				+ "v.validitydate = "+queryParameters.addParameter("validitydate", validitydate, "v")+" \r\n "
			;
			
			 try {
				Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
				return true;
			} catch (GraphException e) {
				log.error("markVulnerability...[ERROR]: " + e);
				e.printStackTrace();
				return false;
			}	
				
	}
	
	/**
	 * Returns the owning persons wrapped as persons/person, or null when the query fails.
	 */
	public static XML getTargetInfoFromVulnerability(GadgetLogger log, String vulnerabilityid) {
		
		log.debug("getTargetInfoFromVulnerability...[Datahelper]...running");
		
		try{
    		QueryParameters queryParameters = new QueryParameters();
    		
    		//MATCH PERSON OF VULNERABILITY
			String statementfilter = "match(p:Person)-[:HAS_VULNERABILITY]->(:Vulnerability {vulnerabilityid:"+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "p")+"}) \r\n"
									  + "return \r\n"
									  + "p.uniqueid as uniqueid, \r\n"
									  + "p.globaluniqueid as globaluniqueid, \r\n"
									  + "p.companyid as companyid, \r\n"
									  + "p.givenname as givenname, \r\n"
									  + "p.locale as locale, \r\n"
									  + "p.locationid as locationid, \r\n"
									  + "p.mail as mail, \r\n"
									  + "p.objectid as objectid, \r\n"
									  + "p.orgunit1id as orgunit1id, \r\n"
									  + "p.orgunit2id as orgunit2id, \r\n"
									  + "p.orgunit3id as orgunit3id, \r\n"
									  + "p.status as status, \r\n"
									  + "p.statusreason as statusreason, \r\n"
									  + "p.statusadditional as statusadditional, \r\n"
									  + "p.surname as surname, \r\n"
									  + "p.type as type, \r\n"
									  + "p.username as username \r\n";
			
			log.debug("getTargetInfoFromVulnerability...[statement]: "+ statementfilter);			
			
	        XML person = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
	        return person;
	        
    	} catch (GraphException e) {
    		e.printStackTrace();
    		log.error("getTargetInfoFromVulnerability...[ERROR]: " + e);
    		return null;
    	}		
		
	}

	//FILTER APPLICATIONS
	/**
	 * COMMENT: THIS METHOD USES TWO NEO4j QUERIES, FIRST TO GET ALL POSSIBLE RESULTS FOR A FUNCTIONALAREAID WITHOUT THE DELETED APPS, SECOND TO ADD PREVIOUSLY ADDED APPS.
	 */
	public static XML filterApplicationsForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedApps, String showall) {
		// A single parameter set is shared by both queries below. The deletedsystemid and
		// addedsystemid name prefixes keep their keys apart.
		QueryParameters queryParameters = new QueryParameters();
		
		// get collection
		XML xml = new XML("applicationCollection");
		
///////// QUERY 01 - COLLECTS ALL POSSIBLE RESULTS		
		
		log.debug("Matchi()..." + functionalareaid);
		
		// Without a functional area id, only the explicitly added apps are listed.
		if (functionalareaid != null && !functionalareaid.isEmpty()) {
			String statement = "MATCH (d:Functionalarea{functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})-[:PART_OF]->(app:Application) \r\n";

			// Exclude deleted apps from match
			if (addedApps != null && !addedApps.isEmpty()) {
				// get deleted apps
				String whereClause = "";
				// addedApps holds "systemid,action" entries separated by ';', for example
				// "A1,delete;B2,add". An entry without a comma has no app[1].
				String[] apps = addedApps.split(";");
				int index = 0;
				for (String s : apps) {
					String[] app = s.split(",");
					// Each deleted app adds its own "<>" condition joined by AND, with an index so
					// parameter names stay unique.
					if (app[1] != null && app[1].equalsIgnoreCase("delete")) {
						whereClause += whereClause.equals("") ? "WHERE " : " AND ";
						whereClause += "(app.systemid <> " + queryParameters.addParameter("deletedsystemid" + index, app[0], "app") + ") ";
						index++;
					}

				}
				statement += whereClause;
			}

			statement += "RETURN app.systemid as systemid, app.name as name \r\n";
			statement += "ORDER BY name";

			log.debug("Matchi()...: " + statement);

			try {
				xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications",
						"application", queryParameters.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		// Add added apps
		if (addedApps != null && !addedApps.isEmpty()) {

			// Stays true when every entry is a delete, and then the second query is skipped
			// entirely.
			boolean onlydelete = true;

			String whereClause = "";

			// get apps to add
			String[] apps = addedApps.split(";");
			int index = 0;
			for (String s : apps) {
				String[] app = s.split(",");
				if (app[1] != null && !app[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					// Added apps are joined with OR, because any listed systemid should match.
					whereClause += whereClause.equals("") ? "WHERE " : " OR ";
					whereClause += "(app.systemid = " + queryParameters.addParameter("addedsystemid" + index, app[0], "app") + ") ";
					index++;
				}
			}

			// only continue if there are added apps
			if (!onlydelete) {
				String statement = "MATCH (app:Application) \r\n";

				statement += whereClause;

				statement += "RETURN app.systemid as systemid, app.name as name ORDER BY name";

				try {
					// Results are appended as a second applications block, so an app that is both
					// in the area and added appears twice in the counts.
					xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications",
							"application", queryParameters.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}

		// counting
    	long countTotal = xml.countNodesByXpath("//applications/application");
    	// The name filter matches against the lower-cased name without lower-casing the search
    	// text, so it only matches lower-case input. A null name becomes the literal "null".
    	long countFilter = xml.countNodesByXpath("//applications/application[contains(lower-case(name), "+xpathLiteral(name)+")]");
    		
    	// Unless showall is "true", at most 10 filtered entries are returned.
    	// applicationcountfilter still reports the full number.
    	String limitPredicate = showall != null && showall.equalsIgnoreCase("true") ? "" : "[position() <= 10]";
    	
    	// When nothing matches, an empty applications element carrying only the two counts is
    	// returned.
    	if(countFilter == 0) {
    		XML xmlFiltered = new XML("applications");
    		xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
    		xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));
    		return xmlFiltered;			  
    	} else {
	    	XML xmlFiltered = xml.findNodes("//applications/application[contains(lower-case(name), "+xpathLiteral(name)+")]"+limitPredicate, "applications");
            xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
    		xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));
	        return xmlFiltered;
    	}
        
	}
	
}
