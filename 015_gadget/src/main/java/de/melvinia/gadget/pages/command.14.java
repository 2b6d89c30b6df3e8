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

/**
 * A controller class for all requests from the client specific for the service.
 *
 * Controller methods have the following signature
 * <pre>
 * {@code public void webRequestName(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)} <br>
 * &nbsp;&nbsp;- {@code gdRequest} Information that belongs to the client request. <br>
 * &nbsp;&nbsp;- {@code gdSession} The current session. <br>
 * &nbsp;&nbsp;- {@code gdResponse} The response that is sent back to the client.
 * </pre>
 */
public class command implements GadgetPage {

    // ==============================================================
    // ---------     Security Governance RAW API             --------
    // ==============================================================
    
    /**
     * AppPro - Returns the SAP access risk analysis criticality summary counts.
     */
    public void getSodfindingCriticalityCountsForPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        XML xml = DataHelper.getSodfindingCriticalityCountsForPersons(gdRequest.log);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP access risk analysis criticality summary counts of all managed persons.
     */
    public void getSodfindingCriticalityCountsForPersonsManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
        String manageruniqueid = dacsession.personglobaluniqueid();
        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        
        XML xml = DataHelper.getSodfindingCriticalityCountsForPersonsManager(gdRequest.log, manageruniqueid);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP access risk analysis findings for a specified person.
     */
    public void getSodFindingsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String relationtype = gdRequest.getParameter("relationtype");
        
        String search = gdRequest.getParameter("search");
        String criticality = gdRequest.getParameter("criticality");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getSodFindingsForPerson(gdRequest.log, personid, relationtype, search, criticality, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the functional area list for all SAP access risk analysis findings for a specified person.
     */
    public void getFunctionalareasForPersonSodFindings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String functionalName = gdRequest.getParameter("functionalName");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getFunctionalareasForPersonSodFindings(gdRequest.log, personid, functionalName, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP separation of function counts for a specified person.
     */
    public void getSeparationOfFunctionCountsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String criticality = gdRequest.getParameter("criticality");
        
        XML xml = DataHelper.getSeparationOfFunctionCountsForPerson(gdRequest.log, personid, criticality);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP added or removed entitlements count.
     */
    public void getPersonManagerVulnerabilityQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getPersonManagerVulnerabilityQuickfilterCount(managerglobaluniqueid);
        
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns all SAP added or removed entitlements.
     */
    public void filterVulnerabilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String globaluniqueid = gdRequest.getParameter("uniqueid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String showall = gdRequest.getParameter("showall");
                
        XML xmlDataareacount = DataHelper.filterVulnerabilitiesForPersonCount(gdRequest.log, globaluniqueid);
        
        if (xmlDataareacount != null) {
            XML xmlDataareacountFilter = DataHelper.filterVulnerabilitiesForPersonCount(gdRequest.log, globaluniqueid, namelow);
            
            XML xmlDataareaDetails = DataHelper.filterVulnerabilitiesForPerson(gdRequest.log, globaluniqueid, namelow, showall);
            xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
            xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlDataareaDetails);
        }
    }
    
    /**
     * AppPro - Returns the SAP configuration of the added or removed entitlements.
     */
    public void getVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String vulnerabilityconfigurationid = gdRequest.getParameter("vulnerabilityconfigurationid");

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityConfiguration(vulnerabilityconfigurationid);
       
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
       
    /**
     * AppPro - Returns the functional area configuration list.
     */
    public void filterFunctionalareaConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        String applicationid = gdRequest.getParameter("application");
        
        String special = gdRequest.getParameter("special");
        String sodfinding = gdRequest.getParameter("sodfinding");
        String conflictarea = gdRequest.getParameter("conflictarea");
        
        int pagesize = 10;
        int page = 1;
        if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
			page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        
        String sortfield = gdRequest.getParameter("sortfield");
		if(sortfield.isEmpty())
			sortfield = "name";
        String sorttype = gdRequest.getParameter("sorttype");
        
        String sortdirection = gdRequest.getParameter("sortdirection");
        
        gdRequest.log.info("...responsible: " + responsible);
        gdRequest.log.info("...sodfinding: " + sodfinding);
        gdRequest.log.info("...conflictarea: " + conflictarea);
        
        XML xml = DataHelper.filterFunctionalareaConfigurations(gdRequest.log, name.toLowerCase(), description.toLowerCase(), responsible, applicationid,
        		 pagesize, page, sortfield, sorttype, sortdirection, special, sodfinding, conflictarea);
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the count of functional areas.
     */
    public void getFunctionalareasCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        XML xml = DataHelper.getFunctionalareasCount(gdRequest.log);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the list of applications that may contain permissions for a functional area.
     */
    public void filterApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String addedApps = gdRequest.getParameter("addedApps");
        String removedApps = gdRequest.getParameter("removedApps");
        String showall = gdRequest.getParameter("showall");
        
        gdRequest.log.info("filterApplicationsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...addedApps:" + addedApps);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...removedApps:" + removedApps);

        XML xmlApplicationcountDetails = DataHelper.filterApplicationsForFunctionalarea(gdRequest.log, functionalareaid, namelow, addedApps, showall);
        
        gdResponse.appendXML(xmlApplicationcountDetails);
    }
    
    /**
     * AppPro - Returns the list of applications that may contain permissions for a functional area, excluding the added and existing applications.
     */
    public void filterRemainingApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String addedApps = gdRequest.getParameter("addedApps");
        String existingApps = gdRequest.getParameter("existingApps");

        String showall = gdRequest.getParameter("showall");
        
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...addedApps:" + addedApps);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...existingApps:" + existingApps);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...showall:" + showall);
        
        XML xmlApplicationcount = DataHelper.filterRemainingApplicationsForFunctionalareaCount(functionalareaid, addedApps, existingApps);
		        
        if (xmlApplicationcount != null) {
            XML xmlApplicationcountFilter = DataHelper.filterRemainingApplicationsForFunctionalareaCount(functionalareaid, namelow, addedApps, existingApps);
            
            XML xmlApplicationcountDetails = DataHelper.filterRemainingApplicationsForFunctionalarea(functionalareaid, namelow, addedApps, existingApps, showall);
            xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
            xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlApplicationcountDetails);
        }
    }
    
    /**
     * AppPro - Returns the list of permissions that may relate to a functional area.
     */
    public void filterPermissionsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String applicationlow = gdRequest.getParameter("application").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedPermissions");
        String showall = gdRequest.getParameter("showall");
                
        gdRequest.log.info("filterPermissionsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...application:" + applicationlow);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...addedPermissions:" + addedPermissions);
        
        XML xmlApplicationcountDetails = DataHelper.filterPermissionsForFunctionalarea(functionalareaid, namelow, applicationlow, addedPermissions, showall);

        gdResponse.appendXML(xmlApplicationcountDetails);

    }
    
    /**
     * AppPro - Returns the list of permissions that remain to be added to the functional area.
     */
    public void filterRemainingPermissionsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String applicationlow = gdRequest.getParameter("application").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedPermissions");
        String existingPermissions = gdRequest.getParameter("existingPermissions");
        String addedApps = gdRequest.getParameter("addedApps"); 
        String existingApps = gdRequest.getParameter("existingApps");
        
        String showall = gdRequest.getParameter("showall");
                
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...application:" + applicationlow);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...addedPermissions:" + addedPermissions);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...addedApps:" + addedApps);
        
        XML xmlPermissioncount = DataHelper.filterRemainingPermissionsForFunctionalareaCount(functionalareaid, addedPermissions, existingPermissions, addedApps, existingApps);
		        
        if (xmlPermissioncount != null) {
            XML xmlPermissioncountFilter = DataHelper.filterRemainingPermissionsForFunctionalareaCount(functionalareaid, namelow, applicationlow, addedPermissions, existingPermissions, addedApps, existingApps);
            
            XML xmlPermissioncountDetails = DataHelper.filterRemainingPermissionsForFunctionalarea(functionalareaid, namelow, applicationlow, addedPermissions, existingPermissions, addedApps, existingApps, showall);
            xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
            xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlPermissioncountDetails);
        }
    }
    
    /**
     * AppPro - Returns the application list for a functional area.
     */
    public void getApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String appName = gdRequest.getParameter("appName").toLowerCase();
        String contains = gdRequest.getParameter("contains");
        String optional = gdRequest.getParameter("optional");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getApplicationsForFunctionalarea(gdRequest.log, functionalareaid, contains, optional, appName, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the permission list for a functional area.
     */
    public void getSecurityObjectsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String securityName = gdRequest.getParameter("securityName").toLowerCase();
        String application = gdRequest.getParameter("application").toLowerCase();
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getSecurityObjectsForFunctionalarea(gdRequest.log, functionalareaid, securityName, application, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Add a functional area.
     */
    public void addFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...addFunctionalarea...[running]");
        
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        

        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        String applications = gdRequest.getParameter("applications");
        String permissions = gdRequest.getParameter("permissions");
        String mainoperation = gdRequest.getParameter("mainoperation");

	    String functionalareaid = gdRequest.getParameter("functionalareaid");
	    String functionalareasString = gdRequest.getParameter("functionalareas");
        
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else  if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
            actioninitiatorname = "";


		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("applications: " + applications);
		gdRequest.log.info("permissions: " + permissions);
		gdRequest.log.info("mainoperation: " + mainoperation);

		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("functionalareas " + functionalareasString);

        boolean success = DataHelper.addFunctionalarea(gdRequest.log, name, description, responsible, applications, permissions,
        mainoperation, functionalareaid, functionalareasString, 
        actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_ADD");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_ADD");
    }
    
     /**
     * AppPro - Edit a functional area.
     */
    public void editFunctionalAreaBase(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...editFunctionalAreaBase...[running]");
        
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else  if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
            actioninitiatorname = "";
            
        gdRequest.log.info("functionalareaid: " + functionalareaid);
        gdRequest.log.info("name: " + name);
        gdRequest.log.info("description: " + description);
        gdRequest.log.info("responsible: " + responsible);
        gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
        gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
        gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);

        boolean success = DataHelper.editFunctionalareaBase(gdRequest.log, functionalareaid, name, description, responsible,
        actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        
        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");

	}
    
    /**
     * AppPro - Edit a functional area application scope.
     */
    public void editFunctionalAreaApplication(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...editFunctionalAreaApplication...[running]");

        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

	    String functionalareaid = gdRequest.getParameter("functionalareaid");
	    String applications = gdRequest.getParameter("applications");
	    
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("applications: " + applications);

        boolean success = DataHelper.editFunctionalareaApplication(gdRequest.log, functionalareaid, applications);

        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");

	}
    
}
