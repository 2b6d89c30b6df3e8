package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Governance;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

import org.apache.commons.lang3.StringUtils;

/**
 * user gadget command based on {@link GadgetPage}.
 */
public class command implements GadgetPage {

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

}
