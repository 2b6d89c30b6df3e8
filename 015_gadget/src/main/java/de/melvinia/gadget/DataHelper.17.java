package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {
	public static XML filterPersonsSeperationoffunction(GadgetLogger log, String surname, String givenname, String responsiblefor,
			String sodfindings, String functionalarea, String vulnerability, String type,
			String status, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {

		log.debug("filterPersonsSeperationoffunction...[Datahelper]...running");
		
		Double.toString(3.993000000000001);
		Double.toString(1.3310000000000004);
		Double.toString(2.662000000000001);
		
		// sort field and direction are put into the query as text, so only plain identifier characters may pass
		if (sortfield != null) {
			sortfield = sortfield.replaceAll("[^A-Za-z0-9_.]", "");
		}
		if (sortdirection != null) {
			sortdirection = sortdirection.replaceAll("[^A-Za-z]", "");
		}
		
		// Known UI field names are mapped to the lowercase or computed columns of the RETURN
		// clause. Any other field goes in unmapped, so it must name a returned column. A null
		// field or direction is put in as the text "null".
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring = sortstring + "surnamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring = sortstring + "givennamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring = sortstring + "dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
			sortstring = sortstring + "numberofsodfindings " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring = sortstring + "vulnerabilitycount " + sortdirection;
		} else {
			// A sort field that is empty after the filtering above leaves "ORDER BY " with only
			// the direction after it.
			sortstring = sortstring + sortfield + " " + sortdirection;
		}
		

		try {

						
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person)\r\n";
			boolean first = true;
	
			// Every filter string except functionalarea and responsiblefor must be non-null, or
			// equals throws. An empty string means no filter. Surname is always the first
			// condition, so it can start WHERE without looking at the first flag.
			if (!surname.equals("")  || !givenname.equals("")  ||  !type.equals("") || !status.equals("") ||!sodfindings.equals("")||!vulnerability.equals("")  ) {
				first = true;		
				if (!surname.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE p.surnamelow contains" + " "
							+ queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}	
				if (!givenname.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}	
					statementfilter = statementfilter + "p.givennamelow contains" + " "
							+ queryParameters.addParameter("givenname", givenname, "p") + "\r\n";		
					first = false;
				}				
				if (!type.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					statementfilter = statementfilter + " p.type = " + queryParameters.addParameter("type", type, "p")
							+ "\r\n";
					first = false;	
				}		
				if (!status.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					// "other" matches any status outside the six listed values. It is compared
					// case-insensitively, while the other values go into the query as given.
					if (status.equalsIgnoreCase("other")) {
						statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p")
								+ " ";
					}
					first = false;
				}								
				// Only "no" and "yes" add a condition here. "low", "medium" and "high" are handled
				// by the MATCH clauses further down, and any other value gives no sodfindings
				// filter at all.
				if (sodfindings.equals("no") || sodfindings.equals("yes")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (sodfindings.equals("no")) {
						statementfilter = statementfilter + " NOT (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} else if (sodfindings.equals("yes")){
						statementfilter = statementfilter + " (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} 					
					first = false;
				}				
				if (!vulnerability.equals("")) {
					// This MATCH comes after any WHERE built above, so those conditions stay on
					// the first MATCH, and this WHERE applies to the vulnerability match alone.
					// There must be no further filter text after it.
					statementfilter = statementfilter + "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n" +
											"WHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc");
					first = false;
				}				
			}
			
			// This is a plain MATCH and not an OPTIONAL one, so persons without a data area drop
			// out. The repeated rows are merged later by WITH DISTINCT p.
			if (responsiblefor.equals("dataareas")) {
				statementfilter = statementfilter + "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
			}
			
			// Unlike the other filters, this one checks for null, so a null functional area just
			// turns the filter off.
			if (functionalarea != null && !functionalarea.equals("")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0:Functionalarea) \r\n" + 
											"WHERE fa0.functionalareaid = " + queryParameters.addParameter("functionalareaid", functionalarea, "fa0");
			}
						
			// A person is kept only if at least one finding joins two functional areas whose
			// IN_CONFLICT link has this criticality. The yes/no check earlier ignores these three
			// values.
			if (sodfindings.equals("low")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("medium")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("high")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			}
			
			// The criticality filter is on only for "low", "medium" or "high". The parameter is
			// still always added, because the count expression below refers to it in both cases.
			// When the filter is off it holds "" and the filtered count is not used.
			boolean criticalityFilterActive = sodfindings != null && (sodfindings.equals("low") || sodfindings.equals("medium") || sodfindings.equals("high"));
			String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? sodfindings : "", "rcrit");
		
			// Every person that passes the filters gets its counts recomputed over all its links,
			// so the counts never shrink to the narrower filter matches. WITH DISTINCT p first
			// folds away the duplicate rows that the filter MATCH clauses produce.
			statementfilter = statementfilter + "\t\tWITH DISTINCT p \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n" + 
													"\t\twith p, count(DISTINCT d) as dataarearesponsiblecount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, count(DISTINCT v) as vulnerabilitycount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, count(DISTINCT fa) as numberoffunctionalareas \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(fcrit:SODFinding) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit \r\n" + 
													"\t\tOPTIONAL MATCH (facrit:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, collect(DISTINCT facrit) as facritfas \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, facritfas[0] as facrit1, facritfas[1] as facrit2 \r\n" + 
													"\t\tOPTIONAL MATCH (facrit1)-[rcrit:IN_CONFLICT]-(facrit2) \r\n" + 
													"\t\tOPTIONAL MATCH (so1crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so1crit)-[:ASSIGNED_TO]->(facrit1) \r\n" + 
													"\t\tOPTIONAL MATCH (so2crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so2crit)-[:ASSIGNED_TO]->(facrit2) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n" + 
													"\t\tcollect(DISTINCT rcrit.criticality) as criticalities, \r\n" + 
													"\t\tcount(fcrit) as numberofsodfindingstotal, \r\n" + 
													"\t\tcount(CASE WHEN rcrit.criticality = " + activeCriticalityParam + " THEN fcrit END) as numberofsodfindingsfiltered \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n"
													+ (criticalityFilterActive ?
													"\t\tnumberofsodfindingsfiltered as numberofsodfindings, " + activeCriticalityParam + " as highestcriticality \r\n"
													:
													"\t\tnumberofsodfindingstotal as numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\n"
													);
							
			statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, "
											+ "p.type as type, p.vulnerability as vulnerability, numberofsodfindings, dataarearesponsiblecount, numberoffunctionalareas, highestcriticality, vulnerabilitycount " + sortstring;

			log.debug("filterPersonsSeperationoffunction...[statement]: " + statementfilter);
			
			// Page 0 runs the query with bound parameters and returns every row. Other pages go
			// through Paging with the parameter values put into the text, using pagesize and the
			// page number.
			if (page == 0) {
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"persons", "person",
						queryParameters.getQueryParameters());
				return xml;
			} else {
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            try {
					XML xml = paging.getXML(
						queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xml;
	            } catch (GraphException e) {
					e.printStackTrace();
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsSeperationoffunction...[ERROR]: " + e);
			return null;
		}
	
	}

	/**
	 * This works the same as filterPersonsSeperationoffunction, but only for persons whose
	 * IS_PERSONMANAGER link comes from the person with this globaluniqueid. The id is passed as a
	 * parameter. Any change to one method has to be made in the other as well.
	 */
	public static XML filterPersonsForManagerSeperationoffunction(GadgetLogger log, String manageruniqueid, String surname, String givenname, String responsiblefor,
			String sodfindings, String functionalarea, String vulnerability, String type,
			String status, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {

		log.debug("filterPersonsForManagerSeperationoffunction...[Datahelper]...running");
		
		// sort field and direction are put into the query as text, so only plain identifier characters may pass
		if (sortfield != null) {
			sortfield = sortfield.replaceAll("[^A-Za-z0-9_.]", "");
		}
		if (sortdirection != null) {
			sortdirection = sortdirection.replaceAll("[^A-Za-z]", "");
		}
		
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring = sortstring + "surnamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring = sortstring + "givennamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring = sortstring + "dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
			sortstring = sortstring + "numberofsodfindings " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring = sortstring + "vulnerabilitycount " + sortdirection;
		} else {
			sortstring = sortstring + sortfield + " " + sortdirection;
		}
		

		try {

			
			QueryParameters queryParameters = new QueryParameters();
			
			// The manager's id is bound inline in the first MATCH pattern, so the WHERE filters
			// that follow still apply to p.
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})\r\n";
			boolean first = true;
	
			// The same null rule applies here: every filter string except functionalarea must be
			// non-null.
			if (!surname.equals("")  || !givenname.equals("")  || !type.equals("") || !status.equals("") ||!sodfindings.equals("")||!vulnerability.equals("")  ) {
				first = true;		
				if (!surname.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE p.surnamelow contains" + " "
							+ queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}	
				if (!givenname.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}	
					statementfilter = statementfilter + "p.givennamelow contains" + " "
							+ queryParameters.addParameter("givenname", givenname, "p") + "\r\n";		
					first = false;
				}				
				if (!type.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					statementfilter = statementfilter + " p.type = " + queryParameters.addParameter("type", type, "p")
							+ "\r\n";
					first = false;	
				}		
				if (!status.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (status.equalsIgnoreCase("other")) {
						statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p")
								+ " ";
					}
					first = false;
				}								
				if (sodfindings.equals("no") || sodfindings.equals("yes")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (sodfindings.equals("no")) {
						statementfilter = statementfilter + " NOT (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} else if (sodfindings.equals("yes")){
						statementfilter = statementfilter + " (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";								
					}								
					first = false;
				}				
				if (!vulnerability.equals("")) {
					statementfilter = statementfilter + "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n" +
											"WHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc");
					first = false;
				}				
			}
			
			if (responsiblefor.equals("dataareas")) {
				statementfilter = statementfilter + "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
			}
			
			if (functionalarea != null && !functionalarea.equals("")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0:Functionalarea) \r\n" + 
											"WHERE fa0.functionalareaid = " + queryParameters.addParameter("functionalareaid", functionalarea, "fa0");
			}
			
						
			if (sodfindings.equals("low")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("medium")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("high")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			}
			
			boolean criticalityFilterActive = sodfindings != null && (sodfindings.equals("low") || sodfindings.equals("medium") || sodfindings.equals("high"));
			String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? sodfindings : "", "rcrit");
		
			statementfilter = statementfilter + "\t\tWITH DISTINCT p \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n" + 
													"\t\twith p, count(DISTINCT d) as dataarearesponsiblecount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, count(DISTINCT v) as vulnerabilitycount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, count(DISTINCT fa) as numberoffunctionalareas \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(fcrit:SODFinding) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit \r\n" + 
													"\t\tOPTIONAL MATCH (facrit:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, collect(DISTINCT facrit) as facritfas \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, facritfas[0] as facrit1, facritfas[1] as facrit2 \r\n" + 
													"\t\tOPTIONAL MATCH (facrit1)-[rcrit:IN_CONFLICT]-(facrit2) \r\n" + 
													"\t\tOPTIONAL MATCH (so1crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so1crit)-[:ASSIGNED_TO]->(facrit1) \r\n" + 
													"\t\tOPTIONAL MATCH (so2crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so2crit)-[:ASSIGNED_TO]->(facrit2) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n" + 
													"\t\tcollect(DISTINCT rcrit.criticality) as criticalities, \r\n" + 
													"\t\tcount(fcrit) as numberofsodfindingstotal, \r\n" + 
													"\t\tcount(CASE WHEN rcrit.criticality = " + activeCriticalityParam + " THEN fcrit END) as numberofsodfindingsfiltered \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n"
													+ (criticalityFilterActive ?
													"\t\tnumberofsodfindingsfiltered as numberofsodfindings, " + activeCriticalityParam + " as highestcriticality \r\n"
													:
													"\t\tnumberofsodfindingstotal as numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\n"
													);
			statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, "
												+ "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, p.vulnerability as vulnerability, numberofsodfindings, dataarearesponsiblecount, numberoffunctionalareas, highestcriticality, vulnerabilitycount " + sortstring;
			
			log.debug("filterPersonsForManagerSeperationoffunction...[statement]: " + statementfilter);
			
			if (page == 0) {
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"persons", "person",
						queryParameters.getQueryParameters());
				
				return xml;
				
			} else {
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            try {
					XML xml = paging.getXML(
						queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xml;
	            } catch (GraphException e) {
					e.printStackTrace();
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerSeperationoffunction...[ERROR]: " + e);
			return null;
		}
	
	}

}
