package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class command implements GadgetPage {
		
	/** EDIT FUNCTIONALAREA PERMISSION **/
	public void editFunctionalAreaPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...editFunctionalAreaPermission...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String functionalareaid 	= gdRequest.getParameter("functionalareaid");
		String permissions = gdRequest.getParameter("permissions");
		
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("permissions: " + permissions);
		
		
		boolean success = DataHelper.editFunctionalareaPermission(gdRequest.log,
				functionalareaid, permissions);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
		}
		else {
			gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
		}
		
		return;
		
	}

	
	/** EDIT FUNCTIONALAREA CONFLICTS **/
	public void editFunctionalAreaConflicts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...editFunctionalAreaConflicts...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String functionalareaid 	= gdRequest.getParameter("functionalareaid");
		String functionalareas = gdRequest.getParameter("functionalareas");
		
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("functionalareas: " + functionalareas);
		
		
		boolean success = DataHelper.editFunctionalareaConflicts(gdRequest.log,
				functionalareaid, functionalareas);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
		}
		else {
			gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
		}
		
		return;
		
	}

	
	/** COUNT VULNERABILITYCONFIGURATIONS **/
	public void getVulnerabilityConfigurationCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityConfigurationCount();
		gdResponse.appendXML(xml);
		
	}
	
	/** FILTER VULNERABILITYCONFIGURATION **/
	public void filterVulnerabilityConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String name 		= gdRequest.getParameter("name");
		String description 	= gdRequest.getParameter("description");
		String type 		= gdRequest.getParameter("type");
		String responsible 	= gdRequest.getParameter("responsible");
		String status 		= gdRequest.getParameter("status");
		String criticality 	= gdRequest.getParameter("criticality");
		String vulnerabilities 	= gdRequest.getParameter("vulnerabilities");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		// SORTFIELD
		if ((sortfield == null) || (sortfield.equals("name")) || (sortfield.equals(""))) sortfield = "name";	
		
		// SORTDIRECTION
		if ((sortdirection == null) || (sortdirection.equals(""))) sortdirection = "ASC";	
		
		
		XML xml = DataHelper.filterVulnerabilityConfigurations(gdRequest.log, 
				name, 
				description,
				type,
				responsible,
				status,
				criticality,
				vulnerabilities,
				sortfield,
				sortdirection,
				pagesize,
				page);
		 
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}

	/** ADD VULNERABILITYCONFIGURATION **/
	public void addVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...addVulnerabilityConfiguration...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			// PERSON
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			// USER
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else actioninitiatorname = "";
		
		if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname = "";

		
		// BASIC INFO
		String name 		= gdRequest.getParameter("name");
		String description 	= gdRequest.getParameter("description");
		String type 		= gdRequest.getParameter("type");
		String criticality 	= gdRequest.getParameter("criticality");
		String status 		= gdRequest.getParameter("status");
		
		// FILTER INFO
		String method 		= gdRequest.getParameter("method");
		String filter 		= new String(Base64.getDecoder().decode(gdRequest.getParameter("filter")), StandardCharsets.UTF_8);
		filter = filter.replace("\\", "\\\\");
		
		// POLICY INFO
		String policy 		= gdRequest.getParameter("policy");
		
		// RESPONSIBILITY INFO
		String firsthandler = gdRequest.getParameter("firsthandler");
		String firsthandlerUniqueid = gdRequest.getParameter("firsthandlerUniqueid");
		String responsible 	= gdRequest.getParameter("responsible");
		String notetext 		= gdRequest.getParameter("notetext");
		String notelink 		= gdRequest.getParameter("notelink");
		
		// NOTIFICATION CONFIGURATIONS
		
		// ON DETECTION
		String mailondetection = gdRequest.getParameter("mailondetection");
		String mailondetectionResponsible = gdRequest.getParameter("mailondetection-responsible");
		String mailondetectionHandler = gdRequest.getParameter("mailondetection-handler");
		String mailondetectionCustom = gdRequest.getParameter("mailondetection-custom");
		String mailondetectionCustomUniqueid = gdRequest.getParameter("mailondetection-custom-uniqueid");
		
		// ON FIRST REMINDER
		String mailonfirstreminder = gdRequest.getParameter("mailonfirstreminder");
		String mailonfirstreminderResponsible = gdRequest.getParameter("mailonfirstreminder-responsible");
		String mailonfirstreminderHandler = gdRequest.getParameter("mailonfirstreminder-handler");
		String mailonfirstreminderCustom = gdRequest.getParameter("mailonfirstreminder-custom");
		String mailonfirstreminderCustomUniqueid = gdRequest.getParameter("mailonfirstreminder-custom-uniqueid");
		
		// ON SECOND REMINDER
		String mailonsecondreminder = gdRequest.getParameter("mailonsecondreminder");
		String mailonsecondreminderResponsible = gdRequest.getParameter("mailonsecondreminder-responsible");
		String mailonsecondreminderHandler = gdRequest.getParameter("mailonsecondreminder-handler");
		String mailonsecondreminderCustom = gdRequest.getParameter("mailonsecondreminder-custom");
		String mailonsecondreminderCustomUniqueid = gdRequest.getParameter("mailonsecondreminder-custom-uniqueid");
				
		// OVERDUE NOTIFICATION
		String mailonoverdue = gdRequest.getParameter("mailonoverdue");
		String mailonoverdueResponsible = gdRequest.getParameter("mailonoverdue-responsible");
		String mailonoverdueHandler = gdRequest.getParameter("mailonoverdue-handler");
		String mailonoverdueCustom = gdRequest.getParameter("mailonoverdue-custom");
		String mailonoverdueCustomUniqueid = gdRequest.getParameter("mailonoverdue-custom-uniqueid");
		
		String handlertype = gdRequest.getParameter("handlertype");
				
		/* RECIPIENTS FOR DETECTION MAIL */
		List<String> recipientsondetectionList = new ArrayList<String>();
		if ((mailondetectionHandler != null) && (mailondetectionHandler.equals("true"))) recipientsondetectionList.add("'handler'");
		if ((mailondetectionResponsible != null) && (mailondetectionResponsible.equals("true"))) recipientsondetectionList.add("'responsible'");
		if ((mailondetectionCustom != null) && (mailondetectionCustom.equals("true"))) recipientsondetectionList.add("'" + mailondetectionCustomUniqueid + "'");
		String recipientsondetection = recipientsondetectionList.toString();
		
		/* RECIPIENTS FOR REMINDER FIRST MAIL */
		List<String> recipientsonfirstreminderList = new ArrayList<String>();
		if ((mailonfirstreminderHandler != null) && (mailonfirstreminderHandler.equals("true"))) recipientsonfirstreminderList.add("'handler'");
		if ((mailonfirstreminderResponsible != null) && (mailonfirstreminderResponsible.equals("true"))) recipientsonfirstreminderList.add("'responsible'");
		if ((mailonfirstreminderCustom != null) && (mailonfirstreminderCustom.equals("true"))) recipientsonfirstreminderList.add("'" + mailonfirstreminderCustomUniqueid + "'");
		String recipientsonfirstreminder = recipientsonfirstreminderList.toString();
		
		/* RECIPIENTS FOR REMINDER SECOND MAIL */
		List<String> recipientsonsecondreminderList = new ArrayList<String>();
		if ((mailonsecondreminderHandler != null) && (mailonsecondreminderHandler.equals("true"))) recipientsonsecondreminderList.add("'handler'");
		if ((mailonsecondreminderResponsible != null) && (mailonsecondreminderResponsible.equals("true"))) recipientsonsecondreminderList.add("'responsible'");
		if ((mailonsecondreminderCustom != null) && (mailonsecondreminderCustom.equals("true"))) recipientsonsecondreminderList.add("'" + mailonsecondreminderCustomUniqueid + "'");
		String recipientsonsecondreminder = recipientsonsecondreminderList.toString();
		
		/* RECIPIENTS FOR OVERDUE MAIL */
		List<String> recipientsonoverdueList = new ArrayList<String>();
		if ((mailonoverdueHandler != null) && (mailonoverdueHandler.equals("true"))) recipientsonoverdueList.add("'handler'");
		if ((mailonoverdueResponsible != null) && (mailonoverdueResponsible.equals("true"))) recipientsonoverdueList.add("'responsible'");
		if ((mailonoverdueCustom != null) && (mailonoverdueCustom.equals("true"))) recipientsonoverdueList.add("'" + mailonoverdueCustomUniqueid + "'");
		String recipientsonoverdue = recipientsonoverdueList.toString();
		
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("criticality: " + criticality);
		gdRequest.log.info("method: " + method);
		gdRequest.log.info("filter: " + filter);
		gdRequest.log.info("policy: " + policy);
		gdRequest.log.info("firsthandler: " + firsthandler);
		gdRequest.log.info("firsthandlerUniqueid: " + firsthandlerUniqueid);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("notetext: " + notetext);
		gdRequest.log.info("notelink: " + notelink);
		gdRequest.log.info("mailondetection: " + mailondetection);
		gdRequest.log.info("recipientsondetection: " + recipientsondetection);
		gdRequest.log.info("mailonfirstreminder: " + mailonfirstreminder);
		gdRequest.log.info("recipientsonfirstreminder: " + recipientsonfirstreminder);
		gdRequest.log.info("mailonsecondreminder: " + mailonsecondreminder);
		gdRequest.log.info("recipientsonsecondreminder: " + recipientsonsecondreminder);
		gdRequest.log.info("mailonoverdue: " + mailonoverdue);
		gdRequest.log.info("recipientsonoverdue: " + recipientsonoverdue);
		gdRequest.log.info("handlertype: " + handlertype);
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		boolean success = DataHelper.addVulnerabilityConfiguration(gdRequest.log, 
				dacsession, 
				name, 
				description, 
				type, 
				criticality, 
				method, 
				filter, 
				policy, 
				firsthandler, 
				firsthandlerUniqueid, 
				responsible, 
				status, 
				notetext, 
				notelink, 
				handlertype, 
				mailondetection,
				recipientsondetection,
				mailonfirstreminder,
				recipientsonfirstreminder,
				mailonsecondreminder,
				recipientsonsecondreminder,
				mailonoverdue,
				recipientsonoverdue,
				actioninitiatoruniqueid,
				actioninitiatorname,
				actioninitiatoruniqueidpropertyname,
				actioninitiatorobjecttype);
		
		if (success) gdResponse.setSuccess("SUCCESS_VULNERABILITYCONFIGURATION_ADD");
		else gdResponse.setError("ERROR_VULNERABILITYCONFIGURATION_ADD");
		
	}
			
	/** DELETE VULNERABILITYCONFIGURATION **/
	public void deleteVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...deleteVulnerabilityConfiguration...[running]");
		
		String vulnerabilityconfigurationid = gdRequest.getParameter("vulnerabilityconfigurationid");
		
		boolean success = DataHelper.deleteVulnerabilityConfiguration(gdRequest.log,
				vulnerabilityconfigurationid);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_VULNERABILITYCONFIGURATION_DELETE");
		}
		else {
			gdResponse.setError("ERROR_VULNERABILITYCONFIGURATION_DELETE");
		}
		
	}
	
	/* FILTER VULNERABILITIES OF ALL PERSONS */
	public void filterPersonsVulnerabilities(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String surname = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		String responsiblefor = gdRequest.getParameter("ftResponsible");
		String unhandledvulnerabilities = gdRequest.getParameter("ftUnhandledvulnerabilities");
		String tohandlevulnerabilities = gdRequest.getParameter("ftTohandlevulnerabilities");
		String type = gdRequest.getParameter("ftUserType");
		String status = gdRequest.getParameter("ftStatus");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
				
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("unhandledvulnerabilities: " + unhandledvulnerabilities);
		gdRequest.log.info("tohandlevulnerabilities: " + tohandlevulnerabilities);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		
		XML xml = DataHelper.filterPersonsVulnerabilities(gdRequest.log, 
				surname, 
				givenname, 
				responsiblefor,
				unhandledvulnerabilities,
				tohandlevulnerabilities,
				type,
				status,
				pagesize,
				page,
				sortfield,
				sorttype,
				sortdirection); 
		
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/* FILTER VULNERABILITIES OF ALL PERSONS THE USER IS MANAGER FOR */
	public void filterPersonsForManagerVulnerabilities(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// USED PERSON FOR LOGIN AS MANAGER 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		// fILTER DATA
		String surname = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		String responsiblefor = gdRequest.getParameter("ftResponsible");
		String unhandledvulnerabilities = gdRequest.getParameter("ftUnhandledvulnerabilities");
		String tohandlevulnerabilities = gdRequest.getParameter("ftTohandlevulnerabilities");
		String type = gdRequest.getParameter("ftUserType");
		String status = gdRequest.getParameter("ftStatus");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("unhandledvulnerabilities: " + unhandledvulnerabilities);
		gdRequest.log.info("tohandlevulnerabilities: " + tohandlevulnerabilities);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		
		XML xml = DataHelper.filterPersonsForManagerVulnerabilities(gdRequest.log, 
				managerglobaluniqueid,
				surname, 
				givenname, 
				responsiblefor,
				unhandledvulnerabilities,
				tohandlevulnerabilities,
				type,
				status,
				pagesize,
				page,
				sortfield,
				sorttype,
				sortdirection); 
		
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/* GET VULNERABILITY RESPONSIBILITIES FOR A PERSON SHRINKED */
	public void getVulnerabilityResponsibilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		// BEHAVIOR IF REQUEST THROUGH PERSON DETAIL PAGE 
		if ((globaluniqueid == null) || (globaluniqueid.isEmpty())) globaluniqueid = gdRequest.getParameter("uniqueid");
        
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityResponsibilitiesForPerson(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/* GET VULNERABILITY STATUS FOR PERSON FOR PERSONDETAIL PAGE */
	public void getVulnerabilityStatusForPersonDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("uniqueid");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityStatusForPersonDetails(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
		
	}
	
	/* GET TO HANDLE VULNERABILITY STATUS FOR PERSON */
	public void getVulnerabilityToHandleStatusForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("uniqueid");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityToHandleStatusForPerson(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
			
	/* GET XML WITH VULNERABILITY DATA FOR MULTIPLE PERSONS */
	public void getVulnerabilitiesForSelectedPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...getVulnerabilitiesForSelectedPersons...[running]");

		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		String selected 	= gdRequest.getParameter("selected");
		gdRequest.log.info("selected: " + selected);

		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilitiesForSelectedPersons(selected.split(","));
		gdResponse.appendXML(xml);
		
					
	}

}
