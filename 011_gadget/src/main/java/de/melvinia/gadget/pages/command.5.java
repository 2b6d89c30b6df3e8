package de.melvinia.gadget.pages;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDHistoryDataHelper;
import de.melvinia.plugin.xml.XML;
import java.util.HashMap;
import java.util.Map;

public class command implements GadgetPage {	

	/**
	 * Diese Methode liefert die Liste der Änderungen
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupData(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		// The session object is read from the gadget session under "dacsession" and cast without a
		// check. Every handler in this class depends on the login having stored it there.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		
		// The request parameters are passed on as raw strings; any check of the day count or ids
		// is left to the helper. Note that the order here is uniqueid, days, systemid.
		XML xmlHistoryGroupData = dacHistoryDataHelper.getHistoryGroupData(uniqueid,days,systemid);
		// The whole XML result is written to the info log on every request, so large histories
		// also grow the log.
		gdRequest.log.info("getHistoryGroupData...:"+xmlHistoryGroupData);
		
		gdResponse.appendXML(xmlHistoryGroupData);
	}
	
	/**
	 * Diese Methode liefert die Liste der Änderungen nach Objektcode
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupByObjectdata(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String objectcode = gdRequest.getParameter("ftObjectcode");
		String days = gdRequest.getParameter("ftDays");
		
		// In this call the object code comes second, so the argument order differs from
		// getHistoryGroupData.
		XML xmlHistoryGroupDataByObjectcode = dacHistoryDataHelper.getHistoryGroupDataByObjectcode(uniqueid, objectcode, days, systemid);
		gdRequest.log.info("getHistoryGroupDataByObjectcode...:"+xmlHistoryGroupDataByObjectcode);
		
		gdResponse.appendXML(xmlHistoryGroupDataByObjectcode);
	}

	/**
	 * Diese Methode liefert die Liste der Änderungen an der Gruppen-Mitgliedschaft
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupMembershipData(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		
		XML xmlHistoryGroupMembershipData = dacHistoryDataHelper.getHistoryGroupMembershipData(uniqueid,days,systemid);
		gdRequest.log.info("getHistoryGroupMembershipData...:"+xmlHistoryGroupMembershipData);
		gdResponse.appendXML(xmlHistoryGroupMembershipData);
	}

	/**
	 * Diese Methode liefert die Details der History-Daten
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryDetailsById(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// This handler uses the generic DACAction history helper rather than the EntraID helper,
		// because the detail lookup takes only an id.
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		String id = gdRequest.getParameter("id");
		
		XML xmlHistoryDetailsData = dacaction.getHistoryDataHelper().getHistoryDetailsById(id);
		gdRequest.log.info("getHistoryDetailsById...:"+xmlHistoryDetailsData);
		
		gdResponse.appendXML(xmlHistoryDetailsData);
	}
	
	/**
	 * Diese Methode filtert die Liste der Änderungen
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void filterHistory(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		// The filter reads "ftSystemid", not "systemid", and paging comes from "size" and "page",
		// which are passed through as strings.
		String systemid = gdRequest.getParameter("ftSystemid");
		String searchstring = gdRequest.getParameter("ftSearchstring");
		String eventtype = gdRequest.getParameter("ftEventtype");
		String objectcode = gdRequest.getParameter("ftObjectcode");
		String startdate = gdRequest.getParameter("ftStartdate");
		String enddate = gdRequest.getParameter("ftEnddate");
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		gdRequest.log.info("...systemid:"+systemid);
		gdRequest.log.info("...searchstring:"+searchstring);
		gdRequest.log.info("...eventtype:"+eventtype);
		gdRequest.log.info("...objectcode:"+objectcode);
		gdRequest.log.info("...startdate:"+startdate);
		gdRequest.log.info("...enddate:"+enddate);
		gdRequest.log.info("...pagesize:"+pagesize);
		gdRequest.log.info("...page:"+page);
		
		// The argument order must match the helper's signature exactly, because every argument is
		// a String and a swapped pair would still compile.
		XML xmlHistory = dacHistoryDataHelper.filterHistory(systemid,searchstring,eventtype,objectcode,startdate,enddate,pagesize,page);
		gdRequest.log.info("xmlHistory...:"+xmlHistory);
		gdResponse.appendXML(xmlHistory);
	}
	
	/**
	 * Diese Methode liefert die Liste der Zusammenfassungen der Benutzer
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	
	public void getUserCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		// Dashboard summaries take no request parameters; the result depends only on the session.
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getUserStatusSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserStatusSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getUserMatchingSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserMatchingSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getUserLoginSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserLoginSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getUserMemberOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserMemberOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getUserLicenseOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getUserLicenseOfSummaryForDashboard...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserLicenseOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}

	public void getUserRoleOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getUserRoleOfSummaryForDashboard...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserRoleOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * The response holds the policy's own XML followed by its history data for the requested
	 * duration. A DACSessionException is only printed, so the caller may receive partial output,
	 * or none, with no error set.
	 */
	public void getUserCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		// This policy id selects which stored count history is returned; the group and role
		// variants differ only in this id.
		String policyid = "69000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			// When debug logging is enabled, toFormatedString renders the whole history document
			// on every call.
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	public void getGroupCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getGroupCategorySummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupCategorySummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getGroupMemberSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMemberSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getGroupCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "69001";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	public void getRoleCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}

	public void getRoleCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "39000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	public void getLicenseCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	public void getLicenseCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		// This uses the same policy id as getRoleCountHistoryForDashboard, so both requests return
		// the same history data.
		String policyid = "39000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}

	public void updateConnector(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String url = gdRequest.getParameter("url");

		// The connector id "1" and the id lists passed here match those used in
		// getEntraIDConnectors, so the update targets the same connector that the list shows. The
		// connector's XML is appended before the update runs, so the response carries the state as
		// built from the request, not the result of the update.
		DACConnector connector = new DACConnector(dacsession,"1",url,"213","210;211;212;213","","210;211;212");
		gdResponse.appendXML(connector.xml());

		success = connector.update();

		// A restart is attempted only after a successful update. A failure in either step gives
		// the same ERROR_CONNECTOR_UPDATE, so the response does not say which step failed.
		if (success) {
			success = connector.restart();
		}

		if (success) {
		}

		if (success) {
			gdResponse.setSuccess("SUCCESS_CONNECTOR_UPDATE");
		} else {
			gdResponse.setError("ERROR_CONNECTOR_UPDATE");
		}
	}
	
	public void updatePolicypackage(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {		
		gdRequest.log.info("...update Policies: ");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success =false;
		String message="";
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		String policyids = gdRequest.getParameter("policyids");
		String policypackageid = gdRequest.getParameter("policypackageid");
				
		// A missing "policyids" parameter makes this split throw a NullPointerException before the
		// try block, so it escapes as an exception instead of becoming an error response. An empty
		// string splits into one empty entry, so the import loop still runs once with "".
		String[] policyidarr = policyids.split(",");
		
		// The trailing slash matters because callers pass this directory as a prefix for category
		// and name; dropping it would join the directory and the subpath without a separator.
		String importdirectory = EntraID.resourcepath+"policypackages/";		
		
		try {
			// Prüfe, ob DACPolicyEngine fehlerfrei ist
			DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,"1",null);
			
			// Nothing is imported or updated unless the engine reports no status error; otherwise
			// the response carries ERROR_POLICYENGINE_NOTREADY.
			if (!dacpolicyengine.hasStatusError()) {	
				DACAction action = new DACAction(dacsession);
				
				Map<String, Object> mParameters = new HashMap<String, Object>();
				mParameters.put("policyengineid", "1");
				mParameters.put("policypackageid", policypackageid);
				
				// Importiere die angegebenen neuen Regeln
				if (policyidarr!= null && policyidarr.length>0) {
					// New policies are imported one by one before the bulk update, so the
					// following updatePoliciesFromDirectory call also sees the policies just
					// added. Both calls share the same parameter map with policy engine "1" and
					// the requested package id.
					for (int i=0; i<policyidarr.length; i++) {				
						dacpolicyengine.importNewPolicyFromDirectory(importdirectory, category, name, policyidarr[i], mParameters);
					}
				}
				
				// Update alle vorhandenen Regeln				
				dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name, mParameters);

				// Update das Paket
				action.updatePolicypackage(importdirectory, category, name);

				message = "SUCCESS_POLICYPACKAGE_UPDATE";
				success = true;
				
			} else {	
				message = "ERROR_POLICYENGINE_NOTREADY";
				success = false;		
			}
		
		} catch (Exception e) {
			message = "ERROR_POLICYENGINE_NOTREADY";
			e.printStackTrace();
		}
		
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	}
	
	public void getEntraIDConnector(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {		
		// The default output is written first, and the log level and work path nodes are appended
		// after it.
		defaultmethod(gdRequest, gdSession, gdResponse);
		
		gdResponse.appendNode("loglevel", "INFO");
		
		String platform = gdRequest.getParameter("platform");
		// Only "linux" or "container", ignoring case, select the Unix work path; a missing or any
		// other platform value falls back to the Windows drive root.
		if (platform!=null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
			gdResponse.appendNode("workpath", "/var/opt/GuH");
		} else {
			gdResponse.appendNode("workpath","C:\\");
		}
	}
	
	public void getEntraIDConnectors(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		try {
			XML xml = dacsession.getDACConnectorsXML("1", "EntraIDConnector", "213","210;211;212;213","","210;211;212");
			gdResponse.appendXML(xml);
		} catch (DACSessionException e) {
			e.printStackTrace();
		
			// A session failure is reported as not authorized, whatever the actual cause inside
			// the session call.
			gdResponse.setError("ERROR_SESSION_NOTAUTHORIZED");
		}
	}
	
}
