package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataHelper {

	/**
	 * Lists the SecurityObjects in permissionids whose owning Application has the given Dataarea
	 * as PART_OF. Each row carries one existing HAS_ACCESS scope to that area, or empty scopes
	 * when there is none. Returns null on a GraphException.
	 */
	public static XML getEligiblePermissionsForDataarea(GadgetLogger log, String dataareaid, String[] permissionids,
			String name, String applicationname) {

		log.debug("getEligiblePermissionsForDataarea...[Datahelper]...running");

		// prepare permissionsarray (for statement), quotes and backslashes escaped for the Cypher literal
		String permissionsarray = "[";
		Boolean first = true;
		for (String id : permissionids) {
			// The ids are inlined into the statement text rather than bound as parameters, so each
			// one gets its backslashes doubled first and then its single quotes escaped. Doing it
			// in the other order would double the backslash added before each quote. Example: a'b
			// becomes 'a\'b'. A null id becomes the text 'null' through String.valueOf.
			String escapedid = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if (first) {
				permissionsarray = permissionsarray + "'" + escapedid + "'";
				first = false;
			} else
				permissionsarray = permissionsarray + "," + "'" + escapedid + "'";
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			// An empty permissionids array gives "[]", so IN matches nothing and the query returns
			// no permissions rather than failing.
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray
					+ "\r\n"
					+ "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"
					+ "MATCH (d:Dataarea {dataareaid:"
					+ queryParameters.addParameter("dataareaid", dataareaid, "d")
					+ "})-[:PART_OF]->(app) \r\n";
			if (name != null && !name.equals("")) {
				statementfilter = statementfilter + "WHERE tolower(so.name) contains "
						+ queryParameters.addParameter("name", name, "so") + "\r\n";
			}
			if (applicationname != null && !applicationname.equals("")) {
				// The applicationname filter opens with WHERE when no name filter was added and
				// continues with AND otherwise; this keeps both filters inside the single WHERE
				// clause that follows the Dataarea MATCH.
				statementfilter = statementfilter + ((name != null && !name.equals("")) ? "AND " : "WHERE ")
						+ "tolower(app.name) contains "
						+ queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			// WITH DISTINCT drops duplicate rows that the Dataarea MATCH yields when several
			// matches link the same pair.
			statementfilter = statementfilter + "WITH DISTINCT so, app, d \r\n"
					+ "OPTIONAL MATCH (so)-[existingaccess:HAS_ACCESS]->(d) \r\n"
					+ "WITH so, app, existingaccess ORDER BY existingaccess.scoperead \r\n"
					+ "WITH so, app, collect(existingaccess)[0] as existingaccess \r\n"
					+ "RETURN so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, "
					+ "app.name as applicationname, app.systemid as systemid, existingaccess.scoperead as scoperead, "
					+ "existingaccess.scopewrite as scopewrite ORDER BY so.name";
			log.debug("getEligiblePermissionsForDataarea...[statement]: " + statementfilter);
			
			XML permissions = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

			return permissions;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligiblePermissionsForDataarea...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Same as getEligiblePermissionsForDataarea, but for a Functionalarea matched by
	 * functionalareaid.
	 */
	public static XML getEligiblePermissionsForFunctionalarea(GadgetLogger log, String functionalareaid,
			String[] permissionids, String name, String applicationname) {

		log.debug("getEligiblePermissionsForFunctionalarea...[Datahelper]...running");

		// prepare permissionsarray (for statement), quotes and backslashes escaped for the Cypher literal
		String permissionsarray = "[";
		Boolean first = true;
		for (String id : permissionids) {
			// Escaping happens in the same order as the Dataarea variant; see there.
			String escapedid = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if (first) {
				permissionsarray = permissionsarray + "'" + escapedid + "'";
				first = false;
			} else
				permissionsarray = permissionsarray + "," + "'" + escapedid + "'";
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray
					+ "\r\n"
					+ "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"
					+ "MATCH (d:Functionalarea {functionalareaid:"
					+ queryParameters.addParameter("functionalareaid", functionalareaid, "d")
					+ "})-[:PART_OF]->(app) \r\n";
			if (name != null && !name.equals("")) {
				statementfilter = statementfilter + "WHERE tolower(so.name) contains "
						+ queryParameters.addParameter("name", name, "so") + "\r\n";
			}
			if (applicationname != null && !applicationname.equals("")) {
				// The WHERE or AND prefix follows the same rule as the Dataarea variant.
				statementfilter = statementfilter + ((name != null && !name.equals("")) ? "AND " : "WHERE ")
						+ "tolower(app.name) contains "
						+ queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			// Here the existing link is ASSIGNED_TO, where the Dataarea variant uses HAS_ACCESS;
			// the result columns are the same, so callers can treat both kinds of area alike.
			statementfilter = statementfilter + "WITH DISTINCT so, app, d \r\n"
					+ "OPTIONAL MATCH (so)-[existingaccess:ASSIGNED_TO]->(d) \r\n"
					+ "WITH so, app, existingaccess ORDER BY existingaccess.scoperead \r\n"
					+ "WITH so, app, collect(existingaccess)[0] as existingaccess \r\n"
					+ "RETURN so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, "
					+ "app.name as applicationname, app.systemid as systemid, existingaccess.scoperead as scoperead, "
					+ "existingaccess.scopewrite as scopewrite ORDER BY so.name";
			log.debug("getEligiblePermissionsForFunctionalarea...[statement]: " + statementfilter);

			XML permissions = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

			return permissions;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligiblePermissionsForFunctionalarea...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Lists each Dataarea that has at least one SecurityObject with HAS_ACCESS to it, once per
	 * area because of DISTINCT. Returns null on a GraphException.
	 */
	public static XML getAllDataareasForAllPermissions(GadgetLogger log) {

		log.debug("getAllDataareasForAllPermissions...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, "
					+ "d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, "
					+ "d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getAllDataareasForAllPermissions...[statement]: " + statementfilter);
			
			XML dataareas = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());

			return dataareas;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllDataareasForAllPermissions...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Lists each Functionalarea that has at least one ASSIGNED_TO link, once per area. Returns
	 * null on a GraphException.
	 */
	public static XML getAllFunctionalareasForAllPermissions(GadgetLogger log) {

		log.debug("getAllFunctionalareasForAllPermissions...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject)-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n"
					+ "RETURN DISTINCT d.functionalareaid as functionalareaid, d.name as name, "
					+ "d.description as description ORDER BY name";
			log.debug("getAllFunctionalareasForAllPermissions...[statement]: " + statementfilter);

			XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas",
					"functionalarea", queryParameters.getQueryParameters());

			return functionalareas;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllFunctionalareasForAllPermissions...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Counts the person's requests per running Certification type. unopencr counts requests that
	 * are already certified or declined. Example: 3 of 4 gives unopenpercentage "75". The result
	 * is ordered by that percentage, lowest first.
	 */
	public static XML getCertificationStatusForPerson(GadgetLogger log, String globaluniqueid) {

		log.debug("getCertificationStatusForPerson...[Datahelper]...running");

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "})"
					+ "-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)"
					+ "<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ "WITH \r\n"
					+ "count(cr) as totalcr, count(CASE WHEN cr.status IN ['certified', 'declined'] THEN 1 ELSE NULL END) as unopencr, c.type as type\r\n"
					+ "RETURN type, totalcr, unopencr, apoc.number.format(toFloat(unopencr)/toFloat(totalcr)*100,'.##') as unopenpercentage \r\n"
					+ "ORDER BY toFloat(unopenpercentage)";
			log.debug("getCertificationStatusForPerson...[statement]: " + statementfilter);

			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "requests", "request", queryParameters.getQueryParameters());

			return certificationconfigurations;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationStatusForPerson...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Returns one more than the highest numeric certificationid. With no Certifications or an
	 * unparsable maximum it returns "1". Example: a maximum of 41 gives "42". Returns null on a
	 * GraphException.
	 */
	public static String getNextCertificationconfigurationid(GadgetLogger log) {

		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Certification) return MAX(toInteger(c.certificationid)) as id";

		log.debug("getNextCertificationconfigurationid()...running... ");
		String data = null;
		try {
			data = Governance.dacconnection.dacsystemdb().db().getString(statement, "id",
					queryParameters.getQueryParameters());

			// A null or empty result means there are no Certification nodes yet, so counting
			// starts from 0.
			if (data != null) {
				if (data.equals("")) {
					data = "0";
				}
			} else {
				data = "0";
			}
			Integer idata = 0;
			// A value that does not parse leaves idata at 0, so the next id is 1.
			try {
				idata = Integer.parseInt(data);
			} catch (Exception e) {
			}
			idata++;
			log.debug("getNextCertificationconfigurationid()...nextcertificationid: " + idata);
			return String.valueOf(idata);

		} catch (GraphException e) {
			log.error("getNextCertificationconfigurationid()...[ERROR]: ", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * when the certification is of type "twooftwo" the certificationrequest is marked 
	 * as "certified" when the status of the request from both certifiers is "certified".
	 */
	public static boolean markRequest(GadgetLogger log, String certificationrequestid, String objectlabel,
			String status, String comment, String certifierid, String certifiername,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		// Delegates with a null validitydate, so both SET statements store null for it.
		return markRequest(log, certificationrequestid, objectlabel, status, comment, certifierid, certifiername,
				actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null);
	}

	/**
	 * Records this certifier's status, comment, time stamp and validity on their IS_CERTIFIER
	 * link. The CertificationRequest itself changes only when the status is not "certified", when
	 * the type is not "twooftwo", or when the other certifier has already certified. Returns false
	 * on a GraphException.
	 */
	public static boolean markRequest(GadgetLogger log, String certificationrequestid, String objectlabel,
			String status, String comment, String certifierid, String certifiername,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String validitydate) {

		log.debug("markRequest...[Datahelper]...running");
		log.info("markRequest...[certifierid]: " + certifierid);
		log.info("markRequest...[certifiername]: " + certifiername);

		// the target of the request; its name and id are stored on the CertificationRequest below
		XML target = getTargetInfoFromCertificationRequest(log, certificationrequestid);
		String targetname = target.getFirstChild().getValue("name");
		String targetuniqueid = target.getFirstChild().getValue("globaluniqueid");

		log.info("markRequest...[target]: " + target);
		log.info("markRequest...[targetname]: " + targetname);
		log.info("markRequest...[targetuniqueid]: " + targetuniqueid);

		// time stamp
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		log.info("markRequest...[timeStamp]: " + timeStamp);

	    QueryParameters queryParametersRequests = new QueryParameters();
	    
	    // A separate query runs per request (same shape as markRequest), so earlier requests stay
	    // marked when a later one fails and false is returned.
	    String statement = 
	            // Alias mapping:
	            // - "mine" refers to the current certifier
	            // - "other" refers to the second certifier (if present)
	            
	            "MATCH (certifier:Person {globaluniqueid: " + queryParametersRequests.addParameter("certifierid", certifierid, "certifier")
	            + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest {certificationrequestid: "
	            + queryParametersRequests.addParameter("certificationrequestid", certificationrequestid, "cr") 
	            + "})<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)" +"\r\n"

	            // Optional: get the other certifier and their relationship info
	            + "OPTIONAL MATCH (cr)<-[r_other:IS_CERTIFIER]-(secondcertifier:Person)" +"\r\n"
	            + "WHERE certifier <> secondcertifier" +"\r\n"

	            // Collect the certifier type and the other certifier's status
	            // `r_mine` = the relationship of the current certifier
	            // `r_other` = the relationship of the second certifier (if it exists)
	            + "WITH cr, r_mine, r_other," +"\r\n"
	            + "     c.certifiertype AS certifiertype," +"\r\n"
	            + "     coalesce(r_other.status, '') AS otherStatus" +"\r\n"

	            // Always record this certifier's action on the relationship
	            + "SET r_mine.status = " 
                + queryParametersRequests.addParameter("status_mine", status, "cr") + ", \r\n"
				+ "r_mine.comment = " 
			    + queryParametersRequests.addParameter("comment_mine", comment, "cr")
	            + ", \r\n"
	            + "r_mine.marktimestamp = "
			    + queryParametersRequests.addParameter("marktimestamp_mine", timeStamp, "cr")
	            + ", \r\n"
	            + "r_mine.validitydate = "
			    + queryParametersRequests.addParameter("validitydate_mine", validitydate, "cr") +"\r\n"
	            + "WITH cr, certifiertype, otherStatus, r_mine.status AS myStatus" +"\r\n"

	            // Now apply the certification request change logic
	            + "WHERE myStatus <> 'certified' OR certifiertype <> 'twooftwo' OR otherStatus = 'certified'" +"\r\n"
	            
	            // Update CertificationRequest attributes (if logic allows)
	            + " SET "
	            + "  cr.taskaction = " 
	            + queryParametersRequests.addParameter("taskaction", status, "cr")
	            + ", \r\n"
	            + "  cr.status = " 
			    + queryParametersRequests.addParameter("status", status, "cr")
	            + ", \r\n"
	            + "  cr.comment = " 
			    + queryParametersRequests.addParameter("comment", comment, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatorobjecttype = "
			    + queryParametersRequests.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatoruniqueidpropertyname = "
			    + queryParametersRequests.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatoruniqueid = "
			    + queryParametersRequests.addParameter("certifierid", certifierid, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatorname = " 
			    + queryParametersRequests.addParameter("certifiername", certifiername, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetobjecttype = "
			    + queryParametersRequests.addParameter("objectlabel", objectlabel, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetuniqueidpropertyname = 'globaluniqueid', \r\n"
	            + "  cr.actiontargetuniqueid = "
			    + queryParametersRequests.addParameter("targetuniqueid", targetuniqueid, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetname = "
			    + queryParametersRequests.addParameter("targetname", targetname, "cr")
	            + ", \r\n"
	            + "  cr.marktimestamp = " 
			    + queryParametersRequests.addParameter("timeStamp", timeStamp, "cr")
	            + ", \r\n"
	            + "  cr.validitydate = "
			    + queryParametersRequests.addParameter("validitydate",validitydate, "cr") + " \r\n"
	            // Reset all IS_CERTIFIER statuses for this request
	            + " WITH cr \r\n"
	            + "MATCH (cr)<-[rel:IS_CERTIFIER]-(:Person) \r\n"
	            + "SET rel.status = null";

		try {
			// If the certifier has no IS_CERTIFIER link to this request, the first MATCH finds
			// nothing, nothing is written, and true is still returned.
			Governance.dacconnection.dacsystemdb().db().execute(statement,
					queryParametersRequests.getQueryParameters());

			return true;

		} catch (GraphException e) {
			log.error("markRequest...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Delegates with a null validitydate.
	 */
	public static boolean markMultiRequest(GadgetLogger log, String[] certificationrequestids, String status,
			String comment, String certifierid, String certifiername, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String objectlabel, String targetlabel) {
		return markMultiRequest(log, certificationrequestids, status, comment, certifierid, certifiername,
				actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null, objectlabel, targetlabel);
	}

	/**
	 * Marks each request like markRequest, but also stores two targets taken from object[1] and
	 * object[2]. Returns true for an empty array.
	 */
	public static boolean markMultiRequest(GadgetLogger log, String[] certificationrequestids, String status,
			String comment, String certifierid, String certifiername, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String validitydate, String objectlabel, String targetlabel) {

		log.debug("markMultiRequest...[Datahelper]...running");
		log.info("markMultiRequest...[certifierid]: " + certifierid);
		log.info("markMultiRequest...[certifiername]: " + certifiername);

		QueryParameters queryParameters; 

		// every CertificationRequest is marked on its own; stops at the first failing one
		for (String certificationrequestid : certificationrequestids) {

			// the two target objects of the request; stored on the CertificationRequest below
			XML target = getTargetInfoFromCertificationRequest(log, certificationrequestid);

			// Each request's target XML must contain both objects. A missing node makes findNode's
			// result unusable here rather than returning false.
			String actiontargetobjecttype = target.findNode("//objects/object[1]/label").getText();
			String actiontargetuniqueid = target.findNode("//objects/object[1]/globaluniqueid").getText();
			String actiontargetname = target.findNode("//objects/object[1]/name").getText();
			String actiontargetobjecttype2 = target.findNode("//objects/object[2]/label").getText();
			String actiontargetuniqueid2 = target.findNode("//objects/object[2]/globaluniqueid").getText();
			String actiontargetname2 = target.findNode("//objects/object[2]/name").getText();

			// time stamp
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			log.info("markMultiRequest...[timeStamp]: " + timeStamp);

			queryParameters = new QueryParameters();
			String statement = 
		            // Alias mapping:
		            // - "mine" refers to the current certifier
		            // - "other" refers to the second certifier (if present)
		            
		            "MATCH (certifier:Person {globaluniqueid: " + queryParameters.addParameter("certifierid", certifierid, "certifier")
		            + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest {certificationrequestid: "
		            + queryParameters.addParameter("certificationrequestid", certificationrequestid, "cr") 
		            + "})<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)" +"\r\n"

		            // Optional: get the other certifier and their relationship info
		            + "OPTIONAL MATCH (cr)<-[r_other:IS_CERTIFIER]-(secondcertifier:Person)" +"\r\n"
		            + "WHERE certifier <> secondcertifier" +"\r\n"

		            // Collect the certifier type and the other certifier's status
		            // `r_mine` = the relationship of the current certifier
		            // `r_other` = the relationship of the second certifier (if it exists)
		            + "WITH cr, r_mine, r_other," +"\r\n"
		            + "     c.certifiertype AS certifiertype," +"\r\n"
		            + "     coalesce(r_other.status, '') AS otherStatus" +"\r\n"

		            // Always record this certifier's action on the relationship
		            + "SET r_mine.status = " 
	                + queryParameters.addParameter("status_mine", status, "cr") + ", \r\n"
					+ "r_mine.comment = " 
				    + queryParameters.addParameter("comment_mine", comment, "cr")
		            + ", \r\n"
		            + "r_mine.marktimestamp = "
				    + queryParameters.addParameter("marktimestamp_mine", timeStamp, "cr")
		            + ", \r\n"
		            + "r_mine.validitydate = "
				    + queryParameters.addParameter("validitydate_mine", validitydate, "cr") +"\r\n"
		            + "WITH cr, certifiertype, otherStatus, r_mine.status AS myStatus" +"\r\n"

		            // Now apply the certification request change logic
		            + "WHERE myStatus <> 'certified' OR certifiertype <> 'twooftwo' OR otherStatus = 'certified'" +"\r\n"
		            
		            // Update CertificationRequest attributes (if logic allows)
		            + " SET "
		            + "  cr.taskaction = " 
		            + queryParameters.addParameter("taskaction", status, "cr")
		            + ", \r\n"
		            + "  cr.status = " 
				    + queryParameters.addParameter("status", status, "cr")
		            + ", \r\n"
		            + "  cr.comment = " 
				    + queryParameters.addParameter("comment", comment, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatorobjecttype = "
				    + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatoruniqueidpropertyname = "
				    + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatoruniqueid = "
				    + queryParameters.addParameter("certifierid", certifierid, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatorname = " 
				    + queryParameters.addParameter("certifiername", certifiername, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetobjecttype = "
				    + queryParameters.addParameter("actiontargetobjecttype", actiontargetobjecttype, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetname = "
				    + queryParameters.addParameter("actiontargetname", actiontargetname, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetuniqueidpropertyname = 'globaluniqueid', \r\n"
		            + "  cr.actiontargetuniqueid = "
				    + queryParameters.addParameter("actiontargetuniqueid", actiontargetuniqueid, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetobjecttype2 = "
				    + queryParameters.addParameter("actiontargetobjecttype2", actiontargetobjecttype2, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetname2 = "
				    + queryParameters.addParameter("actiontargetname2", actiontargetname2, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetuniqueidpropertyname2 = 'globaluniqueid', \r\n"
		            + "  cr.actiontargetuniqueid2 = "
				    + queryParameters.addParameter("actiontargetuniqueid2", actiontargetuniqueid2, "cr")
		            + ", \r\n"
		            + "  cr.marktimestamp = " 
				    + queryParameters.addParameter("timeStamp", timeStamp, "cr")
		            + ", \r\n"
		            + "  cr.validitydate = "
				    + queryParameters.addParameter("validitydate", validitydate, "cr") + " \r\n"
		            // Reset all IS_CERTIFIER statuses for this request
		            + " WITH cr \r\n"
		            + "MATCH (cr)<-[rel:IS_CERTIFIER]-(:Person) \r\n"
		            + "SET rel.status = null";

			try {
				Governance.dacconnection.dacsystemdb().db().execute(statement,
						queryParameters.getQueryParameters());

			} catch (GraphException e) {
				log.error("markRequest...[ERROR]: " + e);
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the stored attributes of the Person with the given globaluniqueid, wrapped as
	 * persons/person. The result is empty when no such Person exists, and null on a
	 * GraphException.
	 */
	public static XML getPersonDetails(GadgetLogger log, String globaluniqueid) {

		log.debug("getPersonDetails...[Datahelper]...running");

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "match(p:Person {globaluniqueid: "
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "}) \r\n"
					+ "return \r\n" + "p.uniqueid as uniqueid, \r\n" + "p.globaluniqueid as globaluniqueid, \r\n"
					+ "p.companyid as companyid, \r\n" + "p.givenname as givenname, \r\n"
					+ "p.locale as locale, \r\n" + "p.locationid as locationid, \r\n" + "p.mail as mail, \r\n"
					+ "p.objectid as objectid, \r\n" + "p.orgunit1id as orgunit1id, \r\n"
					+ "p.orgunit2id as orgunit2id, \r\n" + "p.orgunit3id as orgunit3id, \r\n"
					+ "p.status as status, \r\n" + "p.statusreason as statusreason, \r\n"
					+ "p.statusadditional as statusadditional, \r\n" + "p.surname as surname, \r\n"
					+ "p.type as type, \r\n" + "p.username as username \r\n";
			log.debug("getPersonDetails...[statement]: " + statementfilter);

			XML person = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons",
					"person", queryParameters.getQueryParameters());

			return person;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getPersonDetails...[ERROR]: " + e);
		}
		return null;
	}

}
