package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Validation;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.xml.XML;

public class Command implements GadgetPage {

    // Array für die Validierung
    private Validation validationList = new Validation(',', new String[] {"INTEGER"} );

    /**
     *
     * Methode um Personen anhand ihrer IDs zu suchen
     *
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void getPersonsByPids(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("...[running].");

        //Vorbereiten der Parameter
        String pids =  gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("getPersonsByPids()...pids:"+pids);
        XML xmlsearchForPerson = DataHelper.getPersonsByPids(gdRequest.log, pids);

        gdResponse.appendXML(xmlsearchForPerson);

    }


    /**
     *
     * Methode um Konto-Berechtigungen zu suchen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     * @throws Exception Fehlerwerte
     */
    public void getRightsByRids(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("getRightsByRids()...[running].");

        //Vorbereiten der Parameter
        String rids = gdRequest.getParameter("rids", validationList);

        gdRequest.log.info("getRightsByRids()...rids:"+rids);
        XML xmlRights = DataHelper.getRightsByRids(gdRequest.log, rids);
        gdResponse.appendXML(xmlRights);

    }


    /**
     *
     * Methode um neue Zuweisungen anzulegen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     * @throws Exception Fehlerwerte
     */
    public void setRelationsToCreate(GadgetRequest gdRequest, GadgetSession gdSession,
                                     GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("setRelationToCreate()...[running].");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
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

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);

        ActionInitiatorObject ai = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        String pidlist =  gdRequest.getParameter("pids", validationList);
        String ridlist =  gdRequest.getParameter("rids", validationList);

        dacaction.getAccountsProvisioningHelper().setRelationsToCreate(pidlist, ridlist, ai);
    }

    /**
     *
     * Methode um Zuweisungen zu löschen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void setRelationsToDelete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {


        gdRequest.log.info("setRelationsToDelete()...[running].");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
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

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
        ActionInitiatorObject ai = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        String pidlist =  gdRequest.getParameter("pids", validationList);
        String ridlist =  gdRequest.getParameter("rids", validationList);

        dacaction.getAccountsProvisioningHelper().setRelationsToDelete(pidlist, ridlist, ai);
    }


    /**
     * Methode um die Anzahl der offenen Tasks zu ermitteln
     */
    public void getApproverTaskCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        gdRequest.log.info("...[running]");

        XML xml = DataHelper.getApproverTaskCount(gdRequest.log, approverglobaluniqueid);

        gdResponse.appendXML(xml);
    }


    /**
     * Methode um offene Tasks für Person zu bestimmen
     */
    public void filterApproverTasks(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("ftName").toLowerCase();
        String department = gdRequest.getParameter("ftDepartment").toLowerCase();
        String type = gdRequest.getParameter("ftType");
        String status = gdRequest.getParameter("ftStatus");
        String runtime = gdRequest.getParameter("ftRuntime");

        // Sort-Parameter ermitteln
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        // Pagination-Parameter ermitteln
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }

        gdRequest.log.info("name: " + name);
        gdRequest.log.info("department: " + department);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);
        gdRequest.log.info("runtime: " + runtime);

        XML xml = DataHelper.filterApproverTasks(gdRequest.log, approverglobaluniqueid, name, department, type, status, runtime, sortfield, sortdirection, pagesize, page);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }


    /**
     * Methode um offene Role Tasks für Person zu bestimmen
     */
    public void filterTasksForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        gdRequest.log.info("...[running]");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("name").toLowerCase();
        String rolemodelname = gdRequest.getParameter("rolemodelname");
        String runtime = gdRequest.getParameter("runtime");

        XML xmlTaskcount = DataHelper.filterTasksForPersonCount(gdRequest.log, approverglobaluniqueid, globaluniqueid);
        if(xmlTaskcount != null) {

            XML xmlTaskcountFilter = DataHelper.filterTasksForPersonCount(gdRequest.log, approverglobaluniqueid, globaluniqueid, name, rolemodelname, runtime);
            XML xmlTaskcountDetails = DataHelper.filterTasksForPerson(gdRequest.log, approverglobaluniqueid, globaluniqueid, name, rolemodelname, runtime);
            xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
            xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());

            // add additional data needed for this certification page
            String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
            xmlTaskcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
            gdResponse.appendXML(xmlTaskcountDetails);

        }
    }


    /**
     * Methode um offene Role Tasks für Person zu bestimmen
     */
    public void getOpenRoleTasksByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("...getOpenRoleTasksByPerson...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String selected = gdRequest.getParameter("selected");
        gdRequest.log.info("selected: "+selected);

        XML xml = DataHelper.getOpenRoleTasksByPerson(approverglobaluniqueid, selected.split(","));

        // add additional data needed for this certification page
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        gdResponse.appendXML(xml);

    }


    /**
     * Methode um Rollen-Anfragen für Person zu filtern
     */
    public void filterRoleRequestsByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("...filterRoleRequestsByPerson...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String globaluniqueid = gdRequest.getParameter("objectid");

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("name").toLowerCase();
        String description = gdRequest.getParameter("description").toLowerCase();
        String runtime = gdRequest.getParameter("runtime");

        gdRequest.log.info("globaluniqueid: " + globaluniqueid);
        gdRequest.log.info("name: " + name);
        gdRequest.log.info("description: " + description);
        gdRequest.log.info("runtime: " + runtime);

        XML xmlRequestcount = DataHelper.filterRoleRequestsByPersonCount(globaluniqueid, approverglobaluniqueid);
        if (xmlRequestcount != null) {

            XML xmlRequestcountFilter = DataHelper.filterRoleRequestsByPersonCount(globaluniqueid, name, description, runtime, approverglobaluniqueid);
            XML xmlRequestcountDetails = DataHelper.filterRoleRequestsByPerson(globaluniqueid, name, description, runtime, approverglobaluniqueid);
            xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
            xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());

            // add additional data needed for this certification page
            String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
            xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
            gdResponse.appendXML(xmlRequestcountDetails);

        }
    }


    /**
     * Methode um die Details des nächsten Role Tasks für Person zu bestimmen
     */
    public void getNextRoleTasksForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...getNextCertificationTasksForObject...[running]");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String allobjectidsString = gdRequest.getParameter("allobjectids");
        String[] allobjectids = allobjectidsString.split(",");
        String currentstep = gdRequest.getParameter("currentstep");
        gdRequest.log.info("allobjectidsString: " + allobjectidsString);
        gdRequest.log.info("currentstep: " + currentstep);

        // Get new objectid (rolemodel)
        int index = Integer.valueOf(currentstep) - 1;
        String currentobjectid = allobjectids[index];
        gdRequest.log.info("currentobjectid: " + currentobjectid);

        // Get details for new selected objectid
        XML xml = DataHelper.getRoleRequestDetailsByPerson(approverglobaluniqueid, currentobjectid);

        // add additional data needed for this certification page
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        xml.appendNode("allobjectids", allobjectidsString);
        xml.appendNode("currentobjectid", currentobjectid);
        gdResponse.appendXML(xml);

    }


    /**
     * Methode um Anfragen gesammelt zu freizugeben
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void markMultiRequestApproved(GadgetRequest gdRequest, GadgetSession gdSession,
                                         GadgetResponse gdResponse){

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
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
        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        //ids aus der Oberfläche
        String selectedrr = gdRequest.getParameter("selectedrr");

        gdRequest.log.info("approverid: "+actioninitiatoruniqueid);
        gdRequest.log.info("selectedrr: "+selectedrr);

        // für jede id in selectedrr nun der Reihe nach approven
        boolean success = DataHelper.markMultiRequestApproved(gdRequest.log, selectedrr.split(","), actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        if (success) {
            // Abschlussmeldung
            gdResponse.setSuccess("SUCCESS_ROLEREQUEST_MARK_APPROVED");
        } else {
            gdResponse.setError("ERROR_ROLEREQUEST_MARK_APPROVED");
        }
    }


    /**
     * Methode um alle offenen Tasks fuer Approver-Dashboard zu ermitteln
     */
    public void filterApproverTasksForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("ftName").toLowerCase();
        String runtime = gdRequest.getParameter("ftRuntime");
        String showall = gdRequest.getParameter("showall");

        // Sort-Parameter ermitteln
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        // Pagination-Parameter ermitteln
        int pagesize = 10;
        int page = 0;

        gdRequest.log.info("name: " + name);
        gdRequest.log.info("runtime: " + runtime);

        XML xmlTaskcount = DataHelper.filterApproverTasksCount(gdRequest.log, approverglobaluniqueid);
        if(xmlTaskcount != null) {

            XML xmlTaskcountFilter = DataHelper.filterApproverTasksCount(gdRequest.log, approverglobaluniqueid, name, runtime);
            XML xmlTaskcountDetails = DataHelper.filterApproverTasks(gdRequest.log, approverglobaluniqueid, name, runtime, sortfield, sortdirection, pagesize, page, showall);
            xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
            xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
            gdRequest.log.info("xmlTaskcountDetails: " + xmlTaskcountDetails);
            gdResponse.appendXML(xmlTaskcountDetails);

        }
    }




    /**
     * Speichern der Rollen-Zuweisungen für eine Person
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void modifyPersonRoleAssignments(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);
        gdRequest.log.info("modifyPersonRoleAssignments()...[running].");

        //Vorbereiten der Parameter
        String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid", "NONE");
        String requestedroleassignments = gdRequest.getParameter("requestedroleassignments", "NONE");

        gdRequest.log.info("modifyPersonRoleAssignments()...globaluniqueid:"+ personglobaluniqueid);
        gdRequest.log.info("modifyPersonRoleAssignments()...requestedroleassignments:" + requestedroleassignments);

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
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

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);


        // Validation durchführen
        checkValidationWithException(gdRequest);

        boolean success = dacaction.getAccountsRoleDataHelper().modifyPersonRoleAssignments(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, personglobaluniqueid, requestedroleassignments);

        if (success) {
            gdResponse.setSuccess("SUCCESS_ROLEPERSON_SAVE");
        } else {
            gdResponse.setError("ERROR_ROLEPERSON_SAVE");
        }
    }



}
