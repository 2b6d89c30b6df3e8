package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACHistoryDataHelper;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceCertificationDataHelper;
import de.melvinia.plugin.xml.XML;

public class command implements GadgetPage {

	/**
	 * Get all certifications
	 */
	public void getCertificationsForAllPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllPermissions();
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationsForPermissionITResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPermissionITResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationsForPermissionResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPermissionResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public void getNextCertificationTasksForObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...getNextCertificationTasksForObject...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String certificationid = gdRequest.getParameter("certificationid");
		String objectlabel = gdRequest.getParameter("objectlabel");
		String allobjectidsString = gdRequest.getParameter("allobjectids");
		String[] allobjectids = allobjectidsString.split(",");
		String currentstep = gdRequest.getParameter("currentstep");
		
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("allobjectidsString: " + allobjectidsString);
		gdRequest.log.info("currentstep: " + currentstep);
		
		// currentstep is 1-based
		int index = Integer.valueOf(currentstep) - 1;
		
		String currentobjectid = allobjectids[index];
		gdRequest.log.info("currentobjectid: " + currentobjectid);
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetailsByObject(certifierglobaluniqueid, certificationid, currentobjectid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		
		xml.appendNode("allobjectids", allobjectidsString);
		
		gdResponse.appendXML(xml);
	}
	
	public void getCertifierTaskCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierTaskCount(certifierglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void filterCertifierTasks(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String name = gdRequest.getParameter("ftName").toLowerCase();
		String duedate = gdRequest.getParameter("ftDuedate");
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String type = gdRequest.getParameter("ftType");
		String sortfield = gdRequest.getParameter("sortfield");
		@SuppressWarnings("unused")
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("type: " + type);
		
		XML xml = DataHelper.filterCertifierTasks(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}
	
	public void getCertificationsForCertifierTask(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForCertifierTask(certifierglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void filterTasksForObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String objectid = gdRequest.getParameter("globaluniqueid");
		String objectlabel = gdRequest.getParameter("objectlabel");
		String objectname = gdRequest.getParameter("objectname").toLowerCase();
		String certificationid = gdRequest.getParameter("certificationid");
		String certification = gdRequest.getParameter("certification");
		XML xmlTaskcount = dacaction.getGovernanceCertificationDataHelper().filterTasksForObjectCount(certifierglobaluniqueid, objectid, objectlabel);
		
		if (xmlTaskcount != null) {
			XML xmlTaskcountFilter = dacaction.getGovernanceCertificationDataHelper().filterTasksForObjectCount(certifierglobaluniqueid, objectid, objectlabel, objectname, certificationid, certification);
			XML xmlTaskcountDetails = dacaction.getGovernanceCertificationDataHelper().filterTasksForObject(certifierglobaluniqueid, objectid, objectlabel, objectname, certificationid, certification);
			xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
			xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
			
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlTaskcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
			gdResponse.appendXML(xmlTaskcountDetails);
		}
		
	}
	
	public void getCertificationSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		DACGovernanceCertificationDataHelper dacCertificationDataHelper = dacaction.getGovernanceCertificationDataHelper();
		DACHistoryDataHelper dacHistoryDataHelper = dacaction.getHistoryDataHelper();
		gdRequest.log.info("...[running]");

		int countAllInstances = dacCertificationDataHelper.countAllCertifications();
		gdResponse.appendNode("count_all_certifications", Integer.toString(countAllInstances));
		
		XML datahistory = dacHistoryDataHelper.getHistoryCountsForLabel("Certification", "30");
		gdResponse.appendXML(datahistory);
	}
	
	public void getCertifierSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);

			thispolicy.run();
			gdResponse.appendXML(thispolicy.getSummaryXML());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
			gdRequest.log.debug("...: " + xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);
		} 
		
		catch (DACSessionException e) {
			e.printStackTrace();
		}
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierHistory(duration);
		gdResponse.appendXML(xml);
	}

	public void getCertificationCountHistoryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);

			gdResponse.appendXML(thispolicy.xml());

			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
			gdRequest.log.debug("...: " + xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);
		} 
		
		catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	public void getCurrentCertificationsSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCurrentRequestsStatistics(5);
		
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationCertifierSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierStatistics(5);
		
		gdResponse.appendXML(xml);
	}
	
	/**
	 * Only for dashboards
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void filterCertifierTasksForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String name = gdRequest.getParameter("ftName").toLowerCase();
		String duedate = gdRequest.getParameter("ftDuedate");
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String type = gdRequest.getParameter("ftType");
		String showall = gdRequest.getParameter("showall");
		String sortfield = gdRequest.getParameter("sortfield");
		@SuppressWarnings("unused")
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 0;
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("type: " + type);
		
		XML xmlTaskcount = DataHelper.filterCertifierTasksCount(gdRequest.log, certifierglobaluniqueid);
		
		if (xmlTaskcount != null) {
			XML xmlTaskcountFilter = DataHelper.filterCertifierTasksCount(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type);
			XML xmlTaskcountDetails = DataHelper.filterCertifierTasks(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page, showall);
			xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
			xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
			
			gdRequest.log.info("xmlTaskcountDetails: " + xmlTaskcountDetails);
			gdResponse.appendXML(xmlTaskcountDetails);
		}
	}
	
	/***
	 * Laden der Datenbereichkonfigurationen anhand der übergebenen Informationen
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void filterDataareaConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String responsible = gdRequest.getParameter("responsible");
		String confidentiality = gdRequest.getParameter("confidentiality");
		String integrity = gdRequest.getParameter("integrity");
		String availability = gdRequest.getParameter("availability");
		String applicationid = gdRequest.getParameter("application");
		String special = gdRequest.getParameter("special");
		
		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		String sortfield = gdRequest.getParameter("sortfield");
		if (sortfield.isEmpty()) {
			sortfield = "name";
		}
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");

		gdRequest.log.info("...name: " + name);
		gdRequest.log.info("...description: " + description);
		gdRequest.log.info("...responsible: " + responsible);
		gdRequest.log.info("...confidentiality: " + confidentiality);
		gdRequest.log.info("...integrity: " + integrity);
		gdRequest.log.info("...availability: " + availability);
		gdRequest.log.info("...applicationid: " + applicationid);
		gdRequest.log.info("...special: " + special);
		
		gdRequest.log.info("...pagesize: " + pagesize);
		gdRequest.log.info("...page: " + page);
		gdRequest.log.info("...sortfield: " + sortfield);
		gdRequest.log.info("...sorttype: " + sorttype);
		gdRequest.log.info("...sortdirection: " + sortdirection);
		
		XML xml = DataHelper.filterDataareaConfigurations(gdRequest.log, name.toLowerCase(), description.toLowerCase(), responsible, confidentiality, integrity, availability, applicationid, pagesize, page, sortfield, sorttype, sortdirection, special);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Fill the list with selectable applications
	 */
	public void getApplications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		String appName = gdRequest.getParameter("appName").toLowerCase();
		String contains = gdRequest.getParameter("contains");
		String optional = gdRequest.getParameter("optional");
		String showall = gdRequest.getParameter("showall");
		
		XML xml = DataHelper.getApplications(gdRequest.log, dataareaid, contains, optional, appName, showall);
		gdRequest.log.info("xml: " + xml);
		
		if (xml != null) {
			gdResponse.appendXML(xml);
		}
	}
	
	/***
	 * Fill the list with selectable security objects
	 */
	public void getSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		String securityName = gdRequest.getParameter("securityName").toLowerCase();
		String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		XML xml = DataHelper.getSecurityObjects(gdRequest.log, dataareaid, securityName, applicationname, showall);
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/***
	 * returns all details for a data area configuration
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		XML xml = DataHelper.getDataareaConfiguration(gdRequest.log, dataareaid);
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Aufladen der erforderlichen Daten bezogen auf die Datenbereichkonfiguration bei der dieser einer
	 * FK zugewiesen wird
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareaDetailsForAssign(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		XML xml = DataHelper.getDataareaDetailsForAssign(gdRequest.log, dataareaid);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Aufladen der erforderlichen Daten bezogen auf den Funktionalbereich bei der dieser einer
	 * GF zugewiesen wird
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getFunctionalareaDetailsForAssign(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String functionalareaid = gdRequest.getParameter("functionalareaid");
		
		XML xml = DataHelper.getFunctionalareaDetailsForAssign(gdRequest.log, functionalareaid);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * liefert die maximale Anzahl an Datenbereichkonfigurationen
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareasCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		XML xml = DataHelper.getDataareasCount(gdRequest.log);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Hinzufügen einer neu zu erstellen Datenbereichkonfiguration
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws Exception
	 */
	public void addDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...addDataarea...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		@SuppressWarnings("unused")
		DACActionGovernance action = new DACActionGovernance(dacsession);
		
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String responsible = gdRequest.getParameter("responsible");
		String confidentiality = gdRequest.getParameter("confidentiality");
		String integrity = gdRequest.getParameter("integrity");
		String availability = gdRequest.getParameter("availability");
		String applications = gdRequest.getParameter("applications");
		String permissions = gdRequest.getParameter("permissions");
		String mainoperation = gdRequest.getParameter("mainoperation");
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals(""))
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
		{
			actioninitiatorname = "";
		}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("confidentiality: " + confidentiality);
		gdRequest.log.info("integrity: " + integrity);
		gdRequest.log.info("availability: " + availability);
		gdRequest.log.info("applications: " + applications);
		gdRequest.log.info("permissions: " + permissions);
		gdRequest.log.info("mainoperation: " + mainoperation);
		gdRequest.log.info("dataareaid: " + dataareaid);
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		boolean success = DataHelper.addDataarea(gdRequest.log, name, description, responsible, confidentiality, integrity, availability, applications, permissions, mainoperation, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		 
		if (success) {
			gdResponse.setSuccess("SUCCESS_DATAAREA_ADD");
		}
		else {
			gdResponse.setError("ERROR_DATAAREA_ADD");
		}
	}
}
