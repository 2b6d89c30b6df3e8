package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {
	
	/**
	 * Builds a paged or unpaged person list for one manager's risk analysis. surname, givenname,
	 * type, status, riskscore, vulnerability and responsiblefor must not be null because equals is
	 * called on them; dataarea, sortfield and sortdirection may be null. Returns null when the
	 * graph query fails.
	 */
	public static XML filterPersonsForManagerRiskanalysis(GadgetLogger log, String manageruniqueid, String surname, String givenname, String responsiblefor, String riskscore, String dataarea, String vulnerability, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection) {
		log.debug("filterPersonsForManagerRiskanalysis...[Datahelper]...running");
		
		String maxRiskscorePersons = Double.toString(3.993000000000001);
		String thresholdWarningPerson = Double.toString(1.3310000000000004);
		String thresholdErrorPerson = Double.toString(2.662000000000001);
		
		// sort direction and sort field are written into the query, so only known forms may pass
		if (sortdirection == null || !(sortdirection.equalsIgnoreCase("ASC") || sortdirection.equalsIgnoreCase("DESC")
				|| sortdirection.equalsIgnoreCase("ASCENDING") || sortdirection.equalsIgnoreCase("DESCENDING"))) {
			// An unknown or null direction becomes empty, and the database then applies its
			// default ascending order.
			sortdirection = "";
		}
				
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring +="toLower(surname) " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring +="toLower(givenname) " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring +="dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("riskscore")) {
			sortstring +="CASE WHEN riskscore IS NULL THEN 0 ELSE toFloat(riskscore) END " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring +="vulnerabilitycount " + sortdirection;
		} else if (String.valueOf(sortfield).matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			sortstring +=sortfield + " " + sortdirection;
		} else {
			// When the sort field is not usable, the ORDER BY clause is dropped completely,
			// because a bare "ORDER BY " would not parse.
			sortstring = "";
		}
		
		try {	
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter =  "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})\r\n";
					
			// Filtering
			if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("") || !riskscore.equals("") || !vulnerability.equals("")) {
				boolean first = true;
	
				if (!surname.equals("")) {
					first = false;
					statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}
				if (!givenname.equals("")) {
					
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
					first = false;
				}
				if (!type.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
					first = false;
				}
				if (!status.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					if (status.equalsIgnoreCase("other")) {
						// "other" matches every status outside the six listed values. The literals
						// are fixed in the query, so no parameter is added.
						statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
					}
					
					first = false;
				}
				if (!riskscore.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					// The buckets split on the same thresholds that are appended to the result.
					// "no" covers both a missing score and a score of 0; "normal" starts strictly
					// above 0; each upper bound is exclusive.
					if (riskscore.equals("no")) {
						statementfilter += " (p.riskscore IS NULL OR toFloat(p.riskscore) = 0)\r\n";
					} else if (riskscore.equals("normal")) {
						statementfilter += " (toFloat(p.riskscore) > 0 AND toFloat(p.riskscore) < "+thresholdWarningPerson+")\r\n";
					} else if (riskscore.equals("increased")) {
						statementfilter += " (toFloat(p.riskscore) >= "+thresholdWarningPerson+" AND toFloat(p.riskscore) < "+thresholdErrorPerson+")\r\n";
					} else if (riskscore.equals("high")) {
						statementfilter += " (toFloat(p.riskscore) >= "+thresholdErrorPerson+")\r\n";
					}
					
					
					first = false;
				}
				if (!vulnerability.equals("")) {
					// The vulnerability filter opens a new MATCH with its own WHERE, so it does
					// not join the WHERE/AND chain above. It keeps only persons that have a
					// vulnerability owned by the given configuration.
					statementfilter += "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\nWHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc") + " \r\n";
					first = false;
				}
			}
			
			
			// With "dataareas", only persons responsible for at least one data area remain. The
			// aggregation below counts these areas again through its own OPTIONAL MATCH.
			if (responsiblefor.equals("dataareas")) {
				statementfilter += "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
			}
			if (dataarea != null && !dataarea.equals("")) {
				// This line has no trailing line break. The aggregation text that follows starts
				// with tabs, which keeps the tokens separated.
				statementfilter += "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) \r\nWHERE d.dataareaid = " +queryParameters.addParameter("dataareaid", dataarea, "d");  
			}
			
			// Aggregation
			statementfilter+="\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					+ "\t\twith p, count(DISTINCT d) as dataarearesponsiblecount, collect(DISTINCT d) as dataarearesponsibledataareas \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, reduce(maxrank = 0, da IN dataarearesponsibledataareas | \r\n"
					+ "\t\t  CASE \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
					+ "\t\t    ELSE maxrank \r\n"
					+ "\t\t  END \r\n"
					+ "\t\t) AS dataarearesponsiblecriticalityrank \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, CASE dataarearesponsiblecriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataarearesponsiblecriticality \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, count(DISTINCT d) as dataareacount, collect(DISTINCT d) as dataareadataareas \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, reduce(maxrank = 0, da IN dataareadataareas | \r\n"
					+ "\t\t  CASE \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
					+ "\t\t    ELSE maxrank \r\n"
					+ "\t\t  END \r\n"
					+ "\t\t) AS dataareacriticalityrank \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality \r\n"
				    + "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, count(DISTINCT v) as vulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount, max(acc.riskscore) as acc_maxriskscore \r\n"; 
					
			// Persons without accounts get acc_maxriskscore 0 instead of null. The sort string is
			// appended last, so it can only refer to the returned aliases.
			statementfilter += "RETURN p.surname as surname, p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, p.riskscore as riskscore, p.vulnerability as vulnerability, coalesce(acc_maxriskscore, 0) AS acc_maxriskscore, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount " + sortstring;
				
			log.debug("filterPersonsForManagerRiskanalysis...[statement]: " + statementfilter);
			
			// page 0 means no paging: the whole result is fetched with bound parameters.
			if (page == 0) {
				///////// no paging
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			
				// The bucket thresholds and the maximum score are sent with the rows, so the
				// client can classify scores the same way as the riskscore filter.
				xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
				xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
				xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
				return xml;
			}
			else {
				///////// paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xml = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
					xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
					xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
					return xml;
				} catch (GraphException e) {
					// A failure here is only printed and not logged. The method then goes on to
					// return null.
					e.printStackTrace();
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerRiskanalysis...[ERROR]: " + e);
		}
		return null;
	}

	public static XML getRiskscoreDetailsForPerson(GadgetLogger log, String globaluniqueid) {

		log.debug("getRiskscoreDetailsForPerson...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			// Only accounts with a positive risk score that are owned by an application are
			// listed, highest score first. An account reached through several applications gives
			// one row per application.
			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application) \r\n"
					+ "WHERE acc.riskscore > 0 \r\n"
					+ "RETURN DISTINCT acc.globaluniqueid as globaluniqueid, acc.name as name, acc.status as status, acc.type as type, acc.riskscore as riskscore, acc.vulnerability as vulnerability, app.name as systemname, app.systemid as systemid, p.globaluniqueid as person_globaluniqueid ORDER BY riskscore DESC";
			
			
			log.debug("getRiskscoreDetailsForPerson...[statement]: " + statementfilter);

			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "accounts", "account", queryParameters.getQueryParameters());
			// These are fixed account-level thresholds, separate from the person-level values in
			// filterPersonsForManagerRiskanalysis.
			accounts.appendNode("maxRiskscoreAccount", Double.toString(3.630000000000001));
			accounts.appendNode("thresholdWarningAccount", Double.toString(1.2100000000000002));
			accounts.appendNode("thresholdErrorAccount", Double.toString(2.4200000000000004));
			return accounts;
			
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getRiskscoreDetailsForPerson...[ERROR]: " + e);
		}

		return null;
	}
	
    // getTopRiskPermissionsForAccount
    // get top risk permissions for a specific neo4j account in gadget
    public static XML getTopRiskPermissionsForAccount(GadgetLogger log, String accountid, String systemid) {

        log.debug("getTopRiskPermissionsForAccount...[Datahelper]...running");

        try {
                QueryParameters queryParameters = new QueryParameters();

                // The account must be owned by the given application, otherwise the result is
                // empty. Only permissions with positive criticality count, and at most the three
                // most critical are returned.
                String statementfilter = 
                                "MATCH(acc:Account {globaluniqueid: " + queryParameters.addParameter("accountid", accountid, "acc") + "})<-[:OWNS_ACCOUNT]-(app:Application {systemid: " + queryParameters.addParameter("systemid", systemid, "app") + "}) \r\n"
                                + "MATCH(acc)-[:HAS_PERMISSION]->(so:SecurityObject) \r\n"
                                + "WHERE so.criticality > 0 \r\n"
                                + "RETURN DISTINCT so.globaluniqueid as globaluniqueid, so.name as name, so.criticality as criticality, so.description as description, so.type as type ORDER BY criticality DESC LIMIT 3";
                
                
                log.debug("getTopRiskPermissionsForAccount...[statement]: " + statementfilter);

                XML permissions = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
                // Permission criticality uses the plain thresholds 1 and 2, with a maximum of 3.
                permissions.appendNode("maxRiskscorePermission", Double.toString(3.000000000000000));
                permissions.appendNode("thresholdWarningPermission", Double.toString(1));
                permissions.appendNode("thresholdErrorPermission", Double.toString(2));
                return permissions;
                
        } catch (GraphException e) {
                e.printStackTrace();
                log.error("getTopRiskPermissionsForAccount...[ERROR]: " + e);
        }

        return null;
    }

	/**
	 * Lists the data areas a person reaches through account, permission and access edges, together
	 * with the owning application. The result is limited to 10 rows unless showall is "true".
	 */
	public static XML filterDataareasForPerson(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall) {

		log.debug("filterDataareasForPerson...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				// This WHERE belongs to the first MATCH and narrows the data areas. Case is
				// ignored only on the stored side, so the name filter is expected in lower case.
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			statementfilter += "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";

			if (applicationname != null && !applicationname.equals("")) {
				// This WHERE belongs to the application MATCH, so it filters applications
				// independently of the data-area filter.
				statementfilter += " WHERE tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}

			// Several access edges can lead to the same data area and application. Each scope is
			// mapped to a rank (no=0, little=1, middle=2, all=3), the maximum is taken and mapped
			// back; unknown values count as "no". Example: read scopes "little" and "all" give
			// "all".
			statementfilter +=  "WITH d, app, p,\r\n" +
		               "     MAX(\r\n" +
		               "         CASE r.scoperead\r\n" +
		               "             WHEN 'no' THEN 0\r\n" +
		               "             WHEN 'little' THEN 1\r\n" +
		               "             WHEN 'middle' THEN 2\r\n" +
		               "             WHEN 'all' THEN 3\r\n" +
		               "             ELSE 0\r\n" +
		               "         END\r\n" +
		               "     ) AS maxReadRank,\r\n" +
		               "     MAX(\r\n" +
		               "         CASE r.scopewrite\r\n" +
		               "             WHEN 'no' THEN 0\r\n" +
		               "             WHEN 'little' THEN 1\r\n" +
		               "             WHEN 'middle' THEN 2\r\n" +
		               "             WHEN 'all' THEN 3\r\n" +
		               "             ELSE 0\r\n" +
		               "         END\r\n" +
		               "     ) AS maxWriteRank\r\n" +
		               "WITH d, app, p,\r\n" +
		               "     CASE maxReadRank\r\n" +
		               "         WHEN 3 THEN 'all'\r\n" +
		               "         WHEN 2 THEN 'middle'\r\n" +
		               "         WHEN 1 THEN 'little'\r\n" +
		               "         ELSE 'no'\r\n" +
		               "     END AS scoperead,\r\n" +
		               "     CASE maxWriteRank\r\n" +
		               "         WHEN 3 THEN 'all'\r\n" +
		               "         WHEN 2 THEN 'middle'\r\n" +
		               "         WHEN 1 THEN 'little'\r\n" +
		               "         ELSE 'no'\r\n" +
		               "     END AS scopewrite\r\n" +
            "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, scoperead, scopewrite, app.name as app_name, p.globaluniqueid as person_globaluniqueid \r\n" +
            "ORDER BY name";
			// The limit comes after ORDER BY name, so the first 10 names alphabetically are
			// returned.
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}

			log.debug("filterDataareasForPerson...[statement]: " + statementfilter);

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPerson...[ERROR]: " + e);
		}

		return null;
	}
	
	/**
	 * Despite the alias, this counts the distinct applications through which the person reaches
	 * any data area, not the data areas themselves.
	 */
	public static XML filterDataareasForPersonCount(GadgetLogger log, String globaluniqueid) {

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n"
					+ "RETURN count(DISTINCT app) as dataareacount";

			// The wrapper node holds a single row, and getFirstChild returns that row's node.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPersonCount...[ERROR]: " + e);
		}

		return null;
	}
	/**
	 * This is the filtered counterpart of the count above. It uses the same WHERE placement as
	 * filterDataareasForPerson, so the counts match the list before its limit of 10.
	 */
	public static XML filterDataareasForPersonCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			statementfilter += "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";

			if (applicationname != null && !applicationname.equals("")) {
				statementfilter += " WHERE tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			statementfilter += "RETURN count(DISTINCT app) as dataareacountfilter";

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPersonCount...[ERROR]: " + e);
		}

		return null;
	}
	

	public static XML filterDataareasForResponsible(GadgetLogger log, String globaluniqueid, String name, String showall) {

		log.debug("filterDataareasForResponsible...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			// The limit of 10 applies after sorting by name unless showall is "true", ignoring
			// case.
			statementfilter += "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}

			log.debug("filterDataareasForResponsible...[statement]: " + statementfilter);

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsible...[ERROR]: " + e);
		}

		return null;
	}
}
