package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

	public static XML filterPersonsForManagerCertifications(GadgetLogger log, String managerglobaluniqueid, String surname, String givenname, String responsiblefor, String certificationid,  String opencertificationrequests, String tocertifyrequests, String duedate, String tocertifyduedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page)
	{		
		log.debug("filterPersonsForManagerCertifications...[Datahelper]...running");
		
		// only a plain sort direction may go into the ORDER BY clause
		sortdirection = "desc".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
		
		String sortstring = "";
		// Only sortfield values known here get a custom expression. Any other value falls through
		// to the generic branch below.
		if (sortfield != null && (sortfield.equals("surname") || sortfield.equals("givenname")))
		{
			// The name sort is lower-cased so that the order does not depend on letter case.
			sortstring = "toLower(" + sortfield + ") " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("responsibility"))
		{
			// Sorts by the total number of certifications the person is responsible for, summed
			// over all six types.
			sortstring = "(toInteger(rspersonscf) + toInteger(rspermissionscf) + toInteger(rsrolescf) + toInteger(rsrolesassignmentcf) + toInteger(rsaccountscf) + toInteger(rsexcessiverightscf)) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("opencertifications"))
		{
			// Rows whose percentage is the string 'NaN' get key 1, so they sort after all numeric
			// rows whichever direction is asked for. toFloat then orders the rest numerically
			// instead of as text.
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("opencertification_nextduedate"))
		{
			// Persons without a next due date are kept after all dated rows in either direction.
			sortstring = "CASE \r\n"
					+ "\tWHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, opencertification_nextduedate " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("tocertifyrequests"))
		{
			// Same 'NaN'-last ordering, applied to the to-certify percentage.
			sortstring = "CASE tocertificationrequests_unopenpercentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(tocertificationrequests_unopenpercentage) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("tocertify_nextduedate"))
		{
			// Same null-last ordering, applied to the to-certify due date.
			sortstring = "CASE \r\n"
					+ "\tWHEN tocertify_nextduedate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, tocertify_nextduedate " + sortdirection;
		}
		else
		{
			// the sort field is written into the statement, so keep only identifier characters
			sortstring = (sortfield == null ? null : sortfield.replaceAll("[^A-Za-z0-9_.]", "")) + " " + sortdirection;
		}
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			// addParameter returns the text that is placed into the statement, and the value goes
			// into queryParameters. Every user value below is added this way rather than pasted
			// in.
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +  "})\r\n";
			
			// An empty string means "no filter". These arguments must not be null, because equals
			// is called on them directly.
			if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals(""))
			{
				// first tracks whether a WHERE has already been written. Each later condition then
				// adds either WHERE or AND.
				boolean first = true;
				
				if (!surname.equals(""))
				{
					first = false;
					
					statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}
				
				if (!givenname.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
					
					first = false;
				}
				
				if (!type.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
					
					first = false;
				}
				
				if (!status.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					// "other" matches every status outside the six listed values. Any other value
					// is compared exactly.
					if (status.equalsIgnoreCase("other"))
					{
						statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					}
					else
					{
						statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
					}
					
					first = false;
				}
			}
			
			String where_certificationid = "";
			if (!certificationid.equals(""))
			{
				// A person passes only if they are linked to the given certification in at least
				// one of three ways: as responsible, through an own request, or as certifier. The
				// three counts are added up, so one link is enough.
				statementfilter += 
						"OPTIONAL MATCH (p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c1:Certification)\r\n" + 
						"  WHERE c1.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c1") + "\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr2:CertificationRequest)\r\n" + 
						"  <-[:OWNS_CERTIFICATIONREQUEST]-(c2:Certification)\r\n" + 
						"  WHERE c2.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c2") + "\r\n" + 
						"OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr3:CertificationRequest)\r\n" + 
						"  <-[:OWNS_CERTIFICATIONREQUEST]-(c3:Certification)\r\n" + 
						"  WHERE c3.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c3") + "\r\n" + 
						"WITH p, \r\n" + 
						"     COUNT(DISTINCT c1) + COUNT(DISTINCT c2) + COUNT(DISTINCT c3) AS certrelated\r\n" + 
						"\r\n" + 
						"WHERE certrelated > 0\r\n";
				
				// The same certificationid value is registered here under alias c. This clause is
				// reused after each later match on c.
				where_certificationid = "WHERE c.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c") + "\r\n";
			}
			
			// The MATCH here, unlike OPTIONAL MATCH, drops persons without any request. That keeps
			// totalrequestcount at 1 or more, so the division never divides by zero.
			if (!opencertificationrequests.equals(""))
			{
				statementfilter += 
						"MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with p, count(cr) as totalrequestcount \r\n";
				
				statementfilter += 
						"OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
						
				statementfilter += 
						"MATCH (p) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if (opencertificationrequests.equalsIgnoreCase("under90percent"))
				{
					statementfilter += " < 90 \r\n";
				}
				else if (opencertificationrequests.equalsIgnoreCase("under50percent"))
				{
					statementfilter += " < 50 \r\n";
				}
				else if (opencertificationrequests.equalsIgnoreCase("under30percent"))
				{
					statementfilter += " < 30 \r\n";
				}
			}
			
			// Same ratio filter as above, computed over the requests this person has to certify.
			if (!tocertifyrequests.equals(""))
			{
				statementfilter += 
						"MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest) with p, count(cr) as totalcertifiercount \r\n";
				
				statementfilter += 
						"OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalcertifiercount, count(cruo) as unopencertifiercount \r\n";
						
				statementfilter += 
						"MATCH (p) where toFloat(unopencertifiercount)/toFloat(totalcertifiercount)*100 ";
				
				if (tocertifyrequests.equalsIgnoreCase("under90percent"))
				{
					statementfilter += " < 90 \r\n";
				}
				else if (tocertifyrequests.equalsIgnoreCase("under50percent"))
				{
					statementfilter += " < 50 \r\n";
				}
				else if (tocertifyrequests.equalsIgnoreCase("under30percent"))
				{
					statementfilter += " < 30 \r\n";
				}
			}
			
			// When responsiblefor is "certifications", this is a required match. It keeps only
			// persons responsible for at least one certification.
			if (responsiblefor.equals("certifications"))
			{
				statementfilter += "MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification) \r\n";
			}
			
			// This chain works per person. Each OPTIONAL MATCH is followed by a WITH that
			// aggregates by p, so the row count goes back to one per person before the next match
			// starts. A person with no matches keeps a row and gets zero counts or null dates.
			statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					 + where_certificationid
					 + "WITH p, cr, c,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					 + "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					 + "         ELSE c.timeperioddate\r\n"
					 + "     END AS dueDate\r\n"
					 + "WITH p, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					 + "WITH p, dueDate, remainingDays,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN remainingDays <= critical THEN 2\r\n"
					 + "         WHEN remainingDays <= warning THEN 1\r\n"
					 + "         ELSE 0\r\n"
					 + "     END AS criticality\r\n"
					 + "ORDER BY p, criticality DESC, remainingDays ASC\r\n"
					 + "WITH p, collect({\r\n"
					 + "    dueDate: dueDate, \r\n"
					 + "    criticality: criticality, \r\n"
					 + "    remainingDays: remainingDays\r\n"
					 + "}) AS sortedRequests\r\n"
					 + "WITH p, head(sortedRequests) AS next \r\n"
					 + "WITH p, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					 + buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration")
					 + "OPTIONAL MATCH(p)-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, cr, c,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					 + "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					 + "         ELSE c.timeperioddate\r\n"
					 + "     END AS dueDate\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, remainingDays,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN remainingDays <= critical THEN 2\r\n"
					 + "         WHEN remainingDays <= warning THEN 1\r\n"
					 + "         ELSE 0\r\n"
					 + "     END AS criticality\r\n"
					 + "ORDER BY p, criticality DESC, remainingDays ASC\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, collect({\r\n"
					 + "    dueDate: dueDate, \r\n"
					 + "    criticality: criticality, \r\n"
					 + "    remainingDays: remainingDays\r\n"
					 + "}) AS sortedRequests\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, head(sortedRequests) AS next_tocertify \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, next_tocertify.dueDate AS tocertify_nextduedate, next_tocertify.criticality as tocertify_criticality, next_tocertify.remainingDays as tocertify_nextduedateduration \r\n"
					 + buildDuedateFilter(tocertifyduedate, "tocertify_criticality", "tocertify_nextduedateduration")
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSONS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, count(c) as rspersonscf\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNT2PERMISSIONASSIGNMENTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, count(c) as rspermissionscf\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ROLES'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, count(c) as rsrolescf    \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2ROLEASSIGNMENTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, count(c) as rsrolesassignmentcf  \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, count(c) as rsaccountscf  \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2EXCESSIVERIGHTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, count(c) as rsexcessiverightscf  \r\n"
					 + "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					 + where_certificationid
					 + (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, count(cr) as unopencertifications\r\n"
					 + "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, count(cr) as certifications\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, certifications, count(cr) as tocertificationrequests\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					 + where_certificationid
					 + (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, certifications, tocertificationrequests, count(cr) as tocertificationrequests_unopen\r\n";
			// The percentages are formatted to at most two decimals. For example, 1 of 3 gives
			// "33.33".
			statementfilter += "RETURN "
					+ "p.surname as surname, p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, "
					+ "rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, "
					+ "unopencertifications, "
					+ "certifications, "
					+ "apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, "
					+ "tocertificationrequests, "
					+ "tocertificationrequests_unopen, "
					+ "apoc.number.format(toFloat(tocertificationrequests_unopen)/toFloat(tocertificationrequests)*100,'.##') as tocertificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n" 
					+ "opencertification_criticality, \r\n"
					+ "tocertify_nextduedate, tocertify_nextduedateduration, \r\n"
					+ "tocertify_criticality \r\n"
					+ "ORDER BY " + sortstring;

			log.debug("filterPersonsForManagerCertifications...[statement]: " + statementfilter);
			// Page 0 returns the whole result in one call with bound parameters.
			if (page == 0) {
				// no paging necessary just use regular cypher statement
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person",
						queryParameters.getQueryParameters());
			} else {

				// use regular cypher statement with pagination
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					// The paged call takes a statement with the parameters already written in, not
					// a parameter map.
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
					// A failure while paging yields null, as does the outer failure path.
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerCertifications...[ERROR]: " + e);
		}
		
		// null is the result whenever the query fails.
		return null;
	}
	
	public static XML filterAccountsForGovernanceView(GadgetLogger log, String name, String surname, String givenname, String application, String certificationname, String opencertificationrequests, String duedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		// Passes null for the two leading arguments of the fuller overload.
		return filterAccountsForGovernanceView(log, null, null, name, surname, givenname, application, certificationname, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
	}
	
}
