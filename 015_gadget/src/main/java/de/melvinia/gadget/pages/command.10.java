package de.melvinia.gadget.pages;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;

/**
 * Gadget page commands. The certification methods read parameters from the gadget request,
 * query the governance certification data helper and append the resulting XML to the response.
 */
public class command implements GadgetPage{
	
	@SuppressWarnings("unused")
	public  void  getCertificationsForSelectedPermissions( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationsForSelectedPermissions...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		// toLowerCase makes the name filter case-insensitive. It also means the certificationname
		// parameter must be present, or this line throws NullPointerException.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = (String) gdRequest.getParameter("certification");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("certificationname: " + certificationname);
		gdRequest.log.info("certification: " + certification);
				
		// selected must be present. An empty string splits into one empty element, not an empty
		// array. Example: "a,,b" splits into [a, , b]. Trailing empty elements are dropped, so
		// "a,b," splits into [a, b].
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedPermissions(selected.split(","), certificationid, certificationname, certification);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  filterCertificationsForSelectedTasks( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterCertificationsForSelectedTasks...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// The certifier is always taken from the session, never from the request, so a client
		// cannot query tasks on another person's behalf.
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String selectedObjects = (String) gdRequest.getParameter("selectedObjects");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality = (String) gdRequest.getParameter("minCriticality");
		gdRequest.log.info("selectedObjects: " + selectedObjects);
				
		// The unfiltered count is fetched first and serves as the gate. When it is null, the
		// method appends nothing to the response, and the filtered count and detail queries never
		// run.
		XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasksCount(certifierglobaluniqueid, selectedObjects.split(","), minCriticality);
		if(xmlCertificationcount != null) {
			XML xmlCertificationcountFilter = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasksCount(certifierglobaluniqueid, selectedObjects.split(","), certificationname, certification, certificationid, minCriticality);			
			XML xmlCertificationcountDetails = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasks(certifierglobaluniqueid, selectedObjects.split(","), certificationname, certification, certificationid, minCriticality);		
			// The unfiltered count goes in first and the filtered count second. Both are appended
			// as first children into the detail document, so the client sees total, filtered count
			// and details in one reply. Each count call must return XML with a child when the gate
			// passes.
			xmlCertificationcountDetails.appendXML(xmlCertificationcount.getFirstChild());
			xmlCertificationcountDetails.appendXML(xmlCertificationcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlCertificationcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlCertificationcountDetails);
		}
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenRequestsForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenRequestsForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		// "All" expands to a pipe-separated list of every object label. Any other value, including
		// null, is passed through unchanged.
		if(objectlabel != null && objectlabel.equals("All")) 
			objectlabel = "Person|Account|SecurityObject|Role|Identity";
		Boolean onlyCertifier = false;
		String onlyCertifierString = (String) gdRequest.getParameter("onlyCertifier");
		// contentEquals throws NullPointerException when the onlyCertifier parameter is absent, so
		// the client must always send it. Any value other than exactly "true" leaves onlyCertifier
		// false.
		if("true".contentEquals(onlyCertifierString) )
			onlyCertifier = true;
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsForCertification(selected.split(","), objectlabel, certificationid, currentuserglobaluniqueid, onlyCertifier);
		// The session user's id is appended to every result so the client can compare it against
		// the certifiers in the data.
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenRequestsByObjectForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenRequestsByObjectForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsByObjectForCertification(selected.split(","), objectlabel, certificationid);	
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenTasksByObjectForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenTasksByObjectForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		// This is the getOpenRequestsByObjectForCertification overload that takes the certifier id
		// from the session first, so it is scoped to the current user.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsByObjectForCertification(certifierglobaluniqueid, selected.split(","), objectlabel, certificationid);		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getCertificationTasksForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationTasksForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationTasksForCertification(selected.split(","), certificationid);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public void getCertificationRequestKind(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception {	
		gdRequest.log.info("...getCertificationRequestKind...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certificationrequestid = gdRequest.getParameter("certificationrequestid");
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);

		String certificationkind = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestKind(certificationrequestid);
		// The single kind string is wrapped in a certificationdata element so the response is XML
		// like the others.
		XML xml = new XML("certificationdata");
		xml.appendNode("certificationkind", certificationkind);
		gdResponse.appendXML(xml);		
	}
	
	@SuppressWarnings("unused")
	public  void  getCertificationListHeaderInfos( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationListHeaderInfos...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String targetlabel = (String) gdRequest.getParameter("targetlabel");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
				
		XML certificationheaderinfos = dacaction.getGovernanceCertificationDataHelper().getCertificationListHeaderInfos(certificationid, objectid, objectlabel, targetlabel);
		gdResponse.appendXML(certificationheaderinfos);
	}
	
	@SuppressWarnings("unused")
	public  void  getNextCertificationRequest( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getNextCertificationRequest...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String allcridsString = (String) gdRequest.getParameter("allcrids");
		String[] allcrids = allcridsString.split(","); 
		String currentstep = (String) gdRequest.getParameter("currentstep");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("allcridsString: " + allcridsString);
		gdRequest.log.info("currentstep: " + currentstep);
		gdRequest.log.info("objectlabel: " + objectlabel);
		// currentstep is 1-based, so step 1 reads allcrids[0]. A non-numeric step throws
		// NumberFormatException. Step 0, or a step beyond the list length, throws
		// ArrayIndexOutOfBoundsException. Example: allcrids a,b,c with currentstep 2 selects b.
		int index = Integer.valueOf(currentstep) - 1;
		String currentcrid = allcrids[index];
		gdRequest.log.info("currentcrid: " + currentcrid);
			
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetails(certifierglobaluniqueid, currentcrid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		// The full list is sent back unchanged so the next call can pass it again with a new
		// currentstep.
		xml.appendNode("allcrids", allcridsString);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  filterRequestsByObjectAndCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterRequestsByObjectAndCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String view = (String) gdRequest.getParameter("view");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String targetlabel = (String) gdRequest.getParameter("targetlabel");
		// Both name and description are lowercased for case-insensitive matching, so both
		// parameters are required. A missing one throws before any query runs.
		String name = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String application = (String) gdRequest.getParameter("application");
		String type = (String) gdRequest.getParameter("type");
		String status = (String) gdRequest.getParameter("status");
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality  = (String) gdRequest.getParameter("mincriticality");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("certification: " + certification);
		gdRequest.log.info("minCriticality: " + minCriticality);
		
		// Same gate as in filterCertificationsForSelectedTasks. A null unfiltered count means an
		// empty response and no further queries. The unfiltered count passes only the scope and
		// criticality arguments, not the name, description or other column filters.
		XML xmlRequestcount = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertificationCount(certificationid, objectid, objectlabel, targetlabel, minCriticality, view, certifierglobaluniqueid); 		
		if(xmlRequestcount != null) {
			XML xmlRequestcountFilter = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertificationCount(certificationid, objectid, objectlabel, targetlabel, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid); 			
			XML xmlRequestcountDetails = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertification(certificationid, objectid, objectlabel, targetlabel, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid);
			// The order is the unfiltered count first and the filtered count second, both appended
			// into the details document.
			xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
			xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlRequestcountDetails);
		}
	}
	
	@SuppressWarnings("unused")
	public  void  filterRolemodelRequestsByObjectAndCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterRolemodelRequestsByObjectAndCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String view = (String) gdRequest.getParameter("view");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String selectedroles = (String) gdRequest.getParameter("selectedroles");
		// name and description are required here as well, since both are lowercased.
		String name = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String application = (String) gdRequest.getParameter("application");
		String type = (String) gdRequest.getParameter("type");
		String status = (String) gdRequest.getParameter("status");
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality  = (String) gdRequest.getParameter("mincriticality");
		
		// Turns the comma list from the gadget into the bracketed form. When no roles are
		// selected, objectid alone becomes the one-element list. An empty string takes the else
		// branch as well, so it never yields "[]".
		if(selectedroles != null && !selectedroles.isEmpty()) {
			// switch format from gadget: select1,select2 to format from plugin: ['select1','select2']
			String[] rolesArray = selectedroles.split(",");
			selectedroles = "[";
			for(String role : rolesArray)
				selectedroles += (selectedroles.equals("[")) ? quoteListElement(role) : "," + quoteListElement(role);
			selectedroles += "]";
		} else {
			selectedroles = "[" + quoteListElement(objectid) + "]";
		}
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("selectedroles: " + selectedroles);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("certification: " + certification);
		gdRequest.log.info("minCriticality: " + minCriticality);
		
		// The count queries are keyed by objectid. The detail query uses selectedroles, which is
		// built from the selected roles or falls back to objectid. With several roles selected,
		// the counts and the details can therefore cover different sets.
		XML xmlRequestcount = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObjectCount(certificationid, objectid, minCriticality, view, certifierglobaluniqueid); 		
		if(xmlRequestcount != null) {
			XML xmlRequestcountFilter = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObjectCount(certificationid, objectid, name, description, application, certification, minCriticality, view, certifierglobaluniqueid); 			
			XML xmlRequestcountDetails = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObject(certificationid, selectedroles, name, description, application, certification, minCriticality, view, certifierglobaluniqueid);
			xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
			xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlRequestcountDetails);
		}
	}
	
	/**
	 * Wraps one value for the bracketed list passed to filterRolemodelRequestsByObject.
	 * Backslashes are doubled first and quotes escaped second; the reverse order would double the
	 * backslash added before each quote. Example: a'b\c becomes 'a\'b\\c'. A null value becomes
	 * the text null through String.valueOf, so it ends up as 'null', not an exception.
	 */
	private static String quoteListElement(String value) {
		String text = String.valueOf(value);
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	@SuppressWarnings("unused")
	public  void  getNextCertificationRequestsForObject( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getNextCertificationRequestsForObject...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String allobjectidsString = (String) gdRequest.getParameter("allobjectids");
		String[] allobjectids = allobjectidsString.split(","); 
		String currentstep = (String) gdRequest.getParameter("currentstep");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("allobjectidsString: " + allobjectidsString);
		gdRequest.log.info("currentstep: " + currentstep);
		// This is the same 1-based step rule as in getNextCertificationRequest. Example:
		// allobjectids x,y with currentstep 2 selects y. Step 0 or a step past the end throws. The
		// full list is appended below so the client can keep paging.
		int index = Integer.valueOf(currentstep) - 1;
		String currentobjectid = allobjectids[index];
		gdRequest.log.info("currentobjectid: " + currentobjectid);
			
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetailsByObject(certifierglobaluniqueid, certificationid, currentobjectid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		xml.appendNode("allobjectids", allobjectidsString);
		gdResponse.appendXML(xml);
	}
	
	/**
	 * This and the following list methods take no request parameters. The "Responsible" variants
	 * are scoped to the session user's id, and the "All" variants are not scoped at all.
	 */
	public  void  getCertificationsForAllPersons( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllPersons();
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForPersonResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPersonResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAllAccounts( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllAccounts();
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAccountITResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAccountITResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAccountResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAccountResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
}
