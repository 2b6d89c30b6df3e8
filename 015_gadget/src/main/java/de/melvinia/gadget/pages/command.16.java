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

public class command implements GadgetPage {

    public void getVulnerabilitiesForConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...getVulnerabilitiesForConfiguration...[running]");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String selected = gdRequest.getParameter("selected");
        String vulnerabilityconfigurationid = gdRequest.getParameter("vulnerabilityconfigurationid");

        gdRequest.log.info("selected: " + selected);
        gdRequest.log.info("vulnerabilityconfigurationid: " + vulnerabilityconfigurationid);

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilitiesForVulnerabilityConfiguration(selected.split(","), vulnerabilityconfigurationid);
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

        gdResponse.appendXML(xml);
    }

    public void getVulnerabilityDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...getVulnerabilityDetails...[running]");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String vulnerabilityid = gdRequest.getParameter("vulnerabilityid");

        gdRequest.log.info("vulnerabilityid: " + vulnerabilityid);

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityDetails(vulnerabilityid);
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        xml.appendNode("allvulnerabilityids", vulnerabilityid);

        gdResponse.appendXML(xml);
    }

    public void getNextVulnerability(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...getNextVulnerability...[running]");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String allvulnerabilityidsString = gdRequest.getParameter("allvulnerabilityids");
        String[] allvulnerabilityids = allvulnerabilityidsString.split(",");
        String currentstep = gdRequest.getParameter("currentstep");

        gdRequest.log.info("allvulnerabilityidsString: " + allvulnerabilityidsString);
        gdRequest.log.info("currentstep: " + currentstep);

        // currentstep is 1-based
        int index = Integer.valueOf(currentstep) - 1;
        String currentvulnerabilityid = allvulnerabilityids[index];

        gdRequest.log.info("currentvulnerabilityid: " + currentvulnerabilityid);

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityDetails(currentvulnerabilityid);
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        xml.appendNode("allvulnerabilityids", allvulnerabilityidsString);

        gdResponse.appendXML(xml);
    }

    public void markVulnerabilityAccepted(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }

        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        String vulnerabilityid = gdRequest.getParameter("vulnerabilityid");
        String comment = gdRequest.getParameter("comment");

        //parameters for followup certification
        String followup = gdRequest.getParameter("followup");
        String validitydate = "";
        //a missing followup parameter is treated like "true"
        if (followup == null || followup.equals("true")) {
            validitydate = gdRequest.getParameter("validitydate");
        }

        gdRequest.log.info("handlerid: " + actioninitiatoruniqueid);
        gdRequest.log.info("vulnerabilityid: " + vulnerabilityid);
        gdRequest.log.info("comment: " + comment);
        gdRequest.log.info("validitydate: " + validitydate);

        boolean success = DataHelper.markVulnerability(gdRequest.log, vulnerabilityid, "accepted", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate);

        if (success) {
            gdResponse.setSuccess("SUCCESS_VULNERABILITY_HANDLE");
        } else {
            gdResponse.setError("ERROR_VULNERABILITY_HANDLE");
        }
    }

    public void markVulnerabilityClarify(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }

        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        String vulnerabilityid = gdRequest.getParameter("vulnerabilityid");
        String comment = gdRequest.getParameter("comment");

        //parameters for followup certification
        String followup = gdRequest.getParameter("followup");
        String validitydate = "";
        //a missing followup parameter is treated like "true"
        if (followup == null || followup.equals("true")) {
            validitydate = gdRequest.getParameter("validitydate");
        }

        gdRequest.log.info("handlerid: " + actioninitiatoruniqueid);
        gdRequest.log.info("vulnerabilityid: " + vulnerabilityid);
        gdRequest.log.info("comment: " + comment);
        gdRequest.log.info("validitydate: " + validitydate);

        boolean success = DataHelper.markVulnerability(gdRequest.log, vulnerabilityid, "clarify", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate);

        if (success) {
            gdResponse.setSuccess("SUCCESS_VULNERABILITY_HANDLE");
        } else {
            gdResponse.setError("ERROR_VULNERABILITY_HANDLE");
        }
    }

    public void markVulnerabilityReset(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }

        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        String vulnerabilityid = gdRequest.getParameter("vulnerabilityid");
        String comment = gdRequest.getParameter("comment");

        gdRequest.log.info("handlerid: " + actioninitiatoruniqueid);
        gdRequest.log.info("vulnerabilityid: " + vulnerabilityid);
        gdRequest.log.info("comment: " + comment);

        boolean success = DataHelper.markVulnerability(gdRequest.log, vulnerabilityid, "reset", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        if (success) {
            gdResponse.setSuccess("SUCCESS_VULNERABILITY_RESET");
        } else {
            gdResponse.setError("ERROR_VULNERABILITY_RESET");
        }
    }

    public void getConflicts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        String id = gdRequest.getParameter("functionalareaid");
        String name = gdRequest.getParameter("functionalName").toLowerCase();
        String showall = gdRequest.getParameter("showall");

        XML xml = DataHelper.getConflicts(gdRequest.log, id, name, showall);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void filterFunctionalareasForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        String id = gdRequest.getParameter("functionalareaid");
        String name = gdRequest.getParameter("functionalName").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedFunctionalareas");
        String showall = gdRequest.getParameter("showall");

        XML xml = DataHelper.filterFunctionalareasForFunctionalarea(gdRequest.log, id, name, addedPermissions, showall);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void filterRemainingFunctionalareasForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        String id = gdRequest.getParameter("functionalareaid");
        String name = gdRequest.getParameter("name").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedFunctionalareas");
        String existingPermissions = gdRequest.getParameter("existingFunctionalareas");
        String showall = gdRequest.getParameter("showall");

        XML xmlApplicationcount = DataHelper.filterRemainingFunctionalareasForFunctionalareaCount(gdRequest.log, id, addedPermissions, existingPermissions);
        if (xmlApplicationcount != null) {
            XML xmlApplicationcountFilter = DataHelper.filterRemainingFunctionalareasForFunctionalareaCount(gdRequest.log, id, name, addedPermissions, existingPermissions);
            XML xmlApplicationcountDetails = DataHelper.filterRemainingFunctionalareasForFunctionalarea(gdRequest.log, id, name, addedPermissions, existingPermissions, showall);
            xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
            xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());

            gdResponse.appendXML(xmlApplicationcountDetails);
        }
    }

    public void deleteFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...deleteDataarea...[running]");

        String functionalareaid = gdRequest.getParameter("functionalareaid");

        boolean success = DataHelper.deleteFunctionalarea(gdRequest.log, functionalareaid);

        if (success) {
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_DELETE");
        } else {
            gdResponse.setError("ERROR_FUNCTIONALAREA_DELETE");
        }
    }

    public void filterManagerForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        gdRequest.log.info("...[running]");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String showall = gdRequest.getParameter("showall");

        gdRequest.log.info("filterManagerForAccounts()...globaluniqueid:" + globaluniqueid);
        gdRequest.log.info("filterManagerForAccounts()...name:" + namelow);

        XML xmlManagercount = DataHelper.filterManagerForAccountsCount(globaluniqueid);
        if (xmlManagercount != null) {
            XML xmlManagercountFilter = DataHelper.filterManagerForAccountsCount(globaluniqueid, namelow);
            XML xmlManagercountDetails = DataHelper.filterManagerForAccounts(globaluniqueid, namelow, showall);
            xmlManagercountDetails.appendXML(xmlManagercount.getFirstChild());
            xmlManagercountDetails.appendXML(xmlManagercountFilter.getFirstChild());

            gdResponse.appendXML(xmlManagercountDetails);
        }
    }

    public void filterRightsmanagerForSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        gdRequest.log.info("...[running]");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String showall = gdRequest.getParameter("showall");

        gdRequest.log.info("filterRightsmanagerForSecurityObjects()...globaluniqueid:" + globaluniqueid);
        gdRequest.log.info("filterRightsmanagerForSecurityObjects()...name:" + namelow);

        XML xmlManagercount = DataHelper.filterRightsmanagerForSecurityObjectsCount(globaluniqueid);
        if (xmlManagercount != null) {
            XML xmlManagercountFilter = DataHelper.filterRightsmanagerForSecurityObjectsCount(globaluniqueid, namelow);
            XML xmlManagercountDetails = DataHelper.filterRightsmanagerForSecurityObjects(globaluniqueid, namelow, showall);
            xmlManagercountDetails.appendXML(xmlManagercount.getFirstChild());
            xmlManagercountDetails.appendXML(xmlManagercountFilter.getFirstChild());

            gdResponse.appendXML(xmlManagercountDetails);
        }
    }

    public void filterRolesmanagerForSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        gdRequest.log.info("...[running]");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String showall = gdRequest.getParameter("showall");

        gdRequest.log.info("filterRolesmanagerForSecurityObjects()...globaluniqueid:" + globaluniqueid);
        gdRequest.log.info("filterRolesmanagerForSecurityObjects()...name:" + namelow);

        XML xmlManagercount = DataHelper.filterRolesmanagerForSecurityObjectsCount(globaluniqueid);
        if (xmlManagercount != null) {
            XML xmlManagercountFilter = DataHelper.filterRolesmanagerForSecurityObjectsCount(globaluniqueid, namelow);
            XML xmlManagercountDetails = DataHelper.filterRolesmanagerForSecurityObjects(globaluniqueid, namelow, showall);
            xmlManagercountDetails.appendXML(xmlManagercount.getFirstChild());
            xmlManagercountDetails.appendXML(xmlManagercountFilter.getFirstChild());

            gdResponse.appendXML(xmlManagercountDetails);
        }
    }

    public void getAllApplications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        XML xml = DataHelper.getAllApplications(gdRequest.log);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void getApplicationsForITResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        XML xml = DataHelper.getApplicationsForITResponsible(gdRequest.log, responsibleglobaluniqueid);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void getApplicationsForAccountResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        XML xml = DataHelper.getApplicationsForAccountResponsible(gdRequest.log, responsibleglobaluniqueid);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void getApplicationsForPermissionResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        XML xml = DataHelper.getApplicationsForPermissionResponsible(gdRequest.log, responsibleglobaluniqueid);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }

    public void getCertificationRoleTreeRoot(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        gdRequest.log.info("getCertificationRoleTreeRoot()...[running].");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String certifierglobaluniqueid = dacsession.personglobaluniqueid();

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        String certificationid = gdRequest.getParameter("certificationid");

        gdResponse.appendXML(DataHelper.getCertificationRoleTreeRoot(gdRequest.log, globaluniqueid, certificationid, certifierglobaluniqueid));

    }

    public void getCertificationRoleTreeChildren(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        gdRequest.log.info("getCertificationRoleTreeChildren()...[running].");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String certifierglobaluniqueid = dacsession.personglobaluniqueid();

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        String certificationid = gdRequest.getParameter("certificationid");

        gdResponse.appendXML(DataHelper.getCertificationRoleTreeChildren(gdRequest.log, globaluniqueid, certificationid, certifierglobaluniqueid));
    }
}
