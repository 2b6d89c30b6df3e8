package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Governance;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.OrderBy;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACSessionException;
import org.apache.commons.lang3.StringUtils;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACReport;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import java.util.HashMap;
import java.util.Map;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.daccord.DACHistoryDataHelper;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceCertificationDataHelper;
import java.util.Arrays;

/**
 * Gadget page whose public methods each take the request, session and response. They read the
 * "dacsession" object from the gadget session and append their XML result to the response.
 */
public class command implements GadgetPage {

	public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}

	public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// The default data request does the same as defaultmethod, which does nothing.
		this.defaultmethod(gdRequest, gdSession, gdResponse);
	}
	
	/**
	 * Returns person slider details (count of each tab)
	 */
	public void getPersonSliderDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		gdRequest.log.debug("...[globaluniqueid]: " + globaluniqueid);
		try {
			// All counts are filtered by the globaluniqueid request parameter.
			XML xmlPersonDetails = dacaction.getPersonDetails(globaluniqueid);

			// Certification counts come from the governance certification helper, vulnerability
			// counts from the vulnerability helper, and data area counts from the static
			// DataHelper.
			XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterCertificationCountForPerson(globaluniqueid);
			XML xmlToCertifycount = dacaction.getGovernanceCertificationDataHelper().filterToCertifyCountForPerson(globaluniqueid);
			XML xmlResponsiblecertificationcount = dacaction.getGovernanceCertificationDataHelper().filterRecertificationResponsibilitiesForPersonCount(globaluniqueid);

			XML xmlVulnerabilitycount = dacaction.getGovernanceVulnerabilityDataHelper().filterVulnerabilityCountForPerson(globaluniqueid);
			XML xmlToHandlecount = dacaction.getGovernanceVulnerabilityDataHelper().filterToHandleCountForPerson(globaluniqueid);
			XML xmlResponsiblevulnerabilitycount = dacaction.getGovernanceVulnerabilityDataHelper().filterVulnerabilityResponsibilitiesForPersonCount(globaluniqueid);

			XML xmlDataareacount = DataHelper.filterDataareasForPersonCount(gdRequest.log, globaluniqueid);
			XML xmlDataarearesponsibilitycount = DataHelper.filterDataareasForResponsibleCount(gdRequest.log, globaluniqueid);

			// Only the first child of each count result is appended, in a fixed order:
			// certification, to-certify, responsible certification, vulnerability, to-handle,
			// responsible vulnerability, data area, data area responsibility. The returned person
			// details then hold all eight counts for the slider tabs.
			xmlPersonDetails.appendXML(xmlCertificationcount.getFirstChild());
			xmlPersonDetails.appendXML(xmlToCertifycount.getFirstChild());
			xmlPersonDetails.appendXML(xmlResponsiblecertificationcount.getFirstChild());

			xmlPersonDetails.appendXML(xmlVulnerabilitycount.getFirstChild());
			xmlPersonDetails.appendXML(xmlToHandlecount.getFirstChild());
			xmlPersonDetails.appendXML(xmlResponsiblevulnerabilitycount.getFirstChild());

			xmlPersonDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlPersonDetails.appendXML(xmlDataarearesponsibilitycount.getFirstChild());

			gdResponse.appendXML(xmlPersonDetails);
		} catch (DACException e) {
			// On DACException the stack trace is only printed. Nothing is appended to the response
			// and no error flag is set.
			e.printStackTrace();
		}
	}

	/**
	 * Returns account slider details (count of each tab)
	 */
	public void getAccountSliderDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");

		gdRequest.log.debug("...[globaluniqueid]: " + globaluniqueid);
		// Account details and the certification count are combined for the account slider. This
		// method catches no exception.
		XML xmlAccountDetails = DataHelper.getAccountAllDetails(gdRequest.log, globaluniqueid);
		XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterCertificationCountForAccount(globaluniqueid);
		xmlAccountDetails.appendXML(xmlCertificationcount.getFirstChild());

		gdResponse.appendXML(xmlAccountDetails);
	}

	/**
	 * Returns permission slider details (count of each tab)
	 */
	public void getPermissionSliderDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");

		gdRequest.log.debug("...[globaluniqueid]: " + globaluniqueid);
		XML xmlPermissionDetails = DataHelper.getPermissionAllDetails(gdRequest.log, globaluniqueid);
		XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterCertificationCountForPermission(globaluniqueid);
		XML xmlDataareacount = DataHelper.filterDataareasForPermissionCount(gdRequest.log, globaluniqueid);
		XML xmlFunctionalareacount = DataHelper.filterFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid);

		xmlPermissionDetails.appendXML(xmlCertificationcount.getFirstChild());
		// The data area and functional area counts are appended only when present. Without them,
		// only details and the certification count are returned.
		if(xmlDataareacount != null)
			xmlPermissionDetails.appendXML(xmlDataareacount.getFirstChild());
		if(xmlFunctionalareacount != null)
			xmlPermissionDetails.appendXML(xmlFunctionalareacount.getFirstChild());
		
		gdResponse.appendXML(xmlPermissionDetails);
	}
	
	/**
	 * Get person count for inititial page display of every person existing
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getEveryPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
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
	 * Returns the person count for the manager given by the managerid request parameter.
	 */
	public void getEveryAssignedPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
				
		String managerid = gdRequest.getParameter("managerid");
		// managerid is passed through as received, unchecked.
		gdResponse.appendXML(dacaction.getEveryAssignedPersonCount(managerid));
	}

	/**
	 * Returns the information for the recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getPersonRecertificationQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// This count takes no person argument, unlike the manager and responsible variants.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getPersonRecertificationQuickfilterCount();
		gdResponse.appendXML(xml);
	}
	
	/**
	 * Returns the information for the manager-recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getPersonManagerRecertificationQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// The manager is the person of the logged-in session, not a request parameter. Each user
		// therefore gets counts for their own recertifications only.
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = dacaction.getGovernanceCertificationDataHelper().getPersonManagerRecertificationQuickfilterCount(managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns the information for the recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAccountRecertificationQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getAccountRecertificationQuickfilterCount();
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns the information for the manager-recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAccountITAppManagerRecertCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// The session person is taken as the application manager whose account recertifications
		// are counted.
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = dacaction.getGovernanceCertificationDataHelper().getAccountITAppManagerRecertificationQuickfilterCount(managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns the information for the responsible-recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAccountResponsibleRecertCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// The session person is taken as the responsible person for the account count.
		String responsibleglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = dacaction.getGovernanceCertificationDataHelper().getAccountResponsibleRecertCount(responsibleglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns the information for the recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getPermissionRecertificationQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getPermissionRecertificationQuickfilterCount();
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns the information for the manager-recertification quick filter button, like recertification person and objects count for badge numbers
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getPermissionITAppManagerRecertCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// The session person is taken as the application manager for permission recertifications.
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = dacaction.getGovernanceCertificationDataHelper().getPermissionITAppManagerRecertificationQuickfilterCount(managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	
	/**
	 * Returns the permission recertification count for which the logged-in session person is
	 * responsible.
	 */
	public void getPermissionResponsibleRecertCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// The responsible person comes from the session, as in the account variant.
		String responsibleglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = dacaction.getGovernanceCertificationDataHelper().getPermissionResponsibleRecertCount(responsibleglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns a list of all existing rolemodels
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAllRolemodels(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		// Role models are fetched through the certification data helper.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getAllRolemodels();
		gdResponse.appendXML(xml);
	}

	/**
	 * Filter persons by query fields, page and sort.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void filterAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		//get objects
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		//get request parameters
		String surname = gdRequest.getParameter("ftSurname");
		String givenname = gdRequest.getParameter("ftGivenname");
		String company = gdRequest.getParameter("ftCompany");
		String department = gdRequest.getParameter("ftDepartment");
		String location = gdRequest.getParameter("ftLocation");
		String usertype = gdRequest.getParameter("ftUserType");
		String status = gdRequest.getParameter("ftStatus");
		String workforceid = gdRequest.getParameter("ftWorkforceid");
		gdRequest.getParameter("ftResponsible");
		String costcenter = gdRequest.getParameter("ftCostcenter");
		String jobtitle = gdRequest.getParameter("ftJobtitle");
		String leavedate = gdRequest.getParameter("ftLeavedate");
		String validation =gdRequest.getParameter("ftValidation");

		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		String sortfield = gdRequest.getParameter("sortfield");
		
		//override sort fields because we do not want case sensitive sort
		if(sortfield.equalsIgnoreCase("surname")) sortfield = "surnamelow";
		else if(sortfield.equalsIgnoreCase("givenname")) sortfield = "givennamelow";
		
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		//build params
		ParameterBox box = new ParameterBox();
		// Pages after the first reuse the node count cached when page 1 was requested, so the
		// total is not counted again on every page change. A page value that is not a number makes
		// Integer.parseInt throw NumberFormatException.
		if(page != null && !page.isBlank() && Integer.parseInt(page) > 1) {
			gdRequest.log.debug("...request to page " + page + ", get cached nodecount from session.");
			// The cache key is the response style, so each style keeps its own count. The cached
			// value is whatever the last page-1 request with the same style stored.
			String nodecount = (String)gdSession.getParameterFromSession(gdResponse.getStyle());
			gdRequest.log.debug("...cached nodecount: " + nodecount);
			box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield, sorttype);
		} else {
			gdRequest.log.debug("...request to page " + page + " do not use cached nodecount.");
			// Without a cached count, paging is set up from size, page and sort alone.
			box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		}
		
		//filter
		box.addParameter("Person", "surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("Person", "givennamelow", givenname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("Person", "companylow", company.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "type", usertype, SearchDetail.EQUAL);
		box.addParameter("Person", "status", status, SearchDetail.EQUAL);
		box.addParameter("Person", "workforceid", workforceid, SearchDetail.STARTS_WITH);
		box.addParameter("Person", "costcenter", costcenter, SearchDetail.CONTAIN);
		box.addParameter("Person", "jobtitle", jobtitle, SearchDetail.CONTAIN);
		box.addParameter("Person", "leavedate", leavedate, SearchDetail.CONTAIN);
		box.addParameter("Person", "validation", validation, SearchDetail.CONTAIN);
		
		//filter persons and save node count into session if page param is 1
		try {
			XML xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);
			// The count is cached only when page is exactly the string "1". A blank or missing
			// page, or a value such as "01", runs the unpaged branch above but never refreshes the
			// cache.
			if("1".equals(page)) {
				// Reads the total from //page/count in the result, the value later passed to
				// pageAndSort as nodecount.
				String nodeCount = xmlPersonCount.findNode("//page/count").getText();
				gdRequest.log.debug("filterAllPersons()...save nodecount " + nodeCount + " to session with id: " + gdResponse.getStyle());
				gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}
			gdResponse.appendXML(xmlPersonCount);
		} catch (DACException e) {
			gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);
			gdResponse.setError();
		}
		

	}

	/**
	 * Exports all persons as PDF, HTML or CSV
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void exportAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("exportAllPersons()...[running]");

		//get parameters
		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info("exportAllPersons()...exporttype:" + exporttype);
		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info("exportAllPersons()...orientation:" + orientation);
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
		String validation =gdRequest.getParameter("ftValidation");

		//build paramebox, filter data and render xml export
		ParameterBox box = new ParameterBox();
		// The export uses a fixed ascending string sort on surname instead of request sort
		// parameters. No page or size is set, so the export is built from one unpaged filter
		// result.
		box.setSortBy("surname");
		box.setSortDirection(OrderBy.ASC);
		box.setSortType("string");
		
		box.addParameter("Person", "surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("Person", "givennamelow", givenname.toLowerCase(), SearchDetail.STARTS_WITH);
		box.addParameter("Person", "companylow", company.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
		box.addParameter("Person", "type", usertype, SearchDetail.EQUAL);
		box.addParameter("Person", "status", status, SearchDetail.EQUAL);
		box.addParameter("Person", "workforceid", workforceid, SearchDetail.STARTS_WITH);
		// Only the export filters on the responsible manager. It searches the "Manager" node by
		// substring.
		box.addParameter("Manager", "manager", manager, SearchDetail.CONTAIN);
		box.addParameter("Person", "costcenter", costcenter, SearchDetail.CONTAIN);
		box.addParameter("Person", "jobtitle", jobtitle, SearchDetail.CONTAIN);
		box.addParameter("Person", "leavedate", leavedate, SearchDetail.CONTAIN);
		box.addParameter("Person", "validation", validation, SearchDetail.CONTAIN);
		
		try {
			//get XML data
			XML xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);
			// The filter result is wrapped in a "data" root element, which is the document passed
			// to the export engine.
			XML xmlData = new XML("data");
			xmlData.appendXML(xmlPersonCount);
			
			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
			String encoding = "UTF-8";
			// The export type is compared ignoring case. Any value other than "pdf" or "csv"
			// produces HTML.
			if(exporttype.equalsIgnoreCase("pdf")) {
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				// For PDF, "landscape" (any case) selects the landscape stylesheet. Every other
				// orientation uses the portrait one.
				if(orientation.equalsIgnoreCase("landscape")) {
					stylefile = "persons_list_pdf_landscape.xsl";
				} else {
					stylefile = "persons_list_pdf.xsl";
				}
			} else if(exporttype.equalsIgnoreCase("csv")) {
				stylefile = "persons_list_csv.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				// CSV is rendered in Windows-1252 rather than UTF-8. The response encoding below
				// is set to the same charset so the bytes are labelled consistently.
				encoding = "Windows-1252";
			} else {
				stylefile = "persons_list_html.xsl";
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			}
			
			// The stylesheet is resolved for the session language, so the export output follows
			// the user's language.
			ExportDocument xp_document = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
			xp_document.setEncoding(encoding);
			
			//run export
			byte[] data = Governance.exportengine.render(xp_document, xmlData);
			// PDF and CSV are returned as downloads with type ATTACHMENT. HTML is returned with
			// type FILE.
			if(exporttype.equalsIgnoreCase("pdf")) {
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("person_list.pdf", data);
			} else if(exporttype.equalsIgnoreCase("csv")) {
				gdResponse.setEncoding("Windows-1252");
				gdResponse.setType("ATTACHMENT");
				gdResponse.setFile("person_list.csv", data);
			} else {
				gdResponse.setType("FILE");
				gdResponse.setFile("person_list.html", data);
			}
		} catch (DACException | ExportException e) {
			gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);
			gdResponse.setError();
		}
	}
	/**
 * user gadget command based on {@link GadgetPage}.
 */

	public void filterAssignedPersons ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {

		 DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
        DACAction dacaction = new DACAction (dacsession);
        gdRequest.log.info("...[running]");

        // The filter only runs when ftResponsible is sent and is empty. If the parameter is
        // missing or holds a value, nothing is appended to the response.
        if (gdRequest.getParameter("ftResponsible") != null && StringUtils.isEmpty(gdRequest.getParameter("ftResponsible"))){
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
        	String sortfield = gdRequest.getParameter("sortfield");
        	String sorttype= gdRequest.getParameter("sorttype");
        	String sortdirection = gdRequest.getParameter("sortdirection");
		
			ParameterBox box = new ParameterBox();
			// A page above 1 reuses the node count that page 1 cached in the session, so page 1
			// must be requested before any later page. A non-numeric page value makes
			// Integer.parseInt throw NumberFormatException.
			if(page != null && !page.isBlank() && Integer.parseInt(page) > 1) {
				gdRequest.log.debug("...request to page " + page + ", get cached nodecount from session.");
				// The cache key is the response style, so gadgets with different styles keep
				// separate counts. If page 1 was never loaded under this style, the cached value
				// is null.
				String nodecount = (String)(gdSession.getParameterFromSession(gdResponse.getStyle()));
				gdRequest.log.debug("...cached nodecount: " + nodecount);
				box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield, sorttype);
			}
			else {	
				gdRequest.log.debug("...request to page " + page + " do not use cached nodecount.");
				box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
			}
        	
        	box.addParameter("Person", "surname", surname, SearchDetail.STARTS_WITH);
        	box.addParameter("Person", "givenname", givenname, SearchDetail.STARTS_WITH);
        	box.addParameter("Person", "company", company, SearchDetail.CONTAIN);
        	box.addParameter("Person", "department", department, SearchDetail.CONTAIN);
        	box.addParameter("Person", "location", location, SearchDetail.CONTAIN);
        	box.addParameter("Person", "type", usertype, SearchDetail.EQUAL);
        	box.addParameter("Person", "status", status, SearchDetail.EQUAL);
        	box.addParameter("Person", "workforceid", workforceid, SearchDetail.STARTS_WITH);
        	// This is the only filter applied to the Manager node; all others apply to Person. It
        	// matches the responsible name by substring.
        	box.addParameter("Manager", "manager", manager, SearchDetail.CONTAIN);
        	box.addParameter("Person", "costcenter", costcenter, SearchDetail.CONTAIN);
        	box.addParameter("Person", "jobtitle", jobtitle, SearchDetail.CONTAIN);
        	box.addParameter("Person", "leavedate", leavedate, SearchDetail.CONTAIN);
        	box.addParameter("Person", "validation", validation, SearchDetail.CONTAIN);
        	
        	try {
        		XML xmlAssignedPersons = dacaction.getDACPersonDataHelper().filterAssignedPersons(box);
        		
        		//if request to page 1, save nodecount to session
        		if("1".equals(page)) {
    				// The total count is read from the //page/count node of the result. Later
    				// pages pass it back to pageAndSort, which can then skip recounting.
    				String nodeCount = xmlAssignedPersons.findNode("//page/count").getText();
    				gdRequest.log.debug("filterAssignedPersons()...save nodecount " + nodeCount + " to session with id: " + gdResponse.getStyle());
            		// This overwrites any count cached under the same style, so a new page-1
            		// search replaces the total from the previous search.
            		gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
    			}
        		
        		gdResponse.appendXML(xmlAssignedPersons);

        	} catch (DACException e) {
        		gdRequest.log.error("filterAssignedPersons()...[ERROR]: ",e);
                gdResponse.setError();
                return;
        	}
        }

	}

	 /**
	  * Returns the details for the given globaluniqueid. A DACException is passed on to the caller
	  * instead of being turned into an error response.
	  */
	 public void getPersonDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

	        DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
	        DACAction dacaction = new DACAction (dacsession);

	        gdRequest.log.info("...[running]");

	        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
	        XML xmlPersonDetails = dacaction.getPersonDetails(globaluniqueid);

	        gdResponse.appendXML(xmlPersonDetails);
	    }


	    /**
	     * Same as getPersonDetails, but it uses the all-details query.
	     */
	    public void getPersonAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

	        DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
	        DACAction dacaction = new DACAction (dacsession);
	        gdRequest.log.info("...[running]");

	        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

	        XML xmlPersonDetails = null;
	        xmlPersonDetails = dacaction.getPersonAllDetails(globaluniqueid);

	        gdResponse.appendXML(xmlPersonDetails);
	    }


	    /**
	     * Renders the person details as PDF, CSV or HTML through the export engine and returns
	     * them as a file. exporttype must be non-null, and orientation must be non-null when
	     * exporttype is "pdf".
	     */
	    public void exportPersonDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

	        DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
	        DACAction dacaction = new DACAction (dacsession);
	        gdRequest.log.info("...[running]");

	        String exporttype = gdRequest.getParameter("exporttype");
	        gdRequest.log.info("...exporttype:" + exporttype);

	        String orientation = gdRequest.getParameter("orientation");
	        gdRequest.log.info("...orientation:" + orientation);

	        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

	        try {
	            XML xmlPersonDetails = dacaction.getPersonDetails(globaluniqueid);

	            // The details are wrapped in a "data" root element, and the stylesheets render
	            // from that document.
	            XML xmlData = new XML("data");
	            xmlData.appendXML(xmlPersonDetails);

	            ExportDocument.DocumentType documenttype = null;
	            String stylefile = "";

	            String encoding = "UTF-8";

	            if (exporttype.equalsIgnoreCase("pdf")) {
	                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
	                if (orientation.equalsIgnoreCase("landscape")) {
	                   stylefile = "person_details_pdf_landscape.xsl";
	                } else {
	                   stylefile = "person_details_pdf.xsl";
	                }

	            } else if (exporttype.equalsIgnoreCase("csv")) {
	                stylefile = "person_details_csv.xsl";
	                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                    // The CSV is rendered in Windows-1252. The response encoding set below must
                    // match it, or non-ASCII characters will be misread.
                    encoding = "Windows-1252";

	            } else {
	                stylefile = "person_details_html.xsl";
	                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
	            }

	            ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
	            exportDocument.setEncoding(encoding);

	            byte[] data = Governance.exportengine.render(exportDocument,
	                                                    xmlData);
	            // The format is checked a second time to choose the file name and response type.
	            // This chain must stay in line with the one above: PDF and CSV are sent as
	            // ATTACHMENT, HTML as FILE.
	            if (exporttype.equalsIgnoreCase("pdf")) {
	                gdResponse.setType("ATTACHMENT");
	                gdResponse.setFile("person_details.pdf", data);
	            } else if (exporttype.equalsIgnoreCase("csv")) {
                    // This must equal the encoding passed to exportDocument.setEncoding for CSV.
                    gdResponse.setEncoding("Windows-1252");
                    gdResponse.setType("ATTACHMENT");
	                gdResponse.setFile("person_details.csv", data);
	            } else {
	                gdResponse.setType("FILE");
	                gdResponse.setFile("person_details.html", data);
	            }

	        } catch (DACException |ExportException e) {
	            gdRequest.log.error("exportPersonDetails()...[ERROR]: ",e);
	            gdResponse.setError();
	            return;
	        }

	    }


	    /**
	     * Looks up by uniqueid, not globaluniqueid.
	     */
	    public void getPersonAttributes(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

	        DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
	        DACAction dacaction = new DACAction (dacsession);
	        gdRequest.log.info("...[running]");

	        String uniqueid = gdRequest.getParameter("uniqueid");

	        XML xmlPersonAttributes = null;
	        xmlPersonAttributes = dacaction.getPersonAttributes(uniqueid);

	        gdResponse.appendXML(xmlPersonAttributes);
	    }


	  public void getPersonStatistics(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		        DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
		        DACAction dacaction = new DACAction (dacsession);
		        gdRequest.log.info("...[running]");

		        String uniqueid = gdRequest.getParameter("uniqueid");

		        XML xmlPersonStatistics = null;
		        xmlPersonStatistics = dacaction.getPersonStatistics(uniqueid);

		        gdResponse.appendXML(xmlPersonStatistics);
		    }




	  ///////////////////////////////////// access ///////////////////////////////////////////////////////////

      public void getAccountAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          gdRequest.log.info("...[running]");

          String globaluniqueid = gdRequest.getParameter("globaluniqueid");

          XML xmlAccountDetails = null;
          xmlAccountDetails = DataHelper.getAccountAllDetails(gdRequest.log, globaluniqueid);

          gdResponse.appendXML(xmlAccountDetails);
      }

      public void getPermissionAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          gdRequest.log.info("...[running]");

          String globaluniqueid = gdRequest.getParameter("globaluniqueid");

          XML xmlPermissionDetails = null;
          xmlPermissionDetails = DataHelper.getPermissionAllDetails(gdRequest.log, globaluniqueid);

          gdResponse.appendXML(xmlPermissionDetails);
      }

      public void getRoleAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          gdRequest.log.info("...[running]");

          String globaluniqueid = gdRequest.getParameter("globaluniqueid");

          XML xmlPermissionDetails = null;
          xmlPermissionDetails = DataHelper.getRoleAllDetails(gdRequest.log, globaluniqueid);

          gdResponse.appendXML(xmlPermissionDetails);
      }

      public void getFilteredAssignedUsers(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          DACAction dacaction = new DACAction (dacsession);
          gdRequest.log.info("...[running]");

          String uniqueid = gdRequest.getParameter("uniqueid");

          String username = gdRequest.getParameter("ftUsername");
          String userid = gdRequest.getParameter("ftUserId");
          String employeeid = gdRequest.getParameter("ftEmployeeId");
          String usercategory = gdRequest.getParameter("ftUsercategory");
          String systemid = gdRequest.getParameter("ftSystemname");
          String status = gdRequest.getParameter("ftStatus");

          // These defaults apply when page or size is missing or exactly "". Any other non-numeric
          // value makes Integer.parseInt throw.
          Integer pagesize = 10;
          Integer page = 1;
          if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
         	 page = Integer.parseInt(gdRequest.getParameter("page"));
          }
          if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
         	 pagesize = Integer.parseInt(gdRequest.getParameter("size"));
          }

          String sortfield = gdRequest.getParameter("sortfield");
          String sorttype= gdRequest.getParameter("sorttype");
          String sortdirection = gdRequest.getParameter("sortdirection");


          // filters for debug
          gdRequest.log.info("...uniqueid:" + uniqueid);
          gdRequest.log.info("...username:" + username);
          gdRequest.log.info("...userid:" + userid);
          gdRequest.log.info("...employeeid:" + employeeid);
          gdRequest.log.info("...usercategory:" + usercategory);
          gdRequest.log.info("...systemid:" + systemid);
          gdRequest.log.info("...status:" + status);

          ParameterBox box = new ParameterBox();
          // The paging follows the same rule as filterAssignedPersons. Pages above 1 use the count
          // cached under the response style, and page 1 recomputes the count and stores it.
          if (page > 1) {
         	  gdRequest.log.debug("...request to page " + page + ", get cached nodecount from session.");
              String nodecount = (String)(gdSession.getParameterFromSession(gdResponse.getStyle()));
              gdRequest.log.debug("...cached nodecount: " + nodecount);
              box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield, sorttype);
         }
         else {
         	gdRequest.log.debug("...request to page " + page + " do not use cached nodecount.");
         	 box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
         }

          // Filters with a null value are passed to the box unchanged, as in
          // filterAssignedPersons.
          box.addParameter("Person", "uniqueid", uniqueid, SearchDetail.STARTS_WITH);
          box.addParameter("Person", "name", username, SearchDetail.STARTS_WITH);
          box.addParameter("Person", "userid", userid, SearchDetail.CONTAIN);
          box.addParameter("Person", "employeeid", employeeid, SearchDetail.CONTAIN);
          box.addParameter("Person", "usercategory", usercategory, SearchDetail.EQUAL);
          box.addParameter("Person", "status", status, SearchDetail.EQUAL);

          XML xmlFilteredAssignedUsers = dacaction.getDACPersonDataHelper().getFilteredPersonsSecurityPrincipal (box);

          //if request to page 1, save nodecount to session
          if(page == 1) {
				String nodeCount = xmlFilteredAssignedUsers.findNode("//page/count").getText();
				gdRequest.log.debug("getFilteredAssignedUsers()...save nodecount " + nodeCount + " to session with id: " + gdResponse.getStyle());
        		gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
			}

          gdResponse.appendXML(xmlFilteredAssignedUsers);


      }

    ///////////////////////////////////// policies ///////////////////////////////////////////////////////////

          public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

              DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
              DACAction dacaction = new DACAction (dacsession);

              String policypackage = gdRequest.getParameter("policypackage");
              String policycategory = gdRequest.getParameter("policycategory");


              // The policy queries always target the person bound to the session, not an id taken
              // from the request.
              String targetobjectid = dacsession.personglobaluniqueid();

              gdRequest.log.info("...[running]");
              gdRequest.log.info("policypackage: " + policypackage);
              gdRequest.log.info("policycategory: " + policycategory);
              gdRequest.log.info("targetobjectid: " + targetobjectid);

              XML xmlPoliciesSummary = dacaction.getPoliciesSummary(targetobjectid, policypackage, policycategory );

              gdResponse.appendXML(xmlPoliciesSummary);
          }


      /**
       * Like getPoliciesSummary, but it also filters by risk and passes the session language on
       * for localized output.
       */
      public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          DACAction dacaction = new DACAction (dacsession);
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String riskfilter = gdRequest.getParameter("riskfilter");
          String policypackage = gdRequest.getParameter("policypackage");
          String policycategory = gdRequest.getParameter("policycategory");


          String targetobjectid = dacsession.personglobaluniqueid();

          gdRequest.log.info("riskfilter: " + riskfilter);
          gdRequest.log.info("policypackage: " + policypackage);
          gdRequest.log.info("policycategory: " + policycategory);
          gdRequest.log.info("targetobjectid: " + targetobjectid);


          XML xmlPoliciesOverview = dacaction.getPoliciesOverview(targetobjectid, policypackage, policycategory, riskfilter, language);

          gdResponse.appendXML(xmlPoliciesOverview);
      }

      /**
       * Loads the policy in the session language and runs it before reading its summary. A
       * DACSessionException is only printed to stderr and is not logged through gdRequest.log.
       */
      public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);
              thispolicy.run();
          } catch (DACSessionException e) {
              e.printStackTrace();
          }
          gdResponse.appendXML(thispolicy.getSummaryXML());
      }

      /**
       * Appends the first-level data of a policy. The matching XSL is set as the response
       * stylesheet only when qualitylevel is present and not "development". With a null
       * qualitylevel, or "development" in any letter case, the response keeps its default style.
       */
      public void getPolicyFirstData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          String qualitylevel = gdRequest.getParameter("qualitylevel");
          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);
              XML xmlPolicyFirstData = thispolicy.getFirstDataXML();
              gdRequest.log.debug("...: " + xmlPolicyFirstData.toFormatedString());
              gdResponse.appendXML(xmlPolicyFirstData);

              String xslPolicyFirstData = thispolicy.getFirstDataXSL();
              gdRequest.log.debug("...: " + xslPolicyFirstData);

              // A null qualitylevel also leaves the stylesheet unset.
              if (qualitylevel != null && !qualitylevel.equalsIgnoreCase("development")) {
                  gdResponse.setStylestring(xslPolicyFirstData);
              }


          } catch (DACSessionException e) {
              e.printStackTrace();
          }
      }


      /**
       * Same pattern as getPolicyFirstData, but the data is scoped to the object given by
       * objectid.
       */
      public void getPolicySecondData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          String objectid = gdRequest.getParameter("objectid");
          String qualitylevel = gdRequest.getParameter("qualitylevel");

          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);

              XML xmlPolicySecondData = thispolicy.getSecondDataXML(objectid);
              gdRequest.log.debug("...: " + xmlPolicySecondData.toFormatedString());
              gdResponse.appendXML(xmlPolicySecondData);

              String xslPolicySecondData = thispolicy.getSecondDataXSL();
              gdRequest.log.debug("...: " + xslPolicySecondData);

              if (qualitylevel != null && !qualitylevel.equalsIgnoreCase("development")) {
                  gdResponse.setStylestring(xslPolicySecondData);
              }

          } catch (DACSessionException e) {
              e.printStackTrace();
          }
      }

      /**
       * Same pattern as getPolicySecondData, for the third data level of the object given by
       * objectid.
       */
      public void getPolicyThirdData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          String objectid = gdRequest.getParameter("objectid");
          String qualitylevel = gdRequest.getParameter("qualitylevel");

          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);

              XML xmlPolicyThirdData = thispolicy.getThirdDataXML(objectid);
              gdRequest.log.debug("...: " + xmlPolicyThirdData.toFormatedString());
              gdResponse.appendXML(xmlPolicyThirdData);

              String xslPolicyThirdData = thispolicy.getThirdDataXSL();
              gdRequest.log.debug("...: " + xslPolicyThirdData);

              if (qualitylevel != null && !qualitylevel.equalsIgnoreCase("development")) {
                  gdResponse.setStylestring(xslPolicyThirdData);
              }

          } catch (DACSessionException e) {
              e.printStackTrace();
          }
      }


      /**
       * Only a stylesheet is produced here. No XML is appended, so the note's content comes from
       * the XSL alone.
       */
      public void getPolicyNote(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          String qualitylevel = gdRequest.getParameter("qualitylevel");

          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);

              String xslNote = thispolicy.getNoteXSL();
              gdRequest.log.debug("...: " + xslNote);

              if (qualitylevel != null && !qualitylevel.equalsIgnoreCase("development")) {
                  gdResponse.setStylestring(xslNote);
              }

          } catch (DACSessionException e) {
              e.printStackTrace();
          }
      }


      /**
       * Appends the policy's own XML first, then its history for the session person over the given
       * duration. The history XSL is only read and logged; it is never set on the response.
       */
      public void getPolicyHistoryData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

          DACSession dacsession = (DACSession)(gdSession.getParameterFromSession("dacsession"));
          gdRequest.log.info("...[running]");

          String language = gdSession.getLanguage();

          String policyid = gdRequest.getParameter("policyid");
          String qualitylevel = gdRequest.getParameter("qualitylevel");
          String duration = gdRequest.getParameter("duration");

          String targetobjectid = dacsession.personglobaluniqueid();

          DACPolicy thispolicy = null;
          try {
              thispolicy = new DACPolicy(dacsession, policyid, language);

              // The policy XML comes before the history data in the response, and a stylesheet
              // reading this response may depend on that order.
              gdResponse.appendXML(thispolicy.xml());

              XML xmlHistoryData = thispolicy.getHistoryDataXML(duration, targetobjectid);
              gdRequest.log.debug("...: " + xmlHistoryData.toFormatedString());
              gdResponse.appendXML(xmlHistoryData);

              String xslHistory = thispolicy.getHistoryXSL();
              gdRequest.log.debug("...xslHistory: " + xslHistory);

              if (qualitylevel != null && !qualitylevel.equalsIgnoreCase("development")) {

              }

          } catch (DACSessionException e) {
              e.printStackTrace();
          }
      }


	public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");

		DACPolicy thispolicy = null;
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);			
			XML xmlPrintData = thispolicy.getPrintDataXML();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());		
			xmlData.appendXML(xmlPrintData);

			ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			ExportDocument exportDocument = null;

			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "policy_"+policyid+"_print.xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslPrint = thispolicy.getPrintXSL();
				gdRequest.log.debug("...xslPrint: "+xslPrint);
				exportDocument = new ExportDocument(language, documenttype, xslPrint);
				gdResponse.setStylestring(xslPrint);
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			gdResponse.setFile("policy_"+thispolicy.getName()+".pdf", data);
			
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}	
	}

	public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		String targetobjectid = dacsession.personglobaluniqueid();

		DACPolicy thispolicy = null;
		try {
			thispolicy = new DACPolicy(targetobjectid, dacsession, policyid, language);			
			thispolicy.run();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());
			
			ExportDocument.DocumentType documenttype = null;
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
			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "policy_"+policyid+"_export_"+exporttype+".xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslExport="";
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thispolicy.getExportpdfXSL();
				}
				else
				{
					xslExport = thispolicy.getExportcsvXSL();
				}				
				exportDocument = new ExportDocument(language, documenttype, xslExport);
				
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			String filename = "policy_"+thispolicy.getName()+"."+exporttype;
			filename = filename.replace(" ", "_");
			gdRequest.log.debug("getPolicyPrintData()...filename: "+filename);
			gdResponse.setFile(filename, data);
		
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}		
	}
	

	public void getReportsSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		gdRequest.log.info("reportpackagecategory: "+reportpackagecategory);
		gdRequest.log.info("reportcategory: "+reportcategory);
		gdRequest.log.info("targetobjectid: "+targetobjectid);

		XML xmlReportsSummary = dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);	
		gdResponse.appendXML(xmlReportsSummary);
	}

	public void getReportsOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();

		gdRequest.log.info("reportpackagecategory: "+reportpackagecategory);
		gdRequest.log.info("reportcategory: "+reportcategory);
		gdRequest.log.info("targetobjectid: "+targetobjectid);

		XML xmlReportsOverview = dacaction.getReportsOverview(targetobjectid, reportpackagecategory, reportcategory, language);	
		gdResponse.appendXML(xmlReportsOverview);
	}
	
	public void getReportsExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportid = gdRequest.getParameter("reportid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		
		String name = gdRequest.getParameter("name");
		if ((name != null) && (name.toLowerCase() != null))
			name = name.toLowerCase();
		String description = gdRequest.getParameter("description");	
		if ((description != null) && (description.toLowerCase() != null))
			description = description.toLowerCase();
		String status = gdRequest.getParameter("status");
		String type = gdRequest.getParameter("type");
		String responsible = gdRequest.getParameter("responsible");
		String start= gdRequest.getParameter("start");
		String runtime = gdRequest.getParameter("runtime");
		String validto = gdRequest.getParameter("validto");
		String certifications = gdRequest.getParameter("certifications");
		
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.addParameter("name", name, "filter");
		queryParameters.addParameter("description", description, "filter");
		queryParameters.addParameter("status", status, "filter");
		queryParameters.addParameter("type", type, "filter");
		queryParameters.addParameter("responsible", responsible, "filter");
		queryParameters.addParameter("start", start, "filter");
		queryParameters.addParameter("runtime", runtime, "filter");
		queryParameters.addParameter("validto", validto, "filter");
		queryParameters.addParameter("certifications", certifications, "filter");
		

		DACReport thisreport = null;
		try {
			thisreport = new DACReport(dacsession, reportid, language);			
			thisreport.run();
			
			XML xmlData = new XML("data");
			
			ExportDocument.DocumentType documenttype = null;
			if (exporttype.equalsIgnoreCase("pdf"))
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
				xmlData.appendXML(xmlExportData);
				
			}
			else
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
				xmlData.appendXML(xmlExportData);
			}			
			
			ExportDocument exportDocument = null;
			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "report_"+reportid+"_export_"+exporttype+".xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslExport="";
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thisreport.getExportpdfXSL();
				}
				else
				{
					xslExport = thisreport.getExportcsvXSL();
				}
							
				exportDocument = new ExportDocument(language, documenttype, xslExport);
				
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			String filename = "report_"+thisreport.getName()+"."+exporttype;
			filename = filename.replace(" ", "_");
			gdRequest.log.debug("getReportsExportData()...filename: "+filename);
			gdResponse.setFile(filename, data);

		
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}	
	}


	public void getReportsPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportid = gdRequest.getParameter("reportid");
		gdRequest.getParameter("mode");
		String name = gdRequest.getParameter("name");
		if ((name != null) && (name.toLowerCase() != null))
			name = name.toLowerCase();
		String description = gdRequest.getParameter("description");	
		if ((description != null) && (description.toLowerCase() != null))
			description = description.toLowerCase();
		String status = gdRequest.getParameter("status");
		String type = gdRequest.getParameter("type");
		String responsible = gdRequest.getParameter("responsible");
		String start= gdRequest.getParameter("start");
		String runtime = gdRequest.getParameter("runtime");
		String validto = gdRequest.getParameter("validto");
		String certifications = gdRequest.getParameter("certifications");
		
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.addParameter("name", name, "filter");
		queryParameters.addParameter("description", description, "filter");
		queryParameters.addParameter("status", status, "filter");
		queryParameters.addParameter("type", type, "filter");
		queryParameters.addParameter("responsible", responsible, "filter");
		queryParameters.addParameter("start", start, "filter");
		queryParameters.addParameter("runtime", runtime, "filter");
		queryParameters.addParameter("validto", validto, "filter");
		queryParameters.addParameter("certifications", certifications, "filter");

		
		DACReport thisreport = null;
		try {
			thisreport = new DACReport(dacsession, reportid, language);			
			thisreport.run();
			
			XML xmlData = new XML("data");			
			XML xmlPrintData = thisreport.getExportpdfDataXML(queryParameters);
			gdRequest.log.debug("...xmlPrintData: "+xmlPrintData);
			xmlData.appendXML(xmlPrintData);
					
			String xslPrint = thisreport.getPrintXSL();
			gdRequest.log.debug("...xslPrint: "+xslPrint);
			
			gdResponse.appendXML(xmlData);
			gdResponse.setStylestring(xslPrint);
		
		} catch (DACSessionException e) {
			e.printStackTrace();
		}	
	}
	
	
	
	
	
	public void getPersonSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);		
		
		gdRequest.log.info("...[running]");

		XML xmlPersonSummaryForDashboard = dacaction.getDACPersonDataHelper().getPersonSummaryForDashboard();
		gdResponse.appendXML(xmlPersonSummaryForDashboard);
	}

	public void checkComponents(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		XML xmlComponents = DataHelper.getComponents(dacsession, gdSession.getLanguage());
		gdResponse.appendXML((xmlComponents));
		
		defaultmethod(gdRequest, gdSession, gdResponse);
	}
	
	public void getCSVConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		defaultmethod(gdRequest, gdSession, gdResponse);
		gdResponse.appendNode("loglevel", "INFO");
		String platform = gdRequest.getParameter("platform");
		if (platform!=null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container")) )	// container uses the same workpath as linux
		{
			gdResponse.appendNode("workpath", "/var/opt/GuH");
		}
		else		// assume windows otherwise
		{
			gdResponse.appendNode("workpath", "C:\\");
		}
		
	}
	
	public void getCSVSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		XML xml = action.getSystem(null, "HR", null);
		gdRequest.log.info("xml: "+xml); 
		gdResponse.appendXML(xml);

	}

	public void createCSVSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";

		if ((dacsession.personglobaluniqueid()!=null) && (!dacsession.personglobaluniqueid().equals("")))
		{			
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";				
		}
		else
		{			
			if ((dacsession.userglobaluniqueid()!=null) && (!dacsession.userglobaluniqueid().equals("")))
			{
				actioninitiatoruniqueid = dacsession.userglobaluniqueid();
				actioninitiatorname = dacsession.username();
				actioninitiatoruniqueidpropertyname = "globaluniqueid";
				actioninitiatorobjecttype = "Account";				
			}
			else
			{
				actioninitiatorname="";
			}
		}		
		if ((actioninitiatorname.equals(", ")) || (actioninitiatorname.equals(",")))
			actioninitiatorname = "";

		gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid); 
		gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);

		Boolean success = false;


		String name = "Persondata";
		gdRequest.log.info("...name: "+name);
		String csvfile = gdRequest.getParameter("csvfile");
		gdRequest.log.info("...csvfile: "+csvfile);
		String schedule = gdRequest.getParameter("schedule"); 
		gdRequest.log.info("...schedule: "+schedule);
		if(schedule.equalsIgnoreCase("0 0 0 0 0")) 
		{ 
			schedule=""; 
		}
		
		try {
			DACAction action = new DACAction(dacsession);
			//System
			DACParameters dacparameters = new DACParameters("");
			dacparameters.add("csvfile", csvfile);
			dacparameters.add("schedule", schedule);

			gdRequest.log.info("...creating new System with name: "+name);
			XML xmlSystem = action.createSystem(null, "System:HR", name, "HR", "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
			gdRequest.log.info("...created System: "+xmlSystem.getFirstChild());
	
			String systemid = xmlSystem.getFirstChild().getValue("systemid");
			gdRequest.log.info("...created systemid: "+systemid);

			//Collector
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);

			Map<String, Object> mParameters = new HashMap<String, Object>();
			mParameters.put("collectorengineid", "1");
			mParameters.put("connectorid", "1");
			mParameters.put("systemid", systemid);
			mParameters.put("name", name);
			mParameters.put("csvfile", csvfile);
			mParameters.put("schedule", schedule);

			XML xmlCollector = daccollectorengine.importCollectorFromFile(null, Governance.resourcepath+"database/CREATE_csv_person_collectorV210.neo4j", mParameters);
			gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());

			success = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (success) gdResponse.setSuccess ("SUCCESS_CSVSYSTEM_CREATE");
		else gdResponse.setError ("ERROR_CSVSYSTEM_CREATE");

	}	

	public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {		

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemid = gdRequest.getParameter("systemid");

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollector(null,null,null,systemid);
		gdRequest.log.info("xml: "+xml); 
		gdResponse.appendXML(xml);

	}	

	/**
	 * Gets the collector with the given collectorid.
	 */
	public void getCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {		

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollector(collectorid, null, null, null);
		gdResponse.appendXML(xml);

	}	

	public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		gdRequest.log.info("...running()");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...collection system with id: "+systemid);

		Boolean success = action.collectSystem(systemid);

		if (success) {
			gdResponse.setSuccess ("SUCCESS_SYSTEM_COLLECT");
		} else {
			gdResponse.setError ("ERROR_SYSTEM_COLLECT");
		} 

	}
	
	
	public void getCollectorEngineFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String url = gdRequest.getParameter("url");
		String path = gdRequest.getParameter("path");
		String showfiles = gdRequest.getParameter("showfiles");
		if ( (showfiles==null) || (showfiles.equalsIgnoreCase("")) || (showfiles.equalsIgnoreCase("false")) )
		{
			showfiles="false";
		}
		else
		{
			showfiles="true";
		}

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, url, null);
		gdResponse.appendXML(daccollectorengine.getFolderInformation(path, Boolean.valueOf(showfiles)));

	}

	
	/**
	 * Escapes the backslashes in the csv file path and sends it back.
	 */
	public void getCSVFile(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		String file = gdRequest.getParameter("csvfile");
		file=file.replace("\\", "\\\\");
		gdResponse.appendNode("csvfile",file);
	}

	public void runCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);

		Boolean success = daccollectorengine.startCollector(collectorid);
		if (success) {
			gdResponse.setSuccess ("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError ("ERROR_COLLECTOR_RUN");
		}

	}

	public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		String systemid = gdRequest.getParameter("systemid");
		
		XML xml = action.getSystem(systemid, null, null);
			
		XML collectstatistics = action.getSystemCollectorStatistics(systemid);
		xml.appendXML(collectstatistics);			

		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
		Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		
		
		if ( (lFirstcollectorid!=null) && (lFirstcollectorid>0) )	// there is a collector inside this system - send it along
		{
			String firstcollectorid = String.valueOf(lFirstcollectorid);
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
			xml.appendXML(daccollectorengine.getCollector(firstcollectorid,null, null, systemid));
		}

		gdResponse.appendXML(xml);		
	}

	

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

	/**
	 * Creates a certification configuration from a template. Status is "running" or "open", chosen
	 * from the start date, and the governance check follows when the configuration is running.
	 */
	public void addCertificationConfigurationByTemplate ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception 
	{
		gdRequest.log.info( "...addCertificationConfigurationByTemplate...[running]");
		
		// The session must hold a "dacsession" entry; if it is missing, the null cast fails with a
		// NullPointerException on the first identity lookup below.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );		
		DACActionGovernance dacaction = new DACActionGovernance ( dacsession );
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		// The initiator comes from the person identity first and falls back to the account
		// identity; when both IDs are null or empty, all four initiator fields stay "".
		if ( dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ( dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		// A name of only "," or ", " is treated as no name and cleared to "". This guard assumes
		// the name read from the session is never null, because equals is called on it directly.
		if ( actioninitiatorname.equals( "," ) || actioninitiatorname.equals( ", " ) )
		{
			actioninitiatorname = "";
		}
		
		String name = gdRequest.getParameter( "name" );
		String description = gdRequest.getParameter( "description" );
		String startdateString = gdRequest.getParameter( "startdate" );
		String responsible = gdRequest.getParameter( "responsible" );
		String templateType = gdRequest.getParameter( "templateType" );
		
		String status = "";
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		
		// Create Date object from String
		try 
		{
			Date startDate = sdf.parse( startdateString );

			// Create new Date object for today - to get cleared time
			Date today = new Date();
			// Formatting and re-parsing with the same "yyyy-MM-dd" pattern drops the time of day,
			// so today becomes local midnight and compareTo weighs only the calendar date. Without
			// it, a start date of today would parse to midnight, fall before the current instant
			// and still count, but the rule "start equals today" would depend on that side effect
			// rather than on this explicit truncation.
			today = sdf.parse( sdf.format( today ) );

			// compare the dates
			int difference = startDate.compareTo( today );
			
			// A start date of today or earlier gives "running", a later one gives "open". Example:
			// today 2024-05-10 with start 2024-05-10 gives 0, so "running"; start 2024-05-11 gives
			// 1, so "open".
			if ( difference <= 0 )
			{
				status = "running";
			}
			else
			{
				status = "open";
			}
		} 
		catch ( ParseException e ) 
		{
			// When the start date cannot be parsed, status stays "" and is passed on empty, and
			// the follow-up check at the end is skipped. A null start date is not a
			// ParseException, so it escapes this catch and ends the method before anything is
			// saved.
			e.printStackTrace();
		}
		
		gdRequest.log.info( "name: " + name);
		gdRequest.log.info( "description: " + description);
		gdRequest.log.info( "startdateString: " + startdateString);
		gdRequest.log.info( "responsible: " + responsible);
		gdRequest.log.info( "templateType: " + templateType);
		
		gdRequest.log.info( "actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info( "actioninitiatorname: " + actioninitiatorname );
		gdRequest.log.info( "actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname );
		gdRequest.log.info( "actioninitiatorobjecttype: " + actioninitiatorobjecttype );
		
		// The initiator fields may all be "" when the session has no identity; they are passed on
		// unchanged in that case.
		boolean success = DataHelper.addCertificationConfigurationByTemplate( gdRequest.log, name, description, startdateString, responsible, templateType, status, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype );
		
		if( success == true )
		{
			gdResponse.setSuccess( "SUCCESS_CERTIFICATIONCONFIGURATION_ADD" );
		}
		else
		{
			gdResponse.setError( "ERROR_CERTIFICATIONCONFIGURATION_ADD" );
		}
		
		// The configuration check runs only for a "running" status, and it runs after the response
		// is set, even when saving failed. An "open" or empty status never triggers it.
		if ( status.equalsIgnoreCase( "running" ) )
		{
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
	}
	
	/**
	 * Saves the general settings of an existing certification and derives status from the start
	 * date exactly as addCertificationConfigurationByTemplate does, including the governance check
	 * for a running status.
	 */
	public void saveCertificationGeneral ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception 
	{
		gdRequest.log.info( "...saveCertificationGeneral...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );		
		DACActionGovernance dacaction = new DACActionGovernance ( dacsession );
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ( dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ( dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if ( actioninitiatorname.equals( "," ) || actioninitiatorname.equals( ", " ) )
		{
			actioninitiatorname = "";
		}
		
		String certificationid = gdRequest.getParameter( "certificationid" );
		String name = gdRequest.getParameter( "name" );
		String description = gdRequest.getParameter( "description" );
		String type = gdRequest.getParameter( "type" );
		String startdateString = gdRequest.getParameter( "startdate" );
		String responsible = gdRequest.getParameter( "responsible" );
		
		String status = "";
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		
		// Create Date object from String
		try 
		{
			Date startDate = sdf.parse( startdateString );

			// Create new Date object for today - to get cleared time
			Date today = new Date();
			today = sdf.parse( sdf.format( today ) );

			// compare the dates
			int difference = startDate.compareTo( today );
			
			if ( difference <= 0 )
			{
				status = "running";
			}
			else
			{
				status = "open";
			}
		} 
		catch ( ParseException e ) 
		{
			e.printStackTrace();
		}
        
        gdRequest.log.info( "certificationid: " + certificationid ); 
        gdRequest.log.info( "name: " + name ); 
        gdRequest.log.info( "description: " + description ); 
        gdRequest.log.info( "type: " + type ); 
        gdRequest.log.info( "startdateString: " + startdateString );
        gdRequest.log.info( "responsible: " + responsible );
		
		boolean success = DataHelper.saveCertificationGeneral( gdRequest.log, dacsession, certificationid, name, description, type, startdateString, responsible, status, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype );
		
		if( success == true )
		{
			gdResponse.setSuccess( "SUCCESS_CERTIFICATIONCONFIGURATION_EDIT" );
		}
		else
		{
			gdResponse.setError( "ERROR_CERTIFICATIONCONFIGURATION_EDIT" );
		}
		
		// As on creation, a configuration that becomes "running" through an edit triggers the
		// check, whatever the outcome of the save.
		if ( status.equalsIgnoreCase( "running" ) )
		{
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
	}
	
	/**
	 * Saves the process settings of a certification. No status is derived here, so this method
	 * never triggers the configuration check.
	 */
	public void saveCertificationProcess ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception 
	{
		gdRequest.log.info( "...saveCertificationProcess...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );		
		// The governance object is built only for any effect its constructor has; the instance is
		// not kept.
		new DACActionGovernance ( dacsession );
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ( dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ( dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if ( actioninitiatorname.equals( "," ) || actioninitiatorname.equals( ", " ) )
		{
			actioninitiatorname = "";
		}
		
		String certificationid = gdRequest.getParameter( "certificationid" );
		String kind = gdRequest.getParameter( "kind" );
		
		String firstCertificationPeriod = null;
		
		// The first certification period is read only for the kind "cyclic"; for any other kind,
		// or a missing kind, null is passed on even if the request carries the parameter.
		if ( kind != null && kind.equals( "cyclic" ) ) 
		{
			firstCertificationPeriod = gdRequest.getParameter( "firstCertificationPeriod" );
		}
		
		String timeperiod = gdRequest.getParameter( "timeperiod" );
		String validity = gdRequest.getParameter( "validity" );
		String thresholdwarning = gdRequest.getParameter( "thresholdwarning" );
		String thresholdcritical = gdRequest.getParameter( "thresholdcritical" );
		String repeat = gdRequest.getParameter( "repeat" );
        
        gdRequest.log.info( "certificationid: " + certificationid ); 
        gdRequest.log.info( "kind: " + kind ); 
        gdRequest.log.info( "firstCertificationPeriod: " + firstCertificationPeriod );
        gdRequest.log.info( "timeperiod: " + timeperiod ); 
        gdRequest.log.info( "validity: " + validity );
        gdRequest.log.info( "thresholdwarning: " + thresholdwarning ); 
        gdRequest.log.info( "thresholdcritical: " + thresholdcritical ); 
        gdRequest.log.info( "repeat: " + repeat );
        
        gdRequest.log.info( "actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info( "actioninitiatorname: " + actioninitiatorname );
		gdRequest.log.info( "actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname );
		gdRequest.log.info( "actioninitiatorobjecttype: " + actioninitiatorobjecttype );
		
		boolean success = DataHelper.saveCertificationProcess( gdRequest.log, dacsession, certificationid, kind, firstCertificationPeriod, timeperiod, validity, thresholdwarning, thresholdcritical, repeat, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype );
		
		if( success == true )
		{
			gdResponse.setSuccess( "SUCCESS_CERTIFICATIONCONFIGURATION_EDIT" );
		}
		else
		{
			gdResponse.setError( "ERROR_CERTIFICATIONCONFIGURATION_EDIT" );
		}
	}
	
	/**
	 * Saves the filters, certifiers and task presentation of a certification. Both filters arrive
	 * Base64 encoded and must be present, since a missing filter makes the decoder fail before
	 * anything is saved.
	 */
	public void saveCertificationDetails ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception 
	{
		gdRequest.log.info( "...saveCertificationDetails...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );		
		new DACActionGovernance ( dacsession );
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ( dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ( dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if ( actioninitiatorname.equals( "," ) || actioninitiatorname.equals( ", " ) )
		{
			actioninitiatorname = "";
		}
		
		String certificationid = gdRequest.getParameter( "certificationid" );
		// The decoded bytes are read as UTF-8; input that is not valid Base64 throws
		// IllegalArgumentException and ends the request.
		String filter1 = new String( Base64.getDecoder().decode( gdRequest.getParameter( "filter1" ) ), StandardCharsets.UTF_8 );
		// Every backslash is doubled, so a decoded "a\b" is passed on as "a\\b". Doing this again
		// on an already doubled value would double it once more.
		filter1 = filter1.replace( "\\", "\\\\" );
		String filter2 = new String( Base64.getDecoder().decode( gdRequest.getParameter( "filter2" ) ), StandardCharsets.UTF_8 );
		filter2 = filter2.replace( "\\", "\\\\" );
		
		String certifiertype = gdRequest.getParameter( "certifiertype" );
		String firstcertifier = gdRequest.getParameter( "firstcertifier" );
		String secondcertifier = gdRequest.getParameter( "secondcertifier" );
		String firstcertifierUniqueid = gdRequest.getParameter( "firstcertifierUniqueid" );
		String secondcertifierUniqueid = gdRequest.getParameter( "secondcertifierUniqueid" );
		
		String taskpresentationtype = gdRequest.getParameter( "taskpresentationtype" );
		String rolemodelid = gdRequest.getParameter( "rolemodelid" );
        
        gdRequest.log.info( "certificationid: " + certificationid ); 
        gdRequest.log.info( "filter1: " + filter1 ); 
        gdRequest.log.info( "filter2: " + filter2 );
        gdRequest.log.info( "certifiertype: " + certifiertype ); 
        gdRequest.log.info( "firstcertifier: " + firstcertifier );
        gdRequest.log.info( "secondcertifier: " + secondcertifier ); 
        gdRequest.log.info( "firstcertifierUniqueid: " + firstcertifierUniqueid ); 
        gdRequest.log.info( "secondcertifierUniqueid: " + secondcertifierUniqueid );
        gdRequest.log.info( "taskpresentationtype: " + taskpresentationtype ); 
        gdRequest.log.info( "rolemodelid: " + rolemodelid );
        
        gdRequest.log.info( "actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info( "actioninitiatorname: " + actioninitiatorname );
		gdRequest.log.info( "actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname );
		gdRequest.log.info( "actioninitiatorobjecttype: " + actioninitiatorobjecttype );
		
		boolean success = DataHelper.saveCertificationDetails( gdRequest.log, dacsession, certificationid, filter1, filter2, firstcertifier, secondcertifier, firstcertifierUniqueid, secondcertifierUniqueid, taskpresentationtype, rolemodelid, certifiertype, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype );
		
		if( success == true )
		{
			gdResponse.setSuccess( "SUCCESS_CERTIFICATIONCONFIGURATION_EDIT" );
		}
		else
		{
			gdResponse.setError( "ERROR_CERTIFICATIONCONFIGURATION_EDIT" );
		}
	}
	
	/**
	 * Saves the note text and link of a certification together with the initiator recorded for the
	 * change.
	 */
	public void saveCertificationNotes ( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception 
	{
		gdRequest.log.info( "...saveCertificationNotes...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );		
		new DACActionGovernance ( dacsession );
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ( dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ( dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals( "" ) )
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if ( actioninitiatorname.equals( "," ) || actioninitiatorname.equals( ", " ) )
		{
			actioninitiatorname = "";
		}
		
		String certificationid = gdRequest.getParameter( "certificationid" );
		String notetext = gdRequest.getParameter( "notetext" );
		String notelink = gdRequest.getParameter( "notelink" );
        
        gdRequest.log.info( "certificationid: " + certificationid ); 
        gdRequest.log.info( "notetext: " + notetext ); 
        gdRequest.log.info( "notelink: " + notelink );
        
        gdRequest.log.info( "actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info( "actioninitiatorname: " + actioninitiatorname );
		gdRequest.log.info( "actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname );
		gdRequest.log.info( "actioninitiatorobjecttype: " + actioninitiatorobjecttype );
		
		boolean success = DataHelper.saveCertificationNotes( gdRequest.log, dacsession, certificationid, notetext, notelink, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype );
		
		if( success == true )
		{
			gdResponse.setSuccess( "SUCCESS_CERTIFICATIONCONFIGURATION_EDIT" );
		}
		else
		{
			gdResponse.setError( "ERROR_CERTIFICATIONCONFIGURATION_EDIT" );
		}
	}
	

    public void saveCertificationNotifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...saveCertificationNotifications...[running]");
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// the action initiator is the logged-in person, otherwise the logged-in account
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		} else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		} else {
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
			actioninitiatorname = "";
		}
		
		String certificationid = "";
		
		String mailonstart = "";
		// recipients as a list string; entries can be: 'certifier', 'responsible', '<globaluniqueid>'
		String recipientsonstart = "[]";
		String mailonstartResponsible = "";
		String mailonstartCertifier = "";
		// custom mail recipient and the custom recipient global unique id
		String mailonstartCustom = "";
		String mailonstartCustomUniqueid = "";
		
		String mailonfirstreminder = "";
		String recipientsonfirstreminder = "[]";
		String mailonfirstreminderResponsible = "";
		String mailonfirstreminderCertifier = "";
		String mailonfirstreminderCustom = "";
		String mailonfirstreminderCustomUniqueid = "";
		
		String mailonsecondreminder = "";
		String recipientsonsecondreminder = "[]";
		String mailonsecondreminderResponsible = "";
		String mailonsecondreminderCertifier = "";
		String mailonsecondreminderCustom = "";
		String mailonsecondreminderCustomUniqueid = "";
		
		String mailonoverdue = "";
		String recipientsonoverdue = "[]";
		String mailonoverdueResponsible = "";
		String mailonoverdueCertifier = "";
		String mailonoverdueCustom = "";
		String mailonoverdueCustomUniqueid = "";
		
		// request parameters
		certificationid = gdRequest.getParameter("certificationid");
		
		mailonstart = gdRequest.getParameter("mailonstart");
		mailonstartResponsible = gdRequest.getParameter("mailonstart-responsible");
		mailonstartCertifier = gdRequest.getParameter("mailonstart-certifier");
		
		mailonstartCustom = gdRequest.getParameter("mailonstart-custom");
		mailonstartCustomUniqueid = gdRequest.getParameter("mailonstart-custom-uniqueid");

		mailonfirstreminder = gdRequest.getParameter("mailonfirstreminder");
		mailonfirstreminderResponsible = gdRequest.getParameter("mailonfirstreminder-responsible");
		mailonfirstreminderCertifier = gdRequest.getParameter("mailonfirstreminder-certifier");
		
		mailonfirstreminderCustom = gdRequest.getParameter("mailonfirstreminder-custom");
		mailonfirstreminderCustomUniqueid = gdRequest.getParameter("mailonfirstreminder-custom-uniqueid");

		mailonsecondreminder = gdRequest.getParameter("mailonsecondreminder");
		mailonsecondreminderResponsible = gdRequest.getParameter("mailonsecondreminder-responsible");
		mailonsecondreminderCertifier = gdRequest.getParameter("mailonsecondreminder-certifier");
		
		mailonsecondreminderCustom = gdRequest.getParameter("mailonsecondreminder-custom");
		mailonsecondreminderCustomUniqueid = gdRequest.getParameter("mailonsecondreminder-custom-uniqueid");

		mailonoverdue = gdRequest.getParameter("mailonoverdue");
		mailonoverdueResponsible = gdRequest.getParameter("mailonoverdue-responsible");
		mailonoverdueCertifier = gdRequest.getParameter("mailonoverdue-certifier");
		
		mailonoverdueCustom = gdRequest.getParameter("mailonoverdue-custom");
		mailonoverdueCustomUniqueid = gdRequest.getParameter("mailonoverdue-custom-uniqueid");

		// recipientsonstart == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonstartList = new ArrayList<String>();
		if(mailonstartCertifier != null && mailonstartCertifier.equals("true")) {
			recipientsonstartList.add("'certifier'");
		} 
		if(mailonstartResponsible != null && mailonstartResponsible.equals("true")) {
			recipientsonstartList.add("'responsible'");
		}
		if(mailonstartCustom != null && mailonstartCustom.equals("true")) {
			recipientsonstartList.add("'" + mailonstartCustomUniqueid + "'");
		}
		recipientsonstart = recipientsonstartList.toString();
		
		// recipientsonfirstreminder == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonfirstreminderList = new ArrayList<String>();
		if(mailonfirstreminderCertifier != null && mailonfirstreminderCertifier.equals("true")) {
			recipientsonfirstreminderList.add("'certifier'");
		} 
		if(mailonfirstreminderResponsible != null && mailonfirstreminderResponsible.equals("true")) {
			recipientsonfirstreminderList.add("'responsible'");
		}
		if(mailonfirstreminderCustom != null && mailonfirstreminderCustom.equals("true")) {
			recipientsonfirstreminderList.add("'" + mailonfirstreminderCustomUniqueid + "'");
		}
		recipientsonfirstreminder = recipientsonfirstreminderList.toString();
		
		// recipientsonsecondreminder == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonsecondreminderList = new ArrayList<String>();
		if(mailonsecondreminderCertifier != null && mailonsecondreminderCertifier.equals("true")) {
			recipientsonsecondreminderList.add("'certifier'");
		} 
		if(mailonsecondreminderResponsible != null && mailonsecondreminderResponsible.equals("true")) {
			recipientsonsecondreminderList.add("'responsible'");
		}
		if(mailonsecondreminderCustom != null && mailonsecondreminderCustom.equals("true")) {
			recipientsonsecondreminderList.add("'" + mailonsecondreminderCustomUniqueid + "'");
		}
		recipientsonsecondreminder = recipientsonsecondreminderList.toString();
		
		// recipientsonoverdue == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonoverdueList = new ArrayList<String>();
		if(mailonoverdueCertifier != null && mailonoverdueCertifier.equals("true")) {
			recipientsonoverdueList.add("'certifier'");
		} 
		if(mailonoverdueResponsible != null && mailonoverdueResponsible.equals("true")) {
			recipientsonoverdueList.add("'responsible'");
		}
		if(mailonoverdueCustom != null && mailonoverdueCustom.equals("true")) {
			recipientsonoverdueList.add("'" + mailonoverdueCustomUniqueid + "'");
		}
		recipientsonoverdue = recipientsonoverdueList.toString();
		
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("mailonstart: " + mailonstart);
		gdRequest.log.info("recipientsonstart: " + recipientsonstart);
		gdRequest.log.info("mailonfirstreminder: " + mailonfirstreminder);
		gdRequest.log.info("recipientsonfirstreminder: " + recipientsonfirstreminder);
		gdRequest.log.info("mailonsecondreminder: " + mailonsecondreminder);
		gdRequest.log.info("recipientsonsecondreminder: " + recipientsonsecondreminder);
		gdRequest.log.info("mailonoverdue: " + mailonoverdue);
		gdRequest.log.info("recipientsonoverdue: " + recipientsonoverdue);
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		// update certification and notifications
		boolean success = DataHelper.saveCertificationNotifications(gdRequest.log, dacsession, certificationid, mailonstart, recipientsonstart, mailonfirstreminder, recipientsonfirstreminder, mailonsecondreminder, recipientsonsecondreminder, mailonoverdue, recipientsonoverdue, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_EDIT");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_EDIT");
		}
	}
	
	public void deleteCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...deleteCertificationConfiguration...[running]");
		
		// parameters
		String certificationid = "";
		
		certificationid = gdRequest.getParameter("certificationid");
		
		// delete certification
		boolean success = DataHelper.deleteCertificationConfiguration(gdRequest.log, certificationid);

		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_DELETE");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_DELETE");
		}
	}
	
	public void checkCertificationConfiguration (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...checkCertificationConfiguration...[running]");
		
		//get dacsession to instantiate dacaction
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession); // used for get method to get datahelper
		
		// check certification
		dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
	}
	
	public void filterCertificationConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// parameters
		String name = "";
		String description = "";
		String type = "";
		String responsible = "";
		String start = "";
		String runtime = "";
		String validto = "";
		String certifications = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		name = gdRequest.getParameter("name");
		description = gdRequest.getParameter("description");
		type = gdRequest.getParameter("type");
		responsible = gdRequest.getParameter("responsible");
		start = gdRequest.getParameter("start");
		runtime = gdRequest.getParameter("runtime");
		validto = gdRequest.getParameter("validto");
		certifications = gdRequest.getParameter("certifications");
		status = gdRequest.getParameter("status");
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set name as default sortunit
		if (sortfield == null || sortfield.equals("name") || sortfield.equals("")) {sortfield = "name";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		XML xml = DataHelper.filterCertificationConfigurations(gdRequest.log, name, description, type, responsible, start, runtime, validto, certifications, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String certificationid = "";
		certificationid = gdRequest.getParameter("certificationid");
		
		XML xml = DataHelper.getCertificationConfiguration(gdRequest.log, certificationid);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void exportCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// get some data
		String certificationid = "";
		String certificationname = "";
		String startdate = "";
		String status = "";
		
		// parameters
		certificationid = gdRequest.getParameter("certificationid");
		certificationname = gdRequest.getParameter("certificationname");
		startdate = gdRequest.getParameter("startdate");
		status = gdRequest.getParameter("status");
		
		// debug
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("certificationname: " + certificationname);
		gdRequest.log.info("startdate: " + startdate);
		gdRequest.log.info("status: " + status);
		
		try {
			// get datafile
			Datafile datafile = DataHelper.exportCertificationConfiguration(gdRequest.log, certificationid, certificationname, startdate, status);
		
			if(datafile != null) {
				gdResponse.setFile(datafile.getName(), datafile.getBytes());
				gdRequest.log.debug("...gdResponse FileName: " + datafile.getName());
				
				gdResponse.setType("ATTACHMENT");
				
				gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
			} else {
				gdResponse.setError("ERROR_CERTIFICATION_EXPORT");
			}
		} catch(Exception exc) {
			exc.printStackTrace();
			gdResponse.setError("ERROR_CERTIFICATION_EXPORT");
		}
	}
	
	public void importCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession); // to get DataHelper and check config after import
		
		Boolean success = false;
		String certificationname_new = "";
		String startdateString = "";
		String status = "";
		
		// parameters
		certificationname_new = gdRequest.getParameter("certificationname");
		startdateString = gdRequest.getParameter("startdate");
		
		// read and set actual date and calculate status
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date startDate = sdf.parse(startdateString);
			Date today = new Date();
			today = sdf.parse(sdf.format(today));
			
			int difference = startDate.compareTo(today);
			if (difference <= 0) {status = "running";} else {status = "open";}
		} catch (ParseException e) {e.printStackTrace();}
		
		gdRequest.log.info("certificationname_new: " + certificationname_new);
		gdRequest.log.info("startdateString: " + startdateString);
		gdRequest.log.info("status: " + status);
		
		
		byte[] bData = null;
		List<String> lFiles = gdRequest.getFilenamesFromRequest();
		if (lFiles.size() > 0) {
			gdRequest.log.debug("...attachments found.");
			
			for (String filename : lFiles) {
				gdRequest.log.info("...filename: " + filename);
				
				bData = gdRequest.getFileFromRequest(filename);
			}
		}
		
		try {
			success = DataHelper.importCertificationConfiguration(gdRequest.log, bData, certificationname_new, startdateString, status);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_IMPORT");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_IMPORT");
		}
		
		// extra: check certification if it is running
		if(status.equalsIgnoreCase("running")) {
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
	}
	
	public void filterPersonsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// parameters
		String surname = "";
		String givenname = "";
		String responsiblefor = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String tocertifyduedate = "";
		String tocertifyrequests = "";
		String type = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		responsiblefor = gdRequest.getParameter("ftResponsible");
		certificationid = gdRequest.getParameter("ftCertificationid");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		duedate = gdRequest.getParameter("ftDuedate");
		tocertifyduedate = gdRequest.getParameter("ftTocertifyduedate");
		tocertifyrequests = gdRequest.getParameter("ftTocertifyrequests");
		type = gdRequest.getParameter("ftUserType");
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set surname as default sortunit
		if (sortfield == null || sortfield.equals("name") || sortfield.equals("")) {sortfield = "surname";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("tocertifyrequests: " + tocertifyrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("tocertifyduedate: " + tocertifyduedate);
		
		XML xml = DataHelper.filterPersonsForGovernanceView(gdRequest.log, surname, givenname, responsiblefor, certificationid, opencertificationrequests, tocertifyrequests, duedate, tocertifyduedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void filterPersonsForManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		// parameters
		String surname = "";
		String givenname = "";
		String responsiblefor = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String tocertifyduedate = "";
		String tocertifyrequests = "";
		String type = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		responsiblefor = gdRequest.getParameter("ftResponsible");
		certificationid = gdRequest.getParameter("ftCertificationid");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		duedate = gdRequest.getParameter("ftDuedate");
		tocertifyduedate = gdRequest.getParameter("ftTocertifyduedate");
		tocertifyrequests = gdRequest.getParameter("ftTocertifyrequests");
		type = gdRequest.getParameter("ftUserType");
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		
		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("tocertifyrequests: " + tocertifyrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("tocertifyduedate: " + tocertifyduedate);
		
		XML xml = DataHelper.filterPersonsForManagerCertifications(gdRequest.log, managerglobaluniqueid, surname, givenname, responsiblefor, certificationid, opencertificationrequests, tocertifyrequests, duedate, tocertifyduedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	public void filterAccountsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// parameters
		String name = "";
		String surname = "";
		String givenname = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String type = "";
		String status = "";
		String application = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		name = gdRequest.getParameter("ftName").toLowerCase();
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		duedate = gdRequest.getParameter("ftDuedate");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		certificationid = gdRequest.getParameter("ftCertificationid");
		type = gdRequest.getParameter("ftType");
		application = gdRequest.getParameter("ftApplication").toLowerCase();
		if (application != null && application.equalsIgnoreCase("all")) {application = "";}
		
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set name as default sortunit
		if (sortfield == null || sortfield.equals("")) {sortfield = "name";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		
		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}


	/**
	 * Filters accounts for the session's person in the "applicationitresponsible" role. It needs a
	 * DACSession stored under "dacsession", and a missing one fails with a NullPointerException on
	 * personglobaluniqueid().
	 */
	public void filterAccountsForITManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		// Name, surname and givenname are lower-cased before filtering, so each of these request
		// parameters must be present. The other filter values are passed on with their case and
		// nulls unchanged.
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String surname        = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname      = gdRequest.getParameter("ftGivenname").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String status        = gdRequest.getParameter("ftStatus");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		// The null check comes after toLowerCase has already run, so it never catches a missing
		// parameter. The value "all", in any case, becomes an empty string, so DataHelper receives
		// "" for "every application" and never the literal word.
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		// The value of "sorttype" is read and then discarded; only sortfield and sortdirection
		// reach the query.
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		// Empty or missing "page" and "size" keep the defaults of page 1 with 10 rows. Any other
		// value goes through Integer.parseInt, so non-numeric text throws NumberFormatException,
		// and zero or negative numbers are passed on unchecked.
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		// Sorting falls back to "name" ascending when no field or direction is given. A supplied
		// direction is passed on as is, with no check against ASC or DESC.
		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		// The role string is the only argument that differs from
		// filterAccountsForResponsibleCertifications, which passes "accountresponsible" instead.
		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Same parameter handling as filterAccountsForITManagerCertifications, but the accounts are
	 * selected for the "accountresponsible" role.
	 */
	public void filterAccountsForResponsibleCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String surname        = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname      = gdRequest.getParameter("ftGivenname").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String status        = gdRequest.getParameter("ftStatus");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, managerglobaluniqueid, "accountresponsible", name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * This variant reads no session and passes no person id or role, so the permissions are not
	 * narrowed to the current user.
	 */
	public void filterPermissionsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		int pagesize = 10;
		int page = 1;

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterPermissionsForGovernanceView(gdRequest.log, name, description, application, certificationid, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Scoped to the session person as "applicationitresponsible". It uses the
	 * DataHelper.filterPermissionsForGovernanceView overload that also takes the id and the role.
	 */
	public void filterPermissionsForITManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate   	 = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterPermissionsForGovernanceView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, certificationid, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Risk-analysis filter with data area and criticality in place of certification fields. Here
	 * ftType keeps its case while name, description and application are lower-cased.
	 */
	public void filterRiskanalysisForITManagerPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String type           = gdRequest.getParameter("ftType");
		String application    = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String dataarea       = gdRequest.getParameter("ftDataarea");
		String criticality    = gdRequest.getParameter("ftCriticality");
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("dataarea: " + dataarea);
		gdRequest.log.info("criticality: " + criticality);
		XML xml = DataHelper.filterPermissionsForRiskanalysisView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, type, dataarea, criticality, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns quickfilter counts for the session person only. It takes no request parameters and
	 * needs the "dacsession" attribute.
	 */
	public void getPermissionITAppManagerRiskQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = DataHelper.getPermissionITAppManagerRiskQuickfilterCount(gdRequest.log, managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void getPermissionITAppManagerSodQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = DataHelper.getPermissionITAppManagerSodQuickfilterCount(gdRequest.log, managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Same inputs as filterRiskanalysisForITManagerPermissions, but routed to the SoD query.
	 */
	public void filterSodForITManagerPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String type           = gdRequest.getParameter("ftType");
		String application    = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String dataarea       = gdRequest.getParameter("ftDataarea");
		String criticality    = gdRequest.getParameter("ftCriticality");
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("dataarea: " + dataarea);
		gdRequest.log.info("criticality: " + criticality);
		XML xml = DataHelper.filterSodForITManagerPermissions(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, type, dataarea, criticality, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	public void filterDataareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		// "globaluniqueid" takes precedence, and "uniqueid" is only read when it is absent or
		// empty.
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");

		// Both filters are lower-cased here, so the "name" and "applicationname" parameters must
		// be present, or toLowerCase throws a NullPointerException.
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();

		String showall = gdRequest.getParameter("showall");
		// The unfiltered count acts as a gate: when it comes back null, the filtered count and the
		// detail list are never queried and the response gets no XML.
		XML xmlDataareacount = DataHelper.filterDataareasForPermissionCount(gdRequest.log, globaluniqueid);
		if(xmlDataareacount != null) {
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPermissionCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPermission(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			// The total count node goes in first and the filtered count second, both after the
			// detail entries; a reader of the response depends on this order.
			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}

	/**
	 * Same flow as filterDataareasForPermission: the total count gates the work, and the total and
	 * filtered counts are appended in that order.
	 */
	public void filterFunctionalareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");

		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();

		String showall = gdRequest.getParameter("showall");
		XML xmlFunctionalareacount = DataHelper.filterFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid);
		if(xmlFunctionalareacount != null) {
			XML xmlFunctionalareacountFilter = DataHelper.filterFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlFunctionalareaDetails = DataHelper.filterFunctionalareasForPermission(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			xmlFunctionalareaDetails.appendXML(xmlFunctionalareacount.getFirstChild());
			xmlFunctionalareaDetails.appendXML(xmlFunctionalareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlFunctionalareaDetails);
		}
	}

	/**
	 * SoD variant of filterDataareasForPermission, following the same gate and the same count
	 * order.
	 */
	public void filterDataareasForPermissionSod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		XML xmlDataareacount = DataHelper.filterDataareasForPermissionSodCount(gdRequest.log, globaluniqueid);
		if (xmlDataareacount != null) {
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPermissionSodCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPermissionSod(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}

	/**
	 * Unlike the other data-area handlers, this one does not fall back to "uniqueid" when
	 * "globaluniqueid" is missing or empty.
	 */
	public void getEligibleDataareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
	    String namelow = gdRequest.getParameter("name").toLowerCase();
	    String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
	    String showall = gdRequest.getParameter("showall");

	    // entries are separated by ';', fields by ','; field 0 is the data area id, field 3 the operation
	    String addedDataareasString = gdRequest.getParameter("addedDataareas");

	    List<String> excludedIdsList = new ArrayList<>();
	    List<String> reincludedIdsList = new ArrayList<>();

	    if (addedDataareasString != null && !addedDataareasString.isEmpty()) {
	        String[] entries = addedDataareasString.split(";");
	        for (String entry : entries) {
	            // split(";") on a string like "a;;b" gives an empty middle element, and this skips
	            // it. Trailing separators are already dropped by split itself.
	            if (entry == null || entry.isEmpty()) continue;
	            String[] parts = entry.split(",");
	            // Entries with fewer than four comma-separated fields are skipped silently, so a
	            // malformed entry neither excludes nor reincludes its data area.
	            if (parts.length >= 4) {
	                String dataareaid = parts[0];
	                String operation = parts[3];

	                // Only an operation of "delete", in any letter case, puts the id back in;
	                // every other operation, including an empty field, counts as an exclusion. A
	                // string such as "a1,x,y,add;b2,x,y,delete" yields excluded [a1] and
	                // reincluded [b2].
	                if ("delete".equalsIgnoreCase(operation)) {
	                    reincludedIdsList.add(dataareaid);
	                } else {
	                    excludedIdsList.add(dataareaid);
	                }
	            }
	        }
	    }

	    // The lists become arrays so they can be passed to the DataHelper calls; with no
	    // "addedDataareas" parameter both arrays are empty, not null.
	    String[] excludedIds = excludedIdsList.toArray(new String[0]);
	    String[] reincludedIds = reincludedIdsList.toArray(new String[0]);

	    // The unfiltered count is fetched first, and the filtered count and details are only
	    // fetched when it is non-null; on a null count nothing is appended to the response.
	    XML xmlDataareacount = DataHelper.getEligibleDataareasForPermissionCount(gdRequest.log, globaluniqueid, excludedIds, reincludedIds);
	    if (xmlDataareacount != null) {
	        XML xmlDataareacountFilter = DataHelper.getEligibleDataareasForPermissionCount(
	            gdRequest.log, globaluniqueid, namelow, applicationnamelow, excludedIds, reincludedIds);

	        XML xmlDataareaDetails = DataHelper.getEligibleDataareasForPermission(
	            gdRequest.log, globaluniqueid, namelow, applicationnamelow, showall, excludedIds, reincludedIds);

	        // The unfiltered total goes in before the filtered total, so whoever reads the
	        // response can tell the two count nodes apart by their order under the details node.
	        xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
	        xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
	        gdResponse.appendXML(xmlDataareaDetails);
	    }
	}
	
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
    

	/**
 * Request handlers for certification marking, person and policy search, certification
 * configuration changes and governance rule tests. Each public method reads the opened DACSession
 * from the session key "dacsession" and writes its result, or a success or error key, into the
 * GadgetResponse.
 */

	
	/**
	 * The request handler <em>Certification/MarkRequestDeclined</em> marks the selected certification or certification
	 * request from a person as declined.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkRequestDeclined',
	 * 	parameters: {
	 * 		certificationrequestid: 12345,
	 *      objectlabel: 'crrequest',
	 * 		comment: comment,
	 * 		validitydate: validitydate
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>certificationrequestid</b> - unique id of the certification or certification request from the person 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is declined
	 *                      <li><b>validitydate</b> - date until a certification will be declined (empty if its infinite)
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markRequestDeclined(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		// The initiator is resolved from the session in a fixed order. A non-empty person
		// globaluniqueid wins, and the full name and object type "Person" go with it. Only if that
		// is null or empty is the account globaluniqueid used, with the user name and object type
		// "Account". If both are null or empty, all four initiator values stay empty strings and
		// are passed on that way.
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		// A name that is exactly "," or ", " is replaced by the empty string, so a comma with no
		// name around it is never passed on as the initiator name.
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		
		String certificationrequestid  = gdRequest.getParameter("certificationrequestid");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String comment                 = gdRequest.getParameter("comment");
		String validitydate            = gdRequest.getParameter("validitydate");
		// An empty validitydate is turned into null. Per the request description, that means the
		// decline has no end date. A missing parameter is passed on unchanged.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);


		// The state string "declined" and the validitydate go to the same helper as the reset,
		// which calls the overload without a validitydate.
		boolean success = DataHelper.markRequest(gdRequest.log, certificationrequestid, objectlabel, "declined", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate); 

		
		if(success)
		{
			// The success and error keys are message identifiers for the client, not display text.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
	}
	
	/**
	 * The request handler <em>Certification/MarkRequestReset</em> marks the selected certification or certification
	 * request from a person as open.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkRequestReset',
	 * 	parameters: {
	 * 		certificationrequestid: 12345,
	 * 		objectlabel: 'crrequest',
	 *      comment: comment
	 *  },
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>certificationrequestid</b> - unique id of the certification or certification request from the person 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is reset
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markRequestReset(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		   
		String certificationrequestid  = gdRequest.getParameter("certificationrequestid");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String comment                 = gdRequest.getParameter("comment");
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("comment: " + comment);
		

		// Reset uses the markRequest overload without a validitydate, because reopening a request
		// carries no validity period.
		boolean success = DataHelper.markRequest(gdRequest.log, certificationrequestid, objectlabel, "reset", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype); 

		
		if(success)
		{
			// Reset reports the MARK_OPEN keys, matching the open state the request returns to,
			// not a RESET key.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_OPEN");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_OPEN");
		}
	}

	/**
	 * The request handler <em>Certification/MarkMultiRequestCertified</em> marks the selected certifications or certification
	 * requests from persons as certified.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestCertified',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 * 		validitydate: validitydate,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is certified
	 *                      <li><b>validitydate</b> - date from certification is valid (empty if its infinite)
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestCertified(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String  validitydate           = gdRequest.getParameter("validitydate");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		// An empty validitydate becomes null, which by the request description means the
		// certification is valid without end.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
	

		// selectedcr is split on commas, so "12345,12346" becomes two ids, 12345 and 12346.
		// String.split drops trailing empty strings, so "12345," yields one id. An empty
		// selectedcr yields a single empty id. Spaces after a comma are kept as part of the next
		// id. All ids share one state, comment, validitydate, objectlabel and targetlabel, and one
		// boolean covers the whole batch.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "certified", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate, objectlabel, targetlabel); 

		
		if(success)
		{
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_CERTIFIED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_CERTIFIED");
		}
	}
	
	/**
	 * The request handler <em>Certification/MarkMultiRequestDeclined</em> marks the selected certifications or certification
	 * requests from persons as declined.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestDeclined',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 * 		validitydate: validitydate,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is declined
	 *                      <li><b>validitydate</b> - date until certification will be declined (empty if its infinite)
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestDeclined(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid              = "";
		String actioninitiatorname                  = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String  validitydate           = gdRequest.getParameter("validitydate");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		
		// The same empty-to-null rule as for certifying applies here. An empty date means the
		// decline does not expire.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		
		// "declined" uses the same multi-request helper as "certified" and "reset". Only the state
		// string and the date differ.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "declined", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate, objectlabel, targetlabel); 

		
		if(success)
		{
			// The single and the multi decline report the same message keys, so the client handles
			// both alike.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
	}

	/**
	 * The request handler <em>Certification/MarkMultiRequestReset</em> marks the selected certifications or 
	 * certification requests from persons as open.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestReset',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is reset
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestReset(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid              = "";
		String actioninitiatorname                  = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		

		// A reset always passes null as the validitydate, whatever the client sent, because the
		// request parameter is never read here.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "reset", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null, objectlabel, targetlabel); 

		
		if(success)
		{
			// Multi reset reports the MARK_OPEN keys, like the single reset.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_OPEN");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_OPEN");
		}
	}

	/**
	 * The request handler <em>Policy/SearchForPerson</em> searches for a person and returns an xml for
	 * the found person.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var searchcritera = Ext.create('GadgetSearchCriteria', {
	 *			target: me,
	 *			url: gadgetURL+'/Policy/SearchForPerson',
	 *			parameters: {
	 * 				name: 'Jane Doe',
	 * 				excludedpersonglobaluniqueid: '',
	 * 				showall: 'true'
	 * 			},
	 * });
	 * 
	 * searchcritera.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * searchcritera.find();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>name</b> - string, full name of the person
	 *                      <li><b>excludedpersonglobaluniqueid</b> - string, globaluniqueid of a person to leave out of the result
	 *                      <li><b>showall</b> - string, flag passed on to the person search
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void searchForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		
		// The name and the excluded globaluniqueid are both lowercased before the search. showall
		// is passed on as received.
		String name = gdRequest.getParameter("name").toLowerCase();
		String excludedpersonglobaluniqueid = gdRequest.getParameter("excludedpersonglobaluniqueid").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		gdRequest.log.info("...name:" + name);
		gdRequest.log.info("...excludedpersonglobaluniqueid:" + excludedpersonglobaluniqueid);
		
		
		// When the person search throws a DACException, the stack trace is printed and the method
		// returns. In that case the response has no XML appended and no error key set.
		try 
		{
			XML xmlsearchForPerson = dacaction.getPersonhelper().findPersonsWithFullName(name, showall, excludedpersonglobaluniqueid);
			gdResponse.appendXML(xmlsearchForPerson);
			// The result is logged only after it has been appended, so the log line reflects what
			// the client received.
			gdRequest.log.info("...xmlsearchForPerson:" + xmlsearchForPerson);

		} 
		catch (DACException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The request handler <em>Policy/SearchForPolicy</em> searches for a policy and returns an xml for
	 * the found policy.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var searchcritera = Ext.create('GadgetSearchCriteria', {
	 *			target: me,
	 *			url: gadgetURL+'/Policy/SearchForPolicy',
	 *			parameters: {
	 * 				name: 'Nutzungsvereinbarung',
	 *             description: '',
	 *             showall: 'true'
	 * 			},
	 * });
	 * 
	 * searchcritera.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * searchcritera.find();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>name</b> - string, full or part of the name of searching policy
	 *                      <li><b>description</b> - string, full or part of the description of searching policy
	 *                      <li><b>showall</b> - boolean (optional), flag to show all results or only policies with electronic signature option
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    <li><b>language</b> the selected language 
	 *                      <ul>
	 *                          <li>(<i>string</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void searchForPolicy(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		// The language comes from the session, not from the request, so the policy details follow
		// the user's selected language.
		String languagecode = gdSession.getLanguage();
		
		// The name and description are lowercased before filtering. showall and the session
		// language are passed on unchanged.
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		
		gdRequest.log.info("...name:" + namelow);
		gdRequest.log.info("...description:" + description);
		
		// The unfiltered policy count is fetched first. When it is null, nothing at all is
		// appended, so the client receives an empty response rather than an error key.
		XML xmlPolicycount = dacaction.getPolicyhelper().filterPoliciesCount();
		
		if(xmlPolicycount != null)
		{
			// The count for the name and description filter is fetched separately from the total,
			// so the client can show both numbers.
			XML xmlPolicycountFilter = dacaction.getPolicyhelper().filterPoliciesCount(namelow, description);
		    
			XML xmlPolicyDetails = dacaction.getPolicyhelper().filterPolicies(languagecode, namelow, description, showall);
			// The total count is appended before the filtered count. Both go into the details
			// document rather than into the response directly, so the rows, the total and the
			// filtered count arrive as one XML document. Clients reading the counts by position
			// depend on this order.
			xmlPolicyDetails.appendXML(xmlPolicycount.getFirstChild());
			xmlPolicyDetails.appendXML(xmlPolicycountFilter.getFirstChild());
			
			gdRequest.log.info("...xmlPolicyDetails:" + xmlPolicyDetails);
			gdResponse.appendXML(xmlPolicyDetails);
		}
		
		
		
	}
	
	/**
	 * The request handler <em>Policy/changeCertificationConfigurationPersons</em> change the certifier 
	 * persons in the certification configuration.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Policy/changeCertificationConfigurationPersons',
	 *			parameters: {
	 * 					       certificationid: row['certificationconfiguration.id'],
	 *						   responsible: row['responsible'],
	 *						   firstcertifierUniqueid_old: firstcertifier_old,
	 *						   secondcertifierUniqueid_old: secondcertifier_old,
	 *						   firstcertifier: firstcertifiereditor.getValue(),
	 *						   secondcertifier: secondcertifiereditor.getValue()
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>certificationid</b> - string (optional), 
	 *                      <li><b>responsible</b> - string
	 *                      <li><b>firstcertifierUniqueid_old</b> - string (optional), 
	 *                      <li><b>secondcertifierUniqueid_old</b> - string
	 *                      <li><b>firstcertifier</b> - string (optional), 
	 *                      <li><b>secondcertifier</b> - string
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void changeCertificationConfigurationPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		// This method declares throws Exception, so failures in the helper reach the caller
		// instead of being turned into an error key. Only a false return produces
		// ERROR_CERTIFICATIONCONFIGURATION_CHANGE.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("...changeCertificationConfigurationPersons...[running]");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		// The resolved initiator is logged before the change, so the log records who requested it
		// even when the helper fails.
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname );
		
		String certificationid = gdRequest.getParameter("certificationid");
		String responsible_uniqueid = gdRequest.getParameter("responsible");
		
		// The old certifier ids are passed together with the new ones, so the helper receives both
		// the previous and the new assignment for each position.
		String firstcertifier_old = gdRequest.getParameter("firstcertifierUniqueid_old");
		String secondcertifier_old = gdRequest.getParameter("secondcertifierUniqueid_old");
		
		String firstcertifier_uniqueid = gdRequest.getParameter("firstcertifier");
		String secondcertifier_uniqueid = gdRequest.getParameter("secondcertifier");
		
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("responsible_uniqueid: " + responsible_uniqueid );
		gdRequest.log.info("firstcertifier_old: " + firstcertifier_old );
		gdRequest.log.info("secondcertifier_old: " + secondcertifier_old );
		gdRequest.log.info("firstcertifier_uniqueid: " + firstcertifier_uniqueid );
		gdRequest.log.info("secondcertifier_uniqueid: " + secondcertifier_uniqueid );
		

		// Unlike the mark methods, this helper also receives the DACSession itself, in addition to
		// the resolved initiator values.
		boolean success = DataHelper.changeCertificationConfigurationPersons(gdRequest.log, dacsession, certificationid, responsible_uniqueid, firstcertifier_old, secondcertifier_old, firstcertifier_uniqueid, secondcertifier_uniqueid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		
		if(success)
		{
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_CHANGE");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_CHANGE");
		}
		
	}

	/**
	 * The request handler <em>Governance/testRule</em> test all possible objects for a rule.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/testRule',
	 *			parameters: {
     *                         filtertype: 'PERSONS',
     *                         filter: btoa('{"rule": [...], "connector": "AND, OR, NOT"}'),
     *                         limitation: 'TOPLEVEL',
     *                         rolemodelid: '123456'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>filtertype</b> - string, can be 'PERSONS', 'ROLES', 'PERMISSIONS or 'ACCOUNTS'
	 *                      <li><b>filter</b> - base64 encoded json
	 *                      <li><b>limitation</b> - string, possible value is 'TOPLEVEL'
	 *                      <li><b>rolemodelid</b> - string, id of the role model
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void testRule(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...testRule...[running]");

		// The governance action is created from the same session object as the other handlers, so
		// the rule tests run with the rights of the logged-in session.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = null;
		
		String filtertype = gdRequest.getParameter("filtertype");
		// The filter arrives Base64 encoded and is decoded as UTF-8, so non-ASCII characters in
		// the rule JSON survive the transport.
		String filter = new String(Base64.getDecoder().decode(gdRequest.getParameter("filter")), StandardCharsets.UTF_8);
		// Every backslash in the decoded filter is doubled before it reaches the rule test
		// helpers. For example, the text a\b becomes a\\b. Keep this step and the decoding in this
		// order, because doubling before decoding would act on Base64 text that never contains a
		// backslash.
		filter = filter.replace("\\", "\\\\");
		String limitation = gdRequest.getParameter("limitation");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		
		gdRequest.log.info("filtertype: " + filtertype );
		gdRequest.log.info("filter: " + filter );
		
		// The branch order matters. ROLES with limitation TOPLEVEL must be tested before plain
		// ROLES, or the top-level role test would never be reached. Any filtertype not matched
		// here, including a missing one, falls through to the person rule test.
		if("ACCOUNTS".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testAccountRule(filter);
			gdResponse.appendXML(xml);
		}
		else if ("PERMISSIONS".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testSecurityObjectRule(filter);
			gdResponse.appendXML(xml);
		}
		else if ("ROLES".equals(filtertype) && "TOPLEVEL".equals(limitation))
		{
			// Only the two role tests receive rolemodelid. The account, permission and person
			// tests use the filter alone.
			xml = dacaction.getGovernanceCertificationDataHelper().testTopLevelRoleRule(filter, rolemodelid);
			gdResponse.appendXML(xml);
		}
		else if ("ROLES".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testRoleRule(filter, rolemodelid);
			gdResponse.appendXML(xml);
		}
		else 
		{
			// PERSONS has no explicit branch and is handled by this default.
			xml = dacaction.getGovernanceCertificationDataHelper().testPersonRule(filter);
			gdResponse.appendXML(xml);
		}
		
	}

	/**
	 * The request handler <em>Governance/getCertificationsForSelectedPersons</em> returns all the related 
	 * certifications and certification objects from the persons that are selected in the webtop by the user.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/getCertificationsForSelectedPersons',
	 *			parameters: {
	 *                         selected: 'globaluniqueid1,globaluniqueid2,globaluniqueid3',
	 *                         certificationid: '123456',
	 *                         certificationname: 'Standardzertifizierung',
	 *                         certification: 'true'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>selected</b> - string, comma separated list with the selected persons globaluniqueid
	 *                      <li><b>certificationid</b> - string, if entered then this certification is not taken in account for the search
	 *                      <li><b>certificationname</b> - string, if entered then only this certification from the person will be taken in account for the search
	 *                      <li><b>certification</b> - boolean, if true then only certifications are returned, if false only directly assigned certifiation objects
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void getCertificationsForSelectedPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...getCertificationsForSelectedPersons...[running]");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The governance helper is created per request from the session. Nothing is cached between
		// calls.
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = gdRequest.getParameter("selected");
		
		String certificationid = gdRequest.getParameter("certificationid");
		// Only certificationname is lowercased. certificationid and the certification flag are
		// passed on exactly as received.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = gdRequest.getParameter("certification");
		
		gdRequest.log.info("selected: " + selected );
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("certificationname: " + certificationname );
		gdRequest.log.info("certification: " + certification );
		
	
		// selected is split on commas with the usual String.split rules. Trailing empty entries
		// are dropped, and an empty value yields one empty id. Each remaining entry is taken as
		// one person globaluniqueid.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedPersons(selected.split(","), certificationid, certificationname, certification);
		
		gdResponse.appendXML(xml);
		
	}
	
	/**
	 * The request handler <em>Governance/getCertificationsForSelectedAccounts</em> returns all the related 
	 * certifications and certification objects from the accounts that are selected in the webtop by the user.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/getCertificationsForSelectedAccounts',
	 *			parameters: {
	 *                         selected: 'globaluniqueid1,globaluniqueid2,globaluniqueid3',
	 *                         certificationid: '123456',
	 *                         certificationname: 'Standardzertifizierung',
	 *                         certification: 'true'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>selected</b> - string, comma separated list with the selected accounts globaluniqueid
	 *                      <li><b>certificationid</b> - string, if entered then this certification is not taken in account for the search
	 *                      <li><b>certificationname</b> - string, if entered then only this certification from the account will be taken in account for the search
	 *                      <li><b>certification</b> - boolean, if true then only certifications are returned, if false only directly assigned certifiation objects
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void getCertificationsForSelectedAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...getCertificationsForSelectedAccounts...[running]");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = gdRequest.getParameter("selected");
		
		String certificationid = gdRequest.getParameter("certificationid");
		// As with persons, only the certification name is lowercased before the search.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = gdRequest.getParameter("certification");
		
		gdRequest.log.info("selected: " + selected );
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("certificationname: " + certificationname );
		gdRequest.log.info("certification: " + certification );
		
	
		// The account ids are split on commas in the same way as the person ids, and each entry is
		// taken as one account globaluniqueid.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedAccounts(selected.split(","), certificationid, certificationname, certification);
		
		gdResponse.appendXML(xml);
		
	}
	
	/**
 * Gadget page commands. The certification methods read parameters from the gadget request,
 * query the governance certification data helper and append the resulting XML to the response.
 */
	
	@SuppressWarnings("unused")
	public  void  getCertificationsForSelectedPermissions( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationsForSelectedPermissions...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		// toLowerCase makes the name filter case-insensitive. It also means the certificationname
		// parameter must be present, or this line throws NullPointerException.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = (String) gdRequest.getParameter("certification");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("certificationname: " + certificationname);
		gdRequest.log.info("certification: " + certification);
				
		// selected must be present. An empty string splits into one empty element, not an empty
		// array. Example: "a,,b" splits into [a, , b]. Trailing empty elements are dropped, so
		// "a,b," splits into [a, b].
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedPermissions(selected.split(","), certificationid, certificationname, certification);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  filterCertificationsForSelectedTasks( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterCertificationsForSelectedTasks...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// The certifier is always taken from the session, never from the request, so a client
		// cannot query tasks on another person's behalf.
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String selectedObjects = (String) gdRequest.getParameter("selectedObjects");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality = (String) gdRequest.getParameter("minCriticality");
		gdRequest.log.info("selectedObjects: " + selectedObjects);
				
		// The unfiltered count is fetched first and serves as the gate. When it is null, the
		// method appends nothing to the response, and the filtered count and detail queries never
		// run.
		XML xmlCertificationcount = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasksCount(certifierglobaluniqueid, selectedObjects.split(","), minCriticality);
		if(xmlCertificationcount != null) {
			XML xmlCertificationcountFilter = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasksCount(certifierglobaluniqueid, selectedObjects.split(","), certificationname, certification, certificationid, minCriticality);			
			XML xmlCertificationcountDetails = dacaction.getGovernanceCertificationDataHelper().filterCertificationsForSelectedTasks(certifierglobaluniqueid, selectedObjects.split(","), certificationname, certification, certificationid, minCriticality);		
			// The unfiltered count goes in first and the filtered count second. Both are appended
			// as first children into the detail document, so the client sees total, filtered count
			// and details in one reply. Each count call must return XML with a child when the gate
			// passes.
			xmlCertificationcountDetails.appendXML(xmlCertificationcount.getFirstChild());
			xmlCertificationcountDetails.appendXML(xmlCertificationcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlCertificationcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlCertificationcountDetails);
		}
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenRequestsForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenRequestsForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		// "All" expands to a pipe-separated list of every object label. Any other value, including
		// null, is passed through unchanged.
		if(objectlabel != null && objectlabel.equals("All")) 
			objectlabel = "Person|Account|SecurityObject|Role|Identity";
		Boolean onlyCertifier = false;
		String onlyCertifierString = (String) gdRequest.getParameter("onlyCertifier");
		// contentEquals throws NullPointerException when the onlyCertifier parameter is absent, so
		// the client must always send it. Any value other than exactly "true" leaves onlyCertifier
		// false.
		if("true".contentEquals(onlyCertifierString) )
			onlyCertifier = true;
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsForCertification(selected.split(","), objectlabel, certificationid, currentuserglobaluniqueid, onlyCertifier);
		// The session user's id is appended to every result so the client can compare it against
		// the certifiers in the data.
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenRequestsByObjectForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenRequestsByObjectForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsByObjectForCertification(selected.split(","), objectlabel, certificationid);	
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getOpenTasksByObjectForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getOpenTasksByObjectForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
				
		// This is the getOpenRequestsByObjectForCertification overload that takes the certifier id
		// from the session first, so it is scoped to the current user.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getOpenRequestsByObjectForCertification(certifierglobaluniqueid, selected.split(","), objectlabel, certificationid);		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  getCertificationTasksForCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationTasksForCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = (String) gdRequest.getParameter("selected");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		gdRequest.log.info("selected: " + selected);
		gdRequest.log.info("certificationid: " + certificationid);
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationTasksForCertification(selected.split(","), certificationid);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public void getCertificationRequestKind(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) throws Exception {	
		gdRequest.log.info("...getCertificationRequestKind...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certificationrequestid = gdRequest.getParameter("certificationrequestid");
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);

		String certificationkind = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestKind(certificationrequestid);
		// The single kind string is wrapped in a certificationdata element so the response is XML
		// like the others.
		XML xml = new XML("certificationdata");
		xml.appendNode("certificationkind", certificationkind);
		gdResponse.appendXML(xml);		
	}
	
	@SuppressWarnings("unused")
	public  void  getCertificationListHeaderInfos( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getCertificationListHeaderInfos...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String targetlabel = (String) gdRequest.getParameter("targetlabel");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
				
		XML certificationheaderinfos = dacaction.getGovernanceCertificationDataHelper().getCertificationListHeaderInfos(certificationid, objectid, objectlabel, targetlabel);
		gdResponse.appendXML(certificationheaderinfos);
	}
	
	@SuppressWarnings("unused")
	public  void  getNextCertificationRequest( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getNextCertificationRequest...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String allcridsString = (String) gdRequest.getParameter("allcrids");
		String[] allcrids = allcridsString.split(","); 
		String currentstep = (String) gdRequest.getParameter("currentstep");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		gdRequest.log.info("allcridsString: " + allcridsString);
		gdRequest.log.info("currentstep: " + currentstep);
		gdRequest.log.info("objectlabel: " + objectlabel);
		// currentstep is 1-based, so step 1 reads allcrids[0]. A non-numeric step throws
		// NumberFormatException. Step 0, or a step beyond the list length, throws
		// ArrayIndexOutOfBoundsException. Example: allcrids a,b,c with currentstep 2 selects b.
		int index = Integer.valueOf(currentstep) - 1;
		String currentcrid = allcrids[index];
		gdRequest.log.info("currentcrid: " + currentcrid);
			
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetails(certifierglobaluniqueid, currentcrid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		// The full list is sent back unchanged so the next call can pass it again with a new
		// currentstep.
		xml.appendNode("allcrids", allcridsString);
		gdResponse.appendXML(xml);
	}
	
	@SuppressWarnings("unused")
	public  void  filterRequestsByObjectAndCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterRequestsByObjectAndCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String view = (String) gdRequest.getParameter("view");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String targetlabel = (String) gdRequest.getParameter("targetlabel");
		// Both name and description are lowercased for case-insensitive matching, so both
		// parameters are required. A missing one throws before any query runs.
		String name = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String application = (String) gdRequest.getParameter("application");
		String type = (String) gdRequest.getParameter("type");
		String status = (String) gdRequest.getParameter("status");
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality  = (String) gdRequest.getParameter("mincriticality");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("certification: " + certification);
		gdRequest.log.info("minCriticality: " + minCriticality);
		
		// Same gate as in filterCertificationsForSelectedTasks. A null unfiltered count means an
		// empty response and no further queries. The unfiltered count passes only the scope and
		// criticality arguments, not the name, description or other column filters.
		XML xmlRequestcount = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertificationCount(certificationid, objectid, objectlabel, targetlabel, minCriticality, view, certifierglobaluniqueid); 		
		if(xmlRequestcount != null) {
			XML xmlRequestcountFilter = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertificationCount(certificationid, objectid, objectlabel, targetlabel, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid); 			
			XML xmlRequestcountDetails = dacaction.getGovernanceCertificationDataHelper().filterRequestsByObjectAndCertification(certificationid, objectid, objectlabel, targetlabel, name, description, application, type, status, certification, minCriticality, view, certifierglobaluniqueid);
			// The order is the unfiltered count first and the filtered count second, both appended
			// into the details document.
			xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
			xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlRequestcountDetails);
		}
	}
	
	@SuppressWarnings("unused")
	public  void  filterRolemodelRequestsByObjectAndCertification( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...filterRolemodelRequestsByObjectAndCertification...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String view = (String) gdRequest.getParameter("view");
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectid = (String) gdRequest.getParameter("objectid");
		String selectedroles = (String) gdRequest.getParameter("selectedroles");
		// name and description are required here as well, since both are lowercased.
		String name = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String application = (String) gdRequest.getParameter("application");
		String type = (String) gdRequest.getParameter("type");
		String status = (String) gdRequest.getParameter("status");
		String certification = (String) gdRequest.getParameter("certification");
		String minCriticality  = (String) gdRequest.getParameter("mincriticality");
		
		// Turns the comma list from the gadget into the bracketed form. When no roles are
		// selected, objectid alone becomes the one-element list. An empty string takes the else
		// branch as well, so it never yields "[]".
		if(selectedroles != null && !selectedroles.isEmpty()) {
			// switch format from gadget: select1,select2 to format from plugin: ['select1','select2']
			String[] rolesArray = selectedroles.split(",");
			selectedroles = "[";
			for(String role : rolesArray)
				selectedroles += (selectedroles.equals("[")) ? quoteListElement(role) : "," + quoteListElement(role);
			selectedroles += "]";
		} else {
			selectedroles = "[" + quoteListElement(objectid) + "]";
		}
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectid: " + objectid);
		gdRequest.log.info("selectedroles: " + selectedroles);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("certification: " + certification);
		gdRequest.log.info("minCriticality: " + minCriticality);
		
		// The count queries are keyed by objectid. The detail query uses selectedroles, which is
		// built from the selected roles or falls back to objectid. With several roles selected,
		// the counts and the details can therefore cover different sets.
		XML xmlRequestcount = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObjectCount(certificationid, objectid, minCriticality, view, certifierglobaluniqueid); 		
		if(xmlRequestcount != null) {
			XML xmlRequestcountFilter = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObjectCount(certificationid, objectid, name, description, application, certification, minCriticality, view, certifierglobaluniqueid); 			
			XML xmlRequestcountDetails = dacaction.getGovernanceCertificationDataHelper().filterRolemodelRequestsByObject(certificationid, selectedroles, name, description, application, certification, minCriticality, view, certifierglobaluniqueid);
			xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
			xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);

			gdResponse.appendXML(xmlRequestcountDetails);
		}
	}
	
	/**
	 * Wraps one value for the bracketed list passed to filterRolemodelRequestsByObject.
	 * Backslashes are doubled first and quotes escaped second; the reverse order would double the
	 * backslash added before each quote. Example: a'b\c becomes 'a\'b\\c'. A null value becomes
	 * the text null through String.valueOf, so it ends up as 'null', not an exception.
	 */
	private static String quoteListElement(String value) {
		String text = String.valueOf(value);
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	@SuppressWarnings("unused")
	public  void  getNextCertificationRequestsForObject( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) throws Exception {
		gdRequest.log.info("...getNextCertificationRequestsForObject...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String certificationid = (String) gdRequest.getParameter("certificationid");
		String objectlabel = (String) gdRequest.getParameter("objectlabel");
		String allobjectidsString = (String) gdRequest.getParameter("allobjectids");
		String[] allobjectids = allobjectidsString.split(","); 
		String currentstep = (String) gdRequest.getParameter("currentstep");
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("allobjectidsString: " + allobjectidsString);
		gdRequest.log.info("currentstep: " + currentstep);
		// This is the same 1-based step rule as in getNextCertificationRequest. Example:
		// allobjectids x,y with currentstep 2 selects y. Step 0 or a step past the end throws. The
		// full list is appended below so the client can keep paging.
		int index = Integer.valueOf(currentstep) - 1;
		String currentobjectid = allobjectids[index];
		gdRequest.log.info("currentobjectid: " + currentobjectid);
			
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetailsByObject(certifierglobaluniqueid, certificationid, currentobjectid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		xml.appendNode("allobjectids", allobjectidsString);
		gdResponse.appendXML(xml);
	}
	
	/**
	 * This and the following list methods take no request parameters. The "Responsible" variants
	 * are scoped to the session user's id, and the "All" variants are not scoped at all.
	 */
	public  void  getCertificationsForAllPersons( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllPersons();
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForPersonResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPersonResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAllAccounts( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllAccounts();
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAccountITResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAccountITResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public  void  getCertificationsForAccountResponsible( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse  gdResponse ) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
				
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAccountResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	

	/**
	 * Get all certifications
	 */
	public void getCertificationsForAllPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForAllPermissions();
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationsForPermissionITResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPermissionITResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationsForPermissionResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForPermissionResponsible(currentuserglobaluniqueid);
		gdResponse.appendXML(xml);
	}
	
	public void getNextCertificationTasksForObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...getNextCertificationTasksForObject...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String certificationid = gdRequest.getParameter("certificationid");
		String objectlabel = gdRequest.getParameter("objectlabel");
		String allobjectidsString = gdRequest.getParameter("allobjectids");
		String[] allobjectids = allobjectidsString.split(",");
		String currentstep = gdRequest.getParameter("currentstep");
		
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("allobjectidsString: " + allobjectidsString);
		gdRequest.log.info("currentstep: " + currentstep);
		
		// currentstep is 1-based
		int index = Integer.valueOf(currentstep) - 1;
		
		String currentobjectid = allobjectids[index];
		gdRequest.log.info("currentobjectid: " + currentobjectid);
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationRequestDetailsByObject(certifierglobaluniqueid, certificationid, currentobjectid, objectlabel);
		String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
		xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
		
		xml.appendNode("allobjectids", allobjectidsString);
		
		gdResponse.appendXML(xml);
	}
	
	public void getCertifierTaskCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierTaskCount(certifierglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void filterCertifierTasks(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String name = gdRequest.getParameter("ftName").toLowerCase();
		String duedate = gdRequest.getParameter("ftDuedate");
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String type = gdRequest.getParameter("ftType");
		String sortfield = gdRequest.getParameter("sortfield");
		@SuppressWarnings("unused")
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("type: " + type);
		
		XML xml = DataHelper.filterCertifierTasks(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}
	
	public void getCertificationsForCertifierTask(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForCertifierTask(certifierglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void filterTasksForObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		String objectid = gdRequest.getParameter("globaluniqueid");
		String objectlabel = gdRequest.getParameter("objectlabel");
		String objectname = gdRequest.getParameter("objectname").toLowerCase();
		String certificationid = gdRequest.getParameter("certificationid");
		String certification = gdRequest.getParameter("certification");
		XML xmlTaskcount = dacaction.getGovernanceCertificationDataHelper().filterTasksForObjectCount(certifierglobaluniqueid, objectid, objectlabel);
		
		if (xmlTaskcount != null) {
			XML xmlTaskcountFilter = dacaction.getGovernanceCertificationDataHelper().filterTasksForObjectCount(certifierglobaluniqueid, objectid, objectlabel, objectname, certificationid, certification);
			XML xmlTaskcountDetails = dacaction.getGovernanceCertificationDataHelper().filterTasksForObject(certifierglobaluniqueid, objectid, objectlabel, objectname, certificationid, certification);
			xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
			xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
			
			String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
			xmlTaskcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
			gdResponse.appendXML(xmlTaskcountDetails);
		}
		
	}
	
	public void getCertificationSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		DACGovernanceCertificationDataHelper dacCertificationDataHelper = dacaction.getGovernanceCertificationDataHelper();
		DACHistoryDataHelper dacHistoryDataHelper = dacaction.getHistoryDataHelper();
		gdRequest.log.info("...[running]");

		int countAllInstances = dacCertificationDataHelper.countAllCertifications();
		gdResponse.appendNode("count_all_certifications", Integer.toString(countAllInstances));
		
		XML datahistory = dacHistoryDataHelper.getHistoryCountsForLabel("Certification", "30");
		gdResponse.appendXML(datahistory);
	}
	
	public void getCertifierSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);

			thispolicy.run();
			gdResponse.appendXML(thispolicy.getSummaryXML());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
			gdRequest.log.debug("...: " + xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);
		} 
		
		catch (DACSessionException e) {
			e.printStackTrace();
		}
		
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierHistory(duration);
		gdResponse.appendXML(xml);
	}

	public void getCertificationCountHistoryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String duration = gdRequest.getParameter("duration");
		
		DACPolicy thispolicy = null;
		
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);

			gdResponse.appendXML(thispolicy.xml());

			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
			gdRequest.log.debug("...: " + xmlHistoryData.toFormatedString());
			gdResponse.appendXML(xmlHistoryData);
		} 
		
		catch (DACSessionException e) {
			e.printStackTrace();
		}
	}
	
	public void getCurrentCertificationsSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCurrentRequestsStatistics(5);
		
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationCertifierSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertifierStatistics(5);
		
		gdResponse.appendXML(xml);
	}
	
	/**
	 * Only for dashboards
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void filterCertifierTasksForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String certifierglobaluniqueid = dacsession.personglobaluniqueid();
		
		String name = gdRequest.getParameter("ftName").toLowerCase();
		String duedate = gdRequest.getParameter("ftDuedate");
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String type = gdRequest.getParameter("ftType");
		String showall = gdRequest.getParameter("showall");
		String sortfield = gdRequest.getParameter("sortfield");
		@SuppressWarnings("unused")
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 0;
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("type: " + type);
		
		XML xmlTaskcount = DataHelper.filterCertifierTasksCount(gdRequest.log, certifierglobaluniqueid);
		
		if (xmlTaskcount != null) {
			XML xmlTaskcountFilter = DataHelper.filterCertifierTasksCount(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type);
			XML xmlTaskcountDetails = DataHelper.filterCertifierTasks(gdRequest.log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page, showall);
			xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
			xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
			
			gdRequest.log.info("xmlTaskcountDetails: " + xmlTaskcountDetails);
			gdResponse.appendXML(xmlTaskcountDetails);
		}
	}
	
	/***
	 * Laden der Datenbereichkonfigurationen anhand der übergebenen Informationen
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void filterDataareaConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String responsible = gdRequest.getParameter("responsible");
		String confidentiality = gdRequest.getParameter("confidentiality");
		String integrity = gdRequest.getParameter("integrity");
		String availability = gdRequest.getParameter("availability");
		String applicationid = gdRequest.getParameter("application");
		String special = gdRequest.getParameter("special");
		
		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		String sortfield = gdRequest.getParameter("sortfield");
		if (sortfield.isEmpty()) {
			sortfield = "name";
		}
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");

		gdRequest.log.info("...name: " + name);
		gdRequest.log.info("...description: " + description);
		gdRequest.log.info("...responsible: " + responsible);
		gdRequest.log.info("...confidentiality: " + confidentiality);
		gdRequest.log.info("...integrity: " + integrity);
		gdRequest.log.info("...availability: " + availability);
		gdRequest.log.info("...applicationid: " + applicationid);
		gdRequest.log.info("...special: " + special);
		
		gdRequest.log.info("...pagesize: " + pagesize);
		gdRequest.log.info("...page: " + page);
		gdRequest.log.info("...sortfield: " + sortfield);
		gdRequest.log.info("...sorttype: " + sorttype);
		gdRequest.log.info("...sortdirection: " + sortdirection);
		
		XML xml = DataHelper.filterDataareaConfigurations(gdRequest.log, name.toLowerCase(), description.toLowerCase(), responsible, confidentiality, integrity, availability, applicationid, pagesize, page, sortfield, sorttype, sortdirection, special);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Fill the list with selectable applications
	 */
	public void getApplications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		String appName = gdRequest.getParameter("appName").toLowerCase();
		String contains = gdRequest.getParameter("contains");
		String optional = gdRequest.getParameter("optional");
		String showall = gdRequest.getParameter("showall");
		
		XML xml = DataHelper.getApplications(gdRequest.log, dataareaid, contains, optional, appName, showall);
		gdRequest.log.info("xml: " + xml);
		
		if (xml != null) {
			gdResponse.appendXML(xml);
		}
	}
	
	/***
	 * Fill the list with selectable security objects
	 */
	public void getSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		String securityName = gdRequest.getParameter("securityName").toLowerCase();
		String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		XML xml = DataHelper.getSecurityObjects(gdRequest.log, dataareaid, securityName, applicationname, showall);
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/***
	 * returns all details for a data area configuration
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		XML xml = DataHelper.getDataareaConfiguration(gdRequest.log, dataareaid);
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Aufladen der erforderlichen Daten bezogen auf die Datenbereichkonfiguration bei der dieser einer
	 * FK zugewiesen wird
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareaDetailsForAssign(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		XML xml = DataHelper.getDataareaDetailsForAssign(gdRequest.log, dataareaid);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Aufladen der erforderlichen Daten bezogen auf den Funktionalbereich bei der dieser einer
	 * GF zugewiesen wird
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getFunctionalareaDetailsForAssign(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String functionalareaid = gdRequest.getParameter("functionalareaid");
		
		XML xml = DataHelper.getFunctionalareaDetailsForAssign(gdRequest.log, functionalareaid);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * liefert die maximale Anzahl an Datenbereichkonfigurationen
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getDataareasCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		XML xml = DataHelper.getDataareasCount(gdRequest.log);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/***
	 * Hinzufügen einer neu zu erstellen Datenbereichkonfiguration
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws Exception
	 */
	public void addDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...addDataarea...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		@SuppressWarnings("unused")
		DACActionGovernance action = new DACActionGovernance(dacsession);
		
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String responsible = gdRequest.getParameter("responsible");
		String confidentiality = gdRequest.getParameter("confidentiality");
		String integrity = gdRequest.getParameter("integrity");
		String availability = gdRequest.getParameter("availability");
		String applications = gdRequest.getParameter("applications");
		String permissions = gdRequest.getParameter("permissions");
		String mainoperation = gdRequest.getParameter("mainoperation");
		String dataareaid = gdRequest.getParameter("dataareaid");
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals(""))
		{
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
		{
			actioninitiatorname = "";
		}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("confidentiality: " + confidentiality);
		gdRequest.log.info("integrity: " + integrity);
		gdRequest.log.info("availability: " + availability);
		gdRequest.log.info("applications: " + applications);
		gdRequest.log.info("permissions: " + permissions);
		gdRequest.log.info("mainoperation: " + mainoperation);
		gdRequest.log.info("dataareaid: " + dataareaid);
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		boolean success = DataHelper.addDataarea(gdRequest.log, name, description, responsible, confidentiality, integrity, availability, applications, permissions, mainoperation, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		 
		if (success) {
			gdResponse.setSuccess("SUCCESS_DATAAREA_ADD");
		}
		else {
			gdResponse.setError("ERROR_DATAAREA_ADD");
		}
	}
	
  public void saveDataareaGeneral(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaGeneral...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String name = gdRequest.getParameter("name");
    String description = gdRequest.getParameter("description");
    String responsible = gdRequest.getParameter("responsible");
    String confidentiality = gdRequest.getParameter("confidentiality");
    String integrity = gdRequest.getParameter("integrity");
    String availability = gdRequest.getParameter("availability");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("name: "+name);
    gdRequest.log.info("description: "+description);
    gdRequest.log.info("responsible: "+responsible);
    gdRequest.log.info("confidentiality: "+confidentiality);
    gdRequest.log.info("integrity: "+integrity);
    gdRequest.log.info("availability: "+availability);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaGeneral(gdRequest.log, name, description, responsible, confidentiality, integrity, availability, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveDataareaApplication(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaApplication...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String applications = gdRequest.getParameter("applications");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("applications: "+applications);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaApplication(gdRequest.log, applications, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveDataareaPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaPermissions...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String permissions = gdRequest.getParameter("permissions");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("permissions: "+permissions);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaPermissions(gdRequest.log, permissions, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveFunctionalareaPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveFunctionalareaPermissions...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String permissions = gdRequest.getParameter("permissions");
    String functionalareaid = gdRequest.getParameter("functionalareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("permissions: "+permissions);
    gdRequest.log.info("functionalareaid: "+functionalareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveFunctionalareaPermissions(gdRequest.log, permissions, functionalareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
    else
      gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
        
  }
  
  public void getPermissionsForExclusion(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String selected = gdRequest.getParameter("selected");
    
    XML xml = de.melvinia.gadget.DataHelper.getPermissionsForExclusion(gdRequest.log,selected.split(","));
    gdResponse.appendXML(xml);
  }
  
  public void getFunctionalareasForExclusion(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String selected = gdRequest.getParameter("selected");
    
    XML xml = de.melvinia.gadget.DataHelper.getFunctionalareasForExclusion(gdRequest.log,selected.split(","));
    gdResponse.appendXML(xml);
    
  }
  
  public void setPermissionsNoDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String selected = gdRequest.getParameter("selected");
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.setPermissionsNoDataarea(gdRequest.log,selected.split(","),actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_PERMISSION_EXCLUDE");
    else
      gdResponse.setError("ERROR_PERMISSION_EXCLUDE");
        
  }
  
  public void setPermissionsNoFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String selected = gdRequest.getParameter("selected");

    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.setPermissionsNoFunctionalarea(gdRequest.log,selected.split(","),actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_PERMISSION_EXCLUDE");
    else
      gdResponse.setError("ERROR_PERMISSION_EXCLUDE");
        
  }
  
  public void loadSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String name = gdRequest.getParameter("name");
    String dataareaName = gdRequest.getParameter("dataareaName");
    String showEmpty = gdRequest.getParameter("showEmpty");
    String apps = gdRequest.getParameter("apps");
    
    // turn the comma separated names into a bracketed list of quoted names
    List<String> appList = Arrays.asList(apps.split(","));
    apps = "[";
    for (String app : appList) {
        apps += (apps.equals("[") ? "'" : ",'")+app.toString()+"'"; 
    }
    apps+="]";
    
    XML xml = de.melvinia.gadget.DataHelper.loadSecurityObjects(gdRequest.log,name,apps,dataareaName,showEmpty);
    gdRequest.log.info("xml: "+xml);
    gdResponse.appendXML(xml);
  }
  
  public void loadApps(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    de.melvinia.gadget.DataHelper.loadApps(gdRequest.log);
  }
  
  public void filterApplicationsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String addedApps = gdRequest.getParameter("addedApps");
    
    gdRequest.log.info("filterApplicationsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterApplicationsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterApplicationsForDataarea()...addedApps:"+addedApps);
    
    XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterApplicationsForDataarea(dataareaid, namelow, addedApps);
    gdResponse.appendXML(xmlApplicationcountDetails);
  }
  
  public void filterRemainingApplicationsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String addedApps = gdRequest.getParameter("addedApps");
    String existingApps = gdRequest.getParameter("existingApps");
    String showall = gdRequest.getParameter("showall");
    
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...addedApps:"+addedApps);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...existingApps:"+existingApps);
    
    XML xmlApplicationcount = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataareaCount(dataareaid,addedApps,existingApps);
    if(xmlApplicationcount!=null) {
      XML xmlApplicationcountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataareaCount(dataareaid,namelow,addedApps,existingApps);
      XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataarea(dataareaid, namelow, addedApps, existingApps, showall);
      xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
      xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
      gdResponse.appendXML(xmlApplicationcountDetails);
    }
  }
  
  public void filterPermissionsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
    String addedPermissions = gdRequest.getParameter("addedPermissions");
    
    gdRequest.log.info("filterPermissionsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterPermissionsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterPermissionsForDataarea()...applicationname:"+applicationname);
    gdRequest.log.info("filterPermissionsForDataarea()...addedPermissions:"+addedPermissions);
    
    XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissions);
    gdResponse.appendXML(xmlApplicationcountDetails);
  }

	public void filterRemainingPermissionsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{

		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		gdRequest.log.info("...[running]");
		final String dataareaid = gdRequest.getParameter("dataareaid");
		final String namelow = gdRequest.getParameter("name").toLowerCase();
		final String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
		final String addedPermissions = gdRequest.getParameter("addedPermissions");
		final String existingPermissions = gdRequest.getParameter("existingPermissions");
		final String addedApps = gdRequest.getParameter("addedApps");
		final String existingApps = gdRequest.getParameter("existingApps");
		final String showall = gdRequest.getParameter("showall");

		gdRequest.log.info("filterRemainingPermissionsForDataarea()...dataareaid:"+dataareaid);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...name:"+namelow);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...applicationname:"+applicationname);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...addedPermissions:"+addedPermissions);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...addedApps:"+addedApps);
		gdRequest.log.info("filterRemainingPermissionsForDataarea()...existingApps:"+existingApps);

		String[] addedPermissionsArray = null;
		String[] existingPermissionsArray = null;
		String[] addedAppsArray = null;
		String[] existingAppsArray = null;

		if (addedPermissions != null && !addedPermissions.equals(""))
		{
			addedPermissionsArray = addedPermissions.split(";");
		}
		if (existingPermissions != null && !existingPermissions.equals(""))
		{
			existingPermissionsArray = existingPermissions.split(";");
		}

		if (addedApps != null && !addedApps.equals(""))
		{
			addedAppsArray = addedApps.split(";");
		}
		if (existingApps != null && !existingApps.equals(""))
		{
			existingAppsArray = existingApps.split(";");
		}

		if (addedAppsArray == null && existingAppsArray == null)
		{
			// No application filter given
			XML xmlPermissioncount = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, applicationname,addedPermissionsArray, existingPermissionsArray);
			if (xmlPermissioncount != null)
			{
				XML xmlPermissioncountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray);
				XML xmlPermissioncountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, showall);

				xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());

				// Write rtn data
				gdResponse.appendXML(xmlPermissioncountDetails);
			}
		}
		else
		{
			// Added or existing applications are taken into account
			XML xmlPermissioncount = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray);
			if (xmlPermissioncount != null)
			{
				XML xmlPermissioncountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataareaCount(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray);
				XML xmlPermissioncountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissionsArray, existingPermissionsArray, addedAppsArray, existingAppsArray, showall);

				xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());

				// Write rtn data
				gdResponse.appendXML(xmlPermissioncountDetails);
			}
		}

	}// public void filterRemainingPermissionsForDataarea

	public void deleteDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...deleteDataarea...[running]");

		final String dataareaid = gdRequest.getParameter("dataareaid");
		final boolean success = DataHelper.deleteDataarea(gdRequest.log, dataareaid);
		if (success)
		{
			gdResponse.setSuccess("SUCCESS_DATAAREA_DELETE");
		}
		else
		{
			gdResponse.setError("ERROR_DATAAREA_DELETE");
			
		}
	}// public void deleteDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getPersonManagerRiskanalysisQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		gdRequest.log.info("...[running]");

		final String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		XML xml = dacaction.getGovernanceDataareaDataHelper().getPersonManagerRiskanalysisQuickfilterCount(managerglobaluniqueid);
		 
		 // Write rtn data to XML object
		gdResponse.appendXML(xml);
	}// public void getPersonManagerRiskanalysisQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)



	public void filterPersonsRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String riskscore				= gdRequest.getParameter("ftRiskscore");
		final String dataarea				= gdRequest.getParameter("ftDataarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("riskscore: " + riskscore);
        gdRequest.log.info("dataarea: " + dataarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsRiskanalysis(gdRequest.log, surname, givenname, responsiblefor, riskscore, dataarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	
	public void filterPersonsSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String sodfindings			= gdRequest.getParameter("ftSodfindings");
		final String functionalarea			= gdRequest.getParameter("ftFunctionalarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("sodfindings: " + sodfindings);
        gdRequest.log.info("functionalarea: " + functionalarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsSeperationoffunction(gdRequest.log, surname, givenname, responsiblefor, sodfindings, functionalarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void filterPersonsForManagerRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String riskscore				= gdRequest.getParameter("ftRiskscore");
		final String dataarea				= gdRequest.getParameter("ftDataarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("riskscore: " + riskscore);
        gdRequest.log.info("dataarea: " + dataarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsForManagerRiskanalysis(gdRequest.log, manageruniqueid, surname, givenname, responsiblefor, riskscore, dataarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsForManagerRiskanalysis(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void filterPersonsForManagerSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

		// Get filter values
		final String surname				= gdRequest.getParameter("ftSurname").toLowerCase();
		final String givenname				= gdRequest.getParameter("ftGivenname").toLowerCase();
		final String responsiblefor			= gdRequest.getParameter("ftResponsible");
		final String sodfindings			= gdRequest.getParameter("ftSodfindings");
		final String functionalarea			= gdRequest.getParameter("ftFunctionalarea");
		final String vulnerability			= gdRequest.getParameter("ftVulnerability");
		final String type					= gdRequest.getParameter("ftUserType");
		final String status					= gdRequest.getParameter("ftStatus");
		final String sortfield				= gdRequest.getParameter("sortfield");
		final String sorttype				= gdRequest.getParameter("sorttype");
		final String sortdirection			= gdRequest.getParameter("sortdirection");

		int pagesize = 10;
		int page = 1;
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
		{
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
		{
			pagesize             = Integer.parseInt(gdRequest.getParameter("size"));
		}

        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        gdRequest.log.info("surname: " + surname);
        gdRequest.log.info("givenname: " + givenname);
        gdRequest.log.info("responsiblefor: " + responsiblefor);
        gdRequest.log.info("sodfindings: " + sodfindings);
        gdRequest.log.info("functionalarea: " + functionalarea);
        gdRequest.log.info("vulnerability: " + vulnerability);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);

	    XML xml = DataHelper.filterPersonsForManagerSeperationoffunction(gdRequest.log, manageruniqueid, surname, givenname, responsiblefor, sodfindings, functionalarea, vulnerability, type, status, pagesize, page, sortfield, sorttype, sortdirection);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void filterPersonsForManagerSeperationoffunction(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getRiskscoreDetailsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Get filter values
	    String globaluniqueid		= gdRequest.getParameter("uniqueid");

	    XML xml = DataHelper.getRiskscoreDetailsForPerson(gdRequest.log, globaluniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void getTopRiskPermissionsForAccount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Get filter values
	    String accountid		= gdRequest.getParameter("accountid");
	    String systemid			= gdRequest.getParameter("systemid");

	    XML xml = DataHelper.getTopRiskPermissionsForAccount(gdRequest.log, accountid, systemid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void filterDataareasForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String globaluniqueid					= gdRequest.getParameter("uniqueid");
		final String namelow						= gdRequest.getParameter("name").toLowerCase();
		final String applicationname				= gdRequest.getParameter("applicationname").toLowerCase();
		final String showall						= gdRequest.getParameter("showall");

		XML xmlDataareacount = DataHelper.filterDataareasForPersonCount(gdRequest.log, globaluniqueid);
		if (xmlDataareacount != null)
		{
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPersonCount(gdRequest.log, globaluniqueid, namelow, applicationname);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPerson(gdRequest.log, globaluniqueid, namelow, applicationname, showall);

			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());

			// Write rtn data
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}// public void filterDataareasForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void filterDataareasForResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{

		// Get filter values
		final String globaluniqueid					= gdRequest.getParameter("uniqueid");
		final String namelow						= gdRequest.getParameter("name").toLowerCase();
		final String showall						= gdRequest.getParameter("showall");

		XML xmlDataareascount = DataHelper.filterDataareasForResponsibleCount(gdRequest.log, globaluniqueid);
		if (xmlDataareascount != null)
		{
			XML xmlDataareascountFilter = DataHelper.filterDataareasForResponsibleCount(gdRequest.log, globaluniqueid, namelow);
			XML xmlDataareasDetails = DataHelper.filterDataareasForResponsible(gdRequest.log, globaluniqueid, namelow, showall);

			xmlDataareasDetails.appendXML(xmlDataareascount.getFirstChild());
			xmlDataareasDetails.appendXML(xmlDataareascountFilter.getFirstChild());

			// Write rtn data
			gdResponse.appendXML(xmlDataareasDetails);
		}
	} // filterDataareasForResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getAllDataareasForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllDataareasForAllPersons(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getAllFunctionalareasForAllPersonsSodfindings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllFunctionalareasForAllPersonsSodfindings(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getDataareasForManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// Vars
		DACSession dacsession	= (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

	    XML xml = DataHelper.getDataareasForManager(gdRequest.log, manageruniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getAllVulnerabilitiesForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
	    XML xml = DataHelper.getAllVulnerabilitiesForAllPersons(gdRequest.log);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	public void getVulnerabilitiesForManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		final String manageruniqueid		= dacsession.personglobaluniqueid();

	    XML xml = DataHelper.getVulnerabilitiesForManager(gdRequest.log, manageruniqueid);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getFunctionalareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String id						= gdRequest.getParameter("functionalareaid");
	    XML xml = DataHelper.getFunctionalareaConfiguration(gdRequest.log, id);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void getFunctionalareaConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)

	public void getSodFindingsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		String functionalareaid				= gdRequest.getParameter("globaluniqueid");
		if (functionalareaid == null || functionalareaid.equals(""))
		{
			functionalareaid				= gdRequest.getParameter("functionalareaid");
		}
	    final String search					= gdRequest.getParameter("search");
	    final String criticality			= gdRequest.getParameter("criticality");
	    final String showall				= gdRequest.getParameter("showall");

	    XML xml = DataHelper.getSodFindingsForFunctionalarea(gdRequest.log, functionalareaid, search, criticality, showall);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// getSodFindingsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getSodFindingsForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String securityobjectid		= gdRequest.getParameter("globaluniqueid");
	    final String search					= gdRequest.getParameter("search");
	    final String criticality			= gdRequest.getParameter("criticality");
	    final String showall				= gdRequest.getParameter("showall");

	    XML xml = DataHelper.getSodFindingsForPermission(gdRequest.log, securityobjectid, search, criticality, showall);
		gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}// public void getSodFindingsForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)


	public void getFunctionalareaSodConflictPreviewCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		 final String functionalareaid		= gdRequest.getParameter("functionalareaid");
		 final String conflictid			= gdRequest.getParameter("conflictid");

		 DACSession dacsession				= (DACSession)gdSession.getParameterFromSession("dacsession");
		 XML xml							= DataHelper.getFunctionalareaSodConflictPreviewCount(gdRequest.log, dacsession, functionalareaid, conflictid);
		 gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}

	public void getFunctionalareaCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		final String functionalareaid		= gdRequest.getParameter("functionalareaid");
		final String criticality			= gdRequest.getParameter("criticality");

		XML xml = DataHelper.getFunctionalareaCounts(gdRequest.log, functionalareaid, criticality);
		 gdRequest.log.info("xml: " + xml);

		// Write rtn data
		gdResponse.appendXML(xml);
	}


	/**
 * A controller class for all requests from the client specific for the service.
 *
 * Controller methods have the following signature
 * <pre>
 * {@code public void webRequestName(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)} <br>
 * &nbsp;&nbsp;- {@code gdRequest} Information that belongs to the client request. <br>
 * &nbsp;&nbsp;- {@code gdSession} The current session. <br>
 * &nbsp;&nbsp;- {@code gdResponse} The response that is sent back to the client.
 * </pre>
 */

    // ==============================================================
    // ---------     Security Governance RAW API             --------
    // ==============================================================
    
    /**
     * AppPro - Returns the SAP access risk analysis criticality summary counts.
     */
    public void getSodfindingCriticalityCountsForPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        XML xml = DataHelper.getSodfindingCriticalityCountsForPersons(gdRequest.log);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP access risk analysis criticality summary counts of all managed persons.
     */
    public void getSodfindingCriticalityCountsForPersonsManager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
        String manageruniqueid = dacsession.personglobaluniqueid();
        gdRequest.log.info("manageruniqueid: " + manageruniqueid);
        
        XML xml = DataHelper.getSodfindingCriticalityCountsForPersonsManager(gdRequest.log, manageruniqueid);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP access risk analysis findings for a specified person.
     */
    public void getSodFindingsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String relationtype = gdRequest.getParameter("relationtype");
        
        String search = gdRequest.getParameter("search");
        String criticality = gdRequest.getParameter("criticality");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getSodFindingsForPerson(gdRequest.log, personid, relationtype, search, criticality, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the functional area list for all SAP access risk analysis findings for a specified person.
     */
    public void getFunctionalareasForPersonSodFindings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String functionalName = gdRequest.getParameter("functionalName");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getFunctionalareasForPersonSodFindings(gdRequest.log, personid, functionalName, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP separation of function counts for a specified person.
     */
    public void getSeparationOfFunctionCountsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String personid = gdRequest.getParameter("uniqueid");
        String criticality = gdRequest.getParameter("criticality");
        
        XML xml = DataHelper.getSeparationOfFunctionCountsForPerson(gdRequest.log, personid, criticality);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the SAP added or removed entitlements count.
     */
    public void getPersonManagerVulnerabilityQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getPersonManagerVulnerabilityQuickfilterCount(managerglobaluniqueid);
        
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns all SAP added or removed entitlements.
     */
    public void filterVulnerabilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String globaluniqueid = gdRequest.getParameter("uniqueid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String showall = gdRequest.getParameter("showall");
                
        XML xmlDataareacount = DataHelper.filterVulnerabilitiesForPersonCount(gdRequest.log, globaluniqueid);
        
        if (xmlDataareacount != null) {
            XML xmlDataareacountFilter = DataHelper.filterVulnerabilitiesForPersonCount(gdRequest.log, globaluniqueid, namelow);
            
            XML xmlDataareaDetails = DataHelper.filterVulnerabilitiesForPerson(gdRequest.log, globaluniqueid, namelow, showall);
            xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
            xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlDataareaDetails);
        }
    }
    
    /**
     * AppPro - Returns the SAP configuration of the added or removed entitlements.
     */
    public void getVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String vulnerabilityconfigurationid = gdRequest.getParameter("vulnerabilityconfigurationid");

        XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityConfiguration(vulnerabilityconfigurationid);
       
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
       
    /**
     * AppPro - Returns the functional area configuration list.
     */
    public void filterFunctionalareaConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        String applicationid = gdRequest.getParameter("application");
        
        String special = gdRequest.getParameter("special");
        String sodfinding = gdRequest.getParameter("sodfinding");
        String conflictarea = gdRequest.getParameter("conflictarea");
        
        int pagesize = 10;
        int page = 1;
        if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals(""))
			page = Integer.parseInt(gdRequest.getParameter("page"));
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals(""))
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        
        String sortfield = gdRequest.getParameter("sortfield");
		if(sortfield.isEmpty())
			sortfield = "name";
        String sorttype = gdRequest.getParameter("sorttype");
        
        String sortdirection = gdRequest.getParameter("sortdirection");
        
        gdRequest.log.info("...responsible: " + responsible);
        gdRequest.log.info("...sodfinding: " + sodfinding);
        gdRequest.log.info("...conflictarea: " + conflictarea);
        
        XML xml = DataHelper.filterFunctionalareaConfigurations(gdRequest.log, name.toLowerCase(), description.toLowerCase(), responsible, applicationid,
        		 pagesize, page, sortfield, sorttype, sortdirection, special, sodfinding, conflictarea);
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the count of functional areas.
     */
    public void getFunctionalareasCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        XML xml = DataHelper.getFunctionalareasCount(gdRequest.log);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the list of applications that may contain permissions for a functional area.
     */
    public void filterApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String addedApps = gdRequest.getParameter("addedApps");
        String removedApps = gdRequest.getParameter("removedApps");
        String showall = gdRequest.getParameter("showall");
        
        gdRequest.log.info("filterApplicationsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...addedApps:" + addedApps);
        gdRequest.log.info("filterApplicationsForFunctionalarea()...removedApps:" + removedApps);

        XML xmlApplicationcountDetails = DataHelper.filterApplicationsForFunctionalarea(gdRequest.log, functionalareaid, namelow, addedApps, showall);
        
        gdResponse.appendXML(xmlApplicationcountDetails);
    }
    
    /**
     * AppPro - Returns the list of applications that may contain permissions for a functional area, excluding the added and existing applications.
     */
    public void filterRemainingApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String addedApps = gdRequest.getParameter("addedApps");
        String existingApps = gdRequest.getParameter("existingApps");

        String showall = gdRequest.getParameter("showall");
        
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...addedApps:" + addedApps);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...existingApps:" + existingApps);
        gdRequest.log.info("filterRemainingApplicationsForFunctionalarea()...showall:" + showall);
        
        XML xmlApplicationcount = DataHelper.filterRemainingApplicationsForFunctionalareaCount(functionalareaid, addedApps, existingApps);
		        
        if (xmlApplicationcount != null) {
            XML xmlApplicationcountFilter = DataHelper.filterRemainingApplicationsForFunctionalareaCount(functionalareaid, namelow, addedApps, existingApps);
            
            XML xmlApplicationcountDetails = DataHelper.filterRemainingApplicationsForFunctionalarea(functionalareaid, namelow, addedApps, existingApps, showall);
            xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
            xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlApplicationcountDetails);
        }
    }
    
    /**
     * AppPro - Returns the list of permissions that may relate to a functional area.
     */
    public void filterPermissionsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String applicationlow = gdRequest.getParameter("application").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedPermissions");
        String showall = gdRequest.getParameter("showall");
                
        gdRequest.log.info("filterPermissionsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...application:" + applicationlow);
        gdRequest.log.info("filterPermissionsForFunctionalarea()...addedPermissions:" + addedPermissions);
        
        XML xmlApplicationcountDetails = DataHelper.filterPermissionsForFunctionalarea(functionalareaid, namelow, applicationlow, addedPermissions, showall);

        gdResponse.appendXML(xmlApplicationcountDetails);

    }
    
    /**
     * AppPro - Returns the list of permissions that remain to be added to the functional area.
     */
    public void filterRemainingPermissionsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        
        gdRequest.log.info("...[running]");
        
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String namelow = gdRequest.getParameter("name").toLowerCase();
        String applicationlow = gdRequest.getParameter("application").toLowerCase();
        String addedPermissions = gdRequest.getParameter("addedPermissions");
        String existingPermissions = gdRequest.getParameter("existingPermissions");
        String addedApps = gdRequest.getParameter("addedApps"); 
        String existingApps = gdRequest.getParameter("existingApps");
        
        String showall = gdRequest.getParameter("showall");
                
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...functionalareaid:" + functionalareaid);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...name:" + namelow);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...application:" + applicationlow);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...addedPermissions:" + addedPermissions);
        gdRequest.log.info("filterRemainingPermissionsForFunctionalarea()...addedApps:" + addedApps);
        
        XML xmlPermissioncount = DataHelper.filterRemainingPermissionsForFunctionalareaCount(functionalareaid, addedPermissions, existingPermissions, addedApps, existingApps);
		        
        if (xmlPermissioncount != null) {
            XML xmlPermissioncountFilter = DataHelper.filterRemainingPermissionsForFunctionalareaCount(functionalareaid, namelow, applicationlow, addedPermissions, existingPermissions, addedApps, existingApps);
            
            XML xmlPermissioncountDetails = DataHelper.filterRemainingPermissionsForFunctionalarea(functionalareaid, namelow, applicationlow, addedPermissions, existingPermissions, addedApps, existingApps, showall);
            xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
            xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
            
            gdResponse.appendXML(xmlPermissioncountDetails);
        }
    }
    
    /**
     * AppPro - Returns the application list for a functional area.
     */
    public void getApplicationsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String appName = gdRequest.getParameter("appName").toLowerCase();
        String contains = gdRequest.getParameter("contains");
        String optional = gdRequest.getParameter("optional");
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getApplicationsForFunctionalarea(gdRequest.log, functionalareaid, contains, optional, appName, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Returns the permission list for a functional area.
     */
    public void getSecurityObjectsForFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String securityName = gdRequest.getParameter("securityName").toLowerCase();
        String application = gdRequest.getParameter("application").toLowerCase();
        String showall = gdRequest.getParameter("showall");
        
        XML xml = DataHelper.getSecurityObjectsForFunctionalarea(gdRequest.log, functionalareaid, securityName, application, showall);
        
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    /**
     * AppPro - Add a functional area.
     */
    public void addFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...addFunctionalarea...[running]");
        
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);
        

        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        String applications = gdRequest.getParameter("applications");
        String permissions = gdRequest.getParameter("permissions");
        String mainoperation = gdRequest.getParameter("mainoperation");

	    String functionalareaid = gdRequest.getParameter("functionalareaid");
	    String functionalareasString = gdRequest.getParameter("functionalareas");
        
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else  if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
            actioninitiatorname = "";


		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("applications: " + applications);
		gdRequest.log.info("permissions: " + permissions);
		gdRequest.log.info("mainoperation: " + mainoperation);

		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("functionalareas " + functionalareasString);

        boolean success = DataHelper.addFunctionalarea(gdRequest.log, name, description, responsible, applications, permissions,
        mainoperation, functionalareaid, functionalareasString, 
        actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_ADD");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_ADD");
    }
    
     /**
     * AppPro - Edit a functional area.
     */
    public void editFunctionalAreaBase(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...editFunctionalAreaBase...[running]");
        
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        String functionalareaid = gdRequest.getParameter("functionalareaid");
        String name = gdRequest.getParameter("name");
        String description = gdRequest.getParameter("description");
        String responsible = gdRequest.getParameter("responsible");
        
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";
        if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else  if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", "))
            actioninitiatorname = "";
            
        gdRequest.log.info("functionalareaid: " + functionalareaid);
        gdRequest.log.info("name: " + name);
        gdRequest.log.info("description: " + description);
        gdRequest.log.info("responsible: " + responsible);
        gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
        gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
        gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);

        boolean success = DataHelper.editFunctionalareaBase(gdRequest.log, functionalareaid, name, description, responsible,
        actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        
        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");

	}
    
    /**
     * AppPro - Edit a functional area application scope.
     */
    public void editFunctionalAreaApplication(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        gdRequest.log.info("...editFunctionalAreaApplication...[running]");

        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

	    String functionalareaid = gdRequest.getParameter("functionalareaid");
	    String applications = gdRequest.getParameter("applications");
	    
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("applications: " + applications);

        boolean success = DataHelper.editFunctionalareaApplication(gdRequest.log, functionalareaid, applications);

        if(success)
            gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
        else
            gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");

	}
    
		
	/** EDIT FUNCTIONALAREA PERMISSION **/
	public void editFunctionalAreaPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...editFunctionalAreaPermission...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String functionalareaid 	= gdRequest.getParameter("functionalareaid");
		String permissions = gdRequest.getParameter("permissions");
		
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("permissions: " + permissions);
		
		
		boolean success = DataHelper.editFunctionalareaPermission(gdRequest.log,
				functionalareaid, permissions);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
		}
		else {
			gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
		}
		
		return;
		
	}

	
	/** EDIT FUNCTIONALAREA CONFLICTS **/
	public void editFunctionalAreaConflicts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...editFunctionalAreaConflicts...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String functionalareaid 	= gdRequest.getParameter("functionalareaid");
		String functionalareas = gdRequest.getParameter("functionalareas");
		
		gdRequest.log.info("functionalareaid: " + functionalareaid);
		gdRequest.log.info("functionalareas: " + functionalareas);
		
		
		boolean success = DataHelper.editFunctionalareaConflicts(gdRequest.log,
				functionalareaid, functionalareas);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
		}
		else {
			gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
		}
		
		return;
		
	}

	
	/** COUNT VULNERABILITYCONFIGURATIONS **/
	public void getVulnerabilityConfigurationCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);

		gdRequest.log.info("...[running]");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityConfigurationCount();
		gdResponse.appendXML(xml);
		
	}
	
	/** FILTER VULNERABILITYCONFIGURATION **/
	public void filterVulnerabilityConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String name 		= gdRequest.getParameter("name");
		String description 	= gdRequest.getParameter("description");
		String type 		= gdRequest.getParameter("type");
		String responsible 	= gdRequest.getParameter("responsible");
		String status 		= gdRequest.getParameter("status");
		String criticality 	= gdRequest.getParameter("criticality");
		String vulnerabilities 	= gdRequest.getParameter("vulnerabilities");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		// SORTFIELD
		if ((sortfield == null) || (sortfield.equals("name")) || (sortfield.equals(""))) sortfield = "name";	
		
		// SORTDIRECTION
		if ((sortdirection == null) || (sortdirection.equals(""))) sortdirection = "ASC";	
		
		
		XML xml = DataHelper.filterVulnerabilityConfigurations(gdRequest.log, 
				name, 
				description,
				type,
				responsible,
				status,
				criticality,
				vulnerabilities,
				sortfield,
				sortdirection,
				pagesize,
				page);
		 
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}

	/** ADD VULNERABILITYCONFIGURATION **/
	public void addVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...addVulnerabilityConfiguration...[running]");
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			// PERSON
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			// USER
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else actioninitiatorname = "";
		
		if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname = "";

		
		// BASIC INFO
		String name 		= gdRequest.getParameter("name");
		String description 	= gdRequest.getParameter("description");
		String type 		= gdRequest.getParameter("type");
		String criticality 	= gdRequest.getParameter("criticality");
		String status 		= gdRequest.getParameter("status");
		
		// FILTER INFO
		String method 		= gdRequest.getParameter("method");
		String filter 		= new String(Base64.getDecoder().decode(gdRequest.getParameter("filter")), StandardCharsets.UTF_8);
		filter = filter.replace("\\", "\\\\");
		
		// POLICY INFO
		String policy 		= gdRequest.getParameter("policy");
		
		// RESPONSIBILITY INFO
		String firsthandler = gdRequest.getParameter("firsthandler");
		String firsthandlerUniqueid = gdRequest.getParameter("firsthandlerUniqueid");
		String responsible 	= gdRequest.getParameter("responsible");
		String notetext 		= gdRequest.getParameter("notetext");
		String notelink 		= gdRequest.getParameter("notelink");
		
		// NOTIFICATION CONFIGURATIONS
		
		// ON DETECTION
		String mailondetection = gdRequest.getParameter("mailondetection");
		String mailondetectionResponsible = gdRequest.getParameter("mailondetection-responsible");
		String mailondetectionHandler = gdRequest.getParameter("mailondetection-handler");
		String mailondetectionCustom = gdRequest.getParameter("mailondetection-custom");
		String mailondetectionCustomUniqueid = gdRequest.getParameter("mailondetection-custom-uniqueid");
		
		// ON FIRST REMINDER
		String mailonfirstreminder = gdRequest.getParameter("mailonfirstreminder");
		String mailonfirstreminderResponsible = gdRequest.getParameter("mailonfirstreminder-responsible");
		String mailonfirstreminderHandler = gdRequest.getParameter("mailonfirstreminder-handler");
		String mailonfirstreminderCustom = gdRequest.getParameter("mailonfirstreminder-custom");
		String mailonfirstreminderCustomUniqueid = gdRequest.getParameter("mailonfirstreminder-custom-uniqueid");
		
		// ON SECOND REMINDER
		String mailonsecondreminder = gdRequest.getParameter("mailonsecondreminder");
		String mailonsecondreminderResponsible = gdRequest.getParameter("mailonsecondreminder-responsible");
		String mailonsecondreminderHandler = gdRequest.getParameter("mailonsecondreminder-handler");
		String mailonsecondreminderCustom = gdRequest.getParameter("mailonsecondreminder-custom");
		String mailonsecondreminderCustomUniqueid = gdRequest.getParameter("mailonsecondreminder-custom-uniqueid");
				
		// OVERDUE NOTIFICATION
		String mailonoverdue = gdRequest.getParameter("mailonoverdue");
		String mailonoverdueResponsible = gdRequest.getParameter("mailonoverdue-responsible");
		String mailonoverdueHandler = gdRequest.getParameter("mailonoverdue-handler");
		String mailonoverdueCustom = gdRequest.getParameter("mailonoverdue-custom");
		String mailonoverdueCustomUniqueid = gdRequest.getParameter("mailonoverdue-custom-uniqueid");
		
		String handlertype = gdRequest.getParameter("handlertype");
				
		/* RECIPIENTS FOR DETECTION MAIL */
		List<String> recipientsondetectionList = new ArrayList<String>();
		if ((mailondetectionHandler != null) && (mailondetectionHandler.equals("true"))) recipientsondetectionList.add("'handler'");
		if ((mailondetectionResponsible != null) && (mailondetectionResponsible.equals("true"))) recipientsondetectionList.add("'responsible'");
		if ((mailondetectionCustom != null) && (mailondetectionCustom.equals("true"))) recipientsondetectionList.add("'" + mailondetectionCustomUniqueid + "'");
		String recipientsondetection = recipientsondetectionList.toString();
		
		/* RECIPIENTS FOR REMINDER FIRST MAIL */
		List<String> recipientsonfirstreminderList = new ArrayList<String>();
		if ((mailonfirstreminderHandler != null) && (mailonfirstreminderHandler.equals("true"))) recipientsonfirstreminderList.add("'handler'");
		if ((mailonfirstreminderResponsible != null) && (mailonfirstreminderResponsible.equals("true"))) recipientsonfirstreminderList.add("'responsible'");
		if ((mailonfirstreminderCustom != null) && (mailonfirstreminderCustom.equals("true"))) recipientsonfirstreminderList.add("'" + mailonfirstreminderCustomUniqueid + "'");
		String recipientsonfirstreminder = recipientsonfirstreminderList.toString();
		
		/* RECIPIENTS FOR REMINDER SECOND MAIL */
		List<String> recipientsonsecondreminderList = new ArrayList<String>();
		if ((mailonsecondreminderHandler != null) && (mailonsecondreminderHandler.equals("true"))) recipientsonsecondreminderList.add("'handler'");
		if ((mailonsecondreminderResponsible != null) && (mailonsecondreminderResponsible.equals("true"))) recipientsonsecondreminderList.add("'responsible'");
		if ((mailonsecondreminderCustom != null) && (mailonsecondreminderCustom.equals("true"))) recipientsonsecondreminderList.add("'" + mailonsecondreminderCustomUniqueid + "'");
		String recipientsonsecondreminder = recipientsonsecondreminderList.toString();
		
		/* RECIPIENTS FOR OVERDUE MAIL */
		List<String> recipientsonoverdueList = new ArrayList<String>();
		if ((mailonoverdueHandler != null) && (mailonoverdueHandler.equals("true"))) recipientsonoverdueList.add("'handler'");
		if ((mailonoverdueResponsible != null) && (mailonoverdueResponsible.equals("true"))) recipientsonoverdueList.add("'responsible'");
		if ((mailonoverdueCustom != null) && (mailonoverdueCustom.equals("true"))) recipientsonoverdueList.add("'" + mailonoverdueCustomUniqueid + "'");
		String recipientsonoverdue = recipientsonoverdueList.toString();
		
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("criticality: " + criticality);
		gdRequest.log.info("method: " + method);
		gdRequest.log.info("filter: " + filter);
		gdRequest.log.info("policy: " + policy);
		gdRequest.log.info("firsthandler: " + firsthandler);
		gdRequest.log.info("firsthandlerUniqueid: " + firsthandlerUniqueid);
		gdRequest.log.info("responsible: " + responsible);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("notetext: " + notetext);
		gdRequest.log.info("notelink: " + notelink);
		gdRequest.log.info("mailondetection: " + mailondetection);
		gdRequest.log.info("recipientsondetection: " + recipientsondetection);
		gdRequest.log.info("mailonfirstreminder: " + mailonfirstreminder);
		gdRequest.log.info("recipientsonfirstreminder: " + recipientsonfirstreminder);
		gdRequest.log.info("mailonsecondreminder: " + mailonsecondreminder);
		gdRequest.log.info("recipientsonsecondreminder: " + recipientsonsecondreminder);
		gdRequest.log.info("mailonoverdue: " + mailonoverdue);
		gdRequest.log.info("recipientsonoverdue: " + recipientsonoverdue);
		gdRequest.log.info("handlertype: " + handlertype);
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		boolean success = DataHelper.addVulnerabilityConfiguration(gdRequest.log, 
				dacsession, 
				name, 
				description, 
				type, 
				criticality, 
				method, 
				filter, 
				policy, 
				firsthandler, 
				firsthandlerUniqueid, 
				responsible, 
				status, 
				notetext, 
				notelink, 
				handlertype, 
				mailondetection,
				recipientsondetection,
				mailonfirstreminder,
				recipientsonfirstreminder,
				mailonsecondreminder,
				recipientsonsecondreminder,
				mailonoverdue,
				recipientsonoverdue,
				actioninitiatoruniqueid,
				actioninitiatorname,
				actioninitiatoruniqueidpropertyname,
				actioninitiatorobjecttype);
		
		if (success) gdResponse.setSuccess("SUCCESS_VULNERABILITYCONFIGURATION_ADD");
		else gdResponse.setError("ERROR_VULNERABILITYCONFIGURATION_ADD");
		
	}
			
	/** DELETE VULNERABILITYCONFIGURATION **/
	public void deleteVulnerabilityConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

		gdRequest.log.info("...deleteVulnerabilityConfiguration...[running]");
		
		String vulnerabilityconfigurationid = gdRequest.getParameter("vulnerabilityconfigurationid");
		
		boolean success = DataHelper.deleteVulnerabilityConfiguration(gdRequest.log,
				vulnerabilityconfigurationid);
		
		if (success) {
			gdResponse.setSuccess("SUCCESS_VULNERABILITYCONFIGURATION_DELETE");
		}
		else {
			gdResponse.setError("ERROR_VULNERABILITYCONFIGURATION_DELETE");
		}
		
	}
	
	/* FILTER VULNERABILITIES OF ALL PERSONS */
	public void filterPersonsVulnerabilities(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String surname = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		String responsiblefor = gdRequest.getParameter("ftResponsible");
		String unhandledvulnerabilities = gdRequest.getParameter("ftUnhandledvulnerabilities");
		String tohandlevulnerabilities = gdRequest.getParameter("ftTohandlevulnerabilities");
		String type = gdRequest.getParameter("ftUserType");
		String status = gdRequest.getParameter("ftStatus");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
				
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("unhandledvulnerabilities: " + unhandledvulnerabilities);
		gdRequest.log.info("tohandlevulnerabilities: " + tohandlevulnerabilities);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		
		XML xml = DataHelper.filterPersonsVulnerabilities(gdRequest.log, 
				surname, 
				givenname, 
				responsiblefor,
				unhandledvulnerabilities,
				tohandlevulnerabilities,
				type,
				status,
				pagesize,
				page,
				sortfield,
				sorttype,
				sortdirection); 
		
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/* FILTER VULNERABILITIES OF ALL PERSONS THE USER IS MANAGER FOR */
	public void filterPersonsForManagerVulnerabilities(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// USED PERSON FOR LOGIN AS MANAGER 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		// fILTER DATA
		String surname = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		String responsiblefor = gdRequest.getParameter("ftResponsible");
		String unhandledvulnerabilities = gdRequest.getParameter("ftUnhandledvulnerabilities");
		String tohandlevulnerabilities = gdRequest.getParameter("ftTohandlevulnerabilities");
		String type = gdRequest.getParameter("ftUserType");
		String status = gdRequest.getParameter("ftStatus");
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sorttype = gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		
		// OPTIONS
		int pagesize 	= 10;
		int page 		= 1;
				
		// PAGE
		if ((gdRequest.getParameter("page") != null) && (!gdRequest.getParameter("page").equals(""))) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		
		// SIZE
		if ((gdRequest.getParameter("size") != null) && (!gdRequest.getParameter("size").equals(""))) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		
		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("unhandledvulnerabilities: " + unhandledvulnerabilities);
		gdRequest.log.info("tohandlevulnerabilities: " + tohandlevulnerabilities);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		
		XML xml = DataHelper.filterPersonsForManagerVulnerabilities(gdRequest.log, 
				managerglobaluniqueid,
				surname, 
				givenname, 
				responsiblefor,
				unhandledvulnerabilities,
				tohandlevulnerabilities,
				type,
				status,
				pagesize,
				page,
				sortfield,
				sorttype,
				sortdirection); 
		
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	/* GET VULNERABILITY RESPONSIBILITIES FOR A PERSON SHRINKED */
	public void getVulnerabilityResponsibilitiesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		// BEHAVIOR IF REQUEST THROUGH PERSON DETAIL PAGE 
		if ((globaluniqueid == null) || (globaluniqueid.isEmpty())) globaluniqueid = gdRequest.getParameter("uniqueid");
        
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityResponsibilitiesForPerson(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
	
	/* GET VULNERABILITY STATUS FOR PERSON FOR PERSONDETAIL PAGE */
	public void getVulnerabilityStatusForPersonDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("uniqueid");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityStatusForPersonDetails(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
		
	}
	
	/* GET TO HANDLE VULNERABILITY STATUS FOR PERSON */
	public void getVulnerabilityToHandleStatusForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		// fILTER DATA
		String globaluniqueid = gdRequest.getParameter("uniqueid");
		
		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilityToHandleStatusForPerson(globaluniqueid); 
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
	}
			
	/* GET XML WITH VULNERABILITY DATA FOR MULTIPLE PERSONS */
	public void getVulnerabilitiesForSelectedPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...getVulnerabilitiesForSelectedPersons...[running]");

		// SET SESSION FOR USING UTIL SERVICES 
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

		// INSTANCIATE DAC ACTION
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
				
		String selected 	= gdRequest.getParameter("selected");
		gdRequest.log.info("selected: " + selected);

		XML xml = dacaction.getGovernanceVulnerabilityDataHelper().getVulnerabilitiesForSelectedPersons(selected.split(","));
		gdResponse.appendXML(xml);
		
					
	}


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
