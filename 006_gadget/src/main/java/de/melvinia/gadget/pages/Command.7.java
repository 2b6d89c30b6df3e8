package de.melvinia.gadget.pages;

import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.RoleModelGenerationTask;
import de.melvinia.gadget.RoleModelTestGenerationTask;
import de.melvinia.gadget.Roles;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.xml.XML;

public class Command implements GadgetPage {

	public void filterMissingPermissionForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		if(name != null && !name.equals("")) {
			name = name.toLowerCase();
		}
		String application = gdRequest.getParameter("application");
		if(application != null && !application.equals("")) {
			application = application.toLowerCase();
		}
		String systemid = gdRequest.getParameter("systemid");
		String showall = gdRequest.getParameter("showall");
		
		XML xmlPermissioncount = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPersonCount(globaluniqueid, systemid);
		if(xmlPermissioncount != null) {
			try {
				XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPersonCount(globaluniqueid, application, systemid, name);
				XML xmlPermissions = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPerson(globaluniqueid, application, systemid, name, showall);
				xmlPermissions.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissions.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlPermissions);
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}
	} /*Ende filterMissingPermissionForPerson*/
	
	public void filterRoleResponsibleForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String showall = gdRequest.getParameter("showall");
		String name = gdRequest.getParameter("name");
		if(name != null && !name.equals("")) {
			name = name.toLowerCase();
		}
		
		XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPersonCount(globaluniqueid, systemid);
		if(xmlRolecount != null) {
			try {
				XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPersonCount(globaluniqueid, name, systemid);
				XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPerson(globaluniqueid, systemid, name, showall);
				xmlRoles.appendXML(xmlRolecount.getFirstChild());
				xmlRoles.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlRoles);
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}
	} /*Ende filterRoleResponsibleForPerson*/
	
	public void getExcessivePermissionQuickfilterForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getExcessivePermissionQuickfilterForAllPersons(systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	public void getMissingPermissionQuickfilterForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getMissingPermissionQuickfilterForAllPersons(systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	public void getRolesViewGeneralInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getActiveRoleModels();
		gdResponse.appendXML(xmlRoles);
		
		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();
		
		gdRequest.log.info("...[running]");
		gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
		gdRequest.log.info("reportcategory: " + reportcategory);
		gdRequest.log.info("targetobjectid: " + targetobjectid);
		
		XML xmlReportsSummary =dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);
		gdResponse.appendXML(xmlReportsSummary);
	}
	
	public void getActiveRoleModels(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getActiveRoleModels();
		gdResponse.appendXML(xmlRoles);
	}
	
	
	public void filterPersonsForRolesView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String isresponsible = gdRequest.getParameter("isresponsible");
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String hasrolerequests = gdRequest.getParameter("hasrolerequests");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String systemid = gdRequest.getParameter("systemid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesView(
				systemid,
				surname,
				givenname,
				isresponsible,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				hasrolerequests,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);		
	}
	
	
	public void filterPersonsForRolesMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemids = gdRequest.getParameter("systemids");
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesMatrixView(
				rolemodelid,
				systemids,
				surname,
				givenname,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);	
	}
	
	
	public void filterPersonsForManagerRolesMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		String systemids = gdRequest.getParameter("systemids");
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForManagerRolesMatrixView(
				managerglobaluniqueid,
				rolemodelid,
				systemids,
				surname,
				givenname,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);	
	}
	
	public void filterPersonsForRolesViewMyTeam(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String isresponsible = gdRequest.getParameter("isresponsible");
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String hasrolerequests = gdRequest.getParameter("hasrolerequests");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String systemid = gdRequest.getParameter("systemid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesViewMyTeam(
				managerglobaluniqueid,
				systemid,
				surname,
				givenname,
				isresponsible,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				hasrolerequests,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);		
	}
	
	
	// Rollendetails einer Person für die übergebene "systemid"
	public void getPersonDetailsForRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getPersonDetailsForRoles(globaluniqueid, systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	
	//XML Information zu einer Person
	public void getPersonAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		XML xmlPersonDetails = null;
		xmlPersonDetails = dacaction.getPersonAllDetails(globaluniqueid);
		gdResponse.appendXML(xmlPersonDetails);
	}
	
	// Startet die Generierung eines Rollenmodells als Task
	public void generateRolemodel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("generateRolemodel()...[running].");

		// Parameter zur Rollenmodellbeschreibung
		String name = gdRequest.getParameter("name", "DEFAULT");
		String description = gdRequest.getParameter("description", "DEFAULT");
		String status = gdRequest.getParameter("status", "DEFAULT");
		String systemtypeid = "roles";
		String provisioningenabled = "false";
		gdRequest.log.info("generateRolemodel()...name:"+name);
		gdRequest.log.info("generateRolemodel()...description:"+description);
		gdRequest.log.info("generateRolemodel()...status:"+status);
		gdRequest.log.info("generateRolemodel()...systemtypeid:"+systemtypeid);
		gdRequest.log.info("generateRolemodel()...provisioningenabled:"+provisioningenabled);

		// Initiator der Aktion (eingeloggte Person oder Account)
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";

		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else {
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
			actioninitiatorname = "";
		}

		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);

		// Systemids der betreffenden Systemdatenquellen
		String systemids = gdRequest.getParameter("systemids", "DEFAULT");
		String[] aSystemids = systemids.split(",");

		// Parameter der Rollenmodellgenerierung
		String language = gdRequest.getParameter("language", "DEFAULT");
		String technique = gdRequest.getParameter("technique", "DEFAULT");
		String companyglobaluniqueid = gdRequest.getParameter("companyglobaluniqueid", "DEFAULT");
		String orgunit1globaluniqueid = gdRequest.getParameter("orgunit1globaluniqueid", "DEFAULT");
		String orgunit2globaluniqueid = gdRequest.getParameter("orgunit2globaluniqueid", "NONE");
		String orgunit3globaluniqueid = gdRequest.getParameter("orgunit3globaluniqueid", "NONE");
		String generaterules = gdRequest.getParameter("generaterules", "NONE");
		
		// Revalidates all business critical information
		checkValidationWithException(gdRequest);
		
		if (Roles.taskmanager.hasAvailableCapacity()) {
			String taskid = null;
			if (technique == null || technique.equalsIgnoreCase("test")) {
				RoleModelTestGenerationTask realisticTest = new RoleModelTestGenerationTask(gdRequest.log, dacsession,
						3000L, true, aSystemids.length);
				
				taskid = Roles.taskmanager.startTask(realisticTest);
			} else {
				RoleModelGenerationTask task = new RoleModelGenerationTask(gdRequest.log, dacsession, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, name, description, status, systemtypeid, provisioningenabled, aSystemids, language, technique, companyglobaluniqueid, orgunit1globaluniqueid, orgunit2globaluniqueid, orgunit3globaluniqueid, generaterules);
				taskid = Roles.taskmanager.startTask(task);
			}

			if (taskid != null) {
				gdRequest.log.info("...successfully create task for rolemodell generation with taskid: " + taskid);
				gdSession.saveParameterInSession("generaterolemodeltaskid", taskid);
				gdResponse.appendXML(Roles.taskmanager.getTask(taskid).toXML());
				gdResponse.setSuccess("SUCCESS_ROLEMODEL_GENERATE");
			} else {
				gdRequest.log.error("...error creating task for rolemodell generation.");
				gdResponse.setError("ERROR_ROLEMODEL_GENERATE");
			}		
		} else {	
			gdRequest.log.error("...error creating task cause of missing capacity");
			gdResponse.setError("ERROR_NOMORE_CAPACITY");
		}
	}
	
	
	public void getRolemodelGenerationStatus(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("getRolemodelGenerationStatus()...[running].");

		// TaskID für die Kontrolle des Rollenmodell-Generierungsjobs
		String taskid = gdRequest.getParameter("taskid", "NONE");
		if (taskid==null) {
			// TaskID aus der Session
			taskid=(String) gdSession.getParameterFromSession("generaterolemodeltaskid");
		}

		XML xmlTaskstatus = Roles.taskmanager.getTask(taskid).toXML();
		gdResponse.appendXML(xmlTaskstatus);
	}
	
	//Suche nach einer Person
	public void searchForPerson(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String name = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		gdRequest.log.info("...name:"+name);		
		try {
			XML xmlsearchForPerson = dacaction.getPersonhelper().findPersonsWithFullName(name, showall);
			gdResponse.appendXML(xmlsearchForPerson);
		} catch (DACException e) {
			e.printStackTrace();
		}
	} //Ende Suche nach einer Person
	
} /*Ende der Klasse*/
