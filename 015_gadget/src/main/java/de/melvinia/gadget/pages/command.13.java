package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;

public class command implements GadgetPage
{

	public void filterRemainingPermissionsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{

		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		gdRequest.log.info("...[running]");
		final String dataareaid = gdRequest.getParameter("dataareaid");
		final String namelow = gdRequest.getParameter("name").toLowerCase();
		final String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
		final String addedPermissions = gdRequest.getParameter("addedPermissions");
		final String existingPermissions = gdRequest.getParameter("existingPermissions");
		final String addedApps = gdRequest.getParameter("addedApps");
		final String existingApps = gdRequest.getParameter("existingApps");
		final String showall = gdRequest.getParameter("showall");

		gdRequest.log.info("filterRemainingPermissionsForDataarea()...dataareaid:"+dataareaid);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...name:"+namelow);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...applicationname:"+applicationname);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...addedPermissions:"+addedPermissions);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...addedApps:"+addedApps);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...existingApps:"+existingApps);

		String[] addedPermissionsArray = null;
		String[] existingPermissionsArray = null;
		String[] addedAppsArray = null;
		String[] existingAppsArray = null;

		if (addedPermissions != null && !addedPermissions.equals(""))
		{
			addedPermissionsArray = addedPermissions.split(";");
		}
		if (existingPermissions != null && !existingPermissions.equals(""))
		{
			existingPermissionsArray = existingPermissions.split(";");
		}

		if (addedApps != null && !addedApps.equals(""))
		{
			addedAppsArray = addedApps.split(";");
		}
		if (existingApps != null && !existingApps.equals(""))
		{
			existingAppsArray = existingApps.split(";");
		}

		if (addedAppsArray == null && existingAppsArray == null)
		{
			// No application filter given
			XML xmlPermissioncount = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, applicationname,addedPermissionsArray, existingPermissionsArray);
			if (xmlPermissioncount != null)
			{
				XML xmlPermissioncountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray);
				XML xmlPermissioncountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, showall);

				xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());

				// Write rtn data
				gdResponse.appendXML(xmlPermissioncountDetails);
			}
		}
		else
		{
			// Added or existing applications are taken into account
			XML xmlPermissioncount = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray);
			if (xmlPermissioncount != null)
			{
				XML xmlPermissioncountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray);
				XML xmlPermissioncountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray, showall);

				xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());

				// Write rtn data
				gdResponse.appendXML(xmlPermissioncountDetails);
			}
		}

	}// public void filterRemainingPermissionsForDataarea

	public void deleteDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...deleteDataarea...[running]");

		final String dataareaid = gdRequest.getParameter("dataareaid");
		final boolean success = DataHelper.deleteDataarea(gdRequest.log, dataareaid);
		if (success)
		{
			gdResponse.setSuccess("SUCCESS_DATAAREA_DELETE");
		}
		else
		{
			gdResponse.setError("ERROR_DATAAREA_DELETE");
			
		}
	}// public void deleteDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getPersonManagerRiskanalysisQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");

		final String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		XML xml = dacaction.getGovernanceDataareaDataHelper().getPersonManagerRiskanalysisQuickfilterCount(managerglobaluniqueid);
		 
		 // Write rtn data to XML object
		gdResponse.appendXML(xml);
	}// public void getPersonManagerRiskanalysisQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)



	public void filterPersonsRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String riskscore				= gdRequest.getParameter("ftRiskscore");
		final String dataarea				= gdRequest.getParameter("ftDataarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("riskscore: " + riskscore);
        gdRequest.log.info("dataarea: " + dataarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsRiskanalysis(gdRequest.log, surname, givenname, responsiblefor, riskscore, dataarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	
	public void filterPersonsSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String sodfindings			= gdRequest.getParameter("ftSodfindings");
		final String functionalarea			= gdRequest.getParameter("ftFunctionalarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("sodfindings: " + sodfindings);
        gdRequest.log.info("functionalarea: " + functionalarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsSeperationoffunction(gdRequest.log, surname, givenname, responsiblefor, sodfindings, functionalarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void filterPersonsForManagerRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String riskscore				= gdRequest.getParameter("ftRiskscore");
		final String dataarea				= gdRequest.getParameter("ftDataarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("riskscore: " + riskscore);
        gdRequest.log.info("dataarea: " + dataarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsForManagerRiskanalysis(gdRequest.log, manageruniqueid, surname, givenname, responsiblefor, riskscore, dataarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsForManagerRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void filterPersonsForManagerSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String sodfindings			= gdRequest.getParameter("ftSodfindings");
		final String functionalarea			= gdRequest.getParameter("ftFunctionalarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("sodfindings: " + sodfindings);
        gdRequest.log.info("functionalarea: " + functionalarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsForManagerSeperationoffunction(gdRequest.log, manageruniqueid, surname, givenname, responsiblefor, sodfindings, functionalarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsForManagerSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getRiskscoreDetailsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Get filter values
	    String globaluniqueid		= gdRequest.getParameter("uniqueid");

	    XML xml = DataHelper.getRiskscoreDetailsForPerson(gdRequest.log, globaluniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void getTopRiskPermissionsForAccount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Get filter values
	    String accountid		= gdRequest.getParameter("accountid");
	    String systemid			= gdRequest.getParameter("systemid");

	    XML xml = DataHelper.getTopRiskPermissionsForAccount(gdRequest.log, accountid, systemid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void filterDataareasForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String globaluniqueid					= gdRequest.getParameter("uniqueid");
		final String namelow						= gdRequest.getParameter("name").toLowerCase();
		final String applicationname				= gdRequest.getParameter("applicationname").toLowerCase();
		final String showall						= gdRequest.getParameter("showall");

		XML xmlDataareacount = DataHelper.filterDataareasForPersonCount(gdRequest.log, globaluniqueid);
		if (xmlDataareacount != null)
		{
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPersonCount(gdRequest.log, globaluniqueid, namelow, applicationname);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPerson(gdRequest.log, globaluniqueid, namelow, applicationname, showall);

			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());

			// Write rtn data
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}// public void filterDataareasForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void filterDataareasForResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String globaluniqueid					= gdRequest.getParameter("uniqueid");
		final String namelow						= gdRequest.getParameter("name").toLowerCase();
		final String showall						= gdRequest.getParameter("showall");

		XML xmlDataareascount = DataHelper.filterDataareasForResponsibleCount(gdRequest.log, globaluniqueid);
		if (xmlDataareascount != null)
		{
			XML xmlDataareascountFilter = DataHelper.filterDataareasForResponsibleCount(gdRequest.log, globaluniqueid, namelow);
			XML xmlDataareasDetails = DataHelper.filterDataareasForResponsible(gdRequest.log, globaluniqueid, namelow, showall);

			xmlDataareasDetails.appendXML(xmlDataareascount.getFirstChild());
			xmlDataareasDetails.appendXML(xmlDataareascountFilter.getFirstChild());

			// Write rtn data
			gdResponse.appendXML(xmlDataareasDetails);
		}
	} // filterDataareasForResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getAllDataareasForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllDataareasForAllPersons(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getAllFunctionalareasForAllPersonsSodfindings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllFunctionalareasForAllPersonsSodfindings(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getDataareasForManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession	= (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

	    XML xml = DataHelper.getDataareasForManager(gdRequest.log, manageruniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getAllVulnerabilitiesForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllVulnerabilitiesForAllPersons(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void getVulnerabilitiesForManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

	    XML xml = DataHelper.getVulnerabilitiesForManager(gdRequest.log, manageruniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getFunctionalareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String id						= gdRequest.getParameter("functionalareaid");
	    XML xml = DataHelper.getFunctionalareaConfiguration(gdRequest.log, id);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void getFunctionalareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getSodFindingsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		String functionalareaid				= gdRequest.getParameter("globaluniqueid");
		if (functionalareaid == null || functionalareaid.equals(""))
		{
			functionalareaid				= gdRequest.getParameter("functionalareaid");
		}
	    final String search					= gdRequest.getParameter("search");
	    final String criticality			= gdRequest.getParameter("criticality");
	    final String showall				= gdRequest.getParameter("showall");

	    XML xml = DataHelper.getSodFindingsForFunctionalarea(gdRequest.log, functionalareaid, search, criticality, showall);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// getSodFindingsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getSodFindingsForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String securityobjectid		= gdRequest.getParameter("globaluniqueid");
	    final String search					= gdRequest.getParameter("search");
	    final String criticality			= gdRequest.getParameter("criticality");
	    final String showall				= gdRequest.getParameter("showall");

	    XML xml = DataHelper.getSodFindingsForPermission(gdRequest.log, securityobjectid, search, criticality, showall);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void getSodFindingsForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getFunctionalareaSodConflictPreviewCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		 final String functionalareaid		= gdRequest.getParameter("functionalareaid");
		 final String conflictid			= gdRequest.getParameter("conflictid");

		 DACSession dacsession				= (DACSession)gdSession.getParameterFromSession("dacsession");
		 XML xml							= DataHelper.getFunctionalareaSodConflictPreviewCount(gdRequest.log, dacsession, functionalareaid, conflictid);
		 gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getFunctionalareaCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String functionalareaid		= gdRequest.getParameter("functionalareaid");
		final String criticality			= gdRequest.getParameter("criticality");

		XML xml = DataHelper.getFunctionalareaCounts(gdRequest.log, functionalareaid, criticality);
		 gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


}// public class command
