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
}
