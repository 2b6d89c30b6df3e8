package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.List;

public class DataHelper {

	// prepares the data for certification mails, based on the given mail type
	// the mail is then sent to all recipients configured on the certification for that mail type
	public static boolean prepareMail(String certificationid, String certificationtype, String certifierid, String mailtype) {
				
		// prepare the parameters
		QueryParameters queryParameters = new QueryParameters();
		// The placeholders returned here are concatenated into every statement below, and the same
		// queryParameters map is passed to each call. That includes the responsible lookup, which
		// uses only pc_certificationid.
		String pc_certifierid = queryParameters.addParameter("certifierid", certifierid, "certifier");
		String pc_certificationid = queryParameters.addParameter("certificationid", certificationid, "c");
		
		// define the neo4j statement
		// general information and the recipients which should receive the mail
		String statement_general =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"RETURN DISTINCT \r\n" + 
				"certifier.globaluniqueid as certifier_globaluniqueid, \r\n" + 
				"c.certificationid as certificationid, c.type as certification_type, c.kind as certification_kind, c.notetext as certification_notetext, c.notelink as certification_notelink, c.recipientson"+mailtype+" as recipient";
		
		// the certification request data of the certifier, gathered depending on the certification type
		String statement_requests = "";
		
		// Every branch's Cypher must return object_globaluniqueid per row, because
		// getRequestObjectProperties reads that column to attach the object's node properties.
		// Here the requests are grouped per object: the ORDER BY before collect puts the most
		// critical and earliest due request first, so head(sortedRequests) is the one reported.
		// When an object has more than one request, request_status becomes 'multiple'.
		if (certificationtype.equals("PERSON2ROLEASSIGNMENTS") || certificationtype.equals("ACCOUNT2PERMISSIONASSIGNMENTS") || certificationtype.equals("PERSON2EXCESSIVERIGHTS")) {
			statement_requests =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WITH cr, c,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS nextduedate\r\n" + 
				"WITH cr, c, nextduedate,\r\n" + 
				"     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n" + 
				"     toInteger(c.thresholdwarning) AS warning,\r\n" + 
				"     toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH cr, c, nextduedate, nextduedateduration, warning, critical,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN nextduedateduration <= critical THEN 2\r\n" + 
				"         WHEN nextduedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS criticality\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n" + 
				"WITH cr, c, acc, so, p, r,\r\n" + 
				"     nextduedate, nextduedateduration, criticality, warning, critical\r\n" + 
				"WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n" + 
				"         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n" + 
				"         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n" + 
				"         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n" + 
				"         ELSE null\r\n" + 
				"     END AS object\r\n" + 
				"WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n" + 
				"     head(labels(object)) AS objectlabel\r\n" + 
				"WHERE object IS NOT NULL\r\n" + 
				"ORDER BY object, criticality DESC, nextduedateduration ASC\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     collect( DISTINCT {\r\n" + 
				"         nextduedate: nextduedate,\r\n" + 
				"         nextduedateduration: nextduedateduration,\r\n" + 
				"         criticality: criticality,\r\n" + 
				"         cr: cr,\r\n" + 
				"         cname: c.name\r\n" + 
				"     }) AS sortedRequests\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     head(sortedRequests) AS nextRequest,\r\n" + 
				"     size(sortedRequests) AS totalcrcount,\r\n" + 
				"     [r IN sortedRequests | r.cname] AS certnames\r\n" + 
				"WITH object, objectlabel, totalcrcount, nextRequest,\r\n" + 
				"     apoc.coll.toSet(certnames) AS certificationname,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n" + 
				"         ELSE 'multiple'\r\n" + 
				"     END AS request_status\r\n" + 
				"RETURN DISTINCT\r\n" + 
				"     object.globaluniqueid AS object_globaluniqueid,\r\n" + 
				"     request_status,\r\n" + 
				"     objectlabel,\r\n" + 
				"     nextRequest.nextduedate AS request_duedate,\r\n" + 
				"     nextRequest.nextduedateduration AS request_duedateduration,\r\n" + 
				"     nextRequest.criticality AS request_criticality,\r\n" + 
				"     totalcrcount,\r\n" + 
				"     certificationname\r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";
		}
		else if (certificationtype.equals("ROLEMODEL")) {
			// For ROLEMODEL the object is a grouping root found through the subquery. It walks
			// CONTAINS_ROLE paths of any length, including zero, up to the request's parent role.
			// It skips roots that are themselves the child of a CONTAINS_ROLE request of the same
			// certifier and certification, then keeps the nearest one by path length. A request
			// with no such root gives a null object and is dropped by WHERE object IS NOT NULL.
			statement_requests =	
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WHERE c.type = 'ROLEMODEL'\r\n" + 
				"WITH certifier, cr, c,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS nextduedate\r\n" + 
				"WITH certifier, cr, c, nextduedate,\r\n" + 
				"     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n" + 
				"     toInteger(c.thresholdwarning) AS warning,\r\n" + 
				"     toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH certifier, cr, c, nextduedate, nextduedateduration,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN nextduedateduration <= critical THEN 2\r\n" + 
				"         WHEN nextduedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS criticality\r\n" + 
				"CALL {\r\n" + 
				"    WITH cr, c, certifier\r\n" + 
				"    OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n" + 
				"         WHERE rp.globaluniqueid = cr.parentuniqueid\r\n" + 
				"           AND NOT EXISTS {\r\n" + 
				"               (certifier)-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n" + 
				"               WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n" + 
				"           }\r\n" + 
				"    WITH root, size(rels) AS dist ORDER BY dist ASC\r\n" + 
				"    RETURN collect(root)[0] AS groupingRoot\r\n" + 
				"}\r\n" + 
				"WITH groupingRoot AS object, cr, c, nextduedate, nextduedateduration, criticality\r\n" + 
				"WHERE object IS NOT NULL\r\n" + 
				"ORDER BY object, criticality DESC, nextduedateduration ASC\r\n" + 
				"WITH object, head(labels(object)) AS objectlabel,\r\n" + 
				"     collect( DISTINCT {\r\n" + 
				"         nextduedate: nextduedate,\r\n" + 
				"         nextduedateduration: nextduedateduration,\r\n" + 
				"         criticality: criticality,\r\n" + 
				"         cr: cr,\r\n" + 
				"         cname: c.name\r\n" + 
				"     }) AS sortedRequests\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     head(sortedRequests) AS nextRequest,\r\n" + 
				"     size(sortedRequests) AS totalcrcount,\r\n" + 
				"     [r IN sortedRequests | r.cname] AS certnames\r\n" + 
				"WITH object, objectlabel, totalcrcount, nextRequest,\r\n" + 
				"     apoc.coll.toSet(certnames) AS certificationname,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n" + 
				"         ELSE 'multiple'\r\n" + 
				"     END AS request_status\r\n" + 
				"RETURN DISTINCT\r\n" + 
				"     object.globaluniqueid AS object_globaluniqueid,\r\n" + 
				"     request_status,\r\n" + 
				"     objectlabel,\r\n" + 
				"     nextRequest.nextduedate AS request_duedate,\r\n" + 
				"     nextRequest.nextduedateduration AS request_duedateduration,\r\n" + 
				"     nextRequest.criticality AS request_criticality,\r\n" + 
				"     totalcrcount,\r\n" + 
				"     certificationname\r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";	
		}

		else {
			// Any type other than the listed ones and ROLEMODEL lands here. This branch does no
			// grouping and returns one row per request, with request_id and the request's own
			// status, so totalcrcount and certificationname never appear in the data.
			statement_requests =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(object)\r\n" + 
				"MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WITH object, cr, c, \r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS request_duedate\r\n" + 
				"WITH object, cr, request_duedate, duration.inDays(date(), date(request_duedate)).days AS request_duedateduration, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH object, cr, request_duedate, request_duedateduration,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN request_duedateduration <= critical THEN 2\r\n" + 
				"         WHEN request_duedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS request_criticality\r\n" + 
				"RETURN \r\n" + 
				"object.globaluniqueid as object_globaluniqueid, \r\n" + 
				"cr.certificationrequestid as request_id, cr.status as request_status, request_duedate, request_duedateduration, request_criticality \r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";
		}
		
		
		try {			
			// general data
			XML xmlGeneral = Governance.dacconnection.dacsystemdb().db().getXML(statement_general, "certifiers", "certifier", queryParameters.getQueryParameters());
			// relevant certification request data
			XML xmlRequests = Governance.dacconnection.dacsystemdb().db().getXML(statement_requests, "certificationrequests", "certificationrequest", queryParameters.getQueryParameters());
			
			// get the certification data
			XML certification = new XML("certification");
			certification.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid));
			// The mail template is selected with the lowercased stored type, not with the
			// certificationtype argument that chose the request query.
			String certification_type = certification.findNode("//Certification/type").getText().toLowerCase();
			
			// This value picks the label in getRequestObjectProperties. The request queries
			// compare c.taskpresentationtype against lowercase literals without lowercasing it
			// first.
			String taskpresentationtype = certification.findNode("//Certification/taskpresentationtype").getText().toLowerCase();
			
			// get information on the certifier
			XML certifier = new XML("certifier");
			certifier.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", certifierid));
			
			// set all datasources together
			XML xml = new XML("data");
			xml.appendXML(certification);
			xml.appendXML(certifier);
			
			// get information on the objects
			xml.appendXML(getRequestObjectProperties(xmlRequests, taskpresentationtype));
			
			// get all recipients data which should be contacted and prepare and send the mails
			// -- certifier: contact the certifier
			// -- responsible: contact the certification responsible person
			// -- custom: contact a person by a given globaluniqueid
			List<XML> recipients = xmlGeneral.findNodesByXPath("//certifier/recipients/recipient");
			
			// go through every recipient and send an mail
			
			for(XML recipient : recipients) {
				// Matching against the keywords certifier and responsible ignores case; anything
				// else is used verbatim as an id.
				String recipientString = recipient.getText();
				
				// in this case certifier will be contacted
				if (recipientString.equalsIgnoreCase("certifier")) {
					String certifierMail = xml.findNode("//certifier/Person/mail").getText();
					String certifierLanguage = xml.findNode("//certifier/Person/language").getText();
					
					// The same xml document is passed for every recipient. Blocks appended for
					// earlier recipients stay in it, so a later mail in the loop sees every
					// responsible and custom block added before it.
					sendMail(certifierMail, certification_type, mailtype, "certifier", certifierLanguage, xml);
				}
				
				// in this case the responsible of the certification will be contacted
				else if (recipientString.equalsIgnoreCase("responsible")) {
					
					// Only the first mail, language and globaluniqueid found in the result are
					// used, even when several persons are responsible.
					String statement_responsible = "MATCH(c:Certification{certificationid:"+pc_certificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" + 
						"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
					
					XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
					String responsibleMail = responsibleData.findNode("//mail").getText();
					String responsibleLanguage = responsibleData.findNode("//language").getText();
					String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
					
					// transfer the data of the responsible into the xml
					XML responsible = new XML("responsible");
					responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
					// This is appended again on each matching recipient entry, so duplicate
					// entries add duplicate responsible blocks to xml.
					xml.appendXML(responsible);
					
					sendMail(responsibleMail, certification_type, mailtype, "responsible", responsibleLanguage, xml);					
				}
				
				// in this case a person with a provided globaluniqueid will be contacted
				else {
					// get the data of the certification responsible
					String statement_responsible = "MATCH(c:Certification{certificationid:"+pc_certificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" + 
						"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";				
					XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
					String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
					XML responsible = new XML("responsible");
					responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
					xml.appendXML(responsible);
										
					QueryParameters queryParameters2 = new QueryParameters();
					// Any recipient value other than certifier or responsible is taken as a Person
					// globaluniqueid. It gets its own parameter set, so the shared queryParameters
					// keep their values.
					String statement_mail = "MATCH(p:Person{globaluniqueid:"+queryParameters2.addParameter("globaluniqueid", recipientString, "p")+"})\r\n" + 
							"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
					XML customData = Governance.dacconnection.dacsystemdb().db().getXML(statement_mail, "persons", "person", queryParameters2.getQueryParameters());
					String customMail = customData.findNode("//mail").getText();	
					String customLanguage = customData.findNode("//language").getText();	
					String customGlobaluniqueid = customData.findNode("//globaluniqueid").getText();	
					
					// transfer the data of the custom person into the xml
					XML custom = new XML("custom");
					custom.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", customGlobaluniqueid));
					xml.appendXML(custom);
					
					sendMail(customMail, certification_type, mailtype, "custom", customLanguage, xml);
				}
			}			
			
			// true only means that no GraphException was thrown. A failed send inside sendMail is
			// caught there and does not change this result.
			return true;
		}
		catch (GraphException e) {
			e.printStackTrace();			
			return false;
		}
	}	
	
	
	// request the object properties and add them to the xml
	public static XML getRequestObjectProperties(XML xml, String taskpresentationtype) throws GraphException {
		
		String objectlabel;
		
		// An unknown or empty type falls back to Person. The label has to match the node that
		// produced object_globaluniqueid, or the property lookup finds nothing for that row.
		switch (taskpresentationtype.toLowerCase()) {
				case "person":
					objectlabel = "Person";
					break;
				case "role":
					objectlabel = "Role";
					break;				
				case "account":
					objectlabel = "Account";
					break;
				case "permission":
					objectlabel = "SecurityObject";
					break;					
				default:
					objectlabel = "Person";
					break;
		}
		
		// add the attributes
		xml.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String globaluniqueid = test.getValue("object_globaluniqueid");
				XML newxml;
				try {									
					newxml = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(objectlabel, "globaluniqueid", globaluniqueid);
					test.appendXML(newxml);
				} catch (GraphException e1) {
					e1.printStackTrace();
				}										
		});
			
		
		
		return xml;
	}
	
	
	
	public static boolean sendMail(String mail, String certificationtype, String mailtype, String recipienttype, String languagecode, XML data) {
		try {
			// The two empty strings are passed through unchanged to the mail helper.
			Governance.mailhelper.sendMail(certificationtype, mailtype, recipienttype, mail, "", "", languagecode, data);
			return true;
		}
		catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}				
	}

	
	/***
	 * remove all CertificationRequests which are not connected with any object anymore
	 * 
	 */
		
	public static void removeOrphanedCertificationRequests() {
		
		Gadget.log.debug("...deleting orphaned certification requests");
		
		QueryParameters queryParameters = new QueryParameters();
		// This deletes every request without an incoming HAS_CERTIFICATIONREQUEST edge. DETACH
		// also removes its OWNS_CERTIFICATIONREQUEST and IS_CERTIFIER edges, so the request
		// disappears from both prepareMail queries.
		String statement = "MATCH (cr:CertificationRequest) \r\n" + 
				"WHERE NOT ( ()-[:HAS_CERTIFICATIONREQUEST]->(cr) ) \r\n" + 
				"DETACH DELETE cr";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	/***
	 * remove a certificationrequest specified by its certificationrequestid
	 * 
	 * @param certificationrequestid - unique id of the certificationrequest
	 */
	
	public static void removeCertificationRequest(String certificationrequestid) {
		
		Gadget.log.debug("...deleting certification request with certificationrequestid: "+certificationrequestid);
		
		QueryParameters queryParameters = new QueryParameters();
		// An id that matches nothing deletes nothing and raises no error.
		String statement = "MATCH (cr:CertificationRequest {certificationrequestid: "+queryParameters.addParameter("certificationrequestid", certificationrequestid, "cr")+"}) \r\n" + 
				"DETACH DELETE cr";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	
	/***
	 * remove all vulnerabilities which are not connected with any object anymore
	 * 
	 */
		
	public static void removeOrphanedVulnerabilities() {
		
		Gadget.log.debug("...deleting orphaned vulnerabilities");
		
		QueryParameters queryParameters = new QueryParameters();
		// This works the same way as the request cleanup, but for Vulnerability nodes with no
		// incoming HAS_VULNERABILITY edge.
		String statement = "MATCH (v:Vulnerability) \r\n" + 
				"WHERE NOT ( ()-[:HAS_VULNERABILITY]->(v) ) \r\n" + 
				"DETACH DELETE v";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	/***
	 * remove a vulnerability specified by its vulnerabilityid
	 * 
	 * @param vulnerabilityid - unique id of the vulnerability
	 */
	
	public static void removeVulnerability(String vulnerabilityid) {
		
		Gadget.log.debug("...deleting vulnerability with vulnerabilityid: "+vulnerabilityid);
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (v:Vulnerability {vulnerabilityid: "+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "v")+"}) \r\n" + 
				"DETACH DELETE v";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
    	
	public static XML getAccountAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getAccountAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement =	"MATCH(acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "acc")+"}) \r\n" + 					
				" OPTIONAL MATCH (am:Person)-[:IS_ACCOUNTRESPONSIBLE]->(acc) \r\n" +
				"OPTIONAL MATCH (app:Application)-[:OWNS_ACCOUNT]->(acc) \r\n" + 				
				"OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(acc) \r\n" + 
				"WITH acc, p, app, count(DISTINCT am) AS am_count, collect(DISTINCT am.surname + ', ' + am.givenname) as responsible \r\n" + 				
				"RETURN \r\n" +						
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = '' THEN '' ELSE substring(acc.lastused, 0, 10) END as date, " +					
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = '' THEN '' ELSE substring(acc.lastused, 11, 8) END as time, " +					
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = ''"
				+ " OR NOT (acc.lastused =~ '([12]\\\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\\\d|3[01]))' or acc.lastused =~ '([12]\\\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\\\d|3[01]))\\\\s([01]\\\\d|2[0-3]):([0-5]\\\\d):([0-5]\\\\d)')"
				+ " THEN '' ELSE duration.inDays(date(SUBSTRING(acc.lastused,0,10)),date()).days END as daydiff," +				 
				"app.name as Application_name,\r\n" + 
				"app.systemid as Application_systemid,\r\n" + 
				"p.globaluniqueid AS Person_globaluniqueid,\r\n" +				
				"p.uniqueid AS Person_uniqueid,\r\n" +
				"p.givenname AS Person_givenname,\r\n" +				
				"p.surname AS Person_surname,\r\n" + 
				"p.status AS Person_status,\r\n" +
				"p.statusreason as Person_statusreason, \r\n" + 
				"p.statusadditional as Person_statusadditional, \r\n" +
				"p.type AS Person_type,\r\n" + 
				"am_count,\r\n" + 
				"responsible";					
		
		try {
			XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement, "accounts", "account", queryParameters.getQueryParameters());
			// add detail information on the account
			XML account = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Account", "globaluniqueid", globaluniqueid);
			// This assumes at least one account row. If the account is missing, findNode's result
			// is used directly here.
			xmlDetails.findNode("//account").appendXML(account);	
			
			// These fixed risk thresholds are added as text on every call, independent of the
			// account.
			xmlDetails.appendNode("maxRiskscoreAccount", Double.toString(3.630000000000001));
			xmlDetails.appendNode("thresholdWarningAccount", Double.toString(1.2100000000000002));
			xmlDetails.appendNode("thresholdErrorAccount", Double.toString(2.4200000000000004));
			
			return xmlDetails;
		}
		catch  (GraphException e) {
			e.printStackTrace();
			// On a graph error the caller gets null rather than an empty document.
			return null;
		}
	}
	
	
}
