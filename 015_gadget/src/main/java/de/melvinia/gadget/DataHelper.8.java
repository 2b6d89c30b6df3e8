package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

/**
 * Builds Cypher queries for the governance views: one row per account or permission with its
 * application, certification counts and the next due date, returned as XML.
 */
public class DataHelper {

   /**
    * name, surname, givenname, application, certificationid, opencertificationrequests and
    * type/status must be non-null; an empty string means "no filter" and null throws. page 0
    * returns all rows, any other page goes through Paging with pagesize.
    */
   public static XML filterAccountsForGovernanceView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String surname, String givenname, String application, String certificationid, String opencertificationrequests, String duedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		log.debug("filterAccountsForGovernanceView...[Datahelper]...running");

		String sortstring = "";
		sortdirection = sortDirection(sortdirection);
		
		// These two columns are sorted case-insensitively; the caller's field name is pasted in
		// unquoted, which is only possible because it matched a fixed literal.
		if(sortfield!=null && ( sortfield.equals("name") || sortfield.equals("applicationname") ) ) {
			sortstring = "tolower("+sortfield+") "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertifications")) {
			// The percentage is a formatted string and is 'NaN' when an item has no certification
			// requests (0/0). The CASE puts those rows last in either direction, then sorts the
			// rest numerically.
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "	WHEN 'NaN' THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertification_nextduedate")) {
			// Rows without a pending due date get key 1, so they stay after dated rows whether
			// sorting ASC or DESC.
			sortstring = "CASE \r\n"
					+ "	WHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, opencertification_nextduedate "+sortdirection;
		} else {
			// Any other field is backquoted, so it is treated only as a column name from the
			// RETURN clause.
			sortstring = sortField(sortfield)+" "+sortdirection;
		}

		try {	
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "";

			if(managerglobaluniqueid!=null && !managerglobaluniqueid.isEmpty()) {

				if(managertype!=null && managertype.equals("accountresponsible")) {
					// Parameters are registered in queryParameters and referenced by placeholder,
					// never concatenated as values. The same object later supplies them to getXML
					// or substitutes them for Paging.
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_ACCOUNTRESPONSIBLE]->(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application)\r\n";
				} else {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_ACCOUNT]->(acc:Account)\r\n";
				}
			} else {
				statementfilter = "MATCH(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";
			}

			// The first condition appended must start with WHERE and each later one with AND;
			// first records whether a WHERE has been written yet.
			if(!name.equals("") || !surname.equals("") || !givenname.equals("") || !application.equals("") || !type.equals("") || !status.equals("")) {
				boolean first = true;
				if(!name.equals("")) {
					first = false;
					// Name is compared against tolower(acc.name), while surname and givenname use
					// stored lowercase properties; all are substring matches.
					statementfilter += " WHERE tolower(acc.name) contains "+ queryParameters.addParameter("name", name, "acc") +"\r\n";
				}
				if(!surname.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					statementfilter += "acc.surnamelow contains "+ queryParameters.addParameter("surname", surname, "acc") +"\r\n";
					first = false;
				}
				if(!givenname.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "acc.givennamelow contains "+ queryParameters.addParameter("givenname", givenname, "acc") +"\r\n";
					first = false;
				}
				if(!application.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "app.systemid = "+ queryParameters.addParameter("application", application, "app") +"\r\n";
					first = false;
				}
				if(!type.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " acc.type = "+ queryParameters.addParameter("type", type, "acc") +"\r\n";
					first = false;
				}
				if(!status.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " acc.status = "+ queryParameters.addParameter("status", status, "acc") +"\r\n";
					first = false;
				}
			}

			String where_certificationid = "";
			
			// This count-and-filter step keeps only accounts with at least one request in the
			// chosen certification. It also narrows the row variables to acc and app, so later
			// clauses may refer only to those.
			if(!certificationid.equals("")) {
				statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr1:CertificationRequest)\r\n"
						+ "  <-[:OWNS_CERTIFICATIONREQUEST]-(c1:Certification)\r\n"
						+ "  WHERE c1.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c1") +"\r\n"
						+ "WITH acc, app, \r\n"
						+ "     COUNT(DISTINCT c1) AS certrelated\r\n"
						+ "\r\n"
						+ "WHERE certrelated > 0\r\n";
				
				// Reused in the later OPTIONAL MATCH clauses so that counts and due dates only
				// consider requests of this certification.
				where_certificationid = "WHERE c.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c") +"\r\n";
			}
			
			// Keeps accounts whose share of closed requests (certified or declined) lies below the
			// threshold. Example: 3 closed out of 10 is 30, which passes under50percent but not
			// under30percent. The plain MATCH drops accounts that have no requests at all.
			if(!opencertificationrequests.equals("")) {
				statementfilter += "MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with acc, app, count(cr) as totalrequestcount \r\n";
				statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with acc, app, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
				// An unrecognised value leaves this expression without a comparison, so only the
				// three listed options produce a complete query.
				statementfilter += "MATCH (acc) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if(opencertificationrequests.equalsIgnoreCase("under90percent")) {
					statementfilter += " < 90 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under50percent")) {
					statementfilter += " < 50 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under30percent")) {
					statementfilter += " < 30 \r\n"; 
				} 
			}
			
			// Due date per request: a closed request uses its validity date, an open one its own
			// period date, falling back to the certification's. Criticality is 2 at or below the
			// critical threshold in days, 1 at or below warning, otherwise 0.
			statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ where_certificationid
					+ "WITH acc, app, cr, c,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS dueDate\r\n"
					+ "WITH acc, app, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH acc, app, dueDate, remainingDays,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN remainingDays <= critical THEN 2\r\n"
					+ "         WHEN remainingDays <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "ORDER BY acc, criticality DESC, remainingDays ASC\r\n"
					+ "WITH acc, app, collect({\r\n"
					+ "    dueDate: dueDate, \r\n"
					+ "    criticality: criticality, \r\n"
					+ "    remainingDays: remainingDays\r\n"
					+ "}) AS sortedRequests\r\n"
					+ "WITH acc, app, head(sortedRequests) AS next \r\n"
					+ "WITH acc, app, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					+ buildDuedateFilter(duedate, "opencertification_criticality","opencertification_nextduedateduration")
					+ "OPTIONAL MATCH(acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ (where_certificationid.isEmpty()?" WHERE ":" AND ")
					+ "cr.status IN ['certified', 'declined'] \r\n"
					+ "WITH acc, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, count(cr) as unopencertifications\r\n"
					+ "OPTIONAL MATCH(acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					+ where_certificationid
					+ "WITH acc, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, unopencertifications, count(cr) as certifications\r\n";
			
			// The percentage is closed over all requests of running certifications, formatted to
			// two decimals; zero requests give NaN, which the sort above handles.
			statementfilter +=	 "RETURN acc.name as name, acc.surname as surname, acc.givenname as givenname, acc.uniqueid as uniqueid, acc.globaluniqueid as globaluniqueid, acc.status as status, acc.type as type, app.name as applicationname, app.systemid as systemid, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n"
								+ "opencertification_criticality \r\n"
								+ "ORDER BY "+sortstring;

			log.debug("filterAccountsForGovernanceView...[statement]: "+statementfilter);

			// The unpaged call passes parameters separately; the paged call needs them inlined
			// first with replacePlaceholderParameter.
			if(page==0){

				//without paging
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "accounts", "account", queryParameters.getQueryParameters());
			}else {
				//with paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "accounts", "account", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					// A paging failure is only printed, and the method then returns null below.
					e.printStackTrace();
				}
			}

		} catch (GraphException e1) {
			e1.printStackTrace();

			log.error("filterAccountsForGovernanceView...[ERROR]: "+e1);
			// null is the error result; callers must handle it.
			return null;
		}
		return null;
	}

	/**
	 * Overload without a manager scope: every permission in every application is considered.
	 */
	public static XML filterPermissionsForGovernanceView(GadgetLogger log, String name, String description, String application, String certificationname, String opencertificationrequests, String duedate, String type, String sortfield, String sortdirection, int pagesize, int page) {
		return filterPermissionsForGovernanceView(log, null, null, name, description, application, certificationname, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
	}

	/**
	 * Same query shape as the account view, built around SecurityObject nodes under so. The name
	 * and description filters use the stored lowercase properties.
	 */
	public static XML filterPermissionsForGovernanceView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String certificationid, String opencertificationrequests, String duedate, String type, String sortfield, String sortdirection, int pagesize, int page) {
		log.debug("filterPermissionsForGovernanceView...[Datahelper]...running");

		String sortstring = "";
		sortdirection = sortDirection(sortdirection);
		
		if(sortfield!=null && ( sortfield.equals("name") ||  sortfield.equals("description") ) ) {
			// Name and description sort by their lowercase return columns, giving case-insensitive
			// order.
			sortstring = sortfield+"low "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("applicationname") ) {
			sortstring = "tolower("+sortfield+") "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertifications")) {
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "	WHEN 'NaN' THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertification_nextduedate")) {
			sortstring = "CASE \r\n"
					+ "	WHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, opencertification_nextduedate "+sortdirection;
		} else {
			sortstring = sortField(sortfield)+" "+sortdirection;
		}

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "";

			if(managerglobaluniqueid!=null && !managerglobaluniqueid.isEmpty()) {

				// Only "securityobjectresponsible" selects direct ownership; any other or null
				// managertype scopes by the applications the person is responsible for.
				if(managertype!=null && managertype.equals("securityobjectresponsible")) {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
				} else {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
				}

			} else {
				statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
			}

			if(!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
				boolean first = true;
				if(!name.equals("")) {
					first = false;
					statementfilter += " WHERE so.namelow contains "+ queryParameters.addParameter("name", name, "so") +"\r\n";
				}
				if(!description.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					statementfilter += "so.descriptionlow contains "+ queryParameters.addParameter("description", description, "so") +"\r\n";
					first = false;
				}

				if(!application.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "app.systemid = "+ queryParameters.addParameter("application", application, "app") +"\r\n";
					first = false;
				}
				if(!type.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " so.type = "+ queryParameters.addParameter("type", type, "so") +"\r\n";
					first = false;
				}
			}
			
			String where_certificationid = "";
			
			// Restricts to security objects with at least one request in the chosen certification
			// before the later counts run.
			if(!certificationid.equals("")) {				
				statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr1:CertificationRequest)\r\n"
						+ "  <-[:OWNS_CERTIFICATIONREQUEST]-(c1:Certification)\r\n"
						+ "  WHERE c1.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c1") +"\r\n"
						+ "WITH so, app, \r\n"
						+ "     COUNT(DISTINCT c1) AS certrelated\r\n"
						+ "\r\n"
						+ "WHERE certrelated > 0\r\n";
				
				where_certificationid = "WHERE c.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c") +"\r\n";
			}
			
			// Same closed-share threshold as in the account view; security objects with no
			// requests are dropped by the plain MATCH.
			if(!opencertificationrequests.equals("")) {
				statementfilter += "MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with so, app, count(cr) as totalrequestcount \r\n";
				statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with so, app, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
				statementfilter += "MATCH (so) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if(opencertificationrequests.equalsIgnoreCase("under90percent")) {
					statementfilter += " < 90 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under50percent")) {
					statementfilter += " < 50 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under30percent")) {
					statementfilter += " < 30 \r\n"; 
				} 
			}
			
			statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ where_certificationid
					+ "WITH so, app, cr, c,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS dueDate\r\n"
					+ "WITH so, app, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH so, app, dueDate, remainingDays,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN remainingDays <= critical THEN 2\r\n"
					+ "         WHEN remainingDays <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "ORDER BY so, criticality DESC, remainingDays ASC\r\n"
					+ "WITH so, app, collect({\r\n"
					+ "    dueDate: dueDate, \r\n"
					+ "    criticality: criticality, \r\n"
					+ "    remainingDays: remainingDays\r\n"
					+ "}) AS sortedRequests\r\n"
					+ "WITH so, app, head(sortedRequests) AS next \r\n"
					+ "WITH so, app, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					+ buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration")
					+ "OPTIONAL MATCH(so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ (where_certificationid.isEmpty()?" WHERE ":" AND ")
					+ "cr.status IN ['certified', 'declined'] \r\n"
					+ "WITH so, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, count(cr) as unopencertifications\r\n"
					+ "OPTIONAL MATCH(so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ "WITH so, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, unopencertifications, count(cr) as certifications\r\n";
			
			statementfilter +=	 "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n"
								+ "opencertification_criticality \r\n"
								+ "ORDER BY "+sortstring;

			log.debug("filterPermissionsForGovernanceView...[statement]: "+statementfilter);

			// page 0 means unpaged, and parameters are passed separately.
			if(page==0){

				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
			} else {
				//with paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}

		} catch (GraphException e1) {
			e1.printStackTrace();

			log.error("filterPermissionsForGovernanceView...[ERROR]: "+e1);
			return null;
		}
		return null;
	}

	/**
	 * Turns a sort field into a backquoted Cypher identifier, doubling any backquote so the value
	 * cannot close the quoting. Example: a`b becomes `a``b`. Null yields the literal null, so
	 * ORDER BY sorts by a constant.
	 */
	private static String sortField(String field) {
		if(field == null) {
			return "null";
		}
		return "`" + field.replace("`", "``") + "`";
	}

	/**
	 * Accepts asc/ascending and desc/descending in any case, with surrounding blanks. Anything
	 * else, including null, yields an empty string, so Cypher falls back to ascending.
	 */
	private static String sortDirection(String direction) {
		if(direction == null) {
			return "";
		}
		String d = direction.trim();
		if(d.equalsIgnoreCase("desc") || d.equalsIgnoreCase("descending")) {
			return "DESC";
		}
		if(d.equalsIgnoreCase("asc") || d.equalsIgnoreCase("ascending")) {
			return "ASC";
		}
		return "";
	}
	
}
