package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class command implements GadgetPage
{
    /* Permission -> Dataareas */

    /**
     * Save new or deletion of Dataareas to permission.
     *
     * @param gdRequest  GadgetRequest  Request containing post parameters
     *                                  - uniqueid: unique id of permission
     *                                  - systemid: permission system id
     *                                  - dataareas: the dataareas to be added or deleted
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    @SuppressWarnings("rawtypes")
	public void savePermissionDataareas (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            DACSession       dacsession                         = (DACSession) gdSession.getParameterFromSession("dacsession");
            String           dataareas                          = gdRequest.getParameter("dataareas");
            String           uniqueid                           = gdRequest.getParameter("uniqueid");
            String           systemid                           = gdRequest.getParameter("systemid");
            String           actioninitiatoruniqueid            = "";
            String           actioninitiatorname                = "";
            String           actioninitiatoruniqueidpropertyname= "";
            String           actioninitiatorobjecttype          = "";
            boolean          success;

            /* identify the sessionuser and get the uniqueid */
            if ((dacsession.personglobaluniqueid() != null) && !dacsession.personglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.personglobaluniqueid();
                    actioninitiatorname                 = dacsession.personfullname();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Person";
            }
            else if ((dacsession.userglobaluniqueid() != null) && !dacsession.userglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.userglobaluniqueid();
                    actioninitiatorname                 = dacsession.username();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Account";
            }
            else
            {
                    actioninitiatorname                 = "";
            }
            
            if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) 
            {
            	actioninitiatorname = "";
            }
            

            gdRequest.log.info("actioninitiatoruniqueid: "             + actioninitiatoruniqueid);
            gdRequest.log.info("actioninitiatorname: "                 + actioninitiatorname);
            gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
            gdRequest.log.info("actioninitiatorobjecttype: "           + actioninitiatorobjecttype);

            success = DataHelper.savePermissionDataareas
                    (
                            gdRequest.log,
                            dataareas,
                            uniqueid,
                            systemid,
                            actioninitiatoruniqueid,
                            actioninitiatorname,
                            actioninitiatoruniqueidpropertyname,
                            actioninitiatorobjecttype
                    );

            if (success)
            {
                    gdResponse.setSuccess("SUCCESS_PERMISSION_DATAAREAS_EDIT");
            }
            else
            {
                    gdResponse.setError("ERROR_PERMISSION_DATAAREAS_EDIT");
            }
    }
    
    /**
     * Identify eligible permission - functional area relations that are not attached yet
     * and that might be attached
     *
     * @param gdRequest  GadgetRequest  Request containing post parameters.
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getEligibleFunctionalareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            String globaluniqueid = gdRequest.getParameter("globaluniqueid");
            String namelow        = gdRequest.getParameter("name").toLowerCase();
            String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
            String showall        = gdRequest.getParameter("showall");
            String addedFunctionalareasString = gdRequest.getParameter("addedFunctionalareas");

            // Parse die addedFunctionalareas-Liste
            List<String> excludedIdsList = new ArrayList<>();
            List<String> reincludedIdsList = new ArrayList<>();
            if (addedFunctionalareasString != null && !addedFunctionalareasString.isEmpty())
            {
                    // Die Einträge sind durch Semikolon getrennt.
                    String[] entries = addedFunctionalareasString.split(";");
                    for (String entry : entries)
                    {
                            if (entry == null || entry.isEmpty()) continue;
                            // Jeder Eintrag ist kommagetrennt: Feld 0 ist die ID, Feld 3 die Operation
                            String[] parts = entry.split(",");
                            if (parts.length >= 4)
                            {
                                    String functionalareaid = parts[0];
                                    String operation = parts[3];
                                    if ("delete".equalsIgnoreCase(operation))
                                    {
                                            reincludedIdsList.add(functionalareaid);
                                    }
                                    else
                                    {
                                            // alle anderen Operationen -> ausgeschlossen
                                            excludedIdsList.add(functionalareaid);
                                    }
                            }
                    }
            }
            String[] excludedIds = excludedIdsList.toArray(new String[0]);
            String[] reincludedIds = reincludedIdsList.toArray(new String[0]);

            XML xmlFunctionalareacount = DataHelper.getEligibleFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid, excludedIds, reincludedIds);

            if (xmlFunctionalareacount != null)
            {
                    XML xmlFunctionalareacountFilter = DataHelper.getEligibleFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow, excludedIds, reincludedIds);

                    XML xmlFunctionalareaDetails = DataHelper.getEligibleFunctionalareasForPermission(gdRequest.log, globaluniqueid, namelow, applicationnamelow, showall, excludedIds, reincludedIds);

                    xmlFunctionalareaDetails.appendXML(xmlFunctionalareacount.getFirstChild());
                    xmlFunctionalareaDetails.appendXML(xmlFunctionalareacountFilter.getFirstChild());

                    gdResponse.appendXML(xmlFunctionalareaDetails);
            }
    }
    
    /**
     * Save new or deletion of Functional areas to permission.
     *
     * @param gdRequest  GadgetRequest  Request containing post parameters
     *                                  - uniqueid: unique id of permission
     *                                  - systemid: permission system id
     *                                  - functionalareas: the functional areas to be added or deleted
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    @SuppressWarnings("rawtypes")
	public void savePermissionFunctionalareas (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            DACSession       dacsession                         = (DACSession) gdSession.getParameterFromSession("dacsession");
            String           functionalareas                    = gdRequest.getParameter("functionalareas");
            String           uniqueid                           = gdRequest.getParameter("uniqueid");
            String           systemid                           = gdRequest.getParameter("systemid");
            String           actioninitiatoruniqueid            = "";
            String           actioninitiatorname                = "";
            String           actioninitiatoruniqueidpropertyname= "";
            String           actioninitiatorobjecttype          = "";
            boolean          success;

            /* identify the sessionuser and get the uniqueid */
            if ((dacsession.personglobaluniqueid() != null) && !dacsession.personglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.personglobaluniqueid();
                    actioninitiatorname                 = dacsession.personfullname();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Person";
            }
            else if ((dacsession.userglobaluniqueid() != null) && !dacsession.userglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.userglobaluniqueid();
                    actioninitiatorname                 = dacsession.username();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Account";
            }
            else
            {
                    actioninitiatorname                 = "";
            }
            
            if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) 
            {
            	actioninitiatorname = "";
            }
            

            gdRequest.log.info("actioninitiatoruniqueid: "             + actioninitiatoruniqueid);
            gdRequest.log.info("actioninitiatorname: "                 + actioninitiatorname);
            gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
            gdRequest.log.info("actioninitiatorobjecttype: "           + actioninitiatorobjecttype);

            success = DataHelper.savePermissionFunctionalareas
                    (
                            gdRequest.log,
                            functionalareas,
                            uniqueid,
                            systemid,
                            actioninitiatoruniqueid,
                            actioninitiatorname,
                            actioninitiatoruniqueidpropertyname,
                            actioninitiatorobjecttype
                    );

            if (success)
            {
                    gdResponse.setSuccess("SUCCESS_PERMISSION_FUNCTIONALAREAS_EDIT");
            }
            else
            {
                    gdResponse.setError("ERROR_PERMISSION_FUNCTIONALAREAS_EDIT");
            }
    }
    
    /**
     * Lookup for all eligible permissions for a dataarea.
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getEligiblePermissionsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            String dataareaid = gdRequest.getParameter("dataareaid");
            String selected = gdRequest.getParameter("selected");
            String name       = gdRequest.getParameter("name").toLowerCase();
            String applicationname       = gdRequest.getParameter("applicationname").toLowerCase();
            XML xml = DataHelper.getEligiblePermissionsForDataarea(gdRequest.log, dataareaid, selected.split(","), name, applicationname);
            gdResponse.appendXML(xml);
    }

    
    /**
     * Lookup for all permissions that can be attached to a functional area
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getEligiblePermissionsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            String functionalareaid = gdRequest.getParameter("functionalareaid");
            String selected = gdRequest.getParameter("selected");
            String name = gdRequest.getParameter("name").toLowerCase();
            String applicationname = gdRequest.getParameter("applicationname").toLowerCase();

            XML xml = DataHelper.getEligiblePermissionsForFunctionalarea(gdRequest.log, functionalareaid, selected.split(","), name, applicationname);
            gdResponse.appendXML(xml);
    }

    
    /**
     * Get the dataareas of all permissions.
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getAllDataareasForAllPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            XML xml = DataHelper.getAllDataareasForAllPermissions(gdRequest.log);
            gdResponse.appendXML(xml);
    }
    
    
    /**
     * Get the functional areas of all permissions.
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getAllFunctionalareasForAllPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            XML xml = DataHelper.getAllFunctionalareasForAllPermissions(gdRequest.log);
            gdResponse.appendXML(xml);
    }
    
    
    /**
     * Get the functional areas of the selected permissions, filtered by name,
     * together with the total and the filtered count.
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getFunctionalareasForSelectedPermissions (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            String selected = gdRequest.getParameter("selected");

            String  name = gdRequest.getParameter("name").toLowerCase();

            String[]  selectedids = selected.split(",");

            XML xmlFunctionalareacount = DataHelper.getFunctionalareasForSelectedPermissionsCount(gdRequest.log, selectedids);
            XML xmlFunctionalareacountFilter = DataHelper.getFunctionalareasForSelectedPermissionsCount(gdRequest.log, selectedids, name);

            XML xmlFunctionalareas = DataHelper.getFunctionalareasForSelectedPermissions(gdRequest.log, selectedids, name);

            if (xmlFunctionalareacount != null)
            {
                    xmlFunctionalareas.appendXML(xmlFunctionalareacount.getFirstChild());
            }

            if (xmlFunctionalareacountFilter != null)
            {
                    xmlFunctionalareas.appendXML(xmlFunctionalareacountFilter.getFirstChild());
            }

            gdResponse.appendXML(xmlFunctionalareas);
    }

    
    /**
     * Get the dataareas of the selected permissions, filtered by name,
     * together with the total and the filtered count.
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void getDataareasForSelectedPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            String selected = gdRequest.getParameter("selected");

            String  name = gdRequest.getParameter("name").toLowerCase();

            String[]  selectedids = selected.split(",");

            XML xmlDataareacount = DataHelper.getDataareasForSelectedPermissionsCount(gdRequest.log, selectedids);
            XML xmlDataareacountFilter = DataHelper.getDataareasForSelectedPermissionsCount(gdRequest.log, selectedids, name);

            XML xmlDataareas = DataHelper.getDataareasForSelectedPermissions(gdRequest.log, selectedids, name);

            if (xmlDataareacount != null)
            {
                    xmlDataareas.appendXML(xmlDataareacount.getFirstChild());
            }

            if (xmlDataareacountFilter != null)
            {
                    xmlDataareas.appendXML(xmlDataareacountFilter.getFirstChild());
            }

            gdResponse.appendXML(xmlDataareas);
    }
    
    

    /**
     * Finds permissions for which the manager / custodian is responsible for the certification of request list
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void filterPermissionsForResponsibleCertifications (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

            // we only need to find the objects for which the current user is the responsible
            String  managerglobaluniqueid             = dacsession.personglobaluniqueid();

            String  name                = gdRequest.getParameter("ftName").toLowerCase();
            String  description         = gdRequest.getParameter("ftDescription").toLowerCase();
            String  certificationid     = gdRequest.getParameter("ftCertificationid");
            String  opencertificationrequests       = gdRequest.getParameter("ftOpencertifications");
            String  duedate             = gdRequest.getParameter("ftDuedate");
            String  type                = gdRequest.getParameter("ftType");
            String  application         = gdRequest.getParameter("ftApplication").toLowerCase();

            if (application != null && application.equalsIgnoreCase("all")) application="";

            String  sortfield           = gdRequest.getParameter("sortfield");
            String  sorttype            = gdRequest.getParameter("sorttype");
            String  sortdirection       = gdRequest.getParameter("sortdirection");
            int     pagesize            = 10;
            int     page                = 1;


            if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
            {
                    page = Integer.parseInt(gdRequest.getParameter("page"));
            }

            if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
            {
                    pagesize = Integer.parseInt(gdRequest.getParameter("size"));
            }

            if (sortfield == null || sortfield.equals("")) sortfield = "name";
            if (sortdirection == null || sortdirection.equals("")) sortdirection = "ASC";

            gdRequest.log.info("managerglobaluniqueid: "         + managerglobaluniqueid);
            gdRequest.log.info("name: "                          + name);
            gdRequest.log.info("description: "                   + description);
            gdRequest.log.info("application: "                   + application);
            gdRequest.log.info("certificationid: "               + certificationid);
            gdRequest.log.info("opencertificationrequests: "     + opencertificationrequests);
            gdRequest.log.info("type: "                          + type);
            gdRequest.log.info("duedate: "                       + duedate);

            XML xml = DataHelper.filterPermissionsForGovernanceView
                    (
                            gdRequest.log,
                            managerglobaluniqueid,
                            "securityobjectresponsible",
                            name,
                            description,
                            application,
                            certificationid,
                            opencertificationrequests,
                            duedate,
                            type,
                            sortfield,
                            sortdirection,
                            pagesize,
                            page
                    );

            gdRequest.log.info("xml: " + xml);
            gdResponse.appendXML(xml);
    }
    
   
    /**
     * Returns information about the certification status for a person
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getCertificationStatusForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	String  globaluniqueid = gdRequest.getParameter("globaluniqueid");
    	
    	XML xml = DataHelper.getCertificationStatusForPerson(gdRequest.log, globaluniqueid);
    	
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }
    
    
    /**
     * Returns detailed information about the certification status for a person
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getCertificationStatusForPersonDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	String  globaluniqueid = gdRequest.getParameter("uniqueid");
    	String  certificationid = gdRequest.getParameter("ftCertificationid");
    	
        XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationStatusForPersonDetails(globaluniqueid, certificationid);
        
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }
    
    /**
     * Returns detailed information about the certification status for an account
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getCertificationStatusForAccountDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	String  globaluniqueid = gdRequest.getParameter("uniqueid");
    	String  certificationid = gdRequest.getParameter("ftCertificationid");
    	
    	gdRequest.log.info("...globaluniqueid: " + globaluniqueid);
    	gdRequest.log.info("...certificationid: " + certificationid);
    	
        XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationStatusForAccountDetails(globaluniqueid, certificationid);
        
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }
    
    
    /**
     * Returns information about the certification status for an permission
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getCertificationStatusForPermissionDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	String  globaluniqueid = gdRequest.getParameter("uniqueid");
    	String  certificationid = gdRequest.getParameter("ftCertificationid");
    	
    	gdRequest.log.info("...globaluniqueid: " + globaluniqueid);
    	gdRequest.log.info("...certificationid: " + certificationid);
    	
        XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationStatusForPermissionDetails(globaluniqueid, certificationid);
        
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }
    
    
    /**
     * Returns the to-certify status for the given person
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getToCertifyStatusForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	
    	String  globaluniqueid = gdRequest.getParameter("uniqueid");
    	String  certificationid = gdRequest.getParameter("ftCertificationid");
    	
        XML xml = dacaction.getGovernanceCertificationDataHelper().getToCertifyStatusForPerson(globaluniqueid, certificationid);
        
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }
    
    
    /**
     * Returns the recertification responsibilities of the given identity
     * (globaluniqueid, or uniqueid if that is missing)
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void getRecertificationResponsibilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	String  globaluniqueid = gdRequest.getParameter("globaluniqueid");
    	if(globaluniqueid == null || globaluniqueid.isEmpty())
    	{
    		globaluniqueid = gdRequest.getParameter("uniqueid");
    	}
    	String  certificationid = gdRequest.getParameter("ftCertificationid");
    	
        XML xml = dacaction.getGovernanceCertificationDataHelper().getRecertificationResponsibilitiesForPerson(globaluniqueid, certificationid);
        
    	gdRequest.log.info("xml: " + xml);
    	gdResponse.appendXML(xml);
    }

    
    /**
     * Returns the recertification responsibilities of the visited identity,
     * filtered by name, together with the total and the filtered count
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void filterRecertificationResponsibilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    	DACActionGovernance dacaction     = new DACActionGovernance(dacsession);
    	
    	String  personglobaluniqueid = gdRequest.getParameter("globaluniqueid");
    	if(personglobaluniqueid == null || personglobaluniqueid.isEmpty())
    	{
    		personglobaluniqueid = gdRequest.getParameter("uniqueid");
    	}
    	String  namelow = gdRequest.getParameter("name").toLowerCase();
    	
    	gdRequest.log.info("filterRecertificationResponsibilitiesForPerson()...uniqueid:" + personglobaluniqueid);
    	gdRequest.log.info("filterRecertificationResponsibilitiesForPerson()...name:" + namelow);
    	
        XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterRecertificationResponsibilitiesForPersonCount(personglobaluniqueid);
        
        if (xmlCertificationcount != null)
        {
            XML xmlCertificationcountFilter = dacaction.getGovernanceCertificationDataHelper().filterRecertificationResponsibilitiesForPersonCount(personglobaluniqueid, namelow);
            
            XML xmlCertificationcountDetails = dacaction.getGovernanceCertificationDataHelper().filterRecertificationResponsibilitiesForPerson(personglobaluniqueid, namelow);   
            
            xmlCertificationcountDetails.appendXML(xmlCertificationcount.getFirstChild());
            xmlCertificationcountDetails.appendXML(xmlCertificationcountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlCertificationcountDetails);
        }
    }
    
    /**
     * Marks a certification request as certified by the current session user
     * @param gdRequest
     * @param gdSession
     * @param gdResponse
     */
    public void markRequestCertified(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
            DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
            String     actioninitiatoruniqueid            = "";
            String     actioninitiatorname                = "";
            String     actioninitiatoruniqueidpropertyname= "";
            String     actioninitiatorobjecttype          = "";

            /* identify the sessionuser and get the uniqueid */
            if ((dacsession.personglobaluniqueid() != null) && !dacsession.personglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.personglobaluniqueid();
                    actioninitiatorname                 = dacsession.personfullname();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Person";
            }
            else if ((dacsession.userglobaluniqueid() != null) && !dacsession.userglobaluniqueid().equals(""))
            {
                    actioninitiatoruniqueid             = dacsession.userglobaluniqueid();
                    actioninitiatorname                 = dacsession.username();
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatorobjecttype           = "Account";
            }
            else
            {
                    actioninitiatorname                 = "";
            }

            if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
            {
                    actioninitiatorname = "";
            }

            String  certificationrequestid = gdRequest.getParameter("certificationrequestid");
            String  objectlabel = gdRequest.getParameter("objectlabel");
            String  comment = gdRequest.getParameter("comment");
            String  validitydate = gdRequest.getParameter("validitydate");
            // an empty validitydate is passed on as null
            if("".equals(validitydate))
            {
                    validitydate = null;
            }

            gdRequest.log.info("certifierid: "                  + actioninitiatoruniqueid);
            gdRequest.log.info("certificationrequestid: "       + certificationrequestid);
            gdRequest.log.info("objectlabel: "                  + objectlabel);
            gdRequest.log.info("comment: "                      + comment);
            gdRequest.log.info("validitydate: "                 + validitydate);

            boolean success = DataHelper.markRequest(gdRequest.log, certificationrequestid, objectlabel, "certified", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate);

            if (success)
            {
                    gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_CERTIFIED");
            }
            else
            {
                    gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_CERTIFIED");
            }
    }
    

}
