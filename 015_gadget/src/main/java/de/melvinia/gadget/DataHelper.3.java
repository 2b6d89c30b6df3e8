package de.melvinia.gadget;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.HashMap;
import java.util.Map;

/**
 * Static write operations on Certification nodes in the system graph database, all going through
 * the shared Governance.dacconnection. Each method logs database errors and reports them as a
 * false result instead of throwing.
 */
public class DataHelper {

	/**
	 * Writes the scheduling fields of one Certification node and returns false only when the
	 * update itself fails. The validity date is counted from the end of the time period, not from
	 * the start date.
	 */
	public static boolean saveCertificationProcess(GadgetLogger log, DACSession dacsession, String certificationid, String kind,
			String firstCertificationPeriod, String timeperiod, String validity, String thresholdwarning, 
			String thresholdcritical, String repeat, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveCertificationProcess... Datahelper()... running... ");
		String timeperioddate = null;
		String validitydate = null;
		XML certification;
		try {
			// "unlimited" is matched ignoring case. For it, both derived dates stay null, and
			// Cypher removes a property when it is SET to null, so any earlier dates on the node
			// are cleared. timeperiod must not be null, or this line throws.
			if (!timeperiod.equalsIgnoreCase("unlimited")) {
				// The start date is read from the stored node, so the certification must already
				// exist before its process is saved. If this read throws a GraphException, both
				// dates stay null and the SET below still runs.
				certification = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid);
				String startdate = certification.findNode("//startdate").getText();								
				// add time period to start date
				timeperioddate = addTimeToDate(startdate, timeperiod);			
				// add validity to time period date
				validitydate = addTimeToDate(timeperioddate, validity);
		
			}
			
		} catch (GraphException e) {
			
			e.printStackTrace();
		}
		// Both dates may be null here, either for an unlimited period or after a failed read
		// above.
		log.info("saveCertificationProcess... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("saveCertificationProcess... Datahelper()... validitydate... " + validitydate);

		QueryParameters queryParameters = new QueryParameters();
		// Every value is passed as a query parameter, never spliced into the text. If no
		// Certification has this id, MATCH yields no rows, nothing is changed, and the method
		// still returns true.
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.kind = " + queryParameters.addParameter("kind", kind, "c") + ", c.firstcertificationperiod = " 
				+ queryParameters.addParameter("firstCertificationPeriod", firstCertificationPeriod, "c") + ", c.timeperioddate = "
				+ queryParameters.addParameter("timeperioddate", timeperioddate, "c") + ", c.timeperiod = "
				+ queryParameters.addParameter("timeperiod", timeperiod, "c") + ", c.validity = "
				+ queryParameters.addParameter("validity", validity, "c") +", " +"\r\n"
				+ "c.validitydate = " + queryParameters.addParameter("validitydate", validitydate, "c") + ", " +"\r\n"
				+ "c.thresholdwarning = " + queryParameters.addParameter("thresholdwarning", thresholdwarning, "c") +", " +"\r\n"
				+ "c.thresholdcritical = " + queryParameters.addParameter("thresholdcritical", thresholdcritical, "c") +", " +"\r\n"
				+ "c.repeat = " + queryParameters.addParameter("repeat", repeat, "c") + ", c.actioninitiatoruniqueid = "
				+ queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") + ", c.actioninitiatorname = " 
				+ queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " 
				+ queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " 
				+ queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationProcess...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Overwrites the filter, certifier, task presentation and role model fields of a certification
	 * in one SET. Every field is written, so a null argument removes that property.
	 */
	public static boolean saveCertificationDetails(GadgetLogger log, DACSession dacsession, String certificationid, 
			String filter1, String filter2, String firstcertifier, String secondcertifier, String  firstcertifierUniqueid,  
			String secondcertifierUniqueid, String taskpresentationtype, String rolemodelid, String certifiertype, 
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
			String actioninitiatorobjecttype) {
		log.info("saveCertificationDetails... Datahelper()... running... ");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.filter1 = " + queryParameters.addParameter("filter1", filter1, "c") 
				+ ", c.filter2 = " + queryParameters.addParameter("filter2", filter2, "c") 
				+ ", c.firstcertifier = " + queryParameters.addParameter("firstcertifier", firstcertifier, "c") 
				+ ", c.secondcertifier = " + queryParameters.addParameter("secondcertifier", secondcertifier, "c") 
				+ ", c.firstcertifieruniqueid = " + queryParameters.addParameter("firstcertifierUniqueid", firstcertifierUniqueid, "c") 
				+ ", c.secondcertifieruniqueid = " + queryParameters.addParameter("secondcertifierUniqueid", secondcertifierUniqueid, "c") 
				+ ", c.taskpresentationtype = " + queryParameters.addParameter("taskpresentationtype", taskpresentationtype, "c") 
				+ ", c.rolemodelid = " + queryParameters.addParameter("rolemodelid", rolemodelid, "c") 
				+ ", c.certifiertype = " + queryParameters.addParameter("certifiertype", certifiertype, "c") 
				+", \r\n"
				+ "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationDetails...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores the note text and link of a certification together with the initiator of the change.
	 */
	public static boolean saveCertificationNotes(GadgetLogger log, DACSession dacsession, String certificationid, 
			String notetext, String notelink, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveCertificationNotes... Datahelper()... running... ");
		// if the notelink doesn't start with https:// or http:// or // then add https://
		if (notelink != null && !notelink.isBlank()) {
			// The prefix check is case-sensitive. A null or blank link skips this step and is
			// stored unchanged.
			if (!notelink.startsWith("https://") && !notelink.startsWith("http://") && !notelink.startsWith("//")) {
				notelink = "https://" + notelink;  
		    }
		}
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.notetext = " + queryParameters.addParameter("notetext", notetext, "c") +", c.notelink = " + queryParameters.addParameter("notelink", notelink, "c") +", "
				+"\r\n" + "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationNotes...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores, for each of the four events (start, first reminder, second reminder, overdue),
	 * whether mail is sent and to whom. A null argument removes the matching property.
	 */
	public static boolean saveCertificationNotifications(GadgetLogger log, DACSession dacsession, String certificationid, 
			String mailonstart, String recipientsonstart, String mailonfirstreminder, String recipientsonfirstreminder, 
			String mailonsecondreminder, String recipientsonsecondreminder, String mailonoverdue, String recipientsonoverdue,
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
			String actioninitiatorobjecttype) {
		log.info("saveCertificationNotifications... Datahelper()... running... ");
		QueryParameters queryParameters = new QueryParameters();
		// the recipient lists are stored as given
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.mailonstart = " + queryParameters.addParameter("mailonstart", mailonstart, "c") + ", "
				+"\r\n"
				+ "c.recipientsonstart = " + queryParameters.addParameter("recipientsonstart", recipientsonstart, "c") + ", "
				+"\r\n"
				+ "c.mailonfirstreminder = " + queryParameters.addParameter("mailonfirstreminder", mailonfirstreminder, "c") 
				+ ", "
				+"\r\n"
				+ "c.recipientsonfirstreminder = " + queryParameters.addParameter("recipientsonfirstreminder", recipientsonfirstreminder, "c") + ", "
				+"\r\n"
				+ "c.mailonsecondreminder = " + queryParameters.addParameter("mailonsecondreminder", mailonsecondreminder, "c") 
				+ ", "
				+"\r\n"
				+ "c.recipientsonsecondreminder = " + queryParameters.addParameter("recipientsonsecondreminder", recipientsonsecondreminder, "c") + ", "
				+"\r\n"
				+ "c.mailonoverdue = " + queryParameters.addParameter("mailonoverdue", mailonoverdue, "c")
				+ ", "
				+"\r\n"
				+ "c.recipientsonoverdue = " + queryParameters.addParameter("recipientsonoverdue", recipientsonoverdue, "c")
				+ ", "
			    +"\r\n"
				+ "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationNotifications...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes a certification and all its requests in two separate statements. The result is true
	 * only when both succeed. If the second fails, the requests are already gone.
	 */
	public static boolean deleteCertificationConfiguration(GadgetLogger log, String certificationid) {
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("certificationid", certificationid);
		// Requests are removed before the certification because they are only reached through its
		// OWNS_CERTIFICATIONREQUEST relationship. Once the node is gone, the requests could no
		// longer be matched. apoc.periodic.iterate deletes them in batches of 1000, and the id is
		// passed through its params map, since the inner statements cannot see the outer
		// $certificationid.
		String statement = "CALL apoc.periodic.iterate(' MATCH (c:Certification {certificationid: $certificationid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) \r\n" + 
				"  RETURN cr',' DETACH DELETE cr',{batchSize:1000, params:{certificationid:$certificationid}}) YIELD batches, total RETURN total";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, mParameters);
		} catch (GraphException e) {
			log.error("deleteCertificationConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			// A failure here returns before the certification node is touched, so the
			// configuration stays in place.
			return false;
		}
		QueryParameters queryParameters = new QueryParameters();
		// DETACH DELETE also drops any relationships left on the node, so the delete cannot fail
		// on remaining edges.
		statement = "MATCH (c:Certification {certificationid: " + queryParameters.addParameter("certificationid", certificationid, "c") + "}) DETACH DELETE c";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("deleteCertificationConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Changes either the responsible or the certifiers of a certification, never both in one call.
	 * The work is done by the governance data helper of a new action bound to the given session.
	 */
	public static boolean changeCertificationConfigurationPersons(GadgetLogger log,DACSession dacsession, String certificationid, 
			String responsible, String firstcertifier_old, String secondcertifier_old, String firstcertifierUniqueid, 
			String secondcertifierUniqueid, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname,	String actioninitiatorobjecttype) {
		log.info("changeCertificationConfigurationPersons... Datahelper()... running... ");
		
		
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// without a new responsible the certifiers are changed, otherwise the responsible
		if (responsible.isBlank()) {
			dacaction.getGovernanceCertificationDataHelper().changeCertifier(certificationid, firstcertifier_old, secondcertifier_old, firstcertifierUniqueid, secondcertifierUniqueid);
		}
		else {
			dacaction.getGovernanceCertificationDataHelper().changeResponsible(certificationid, responsible, actioninitiatoruniqueid, actioninitiatorname, 
					actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);							 
		}
		
		// The result is true in both branches; what the helper calls do is not reflected in it.
		return true;
	}
	
}
