package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.List;
import org.neo4j.driver.Record;

public class DataHelper {

	/**
	 * Sends at most one second reminder mail per certification and certifier, for running
	 * certifications whose requests are within the critical threshold. A GraphException is printed
	 * and the rest of the run is skipped.
	 */
	public static void processSecondReminderEmails() {
		String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n"
				+ "WHERE \r\n"
				+ "    (\r\n"
				+ "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days <= toInteger(c.thresholdcritical))\r\n"
				+ "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days <= toInteger(c.thresholdcritical))\r\n"
				+ "    ) \r\n"
				+ "    AND NOT coalesce(cr.mailsend, '') IN ['overdue', 'critical']\r\n"
				+ "    AND c.mailonsecondreminder = 'true'\r\n"
				+ "SET cr.mailsend = 'critical'\r\n"
				+ "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonsecondreminder as mailonsecondreminder, p.globaluniqueid as certifierid";
		
		try {
			List<Record> secondReminderCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);

			for (Record certification : secondReminderCertifications) {
				String certificationid = certification.get("certificationid").asString();
				String certificationtype = certification.get("certificationtype").asString();
				String certifierid = certification.get("certifierid").asString();
				String mailOnSecondReminder = certification.get("mailonsecondreminder").asString();
				
				// The query already filters on this flag, so this check only passes rows the query
				// returned.
				if (mailOnSecondReminder.equalsIgnoreCase("true")) {
		           prepareMail(certificationid, certificationtype, certifierid, "secondreminder");	
				}
				
				
			}//for Loop				
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sends at most one overdue mail per certification and certifier, for requests whose due date
	 * lies in the past.
	 */
	public static void  processOverdueEmails() {

		String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n"
				+ "WHERE \r\n"
				+ "    (\r\n"
				+ "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days < 0)\r\n"
				+ "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days < 0)\r\n"
				+ "    ) \r\n"
				+ "    AND coalesce(cr.mailsend, '') <> 'overdue'\r\n"
				+ "    AND c.mailonoverdue = 'true'\r\n"
				+ "SET cr.mailsend = 'overdue'\r\n"
				+ "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonoverdue as mailonoverdue, p.globaluniqueid as certifierid";

		try {
			List<Record> overdueCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);

			for (Record certification : overdueCertifications) {
				String certificationid = certification.get("certificationid").asString();
				String certificationtype = certification.get("certificationtype").asString();
				String certifierid = certification.get("certifierid").asString();
				String mailOnOverdue = certification.get("mailonoverdue").asString();

				if (mailOnOverdue.equalsIgnoreCase("true")) {
					prepareMail(certificationid, certificationtype, certifierid, "overdue");	
				}
			}//for loop
		}catch(GraphException e) {
			e.printStackTrace();
		} 
	}
		
		/**
		 * Sends the start mails to every recipient listed on the certification. A recipient value
		 * of "certifier" or "responsible" selects a role, and any other value is looked up as a
		 * Person globaluniqueid. Returns true only if no GraphException occurred, but mails sent
		 * before a failure stay sent.
		 */
		public static boolean sendMailOnStart(String certificationid) {
			QueryParameters queryParameters = new QueryParameters();
			// The returned placeholder belongs to queryParameters, so every statement that embeds
			// it must run with queryParameters.getQueryParameters().
			String parameterCertificationid = queryParameters.addParameter("certificationid", certificationid, "c");
			
			String statement = "MATCH(certifier:Person)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+parameterCertificationid+"})\r\n"
					+ "RETURN DISTINCT certifier.globaluniqueid as certifier_globaluniqueid, \r\n"
					+ "c.name as certification_name, c.type as certification_type, c.kind as certification_kind, c.taskpresentationtype as taskpresentationtype";		

			String statement_recipients = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})\r\n"
					+ "RETURN c.recipientsonstart as recipient, c.name as certification_name, c.type as certification_type, c.kind as certification_kind, c.taskpresentationtype as taskpresentationtype";		

			try {
				XML xmlRecipients = Governance.dacconnection.dacsystemdb().db().getXML(statement_recipients, "certifications", "certification", queryParameters.getQueryParameters());
				// The path expects the recipient list to come back as recipients/recipient
				// elements. An empty list sends nothing and still returns true.
				List<XML> recipients  = xmlRecipients.findNodesByXPath("//certification/recipients/recipient");

				// findNode reads the first matching element only.
				String certification_name = xmlRecipients.findNode("//certification_name").getText();
				String certification_type = xmlRecipients.findNode("//certification_type").getText();
				String certification_kind = xmlRecipients.findNode("//certification_kind").getText();
				String taskpresentationtype = xmlRecipients.findNode("//taskpresentationtype").getText();


				for (XML recipient : recipients) {
					String recipientString = recipient.getText();

					// If "certifier" appears twice in the recipient list, every certifier is
					// mailed twice.
					if (recipientString.equalsIgnoreCase("certifier")) {
						List<Record> certifierlist = Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());

						for (Record certifier : certifierlist) {
							String certifier_globaluniqueid = certifier.get("certifier_globaluniqueid").asString();

							XML xmlCertifier = new XML("certifier");
							xmlCertifier.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", certifier_globaluniqueid));
							String certifierMail = xmlCertifier.findNode("//certifier/Person/mail").getText();
							String certifierLanguage = xmlCertifier.findNode("//certifier/Person/language").getText();
							
							
							
							// A fresh parameter set is created per certifier, so each certifier's
							// request query carries its own certifierid.
							QueryParameters queryParameters_requests =  new QueryParameters();		

							//Erstelle Parameter für Query je nach requesttyp Anpasung notwendig
							String statement_requests = "";
							if (certification_type.equals("PERSON2ROLEASSIGNMENTS") || certification_type.equals("ACCOUNT2PERMISSIONASSIGNMENTS") || certification_type.equals("PERSON2EXCESSIVERIGHTS")) {

								// The due date is validitydate once a request is certified or
								// declined. Otherwise it is the request's timeperioddate, falling
								// back to the certification's. Criticality is 2 at or below
								// thresholdcritical and 1 at or below thresholdwarning. Example:
								// warning 14, critical 5, due in 10 days gives 1. Requests are
								// grouped per object chosen by taskpresentationtype, and requests
								// without that object are dropped. Sorting before collect makes
								// head(sortedRequests) the most critical and soonest due request.
								// request_status becomes 'multiple' when an object has more than
								// one request.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WITH cr, c,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS nextduedate\r\n"
										+ "WITH cr, c, nextduedate,\r\n"
										+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
										+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
										+ "     toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH cr, c, nextduedate, nextduedateduration, warning, critical,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
										+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS criticality\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
										+ "WITH cr, c, acc, so, p, r,\r\n"
										+ "     nextduedate, nextduedateduration, criticality, warning, critical\r\n"
										+ "WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n"
										+ "     CASE\r\n"
										+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
										+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
										+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
										+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
										+ "         ELSE null\r\n"
										+ "     END AS object\r\n"
										+ "WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n"
										+ "     head(labels(object)) AS objectlabel\r\n"
										+ "WHERE object IS NOT NULL\r\n"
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
										+ "     END AS request_status\r\n"
										+ "RETURN DISTINCT\r\n"
										+ "     object.globaluniqueid AS object_globaluniqueid,\r\n"
										+ "     request_status,\r\n"
										+ "     objectlabel,\r\n"
										+ "     nextRequest.nextduedate AS request_duedate,\r\n"
										+ "     nextRequest.nextduedateduration AS request_duedateduration,\r\n"
										+ "     nextRequest.criticality AS request_criticality,\r\n"
										+ "     totalcrcount,\r\n"
										+ "     certificationname\r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";
							}
							else if (certification_type.equals("ROLEMODEL")) {
								
								// Requests are grouped under a root role reached by walking
								// CONTAINS_ROLE upward from the request's parent role. With zero
								// hops allowed, the parent itself can be the root. Roles that are
								// themselves the child of a CONTAINS_ROLE request of this
								// certifier in this certification are skipped, and the nearest
								// remaining one is taken. Requests with no such root are dropped.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WHERE c.type = 'ROLEMODEL'\r\n"
										+ "WITH certifier, cr, c,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS nextduedate\r\n"
										+ "WITH certifier, cr, c, nextduedate,\r\n"
										+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
										+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
										+ "     toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH certifier, cr, c, nextduedate, nextduedateduration,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
										+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS criticality\r\n"
										+ "CALL {\r\n"
										+ "    WITH cr, c, certifier\r\n"
										+ "    OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
										+ "         WHERE rp.globaluniqueid = cr.parentuniqueid\r\n"
										+ "           AND NOT EXISTS {\r\n"
										+ "               (certifier)-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
										+ "               WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
										+ "           }\r\n"
										+ "    WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
										+ "    RETURN collect(root)[0] AS groupingRoot\r\n"
										+ "}\r\n"
										+ "WITH groupingRoot AS object, cr, c, nextduedate, nextduedateduration, criticality\r\n"
										+ "WHERE object IS NOT NULL\r\n"
										+ "ORDER BY object, criticality DESC, nextduedateduration ASC\r\n"
										+ "WITH object, head(labels(object)) AS objectlabel,\r\n"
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
										+ "     END AS request_status\r\n"
										+ "RETURN DISTINCT\r\n"
										+ "     object.globaluniqueid AS object_globaluniqueid,\r\n"
										+ "     request_status,\r\n"
										+ "     objectlabel,\r\n"
										+ "     nextRequest.nextduedate AS request_duedate,\r\n"
										+ "     nextRequest.nextduedateduration AS request_duedateduration,\r\n"
										+ "     nextRequest.criticality AS request_criticality,\r\n"
										+ "     totalcrcount,\r\n"
										+ "     certificationname\r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";
								
								
							}
							else {
								// No grouping here: one row per request and its object, using the
								// same due date and criticality rules as above.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(object)\r\n"
										+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WITH object, cr, c, \r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS request_duedate\r\n"
										+ "WITH object, cr, request_duedate, duration.inDays(date(), date(request_duedate)).days AS request_duedateduration, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH object, cr, request_duedate, request_duedateduration,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN request_duedateduration <= critical THEN 2\r\n"
										+ "         WHEN request_duedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS request_criticality\r\n"
										+ "RETURN \r\n"
										+ "object.globaluniqueid as object_globaluniqueid, \r\n"
										+ "cr.certificationrequestid as request_id, cr.status as request_status, request_duedate, request_duedateduration, request_criticality \r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";	
							}						

							XML xmlRequests = Governance.dacconnection.dacsystemdb().db().getXML(statement_requests, "certificationrequests", "certificationrequest", queryParameters_requests.getQueryParameters());

							XML xml = new XML("data");
							// The certification fields go under the certifier element, not
							// directly under data.
							xmlCertifier.appendNode("certificationid", certificationid);
							xmlCertifier.appendNode("certification_name", certification_name);
							xmlCertifier.appendNode("certification_type", certification_type);
							xmlCertifier.appendNode("certification_kind", certification_kind);
							xmlCertifier.appendNode("taskpresentationtype", taskpresentationtype);
							xml.appendXML(xmlCertifier);
							xml.appendXML(getRequestObjectProperties(xmlRequests, taskpresentationtype));

							sendMail(certifierMail, certification_type, "start", "certifier",certifierLanguage, xml);
						}
					}//Certifier recipient if block ende


					else if (recipientString.equalsIgnoreCase("responsible")) {
						XML xml = new XML("data");

						String statement_responsible = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());

						// With several responsible persons, only the first match is used.
						String responsibleMail = responsibleData.findNode("//mail").getText();
						String responsibleLanguage = responsibleData.findNode("//language").getText();
						String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
						
						XML responsible = new XML("responsible");
						responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
						xml.appendXML(responsible);

						sendMail(responsibleMail, certification_type, "start","responsible",responsibleLanguage, xml);

					}//Responsible recipient if block Ende


					else {
						XML xml = new XML("data");
						
						//Nochmal selbe Query, da voher sbloss kontrolle in der Scheife ausgetestet wird
						String statement_responsible = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
						String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
						
						
						XML responsible = new XML("responsible");
						responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
						xml.appendXML(responsible);
						
						
						QueryParameters queryParameters2 = new QueryParameters();
						// Any recipient value other than the two role names is used as a Person
						// globaluniqueid.
						String statement_mail = "MATCH(p:Person{globaluniqueid:"+queryParameters2.addParameter("globaluniqueid",recipientString,"p")+"})\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML customData = Governance.dacconnection.dacsystemdb().db().getXML(statement_mail, "persons", "person", queryParameters2.getQueryParameters());

						String customMail = customData.findNode("//mail").getText();
						String customLanguage = customData.findNode("//language").getText();
						String customGlobaluniqueid = customData.findNode("//globaluniqueid").getText();
						XML custom = new XML("custom");
						custom.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", customGlobaluniqueid));
						xml.appendXML(custom);
						sendMail(customMail, certification_type, "start","custom",customLanguage, xml);
					}//else forCustom recipient
				}//for loop recipients..

				// Reached only if every query and mail in the loop ran without a GraphException.
				return true;
			}catch(GraphException e){
				e.printStackTrace();		
			}

		return false;
	
}

}
