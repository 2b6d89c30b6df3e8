package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Governance;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class command implements GadgetPage {

    /**
     * Accepts a value only if it can serve as one path segment: no "/", "\" or platform separator,
     * and not "." or "..". A null value passes, so callers must handle absent parameters
     * themselves. For example, "ad" passes, while "../x" and "a/b" fail.
     */
    private static boolean isPathComponent(String value) {
        return value == null
                || (!value.contains("/") && !value.contains("\\") && !value.contains(File.separator)
                    && !value.equals(".") && !value.equals(".."));
    }

    /**
     * Run Single Collector
     * Start the collector with the given id
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void runCollectorSingle(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){

        Boolean success;
        String collectorid = gdRequest.getParameter("collectorid");

        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
        success = daccollectorengine.startCollectorSingle(collectorid);

        if(success){
            gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
        }else{
            gdResponse.setError("ERROR_COLLECTOR_RUN");
        }

    }

    /**
     * Get policypackages
     * List all policypackages and attach available updates
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        String category = gdRequest.getParameter("category");

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);

        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);

        // Packages are read only when the policy engine reports no status error. Otherwise the
        // request gets an error and an empty listing.
        if (! dacpolicyengine.hasStatusError()) {

            XML xml = action.getPolicypackage(null, category, null, null);
            xml.getElementStream().forEach(p -> {

                XML test = new XML(p);
                String name = test.findNode("name").getText();
                String cat = test.findNode("category").getText();
                String version = test.findNode("version").getText();

                String importdirectory = Governance.resourcepath + "policypackages/";
                // The definition is looked up by the category and name stored on the installed
                // package, not by request parameters.
                XML definitionxml = action.getPolicypackageDefinition(importdirectory,cat, name);

                if (definitionxml != null){
                    if (definitionxml.hasNodes()){
                        String newversion = definitionxml.getValue("version");

                        // Versions are compared case-insensitively and only for inequality, so an
                        // older file version also counts as an update. For example, installed
                        // "1.2" and file "1.1" still attach an update.
                        if (!newversion.equalsIgnoreCase(version)){
                            //Attach the differing definition as update to the policypackage XML
                            XML updatexml = new XML("update");
                            updatexml.appendXML(definitionxml );
                            test.appendXML(updatexml);
                        }
                    }
                }
            });

            gdResponse.appendXML(xml);

        }else {
            gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }

    }

    /**
     * Get policypackage installable
     * List all installable policypackages from the import directory
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        String category = gdRequest.getParameter("category");

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);

        if (! dacpolicyengine.hasStatusError()) {

            List<String> importdirectories = new ArrayList<>();

            DACAction action = new DACAction(dacsession);
            importdirectories.add(Governance.resourcepath + "policypackages/");

            XML xml = action.getInstallablePolicypackages(importdirectories, category, null, null);
            gdResponse.appendXML(xml);

        }else {
            gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }

    /**
     * Get policypackage definition
     * Get policypackage data from the definitionfile
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");

        String importdirectory = Governance.resourcepath + "policypackages/";

        if (!isPathComponent(category) || !isPathComponent(name)) {
            throw new IllegalArgumentException("Invalid policypackage category or name");
        }

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        XML xml = action.getPolicypackageDefinition(importdirectory, category, name);

        gdRequest.log.info("xml: " + xml );
        gdResponse.appendXML(xml);
    }

    /**
     * Delete policypackage
     * Delete selected policypackage
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){

        gdRequest.log.info("...running()");

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        Boolean success;

        String policypackageid = gdRequest.getParameter("policypackageid");

        gdRequest.log.info("...deleting policypackage with id: " + policypackageid);

        success = action.deletePolicypackage(policypackageid);

        if(success){
            gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
        }else{
            gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
        }
    }

    /**
     * Create policypackage
     * Create a new policypackage
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String importdirectory = "";

        /******************************
         * get the policypackagebasepath from the configuration
         *****************************/

        String policypackagebasepath = Governance.gdConfig.getParameter("policypackagebasepath","development");

        // A configured base path selects a per-category directory. For example, base "/opt/p" and
        // category "ad" give "/opt/p/daccord-ad-policies/". An empty or missing setting falls back
        // to the resource directory.
        if(policypackagebasepath !=null && ! policypackagebasepath.equalsIgnoreCase("")){
            importdirectory = policypackagebasepath + File.separator + "daccord-" + category +"-policies" + File.separator;
        }else{
            importdirectory = Governance.resourcepath + "policypackages/";
        }
        
        try {
            // The check sits inside the try, so rejected names are reported as
            // ERROR_POLICYENGINE_NOTREADY, like every other exception in this method.
            if (!isPathComponent(category) || !isPathComponent(name)) {
                throw new IllegalArgumentException("Invalid policypackage category or name");
            }

            DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);

            if (!dacpolicyengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);

                gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name);

                //Create a new policy package
                XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);

                gdRequest.log.info("...created policypackage: " + xmlPolicypackage);

                //Get the policypackage id and import all the policies
                String policypackageid = xmlPolicypackage.getValue("policypackageid");
                gdRequest.log.info("...created policypackageid: " + policypackageid);

                Map<String, Object> mParameters = new HashMap<>();
                mParameters.put("policyengineid", "1");
                mParameters.put("policypackageid", policypackageid);

                XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);

                gdRequest.log.info("...created Policies: " + xmlPolicies);

                //Run the policies
                action.getPolicyhelper().runPolicies(dacsession, xmlPolicies);

                message = "SUCCESS_POLICYPACKAGE_CREATE";
                success = true;

            } else {
                message = "ERROR_POLICYENGINE_NOTREADY";
                success = false;
            }

        }catch (Exception e){
            message = "ERROR_POLICYENGINE_NOTREADY";
            e.printStackTrace();
        }

        if (success) {
            gdResponse.setSuccess(message);
        } else {
            gdResponse.setError(message);
        }
    }

    /**
     * Update policypackage
     * Import new policies, update existing ones and update the policypackage
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void updatePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("...update Policies: ");

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String policyids = gdRequest.getParameter("policyids");
        String policypackageid = gdRequest.getParameter("policypackageid");

        // The comma-separated list is split before the try block. A value such as "a,b" yields two
        // ids, each of which must pass the path-segment check.
        String [] policyidarr = policyids.split(",");

        String importdirectory = Governance.resourcepath + "policypackages/";

        try{

            if (!isPathComponent(category) || !isPathComponent(name)) {
                throw new IllegalArgumentException("Invalid policypackage category or name");
            }
            for (String policyid : policyidarr) {
                if (!isPathComponent(policyid)) {
                    throw new IllegalArgumentException("Invalid policy id");
                }
            }

            DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);

            if (! dacpolicyengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);
                Map<String, Object> mParameters = new HashMap<>();
                mParameters.put("policyengineid", "1");
                mParameters.put("policypackageid", policypackageid);

                //Import new Policies
                if (policyidarr != null && policyidarr.length > 0){
                    // Each new policy is imported separately with the same package id. The
                    // existing policies are updated only after every new one has been imported.
                    for(int i=0; i<policyidarr.length;i++){
                        dacpolicyengine.importNewPolicyFromDirectory(importdirectory, category, name, policyidarr[i], mParameters);
                    }
                }

                //Update existing policies
                dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name,  mParameters);

                //Update policypackage
                action.updatePolicypackage(importdirectory, category, name);

                message = "SUCCESS_POLICYPACKAGE_UPDATE";
                success = true;

            }else {
                message = "ERROR_POLICYENGINE_NOTREADY";
                success = false;
            }
        }catch (Exception e){
            // Validation and import failures share the engine-not-ready message, so the response
            // does not distinguish them.
            message = "ERROR_POLICYENGINE_NOTREADY";
            e.printStackTrace();
        }

        if(success){
            gdResponse.setSuccess(message);
        }else{
            gdResponse.setError(message);
        }

    }

    /**
     * Get ADSystems
     * get all ActiveDirectoryDomain Systems
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void getADSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        XML xml = action.getSystem(null,"ActiveDirectoryDomain",null);

        gdRequest.log.info("xml: " + xml );
        gdResponse.appendXML(xml);
    }

    /**
     * Check required component state
     * Return the integration package and the collector engines
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void checkRequiredComponentStatus(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        gdResponse.appendXML(DataHelper.getIntegrationpackage(dacsession, gdSession.getLanguage()));
        gdResponse.appendXML(DACCollectorEngine.getCollectorEngines(dacsession));
    }

    /**
     * Retrieve certification configuration count
     */
    public void getCertificationConfigurationCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        gdRequest.log.info("...[running]");
        XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationConfigurationCount();

        gdResponse.appendXML(xml);
    }

    /**
     * Add certification configuration
     * Parameters:  gdRequest,
     *              gdSession,
     *              gdResponse
     ***************************************************************************************/
    public void addCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        gdRequest.log.info("...addCertificationConfiguration...[running]");

        /**************************
         * Connect to DACCORD
         **************************/
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        // The initiator is taken from the person first and falls back to the account. With neither
        // unique id present, all initiator fields stay empty.
        if (dacsession.personglobaluniqueid() != null && ! dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && ! dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        // A name of only "," or ", " is treated as no name.
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String kind = gdRequest.getParameter("kind");
        String type = gdRequest.getParameter("type");
        String taskpresentationtype = gdRequest.getParameter("taskpresentationtype");
        String rolemodelid = gdRequest.getParameter("rolemodelid");
        // Both filters arrive Base64-encoded as UTF-8 text. After decoding, every backslash is
        // doubled, so "a\b" is passed on as "a\\b".
        String filter1 = new String(Base64.getDecoder().decode(gdRequest.getParameter("filter1")), StandardCharsets.UTF_8);
        filter1 = filter1.replace("\\", "\\\\");
        String filter2 = new String(Base64.getDecoder().decode(gdRequest.getParameter("filter2")), StandardCharsets.UTF_8);
        filter2 = filter2.replace("\\", "\\\\");
        String startdateString = gdRequest.getParameter("startdate");
        String firstCertificationPeriod = null;
        // The first certification period is read only for the kind "cyclic". For every other kind
        // it stays null.
        if ((kind != null) && kind.equals("cyclic")) {
            firstCertificationPeriod = gdRequest.getParameter("firstCertificationPeriod");
        }
        String timeperiod = gdRequest.getParameter("timeperiod");
        String validity = gdRequest.getParameter("validity");
        String thresholdwarning = gdRequest.getParameter("thresholdwarning");
        String thresholdcritical = gdRequest.getParameter("thresholdcritical");
        String firstcertifier = gdRequest.getParameter("firstcertifier");
        String secondcertifier = gdRequest.getParameter("secondcertifier");
        String firstcertifierUniqueid = gdRequest.getParameter("firstcertifierUniqueid");
        String secondcertifierUniqueid = gdRequest.getParameter("secondcertifierUniqueid");
        String responsible = gdRequest.getParameter("responsible");
        String notetext = gdRequest.getParameter("notetext");
        String notelink = gdRequest.getParameter("notelink");
        
        String mailonstart = gdRequest.getParameter("mailonstart");
        String mailonstartResponsible = gdRequest.getParameter("mailonstart-responsible");
        String mailonstartCertifier = gdRequest.getParameter("mailonstart-certifier");
        String mailonstartCustom = gdRequest.getParameter("mailonstart-custom");
        String mailonstartCustomUniqueid = gdRequest.getParameter("mailonstart-custom-uniqueid");

        String mailonfirstreminder = gdRequest.getParameter("mailonfirstreminder");
        String mailonfirstreminderResponsible = gdRequest.getParameter("mailonfirstreminder-responsible");
        String mailonfirstreminderCertifier = gdRequest.getParameter("mailonfirstreminder-certifier");
        String mailonfirstreminderCustom = gdRequest.getParameter("mailonfirstreminder-custom");
        String mailonfirstreminderCustomUniqueid = gdRequest.getParameter("mailonfirstreminder-custom-uniqueid");

        String mailonsecondreminder = gdRequest.getParameter("mailonsecondreminder");
        String mailonsecondreminderResponsible = gdRequest.getParameter("mailonsecondreminder-responsible");
        String mailonsecondreminderCertifier = gdRequest.getParameter("mailonsecondreminder-certifier");
        String mailonsecondreminderCustom = gdRequest.getParameter("mailonsecondreminder-custom");
        String mailonsecondreminderCustomUniqueid = gdRequest.getParameter("mailonsecondreminder-custom-uniqueid");

        String mailonoverdue = gdRequest.getParameter("mailonoverdue");
        String mailonoverdueResponsible = gdRequest.getParameter("mailonoverdue-responsible");
        String mailonoverdueCertifier = gdRequest.getParameter("mailonoverdue-certifier");
        String mailonoverdueCustom = gdRequest.getParameter("mailonoverdue-custom");
        String mailonoverdueCustomUniqueid = gdRequest.getParameter("mailonoverdue-custom-uniqueid");        
        
        String certifiertype = gdRequest.getParameter("certifiertype");
        String repeat = gdRequest.getParameter("repeat");

        String status = "";
        
        // Each recipient list holds quoted entries in the fixed order certifier, responsible,
        // custom id. The list's toString gives, for example, "['certifier', 'responsible']", or
        // "[]" when no flag is "true".
        List<String> recipientsonstartList = new ArrayList<String>();
        if(mailonstartCertifier != null && mailonstartCertifier.equals("true")){
        	recipientsonstartList.add("'certifier'");
        }
        if(mailonstartResponsible != null && mailonstartResponsible.equals("true")){
        	recipientsonstartList.add("'responsible'");
        }
        if(mailonstartCustom != null && mailonstartCustom.equals("true")){
        	// The custom unique id is inserted as given. A missing id becomes "'null'".
        	recipientsonstartList.add("'" + mailonstartCustomUniqueid + "'");
        }          
        String recipientsonstart = recipientsonstartList.toString();

        List<String> recipientsonfirstreminderList = new ArrayList<String>();
        if(mailonfirstreminderCertifier != null && mailonfirstreminderCertifier.equals("true")){
        	recipientsonfirstreminderList.add("'certifier'");
        }
        if(mailonfirstreminderResponsible != null && mailonfirstreminderResponsible.equals("true")){
        	recipientsonfirstreminderList.add("'responsible'");
        }
        if(mailonfirstreminderCustom != null && mailonfirstreminderCustom.equals("true")){
        	recipientsonfirstreminderList.add("'" + mailonfirstreminderCustomUniqueid + "'");
        }          
        String recipientsonfirstreminder = recipientsonfirstreminderList.toString();

        List<String> recipientsonsecondreminderList = new ArrayList<String>();
        if(mailonsecondreminderCertifier != null && mailonsecondreminderCertifier.equals("true")){
        	recipientsonsecondreminderList.add("'certifier'");
        }
        if(mailonsecondreminderResponsible != null && mailonsecondreminderResponsible.equals("true")){
        	recipientsonsecondreminderList.add("'responsible'");
        }
        if(mailonsecondreminderCustom != null && mailonsecondreminderCustom.equals("true")){
        	recipientsonsecondreminderList.add("'" + mailonsecondreminderCustomUniqueid + "'");
        }          
        String recipientsonsecondreminder = recipientsonsecondreminderList.toString();

        List<String> recipientsonoverdueList = new ArrayList<String>();
        if(mailonoverdueCertifier != null && mailonoverdueCertifier.equals("true")){
        	recipientsonoverdueList.add("'certifier'");
        }
        if(mailonoverdueResponsible != null && mailonoverdueResponsible.equals("true")){
        	recipientsonoverdueList.add("'responsible'");
        }
        if(mailonoverdueCustom != null && mailonoverdueCustom.equals("true")){
        	recipientsonoverdueList.add("'" + mailonoverdueCustomUniqueid + "'");
        }          
        String recipientsonoverdue = recipientsonoverdueList.toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            startDate = sdf.parse(startdateString);
            Date today = new Date();
            // Formatting and re-parsing truncates today to midnight. A start date of today
            // therefore compares equal and counts as running, and only a later date gives "open".
            today = sdf.parse(sdf.format(today));

            int difference = startDate.compareTo(today);
            if(difference <= 0){
                status = "running";
            }else{
                status = "open";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        gdRequest.log.info("name: " + name);
        gdRequest.log.info("description: " + description);
        gdRequest.log.info("kind: " + kind);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("taskpresentationtype: " + taskpresentationtype);
        gdRequest.log.info("rolemodelid: " + rolemodelid);
        gdRequest.log.info("filter1: " + filter1);
        gdRequest.log.info("filter2: " + filter2);
        gdRequest.log.info("startdateString: " + startdateString);
        gdRequest.log.info("firstCertificationPeriod: " + firstCertificationPeriod);
        gdRequest.log.info("timeperiod: " + timeperiod);
        gdRequest.log.info("validity: " + validity);
        gdRequest.log.info("thresholdwarning: " + thresholdwarning);
        gdRequest.log.info("thresholdcritical: " + thresholdcritical);
        gdRequest.log.info("firstcertifier: " + firstcertifier);
        gdRequest.log.info("secondcertifier: " + secondcertifier);
        gdRequest.log.info("firstcertifierUniqueid: " + firstcertifierUniqueid);
        gdRequest.log.info("secondcertifierUniqueid: " + secondcertifierUniqueid);
        gdRequest.log.info("responsible: " + responsible);
        gdRequest.log.info("status: " + status);
        gdRequest.log.info("notetext: " + notetext);
        gdRequest.log.info("notelink: " + notelink);

        gdRequest.log.info("mailonstart: " + mailonstart);
        gdRequest.log.info("recipientsonstart: " + recipientsonstart);
        
        gdRequest.log.info("mailonfirstreminder: " + mailonfirstreminder);
        gdRequest.log.info("recipientsonfirstreminder: " + recipientsonfirstreminder);

        gdRequest.log.info("mailonsecondreminder: " + mailonsecondreminder);
        gdRequest.log.info("recipientsonsecondreminder: " + recipientsonsecondreminder);

        gdRequest.log.info("mailonoverdue: " + mailonoverdue);
        gdRequest.log.info("recipientsonoverdue: " + recipientsonoverdue);

        gdRequest.log.info("certifiertype: " + certifiertype);
        gdRequest.log.info("repeat: " + repeat);

        gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
        gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
        gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);

        // The argument order must match the parameter list of addCertificationConfiguration
        // exactly, because most arguments are Strings and a swap would not be caught at compile
        // time.
        boolean success = DataHelper.addCertificationConfiguration(gdRequest.log, dacsession, name, description, kind, type,
                taskpresentationtype, rolemodelid, filter1, filter2, startdateString, firstCertificationPeriod, timeperiod,
                validity, thresholdwarning, thresholdcritical, firstcertifier, secondcertifier, firstcertifierUniqueid,
                secondcertifierUniqueid, responsible, status, notetext, notelink, certifiertype, repeat, 
                mailonstart, recipientsonstart, mailonfirstreminder, recipientsonfirstreminder, mailonsecondreminder, recipientsonsecondreminder, mailonoverdue, recipientsonoverdue,
                actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        if(success){
            gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_ADD");
        }else{
            gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_ADD");
        }
    }

}
