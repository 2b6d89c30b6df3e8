package de.melvinia.gadget.pages;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

/**
 * Command page with request handlers that filter, count, export and look up
 * EntraID users, groups, roles and license plans.
 */
public class command implements GadgetPage {
	
	public void filterAllLicenseplans(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("...[running]");
		String name = gdRequest.getParameter("ftLicense");
		String appliesto = gdRequest.getParameter("ftAppliesto");
		String capacilitystatus = gdRequest.getParameter("ftCapacilitystatus");
		String language = gdSession.getLanguage();
		// Defaults of 10 rows and page 1 apply when the request does not set them.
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
		// The sort field name is mapped to its lowercase counterpart so sorting does not depend on
		// letter case.
		if(sortfield.equalsIgnoreCase("name"))
			sortfield = "namelow";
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

		// This second mapping runs after the first, so a value already turned into "namelow" above
		// stays as it is.
		if(sortfield.equals("name"))
			sortfield = "namelow_" + language;	
		else if(sortfield.equals("description"))
			sortfield = "descriptionlow";
		
		// Check for pagination and sorting
		// Page requested with enable sort options
		ParameterBox box = new ParameterBox();
		// Pages after the first reuse the result count cached in the session under the response
		// style, so page 1 must be requested first for that style or the cached value is null.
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
		box.addParameter("EntraIDLicensePlan", "appliesTo", appliesto, SearchDetail.EQUAL);
		box.addParameter("EntraIDLicensePlan", "capabilityStatus", capacilitystatus, SearchDetail.EQUAL);
		// A null systemid is passed when no tenant was chosen; the other criteria are passed even
		// when the request left them unset.
		box.addParameter("EntraIDTenant", "systemid", systemid, SearchDetail.EQUAL);

		// On a DACException the response is marked as an error and nothing is appended.
		try {
			XML xmlfilterEntraIDLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().filterAllEntraIDLicenseplans(box, language);

			// Temporarly save nodecount of search results in session
			if (page == 1) {
				String nodeCount = xmlfilterEntraIDLicenseplans.findNode("//page/count").getText();
				gdRequest.log.debug("filterAllLicenseplans()...save nodecount " + nodeCount
						+ " to session with id: " + gdResponse.getStyle());
				gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}

			gdResponse.appendXML(xmlfilterEntraIDLicenseplans);
		} catch (DACException e) {
			gdRequest.log.error("filterAllLicenseplans()...[ERROR]: ", e);
			gdResponse.setError();
		}
	}

	/**
	 * Exports all groups matching the filter criteria as PDF, CSV or HTML through the shared
	 * export engine.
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
		String isconnected = gdRequest.getParameter("ftDirectorySync");
		String mailenabled = gdRequest.getParameter("ftMailenabled");
		
		gdRequest.log.info("#############################");
		gdRequest.log.info("...groupname:" + groupname);
		gdRequest.log.info("...namelow:" + groupname.toLowerCase());
		gdRequest.log.info("...description:" + description);
		gdRequest.log.info("...directorysync:" + isconnected);
		gdRequest.log.info("...category:" + category);
		gdRequest.log.info("...mailenabled:" + mailenabled);
		gdRequest.log.info("...membershiptype:" + membershiptype);
		gdRequest.log.info("#############################");
		
		// Optional tenant filter
		String systemid = null;
		if (gdRequest.getParameter("ftSystemid") != null && gdRequest.getParameter("ftSystemid").equals("") != true) {
			systemid = gdRequest.getParameter("ftSystemid");
		}
		
		try {		
			// The export requests a single page of up to 99999 groups sorted by lowercase name
			// ascending, so the file holds every match up to that limit rather than one screen
			// page.
			XML xmlfilterAllEntraIDGroups = dacaction.getEntraIDGroupDataHelper().filterAllEntraIDGroups(groupid, groupname.toLowerCase(), description.toLowerCase(), isconnected, category, membershiptype, mailenabled, systemid, 99999, 1, "namelow", "string", "asc");

			// Build XML to create document
			XML xmlData = new XML("data");
			xmlData.appendXML(xmlfilterAllEntraIDGroups);

			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			// HTML and PDF keep UTF-8; only CSV switches to Windows-1252.
			String encoding = "UTF-8";		  // UTF-8 as default for HTML and PDF
	
			// Any exporttype other than pdf or csv, compared without case, falls through to HTML.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				// Only the PDF group export has a landscape style sheet; any orientation other
				// than "landscape" uses the portrait one.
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
				// The CSV encoding is set both on the export document and on the response below,
				// so the rendered bytes and the declared charset agree.
				encoding = "Windows-1252";
			} else {
				gdRequest.log.info("HTML detected1");
				stylefile = "entraid_groups_list_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			}

			ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile,	documenttype);
			exportDocument.setEncoding(encoding);
			
			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			// The response type follows the same branches as the style sheet choice: PDF and CSV
			// are sent as attachments, HTML as a file.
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
	 * Returns one page of users matching the filter criteria, with the page, size and tenant rules
	 * used by the license plan filter.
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

		// The display sort keys are mapped to their lowercase fields; any other value is passed
		// through unchanged.
		if(sortfield.equals("name"))
			sortfield = "namelow";	
		else if(sortfield.equals("surname"))
			sortfield = "surnamelow";	
		else if(sortfield.equals("givenname"))
			sortfield = "givennamelow";	
		else if(sortfield.equals("identityissuer"))
			sortfield = "identityissuerlow";	
		
		try {

			// Name fields are lowercased to match the lowercase stored values and must be present
			// in the request.
			XML xmlfilterAllUsers = dacaction.getEntraIDUserDataHelper().filterAllUsers(userid, username.toLowerCase(), surname.toLowerCase(),
					givenname.toLowerCase(), matching, usertype, directorysync, lastlogin, status, systemid, pagesize,
					page, sortfield, sorttype, sortdirection);

			gdResponse.appendXML(xmlfilterAllUsers);
		} catch (DACException e) {
			e.printStackTrace();
		}

	}
	


	/**
	 * Returns one page of groups matching the filter criteria; no count is cached, so every page
	 * is requested the same way.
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
			XML xmlfilterAllGroups = dacaction.getEntraIDGroupDataHelper().filterAllEntraIDGroups(groupid, groupname.toLowerCase(), description.toLowerCase(), isconnected, category,
					membershiptype, mailenabled, systemid, pagesize, page, sortfield, sorttype, sortdirection);
			
			gdResponse.appendXML(xmlfilterAllGroups);
		} catch (DACException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Returns counts of users, groups, roles and license plans for one tenant, followed by the
	 * list of all tenants.
	 */
	public void getAdminQuickfilterCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);

		gdRequest.log.info("getAdminQuickfilterCounts()...[running]");
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("getAdminQuickfilterCounts()...[systemid]" + systemid);
		
		// Retrieve counts for users, groups, roles and licenseplans
		Long countUsers = dacaction.getEntraIDUserDataHelper().count(systemid);
		gdResponse.appendNode("countusers", countUsers.toString());
		Long countGroups = dacaction.getEntraIDGroupDataHelper().count(systemid);
		gdResponse.appendNode("countgroups", countGroups.toString());
		Long countRoles = dacaction.getEntraIDRoleDataHelper().count(systemid);
		gdResponse.appendNode("countroles", countRoles.toString());
		Long countLicenseplans = dacaction.getEntraIDLicenseplanDataHelper().count(systemid);
		gdResponse.appendNode("countlicenseplans", countLicenseplans.toString());

		// Also add all tenants
		XML xmlAllEntraIDTenants = dacaction.getDACSystemDataHelper().search("EntraIDTenant", "");
		gdResponse.appendXML(xmlAllEntraIDTenants);
	}
	
	
	/**
	 * Uses the base DACAction because listing tenants needs only the system data helper.
	 */
	public void getAllEntraIDTenants(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		gdRequest.log.info("...[running]");
		
		XML xmlAllEntraIDTenants = dacaction.getDACSystemDataHelper().search("EntraIDTenant", "");
		gdResponse.appendXML(xmlAllEntraIDTenants);
		
	}
	

	/**
	 * Returns the details of one user identified by uniqueid.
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
			XML xmlUserDetails = dacaction.getEntraIDUserDataHelper().getDetails(uniqueid);

			// The result of this call is not used in this method.
			dacsession.getRelatedIntegrationpackagesBySystemtype(gdSession.getLanguage(), systemtype);
			
			// Check for all user memberships
			XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembershipForUser(uniqueid);

			XML xmlEntraIDGroupManager = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagersForUser(uniqueid);
			
			XML xmlEntraIDRoleMemberships = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembershipForUser(uniqueid);

			XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper()
					.getEntraIDLicenseplanMembershipForUser(uniqueid, gdSession.getLanguage());

			// Attach the service plans of each license membership
			xmlEntraIDLicenseMemberships.getElementStream().forEach(element -> {
				XML test = new XML(element);
				// Every license membership element must contain a licenseuniqueid node for this
				// lookup.
				String licenseuniqueid = test.findNode("licenseuniqueid").getText();
				XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForUserByLicense(uniqueid, licenseuniqueid, gdSession.getLanguage());
				test.appendXML(xmlServiceplans);
			});
			
			
			// Each result set is wrapped in its own named element under data, which separates the
			// four membership lists in the export input.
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

			// Unlike the group export, the user details PDF has a single style sheet and
			// orientation only gets logged.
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


}
