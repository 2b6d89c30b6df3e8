package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACReport;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.OrderBy;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

/**
 * Gadget page whose public methods each handle one request. They read the DAC session stored under
 * "dacsession" and write XML, a stylesheet or a rendered file into the response.
 */
public class command implements GadgetPage
{

    /**
     * Accepts the name only if it has no '/', '\\', NUL or ':'. A style file name built from
     * request values then stays a single file name and cannot point into another directory or
     * drive. For example, "policy_7_export_pdf.xsl" passes and "policy_../x_export_pdf.xsl" is
     * rejected.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0 && name.indexOf(':') < 0;
    }

    /**
     * Runs the policy named by "policyid" for the logged-in person and sends the result as a PDF
     * or CSV attachment. Any exporttype other than "pdf" (ignoring case) is treated as CSV.
     */
    public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String exporttype = gdRequest.getParameter("exporttype");

        // get session parameter for actual user
        String targetobjectid = dacsession.personglobaluniqueid();

        // Declared outside the try so it is in scope for the file name after rendering.
        DACPolicy thispolicy = null;

        try {

            // run the policy
            thispolicy = new DACPolicy(targetobjectid, dacsession, policyid, language);
            // run() must come before any getter below, which reads the computed policy result.
            thispolicy.run();

            XML xmlData = new XML("data");

            // The summary is appended first, so the stylesheet sees it ahead of the export rows
            // under the "data" root.
            xmlData.appendXML( thispolicy.getSummaryXML() );

            ExportDocument.DocumentType documenttype = null;


            if ( exporttype.equalsIgnoreCase("pdf")) {
                // get dynamically created xml data for export of a pdf
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                XML xmlExportData = thispolicy.getExportpdfDataXML();
                xmlData.appendXML( xmlExportData );
            } else {
                // get dynamically created xml data for export of a csv
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                XML xmlExportData = thispolicy.getExportpdfDataXML();
                xmlData.appendXML( xmlExportData );
            }

            ExportDocument exportDocument = null;

            // With a null or "development" qualitylevel, the stylesheet is a file named after
            // policyid and exporttype. With any other value, the XSL text comes from the policy
            // itself.
            if ( qualitylevel != null) {
                if ( !qualitylevel.equalsIgnoreCase("development") ) {
                    // get dynamically created style data for export to pdf or csv
                    String xslExport = "";

                    if ( exporttype.equalsIgnoreCase("pdf")) {
                        xslExport = thispolicy.getExportpdfXSL();
                    } else {
                        xslExport = thispolicy.getExportcsvXSL();
                    }

                    exportDocument = new ExportDocument(language, documenttype, xslExport);
                } else {
                    // Both parts come from the request, so the name must pass isPlainFileName
                    // before use. For example, policyid "7" and exporttype "pdf" give
                    // "policy_7_export_pdf.xsl".
                    String stylefile = "policy_" + policyid + "_export_" + exporttype + ".xsl";
                    if ( !isPlainFileName(stylefile) ) {
                        gdRequest.log.error("getPolicyExportData()...[ERROR]: invalid style file name");
                        gdResponse.setError();
                        // Returns with only the error flag set, so no attachment is sent.
                        return;
                    }
                    exportDocument = new ExportDocument(language, stylefile, documenttype);
                }
            } else {
                // Same file-based stylesheet path as the "development" case, including the file
                // name check.
                String stylefile = "policy_" + policyid + "_export_" + exporttype + ".xsl";
                if ( !isPlainFileName(stylefile) ) {
                    gdRequest.log.error("getPolicyExportData()...[ERROR]: invalid style file name");
                    gdResponse.setError();
                    return;
                }
                exportDocument = new ExportDocument(language, stylefile, documenttype);
            }

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            // Spaces become underscores in the download name. For example, policy name "Q1 Review"
            // with "pdf" gives "policy_Q1_Review.pdf".
            String filename = "policy_" + thispolicy.getName()+ "." + exporttype;
            filename = filename.replace(" ", "_");
            gdRequest.log.debug("getPolicyPrintData()...filename: " + filename);

            gdResponse.setFile(filename, data);

        } catch (DACSessionException e) {

            e.printStackTrace();
        } catch (ExportException e) {

            e.printStackTrace();
        }

    }

    /**
     * Runs the report named by "reportid" with the filter fields from the request and sends the
     * rows as a PDF or CSV attachment. Style selection follows the same rules as
     * getPolicyExportData.
     */
    public void getReportsExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String reportid = gdRequest.getParameter("reportid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String exporttype = gdRequest.getParameter("exporttype");

        //get session parameter for actual user
        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        //get filter parameter
        String name = gdRequest.getParameter("ftName");
        // Name, surname, given name and description are lowercased so they match lowercase stored
        // values. The other filters are passed as sent.
        if ( name != null) { name = name.toLowerCase(); }

        String surname = gdRequest.getParameter("ftSurname");
        if ( surname != null) { surname = surname.toLowerCase(); }

        String givenname = gdRequest.getParameter("ftGivenname");
        if ( givenname != null) { givenname = givenname.toLowerCase(); }

        String status = gdRequest.getParameter("ftStatus");
        String type = gdRequest.getParameter("ftType");
        String systemid = gdRequest.getParameter("ftSystemid");
        String lastused = gdRequest.getParameter("ftLastused");
        String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
        String matching = gdRequest.getParameter("ftMatching");
        String description = gdRequest.getParameter("ftDescription");
        if ( description != null) { description = description.toLowerCase(); }
        String created = gdRequest.getParameter("ftCreated");
        String modified = gdRequest.getParameter("ftModified");
        String permissionmanager = gdRequest.getParameter("ftRightsmanager");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        String usageStr = gdRequest.getParameter("ftUsage");

        QueryParameters queryParameters = new QueryParameters();

        // The "responsible" entry limits the report to objects of the logged-in person. The
        // "filter" entries may be null when a field is not in the request.
        queryParameters.addParameter("globaluniqueid", responsibleglobaluniqueid, "responsible");
        queryParameters.addParameter("surname", surname, "filter");
        queryParameters.addParameter("givenname", givenname, "filter");
        queryParameters.addParameter("status", status, "filter");
        queryParameters.addParameter("name", name, "filter");
        queryParameters.addParameter("type", type, "filter");
        queryParameters.addParameter("systemid", systemid, "filter");
        queryParameters.addParameter("lastused", lastused, "filter");
        queryParameters.addParameter("accountsmanager", accountsmanager, "filter");
        queryParameters.addParameter("matching", matching, "filter");
        queryParameters.addParameter("description", description, "filter");
        queryParameters.addParameter("created", created, "filter");
        queryParameters.addParameter("modified", modified, "filter");
        queryParameters.addParameter("permissionmanager", permissionmanager, "filter");
        queryParameters.addParameter("customproperties", customproperties, "filter");
        queryParameters.addParameter("usage", usageStr, "filter");

        DACReport thisreport = null;

        try {
            // run the report
            thisreport = new DACReport(dacsession, reportid, language);
            thisreport.run();

            XML xmlData = new XML("data");

            ExportDocument.DocumentType documenttype = null;

            if ( exporttype.equalsIgnoreCase("pdf")) {
                // get dynamically created xml data for export of a pdf
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
                xmlData.appendXML( xmlExportData );
            } else {
                // get dynamically created xml data for export of a csv
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
                xmlData.appendXML( xmlExportData );
            }

            ExportDocument exportDocument = null;

            // A null or "development" qualitylevel selects a stylesheet file. Any other value uses
            // the XSL text supplied by the report.
            if ( qualitylevel != null) {
                if ( !qualitylevel.equalsIgnoreCase("development") ) {
                    // get dynamically created style data for export to pdf or csv
                    String xslExport = "";

                    if ( exporttype.equalsIgnoreCase("pdf")) {
                        xslExport = thisreport.getExportpdfXSL();
                    } else {
                        xslExport = thisreport.getExportcsvXSL();
                    }

                    exportDocument = new ExportDocument(language, documenttype, xslExport);
                } else {
                    // The name is built from reportid and exporttype out of the request, so it is
                    // checked before it reaches ExportDocument.
                    String stylefile = "report_" + reportid + "_export_" + exporttype + ".xsl";
                    if ( !isPlainFileName(stylefile) ) {
                        gdRequest.log.error("getReportsExportData()...[ERROR]: invalid style file name");
                        gdResponse.setError();
                        return;
                    }
                    exportDocument = new ExportDocument(language, stylefile, documenttype);
                }
            } else {
                String stylefile = "report_" + reportid + "_export_" + exporttype + ".xsl";
                if ( !isPlainFileName(stylefile) ) {
                    gdRequest.log.error("getReportsExportData()...[ERROR]: invalid style file name");
                    gdResponse.setError();
                    return;
                }
                exportDocument = new ExportDocument(language, stylefile, documenttype);
            }

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            // Spaces in the report name become underscores. For example, "Open Accounts" gives
            // "report_Open_Accounts.csv".
            String filename = "report_" + thisreport.getName()+ "." + exporttype;
            filename = filename.replace(" ", "_");
            gdRequest.log.debug("getReportsExportData()...filename: " + filename);

            gdResponse.setFile(filename, data);

        } catch (DACSessionException e) {

            e.printStackTrace();
        } catch (ExportException e) {

            e.printStackTrace();
        }

    }

    /**
     * Returns the report rows as XML together with the report's print XSL, so the response is
     * styled for printing rather than rendered into a file here.
     */
    public void getReportsPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String reportid = gdRequest.getParameter("reportid");
        gdRequest.getParameter("mode");

        //get session parameter for actual user
        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        //get filter parameter
        String name = gdRequest.getParameter("ftName");
        if ( name != null) { name = name.toLowerCase(); }

        String surname = gdRequest.getParameter("ftSurname");
        if ( surname != null) { surname = surname.toLowerCase(); }

        String givenname = gdRequest.getParameter("ftGivenname");
        if ( givenname != null) { givenname = givenname.toLowerCase(); }

        String status = gdRequest.getParameter("ftStatus");
        String type = gdRequest.getParameter("ftType");
        String systemid = gdRequest.getParameter("ftSystemid");
        String lastused = gdRequest.getParameter("ftLastused");
        String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
        String matching = gdRequest.getParameter("ftMatching");
        String description = gdRequest.getParameter("ftDescription");
        if ( description != null) { description = description.toLowerCase(); }
        String created = gdRequest.getParameter("ftCreated");
        String modified = gdRequest.getParameter("ftModified");
        String permissionmanager = gdRequest.getParameter("ftRightsmanager");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        String usageStr = gdRequest.getParameter("ftUsage");

        QueryParameters queryParameters = new QueryParameters();

        // These are the same query parameters as the report export, so print and export show the
        // same filtered rows.
        queryParameters.addParameter("globaluniqueid", responsibleglobaluniqueid, "responsible");
        queryParameters.addParameter("surname", surname, "filter");
        queryParameters.addParameter("givenname", givenname, "filter");
        queryParameters.addParameter("status", status, "filter");
        queryParameters.addParameter("name", name, "filter");
        queryParameters.addParameter("type", type, "filter");
        queryParameters.addParameter("systemid", systemid, "filter");
        queryParameters.addParameter("lastused", lastused, "filter");
        queryParameters.addParameter("accountsmanager", accountsmanager, "filter");
        queryParameters.addParameter("matching", matching, "filter");
        queryParameters.addParameter("description", description, "filter");
        queryParameters.addParameter("created", created, "filter");
        queryParameters.addParameter("modified", modified, "filter");
        queryParameters.addParameter("permissionmanager", permissionmanager, "filter");
        queryParameters.addParameter("customproperties", customproperties, "filter");
        queryParameters.addParameter("usage", usageStr, "filter");

        DACReport thisreport;

        try {
            // run the report
            thisreport = new DACReport(dacsession, reportid, language);
            thisreport.run();

            XML xmlData = new XML("data");

            // get dynamically created xml data for print
            XML xmlPrintData = thisreport.getExportpdfDataXML(queryParameters);
            xmlData.appendXML( xmlPrintData );

            // get dynamically created style data for print
            String xslPrint = thisreport.getPrintXSL();
            gdRequest.log.debug("...xslPrint: " + xslPrint);

            // append data xml and style to response construction line
            gdResponse.appendXML(xmlData);
            gdResponse.setStylestring(xslPrint);

        } catch (DACSessionException e) {

            e.printStackTrace();
        }

    }

    public void getEveryPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);
        
        gdRequest.log.info("...[running]");

        try {

            gdResponse.appendXML(dacaction.getEveryPersonCount());

        } catch (DACException e) {
            gdRequest.log.error("...[ERROR]: ", e);

            gdResponse.setError();
        }


    }

    /**
     * A DACException is not caught here, unlike getEveryPersonCount.
     */
    public void getEveryAssignedPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("...[running]");

        String managerid = gdRequest.getParameter("managerid");

        gdResponse.appendXML(dacaction.getEveryAssignedPersonCount(managerid));

    }

    /**
     * Returns one page of persons matching the filters. The total node count is computed on page 1
     * and reused for later pages from the session.
     */
    public void filterAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("...[running]");

        // Parameter from Request
        String surname = gdRequest.getParameter("ftSurname");
        String givenname = gdRequest.getParameter("ftGivenname");
        String company = gdRequest.getParameter("ftCompany");
        String department = gdRequest.getParameter("ftDepartment");
        String location = gdRequest.getParameter("ftLocation");
        String usertype = gdRequest.getParameter("ftUserType");
        String status = gdRequest.getParameter("ftStatus");
        String workforceid = gdRequest.getParameter("ftWorkforceid");
        String manager = gdRequest.getParameter("ftResponsible");
        String costcenter = gdRequest.getParameter("ftCostcenter");
        String jobtitle = gdRequest.getParameter("ftJobtitle");
        String leavedate = gdRequest.getParameter("ftLeavedate");
        String validation = gdRequest.getParameter("ftValidation");

        String pagesize = gdRequest.getParameter("size");
        String page = gdRequest.getParameter("page");

        String sortfield = gdRequest.getParameter( "sortfield" );
        // The sort field is mapped to the lowercase properties, so "surname" and "givenname" sort
        // without regard to case.
        if ( sortfield.equalsIgnoreCase( "surname" )) { sortfield = "surnamelow"; }
        else if ( sortfield.equalsIgnoreCase( "givenname" )) { sortfield = "givennamelow"; }

        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        ParameterBox box = new ParameterBox();

        // in case of the first call the nodecount has to be cached first

        if ( page != null && !page.isBlank() && Integer.parseInt(page) > 1 ) {

            gdRequest.log.debug("...request to page "+page+", get cached nodecount from session.");

            // The session key is the response style, which is the same key used when saving at
            // page 1. A count saved for a different style is never found.
            String nodecount = (String) gdSession.getParameterFromSession(gdResponse.getStyle());
            gdRequest.log.debug("...cached nodecount: "+nodecount);
            box.pageAndSort( pagesize, page, nodecount, sortdirection, sortfield, sorttype);
        }
        else {

            gdRequest.log.debug("...request to page "+page+" do not use cached nodecount.");

            box.pageAndSort( pagesize, page, sortdirection, sortfield, sorttype);
        }

        // Call DAC Action to Get a List of all Person

        box.addParameter("Person","surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
        box.addParameter("Person","givennamelow", givenname.toLowerCase(),SearchDetail.STARTS_WITH);
        box.addParameter("Person","companylow", company.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","type", usertype, SearchDetail.EQUAL);
        box.addParameter("Person","status",status, SearchDetail.EQUAL);
        box.addParameter("Person","workforceid",workforceid, SearchDetail.STARTS_WITH);
        box.addParameter("Manager","manager",manager, SearchDetail.CONTAIN);
        box.addParameter("Person","costcenter",costcenter, SearchDetail.CONTAIN);
        box.addParameter("Person","jobtitle",jobtitle, SearchDetail.CONTAIN);
        box.addParameter("Person","leavedate",leavedate, SearchDetail.CONTAIN);
        box.addParameter("Person","validation",validation, SearchDetail.CONTAIN);

        XML xmlPersonCount;

        try {

            xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);

            // Only the exact string "1" stores the count. For example, "01" passes the numeric
            // check above as page 1 but saves nothing here.
            if ( page.equals("1")) {

                // The count is read from //page/count of the result and kept as text, which is the
                // form pageAndSort expects for later pages.
                String nodeCount = xmlPersonCount.findNode("//page/count").getText();

                gdRequest.log.debug("filterAllPersons()...save nodecount "+nodeCount+" to "
                        + "session with id: "+gdResponse.getStyle());

                gdSession.saveParameterInSession(gdResponse.getStyle(),nodeCount);
            }

            gdResponse.appendXML(xmlPersonCount);

        } catch (DACException e) {
            gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);

            gdResponse.setError();
        }

    }

    /**
     * Exports every person matching the filters, with no paging, sorted by surname in ascending
     * order as strings. The output is PDF, CSV, or HTML for any other exporttype.
     */
    public void exportAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("exportAllPersons()...[running]");

        // Parameter from Request

        String exporttype = gdRequest.getParameter("exporttype");
        gdRequest.log.info("exportAllPersons()...exporttype:" + exporttype);

        String orientation = gdRequest.getParameter("orientation");
        gdRequest.log.info("exportAllPersons()...orientation:" + orientation);

        // Request Filter Parameter
        String surname = gdRequest.getParameter("ftSurname");
        String givenname = gdRequest.getParameter("ftGivenname");
        String company = gdRequest.getParameter("ftCompany");
        String department = gdRequest.getParameter("ftDepartment");
        String location = gdRequest.getParameter("ftLocation");
        String usertype = gdRequest.getParameter("ftUserType");
        String status = gdRequest.getParameter("ftStatus");
        String workforceid = gdRequest.getParameter("ftWorkforceid");
        String manager = gdRequest.getParameter("ftResponsible");
        String costcenter = gdRequest.getParameter("ftCostcenter");
        String jobtitle = gdRequest.getParameter("ftJobtitle");
        String leavedate = gdRequest.getParameter("ftLeavedate");
        String validation = gdRequest.getParameter("ftValidation");

        ParameterBox box = new ParameterBox();
        box.setSortBy("surname");
        box.setSortDirection( OrderBy.ASC );
        box.setSortType("string");

        // Call DAC Action to Get a List of all Person

        box.addParameter("Person","surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
        box.addParameter("Person","givennamelow", givenname.toLowerCase(),SearchDetail.STARTS_WITH);
        box.addParameter("Person","companylow", company.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","type", usertype, SearchDetail.EQUAL);
        box.addParameter("Person","status",status, SearchDetail.EQUAL);
        box.addParameter("Person","workforceid",workforceid, SearchDetail.STARTS_WITH);
        box.addParameter("Manager","manager",manager, SearchDetail.CONTAIN);
        box.addParameter("Person","costcenter",costcenter, SearchDetail.CONTAIN);
        box.addParameter("Person","jobtitle",jobtitle, SearchDetail.CONTAIN);
        box.addParameter("Person","leavedate",leavedate, SearchDetail.CONTAIN);
        box.addParameter("Person","validation",validation, SearchDetail.CONTAIN);

        XML xmlPersonCount;

        XML xmlData;

        try {

            xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);

            // Create xmlData

            xmlData = new XML("data");

            xmlData.appendXML(xmlPersonCount);

            ExportDocument.DocumentType documenttype = null;

            String stylefile = "";
            // UTF-8 applies to PDF and HTML. Only CSV switches to Windows-1252.
            String encoding = "UTF-8";

            if ( exporttype.equalsIgnoreCase("pdf")) {

                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;

                // This is reached only for "pdf", and orientation is then dereferenced, so the
                // request must send it. "landscape" (ignoring case) selects the wide layout.
                if ( orientation.equalsIgnoreCase("landscape")) {
                    stylefile = "persons_list_pdf_landscape.xsl";
                } else {
                    stylefile = "persons_list_pdf.xsl";
                }

            } else if ( exporttype.equalsIgnoreCase("csv")) {

                stylefile = "persons_list_csv.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;

                // The CSV is rendered in Windows-1252, and the response sets the same charset
                // below. Both must be changed together.
                encoding = "Windows-1252";

            } else {
                stylefile = "persons_list_html.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
            }

            ExportDocument exportDocument;

            exportDocument = new ExportDocument(gdSession.getLanguage(),
                    stylefile,
                    documenttype);

            // This must be set before render so the bytes are produced in the chosen charset.
            exportDocument.setEncoding(encoding);

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            if ( exporttype.equalsIgnoreCase("pdf")) {

                gdResponse.setType("ATTACHMENT");
                gdResponse.setFile("person_list.pdf", data);

            }
            else if ( exporttype.equalsIgnoreCase("csv")) {

                gdResponse.setEncoding("Windows-1252");
                gdResponse.setType("ATTACHMENT");
                gdResponse.setFile("person_list.csv", data);

            }
            else {

                // HTML is sent as "FILE" rather than "ATTACHMENT", unlike PDF and CSV.
                gdResponse.setType("FILE");
                gdResponse.setFile("person_list.html", data);
            }

        } catch (DACException | ExportException e) {
            // The log text names filterAllPersons although this method is exportAllPersons.
            gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);

            gdResponse.setError();
        }

    }

}
