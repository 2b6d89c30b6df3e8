package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

	/**
	 * Returns the node or nodes that own the given certification request, together with their
	 * display name, status, type and first label. Returns null when the query fails.
	 */
	public static XML getTargetInfoFromCertificationRequest (GadgetLogger log, String certificationrequestid) {		
		log.debug("getTargetInfoFromCertificationRequest...[Datahelper]...running");

		String statementfilter = "";
		XML object = null;
		try {
			// values are passed as query parameters, not written into the statement
			QueryParameters queryParameters = new QueryParameters();
			// Persons usually have no name, so a person's display name is built as "surname,
			// givenname". The owning application's name is appended in brackets when one exists.
			statementfilter = "MATCH (n)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest {certificationrequestid:" + queryParameters.addParameter("certificationrequestid", certificationrequestid, "n") + "})\r\n"
					+ "OPTIONAL MATCH (n)<-[:OWNS_ROLE|:OWNS_ACCOUNT|:OWNS_SECURITYOBJECT]-(app:Application)\r\n"
					+ "WITH n, app, CASE\r\n"
					+ "  WHEN n.name IS NULL OR n.name = ''\r\n"
					+ "    THEN n.surname + ', ' + n.givenname\r\n"
					+ "  ELSE n.name\r\n"
					+ "END AS baseName\r\n"
					+ "RETURN\r\n"
					+ "n.uniqueid AS uniqueid,\r\n"
					+ "n.globaluniqueid AS globaluniqueid,\r\n"
					+ "CASE\r\n"
					+ "  WHEN app IS NOT NULL\r\n"
					+ "    THEN baseName + ' (' + app.name + ')'\r\n"
					+ "  ELSE baseName\r\n"
					+ "END AS name,\r\n"
					+ "n.status AS status,\r\n"
					+ "n.type AS type,\r\n"
					+ "labels(n)[0] as label\r\n"
					+ "ORDER BY \r\n"
					+ "CASE\r\n"
					+ "  WHEN n:Person THEN 1\r\n"
					+ "  WHEN n:Account THEN 2\r\n"
					+ "  WHEN n:Role THEN 3\r\n"
					+ "  WHEN n:SecurityObject THEN 4\r\n"
					+ "  ELSE 99\r\n"
					+ "END";
			
			log.debug("getTargetInfoFromCertificationRequest...[statement]: " + statementfilter);
			object = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "objects", "object", queryParameters.getQueryParameters());
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("getTargetInfoFromCertificationRequest...[ERROR]: " + e);
		}

		return object;
	}

	/**
	 * Keeps the full result by passing "true" for showall.
	 */
	public static XML filterCertifierTasks (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type, String sortfield, String sortdirection, int pagesize, int page) {
		return filterCertifierTasks(log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page, "true");
	}

	/**
	 * Lists a certifier's open tasks for running certifications whose period has not ended, with
	 * one row per presented object. Each row carries the object's most urgent request and the
	 * number of its requests.
	 */
	public static XML filterCertifierTasks (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type, String sortfield, String sortdirection, int pagesize, int page,
			String showall) {
		log.debug("filterCertifierTasks...[Datahelper]...running");
		
		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();

		// sort field and direction are written into the statement, so only plain names and sort keywords pass
		if (sortdirection == null || !(sortdirection.equalsIgnoreCase("ASC") || sortdirection.equalsIgnoreCase("DESC")
				|| sortdirection.equalsIgnoreCase("ASCENDING") || sortdirection.equalsIgnoreCase("DESCENDING"))) {
			sortdirection = "";
		}

		String sortstring = "";
		if (sortfield != null && sortfield.equals("name")) {
			// Sorting by name is case-insensitive.
			sortstring = "toLower(" + sortfield + ") " + sortdirection;
		} else if (sortfield != null && sortfield.equals("type")) {  // objectlabel holds the basic node type, so type is sorted by it
			sortstring = "objectlabel " + sortdirection;
		} else if (sortfield != null && !sortfield.isEmpty() && !sortfield.equals("standard") && sortfield.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			sortstring = sortfield + " " + sortdirection;
		} else {
			// Both "standard" and an empty field fall back to showing the most urgent tasks first.
			sortstring = "criticality DESC, nextduedateduration ASC"; // two sort fields
		}

		String whereStatement = "";
		// Unknown type values add no filter, so all object types are returned.
		if (type != null && !type.isEmpty()) {
			if (type.equals("person")) {
				whereStatement += " AND objectlabel = 'Person'";
			} else if (type.equals("role")) {
				whereStatement += " AND objectlabel = 'Role'";
			} else if (type.equals("account")) {
				whereStatement += " AND objectlabel = 'Account'";
			} else if (type.equals("securityobject")) {
				whereStatement += " AND objectlabel = 'SecurityObject'";
			}
		}
		// The same name value is added twice, once for each CONTAINS test.
		if (name != null && !name.isEmpty()) {
			whereStatement += " AND (tolower(object.name) CONTAINS "
								+ queryParameters.addParameter("name", name,"object")
								+ " OR tolower(object.givenname + ' ' + object.surname) CONTAINS "
								+ queryParameters.addParameter("name", name,"object") + ")";
		}
		if (certificationid != null && !certificationid.isEmpty()) {
			whereStatement += " AND c.certificationid = "
								+ queryParameters.addParameter("certificationid", certificationid,"c");
		}

		if (duedate != null && !duedate.isEmpty()) {
			if (duedate.equals("overdue")) {
				// Overdue means the due date is already in the past, so the number of days left is
				// negative.
				whereStatement += " AND (nextduedateduration < 0) \r\n";

			} else if (duedate.equals("critical")) {
				// "critical" and "upcoming" compare against each certification's own thresholds,
				// not against fixed day counts.
				whereStatement += " AND (nextduedateduration >= 0 AND nextduedateduration <= critical) \r\n";

			} else if (duedate.equals("upcoming")) {
				whereStatement += " AND (nextduedateduration > critical AND nextduedateduration <= warning) \r\n";
			}
		}

		XML filteredtasks = null;
		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			// Criticality is 2 when the days left are at or below the certification's critical
			// threshold, 1 when at or below the warning threshold, and 0 otherwise. For example,
			// with critical 7 and warning 30, a due date 5 days away gives 2, 20 days gives 1, and
			// 45 days gives 0. Overdue requests have negative days, so they always get 2.
			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine, \r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedate, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open','reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined']) \r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH cr, c, acc, so, p, r, groupingRoot,\r\n"
					+ "     nextduedate, nextduedateduration, criticality, warning, critical\r\n"
					+ "WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n"
					+ "     head(labels(object)) AS objectlabel\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ whereStatement + "\r\n"
					+ "ORDER BY object, criticality DESC, nextduedateduration ASC\r\n"
					+ "WITH object, objectlabel,\r\n"
					+ "     collect( DISTINCT {\r\n"
					+ "         nextduedate: nextduedate,\r\n"
					+ "         nextduedateduration: nextduedateduration,\r\n"
					+ "         criticality: criticality,\r\n"
					+ "         cr: cr,\r\n"
					+ "         cname: c.name\r\n"
					+ "     }) AS sortedRequests\r\n"
					+ "WITH object, objectlabel,\r\n"
					+ "     head(sortedRequests) AS nextRequest,\r\n"
					+ "     size(sortedRequests) AS totalcrcount,\r\n"
					+ "     [r IN sortedRequests | r.cname] AS certnames\r\n"
					+ "WITH object, objectlabel, totalcrcount, nextRequest,\r\n"
					+ "     apoc.coll.toSet(certnames) AS certificationname,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n"
					+ "         ELSE 'multiple'\r\n"
					+ "     END AS status\r\n"
					+ "RETURN DISTINCT\r\n"
					+ "     object.globaluniqueid AS objectid,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN object.name IS NULL OR object.name = '' THEN object.surname + ', ' + object.givenname\r\n"
					+ "         ELSE object.name\r\n"
					+ "     END AS name,\r\n"
					+ "     status,\r\n"
					+ "     objectlabel,\r\n"
					+ "     nextRequest.nextduedate AS nextduedate,\r\n"
					+ "     nextRequest.nextduedateduration AS nextduedateduration,\r\n"
					+ "     nextRequest.criticality AS criticality,\r\n"
					+ "     totalcrcount,\r\n"
					+ "     certificationname\r\n"
					+ "ORDER BY " + sortstring;

			// Only the literal "true" in any letter case lifts the cap. Null or any other value
			// limits the result to ten rows.
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}
			
			log.debug("filterCertifierTasks...[statement]: " + statementfilter);

			// Page 0 means no paging, and the statement runs once with its parameter map.
			if (page == 0) {
				filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtasks", "certificationtask", queryParameters.getQueryParameters());
			} else {
				// Paging.getXML takes no parameter map, so the placeholders are replaced in the
				// statement text before it is handed over.
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					filteredtasks = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "certificationtasks", "certificationtask", pagesize, page);
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}

	/**
	 * Counts the distinct objects a certifier has tasks on, using the same matching rules as
	 * filterCertifierTasks but without filters. Returns the first child of the result, or null
	 * when the query fails.
	 */
	public static XML filterCertifierTasksCount (GadgetLogger log, String certifierglobaluniqueid) {
		log.debug("filterCertifierTasksCount...[Datahelper]...running");

		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();
		String sortstring = "";
		XML filteredtasks = null;
		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open', 'reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined'])\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH c,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ "RETURN count(DISTINCT object) AS taskcount";
			
			log.debug("filterCertifierTasksCount...[statement]: " + statementfilter);
			// getFirstChild takes the single count row out of the wrapping result element.
			filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtaskcounts", "certificationtaskcount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}

	/**
	 * Counts tasks with the same filters as the listing, so paging totals can match the filtered
	 * list.
	 */
	public static XML filterCertifierTasksCount (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type) {
		log.debug("filterCertifierTasks...[Datahelper]...running");

		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();
		XML filteredtasks = null;

		String whereStatement = "";
		if (type != null && !type.isEmpty()) {
			if (type.equals("person")) {
				whereStatement += " AND objectlabel = 'Person'";
			} else if (type.equals("role")) {
				whereStatement += " AND objectlabel = 'Role'";
			} else if (type.equals("account")) {
				whereStatement += " AND objectlabel = 'Account'";
			} else if (type.equals("securityobject")) {
				whereStatement += " AND objectlabel = 'SecurityObject'";
			}
		}
		if (name != null && !name.isEmpty()) {
			whereStatement += " AND (tolower(object.name) CONTAINS "
								+ queryParameters.addParameter("name", name,"object")
								+ " OR tolower(object.givenname + ' ' + object.surname) CONTAINS "
								+ queryParameters.addParameter("name", name,"object") + ")";
		}
		if (certificationid != null && !certificationid.isEmpty()) {
			whereStatement += " AND c.certificationid = "
								+ queryParameters.addParameter("certificationid", certificationid,"c");
		}

		if (duedate != null && !duedate.isEmpty()) {
			if (duedate.equals("overdue")) {
				whereStatement += " AND (nextduedateduration < 0) \r\n";

			} else if (duedate.equals("critical")) {
				whereStatement += " AND (nextduedateduration >= 0 AND nextduedateduration <= critical) \r\n";

			} else if (duedate.equals("upcoming")) {
				whereStatement += " AND (nextduedateduration > critical AND nextduedateduration <= warning) \r\n";
			}
		}

		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open', 'reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined'])\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH c,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ whereStatement + "\r\n"
					+ "RETURN count(DISTINCT object) AS taskcountfilter";

			log.debug("filterCertifierTasksCount...[statement]: " + statementfilter);
			filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtaskcounts", "certificationtaskcount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}

}
