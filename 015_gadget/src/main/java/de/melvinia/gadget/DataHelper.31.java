package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class DataHelper {

	/*****************************
	 * CERTIFICATIONS
	 *****************************/
	// this method will create a certificationrequest for a person and a permission
	// and assign its certifiers
	public static void createCertificationRequestForExcessiveRights(XML certificationdata, String personglobaluniqueid,
			String permissionglobaluniqueid, String personmanageruniqueid, List<XML> permissionmanagerglobaluniqueidList) {
		// -----------------------------------
		// Prepare parameters of certification
		String certificationid = certificationdata.getValue("certificationid");
		// getValue results are used as they are. A missing certificationtype or certificationid is
		// passed on as a parameter value.
		String certificationtype = certificationdata.getValue("certificationtype");
		String firstcertifier = certificationdata.getValue("firstcertifier");
		String secondcertifier = certificationdata.getValue("secondcertifier");
		String firstcertifierUniqueid = certificationdata.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = certificationdata.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = certificationdata.getValue("firstcertificationperiod");

		// Set due dates
		// calculate period for first certification
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Today's date is formatted as yyyy-MM-dd before the period is added. The result is stored
		// as timeperioddate and later read with Cypher date(), so this format has to stay.
		Calendar date = Calendar.getInstance();
		String today = sdf.format(date.getTime());

		// get dates
		String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);

		// -----------------------------------
		// Create the certification instance for the relevant person
		String certificationrequestid = UUID.randomUUID().toString();

		// generic query parameter holder
		QueryParameters queryParametersRequest = new QueryParameters();

		// list for statements
		List<String> lstatement = new ArrayList<String>();

		// add certification request
		String statementlist = "CREATE (c:CertificationRequest { " + "certificationrequestid : "
				+ queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c")
				+ ", status : " + queryParametersRequest.addParameter("status", "open", "c") + ", certificationtype : "
				+ queryParametersRequest.addParameter("certificationtype", certificationtype, "c") + ", "
				+ "timeperioddate : "
				+ queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c") + " });";
		// The request node must be the first statement, because every later statement looks it up
		// by certificationrequestid.
		lstatement.add(statementlist);

		// add certification to certification request
		statementlist = "MATCH (c:Certification {certificationid: "
				+ queryParametersRequest.addParameter("certificationid2", certificationid, "c")
				+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
				+ queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")
				+ "}) CREATE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
		lstatement.add(statementlist);

		// add objects to certification request
		statementlist = "MATCH (person:Person {globaluniqueid: "
				+ queryParametersRequest.addParameter("personglobaluniqueid", personglobaluniqueid, "person")
				+ "}) MATCH (permission:SecurityObject {globaluniqueid: "
				+ queryParametersRequest.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "permission")
				+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
				+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
				+ "}) MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr) MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
		lstatement.add(statementlist);

		// create certifiers
		if (firstcertifier.equalsIgnoreCase("personresponsible")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid2", personmanageruniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (firstcertifier.equalsIgnoreCase("permissionresponsible")) {
			// The list is spliced into the statement as a Cypher literal rather than passed as a
			// parameter. An empty id list yields "[]", which matches no person, so no first
			// certifier is created.
			String responsiblearray = "[";
			for (XML xmlId : permissionmanagerglobaluniqueidList) {
				// escape the id for use inside a quoted Cypher string
				String id = xmlId.getText().replace("\\", "\\\\").replace("'", "\\'");
				responsiblearray += ((responsiblearray.equals("[") ? ("'" + id + "'") : (",'" + id + "'")));
			}
			responsiblearray += "]";
			statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray
					+ " MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (firstcertifier.equalsIgnoreCase("custom")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid2", firstcertifierUniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		}

		// The second certifier is added independently of the first. If both settings resolve to
		// the same person, two IS_CERTIFIER relations to the request are created.
		if (secondcertifier.equalsIgnoreCase("personresponsible")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid3", personmanageruniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (secondcertifier.equalsIgnoreCase("permissionresponsible")) {
			// This builds the same literal list as for the first certifier; an empty list again
			// links nobody.
			String responsiblearray = "[";
			for (XML xmlId : permissionmanagerglobaluniqueidList) {
				// escape the id for use inside a quoted Cypher string
				String id = xmlId.getText().replace("\\", "\\\\").replace("'", "\\'");
				responsiblearray += ((responsiblearray.equals("[") ? ("'" + id + "'") : (",'" + id + "'")));
			}
			responsiblearray += "]";
			statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray
					+ " MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (secondcertifier.equalsIgnoreCase("custom")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		}

		// ----------------------------------
		// run the statement list
		try {
			// All statements run with one shared parameter map, so parameter names must not clash
			// with different values. The names reused here always carry the same request id.
			Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters())
					.booleanValue();
		} catch (GraphException e) {
			// Failures are only printed. The method returns normally, and the caller cannot tell
			// whether the request was stored.
			e.printStackTrace();
		}
	}

	// this method will delete the certification request for a person and a
	// permission
	public static void deleteCertificationRequestForExcessiveRights(String certificationid,
			String personglobaluniqueid, String permissionglobaluniqueid) {

		// generic query parameter holder
		QueryParameters queryParameters = new QueryParameters();

		// define statement to delete the certificationrequest for the relevant objects
		String statement = "MATCH(so:SecurityObject{globaluniqueid: "
				+ queryParameters.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "so")
				+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person {globaluniqueid: "
				+ queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p") + "}) \r\n"
				+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid: "
				+ queryParameters.addParameter("certificationid", certificationid, "c") + "})\r\n" + "DETACH DELETE cr";
		// Only a request linked to both the person and the permission and owned by the given
		// certification is removed. DETACH DELETE also drops its certifier relations. No match
		// deletes nothing.
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			// Errors are only printed, as in the create method.
			e.printStackTrace();
		}
	}

	/*********************************
	 * TOPMENU
	 *********************************/
	// get all application
	public static XML getAllApplications(GadgetLogger log) {
		log.debug("getAllApplications...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (a:Application{systemtypeid:'accounts'}) " + "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// The rows are wrapped as app elements under an apps root.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllApplications...[ERROR]: " + e);
		}
		// Null is returned only after a GraphException, so callers must check for null.
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForITResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_APPLICATIONRESPONSIBLE]->(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// DISTINCT keeps one row per application even if the person is linked to it more than
			// once.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForITResponsible...[ERROR]: " + e);
		}
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForAccountResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_ACCOUNTRESPONSIBLE]->(:Account)<-[:OWNS_ACCOUNT]-(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// One application usually owns many accounts, so DISTINCT collapses the rows for the
			// accounts this person is responsible for into one per application.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForAccountResponsible...[ERROR]: " + e);
		}
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForPermissionResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// As with accounts, DISTINCT collapses rows that reach the same application through
			// several security objects.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForPermissionResponsible...[ERROR]: " + e);
		}
		return null;
	}


	/*****************************
	 * TREE METHODS
	 *****************************/

	// Task statement for role tree certification mode

	private static String getCertificationRoleTreeTaskStatement(String certificationidParameter,
			String certifierParameter) {
		// The returned CALL block needs r and rolesubcount already bound by the caller's preceding
		// WITH, and it carries both through to the RETURN part. Both callers bind them before
		// appending this text.
		return "CALL { \r\n" + "  WITH r \r\n" + "  MATCH (:Person {globaluniqueid:" + certifierParameter
				+ "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
				+ certificationidParameter + "}) \r\n"
				+ "  WHERE cr.parentuniqueid = r.globaluniqueid \r\n"
				+ "  WITH cr, r_mine, c, \r\n"
				+ "       CASE \r\n"
				+ "           WHEN cr.status IN ['certified','declined'] THEN cr.validitydate \r\n"
				+ "           WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate \r\n"
				+ "           ELSE c.timeperioddate \r\n"
				+ "       END AS nextduedate \r\n"
				+ "  WITH cr, r_mine, \r\n"
				+ "       duration.inDays(date(), date(nextduedate)).days AS nextduedateduration, \r\n"
				+ "       toInteger(c.thresholdwarning) AS warning, \r\n"
				+ "       toInteger(c.thresholdcritical) AS critical \r\n"
				+ "  WITH cr, r_mine, \r\n"
				+ "       CASE \r\n"
				+ "           WHEN nextduedateduration <= critical THEN 2 \r\n"
				+ "           WHEN nextduedateduration <= warning THEN 1 \r\n"
				+ "           ELSE 0 \r\n"
				+ "       END AS criticality \r\n"
				+ "  WHERE (cr.status IN ['open','reset'] OR criticality > 0) \r\n"
				+ "    AND NOT (coalesce(r_mine.status,'') IN ['certified','declined']) \r\n"
				+ "  RETURN count(DISTINCT cr) AS taskcount, coalesce(max(criticality), 0) AS criticality \r\n"
				+ "} \r\n"
				// hasforeigncertifier: does this role have requests with other certifiers
				// that I am not a certifier of
				+ "WITH r, rolesubcount, taskcount, criticality, \r\n"
				+ "     EXISTS { \r\n"
				+ "       MATCH (other:Person)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:"
				+ certificationidParameter + "}) \r\n"
				+ "       WHERE cr.parentuniqueid = r.globaluniqueid \r\n"
				+ "         AND other.globaluniqueid <> " + certifierParameter + " \r\n"
				+ "         AND NOT EXISTS { (:Person {globaluniqueid:" + certifierParameter
				+ "})-[:IS_CERTIFIER]->(cr) } \r\n"
				+ "     } AS hasforeigncertifier \r\n";
	}

	// RETURN statement for role tree certification mode
	private static String getCertificationRoleTreeReturnStatement() {
		// foreigncertifier is returned as the string 'true' or 'false', not a boolean, so readers
		// of the XML must compare text.
		return "RETURN r.name as name, r.description as description, r.status as status, \r\n"
				+ " r.roleid as roleid, r.globaluniqueid as globaluniqueid, rolesubcount, taskcount, criticality, \r\n"
				+ " CASE WHEN hasforeigncertifier THEN 'true' ELSE 'false' END as foreigncertifier \r\n";
	}

	// Root
	public static XML getCertificationRoleTreeRoot(GadgetLogger log, String globaluniqueid, String certificationid,
			String certifierglobaluniqueid) {

		log.info("getCertificationRoleTreeRoot... Datahelper()... running");
		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();
			// Each placeholder is created once and reused throughout the statement, including
			// inside the shared task block.
			String globaluniqueidParameter = queryParameters.addParameter("globaluniqueid", globaluniqueid, "r");
			String certificationidParameter = queryParameters.addParameter("certificationid", certificationid, "c");
			String certifierParameter = queryParameters.addParameter("certifierglobaluniqueid", certifierglobaluniqueid, "certifier");
			// create query
			String statement = "MATCH (r:Role {globaluniqueid:" + globaluniqueidParameter + "}) \r\n"
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(sr:Role) \r\n"
					+ "WITH r, count(DISTINCT sr) as rolesubcount \r\n"
					+ getCertificationRoleTreeTaskStatement(certificationidParameter, certifierParameter)
					+ getCertificationRoleTreeReturnStatement();

			log.debug("...getCertificationRoleTreeRoot(): " + statement);

			// An unknown role id yields no rows, not a row with zero counts.
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object",
					queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationRoleTreeRoot...[ERROR]: " + e);
		}
		return null;

	}

	// Children
	public static XML getCertificationRoleTreeChildren(GadgetLogger log, String globaluniqueid,
			String certificationid, String certifierglobaluniqueid) {

		log.info("getCertificationRoleTreeChildren... Datahelper()... running");
		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();
			String globaluniqueidParameter = queryParameters.addParameter("globaluniqueid", globaluniqueid, "n");
			String certificationidParameter = queryParameters.addParameter("certificationid", certificationid, "c");
			String certifierParameter = queryParameters.addParameter("certifierglobaluniqueid", certifierglobaluniqueid, "certifier");

			// create query
			String statement = "MATCH (n:Role {globaluniqueid:" + globaluniqueidParameter
					+ "})-[:CONTAINS_ROLE]->(r:Role) \r\n"
					+ "WITH DISTINCT r \r\n"
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(sr:Role) \r\n"
					+ "WITH r, count(DISTINCT sr) as rolesubcount \r\n"
					+ getCertificationRoleTreeTaskStatement(certificationidParameter, certifierParameter)
					+ getCertificationRoleTreeReturnStatement()
					+ "ORDER BY toLower(r.name)";

			log.debug("...getCertificationRoleTreeChildren(): " + statement);

			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object",
					queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationRoleTreeChildren...[ERROR]: " + e);
		}
		// Null is returned only when the query fails.
		return null;

	}

}
