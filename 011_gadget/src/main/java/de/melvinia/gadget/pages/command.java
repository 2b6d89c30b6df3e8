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

/**
 * Request handlers of the EntraID gadget page, among them the export and
 * filter of EntraID users, roles and license plans.
 */
public class command implements GadgetPage {

  public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {

  }

  public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    defaultmethod(gdRequest, gdSession, gdResponse);
  }

  /**
   * This appends the component XML for the current DAC session and then runs the default handler.
   */
  public void checkComponents(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    XML xmlComponents  = DataHelper.getComponents(dacsession, gdSession.getLanguage());
    gdResponse.appendXML(xmlComponents);
    this.defaultmethod(gdRequest, gdSession, gdResponse);
  }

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
		// An empty ftSystemid is treated the same as an absent one, leaving systemid null so that
		// no system restriction is applied.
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
      // The page size 999999 with page 1 puts every matching user into one page, since the export
      // has no paging of its own. The sort is fixed to "namelow" ascending, and any sort
      // parameters sent with the request are ignored here.
      XML xmlfilterAllUsers = dacaction.getEntraIDUserDataHelper().filterAllUsers(userid, username, surname, givenname, matching, usertype, directorysync, lastlogin, status, systemid, 999999, 1, "namelow", "string", "asc");
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterAllUsers);

      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

			// The exporttype parameter is required, since a null value throws here. Any value
			// other than "pdf" or "csv", ignoring case, produces HTML.
			if(exporttype.equalsIgnoreCase("pdf"))
      {
        documenttype = DocumentType.DOCUMENTFORMAT_PDF;
				// Landscape is chosen only for PDF, and the orientation parameter is dereferenced
				// only on this path. Any value other than "landscape" gives the portrait
				// stylesheet.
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
        stylefile = "entraid_users_list_csv.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_CSV;
        // CSV is rendered and sent as Windows-1252, not UTF-8. The renderer encoding and the
        // response encoding set further down must stay the same, or non-ASCII characters in the
        // file will not decode correctly.
        encoding = "Windows-1252";
      }
      else
      {
        stylefile = "entraid_users_list_html.xsl";
        documenttype = DocumentType.DOCUMENTFORMAT_HTML;
      }

      ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      exportDocument.setEncoding(encoding);
      byte[] data = EntraID.exportengine.render(exportDocument, xmlData);

			if(exporttype.equalsIgnoreCase("pdf"))
      {
        // PDF and CSV go out as downloads ("ATTACHMENT"), while HTML uses the "FILE" type.
        gdResponse.setType("ATTACHMENT");
        gdResponse.setFile("entraid_users_list.pdf", data);
      }
      else
      if(exporttype.equalsIgnoreCase("csv"))
      {
        // This must match the encoding given to the ExportDocument for CSV above.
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
      // A failed query or render is logged, and the response is marked as an error instead of
      // carrying a file.
      gdRequest.log.error("...[ERROR]: ",e);
      gdResponse.setError();
    }
  }

  /**
   * This export honours the page, size and sort parameters, so it writes only the requested page,
   * 10 rows by default, unlike the user export, which fetches every row.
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

		String tenants = gdRequest.getParameter("ftDomain");
		String name = gdRequest.getParameter("ftRolename");
		String description = gdRequest.getParameter("ftRoledescription");
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		// Only a null or empty value falls back to the default. A non-numeric page or size throws
		// NumberFormatException, which the catch below does not handle because it sits outside the
		// try block.
		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");

		String sortfield = gdRequest.getParameter("sortfield");
		// The client's column names "name" and "description" map to the lowercased properties that
		// the search also filters on. The match ignores case, and any other value is passed
		// through unchanged as the sort property. A missing sortfield parameter throws a
		// NullPointerException here.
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

    // This repeats the mapping above with a case-sensitive match. After the first mapping the
    // value can no longer equal "name" or "description", so this block never changes anything.
    if(sortfield.equals("name"))
		{
			sortfield = "namelow";
		}
		else if(sortfield.equals("description"))
		{
			sortfield = "descriptionlow";
		}

		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		// Both text filters are lowercased and matched as prefixes against the lowercased
		// properties, so the search ignores case. A missing ftRolename or ftRoledescription
		// parameter throws a NullPointerException, because only ftSystemid, page and size are
		// checked for null or empty.
		box.addParameter("EntraIDRole", "namelow", name.toLowerCase(), SearchDetail.STARTS_WITH);
    box.addParameter("EntraIDRole", "descriptionlow", description.toLowerCase(), SearchDetail.STARTS_WITH);
		// When ftSystemid is absent or empty, systemid stays null rather than becoming an empty
		// string.
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

    try
    {
      XML xmlfilterAllEntraIDRoles = dacaction.getEntraIDRoleDataHelper().filterAllEntraIDRoles(box);
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterAllEntraIDRoles);

      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

			gdRequest.log.info("orientation...: "+orientation );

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
   * This returns one page of roles as XML for the list view. On page 1 it also caches the total
   * count for the paging of later pages.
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

		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");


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

		// This is a case-sensitive repeat of the mapping above, and it has no effect once that
		// mapping has run.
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

		// A page number of 0 or below also takes this branch, because only page greater than 1
		// uses the cached count.
		if(page>1)
		{
			gdRequest.log.debug("filterAllRoles()...request to page "+page+", get cached nodecount from session.");
			// The total node count found by the page-1 query is cached in the session under the
			// response style key, so later pages reuse it and skip recounting. A request for page
			// 2 or higher with no earlier page-1 request under the same style reads whatever that
			// session key holds, possibly null.
			String nodecount = (String)gdSession.getParameterFromSession(gdResponse.getStyle());
			gdRequest.log.debug("filterAllRoles()...cached nodecount: "+nodecount);
			box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield , sorttype);
		}
		else
		{
			gdRequest.log.debug("filterAllRoles()...request to page "+page+" do not use cached nodecount.");
			box.pageAndSort(pagesize, page, sortdirection, sortfield , sorttype);
		}

		box.addParameter("EntraIDRole", "namelow", name.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDRole", "descriptionlow", description.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

		try
		{
		  XML xmlfilterAllEntraIDRoles = dacaction.getEntraIDRoleDataHelper().filterAllEntraIDRoles(box);

		  // Only page 1 stores the count, so the cached value stays fixed while the user pages
		  // through one result set. Changing the filters without going back to page 1 keeps the
		  // old count.
		  if(page==1)
			{
		    String nodeCount = xmlfilterAllEntraIDRoles.findNode("//page/count").getText();
				gdRequest.log.debug("filterAllUsers()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle());
				gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}

		  gdResponse.appendXML(xmlfilterAllEntraIDRoles);
		}
		catch(DACException e)
		{
			gdRequest.log.error("filterAllRoles()...[ERROR]: ",e);
		  gdResponse.setError();
		}
  }

  /**
   * This export takes the page, size and sort parameters in the same way as the role export, so
   * its output is limited to one page. Names are matched in the session language.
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

		String name = gdRequest.getParameter("ftLicense");
		String appliesto = gdRequest.getParameter("ftAppliesTo");
		String capabilitystatus = gdRequest.getParameter("ftCapabilityStatus");


		String language = gdSession.getLanguage();
		int pagesize = 10;
		int page = 1;
		String systemid = null;

		if(gdRequest.getParameter("page")!=null&&!gdRequest.getParameter("page").equals(""))page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size")!=null&&!gdRequest.getParameter("size").equals(""))pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		if(gdRequest.getParameter("ftSystemid")!=null&&!gdRequest.getParameter("ftSystemid").equals(""))systemid = gdRequest.getParameter("ftSystemid");


		String sortfield = gdRequest.getParameter("sortfield");
		// License plan names are stored per language, so the sort property becomes, for example,
		// "namelow_de" when the session language is "de". The filter below uses the same property.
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

		// This repeats the mapping above and has no effect afterward.
		if(sortfield.equals("name"))
		{
			sortfield = "namelow_"+language;
		}

		ParameterBox box = new ParameterBox();
		box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		// The name filter is a lowercased prefix match on the property for the session language. A
		// missing ftLicense parameter throws a NullPointerException.
		box.addParameter("EntraIDLicensePlan", "namelow_"+language, name.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("EntraIDLicensePlan", "appliesTo", appliesto, SearchDetail.EQUAL);
		box.addParameter("EntraIDLicensePlan", "capabilityStatus", capabilitystatus, SearchDetail.EQUAL);
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

    try
    {
      XML xmlfilterEntraIDLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().filterAllEntraIDLicenseplans(box, language);
      XML xmlData = new XML("data");
      xmlData.appendXML(xmlfilterEntraIDLicenseplans);

      DocumentType documenttype = null;
      String stylefile = "";
      String encoding = "UTF-8";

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

}
