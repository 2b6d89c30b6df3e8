package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

	/**
	 * Returns one row per distinct configuration owning a vulnerability of any person the manager
	 * manages, ordered by name. Returns null when the query fails.
	 */
	public static XML getVulnerabilitiesForManager(GadgetLogger log, String manageruniqueid)
	{
		log.debug("getVulnerabilitiesForManager...[Datahelper]...running");
		
		try 
		{
			
			QueryParameters queryParameters = new QueryParameters();

			// The manager id goes in as a query parameter; addParameter returns the placeholder
			// written into the text.
			String statementfilter="MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("manageruniqueid", manageruniqueid, "man")+"})\r\n"
									+ "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"
									+ "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name ORDER BY name";
	
			log.debug("getVulnerabilitiesForManager...[statement]: "+statementfilter);
			
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities", "vulnerability", queryParameters.getQueryParameters());
			
			
			return accounts;
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("getVulnerabilitiesForManager...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * Lists configurations owning the person's vulnerabilities, at most 10 unless showall is
	 * "true" in any case. An empty or null name disables the name filter. Returns null on query
	 * failure.
	 */
	public static XML filterVulnerabilitiesForPerson(GadgetLogger log, String globaluniqueid, String name, String showall)
	{
		log.debug("filterVulnerabilitiesForPerson...[Datahelper]...running");
		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			// set name filter
			if(name!=null && !name.equals("")) statementfilter+=" WHERE tolower(vc.name) contains "+queryParameters.addParameter("name", name, "vc")+"\r\n";
			
			// add return part of statement
				
			statementfilter+= "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name, p.globaluniqueid as person_globaluniqueid \r\n"
									+ "ORDER BY name";

			// if not showall add limit
			if(showall==null || !showall.equalsIgnoreCase("true")) statementfilter+=" limit 10";
			
			// statement createt - let's go
			log.debug("filterVulnerabilitiesForPerson...[statement]: "+statementfilter);
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities", "vulnerability", queryParameters.getQueryParameters());
			
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPerson...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * count(vc) counts matched paths, so a configuration owning several of the person's
	 * vulnerabilities counts once per vulnerability.
	 */
	public static XML filterVulnerabilitiesForPersonCount(GadgetLogger log, String globaluniqueid)
	{		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			
			// add return part of statement
				
			statementfilter+= "RETURN count(vc) as vulnerabilitycount";
			
			// statement createt - let's go
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilitycounts", "vulnerabilitycount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPersonCount...[ERROR]: "+e);
			return null;
		}
		
	}
	/**
	 * Same count as above, narrowed by the optional name filter. The result is read back under the
	 * element name vulnerabilitycountfilter.
	 */
	public static XML filterVulnerabilitiesForPersonCount(GadgetLogger log, String globaluniqueid, String name)
	{
		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			
			// set name filter
			if(name!=null && !name.equals("")) statementfilter+=" WHERE tolower(vc.name) contains "+queryParameters.addParameter("name", name, "vc")+"\r\n";
			
			// add return part of statement
				
			statementfilter+= "RETURN count(vc) as vulnerabilitycountfilter";
			
			// statement createt - let's go
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilitycounts", "vulnerabilitycountfilter", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPersonCount...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * Builds the person overview with vulnerability counts, percentages, oldest open date and
	 * criticality. Filters are applied before the aggregates, and only the resolved sort string is
	 * appended at the end.
	 */
	public static XML filterPersonsVulnerabilities(GadgetLogger log, String surname, String givenname, String responsiblefor, String unhandledvulnerabilities, String tohandlevulnerabilities, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection)
	{
		log.debug("filterPersonsVulnerabilities...[Datahelper]...running");
		
		// only ASC or DESC may reach the query
		sortdirection = (sortdirection!=null && sortdirection.trim().equalsIgnoreCase("desc")) ? "DESC" : "ASC";
		
		// sort string
		String sortstring= "ORDER BY ";
		
		if(sortfield!=null && sortfield.equals("surname"))
		{
			sortstring+="surnamelow " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("givenname")) {
			sortstring+="givennamelow " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("responsibility")) {
			sortstring+="vulnerabilityresponsiblecount " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("unhandledvulnerabilities_oldestdate")) {
			// The CASE key has no direction and so always sorts ascending. Persons without an open
			// dated vulnerability get 1 and stay last, whichever direction is chosen for the date
			// itself.
			sortstring+="CASE \r\n"
					+ "\tWHEN unhandledvulnerabilities_oldestdate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, unhandledvulnerabilities_oldestdate " + sortdirection;

		} else if(sortfield!=null && sortfield.equals("unhandledvulnerabilities")) {
			// The percentage comes back as a formatted string and is 'NaN' when a person has no
			// vulnerabilities (0/0). Those rows always sort last, and toFloat makes the rest order
			// numerically, so 75 sorts before 100.
			sortstring+="CASE handledvulnerabilities_percentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(handledvulnerabilities_percentage) " + sortdirection;

		} else if(sortfield!=null && sortfield.equals("tohandlevulnerabilities")) {
			// Same ordering as above for the handler percentage: 'NaN' rows last, the rest
			// numeric.
			sortstring+="CASE handlerhandledvulnerabilities_percentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(handlerhandledvulnerabilities_percentage) " + sortdirection;

		} else if(sortfield==null || sortfield.matches("\\w+")) sortstring+=sortfield + " " + sortdirection;
		// any other sort field is not a plain identifier and is left out of the query
		else sortstring="";
		

		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person)\r\n";

			// set filter
			if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals(""))
			{
				boolean first=true;
				
				// surname
				if(!surname.equals("")) 
				{
					statementfilter+=" WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
					first=false;
				}

				// given name
				if(!givenname.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					statementfilter+="p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
					first=false;
				}
				
				// type
				if(!type.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					statementfilter+=" p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";
					first=false;
				}
				
				// status
				if(!status.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					if(status.equalsIgnoreCase("other"))
					{
						// Persons whose status is missing also fail these comparisons, because a
						// comparison with null is not true in Cypher.
						statementfilter+=" ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else
					{
						statementfilter+=" p.status = "+queryParameters.addParameter("status", status, "p")+" ";
					}
					
					first=false;
				}
			}
			
			// unhandled vulnerabilities
			
			if(!unhandledvulnerabilities.equals("") )
			{
				// A plain MATCH drops every person without a vulnerability, so the total below is
				// at least 1 and the division never divides by zero.
				statementfilter+="MATCH (p)-[:HAS_VULNERABILITY]->(v:Vulnerability) with p, count(v) as totalvulnerabilitycount \r\n";
				statementfilter+="OPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalvulnerabilitycount, count(hv) as handledvulnerabilitycount \r\n";
				// Handled share in percent. For example, 9 handled of 10 gives 90, which is not
				// under 90, while 8 of 10 gives 80 and passes "under90percent".
				statementfilter+="MATCH (p) where toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 ";
				if(unhandledvulnerabilities.equalsIgnoreCase("under90percent"))
				{
					statementfilter+=" < 90 \r\n";
				} else if(unhandledvulnerabilities.equalsIgnoreCase("under50percent"))
				{
					statementfilter+=" < 50 \r\n";
				} else if(unhandledvulnerabilities.equalsIgnoreCase("under30percent"))
				{
					statementfilter+=" < 30 \r\n";
				}
			}
			
			// to handle vulnerabilities
			if(!tohandlevulnerabilities.equals("") )
			{
				// Same filter for vulnerabilities the person handles: persons with no IS_HANDLER
				// link are dropped here.
				statementfilter+="MATCH (p)-[:IS_HANDLER]->(v:Vulnerability) with p, count(v) as totalhandlercount \r\n";
				statementfilter+="OPTIONAL MATCH (p)-[:IS_HANDLER]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalhandlercount, count(hv) as handledhandlercount \r\n";
				statementfilter+="MATCH (p) where toFloat(handledhandlercount)/toFloat(totalhandlercount)*100 ";
				if(tohandlevulnerabilities.equalsIgnoreCase("under90percent"))
				{
					statementfilter+=" < 90 \r\n";
				} else if(tohandlevulnerabilities.equalsIgnoreCase("under50percent"))
				{
					statementfilter+=" < 50 \r\n";
				} else if(tohandlevulnerabilities.equalsIgnoreCase("under30percent"))
				{
					statementfilter+=" < 30 \r\n";
				}
			}
			// responsible for
			
			if(responsiblefor.equals("vulnerabilities"))
			{
				// Keeps only persons responsible for at least one configuration. The later "with
				// p, count(DISTINCT vc)" folds the extra rows per configuration back into one row
				// per person.
				statementfilter+="MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n";
			}

			// add return part of statement
			
			statementfilter+="\t\tOPTIONAL MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n"
					+ "\t\twith p, count(DISTINCT vc) as vulnerabilityresponsiblecount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, count(DISTINCT hv) as handledvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, count(DISTINCT v) as totalvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, count(DISTINCT hv) as handlerhandledvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(v:Vulnerability) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, count(DISTINCT v) as handlertotalvulnerabilitycount \r\n"		
							
					+ "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv:Vulnerability) WHERE newv.status IN ['new', 'reset'] AND newv.created IS NOT NULL \r\n"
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
					+ "     ) AS tohandle_criticality \r\n"

					+ "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.type as type, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, "
					+ "apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilities_percentage, "
					+ "handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, apoc.number.format(toFloat(handlerhandledvulnerabilitycount)/toFloat(handlertotalvulnerabilitycount)*100,'.##') as handlerhandledvulnerabilities_percentage, "
					+ "unhandledvulnerabilities_oldestdate, "
					+ "duration.inDays(date(), date(substring(unhandledvulnerabilities_oldestdate, 0, 10))).days as unhandledvulnerabilities_oldestdateduration, "
					+ "unhandledvulnerabilities_criticality, tohandle_criticality "
					+ sortstring;
				
			
			
			// statement createt - let's go
			log.debug("filterPersonsVulnerabilities...[statement]: "+statementfilter);
			
			// Page 0 returns every matching person in one result. Any other page goes through
			// Paging, which gets no parameter map, so the placeholders are first replaced by their
			// values in the statement text.
			if(page==0)	
			{			
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			
				return xml;
			}	else
			{
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try 
				{
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					
					return xmlPage;
				} catch (GraphException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterPersonsVulnerabilities...[ERROR]: "+e);
			return null;
		}
		
	}
	

}
