package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACReportEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page class that handles gadget requests.
 */
public class command implements GadgetPage
{  
    public void getConvertingMethods
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: gibt die Converting Methods zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String collectorengineid = "1";
        gdRequest.log.info("getConvertingMethods...[running]");
        try {
            try {
                // The collector engine id is fixed to "1"; the same id is passed to the engine
                // constructor and to getConvertingMethods.
                DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession , collectorengineid, null);
                if(daccollectorengine.isReady()) {
                    XML response = daccollectorengine.getConvertingMethods(collectorengineid);
                    gdRequest.log.info("...response: " + response);
                    // A null response appends nothing and sets no error, so the caller gets an
                    // empty result that is not marked as failed.
                    if (response != null) gdResponse.appendXML(response);
                } else {
                    throw new DACException("ERROR_CE_NOTREADY");
                }
            } catch (DACException e) {
                // DACException is rewrapped as a plain Exception so that a single outer handler
                // turns both errors into setError with the localized message. Without the outer
                // catch the method would need a throws clause.
                throw new Exception(e.getLocalizedMessage());
            }
        } catch (Exception e) {
            gdResponse.setError(e.getLocalizedMessage());
        }
    }
    
    public void searchForPerson
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: sucht Personen mit dem vollen Namen und gibt sie zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        // The search name is lowercased before the lookup. A missing "name" parameter throws
        // NullPointerException before the try is reached.
        String name = gdRequest.getParameter("name").toLowerCase();
        gdRequest.log.info("...name:"+name );
       
        try {
            XML xmlsearchForPerson = action.getPersonhelper().findPersonsWithFullName(name);
            gdResponse.appendXML(xmlsearchForPerson);
            gdRequest.log.info("...xmlsearchForEntraIDSecurityPrincipal:" + xmlsearchForPerson);
        } catch (DACException e) {
            
            // On DACException only the stack trace is printed. The response is left without data
            // or an error.
            e.printStackTrace();
        }
        
    }

    public void getConvertingcodeForTest
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: gibt die Converting Codes für den Test zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        String convertingcode = "";
        String encodedconvertingcode = gdRequest.getParameter("encodedconvertingcode");
        // Without the parameter the temp node contains an empty string. Invalid Base64 makes
        // decode throw IllegalArgumentException, which is not caught here.
        if (encodedconvertingcode != null) {
            convertingcode = new String(Base64.getDecoder().decode(encodedconvertingcode),StandardCharsets.UTF_8);
        }
        gdRequest.log.info("...convertingcode: " + convertingcode);
        XML converting = new XML("convertingcodetemp");
        converting.setText(convertingcode);
        gdResponse.appendXML(converting);
        gdRequest.log.info("...converting:" + converting);
    }
    
    public void getReportsSummary
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die Summary aller Reports zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory"); 
        String reportcategory = gdRequest.getParameter("reportcategory"); 
        // The target is always the logged-in person from the session, not a request parameter, so
        // callers can only ask about their own reports.
        String targetobjectid = dacsession.personglobaluniqueid();
        gdRequest.log.info("...[running]");
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsSummary = action.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);
        gdResponse.appendXML(xmlReportsSummary);
    }
    
    public void getReportsOverview
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt ein Overview aller Reports zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        String language = gdSession.getLanguage();
        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory"); 
        String reportcategory = gdRequest.getParameter("reportcategory"); 
        String targetobjectid = dacsession.personglobaluniqueid();
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsOverview = action.getReportsOverview(targetobjectid, reportpackagecategory, reportcategory, language);
        gdResponse.appendXML(xmlReportsOverview);
    }
  
    public void getReportpackages
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )
    {
        // --------------------------------------------------
        // :description: gibt alle Reportpackages mit möglichen Updates zurück
        // --------------------------------------------------
      
        String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        // Report engine id "1" is fixed here, in the same way as in the install, create and update
        // methods.
        DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
        if(!dacreportengine.hasStatusError()) {
            XML xml = action.getReportpackage(null, category, null, null);
            // hier muss ich jetzt prüfen ob die Reportpackages eine neue Version in dem Quellverzeichnis haben
            xml.getElementStream().forEach(element -> {
                XML test = new XML(element);
                // findNode(...).getText() is called on every element without a null check, so each
                // element must contain name, category and version nodes.
                String name = test.findNode("name").getText();
                String cat = test.findNode("category").getText();
                String version = test.findNode("version").getText();
                // The import directory is rebuilt for every element, although it never changes
                // between iterations.
                String importdirectory = Accounts.resourcepath + "reportpackages/";
                // Check ob es eine neue Version in dem Resourcedir gibt
                XML definitionxml = action.getReportpackageDefinition(importdirectory, cat, name);
                if (definitionxml != null && definitionxml.hasNodes()) {
                    String newversion = definitionxml.getValue("version");
                    // Any difference in the version string, ignoring case, counts as an update,
                    // whether the resource version is higher or lower. An update element wraps the
                    // full resource definition.
                    if (!newversion.equalsIgnoreCase(version)) {
                        XML updatexml = new XML("update");
                        updatexml.appendXML(definitionxml);
                        test.appendXML(updatexml);
                    }
                }
            });
            gdResponse.appendXML(xml);
        } else {
            gdResponse.setError("ERROR_REPORTENGINE_NOTREADY");
        }
    }
 
    public void getInstallableReportpackages
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws Exception
    {
        // --------------------------------------------------
        // :description: erzeugt aus dem Resource-Dir die verfügbaren Reportpackages und gibt diese zurück
        // --------------------------------------------------
        String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
        if(!dacreportengine.hasStatusError()) {
            List<String>importdirectories = new ArrayList<>();
            DACAction action = new DACAction(dacsession);
            importdirectories.add(Accounts.resourcepath + "reportpackages/");
            XML xml = action.getInstallableReportpackages(importdirectories, category, null, null);
            gdResponse.appendXML(xml);
        } else {
            gdResponse.setError("ERROR_REPORTENGINE_NOTREADY");
        }
    }
    
    public void getReportpackageDefinition
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws Exception
    {
        // --------------------------------------------------
        // :description: liest das package.xml aus und gibt es zurück
        // --------------------------------------------------
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String importdirectory = Accounts.resourcepath + "reportpackages/";
        // Both category and name are checked against the same directory before either is used to
        // build a path, so neither can move the lookup out of the reportpackages folder. A failed
        // check throws instead of writing an error into the response.
        if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
            throw new IllegalArgumentException("invalid reportpackage category or name");
        }
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        XML xml = action.getReportpackageDefinition(importdirectory, category, name);
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    public void deleteReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: löscht ein Reportpackage und gibt den Status zurück
        // --------------------------------------------------
        gdRequest.log.info("...running()");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String reportpackageid = gdRequest.getParameter("reportpackageid");
        gdRequest.log.info("...deleting reportpackage with id: " + reportpackageid);
        
        // A null returned by deleteReportpackage would throw when unboxed in the if.
        Boolean success = action.deleteReportpackage(reportpackageid);
        if (success) {
            gdResponse.setSuccess("SUCCESS_REPORTPACKAGE_DELETE");
        } else {
            gdResponse.setError("ERROR_REPORTPACKAGE_DELETE");
        }
    }
    
    public void createReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )throws Exception
    {
        // --------------------------------------------------
        // :description: erzeugt ein Reportpackage, importiert dessen Reports und gibt den Status zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String importdirectory = "";
        
       
        String reportpackagebasepath = Accounts.gdConfig.getParameter("reportpackagebasepath", "development");
        
        // A configured, non-empty reportpackagebasepath takes precedence. Example: base "/dev" and
        // category "hr" give "/dev" + separator + "daccord-hr-reports" + separator. Otherwise the
        // shared resource directory is used, as in the other report package methods.
        if (reportpackagebasepath != null && !reportpackagebasepath.equalsIgnoreCase("")) {
            // The category is put into the directory name here, before isSingleName runs. The
            // later check only compares category as one child of that already-built directory.
            importdirectory = reportpackagebasepath + File.separator + "daccord-" + category + "-reports" + File.separator;
        } else {
            importdirectory = Accounts.resourcepath + "reportpackages/";
        }
        try {
            // This check runs inside the try, so a rejected category or name ends in the generic
            // ERROR_REPORTENGINE_NOTREADY error rather than a distinct message.
            if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
                throw new IllegalArgumentException("invalid reportpackage category or name");
            }
            DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
            if(!dacreportengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);
                gdRequest.log.info("...creating new reportpackage with category: " + category + " and name: " + name);
                XML xmlReportpackage = action.createReportpackage(importdirectory, category, name);
                gdRequest.log.info("...created reportpackage: " + xmlReportpackage);
                String reportpackageid = xmlReportpackage.getValue("reportpackageid");
                gdRequest.log.info("...created reportpackageid: " + reportpackageid);
                Map<String,Object>mParameters = new HashMap<>();
                mParameters.put("reportengineid","1");
                mParameters.put("reportpackageid",reportpackageid);
                // Reports are imported only after createReportpackage has returned an id. Each
                // imported report is tied to the new package through reportpackageid in
                // mParameters.
                XML xmlReports = dacreportengine.importReportsFromDirectory(importdirectory,category,name,mParameters);
                gdRequest.log.info("...created Reports: " + xmlReports);
                message = "SUCCESS_REPORTPACKAGE_CREATE";
                success = true;
            } else {
                message = "ERROR_REPORTENGINE_NOTREADY";
                success = false;
            }
        } catch (Exception e) {
            // Every exception, including the name check and a failed create or import, ends up as
            // the same engine-not-ready error. A package created just before a failed import is
            // not removed here.
            message = "ERROR_REPORTENGINE_NOTREADY";
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess(message);
        } else {
            gdResponse.setError(message);
        }
    }

    public void updateReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )throws Exception
    {
        // --------------------------------------------------
        // :description: updated ein Reportpackage und gibt status zurück
        // :description: die Übergebenen reportids werden neu importiert
        // --------------------------------------------------
        gdRequest.log.info("...update Reports: ");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String reportids = gdRequest.getParameter("reportids");
        String reportpackageid = gdRequest.getParameter("reportpackageid");
        // A missing reportids parameter throws NullPointerException outside the try, so it escapes
        // the method instead of producing an error response. An empty string splits into one empty
        // id, so the loop still runs once.
        String[] reportidarr = reportids.split(",");
        // Updates read from accountpackages, while create, list and definition lookups use
        // reportpackages. Changing one of these directories affects only that operation.
        String importdirectory = Accounts.resourcepath + "accountpackages/";
 
        try {
            if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
                throw new IllegalArgumentException("invalid reportpackage category or name");
            }
            DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
            if(!dacreportengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);
                Map<String,Object>mParameters = new HashMap<>();
                mParameters.put("reportengineid","1");
                mParameters.put("reportpackageid",reportpackageid);
                if (reportidarr != null && reportidarr.length > 0) {
                    // New reports are imported one by one before the bulk update and the
                    // package.xml update. The order means updateReportsFromDirectory also sees the
                    // freshly imported reports.
                    for(int i = 0;i < reportidarr.length;i++) {
                        dacreportengine.importNewReportFromDirectory(importdirectory,category,name,reportidarr[i],mParameters);
                    }
                }
                dacreportengine.updateReportsFromDirectory(importdirectory,category,name,mParameters);
                // package.xml updaten
                action.updateReportpackage(importdirectory, category, name);
                message = "SUCCESS_REPORTPACKAGE_UPDATE";
                success = true;
            } else {
                message = "ERROR_REPORTENGINE_NOTREADY";
                success = false;
            }
        } catch (Exception e) {
            message = "ERROR_REPORTENGINE_NOTREADY";
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess(message);
        } else {
            gdResponse.setError(message);
        }
    }
    
    public void filterHistoryForAccount
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die gefilterten Historyevents zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        gdRequest.log.info("...[running]");
        String startdate = gdRequest.getParameter("ftStartdate");
        String enddate = gdRequest.getParameter("ftEnddate");
        String historycategorylevel1 = gdRequest.getParameter("ftHistoryCategoryLevel1");
        String historycategorylevel2 = gdRequest.getParameter("ftHistoryCategoryLevel2");
        String historycategorylevel3 = gdRequest.getParameter("ftHistoryCategoryLevel3");
        String name = gdRequest.getParameter("ftSearchstring");
        String view = gdRequest.getParameter("ftView");
        String systemid = gdRequest.getParameter("ftSystemid");
        
        if (name != null) {
            name = name.toLowerCase();
        }
        String eventtype = gdRequest.getParameter("ftEventtype");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        int pagesize = 10;
        int page = 1;
        // Blank page and size fall back to page 1 and 10 entries. A value that is not a number
        // throws NumberFormatException out of the method. Example: page=3 with size=20 requests
        // the third page of 20 events.
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        String sortfield = gdRequest.getParameter("sortfield");
        // The sortfield parameter is required, since a null value throws here. Name and
        // description are mapped to their lowercase fields, presumably so sorting ignores case;
        // any other value is passed on unchanged.
        if (sortfield.equalsIgnoreCase("name")) {
            sortfield = "namelow";
        } else if (sortfield.equalsIgnoreCase("description")) {
            sortfield = "descriptionlow";
        }
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");
        gdRequest.log.info("...name: " + name);
        gdRequest.log.info("...systemid: " + systemid);
        gdRequest.log.info("...startdate: " + startdate);
        gdRequest.log.info("...enddate: " + enddate);
        gdRequest.log.info("...historycategorylevel1: " + historycategorylevel1);
        gdRequest.log.info("...historycategorylevel2: " + historycategorylevel2);
        gdRequest.log.info("...historycategorylevel3: " + historycategorylevel3);
        gdRequest.log.info("...eventtype: " + eventtype);
        gdRequest.log.info("...pagesize: " + pagesize);
        gdRequest.log.info("...page: " + page);
        gdRequest.log.info("...sortfield: " + sortfield);
        gdRequest.log.info("...sorttype: " + sorttype);
        gdRequest.log.info("...sortdirection: " + sortdirection);
        
        try {   
            
            // The null manager id and relation type make this the unrestricted variant of the
            // history filter. Only the two collection history event types are included.
            XML xmlHistory = action.getHistoryDataHelper().filterHistoryForAccount(null, null, systemid, startdate, enddate, historycategorylevel1, historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection, customproperties, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"), view);
            gdResponse.appendXML(xmlHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void filterHistoryForAccountResponsible
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die gefilterten Historyevents zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        // The responsible variant limits history to the logged-in person acting as manager, with
        // the relation type taken from the request.
        String managerglobaluniqueid = dacsession.personglobaluniqueid();
        
        String managerrelationtype = gdRequest.getParameter("managerrelationtype");
        String startdate = gdRequest.getParameter("ftStartdate");
        String enddate = gdRequest.getParameter("ftEnddate");
        String historycategorylevel1 = gdRequest.getParameter("ftHistoryCategoryLevel1");
        String historycategorylevel2 = gdRequest.getParameter("ftHistoryCategoryLevel2");
        String historycategorylevel3 = gdRequest.getParameter("ftHistoryCategoryLevel3");
        String name = gdRequest.getParameter("ftSearchstring");
        String view = gdRequest.getParameter("ftView");
        String systemid = gdRequest.getParameter("ftSystemid");
        
        if (name != null) {
            name = name.toLowerCase();
        }
        String eventtype = gdRequest.getParameter("ftEventtype");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        String sortfield = gdRequest.getParameter("sortfield");
        // As in filterHistoryForAccount, sortfield must be present and is mapped the same way.
        // Keep both methods in step when changing the parameters.
        if (sortfield.equalsIgnoreCase("name")) {
            sortfield = "namelow";
        } else if (sortfield.equalsIgnoreCase("description")) {
            sortfield = "descriptionlow";
        }
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");
        gdRequest.log.info("...managerglobaluniqueid: " + managerglobaluniqueid);
        gdRequest.log.info("...managerrelationtype: " + managerrelationtype);
        gdRequest.log.info("...name: " + name);
        gdRequest.log.info("...systemid: " + systemid);
        gdRequest.log.info("...startdate: " + startdate);
        gdRequest.log.info("...enddate: " + enddate);
        gdRequest.log.info("...historycategorylevel1: " + historycategorylevel1);
        gdRequest.log.info("...historycategorylevel2: " + historycategorylevel2);
        gdRequest.log.info("...historycategorylevel3: " + historycategorylevel3);
        gdRequest.log.info("...eventtype: " + eventtype);
        gdRequest.log.info("...pagesize: " + pagesize);
        gdRequest.log.info("...page: " + page);
        gdRequest.log.info("...sortfield: " + sortfield);
        gdRequest.log.info("...sorttype: " + sorttype);
        gdRequest.log.info("...sortdirection: " + sortdirection);
        
        try {   
            XML xmlHistory = action.getHistoryDataHelper().filterHistoryForAccount(managerglobaluniqueid, managerrelationtype, systemid, startdate, enddate, historycategorylevel1, historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection, customproperties, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"),view);
            gdResponse.appendXML(xmlHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when value names exactly one entry directly inside directory, so "a"
     * passes while "../a", "a/b" and "." fail, because the normalized result's parent must equal
     * the base. Example: base /r/reportpackages with value "../x" normalizes to /r/x, whose parent
     * /r differs from the base, so it fails.
     */
    private static boolean isSingleName(String directory, String value) {
        // Null or empty passes the check. With an empty value, resolve returns the base itself,
        // whose parent is not the base, so without this early return an absent parameter would be
        // rejected.
        if (value == null || value.isEmpty()) {
            return true;
        }
        try {
            // The base is normalized too, so a trailing slash or "./" in the configured path
            // cannot make the parent comparison fail for a valid name.
            Path base = Paths.get(directory).toAbsolutePath().normalize();
            Path resolved = base.resolve(value).normalize();
            return base.equals(resolved.getParent());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    
}
