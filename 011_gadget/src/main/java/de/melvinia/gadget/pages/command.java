/*
 * Serves the page's requests through public handler methods that each take the request, the gadget
 * session and the response. Most handlers read the DACSession stored under "dacsession", wrap it
 * in a DACActionEntraID or DACAction, read request parameters, call one data helper and append the
 * XML it returns to the response. List filters build a ParameterBox of paging, sorting and prefix
 * or equality criteria. The role and license-plan filters cache the hit count of page 1 in the
 * session under the response's style, so later pages reuse it. Export handlers build a "data" XML
 * tree, pick an XSL stylesheet and document type from exporttype and orientation, render it with
 * EntraID.exportengine and return the bytes as a file. Other handlers run policies, read history
 * and dashboard summaries, and manage tenant systems, connectors, collectors and policy packages,
 * several of them checking request values with isPathSegment or isPlainName before they become
 * part of a path.
 */
package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportDocument.DocumentType;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDHistoryDataHelper;
import de.melvinia.plugin.security.Encryption;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request handlers of the EntraID gadget page, among them the export and
 * filter of EntraID users, roles and license plans.
 */
public class command implements GadgetPage {

  /**
   * Does nothing. getDefaultData, checkComponents and getEntraIDConnector all call it, so a step
   * added here runs inside each of those three handlers: last in checkComponents, first in
   * getEntraIDConnector.
   */
  public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {

  }

  /**
   * Delegates to defaultmethod, which is empty, so this handler currently returns the response
   * untouched.
   */
  public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    defaultmethod(gdRequest, gdSession, gdResponse);
  }

  public void checkComponents(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    // The DACSession is expected under the session key "dacsession". Nearly every handler in this
    // class reads it the same way and passes it into the action, connector, engine or policy
    // objects it builds.
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    // DataHelper builds the component list for the session language. It is appended before
    // defaultmethod runs, so anything defaultmethod appended would follow it in the response.
    XML xmlComponents  = DataHelper.getComponents(dacsession, gdSession.getLanguage());
    gdResponse.appendXML(xmlComponents);
    this.defaultmethod(gdRequest, gdSession, gdResponse);
  }

  /**
   * Renders every user that matches the ft* filter parameters into one downloadable list. Only the
   * filters come from the request: page and sort are fixed, with page 1 and room for 999999 rows,
   * sorted by namelow as a string in ascending order. The exporttype parameter then chooses a PDF
   * (portrait or landscape), a CSV or an HTML rendering, and the bytes go back through
   * gdResponse.setFile.
   */
  public void exportAllUsers(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {

    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACActionEntraID dacaction = new DACActionEntraID(dacsession);

    gdRequest.log.info("...[running]");

    String exporttype = gdRequest.getParameter("exporttype");
    gdRequest.log.info("...exporttype:" + exporttype);

    String orientation = gdRequest.getParameter("orientation");
    gdRequest.log.info("...orientation:" + orientation);

		String userid = gdRequest.getParameter("ftUserid");
		String username = gdRequest.getParameter("ftUsername");
    String surname = gdRequest.getParameter("ftSurname");
    String givenname = gdRequest.getParameter("ftGivenname");
		String matching = gdRequest.getParameter("ftMatching");
    String usertype = gdRequest.getParameter("ftUsertype");
    String directorysync = gdRequest.getParameter("ftDirectorysync");
    String lastlogin = gdRequest.getParameter("ftLastlogin");
    String status = gdRequest.getParameter("ftStatus");

		String systemid = null;
		// A missing ftSystemid and an empty one both end up as null here, so the helper sees a
		// single value for "no tenant chosen". The other filters are passed on as read, including
		// null for absent parameters.
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");

    gdRequest.log.info("###");
    gdRequest.log.info("...userid: "+userid);
    gdRequest.log.info("...username: "+username);
    gdRequest.log.info("...surname: "+surname);
    gdRequest.log.info("...givenname: "+givenname);
    gdRequest.log.info("...status: "+status);
    gdRequest.log.info("...matching: "+matching);
    gdRequest.log.info("...usertype: "+usertype);
    gdRequest.log.info("...directorysync: "+directorysync);
    gdRequest.log.info("...lastlogin: "+lastlogin);
		gdRequest.log.info("...systemid: "+systemid);
    gdRequest.log.info("###");

    try
    {
      // Arguments in order: userid, username, surname, givenname, matching, usertype,
      // directorysync, lastlogin, status, systemid, page size, page, sort field, sort type, sort
      // direction. The name filters are passed as sent, while filterAllUsers lowercases username,
      // surname and givenname before the same call.
      XML xmlfilterAllUsers = dacaction.getEntraIDUserDataHelper().filterAllUsers(userid, username, surname, givenname, matching, usertype, directorysync, lastlogin, status, systemid, 999999, 1, "namelow", "string", "asc");
      // The stylesheet receives the filter result as the child of a new "data" root, the same
      // wrapping every export handler here uses.
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterAllUsers);

      // These defaults serve the HTML branch. All three branches below overwrite documenttype and
      // stylefile, while encoding stays UTF-8 unless CSV is chosen.
      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

			// Matching ignores case, so "PDF" and "pdf" behave alike. Example: exporttype "pdf"
			// with orientation "Landscape" selects entraid_users_list_pdf_landscape.xsl, and any
			// other orientation selects the portrait sheet. orientation is only read in this
			// branch.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        documenttype = DocumentType.DOCUMENTFORMAT_PDF;
				if(orientation.equalsIgnoreCase("landscape")){
					stylefile = "entraid_users_list_pdf_landscape.xsl";
				}
				else{
        	stylefile = "entraid_users_list_pdf.xsl";
				}

      }
      else
      if(exporttype.equalsIgnoreCase("csv"))
      {
        // CSV is the only format rendered in Windows-1252. The same charset is set on the response
        // further down so that the declared encoding and the real one agree.
        stylefile = "entraid_users_list_csv.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_CSV;
        encoding = "Windows-1252";
      }
      else
      {
        // Any exporttype other than pdf or csv, for example "html" or "xls", lands here and
        // produces HTML.
        stylefile = "entraid_users_list_html.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_HTML;
      }

      // The ExportDocument gets the session language, the stylesheet name and the document type.
      // Its encoding is set before render is called, so the chosen charset is in place when the
      // bytes are produced.
      ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      exportDocument.setEncoding(encoding);
      // exportengine is a static field of EntraID. render returns the finished document as a byte
      // array or throws ExportException, which the catch below handles.
      byte[] data = EntraID.exportengine.render(exportDocument, xmlData);

			// This second exporttype test has to stay in step with the first one. PDF and CSV are
			// sent as ATTACHMENT and HTML as FILE, each under its fixed file name. A format added
			// above needs its own branch here too, or it gets the HTML response.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_users_list.pdf", data);
      }
      else
      if(exporttype.equalsIgnoreCase("csv"))
      {
        gdResponse.setEncoding("Windows-1252");
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_users_list.csv", data);
      }
      else
      {
        gdResponse.setType("FILE");
        gdResponse.setFile("entraid_users_list.html", data);
      }
    }
    catch(DACException | ExportException e)
    {
      // Failures from the data lookup and from rendering both end here. The error is logged with
      // its stack trace, the response is flagged, and no file is set.
      gdRequest.log.error("...[ERROR]: ",e);
      gdResponse.setError();
    }
  }

  /**
   * Exports the roles that match the role name, description and tenant filters. Unlike the user
   * and group exports it honours page, size and the sort parameters from the request, so a request
   * without page or size exports only the first 10 rows. The query is passed to the helper as a
   * ParameterBox rather than as a long argument list.
   */
  public void exportAllRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACActionEntraID dacaction = new DACActionEntraID(dacsession);

    gdRequest.log.info("...[running]");

    String exporttype = gdRequest.getParameter("exporttype");
    gdRequest.log.info("...exporttype:" + exporttype);

    String orientation = gdRequest.getParameter("orientation");
    gdRequest.log.info("...orientation:" + orientation);

		// ftDomain is read into tenants and logged. The tenant restriction itself comes from
		// ftSystemid.
		String tenants = gdRequest.getParameter("ftDomain");
		String name = gdRequest.getParameter("ftRolename");
		String description = gdRequest.getParameter("ftRoledescription");
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// page and size keep their defaults of 1 and 10 when absent or empty. A non-numeric value
		// makes Integer.parseInt throw NumberFormatException before the try block, so it does not
		// become a response error here.
		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");

		// Client sort names are mapped to the lowercase property names used in the box: "name" or
		// "Name" becomes namelow, "description" becomes descriptionlow, and any other value such
		// as "id" passes through. sortfield must be present, because equalsIgnoreCase is called on
		// it.
		String sortfield = gdRequest.getParameter("sortfield");
		if(sortfield.equalsIgnoreCase("name"))
    {
      sortfield = "namelow";
    }
    else if(sortfield.equalsIgnoreCase("description"))
    {
      sortfield = "descriptionlow";
    }

    String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");

    gdRequest.log.info("###");
    gdRequest.log.info("...tenants: "+tenants);
		gdRequest.log.info("...name: "+name);
    gdRequest.log.info("...description: "+description);
		gdRequest.log.info("...systemid: "+systemid);
		gdRequest.log.info("...pagesize: "+pagesize);
		gdRequest.log.info("...page: "+page);
		gdRequest.log.info("filterAllRoles()...sortfield: "+sortfield);
		gdRequest.log.info("filterAllRoles()...sorttype: "+sorttype);
		gdRequest.log.info("filterAllRoles()...sortdirection: "+sortdirection);
    gdRequest.log.info("###");

    if(sortfield.equals("name"))
		{
			sortfield = "namelow";
		}
		else if(sortfield.equals("description"))
		{
			sortfield = "descriptionlow";
		}

		// pageAndSort here takes size, page, direction, field and type, in that order. Both role
		// criteria match by prefix on the lowercased input, so ftRolename "Glob" finds roles whose
		// namelow starts with "glob". ftRolename and ftRoledescription must be present because
		// toLowerCase is called on them. The tenant criterion compares systemid for equality.
		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		box.addParameter("EntraIDRole", "namelow", name.toLowerCase(), SearchDetail.STARTS_WITH);
    box.addParameter("EntraIDRole", "descriptionlow", description.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

    try
    {
      // The role helper reads all criteria from the box. A DACException here ends in the catch
      // below, as an ExportException from rendering does.
      XML xmlfilterAllEntraIDRoles = dacaction.getEntraIDRoleDataHelper().filterAllEntraIDRoles(box);
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterAllEntraIDRoles);

      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

			gdRequest.log.info("orientation...: "+orientation );

			// Format selection works as in exportAllUsers, with the role stylesheets. orientation
			// is only consulted for PDF.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        documenttype = DocumentType.DOCUMENTFORMAT_PDF;
        if(orientation.equalsIgnoreCase("landscape")){
					gdRequest.log.info("LANDSCAPE!");
          stylefile = "entraid_roles_list_pdf_landscape.xsl";
        }else{
          stylefile = "entraid_roles_list_pdf.xsl";
        }
      }
      else if(exporttype.equalsIgnoreCase("csv"))
      {
        stylefile = "entraid_roles_list_csv.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_CSV;
        encoding = "Windows-1252";
      }
      else
      {
				gdRequest.log.info("HTML detected1");
        stylefile = "entraid_roles_list_html.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_HTML;
      }

      ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      exportDocument.setEncoding(encoding);
      byte[] data = EntraID.exportengine.render(exportDocument, xmlData);


			// The response branches mirror the stylesheet choice above. CSV again sets
			// Windows-1252 on the response to match the rendered bytes.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_roles_list.pdf", data);
      }
      else if(exporttype.equalsIgnoreCase("csv"))
      {
        gdResponse.setEncoding("Windows-1252");
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_roles_list.csv", data);
      }
      else
      {
				gdRequest.log.info("HTML detected2");
        gdResponse.setType("FILE");
        gdResponse.setFile("entraid_roles_list.html", data);
      }


    }
    catch(DACException | ExportException e)
    {
      gdRequest.log.error("exportAllRoles()...[ERROR]: ",e);
      gdResponse.setError();
    }

  }

  /**
   * Returns one page of roles for the list view as XML appended to the response, not as a file.
   * The total hit count is kept in the session: page 1 runs the query without a known count and
   * saves the count the helper reports, and later pages send that cached count back through the
   * six-argument pageAndSort. The client is therefore expected to load page 1 before it pages
   * forward under the same response style.
   */
  public void filterAllRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {

    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		gdRequest.log.info("...[running]");



		String tenants = gdRequest.getParameter("ftDomain");
		String name = gdRequest.getParameter("ftRolename");
		String description = gdRequest.getParameter("ftRoledescription");

		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Same parsing rules as in exportAllRoles: absent or empty values keep page 1 and size 10,
		// and non-numeric values throw before the try.
		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");


		// Maps client sort names to the lowercase role properties, ignoring case: "NAME" becomes
		// namelow and "description" becomes descriptionlow. Other values stay as sent.
		String sortfield = gdRequest.getParameter("sortfield");
		if(sortfield.equalsIgnoreCase("name"))
		{
			sortfield = "namelow";
		}
		else
			if(sortfield.equalsIgnoreCase("description"))
		{
			sortfield = "descriptionlow";
		}

		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");


		gdRequest.log.info("###");

		gdRequest.log.info("...tenants: "+tenants);
		gdRequest.log.info("...name: "+name);
		gdRequest.log.info("...description: "+description);
		gdRequest.log.info("...systemid: "+systemid);
		gdRequest.log.info("...pagesize: "+pagesize);
		gdRequest.log.info("...page: "+page);
		gdRequest.log.info("filterAllRoles()...sortfield: "+sortfield);
		gdRequest.log.info("filterAllRoles()...sorttype: "+sorttype);
		gdRequest.log.info("filterAllRoles()...sortdirection: "+sortdirection);

		gdRequest.log.info("###");

		if(sortfield.equals("name"))
		{
			sortfield = "namelow";
		}
		else
		if(sortfield.equals("description"))
		{
			sortfield = "descriptionlow";
		}

		ParameterBox box = new ParameterBox();

		// For page 2 and up, the count cached by an earlier page-1 request is reused. Example:
		// page 1 of a search saved "57", and a request for page 3 with size 10 passes "57"
		// together with size 10 and page 3. If no page 1 was loaded for this style, the session
		// returns null and null is passed as the count.
		if(page>1)
		{
			gdRequest.log.debug("filterAllRoles()...request to page "+page+", get cached nodecount from session.");
			// The session key is the response's style, so each list view with its own style keeps
			// its own count, and a new page-1 search under the same style overwrites it. The value
			// is stored as a String and cast back.
			String nodecount = (String)gdSession.getParameterFromSession(gdResponse.getStyle());
			gdRequest.log.debug("filterAllRoles()...cached nodecount: "+nodecount);
			box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield , sorttype);
		}
		else
		{
			gdRequest.log.debug("filterAllRoles()...request to page "+page+" do not use cached nodecount.");
			// Page 1 and any page number below it use the five-argument overload, which takes no
			// count.
			box.pageAndSort(pagesize, page, sortdirection, sortfield , sorttype);
		}

		// The criteria are the same as in exportAllRoles: prefix match on the lowercased name and
		// description, and equality on the tenant's systemid. ftRolename and ftRoledescription
		// must be present.
		box.addParameter("EntraIDRole", "namelow", name.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDRole", "descriptionlow", description.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

		try
		{
		  XML xmlfilterAllEntraIDRoles = dacaction.getEntraIDRoleDataHelper().filterAllEntraIDRoles(box);

		  // Only a page-1 request writes the count. Requests for any other page leave the cached
		  // value as it was.
		  if(page==1)
			{
		    // The helper's result must contain a page element with a count child. The text of the
		    // first match of //page/count is what gets cached.
		    String nodeCount = xmlfilterAllEntraIDRoles.findNode("//page/count").getText();
				gdRequest.log.debug("filterAllUsers()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle());
				gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}

		  // The full helper result, including the paging block, is appended for the client.
		  gdResponse.appendXML(xmlfilterAllEntraIDRoles);
		}
		catch(DACException e)
		{
			// Only DACException is handled here. The error is logged and the response flagged, and
			// no partial list is appended.
			gdRequest.log.error("filterAllRoles()...[ERROR]: ",e);
		  gdResponse.setError();
		}
  }

  /**
   * Exports license plans filtered by name, appliesTo, capabilityStatus and tenant. Both the name
   * criterion and the name sort use the property namelow_ followed by the session language, for
   * example namelow_de for language "de". Paging and sorting come from the request as in
   * exportAllRoles, and the file is rendered with the license stylesheets.
   */
  public void exportAllLicenseplans(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		gdRequest.log.info("...[running]");

		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info("...exporttype:" + exporttype);

		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info("...orientation:" + orientation);

		// The filter parameters here are ftLicense, ftAppliesTo and ftCapabilityStatus.
		// filterAllLicenseplans reads ftLicense, ftAppliesto and ftCapacilitystatus, so the two
		// handlers expect differently spelled names for the same two filters.
		String name = gdRequest.getParameter("ftLicense");
		String appliesto = gdRequest.getParameter("ftAppliesTo");
		String capabilitystatus = gdRequest.getParameter("ftCapabilityStatus");


		// The session language is read once here and used for the sort field, the name criterion
		// and the helper call. The ExportDocument below reads it from the session again.
		String language = gdSession.getLanguage();
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Page and size parsing follows exportAllRoles: the defaults are 1 and 10, and a
		// non-numeric value throws NumberFormatException before the try.
		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");


		String sortfield = gdRequest.getParameter("sortfield");
		// Only "name" is mapped, ignoring case: with language "en", "Name" becomes namelow_en.
		// License plans have no description mapping.
		if(sortfield.equalsIgnoreCase("name"))
		{
			sortfield = "namelow_"+language;
		}

		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");


		gdRequest.log.info("###");
		gdRequest.log.info("...name: "+name);
		gdRequest.log.info("...pagesize: "+pagesize);
		gdRequest.log.info("...page: "+page);
		gdRequest.log.info("...systemid: "+systemid);
		gdRequest.log.info("...language: "+language);
		gdRequest.log.info("...appliesto"+appliesto);
		gdRequest.log.info("...capabilitystatus"+capabilitystatus);

		gdRequest.log.info("filterAllLicenseplans()...sortfield: "+sortfield);
		gdRequest.log.info("filterAllLicenseplans()...sorttype: "+sorttype);
		gdRequest.log.info("filterAllLicenseplans()...sortdirection: "+sortdirection);

		gdRequest.log.info("###");

		if(sortfield.equals("name"))
		{
			sortfield = "namelow_"+language;
		}

		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		// The name filter is lowercased and matched by prefix on the language-specific property.
		// appliesTo, capabilityStatus and the tenant's systemid are matched for equality with the
		// raw parameter values. ftLicense must be present, since toLowerCase is called on it.
		box.addParameter("EntraIDLicensePlan", "namelow_"+language, name.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDLicensePlan", "appliesTo", appliesto, SearchDetail.EQUAL);
		box.addParameter("EntraIDLicensePlan", "capabilityStatus", capabilitystatus, SearchDetail.EQUAL);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

    try
    {
      // The helper receives the language as well as the box.
      XML xmlfilterEntraIDLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().filterAllEntraIDLicenseplans(box, language);
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterEntraIDLicenseplans);

      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

			// Format choice works as in the other list exports, with the license stylesheets. Only
			// PDF looks at orientation.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        documenttype = DocumentType.DOCUMENTFORMAT_PDF;
        if(orientation.equalsIgnoreCase("landscape"))
				{
          stylefile = "entraid_licenses_list_pdf_landscape.xsl";
        }else{
          stylefile = "entraid_licenses_list_pdf.xsl";
        }
      }
      else
      if(exporttype.equalsIgnoreCase("csv"))
      {
        stylefile = "entraid_licenses_list_csv.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_CSV;
        encoding = "Windows-1252";
      }
      else
      {
				gdRequest.log.info("HTML detected1");
        stylefile = "entraid_licenses_list_html.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_HTML;
      }

      ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      exportDocument.setEncoding(encoding);
      byte[] data = EntraID.exportengine.render(exportDocument, xmlData);


			// PDF and CSV go out as attachments named entraid_licenses_list.*, and any other type
			// as an HTML FILE. CSV also sets Windows-1252 on the response.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_licenses_list.pdf", data);
      }
      else
      if(exporttype.equalsIgnoreCase("csv"))
      {
        gdResponse.setEncoding("Windows-1252");
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_licenses_list.csv", data);
      }
      else
      {
    		gdRequest.log.info("HTML detected2");
        gdResponse.setType("FILE");
        gdResponse.setFile("entraid_licenses_list.html", data);
      }
    }
    catch(DACException | ExportException e)
    {
      gdRequest.log.error("exportAllLicenseplans()...[ERROR]: ",e);
      gdResponse.setError();
    }

  }


	
	/**
	 * Returns one page of license plans as XML for the list view, using the same cached-count
	 * scheme as filterAllRoles: page 1 saves the count from //page/count under the response style,
	 * and later pages pass it back. The name filter and the name sort use the language-specific
	 * property namelow_<language>.
	 */
	public void filterAllLicenseplans(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		String name = gdRequest.getParameter("ftLicense");
		// appliesTo and capabilityStatus come from ftAppliesto and ftCapacilitystatus, which are
		// spelled differently from the parameters exportAllLicenseplans reads.
		String appliesto = gdRequest.getParameter("ftAppliesto");
		String capacilitystatus = gdRequest.getParameter("ftCapacilitystatus");
		String language = gdSession.getLanguage();
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Check for pagination
		if (gdRequest.getParameter("page") != null && gdRequest.getParameter("page").equals("") != true) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && gdRequest.getParameter("size").equals("") != true) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if (gdRequest.getParameter("ftSystemid") != null && gdRequest.getParameter("ftSystemid").equals("") != true) {
			systemid = gdRequest.getParameter("ftSystemid");
		}
		
		String sortfield = gdRequest.getParameter("sortfield");
		// The mapping ignores case. With language "fr", "NAME" becomes namelow_fr and
		// "Description" becomes descriptionlow; other values pass unchanged.
		if(sortfield.equalsIgnoreCase("name"))
			sortfield = "namelow_" + language;
		else if(sortfield.equalsIgnoreCase("description"))
			sortfield = "descriptionlow";
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		gdRequest.log.info("###");
		gdRequest.log.info("...name: " + name);
		gdRequest.log.info("...appliesto: " + appliesto);
		gdRequest.log.info("...capacilitystatus: " + capacilitystatus);
		gdRequest.log.info("...pagesize: " + pagesize);
		gdRequest.log.info("...page: " + page);
		gdRequest.log.info("...systemid: " + systemid);
		gdRequest.log.info("...language: " + language);
		gdRequest.log.info("filterAllLicenseplans()...sortfield: " + sortfield);
		gdRequest.log.info("filterAllLicenseplans()...sorttype: " + sorttype);
		gdRequest.log.info("filterAllLicenseplans()...sortdirection: " + sortdirection);
		gdRequest.log.info("###");

		// This second mapping runs after the first, so a value already mapped above stays as it
		// is.
		if(sortfield.equals("name"))
			sortfield = "namelow_" + language;	
		else if(sortfield.equals("description"))
			sortfield = "descriptionlow";
		
		// Check for pagination and sorting
		// Page requested with enable sort options
		ParameterBox box = new ParameterBox();
		// Pages above 1 need the count saved by an earlier page-1 request for this style. Without
		// it the session returns null, and null goes into pageAndSort.
		if (page > 1) {
			gdRequest.log.debug("...request to page " + page + ", get cached nodecount from session.");
			String nodecount = (String) gdSession.getParameterFromSession(gdResponse.getStyle());
			gdRequest.log.debug("...cached nodecount: " + nodecount);
			box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield, sorttype);
		}
		// First page requested with enable sort options
		else {	
			gdRequest.log.debug("...request to page " + page + " do not use cached nodecount.");
			box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		}
		
		// Add criterias to pagination box
		box.addParameter("EntraIDLicensePlan", "namelow_" + language, name.toLowerCase(), SearchDetail.STARTS_WITH);
		// appliesTo and capabilityStatus are equality criteria on the raw values. Only the name is
		// lowercased and prefix-matched, so ftLicense must be present.
		box.addParameter("EntraIDLicensePlan", "appliesTo", appliesto, SearchDetail.EQUAL);
		box.addParameter("EntraIDLicensePlan", "capabilityStatus", capacilitystatus, SearchDetail.EQUAL);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

		try {
			// The helper also receives the language, which has already shaped the field names in
			// the box.
			XML xmlfilterEntraIDLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().filterAllEntraIDLicenseplans(box, language);

			// Temporarly save nodecount of search results in session
			if (page == 1) {
				// This reads the same //page/count path as filterAllRoles. The value is written
				// under the response-style key that the page-above-1 branch reads back.
				String nodeCount = xmlfilterEntraIDLicenseplans.findNode("//page/count").getText();
				gdRequest.log.debug("filterAllLicenseplans()...save nodecount " + nodeCount
						+ " to session with id: " + gdResponse.getStyle());
				gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}

			// The whole helper result is appended. On DACException nothing is appended and the
			// response is flagged.
			gdResponse.appendXML(xmlfilterEntraIDLicenseplans);
		} catch (DACException e) {
			gdRequest.log.error("filterAllLicenseplans()...[ERROR]: ", e);
			gdResponse.setError();
		}
	}

	/**
	 * Exports, as one file, all groups that match the category, id, name, description, membership
	 * type, directory-sync, mail-enabled and tenant filters. Like exportAllUsers it ignores paging
	 * from the request and asks the helper for page 1 with up to 99999 rows, sorted by namelow in
	 * ascending order. Group name and description are lowercased before the helper call; the other
	 * filters go through as sent.
	 */
	public void exportAllGroups(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info("...exporttype:" + exporttype);
		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info("...orientation:" + orientation);
		
		String category = gdRequest.getParameter("ftCategory");
		String groupid = gdRequest.getParameter("ftGroupid");
		String groupname = gdRequest.getParameter("ftGroupname");
		String description = gdRequest.getParameter("ftDescription");
		String membershiptype = gdRequest.getParameter("ftMembershiptype");
		// The directory-sync filter arrives as ftDirectorySync and is passed on as isconnected.
		String isconnected = gdRequest.getParameter("ftDirectorySync");
		String mailenabled = gdRequest.getParameter("ftMailenabled");
		
		gdRequest.log.info("#############################");
		gdRequest.log.info("...groupname:" + groupname);
		// groupname must be present, because toLowerCase is already called on it in this log line,
		// before the try.
		gdRequest.log.info("...namelow:" + groupname.toLowerCase());
		gdRequest.log.info("...description:" + description);
		gdRequest.log.info("...directorysync:" + isconnected);
		gdRequest.log.info("...category:" + category);
		gdRequest.log.info("...mailenabled:" + mailenabled);
		gdRequest.log.info("...membershiptype:" + membershiptype);
		gdRequest.log.info("#############################");
		
		// Optional tenant filter
		String systemid = null;
		// A missing ftSystemid and an empty one both become null before the helper call.
		if (gdRequest.getParameter("ftSystemid") != null && gdRequest.getParameter("ftSystemid").equals("") != true) {
			systemid = gdRequest.getParameter("ftSystemid");
		}
		
		try {		
			// Argument order: groupid, lowercased name, lowercased description, isconnected,
			// category, membershiptype, mailenabled, systemid, page size, page, sort field, sort
			// type, sort direction. The page size here is 99999, while exportAllUsers uses 999999.
			XML xmlfilterAllEntraIDGroups = dacaction.getEntraIDGroupDataHelper().filterAllEntraIDGroups(groupid, groupname.toLowerCase(), description.toLowerCase(), isconnected, category, membershiptype, mailenabled, systemid, 99999, 1, "namelow", "string", "asc");

			// Build XML to create document
			XML xmlData = new XML("data");
			xmlData.appendXML(xmlfilterAllEntraIDGroups);

			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";		  // UTF-8 as default for HTML and PDF
	
			// Same format choice as the other list exports, with the group stylesheets.
			// orientation only matters for PDF.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				if(orientation.equalsIgnoreCase("landscape"))
				{
					stylefile = "entraid_groups_list_pdf_landscape.xsl";
				}
				else
				{
					stylefile = "entraid_groups_list_pdf.xsl";
				}
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_groups_list_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				encoding = "Windows-1252";
			} else {
				gdRequest.log.info("HTML detected1");
				stylefile = "entraid_groups_list_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			}

			ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile,	documenttype);
			exportDocument.setEncoding(encoding);
			
			// PDF and CSV go out as attachments named entraid_groups_list.*, and other types as an
			// HTML FILE. CSV also sets Windows-1252 on the response.
			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			if (exporttype.equalsIgnoreCase("pdf")) {
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("entraid_groups_list.pdf", data);
			} else if (exporttype.equalsIgnoreCase("csv")) {
				gdResponse.setEncoding("Windows-1252");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("entraid_groups_list.csv", data);
			} else {
				gdRequest.log.info("HTML detected2");
				gdResponse.setType("FILE");
				gdResponse.setFile("entraid_groups_list.html", data);
			}
		} catch (DACException | ExportException e) {
			gdRequest.log.error("exportAllGroups()...[ERROR]: ", e);
			gdResponse.setError();
		}
	}
	

	/**
	 * Returns one page of users for the list view as XML. It passes the request's page, size and
	 * sort values straight to the helper and, unlike filterAllRoles and filterAllLicenseplans,
	 * caches no count in the session. username, surname and givenname are lowercased before the
	 * call; the other filters go through as sent.
	 */
	public void filterAllUsers(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		String userid = gdRequest.getParameter("ftUserid");
		String username = gdRequest.getParameter("ftUsername");
		String surname = gdRequest.getParameter("ftSurname");
		String givenname = gdRequest.getParameter("ftGivenname");
		String matching = gdRequest.getParameter("ftMatching");
		String usertype = gdRequest.getParameter("ftUsertype");
		String directorysync = gdRequest.getParameter("ftDirectorysync");
		String lastlogin = gdRequest.getParameter("ftLastlogin");
		String status = gdRequest.getParameter("ftStatus");

		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Check for pagination
		if (gdRequest.getParameter("page") != null && gdRequest.getParameter("page").equals("") != true) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && gdRequest.getParameter("size").equals("") != true) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if (gdRequest.getParameter("ftSystemid") != null && gdRequest.getParameter("ftSystemid").equals("") != true) {
			systemid = gdRequest.getParameter("ftSystemid");
		}
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");

		gdRequest.log.info("###");
		gdRequest.log.info("...userid: " + userid);
		gdRequest.log.info("...username: " + username);
		gdRequest.log.info("...surname: " + surname);
		gdRequest.log.info("...givenname: " + givenname);
		gdRequest.log.info("...status: " + status);
		gdRequest.log.info("...matching: " + matching);
		gdRequest.log.info("...usertype: " + usertype);
		gdRequest.log.info("...directorysync: " + directorysync);
		gdRequest.log.info("...lastlogin: " + lastlogin);
		gdRequest.log.info("...pagesize: " + pagesize);
		gdRequest.log.info("...page: " + page);
		gdRequest.log.info("...systemid: " + systemid);
		gdRequest.log.info("filterAllUsers()...sortfield: " + sortfield);
		gdRequest.log.info("filterAllUsers()...sorttype: " + sorttype);
		gdRequest.log.info("filterAllUsers()...sortdirection: " + sortdirection);
		gdRequest.log.info("###");

		// Sort names are mapped to lowercase properties with a case-sensitive equals: "surname"
		// becomes surnamelow, but "Surname" stays as sent. name, surname, givenname and
		// identityissuer are the only mapped names, and sortfield must be present.
		if(sortfield.equals("name"))
			sortfield = "namelow";	
		else if(sortfield.equals("surname"))
			sortfield = "surnamelow";	
		else if(sortfield.equals("givenname"))
			sortfield = "givennamelow";	
		else if(sortfield.equals("identityissuer"))
			sortfield = "identityissuerlow";	
		
		try {

			// ftUsername, ftSurname and ftGivenname must be present because of toLowerCase. The
			// sort values go in as field, type, direction, the same order exportAllUsers uses with
			// its fixed values.
			XML xmlfilterAllUsers = dacaction.getEntraIDUserDataHelper().filterAllUsers(userid, username.toLowerCase(), surname.toLowerCase(),
					givenname.toLowerCase(), matching, usertype, directorysync, lastlogin, status, systemid, pagesize,
					page, sortfield, sorttype, sortdirection);

			gdResponse.appendXML(xmlfilterAllUsers);
		} catch (DACException e) {
			e.printStackTrace();
		}

	}
	


	/**
	 * Returns one page of groups as XML for the list view. Page, size and sort come from the
	 * request, and no count is cached. Name and description are lowercased for the helper.
	 */
	public void filterAllGroups(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("filterAllGroups()...[running]");
		
		String category = gdRequest.getParameter("ftCategory");
		String groupid = gdRequest.getParameter("ftGroupid");
		String groupname = gdRequest.getParameter("ftGroupname");
		String description = gdRequest.getParameter("ftDescription");
		String membershiptype = gdRequest.getParameter("ftMembershiptype");
		String isconnected = gdRequest.getParameter("ftDirectorySync");
		String mailenabled = gdRequest.getParameter("ftMailenabled");
		
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Check for pagination
		if (gdRequest.getParameter("page") != null && gdRequest.getParameter("page").equals("") != true) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && gdRequest.getParameter("size").equals("") != true) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if (gdRequest.getParameter("ftSystemid") != null && gdRequest.getParameter("ftSystemid").equals("") != true) {
			systemid = gdRequest.getParameter("ftSystemid");
		}
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// "name" is mapped to namelow and "description" to descriptionlow with a case-sensitive
		// match. Any other value, including "Name", is passed as sent.
		if(sortfield.equals("name"))
			sortfield = "namelow";	
		else if(sortfield.equals("description"))
			sortfield = "descriptionlow";	

		gdRequest.log.info("###");
		gdRequest.log.info("...groupid: " + groupid);
		gdRequest.log.info("...groupname: " + groupname);
		gdRequest.log.info("...description: " + description);
		gdRequest.log.info("...isconnected: " + isconnected);
		gdRequest.log.info("...category: " + category);
		gdRequest.log.info("...membershiptype: " + membershiptype);
		gdRequest.log.info("...mailenabled: " + mailenabled);
		gdRequest.log.info("...systemid: " + systemid);
		gdRequest.log.info("###");

		try {
			// ftGroupname and ftDescription must be present because of toLowerCase. The argument
			// order matches exportAllGroups, with the request's paging and sort in place of the
			// fixed values.
			XML xmlfilterAllGroups = dacaction.getEntraIDGroupDataHelper().filterAllEntraIDGroups(groupid, groupname.toLowerCase(), description.toLowerCase(), isconnected, category,
					membershiptype, mailenabled, systemid, pagesize, page, sortfield, sorttype, sortdirection);
			
			gdResponse.appendXML(xmlfilterAllGroups);
		} catch (DACException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Fills the admin quick filters: four counts for the tenant in the systemid parameter, then
	 * the list of all tenants. Unlike the list filters, this handler reads the tenant from a
	 * parameter named systemid, not ftSystemid.
	 */
	public void getAdminQuickfilterCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getAdminQuickfilterCounts()...[running]");
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("getAdminQuickfilterCounts()...[systemid]" + systemid);
		
		// Retrieve counts for users, groups, roles and licenseplans
		Long countUsers = dacaction.getEntraIDUserDataHelper().count(systemid);
		// Each count is appended as a text node, in the order users, groups, roles, license plans.
		// Long.toString gives plain digits, for example "1250".
		gdResponse.appendNode("countusers", countUsers.toString());
		Long countGroups = dacaction.getEntraIDGroupDataHelper().count(systemid);
		gdResponse.appendNode("countgroups", countGroups.toString());
		Long countRoles = dacaction.getEntraIDRoleDataHelper().count(systemid);
		gdResponse.appendNode("countroles", countRoles.toString());
		Long countLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().count(systemid);
		gdResponse.appendNode("countlicenseplans", countLicenseplans.toString());

		// Also add all tenants
		XML xmlAllEntraIDTenants = dacaction.getDACSystemDataHelper().search("EntraIDTenant", "");
		// The tenant list is the same search on the EntraIDTenant label that getAllEntraIDTenants
		// returns.
		gdResponse.appendXML(xmlAllEntraIDTenants);
	}
	
	
	/**
	 * Lists all tenant systems. A plain DACAction is enough here, because only its system data
	 * helper is used.
	 */
	public void getAllEntraIDTenants(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		gdRequest.log.info("...[running]");
		
		XML xmlAllEntraIDTenants = dacaction.getDACSystemDataHelper().search("EntraIDTenant", "");
		gdResponse.appendXML(xmlAllEntraIDTenants);
		
	}
	

	/**
	 * Appends the details of the user given by uniqueid.
	 */
	public void getUserDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.debug("gdResponse" + gdResponse);
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
	
		gdRequest.log.info("...[running]");
		gdRequest.log.info("...uniqueid: " + gdRequest.getParameter("uniqueid"));
	
		String uniqueid = gdRequest.getParameter("uniqueid");
		XML xmlUserDetails = dacaction.getEntraIDUserDataHelper().getDetails(uniqueid);
		gdResponse.appendXML(xmlUserDetails);

	}
	
	
	/**
	 * Exports one user's details with memberships as PDF, CSV or HTML. It collects the user's
	 * details, the groups the user belongs to, the groups the user manages, the role memberships
	 * and the license memberships. Each license membership is given the service plans the user has
	 * under it. orientation is read and logged but does not affect the stylesheet choice.
	 */
	@SuppressWarnings("unused")
	public void exportUserDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");

		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info("...exporttype:" + exporttype);
		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info("...orientation:" + orientation);

		
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String systemtype = gdRequest.getParameter("systemtype");
		
		gdRequest.log.info("########################");
		gdRequest.log.info("systemtype...:" + systemtype);
		gdRequest.log.info("########################");
				
		try {
			// The lookups run in a fixed order and each result is kept separately. They are
			// combined into the data tree only after the service plans have been attached.
			XML xmlUserDetails = dacaction.getEntraIDUserDataHelper().getDetails(uniqueid);

			dacsession.getRelatedIntegrationpackagesBySystemtype(gdSession.getLanguage(), systemtype);
			
			// Check for all user memberships
			XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembershipForUser(uniqueid);

			XML xmlEntraIDGroupManager = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagersForUser(uniqueid);
			
			XML xmlEntraIDRoleMemberships = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembershipForUser(uniqueid);

			// License memberships are read in the session language, and each membership element is
			// then given its service plans.
			XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper()
					.getEntraIDLicenseplanMembershipForUser(uniqueid, gdSession.getLanguage());

			// Attach the service plans of each license membership
			xmlEntraIDLicenseMemberships.getElementStream().forEach(element -> {
				// Each membership must carry a licenseuniqueid child. Its text, together with the
				// user's uniqueid, selects the service plans appended under that element.
				XML test = new XML(element);
				String licenseuniqueid = test.findNode("licenseuniqueid").getText();
				XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForUserByLicense(uniqueid, licenseuniqueid, gdSession.getLanguage());
				test.appendXML(xmlServiceplans);
			});
			
			
			// The data root holds the user details first, then four wrappers in this order:
			// groupmemberships, groupmanager, rolememberships, licensememberships. These element
			// names are what the chosen stylesheet receives.
			XML xmlData = new XML("data");
			xmlData.appendXML(xmlUserDetails);

			XML xmlGroupMemberships = new XML("groupmemberships");
			xmlGroupMemberships.appendXML(xmlEntraIDGroupMemberships);
			xmlData.appendXML(xmlGroupMemberships);

			XML xmlGroupManager = new XML("groupmanager");
			xmlGroupManager.appendXML(xmlEntraIDGroupManager);
			xmlData.appendXML(xmlGroupManager);

			XML xmlRoleMembership = new XML("rolememberships");
			xmlRoleMembership.appendXML(xmlEntraIDRoleMemberships);
			xmlData.appendXML(xmlRoleMembership);
	
			XML xmlLicenseMembership = new XML("licensememberships");
			xmlLicenseMembership.appendXML(xmlEntraIDLicenseMemberships);
			xmlData.appendXML(xmlLicenseMembership);
	
	
			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";		  // UTF-8 as default for HTML and PDF

			// PDF uses the portrait details sheet whatever the orientation, CSV switches to
			// Windows-1252, and any other exporttype gives HTML.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				stylefile = "entraid_users_details_pdf.xsl";
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_users_details_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				encoding = "Windows-1252";
			} else {
				stylefile = "entraid_users_details_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			}

			ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
			exportDocument.setEncoding(encoding);
			
			gdRequest.log.info("########################");
			gdRequest.log.info("" + xmlData);
			gdRequest.log.info("########################");

            // The response branches below match the stylesheet choice: PDF and CSV are sent as
            // ATTACHMENT named entraid_users_details.*, and HTML as FILE.
            byte[] data = EntraID.exportengine.render(exportDocument, xmlData);

			if (exporttype.equalsIgnoreCase("pdf")) {
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("entraid_users_details.pdf", data);
			} else if (exporttype.equalsIgnoreCase("csv")) {
				gdResponse.setEncoding("Windows-1252");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("entraid_users_details.csv", data);
			} else {
				gdResponse.setType("FILE");
				gdResponse.setFile("entraid_users_details.html", data);
			}
			return;

		} catch (ExportException | DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ", e);
			gdResponse.setError();
			return;
		}

	}


	/**
	 * Appends the details of one group, looked up by uniqueid within the tenant given by systemid.
	 */
	public void getGroupDetails(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlGroupDetails = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupDetails(uniqueid, systemid);

		response.appendXML(xmlGroupDetails);
	}

	/**
	 * Exports one group with its members, managers and license memberships as PDF, CSV or HTML.
	 * Before the data tree is built, each license membership is given the service plans the group
	 * holds under that license. Only ExportException is caught. orientation is read and logged but
	 * does not change the stylesheet.
	 */
	public void exportGroupDetails(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String exporttype = request.getParameter("exporttype");
		request.log.info("...exporttype:" + exporttype);

		String orientation = request.getParameter("orientation");
		request.log.info("...orientation:" + orientation);

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		try {
			XML xmlEntraIDGroupDetails = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupDetails(uniqueid, systemid);
			XML xmlEntraIDGroupMembers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembers(uniqueid, systemid);
			XML xmlEntraIDGroupManagers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagers(uniqueid, systemid);
			// The group's license memberships are read in the session language.
			XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());

			// attach the service plans to each licence membership
			xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

				// Each element needs a licenseuniqueid child. Its text and the group's uniqueid
				// select the service plans appended to it.
				XML test = new XML(p);

				String licenseuniqueid = test.findNode("licenseuniqueid").getText();

				XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForGroupByLicense(uniqueid, licenseuniqueid, session.getLanguage());
				test.appendXML(xmlServiceplans);

			});

			// The data root holds the group details, then the groupmembers, groupmanagers and
			// licensememberships wrappers, in that order.
			XML xmlData = new XML("data");
			xmlData.appendXML(xmlEntraIDGroupDetails);

			XML xmlGroupMembers = new XML("groupmembers");
			xmlGroupMembers.appendXML(xmlEntraIDGroupMembers);
			xmlData.appendXML(xmlGroupMembers);

			XML xmlGroupManagers = new XML("groupmanagers");
			xmlGroupManagers.appendXML(xmlEntraIDGroupManagers);
			xmlData.appendXML(xmlGroupManagers);

			XML xmlLicenseMembership = new XML("licensememberships");
			xmlLicenseMembership.appendXML(xmlEntraIDLicenseMemberships);

			xmlData.appendXML(xmlLicenseMembership);

			request.log.info("########################");
			request.log.info(xmlData + "");
			request.log.info("########################");
			// Choose the export format and the stylesheet.

			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";
			// Format choice: PDF uses the portrait group-details sheet, CSV uses Windows-1252, and
			// any other value gives HTML.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				stylefile = "entraid_groups_details_pdf.xsl";
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_groups_details_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				encoding = "Windows-1252";

			} else {

				request.log.info("HTML detected1");

				stylefile = "entraid_groups_details_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;

			}

			ExportDocument exportDocument = new ExportDocument(session.getLanguage(), stylefile, documenttype);

			exportDocument.setEncoding(encoding);

			// PDF and CSV are sent as ATTACHMENT named entraid_groups_details.*, and other types
			// as an HTML FILE.
			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			if (exporttype.equalsIgnoreCase("pdf")) {
				response.setType("ATTACHMENT");
				response.setFile("entraid_groups_details.pdf", data);
			} else if (exporttype.equalsIgnoreCase("csv")) {
				response.setEncoding("Windows-1252");
				response.setType("ATTACHMENT");
				response.setFile("entraid_groups_details.csv", data);
			} else {
				request.log.info("HTML detected");
				response.setType("FILE");
				response.setFile("entraid_groups_details.html", data);
			}

		} catch (ExportException e) {
			request.log.error("...[ERROR]: ", e);
			response.setError();
		}


	}

	/**
	 * Appends the top-level groups of the tenant in systemid for the group tree.
	 */
	public void getRootGroupsForTree(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String systemid = request.getParameter("systemid");

		XML xmlRootEntraIDGroupsForTree = dacaction.getEntraIDGroupDataHelper().getRootEntraIDGroupsForTree(systemid);

		response.appendXML(xmlRootEntraIDGroupsForTree);
	}

	/**
	 * Appends what the group helper's getGroupOwnGroup returns for uniqueid. A DACException from
	 * it propagates to the caller, as the signature declares.
	 */
	public void getGroupOwnGroup(GadgetRequest request, GadgetSession session, GadgetResponse response) throws DACException {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlGroupOwnGroup = dacaction.getEntraIDGroupDataHelper().getGroupOwnGroup(uniqueid);

		response.appendXML(xmlGroupOwnGroup);
	}

	/**
	 * Appends the members of the group uniqueid within the tenant systemid.
	 */
	public void getGroupMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDGroupMembers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembers(uniqueid, systemid);

		response.appendXML(xmlEntraIDGroupMembers);
	}

	/**
	 * Appends the managers of the group uniqueid within the tenant systemid.
	 */
	public void getGroupManagers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDGroupManagers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagers(uniqueid, systemid);
		response.appendXML(xmlEntraIDGroupManagers);
	}

	/**
	 * Appends the groups the user in uniqueid is a member of. No tenant parameter is passed.
	 */
	public void getGroupMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembershipForUser(uniqueid);
		response.appendXML(xmlEntraIDGroupMemberships);
	}

	/**
	 * Appends the groups the user in uniqueid manages, using the same helper call as
	 * exportUserDetails.
	 */
	public void getGroupManagersForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagersForUser(uniqueid);
		response.appendXML(xmlEntraIDGroupMemberships);
	}

	/**
	 * Appends the details of the role in uniqueid.
	 */
	public void getRoleDetails(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		request.log.debug("gdResponse" + response);

		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		request.log.info("...uniqueid: " + request.getParameter("uniqueid"));
		String uniqueid = request.getParameter("uniqueid");

		XML xmlRoleDetails = dacaction.getEntraIDRoleDataHelper().getDetails(uniqueid);
		response.appendXML(xmlRoleDetails);
	}

	/**
	 * Exports one role with its members as PDF, CSV or HTML. The data root holds the role details,
	 * followed by a rolemembers wrapper. Only ExportException is caught, and orientation is logged
	 * without affecting the stylesheet. The file names use the singular entraid_role_details.*,
	 * while the stylesheets are named entraid_roles_details_*.
	 */
	public void exportRoleDetails(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String exporttype = request.getParameter("exporttype");
		request.log.info("...exporttype:" + exporttype);

		String orientation = request.getParameter("orientation");
		request.log.info("...orientation:" + orientation);

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		try {
			XML xmlRoleDetails = dacaction.getEntraIDRoleDataHelper().getDetails(uniqueid);
			XML xmlEntraIDRoleMembers = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembers(uniqueid, systemid);

			XML xmlData = new XML("data");
			xmlData.appendXML(xmlRoleDetails);

			XML xmlRoleMembers = new XML("rolemembers");
			xmlRoleMembers.appendXML(xmlEntraIDRoleMembers);
			xmlData.appendXML(xmlRoleMembers);

			request.log.info("#######################");
			request.log.info(xmlData + "");
			request.log.info("#######################");
			// Choose the export format and the stylesheet.

			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";
			// Same three-way choice as the other detail exports. CSV is the only branch that
			// changes the encoding.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				stylefile = "entraid_roles_details_pdf.xsl";
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_roles_details_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				encoding = "Windows-1252";

			} else {

				stylefile = "entraid_roles_details_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;

			}

			ExportDocument exportDocument = new ExportDocument(session.getLanguage(), stylefile, documenttype);

			exportDocument.setEncoding(encoding);

			// PDF and CSV go out as attachments, and anything else as an HTML FILE.
			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			if (exporttype.equalsIgnoreCase("pdf")) {
				response.setType("ATTACHMENT");
				response.setFile("entraid_role_details.pdf", data);
			} else if (exporttype.equalsIgnoreCase("csv")) {
				response.setEncoding("Windows-1252");
				response.setType("ATTACHMENT");
				response.setFile("entraid_role_details.csv", data);
			} else {
				response.setType("FILE");
				response.setFile("entraid_role_details.html", data);
			}

		} catch (ExportException e) {
			request.log.error("...[ERROR]: ", e);
			response.setError();
		}


	}

	/**
	 * Appends the roles held by the user in uniqueid.
	 */
	public void getEntraIDRoleMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDRoleMemberships = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembershipForUser(uniqueid);
		response.appendXML(xmlEntraIDRoleMemberships);

	}

	/**
	 * Appends the members of the role in uniqueid within the tenant systemid.
	 */
	public void getRoleMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDRoleMembers = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembers(uniqueid, systemid);
		response.appendXML(xmlEntraIDRoleMembers);


	}

	/**
	 * Appends the members of the license plan in uniqueid within the tenant systemid.
	 */
	public void getLicenseMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDLicenseplanMembers = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembers(uniqueid, systemid);
		response.appendXML(xmlEntraIDLicenseplanMembers);

	}

	/**
	 * Appends the user's license memberships in the session language, without service plans.
	 * getEntraIDLicenseplanMembershipForUser_Export is the variant that adds them.
	 */
	public void getEntraIDLicenseplanMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForUser(uniqueid, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Appends the service plans a user holds under one license. The user and license ids come from
	 * uniqueiduser and uniqueidlicense, not from uniqueid.
	 */
	public void getEntraIDServicePlansForUserByLicense(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueiduser = request.getParameter("uniqueiduser");

		String uniqueidlicense = request.getParameter("uniqueidlicense");

		request.log.info("...uniqueiduser: " + uniqueiduser);
		request.log.info("...uniqueidlicense: " + uniqueidlicense);

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForUserByLicense(uniqueiduser, uniqueidlicense, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Works like getEntraIDLicenseplanMembershipForUser, but each membership element is given the
	 * user's service plans for its license before the whole list is appended. This is the same
	 * enrichment exportUserDetails performs.
	 */
	public void getEntraIDLicenseplanMembershipForUser_Export(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForUser(uniqueid, session.getLanguage());

		xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

			XML test = new XML(p);
			// Each membership needs a licenseuniqueid child. Its text and the user's uniqueid
			// select the service plans.
			String licenseuniqueid = test.findNode("licenseuniqueid").getText();

			XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForUserByLicense(uniqueid, licenseuniqueid, session.getLanguage());
			test.appendXML(xmlServiceplans);

		});

		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Appends the service plans of the license in uniqueidlicense, in the session language,
	 * independent of any user or group.
	 */
	public void getEntraIDServicePlansForLicense(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueidlicense = request.getParameter("uniqueidlicense");

		request.log.info("...uniqueidlicense: " + uniqueidlicense);

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForLicense(uniqueidlicense, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Appends the tenant level of the group tree for systemid.
	 */
	public void getTenantsForGroupTree(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String systemid = request.getParameter("systemid");

		XML xmlRootGroupsForTree = dacaction.getEntraIDGroupDataHelper().getTenantsForGroupTree(systemid);

		response.appendXML(xmlRootGroupsForTree);
	}

	/**
	 * Appends the group's license memberships in the session language, without service plans.
	 */
	public void getEntraIDLicenseplanMembershipForGroup(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Appends the service plans a group holds under one license. The ids come from uniqueidgroup
	 * and uniqueidlicense.
	 */
	public void getEntraIDServicePlansForGroupByLicense(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueidgroup = request.getParameter("uniqueidgroup");

		String uniqueidlicense = request.getParameter("uniqueidlicense");

		request.log.info("...uniqueidgroup: " + uniqueidgroup);
		request.log.info("...uniqueidlicense: " + uniqueidlicense);

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForGroupByLicense(uniqueidgroup, uniqueidlicense, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * Group counterpart of getEntraIDLicenseplanMembershipForUser_Export: each membership of the
	 * group in uniqueid gets its service plans before the list is appended.
	 */
	public void getEntraIDLicenseplanMembershipForGroup_Export(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());

		xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

			XML test = new XML(p);
			String licenseuniqueid = test.findNode("licenseuniqueid").getText();

			XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForGroupByLicense(uniqueid, licenseuniqueid, session.getLanguage());
			test.appendXML(xmlServiceplans);

		});

		response.appendXML(xmlEntraIDLicenseMemberships);

	}


	/**
	 * Appends the change history of the role in uniqueid for the tenant systemid. ftDays is passed
	 * to the history helper as the raw string, or null when absent, and a DACException propagates
	 * to the caller.
	 */
	public void getHistoryRoleData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    

		gdRequest.log.info("getHistoryRoleData()...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		XML xmlHistoryRoleData = dacHistoryDataHelper.getHistoryRoleData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryRoleData...:" + xmlHistoryRoleData);	
		
		gdResponse.appendXML(xmlHistoryRoleData);
		
	}
	
	
	/**
	 * Works like getHistoryRoleData, narrowed to the object code in ftObjectcode. The helper takes
	 * uniqueid, object code, days and systemid, in that order.
	 */
	public void getHistoryRoleDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();

	    gdRequest.log.info("getHistoryRoleDataByObjectcode()...[running]");

		String uniqueid   = gdRequest.getParameter("uniqueid");
		String systemid   = gdRequest.getParameter("systemid");
		String days       = gdRequest.getParameter("ftDays");
		String objectcode = gdRequest.getParameter("ftObjectcode");
	  
		XML xmlHistoryRoleData = dacHistoryDataHelper.getHistoryRoleDataByObjectcode(uniqueid, objectcode, days, systemid);
		
		gdRequest.log.info("getHistoryRoleDataByObjectcode...:" + xmlHistoryRoleData);	
		
		gdResponse.appendXML(xmlHistoryRoleData);
		
	}	
	
	
	/**
	 * Appends the details of the license plan in uniqueid.
	 */
	public void getLicenseDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		gdRequest.log.debug("gdResponse" + gdResponse);
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACActionEntraID   dacaction          = new DACActionEntraID(dacsession);

	    gdRequest.log.info("...[running]");
	  
		gdRequest.log.info("...uniqueid: "+gdRequest.getParameter("uniqueid"));
		String uniqueid = gdRequest.getParameter("uniqueid");
	  
		XML xmlLicenseDetails = dacaction.getEntraIDLicenseplanDataHelper().getDetails(uniqueid);
		
		gdResponse.appendXML(xmlLicenseDetails);
	}
	
	
	/**
	 * Exports one license plan with its service plans and members as PDF, CSV or HTML. The service
	 * plans come from getEntraIDServicePlansForLicense and are placed under a licensememberships
	 * wrapper; the members go under licenseplanmembers. Unlike the other detail exports, PDF here
	 * chooses between landscape and portrait.
	 */
	public void exportLicenseDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACActionEntraID   dacaction          = new DACActionEntraID(dacsession);

	    gdRequest.log.info("...[running]");
	  
	    String exporttype  = gdRequest.getParameter("exporttype");
	    gdRequest.log.info("...exporttype:"+ exporttype);
	    
	    String orientation = gdRequest.getParameter("orientation");
	    gdRequest.log.info("...orientation:"+ orientation);
	    
	    String uniqueid = gdRequest.getParameter("uniqueid");
	    String systemid = gdRequest.getParameter("systemid");
	    
        gdRequest.log.info("uniqueid..."+": " + uniqueid);
        gdRequest.log.info("systemid..."+": " + systemid);
        
        try 
        {
        	
    		XML xmlLicenseplanDetails = dacaction.getEntraIDLicenseplanDataHelper().getDetails(uniqueid);
    		
            XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForLicense(uniqueid, gdSession.getLanguage());
	    		
            // The members are looked up within the tenant systemid.
            XML xmlEntraIDLicenseplanMembers = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembers(uniqueid, systemid);
            
        	// Build xml for export...
            XML xmlData = new XML("data");
            xmlData.appendXML(xmlLicenseplanDetails);	
            
            XML xmlLicenseMemberships = new XML("licensememberships");
            xmlLicenseMemberships.appendXML(xmlEntraIDLicenseMemberships);
            xmlData.appendXML(xmlLicenseMemberships);
            
            XML xmlLicenseplanMembers = new XML("licenseplanmembers");  
            xmlLicenseplanMembers.appendXML(xmlEntraIDLicenseplanMembers);
            xmlData.appendXML(xmlLicenseplanMembers);
            
            gdRequest.log.info("#########################");
      	    gdRequest.log.info("" + xmlData);
    	    gdRequest.log.info("#########################");
      	    
      	    ExportDocument.DocumentType documenttype = null;
            String stylefile = "";
            String encoding = "UTF-8";
            // PDF picks the landscape or portrait sheet by orientation, CSV switches to
            // Windows-1252, and anything else uses entraid_license_details_html.xsl.
            if ( exporttype.equalsIgnoreCase("pdf") )
            {
            	
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                if ( orientation.equalsIgnoreCase("landscape") )
                {
                	stylefile = "entraid_licenses_details_pdf_landscape.xsl";
                }
                else
                {
                	stylefile = "entraid_licenses_details_pdf.xsl"; 
                }
            	
            } else if ( exporttype.equalsIgnoreCase("csv") ) {
            	
            	stylefile = "entraid_licenses_details_csv.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                encoding = "Windows-1252";
            }
            else
            {
                stylefile = "entraid_license_details_html.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
                
            }
            
            ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(),stylefile,documenttype);
            exportDocument.setEncoding(encoding);
      	    byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
      	    // All three response files are named entraid_license_details.* in the singular, while
      	    // the PDF and CSV stylesheets use the plural licenses.
      	    if ( exporttype.equalsIgnoreCase("pdf") )
            {
      	    	gdResponse.setType("ATTACHMENT");
      	    	gdResponse.setFile("entraid_license_details.pdf",data);
      	    }
      	    else if ( exporttype.equalsIgnoreCase("csv") )
      	    {
        		gdResponse.setEncoding("Windows-1252");
      	    	gdResponse.setType("ATTACHMENT");
      	    	gdResponse.setFile("entraid_license_details.csv",data);
      	    }
      	    else
      	    {
      	    	gdResponse.setType("FILE");
      	    	gdResponse.setFile("entraid_license_details.html",data);
            }
            
        } 
        catch (ExportException e)  // From exportengine.render()
        {
		    gdRequest.log.error("...[ERROR]: ", e);
		    gdResponse.setError();
        }        
        
	}	
	
	
	/**
	 * Appends the policies summary for the fixed arguments "entraid" and "admin".
	 */
	public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACAction          dacaction          = new DACAction(dacsession);

	    gdRequest.log.info("...[running]");
		
		XML xmlPoliciesSummary = dacaction.getPoliciesSummary("entraid","admin"); 
		
		gdResponse.appendXML(xmlPoliciesSummary);
		
	}
	
	
	/**
	 * Appends the policies overview for the same fixed "entraid" and "admin" arguments, narrowed
	 * by the riskfilter parameter and in the session language.
	 */
	public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{

		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACAction          dacaction          = new DACAction(dacsession);

	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String riskfilter = gdRequest.getParameter("riskfilter");
		
		XML xmlPoliciesOverview = dacaction.getPoliciesOverview("entraid","admin",riskfilter,language);
		gdResponse.appendXML(xmlPoliciesOverview);
		
	}
	
	
	/**
	 * Loads the policy in policyid in the session language, runs it and appends its summary. run
	 * is called before getSummaryXML.
	 */
	public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			thispolicy.run();
			
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		gdResponse.appendXML(thispolicy.getSummaryXML());
		
	}
	
	
	/**
	 * Appends the first data level of a policy and, outside development, sets the policy's XSL as
	 * the response style. The style is set only when qualitylevel is present and is not
	 * "development" in any case: "production" sets it, while "Development" or a missing parameter
	 * leaves the response's own style.
	 */
	public void getPolicyFirstData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicyFirstData = thispolicy.getFirstDataXML();
		    gdRequest.log.debug("...: "+xmlPolicyFirstData.toFormatedString());
		    
		    gdResponse.appendXML(xmlPolicyFirstData);
		 
		    String xslPolicyFirstData = thispolicy.getFirstDataXSL();
		     gdRequest.log.debug("...: "+xslPolicyFirstData);	
				
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicyFirstData);
			}			
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	/**
	 * Second level of the same drill-down. The data for the object in objectid is appended, and
	 * the policy's second XSL becomes the response style under the same qualitylevel rule as in
	 * getPolicyFirstData.
	 */
	public void getPolicySecondData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String objectid = gdRequest.getParameter("objectid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicySecondData = thispolicy.getSecondDataXML(objectid);
		    gdRequest.log.debug("...: "+xmlPolicySecondData.toFormatedString());
		    
		    gdResponse.appendXML(xmlPolicySecondData);
		    
		    String xslPolicySecondData = thispolicy.getSecondDataXSL();
		    gdRequest.log.debug("...: "+xslPolicySecondData);
			
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicySecondData);
			}	
		    
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	/**
	 * Third drill-down level for objectid, with the same qualitylevel rule for setting the XSL as
	 * the style.
	 */
	public void getPolicyThirdData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
		  
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String objectid = gdRequest.getParameter("objectid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicyThirdData = thispolicy.getThirdDataXML(objectid);
		    gdRequest.log.debug("...: "+xmlPolicyThirdData.toFormatedString());		    
		    gdResponse.appendXML(xmlPolicyThirdData);		    
		    String xslPolicyThirdData = thispolicy.getThirdDataXSL();
		    gdRequest.log.debug("...: "+xslPolicyThirdData);				
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicyThirdData);
			}
			
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}		
	
	
	/**
	 * Sets the policy's note XSL as the response style when qualitylevel is present and is not
	 * "development". No data XML is appended.
	 */
	public void getPolicyNote(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			String xslNote = thispolicy.getNoteXSL();
		    gdRequest.log.debug("...: "+xslNote);
		    
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslNote);
			}		    
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Appends the policy's own XML and then its history data for the duration parameter. The
	 * history XSL is fetched and written to the debug log only; the response style is not changed
	 * here.
	 */
	public void getPolicyHistoryData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String duration = gdRequest.getParameter("duration");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
		    gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
		    
		    gdResponse.appendXML(xmlHistoryData);
		 
		    String xslHistory = thispolicy.getHistoryXSL();
		    gdRequest.log.debug("...xslHistory: "+xslHistory);	
			
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
			}	
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	/**
	 * Renders a policy's print view and returns it as an attachment named policy_<policy
	 * name>.pdf. The data root holds the summary and then the print data. Outside development the
	 * policy supplies the XSL text itself, which is also set as the response style. In
	 * development, or when qualitylevel is absent, a stylesheet file named after the policy id is
	 * used instead.
	 */
	public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPrintData = thispolicy.getPrintDataXML();
			
			XML xmlData = new XML("data");
    		xmlData.appendXML(thispolicy.getSummaryXML());
    		xmlData.appendXML(xmlPrintData);		
			
    		ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
	    	ExportDocument exportDocument = null;
	    	// The two ExportDocument constructors differ. With XSL text the arguments are
	    	// language, type, then the stylesheet text; the file-name variant takes language, file
	    	// name, then type.
	    	if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
	    		String xslPrint = thispolicy.getPrintXSL();
				gdRequest.log.debug("...xslPrint: "+xslPrint); 
				exportDocument = new ExportDocument(language,documenttype,xslPrint);
				gdResponse.setStylestring(xslPrint);
			}
	    	else
	    	{
	    		// The id becomes part of a file name, so it must not contain a slash, a backslash
	    		// or "..". policyid "12" gives policy_12_print.xsl, while "../12" is rejected with
	    		// an error response and nothing is rendered.
	    		if ( !isPlainName(policyid) )
	    		{
	    			gdRequest.log.error("...invalid policyid: " + policyid);
	    			gdResponse.setError();
	    			return;
	    		}
	    		String stylefile = "policy_"+policyid+"_print.xsl";
	    		exportDocument = new ExportDocument(language,stylefile,documenttype);
	    	}
    			
	    	byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
			gdResponse.setType("ATTACHMENT");
			gdResponse.setFile("policy_"+thispolicy.getName()+".pdf",data);	

		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		 catch (ExportException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	/**
	 * Exports a policy's result as PDF or CSV. The policy is run first, and the data root gets its
	 * summary and its export data. The stylesheet is either the XSL the policy supplies (the PDF
	 * or CSV variant) or, in development, a file named policy_<id>_export_<type>.xsl. Any
	 * exporttype other than "pdf" is rendered as CSV.
	 */
	public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		
		DACPolicy thispolicy = null;
		try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			// run is called before the summary is read, as in getPolicyDetails. getPolicyPrintData
			// does not call it.
			thispolicy.run();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());
			
			ExportDocument.DocumentType documenttype = null;
			
			// Both branches append getExportpdfDataXML; only the document type differs. For
			// example, exporttype "csv" and exporttype "xlsx" both produce a CSV document.
			if (exporttype.equalsIgnoreCase("pdf"))
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);
			}	
			else
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);
			}
			
			ExportDocument exportDocument = null;
			
			// Outside development the XSL text comes from the policy, chosen by exporttype, and is
			// also set as the response style. The development branch uses a file instead.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				String xslExport = "";
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thispolicy.getExportpdfXSL();
				}
				else
				{
					xslExport = thispolicy.getExportcsvXSL();
				}
				
				gdRequest.log.debug("[xslExport] = "+xslExport);					
				gdRequest.log.debug("...xslExport: "+xmlData);
				
				exportDocument = new ExportDocument(language,documenttype,xslExport);
				gdResponse.setStylestring(xslExport);
				
			}
			else
			{
				// policyid and exporttype both become part of the stylesheet file name, so both
				// are checked with isPlainName. policyid "7" with exporttype "csv" gives
				// policy_7_export_csv.xsl.
				if ( !isPlainName(policyid) || !isPlainName(exporttype) )
				{
					gdRequest.log.error("...invalid policyid or exporttype: " + policyid + ", " + exporttype);
					gdResponse.setError();
					return;
				}
				String stylefile = "policy_"+policyid+"_export_"+exporttype+".xsl";
				
				gdRequest.log.debug("[stylefile] = "+stylefile);
				exportDocument = new ExportDocument(language,stylefile,documenttype);
			}
			
			byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
			gdResponse.setType("ATTACHMENT");
			// The download name is built from the policy name and the exporttype, with spaces
			// replaced by underscores: a policy named "Stale Users" exported as csv becomes
			// policy_Stale_Users.csv.
			String filename = "policy_"+thispolicy.getName()+"."+exporttype;
			filename = filename.replace(" ","_");
			gdRequest.log.debug("getPolicyPrintData()..."+"filename: " + filename);
			gdResponse.setFile(filename,data);	

		} 
		catch (DACSessionException e)
		 {
		    gdRequest.log.error("...DACSessionException...", e);
			System.out.print(e);
		}
		catch (ExportException e)
		{
  		    gdRequest.log.error("...", e);
		}		
					
	}	
	
	
	/**
	 * Appends the change history of the user in uniqueid for the tenant systemid, over the ftDays
	 * window passed as a raw string.
	 */
	public void getHistoryUserData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    

		gdRequest.log.info("getHistoryUserData()...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		XML xmlHistoryUserData = dacHistoryDataHelper.getHistoryUserData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryUserData...:" + xmlHistoryUserData);	
		
		gdResponse.appendXML(xmlHistoryUserData);
		
	}
	
	
	
	
	/**
	 * Same as getHistoryUserData, narrowed to the object code in ftObjectcode.
	 */
	public void getHistoryUserDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();

	    gdRequest.log.info("getHistoryUserDataByObjectcode()...[running]");

		String uniqueid   = gdRequest.getParameter("uniqueid");
		String systemid   = gdRequest.getParameter("systemid");
		String days       = gdRequest.getParameter("ftDays");
		String objectcode = gdRequest.getParameter("ftObjectcode");
	  
		XML xmlHistoryUserDataByObjectcode = dacHistoryDataHelper.getHistoryUserDataByObjectcode(uniqueid, objectcode, days, systemid);
		
		gdRequest.log.info("getHistoryUserDataByObjectcode...:" + xmlHistoryUserDataByObjectcode);	
		
		gdResponse.appendXML(xmlHistoryUserDataByObjectcode);
		
	}	
	
	
	/**
	 * Appends the history of the user's membership changes for uniqueid and systemid over ftDays.
	 */
	public void getHistoryUserMembershipData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    
		gdRequest.log.info("...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		XML xmlHistoryUserMembershipData = dacHistoryDataHelper.getHistoryUserMembershipData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryUserMembershipData...:" + xmlHistoryUserMembershipData);	
		
		gdResponse.appendXML(xmlHistoryUserMembershipData);
		
	}	
	
	
	/**
	 * Accepts a name for use inside a stylesheet file name. null is accepted; otherwise any slash,
	 * backslash or ".." anywhere in the string rejects it. Example: "report" passes, "a..b" and
	 * "x/y" fail, and "." passes because it contains no "..". It is stricter than isPathSegment
	 * about "..", but looser about ".".
	 */
	private static boolean isPlainName(String name)
	{
		return name == null || ( name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.contains("..") );
	}
	

	/**
	 * Diese Methode liefert die Liste der Änderungen
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupData(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		
		// ftDays goes to the helper unparsed, and a missing parameter arrives as null. The
		// arguments are uniqueid, days and systemid, in that order.
		XML xmlHistoryGroupData = dacHistoryDataHelper.getHistoryGroupData(uniqueid,days,systemid);
		gdRequest.log.info("getHistoryGroupData...:"+xmlHistoryGroupData);
		
		gdResponse.appendXML(xmlHistoryGroupData);
	}
	
	/**
	 * Diese Methode liefert die Liste der Änderungen nach Objektcode
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupByObjectdata(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String objectcode = gdRequest.getParameter("ftObjectcode");
		String days = gdRequest.getParameter("ftDays");
		
		// Argument order is uniqueid, object code, days, systemid, the same as in the user and
		// role variants.
		XML xmlHistoryGroupDataByObjectcode = dacHistoryDataHelper.getHistoryGroupDataByObjectcode(uniqueid, objectcode, days, systemid);
		gdRequest.log.info("getHistoryGroupDataByObjectcode...:"+xmlHistoryGroupDataByObjectcode);
		
		gdResponse.appendXML(xmlHistoryGroupDataByObjectcode);
	}

	/**
	 * Diese Methode liefert die Liste der Änderungen an der Gruppen-Mitgliedschaft
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryGroupMembershipData(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		
		// Reads the membership changes of the group in uniqueid over ftDays for the tenant
		// systemid, and appends the result as returned.
		XML xmlHistoryGroupMembershipData = dacHistoryDataHelper.getHistoryGroupMembershipData(uniqueid,days,systemid);
		gdRequest.log.info("getHistoryGroupMembershipData...:"+xmlHistoryGroupMembershipData);
		gdResponse.appendXML(xmlHistoryGroupMembershipData);
	}

	/**
	 * Diese Methode liefert die Details der History-Daten
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void getHistoryDetailsById(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The entry is looked up by its id alone, through the generic history helper of a plain
		// DACAction, with no uniqueid or tenant.
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		String id = gdRequest.getParameter("id");
		
		XML xmlHistoryDetailsData = dacaction.getHistoryDataHelper().getHistoryDetailsById(id);
		gdRequest.log.info("getHistoryDetailsById...:"+xmlHistoryDetailsData);
		
		gdResponse.appendXML(xmlHistoryDetailsData);
	}
	
	/**
	 * Diese Methode filtert die Liste der Änderungen
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	public void filterHistory(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("...[running]");
		
		String systemid = gdRequest.getParameter("ftSystemid");
		String searchstring = gdRequest.getParameter("ftSearchstring");
		String eventtype = gdRequest.getParameter("ftEventtype");
		String objectcode = gdRequest.getParameter("ftObjectcode");
		String startdate = gdRequest.getParameter("ftStartdate");
		String enddate = gdRequest.getParameter("ftEnddate");
		// size and page are passed as strings without parsing or defaults. The list filters, by
		// contrast, parse them and fall back to 10 and 1.
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		gdRequest.log.info("...systemid:"+systemid);
		gdRequest.log.info("...searchstring:"+searchstring);
		gdRequest.log.info("...eventtype:"+eventtype);
		gdRequest.log.info("...objectcode:"+objectcode);
		gdRequest.log.info("...startdate:"+startdate);
		gdRequest.log.info("...enddate:"+enddate);
		gdRequest.log.info("...pagesize:"+pagesize);
		gdRequest.log.info("...page:"+page);
		
		// Argument order: systemid, search string, event type, object code, start date, end date,
		// page size, page.
		XML xmlHistory = dacHistoryDataHelper.filterHistory(systemid,searchstring,eventtype,objectcode,startdate,enddate,pagesize,page);
		gdRequest.log.info("xmlHistory...:"+xmlHistory);
		gdResponse.appendXML(xmlHistory);
	}
	
	/**
	 * Diese Methode liefert die Liste der Zusammenfassungen der Benutzer
	 * 
	 * @param gdRequest mit der HTML-Anfrage
	 * @param gdSession für die Session-Information
	 * @param gdResponse mit der HTML-Antwort
	 * @throws DACException 
	 */
	
	public void getUserCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		// The user helper builds the count summary without any request parameter, and it is
		// appended as returned.
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the user status summary from the user helper. Like the other summary handlers, it
	 * reads no request parameters.
	 */
	public void getUserStatusSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserStatusSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the user matching summary from the user helper, without parameters.
	 */
	public void getUserMatchingSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserMatchingSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the last-login summary from the user helper, without parameters.
	 */
	public void getUserLoginSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserLoginSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the member-of summary from the user helper, without parameters.
	 */
	public void getUserMemberOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserMemberOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the user license summary from the user helper, without parameters.
	 */
	public void getUserLicenseOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getUserLicenseOfSummaryForDashboard...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserLicenseOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}

	/**
	 * Appends the user role summary from the user helper, without parameters.
	 */
	public void getUserRoleOfSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getUserRoleOfSummaryForDashboard...[running]");
		
		XML xmlData = dacaction.getEntraIDUserDataHelper().getUserRoleOfSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Reads a count history through a fixed policy. The policy with id "69000" is loaded in the
	 * session language, its own XML is appended, and then its history data for the duration
	 * parameter. The group, role and license variants below follow the same steps with the id
	 * written in each.
	 */
	public void getUserCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "69000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the group count summary from the group helper, without parameters.
	 */
	public void getGroupCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the group category summary from the group helper, without parameters.
	 */
	public void getGroupCategorySummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupCategorySummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the group member summary from the group helper, without parameters.
	 */
	public void getGroupMemberSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMemberSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Same steps as getUserCountHistoryForDashboard, with policy id "69001".
	 */
	public void getGroupCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "69001";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the role count summary from the role helper, without parameters.
	 */
	public void getRoleCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}

	/**
	 * Same history steps as getUserCountHistoryForDashboard, with policy id "39000".
	 */
	public void getRoleCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "39000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the license plan count summary from the license plan helper, without parameters.
	 */
	public void getLicenseCountSummaryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanCountSummaryForDashboard();
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Same history steps as getUserCountHistoryForDashboard, with policy id "39000".
	 */
	public void getLicenseCountHistoryForDashboard(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = "39000";
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
		
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);	
			gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);

		} catch (DACSessionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points the connector with id "1" at the url parameter, updates it and restarts it. The
	 * connector XML is appended before the update, so the response shows the connector as built
	 * from the request. Success is reported only when both update and restart succeed. A failed
	 * update skips the restart, and a failed restart after a good update still gives
	 * ERROR_CONNECTOR_UPDATE.
	 */
	public void updateConnector(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String url = gdRequest.getParameter("url");

		// The four code strings after the url are passed to the DACConnector constructor as they
		// stand. The same literals appear in each connector handler in this class.
		DACConnector connector = new DACConnector(dacsession,"1",url,"213","210;211;212;213","","210;211;212");
		gdResponse.appendXML(connector.xml());

		success = connector.update();

		if (success) {
			success = connector.restart();
		}

		if (success) {
		}

		if (success) {
			gdResponse.setSuccess("SUCCESS_CONNECTOR_UPDATE");
		} else {
			gdResponse.setError("ERROR_CONNECTOR_UPDATE");
		}
	}
	
	/**
	 * Updates an installed policy package from the resource policypackages directory. The new
	 * policies listed in policyids are imported first, then every existing policy of the package
	 * is updated from the directory, and then the package record itself. Any exception inside the
	 * try, including an invalid category or name, ends as ERROR_POLICYENGINE_NOTREADY.
	 */
	public void updatePolicypackage(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {		
		gdRequest.log.info("...update Policies: ");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success =false;
		String message="";
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		String policyids = gdRequest.getParameter("policyids");
		String policypackageid = gdRequest.getParameter("policypackageid");
				
		// policyids is a comma-separated list: "12,15" gives two imports, one for "12" and one for
		// "15". The ids are not trimmed, so "12, 15" passes " 15". The parameter must be present,
		// since split is called before the try.
		String[] policyidarr = policyids.split(",");
		
		String importdirectory = EntraID.resourcepath+"policypackages/";		
		
		try {
			// category and name are later joined to importdirectory, so each must be a single path
			// segment. A failed check throws into the catch below before the policy engine is
			// built.
			if (!isPathSegment(category) || !isPathSegment(name)) {
				throw new IllegalArgumentException("Invalid policypackage category or name");
			}
			// Prüfe, ob DACPolicyEngine fehlerfrei ist
			DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,"1",null);
			
			// The work runs only when policy engine "1" reports no status error. Otherwise
			// ERROR_POLICYENGINE_NOTREADY is returned and nothing is changed.
			if (!dacpolicyengine.hasStatusError()) {	
				DACAction action = new DACAction(dacsession);
				
				// These parameters tie each imported or updated policy to engine "1" and to the
				// package in policypackageid.
				Map<String, Object> mParameters = new HashMap<String, Object>();
				mParameters.put("policyengineid", "1");
				mParameters.put("policypackageid", policypackageid);
				
				// Importiere die angegebenen neuen Regeln
				if (policyidarr!= null && policyidarr.length>0) {
					for (int i=0; i<policyidarr.length; i++) {				
						// Imports run one at a time in list order. An exception from one of them
						// stops the remaining imports and skips the updates below.
						dacpolicyengine.importNewPolicyFromDirectory(importdirectory, category, name, policyidarr[i], mParameters);
					}
				}
				
				// Update alle vorhandenen Regeln				
				dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name, mParameters);

				// Update das Paket
				action.updatePolicypackage(importdirectory, category, name);

				message = "SUCCESS_POLICYPACKAGE_UPDATE";
				success = true;
				
			} else {	
				message = "ERROR_POLICYENGINE_NOTREADY";
				success = false;		
			}
		
		} catch (Exception e) {
			// Every exception reports the same not-ready message, and its stack trace is printed.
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
	 * Supplies defaults for a new connector form. It runs defaultmethod, then adds loglevel INFO
	 * and a work path chosen from the platform parameter: a Unix directory for "linux" or
	 * "container" in any case, otherwise the root of drive C. Nothing is read from the session.
	 */
	public void getEntraIDConnector(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {		
		defaultmethod(gdRequest, gdSession, gdResponse);
		
		gdResponse.appendNode("loglevel", "INFO");
		
		String platform = gdRequest.getParameter("platform");
		if (platform!=null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
			gdResponse.appendNode("workpath", "/var/opt/GuH");
		} else {
			gdResponse.appendNode("workpath","C:\\");
		}
	}
	
	/**
	 * Lists the connectors of the EntraIDConnector type through the session, passing the same
	 * fixed id and code strings as the connector handlers. A DACSessionException is reported as
	 * ERROR_SESSION_NOTAUTHORIZED.
	 */
	public void getEntraIDConnectors(GadgetRequest gdRequest,GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		try {
			XML xml = dacsession.getDACConnectorsXML("1", "EntraIDConnector", "213","210;211;212;213","","210;211;212");
			gdResponse.appendXML(xml);
		} catch (DACSessionException e) {
			e.printStackTrace();
		
			gdResponse.setError("ERROR_SESSION_NOTAUTHORIZED");
		}
	}


    /**
     * checkEntraIDConnection()
     *
     * checks the tenant connection and reports an error if a system for the tenant already exists
     */
	public void checkEntraIDConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Tests tenant credentials through connector "6" before a system is created. It refuses
        // the tenant if a system with the same name already exists.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        // This constructor takes no url, unlike the one used by updateConnector and the import
        // handlers.
        DACConnector connector = new DACConnector(dacsession,"6","213","210;211;212;213","","210;211;212");

        String authority = gdRequest.getParameter("authority");
        String tenant = gdRequest.getParameter("tenant");
        String clientid = gdRequest.getParameter("clientid");
        String secret = gdRequest.getParameter("secret");
        String scope = gdRequest.getParameter("scope");
        String connecteddomain = gdRequest.getParameter("connecteddomain");
        String proxyhost = gdRequest.getParameter("proxyhost");
        String proxyport = gdRequest.getParameter("proxyport");
        String sslproxy = gdRequest.getParameter("sslproxy");
        String proxyusername = gdRequest.getParameter("proxyusername");
        String proxypassword = gdRequest.getParameter("proxypassword");

        gdRequest.log.debug("...authority:"+authority);
        gdRequest.log.debug("...tenant:"+tenant);
        gdRequest.log.debug("...clientid:"+clientid);
        // This method logs only that the secret and the proxy password were read, never their
        // values.
        if (secret != null && !secret.equalsIgnoreCase("")) {
            gdRequest.log.debug("...secret successfully read.");
        }
        gdRequest.log.debug("...scope:"+scope);
        gdRequest.log.debug("...connecteddomain:"+connecteddomain);
        // Proxy values are logged only when a proxy host is given.
        if (proxyhost != null && !proxyhost.equalsIgnoreCase("")) {
            gdRequest.log.debug("...sslproxy:"+sslproxy);
            gdRequest.log.debug("...proxyhost:"+proxyhost);
            gdRequest.log.debug("...proxyport:"+proxyport);
            gdRequest.log.debug("...proxyusername:"+proxyusername);
            if (proxypassword != null && !proxypassword.equalsIgnoreCase("")) {
                gdRequest.log.debug("...proxypassword successfully read.");
            }
            // encrypt proxy password before it is sent to the connector
            if (proxypassword != null && !proxypassword.isBlank()) {
                try {
                    proxypassword = Encryption.encrypt(proxypassword,dacsession.dacsystem().decryptionhash());
                } catch (Exception e) {}
            }
        }
        // encrypt secret before it is sent to the connector
        try {
            // The secret is encrypted with the same hash whatever its value, before it is put into
            // the parameters sent to the connector.
            secret = Encryption.encrypt(secret,dacsession.dacsystem().decryptionhash());
        } catch (Exception e) {}

        // The parameter XML carries all eleven fields, including empty or null proxy fields when
        // no proxy is used.
        XML xmlParameters = new XML("parameters");
        xmlParameters.appendNode("authority",authority);
        xmlParameters.appendNode("tenant",tenant);
        xmlParameters.appendNode("clientid",clientid);
        xmlParameters.appendNode("secret",secret);
        xmlParameters.appendNode("scope",scope);
        xmlParameters.appendNode("connecteddomain",connecteddomain);
        xmlParameters.appendNode("sslproxy",sslproxy);
        xmlParameters.appendNode("proxyhost",proxyhost);
        xmlParameters.appendNode("proxyport",proxyport);
        xmlParameters.appendNode("proxyusername",proxyusername);
        xmlParameters.appendNode("proxypassword",proxypassword);

        XML xmlResponse = connector.checkConnection(xmlParameters);
        // The connector reports the tenant's name, which is the key for the duplicate check below.
        String tenantname = xmlResponse.getValue("tenantname");
        gdRequest.log.info("...tenantname:"+tenantname);
        DACAction action = new DACAction(dacsession);
        // Looks for an existing EntraIDTenant system with that name. With no match, the
        // connector's whole response is appended for the client; otherwise only
        // ERROR_SYSTEM_EXISTS is set.
        XML xmlSystem = action.getSystem(null,"EntraIDTenant",tenantname);
        if (!xmlSystem.hasNodes()) {
            gdResponse.appendXML(xmlResponse);
        } else {
            gdResponse.setError("ERROR_SYSTEM_EXISTS");            
        }
    }

 
    /**
     * Checks whether the Entra ID connector is installed locally and returns its connector information
     */
    public void checkLocalEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        // The connector counts as local when isLocalComponent finds it under the two names passed.
        // Otherwise the handler sets ERROR_CONNECTOR_NOTLOCAL and does nothing else.
        Boolean isLocal = EntraID.dacconnection.isLocalComponent("daccord-entraid-connector","DAC_ENTRAIDCONNECTOR_HOME");
        if (!isLocal) {
            gdResponse.setError("ERROR_CONNECTOR_NOTLOCAL");
        } else {
            // check also if there is already a connector configured
            String url = "http://localhost:55080/entraidconnector/";
            // A connector for the fixed local URL on port 55080 is only described here, not
            // updated or started. The exists node tells the client whether a Connector with that
            // url is already stored.
            DACConnector connector = new DACConnector(dacsession,
                                                      "1",
                                                      url,
                                                      "213",
                                                      "210;211;212;213",
                                                      "",
                                                      "210;211;212");
            XML xmlDACConnector = connector.xml();
            // existsNodeid returns a boolean, turned here into the text "true" or "false".
            xmlDACConnector.appendNode("exists",String.valueOf(dacsession.dacconnection().dacsystemdb().existsNodeid("Connector","url",url)));
            gdResponse.appendXML(xmlDACConnector);
            // installmode is copied from the gadget session as it is stored there.
            gdResponse.appendNode("installmode",(String) gdSession.getParameterFromSession("installmode"));
        }
    }

    /**
     * restartEntraIDConnector()
     */
    public void restartEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Restarts the connector at the url parameter. The connector XML is appended before the
        // restart, and then SUCCESS_CONNECTOR_RESTART or ERROR_CONNECTOR_RESTART is set.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String url = gdRequest.getParameter("url");

        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url,
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        gdResponse.appendXML(connector.xml());
        
        success = connector.restart();
        if (success) {
            gdResponse.setSuccess("SUCCESS_CONNECTOR_RESTART");
        } else {
            gdResponse.setError("ERROR_CONNECTOR_RESTART");
        }
    }


 /**
     * importEntraIDConnector()
     *
     * import Connector with parameters loglevel, workpath
     */
    public void importEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Configures a connector at url that is not configured yet, using the loglevel and
        // workpath from the request. The workpath must exist on the connector host. Error keys
        // travel as exception messages and end up in setError.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String url = gdRequest.getParameter("url");
        gdRequest.log.info("...url: "+url);
        String loglevel = gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        String workpath = gdRequest.getParameter("workpath");
        gdRequest.log.info("...workpath: "+workpath);

        try {
            DACConnector adconnector = new DACConnector(
                                                        dacsession,
                                                        "1",
                                                        url, 
                                                        "213",
                                                        "210;211;212;213",
                                                        "",
                                                        "210;211;212");


            // check if workpath exists
            XML xml = adconnector.getFolderInformation(workpath,false);
            // The workpath counts as existing when the folder XML's this attribute equals it,
            // ignoring case: "D:\work" matches "d:\WORK". A null result or a different path throws
            // ERROR_WRONG_WORKPATH.
            if (xml != null && xml.getAttribute("this") != null && xml.getAttribute("this").equalsIgnoreCase(workpath)) {
                // configure connector
                if (!adconnector.isConfigured()) {
                    // The connector is configured as id "6" with the name and description shown,
                    // the given workpath and loglevel, and fixed host and type strings. A restart
                    // follows only if configure succeeds, and an already configured connector
                    // throws its status message instead.
                    Boolean success = adconnector.configure("6","EntraIDConnector","This is the EntraIDConnector",workpath,loglevel,"localhost","local","dacmsentraid");
                    if (success) {
                        adconnector.restart();
                    }
                } else {
                    // adconnector already configured
                    throw new Exception(adconnector.statusmessage());
                }
            } else {
                // wrong workpath
                throw new Exception("ERROR_WRONG_WORKPATH"); 
            }
            gdResponse.setSuccess("SUCCESS_CONNECTOR_CREATE");

        } catch (Exception e) {
            // The exception's localized message becomes the error key, for example
            // ERROR_WRONG_WORKPATH or the connector's status message.
            gdResponse.setError(e.getLocalizedMessage());
        }
    }


    /**
     * importEntraIDConnectorSimple()
     *
     */
    public void importEntraIDConnectorSimple(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Same configuration steps as importEntraIDConnector, but loglevel is fixed at "info" and
        // the workpath comes from the connector's own platform rather than from the request.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String url = gdRequest.getParameter("url");
        gdRequest.log.info("importEntraIDConnectorSimple()...url: "+url);
        String loglevel = "info";
        gdRequest.log.info("importEntraIDConnectorSimple()...loglevel: "+loglevel);
        String workpath = "";

        try {
            DACConnector adconnector = new DACConnector(
                                                        dacsession,
                                                        "1",
                                                        url, 
                                                        "213",
                                                        "210;211;212;213",
                                                        "",
                                                        "210;211;212");


			// define default workpath based on platform
			String platform = adconnector.platform();
			// The connector reports its platform. "linux" or "container" in any case selects a
			// Unix install directory; anything else, including null, selects a directory under
			// Program Files on drive C.
			if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
				workpath = "/var/opt/Northwind";
            } else {
				workpath = "C:\\Program Files\\Northwind";
			}
			gdRequest.log.info("...workpath: "+workpath);

            // check if workpath exists
            XML xml = adconnector.getFolderInformation(workpath,false);
            if (xml != null && xml.getAttribute("this") != null && xml.getAttribute("this").equalsIgnoreCase(workpath)) {
                // configure connector
                if (!adconnector.isConfigured()) {
                    Boolean success = adconnector.configure("6","EntraIDConnector","This is the EntraIDConnector",workpath,loglevel,"localhost","local","dacmsentraid");
                    if (success) {
                        adconnector.restart();
                    }
                } else {
                    // adconnector already configured
                    throw new Exception(adconnector.statusmessage());
                }
            } else {
                // wrong workpath
                throw new Exception("ERROR_WRONG_WORKPATH"); 
            }
            gdResponse.setSuccess("SUCCESS_CONNECTOR_CREATE");

        } catch (Exception e) {
            gdResponse.setError(e.getLocalizedMessage());
        }
    }



    /**
     * getEntraIDSystems()
     */
    public void getEntraIDSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Appends all systems of the EntraIDTenant type. The XML is also written to the info log.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        DACAction action = new DACAction(dacsession);
        XML xml = action.getSystem(null,"EntraIDTenant",null);
        gdRequest.log.info("xml: "+xml);
        gdResponse.appendXML(xml);
    }


    /**
     * getCollectors()
     */
    public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Appends the collectors of collector engine "1" for the system in systemid. The other
        // three filters are left null.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String systemid = gdRequest.getParameter("systemid");

        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
        XML xml = daccollectorengine.getCollector(null,null,null,systemid);
        gdResponse.appendXML(xml);
    }


    /**
     * createEntraIDSystem()
     */
    public void createEntraIDSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Creates a tenant system and its collector from the form values. The system is created
        // first with the connection parameters. Its new systemid is then put into the collector
        // parameters, and a collector is imported from a resource file. Success is reported only
        // if both steps finish without an exception.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String authority = gdRequest.getParameter("authority");
        gdRequest.log.info("...authority: "+authority);

        String tenant = gdRequest.getParameter("tenant");
        gdRequest.log.info("...tenant: "+tenant);

        String clientid = gdRequest.getParameter("clientid");
        gdRequest.log.info("...clientid: "+clientid);

        String secret = gdRequest.getParameter("secret");

        String scope = gdRequest.getParameter("scope");
        gdRequest.log.info("...scope: "+scope);

        String tenantname = gdRequest.getParameter("tenantname");
        gdRequest.log.info("...tenantname: "+tenantname);

        String connecteddomain = gdRequest.getParameter("connecteddomain");
        gdRequest.log.info("...connecteddomain: "+connecteddomain);

        String proxyhost = gdRequest.getParameter("proxyhost");
        gdRequest.log.info("...proxyhost: "+proxyhost);

        String proxyport = gdRequest.getParameter("proxyport");
        gdRequest.log.info("...proxyport: "+proxyport);

        String sslproxy = gdRequest.getParameter("sslproxy");
        gdRequest.log.info("...sslproxy: "+sslproxy);

        String proxyusername = gdRequest.getParameter("proxyusername");
        gdRequest.log.info("...proxyusername: "+proxyusername);

        String proxypassword = gdRequest.getParameter("proxypassword");
        // The secret and the proxy password are not logged, only the fact that they are present.
        if (proxypassword != null) {
            gdRequest.log.info("...proxypassword successfully read.");
        }

        if (secret != null) {
            gdRequest.log.info("...secret successfully read.");
        }

        String schedule = gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        // A schedule of five zeros stands for no schedule and is stored as empty text; other
        // values are kept as sent. schedule must be present, since equalsIgnoreCase runs on it
        // before the try.
        if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
            schedule = "";
        }

        try {

            DACAction action = new DACAction(dacsession);

            // CREATE
            DACParameters dacparameters = new DACParameters("");
            dacparameters.add("authority",authority);
            dacparameters.add("tenant",tenant);
            dacparameters.add("clientid",clientid);
            dacparameters.add("secret",secret);
            dacparameters.add("scope",scope);
            dacparameters.add("tenantname",tenantname);
            dacparameters.add("proxyhost",proxyhost);
            dacparameters.add("proxyport",proxyport);
            dacparameters.add("sslproxy",sslproxy);
            dacparameters.add("proxyusername",proxyusername);
            dacparameters.add("proxypassword",proxypassword);

            // connecteddomain is added only when it is non-empty, here and in the collector
            // parameters. The same test also selects the collector file below.
            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                dacparameters.add("connecteddomain",connecteddomain);
            }
            dacparameters.add("schedule",schedule);

            // create system
            gdRequest.log.info("...creating new System with name: "+tenantname);
            // The system is created under the name tenantname. Its systemid is read from the first
            // child of the returned XML.
            XML xmlSystem = action.createSystem(null,"System:EntraIDTenant",tenantname,"EntraIDTenant","",dacparameters);
            gdRequest.log.info("...created System: "+xmlSystem.getFirstChild());

            String systemid = xmlSystem.getFirstChild().getValue("systemid");
            gdRequest.log.info("createEntraIDSystem()...created systemid: "+systemid);

        //
        // create Collector
        //

            // parameters
            Map<String,Object> mParameters = new HashMap<String,Object>();
            // Collector engine "1", connector "6" and the new systemid tie the collector to this
            // system. The connection values repeat those stored on the system.
            mParameters.put("collectorengineid","1");
            mParameters.put("connectorid","6");
            mParameters.put("systemid",systemid);
            mParameters.put("authority",authority);
            mParameters.put("tenant",tenant);
            mParameters.put("clientid",clientid);
            mParameters.put("secret",secret);
            mParameters.put("scope",scope);
            mParameters.put("tenantname",tenantname);
            mParameters.put("proxyhost",proxyhost);
            mParameters.put("proxyport",proxyport);
            mParameters.put("sslproxy",sslproxy);
            mParameters.put("proxyusername",proxyusername);
            mParameters.put("proxypassword",proxypassword);
            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                mParameters.put("connecteddomain",connecteddomain);
            }
            mParameters.put("schedule",schedule);

            // import new Collector
            DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
            // The collector definition comes from one of two files under the resource database
            // folder: the connected variant when a connecteddomain was given, and the plain one
            // otherwise.
            String importfile = "CREATE_entraid_collectorV210.neo4j";
            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                importfile = "CREATE_entraid_connected_collectorV210.neo4j";
            }
            XML xmlCollector = daccollectorengine.importCollectorFromFile(null, EntraID.resourcepath+"database/"+importfile,mParameters);
            gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());

            success = true;

        } catch (Exception e) {  	
            // If the collector import fails after the system was created, the response still
            // reports ERROR_ENTRAIDSYSTEM_CREATE. This method does not remove the system created
            // before the failure.
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess("SUCCESS_ENTRAIDSYSTEM_CREATE");
        } else {
            gdResponse.setError("ERROR_ENTRAIDSYSTEM_CREATE");
        }
        gdResponse.setXMLLogFilter("//parameters");
    }


    /**
     * getConnectorFolderInformation()
     */
    public void getConnectorFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String url = gdRequest.getParameter("url");    
        String path = gdRequest.getParameter("path");
        String showfiles = gdRequest.getParameter("showfiles");
        // showfiles becomes "true" for any non-empty value other than "false" in any case. "1" or
        // "yes" give true; "FALSE", an empty value or a missing parameter give false.
        if (showfiles != null && !showfiles.equalsIgnoreCase("") && !showfiles.equalsIgnoreCase("false")) {
            showfiles = "true";
        } else {
            showfiles = "false";
        }

        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url, 
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        // Appends the folder listing for path as the connector at url reports it.
        gdResponse.appendXML(connector.getFolderInformation(path,Boolean.valueOf(showfiles)));
    }


    /**
     * getInstallablePolicypackages()
     * 
     */
    public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
     // Lists the policy packages for category that can be installed from the resource
     // policypackages directory, provided policy engine "1" has no status error. Otherwise
     // ERROR_POLICYENGINE_NOTREADY is set.
     String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,"1",null);
        if (!dacpolicyengine.hasStatusError()) {
            List<String> importdirectories = new ArrayList<String>();
            DACAction action = new DACAction(dacsession);
            importdirectories.add(EntraID.resourcepath+"policypackages/");
            XML xml = action.getInstallablePolicypackages(importdirectories,category);
            gdResponse.appendXML(xml);
        } else { 
            gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }


    /**
     * getSystem()
     */
    public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Builds one system view: the system XML, then its collector statistics, then the first
        // collector's details when the system has one.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");

        XML xml = action.getSystem(systemid,null,null);

        // add Collector Information
        xml.appendXML(action.getSystemCollectorStatistics(systemid));

		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
		Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		// The first collector is added only for an id above 0. A null or non-positive id leaves
		// the collector out.
		if (lFirstcollectorid != null && lFirstcollectorid > 0) {
            String firstcollectorid = String.valueOf(lFirstcollectorid);
            DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
            xml.appendXML(daccollectorengine.getCollector(firstcollectorid,null,null,systemid));
        }
        gdResponse.appendXML(xml);
    }

    /**
     * collectSystem()
     */
    public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Starts a collection of the system in systemid and maps the boolean result to
        // SUCCESS_SYSTEM_COLLECT or ERROR_SYSTEM_COLLECT.
        gdRequest.log.info("...running()");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
        gdRequest.log.info("...collection system with id: "+systemid);

        Boolean success = action.collectSystem(systemid);    
        if (success) {
            gdResponse.setSuccess("SUCCESS_SYSTEM_COLLECT");
        } else {
            gdResponse.setError("ERROR_SYSTEM_COLLECT");
        }
    }


    /**
     * createConnectorFolder()
     *
     */
    public void createConnectorFolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Creates folder under path on the connector host at url, joining the two with the
        // separator of the connector's platform.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String url = gdRequest.getParameter("url"); 
        String path = gdRequest.getParameter("path"); 
        String folder = gdRequest.getParameter("folder"); 
        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url, 
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        String platform = connector.platform();
        // Example: on a "linux" platform, path "/data" and folder "logs" give "/data/logs". On any
        // other platform, "C:\data" and "logs" give "C:\data\logs".
        if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
            path = path+"/";
        } else {
            path = path+"\\";
        }
        Boolean success = connector.createFolder(path+folder);
        if (success) {
            gdResponse.setSuccess("SUCCESS_CREATE_FOLDER");
        } else {
            gdResponse.setError("ERROR_CREATE_FOLDER");
        }
    }


    /**
     * runCollectorSingle()
     */
    public void runCollectorSingle(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        // Starts one run of the collector in collectorid on engine "1" and reports
        // SUCCESS_COLLECTOR_RUN or ERROR_COLLECTOR_RUN.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String collectorid = gdRequest.getParameter("collectorid");

        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
        Boolean success = daccollectorengine.startCollectorSingle(collectorid);
        if (success) {
            gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
        } else {
            gdResponse.setError("ERROR_COLLECTOR_RUN");
        }
    }


    /**
     * deleteSystemData()
     */
    public void deleteSystemData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
      // Deletes the collected data of a system and, on request, its history. History is deleted
      // only after the data deletion succeeded, and only when deleteHistory is exactly "true";
      // "TRUE" or "1" keep the history.
      gdRequest.log.info("deleteSystemData()...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
      gdRequest.log.info("...deleting system with id: "+systemid);
	    
      String deleteHistory = gdRequest.getParameter("deleteHistory");
	    gdRequest.log.info("deleteHistory: "+deleteHistory);

        Boolean success = action.deleteSystemData(systemid);
        if (success) {
	    if(deleteHistory != null && deleteHistory.equals("true")){
		// The success key is sent only when the history deletion also succeeds. Otherwise
		// ERROR_HISTORY_DELETE is set, although the system data is already deleted at this point.
		success = action.deleteHistoryData(systemid);
		    if(success) gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
		    else gdResponse.setError("ERROR_HISTORY_DELETE");
	    }
    	    else{
		    gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
	    }
        } else {
            gdResponse.setError("ERROR_SYSTEM_DELETE");
        }
    }

    /**
     * deleteSystem()
     */
    public void deleteSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
      // Deletes the system itself, with the same deleteHistory rule as deleteSystemData: history
      // is deleted only after a successful system deletion, and only for the exact text "true".
      gdRequest.log.info("deleteSystem()...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
	    String deleteHistory = gdRequest.getParameter("deleteHistory");

	    gdRequest.log.info("deleteHistory: "+deleteHistory);

	    gdRequest.log.info("...deleting system with id: "+systemid);
        Boolean success = action.deleteSystem(systemid);
        if (success) {
	    if(deleteHistory != null && deleteHistory.equals("true")){
		// The history deletion runs after the system deletion, so ERROR_HISTORY_DELETE here means
		// the system is already deleted.
		success = action.deleteHistoryData(systemid);
		    if(success) gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
		    else gdResponse.setError("ERROR_HISTORY_DELETE");
	    }
    	    else{
		    gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
	    }
        } else {
            gdResponse.setError("ERROR_SYSTEM_DELETE");
        }
    }


	/**
	 * Read the policypackages of a category and mark those with a newer definition
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Lists the installed policy packages of a category and attaches an update element to each
		// package whose definition file in the resource directory shows a different version. The
		// comparison is a case-insensitive text inequality, so "1.10" against "1.2" counts as a
		// difference in either direction, not only when the file is newer.
		String category = gdRequest.getParameter("category");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
		if (!dacpolicyengine.hasStatusError()) {
		
			// Read the actual policypackages
			XML xml = action.getPolicypackage(null, category, null);
			// Check the definition file for version updates
			xml.getElementStream().forEach(p-> {
				XML test = new XML(p);
				// Each package element must have name, category and version children. The
				// package's own category, not the one from the request, selects the definition
				// file.
				String name = test.findNode("name").getText();
				String cat = test.findNode("category").getText();
				String version = test.findNode("version").getText();
				String importdirectory = EntraID.resourcepath + "policypackages/";
				XML definitionxml = action.getPolicypackageDefinition(importdirectory, cat, name);
				// Packages with no definition file, or with an empty one, get no update element.
				if (definitionxml != null && definitionxml.hasNodes()) {
					String newversion = definitionxml.getValue("version");
					if (!newversion.equalsIgnoreCase(version)) {
						XML updatexml = new XML("update");
						updatexml.appendXML(definitionxml);
						test.appendXML(updatexml);
					}
				}
				
			});
			gdResponse.appendXML(xml);
			
		} else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
		}
		
	}
	

	/**
	 * Read the definition of a policypackage from the resource directory
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		// An invalid category or name returns an empty response with no error key set.
		if (!isPathSegment(category) || !isPathSegment(name)) {
			return;
		}
		String importdirectory = EntraID.resourcepath + "policypackages/";
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		XML xml = action.getPolicypackageDefinition(importdirectory, category, name);
		
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
		
	}
	

	/**
	 * Create a policypackage and import its policies from the import directory
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// Creates a policy package record and imports all its policies from a directory. The
		// directory is the configured policypackagebasepath plus a folder named from the category
		// when the base path is set, and the resource policypackages directory otherwise. Any
		// exception, including an invalid category or name, reports ERROR_POLICYENGINE_NOTREADY.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		
		String importdirectory = "";
		String policypackagebasepath = EntraID.gdConfig.getParameter("policypackagebasepath", "development");
		// With a non-empty configured base path, the category is embedded in a fixed folder-name
		// pattern under it, using File.separator. name is not part of that directory; it goes to
		// the create and import calls.
		if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase("")) {
			importdirectory = policypackagebasepath + File.separator + "daccord-" + category + "-policies" + File.separator;
		} else {
			importdirectory = EntraID.resourcepath + "policypackages/";
		}
		
		try {
			
			// The checks run after importdirectory was built but before it is used. Both values
			// must be single path segments.
			if (!isPathSegment(category) || !isPathSegment(name)) {
				throw new IllegalArgumentException("Invalid policypackage category or name");
			}
			
			DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
			if (!dacpolicyengine.hasStatusError()) {
				DACAction action = new DACAction(dacsession);
				gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name);
				XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);
				gdRequest.log.info("...created policypackage: " + xmlPolicypackage);
				// The new package id is read from the created record. It ties each imported policy
				// to this package through the parameters.
				String policypackageid = xmlPolicypackage.getValue("policypackageid");
				gdRequest.log.info("...created policypackageid: " + policypackageid);
				
				// importdirectory, policypackagecategory, policypackagename
				Map<String, Object> mParameters = new HashMap<String, Object>();
				mParameters.put("policyengineid", "1");
				mParameters.put("policypackageid", policypackageid);
				XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);
				gdRequest.log.info("...created Policies: " + xmlPolicies);
				message = "SUCCESS_POLICYPACKAGE_CREATE";
				success = true;
				
			} else  {
				message = "ERROR_POLICYENGINE_NOTREADY";
				success = false;
			}
			
		} catch (Exception e) {
			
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
	 * Delete an existing policypackage
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Deletes the package in policypackageid and maps the result to
		// SUCCESS_POLICYPACKAGE_DELETE or ERROR_POLICYPACKAGE_DELETE.
		gdRequest.log.info("...running()");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		String policypackageid = gdRequest.getParameter("policypackageid");

		gdRequest.log.info("...deleting policypackage with id: " + policypackageid);
		
		Boolean success = action.deletePolicypackage(policypackageid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
		} else {
			gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
		}

	}

	/**
	 * Read the related security principals of an object from all integration packages related to the system type
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void getRelatedSecurityPrincipals(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// For each integration package related to the system type, loads the package by its id and
		// appends to its element the security principal related to the object uniqueid in the
		// system systemid. The enriched package list is then appended to the response.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemtype = gdRequest.getParameter("systemtype");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlIntegrationpackages = dacsession.getRelatedIntegrationpackagesBySystemtype(gdSession.getLanguage(), systemtype);
		
		xmlIntegrationpackages.getElementStream().forEach(p-> {
			XML xmlRelatedIntegrationpackage = new XML(p);
			// Each package element must carry an id child, which is used to load the integration
			// package.
			String relateditegrationpackageid = xmlRelatedIntegrationpackage.getValue("id");
			DACIntegrationpackage integrationpackage =  new DACIntegrationpackage(dacsession, relateditegrationpackageid, false);
			if (integrationpackage != null) {
				XML xmlRelatedSecurityPrincipal = integrationpackage.getRelatedSecurityPrincipal(systemid, uniqueid);
				xmlRelatedIntegrationpackage.appendXML(xmlRelatedSecurityPrincipal);
			}
		});
		gdResponse.appendXML(xmlIntegrationpackages);
	}
	

	/**
	 * Read all available Active Directory Domain Systems.
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void getADSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Appends all systems of the ActiveDirectoryDomain type and logs the XML.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		XML xml = action.getSystem(null, "ActiveDirectoryDomain", null);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}
	

	/**
	 * Modify the Entra ID Connection data in the DAC
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void modifyEntraIDSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Updates a tenant system's connection parameters and its collectors. Empty new secrets
		// keep the old values sent back by the form. Changed credentials or proxy values are
		// tested against the tenant first; then the system parameters are stored, the collector
		// parameters changed and the first collector rescheduled. Each failure carries its error
		// key as an exception message into setError.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemid = gdRequest.getParameter("systemid");

		String authority = gdRequest.getParameter("authority");
		gdRequest.log.info("...authority: " + authority);
		String tenant = gdRequest.getParameter("tenant");
		gdRequest.log.info("...tenant: " + tenant);
		String clientid = gdRequest.getParameter("clientid");
		gdRequest.log.info("...clientid: " + clientid);
		String secret = gdRequest.getParameter("secret");	
		if (secret != null) {
			gdRequest.log.info("...secret successfully read.");	
		}

		String scope = gdRequest.getParameter("scope");		
		gdRequest.log.info("...scope: " + scope);		
		String tenantname = gdRequest.getParameter("tenantname");		
		gdRequest.log.info("...tenantname: " + tenantname);	
		String connecteddomain = gdRequest.getParameter("connecteddomain");	
		gdRequest.log.info("...connecteddomain: " + connecteddomain);
		String clientid_old = gdRequest.getParameter("clientid-old");		
		gdRequest.log.info("...clientid_old: " + clientid_old);
		String secret_old = gdRequest.getParameter("secret-old");		
		if (secret_old != null) {
			gdRequest.log.info("...secret_old successfully read.");
		}
		String proxyusername_old = gdRequest.getParameter("proxyusername-old");		
		gdRequest.log.info("...proxyusername_old: " + proxyusername_old);
		String proxypassword_old = gdRequest.getParameter("proxypassword-old");		
		if (proxypassword_old != null) {
			gdRequest.log.info("...proxypassword_old successfully read.");
		}
		String proxyhost = gdRequest.getParameter("proxyhost");	
		gdRequest.log.info("...proxyhost: " + proxyhost);
		String proxyhost_old = gdRequest.getParameter("proxyhost-old");	
		gdRequest.log.info("...proxyhost_old: " + proxyhost_old);
		String proxyport = gdRequest.getParameter("proxyport");	
		gdRequest.log.info("...proxyport: " + proxyport);
		String proxyport_old = gdRequest.getParameter("proxyport-old");	
		gdRequest.log.info("...proxyport_old: " + proxyport_old);
		String sslproxy = gdRequest.getParameter("sslproxy");		
		gdRequest.log.info("...sslproxy: " + sslproxy);
		String proxyusername = gdRequest.getParameter("proxyusername");		
		gdRequest.log.info("...proxyusername: " + proxyusername);
		String proxypassword = gdRequest.getParameter("proxypassword");	
		if (proxypassword != null) {
			gdRequest.log.info("...proxypassword successfully read.");		
		}
		String schedule = gdRequest.getParameter("schedule");	
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");	
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);
		// A newly entered secret is encrypted with the decryptionhash from the gadget
		// configuration, not with the session's DAC system hash used by checkEntraIDConnection. An
		// empty or missing secret is replaced by secret-old.
		if (secret != null && !secret.equalsIgnoreCase("")) {
			try {
				secret = Encryption.encrypt(secret, EntraID.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				
			}
		} else {
			secret = secret_old;
		}
		
		// The proxy password follows the same rule: a new value is encrypted, and an empty one
		// falls back to proxypassword-old.
		if (proxypassword != null && !proxypassword.equalsIgnoreCase("")) {
			try {
				proxypassword = Encryption.encrypt(proxypassword, EntraID.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				
			}
		} else {
			proxypassword = proxypassword_old;
		}
		
		try {
			// Five zeros stand for no schedule here, as in createEntraIDSystem.
			if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
				schedule = "";
			}
			
			// Check the connection parameters in order to find errors before moving on
			if (!secret_old.equals(secret)
					|| !clientid_old.equals(clientid)
					|| !proxyusername_old.equals(proxyusername)
					|| !proxypassword_old.equals(proxypassword)
					|| !proxyhost_old.equals(proxyhost)
					|| !proxyport_old.equals(proxyport)
					) {
			
				// The connection is tested only when the secret, the client id or a proxy value
				// differs from its -old value. Changes to authority, tenant, scope or
				// connecteddomain alone skip the test. Example: if only the schedule changed and
				// the secret field was left empty, secret equals secret-old and no test runs. All
				// six -old parameters must be present for the comparison.
				DACConnector connector = new DACConnector(dacsession, "6", "213", "210;211;212;213", "", "210;211;212");
				XML xmlConnectionParameters = new XML("parameters");
				xmlConnectionParameters.appendNode("authority", authority);
				xmlConnectionParameters.appendNode("tenant", tenant);
				xmlConnectionParameters.appendNode("clientid", clientid);
				xmlConnectionParameters.appendNode("secret", secret);
				xmlConnectionParameters.appendNode("scope", scope);
				xmlConnectionParameters.appendNode("tenantname", tenantname);
				xmlConnectionParameters.appendNode("proxyhost", proxyhost);
				xmlConnectionParameters.appendNode("proxyport", proxyport);
				xmlConnectionParameters.appendNode("sslproxy", sslproxy);
				xmlConnectionParameters.appendNode("proxyusername", proxyusername);
				xmlConnectionParameters.appendNode("proxypassword", proxypassword);
				if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
					xmlConnectionParameters.appendNode("connecteddomain", connecteddomain);
				}
				XML xmlResponse = connector.checkConnection(xmlConnectionParameters);
				// The connector's answer must contain connected with the text true in any case;
				// otherwise the modification stops before anything is stored.
				if (!xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
					throw new Exception("ERROR_ENTRAIDSYSTEM_NOCONNECTION");
				}
			}			
			
			// Store the new parameters in the system
			DACAction action = new DACAction(dacsession);
			// The system parameters are written first, so if the collector step below fails, the
			// new values stay stored.
			DACSystemDataHelper systemhelper = action.getSystemhelper();
			DACParameters dacparameters = new DACParameters("");
			dacparameters.add("authority", authority);
			dacparameters.add("tenant", tenant);
			dacparameters.add("clientid", clientid);
			dacparameters.add("secret", secret);
			dacparameters.add("scope", scope);
			dacparameters.add("tenantname", tenantname);
			dacparameters.add("proxyhost", proxyhost);
			dacparameters.add("proxyport", proxyport);
			dacparameters.add("sslproxy", sslproxy);
			dacparameters.add("proxyusername", proxyusername);
			dacparameters.add("proxypassword", proxypassword);
			if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
				dacparameters.add("connecteddomain", connecteddomain);
			}
			dacparameters.add("schedule", schedule);
			gdRequest.log.info("...modifying System with name: " + tenantname);
			try {
				systemhelper.modify(systemid, dacparameters);
			} catch (DACException e) {
				// The DACException is replaced by the key ERROR_MODIFIYING_SYSTEM.
				throw new Exception("ERROR_MODIFIYING_SYSTEM");
			}
			
			// Modify the collector parameters and reschedule the first collector
			try {
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
				// Collector changes need engine "1" to be ready; otherwise ERROR_CE_NOTREADY is
				// thrown.
				if(daccollectorengine.isReady()) { 
					XML xmlParameters = new XML("parameters");
					xmlParameters.appendNode("authority", authority);
					xmlParameters.appendNode("tenant", tenant);
					xmlParameters.appendNode("clientid", clientid);
					xmlParameters.appendNode("secret", secret);
					xmlParameters.appendNode("scope", scope);
					xmlParameters.appendNode("tenantname", tenantname);
					xmlParameters.appendNode("proxyhost", proxyhost);
					xmlParameters.appendNode("proxyport", proxyport);
					xmlParameters.appendNode("sslproxy", sslproxy);
					xmlParameters.appendNode("proxyusername", proxyusername);
					xmlParameters.appendNode("proxypassword", proxypassword);
					if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
						xmlParameters.appendNode("connecteddomain", connecteddomain);
					}
					// modifyCollectors gets the system id, a null second argument, the loglevel,
					// the history and statistic day limits as sent, and the connection parameters.
					if (!systemhelper.modifyCollectors(systemid, null, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters)) {
						throw new DACException("ERROR_MODIFY_PARAMETERS");
					}
					// Only the first collector of the system is rescheduled, with the new
					// schedule; this method reschedules no other collector.
					String firstcollectorid = String.valueOf(systemhelper.getFirstCollectorIdForSystem(systemid));
					if (!daccollectorengine.modifyCollector(firstcollectorid, null, null, schedule, null, null, null, null)) {
						throw new DACException("ERROR_RESCHEDULE_COLLECTOR");
					}
				} else { 
					throw new DACException("ERROR_CE_NOTREADY");
				}
			} catch (DACException e) {
				// Collector errors are rethrown as plain exceptions carrying their key, so they
				// reach setError like the other errors.
				throw new Exception(e.getLocalizedMessage());
			}
			
			gdResponse.setSuccess("SUCCESS_ENTRAIDSYSTEM_MODIFY");

			
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		gdResponse.setXMLLogFilter("//parameters");
		
	}
	

	/**
	 * Read an Entra ID License Plan History Data.
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws DACException 
	 * 
	 */
	public void getHistoryLicenseplanData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("getHistoryLicenseplanData()...[running]");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		
		// ftDays is passed unparsed. The helper takes uniqueid, days and systemid, in that order.
		XML xmlHistoryLicenseplanData = dacHistoryDataHelper.getHistoryLicenseplanData(uniqueid, days, systemid);
		gdRequest.log.info("getHistoryLicenseplanData...:" + xmlHistoryLicenseplanData);
		
		gdResponse.appendXML(xmlHistoryLicenseplanData);
	}
	

	/**
	 * Read an Entra ID License Plan History Data by Object Code.
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws DACException 
	 * 
	 */
	public void getHistoryLicenseplanDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("getHistoryLicenseplanDataByObjectcode()...[running]");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		String objectcode = gdRequest.getParameter("ftObjectcode");
		
		// Argument order: uniqueid, object code, days, systemid.
		XML xmlHistoryLicenseplanDataByObjectcode = dacHistoryDataHelper.getHistoryLicenseplanDataByObjectcode(uniqueid, objectcode, days, systemid);
		gdRequest.log.info("getHistoryLicenseplanDataByObjectcode...:" + xmlHistoryLicenseplanDataByObjectcode);
		
		gdResponse.appendXML(xmlHistoryLicenseplanDataByObjectcode);
	}
	

	/**
	 * Read the integration package and the collector engines to check the required components
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception 
	 * 
	 */
	public void checkRequiredComponentStatus(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// Appends the integration package in the session language, then the session's collector
		// engines, so one response carries both.
		gdResponse.appendXML(DataHelper.getIntegrationpackage(dacsession, gdSession.getLanguage()));
		gdResponse.appendXML(dacsession.getDACCollectorEnginesXML());
	}
	
	
	/**
	 * Appends the role user-assignment summary from the role helper, without parameters.
	 */
	public void getRoleUserAssignmentSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getRoleUserAssignmentSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDRoleDataHelper().getRoleUserAssignmentSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the top-five role assignment summary from the role helper, without parameters.
	 */
	public void getRoleAssignmentTop5SummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getRoleAssignmentTop5SummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDRoleDataHelper().getRoleAssignmentTop5SummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the license status summary from the license plan helper, without parameters.
	 */
	public void getLicenseStatusSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseStatusSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseStatusSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the license assignment summary from the license plan helper, without parameters.
	 */
	public void getLicenseAssignmentSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseAssignmentSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseAssignmentSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Appends the top-five license assignment summary from the license plan helper, without
	 * parameters.
	 */
	public void getLicenseAssignmentTop5SummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseAssignmentTop5SummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseAssignmentTop5SummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Accepts a value as a single file-name segment. null is accepted; otherwise File.getName must
	 * return the whole value, and slashes, backslashes, "." and ".." are refused. Example:
	 * "entraid" passes and "sub/dir" and ".." fail, while "a..b" passes here although isPlainName
	 * refuses it.
	 */
	private static boolean isPathSegment(String value) {
		if (value == null) {
			return true;
		}
		return new File(value).getName().equals(value)
				&& value.indexOf('/') < 0 && value.indexOf('\\') < 0
				&& !value.equals(".") && !value.equals("..");
	}

}
