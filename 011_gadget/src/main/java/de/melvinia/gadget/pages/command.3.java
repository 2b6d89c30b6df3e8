package de.melvinia.gadget.pages;

import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.xml.XML;

public class command implements GadgetPage {

	/**
	 * Each handler takes the DACSession stored under "dacsession" in the gadget session and builds
	 * a new DACActionEntraID from it on every call. Nothing is kept between requests.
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
	 * Collects the group's details, members, managers and licence memberships with their service
	 * plans, then renders them as PDF, CSV or HTML according to "exporttype". The "orientation"
	 * parameter is only logged.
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
			XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());

			// attach the service plans to each licence membership
			xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

				// The service plans are appended through this wrapper of p, and the loop runs
				// before the memberships are placed under "licensememberships", so whatever the
				// wrapper adds to p is exported with them.
				XML test = new XML(p);

				// Each membership element is expected to carry a licenseuniqueid child, and its
				// text is used as the licence key for the service plan lookup.
				String licenseuniqueid = test.findNode("licenseuniqueid").getText();

				// The lookup is keyed by the group's uniqueid together with this element's licence
				// id, so each membership gets only the plans of its own licence. This makes one
				// helper call per membership.
				XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForGroupByLicense(uniqueid, licenseuniqueid, session.getLanguage());
				test.appendXML(xmlServiceplans);

			});

			// The root "data" element holds the group details directly, then the groupmembers,
			// groupmanagers and licensememberships wrappers in that order. The group stylesheets
			// read this layout.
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
			// The whole export tree is written to the info log on every export.
			request.log.info(xmlData + "");
			request.log.info("########################");
			// Choose the export format and the stylesheet.

			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";
			// Only "pdf" and "csv", in any letter case, select those formats. Any other value,
			// including an unknown one, falls through to HTML.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				stylefile = "entraid_groups_details_pdf.xsl";
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_groups_details_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				// CSV is rendered as Windows-1252, while PDF and HTML keep UTF-8. The response
				// encoding set for CSV further down uses the same charset, so both must be changed
				// together.
				encoding = "Windows-1252";

			} else {

				request.log.info("HTML detected1");

				stylefile = "entraid_groups_details_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;

			}

			// The session language is passed along with the stylesheet, so one stylesheet serves
			// every language.
			ExportDocument exportDocument = new ExportDocument(session.getLanguage(), stylefile, documenttype);

			exportDocument.setEncoding(encoding);

			// Rendering throws ExportException, which is caught below. The response is then only
			// flagged with setError, and no file is set.
			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			// This branch repeats the format choice above and must stay in step with it. PDF and
			// CSV are sent as downloads (ATTACHMENT), while HTML is sent as FILE.
			if (exporttype.equalsIgnoreCase("pdf")) {
				response.setType("ATTACHMENT");
				response.setFile("entraid_groups_details.pdf", data);
			} else if (exporttype.equalsIgnoreCase("csv")) {
				// This matches the Windows-1252 encoding given to the export document for CSV.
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

	public void getRootGroupsForTree(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String systemid = request.getParameter("systemid");

		XML xmlRootEntraIDGroupsForTree = dacaction.getEntraIDGroupDataHelper().getRootEntraIDGroupsForTree(systemid);

		response.appendXML(xmlRootEntraIDGroupsForTree);
	}

	/**
	 * This is the only handler that declares DACException, so a failure there reaches the caller
	 * instead of being handled here.
	 */
	public void getGroupOwnGroup(GadgetRequest request, GadgetSession session, GadgetResponse response) throws DACException {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlGroupOwnGroup = dacaction.getEntraIDGroupDataHelper().getGroupOwnGroup(uniqueid);

		response.appendXML(xmlGroupOwnGroup);
	}

	public void getGroupMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDGroupMembers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembers(uniqueid, systemid);

		response.appendXML(xmlEntraIDGroupMembers);
	}

	public void getGroupManagers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDGroupManagers = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagers(uniqueid, systemid);
		response.appendXML(xmlEntraIDGroupManagers);
	}

	public void getGroupMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupMembershipForUser(uniqueid);
		response.appendXML(xmlEntraIDGroupMemberships);
	}

	public void getGroupManagersForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDGroupMemberships = dacaction.getEntraIDGroupDataHelper().getEntraIDGroupManagersForUser(uniqueid);
		response.appendXML(xmlEntraIDGroupMemberships);
	}

	public void getRoleDetails(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		// The response object itself is written to the debug log before any work is done.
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
	 * Renders a role's details and members as PDF, CSV or HTML. The format rules and encodings are
	 * the same as in exportGroupDetails, but with the role stylesheets and file names.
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

			// The root "data" element holds the role details directly, followed by the
			// "rolemembers" wrapper. The role stylesheets read this layout.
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
			// Only "pdf" and "csv", in any letter case, select those formats. Any other value
			// falls through to HTML.
			if (exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				stylefile = "entraid_roles_details_pdf.xsl";
			} else if (exporttype.equalsIgnoreCase("csv")) {
				stylefile = "entraid_roles_details_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				// CSV uses Windows-1252, and the response encoding set for CSV below must match
				// it.
				encoding = "Windows-1252";

			} else {

				stylefile = "entraid_roles_details_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;

			}

			ExportDocument exportDocument = new ExportDocument(session.getLanguage(), stylefile, documenttype);

			exportDocument.setEncoding(encoding);

			byte[] data = EntraID.exportengine.render(exportDocument, xmlData);
			// The format choice is repeated here and must match the stylesheet choice above.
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

	public void getEntraIDRoleMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDRoleMemberships = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembershipForUser(uniqueid);
		response.appendXML(xmlEntraIDRoleMemberships);

	}

	public void getRoleMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDRoleMembers = dacaction.getEntraIDRoleDataHelper().getEntraIDRoleMembers(uniqueid, systemid);
		response.appendXML(xmlEntraIDRoleMembers);


	}

	public void getLicenseMembers(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");
		String systemid = request.getParameter("systemid");

		XML xmlEntraIDLicenseplanMembers = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembers(uniqueid, systemid);
		response.appendXML(xmlEntraIDLicenseplanMembers);

	}

	public void getEntraIDLicenseplanMembershipForUser(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForUser(uniqueid, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * The user and the licence come from the separate parameters "uniqueiduser" and
	 * "uniqueidlicense", not from "uniqueid".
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
	 * Export variant of getEntraIDLicenseplanMembershipForUser: each membership is sent together
	 * with its service plans.
	 */
	public void getEntraIDLicenseplanMembershipForUser_Export(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForUser(uniqueid, session.getLanguage());

		// Each licence membership of the user gets its own service plans attached before the whole
		// list is sent. This makes one helper call per licence.
		xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

			XML test = new XML(p);
			// The licenseuniqueid child of each membership element supplies the licence id for the
			// lookup.
			String licenseuniqueid = test.findNode("licenseuniqueid").getText();

			// The user's uniqueid is used as the owner here, unlike the group variants, which pass
			// the group's uniqueid.
			XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForUserByLicense(uniqueid, licenseuniqueid, session.getLanguage());
			test.appendXML(xmlServiceplans);

		});

		// The list is sent after the loop, so the service plans added in it are part of the
		// response.
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	public void getEntraIDServicePlansForLicense(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueidlicense = request.getParameter("uniqueidlicense");

		request.log.info("...uniqueidlicense: " + uniqueidlicense);

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForLicense(uniqueidlicense, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	public void getTenantsForGroupTree(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String systemid = request.getParameter("systemid");

		XML xmlRootGroupsForTree = dacaction.getEntraIDGroupDataHelper().getTenantsForGroupTree(systemid);

		response.appendXML(xmlRootGroupsForTree);
	}

	public void getEntraIDLicenseplanMembershipForGroup(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

	/**
	 * The group and the licence come from the separate parameters "uniqueidgroup" and
	 * "uniqueidlicense".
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
	 * Export variant of getEntraIDLicenseplanMembershipForGroup: each membership is sent together
	 * with its service plans.
	 */
	public void getEntraIDLicenseplanMembershipForGroup_Export(GadgetRequest request, GadgetSession session, GadgetResponse response) {
		DACSession dacsession = (DACSession) session.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		request.log.info("...[running]");

		String uniqueid = request.getParameter("uniqueid");

		XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembershipForGroup(uniqueid, session.getLanguage());

		// Same enrichment as exportGroupDetails: every licence membership of the group gets the
		// service plans of its licence before the list is sent.
		xmlEntraIDLicenseMemberships.getElementStream().forEach(p -> {

			XML test = new XML(p);
			String licenseuniqueid = test.findNode("licenseuniqueid").getText();

			XML xmlServiceplans = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForGroupByLicense(uniqueid, licenseuniqueid, session.getLanguage());
			test.appendXML(xmlServiceplans);

		});

		// The list is sent after the loop, so the service plans added in it are part of the
		// response.
		response.appendXML(xmlEntraIDLicenseMemberships);

	}

}
