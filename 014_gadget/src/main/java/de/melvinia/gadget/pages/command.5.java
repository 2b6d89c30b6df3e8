package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class command implements GadgetPage
{
    /**
     * <b>filterAssignedPersons</b> searches for persons which are connected via identity relation to a SecurityObject
     */
	public void filterAssignedPersons( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    // This branch runs only when ftResponsible is sent and is empty. When the parameter is
	    // missing or carries a value, the method only logs and appends nothing to the response.
	    if ( gdRequest.getParameter("ftResponsible") != null && StringUtils.isEmpty(gdRequest.getParameter("ftResponsible")) )
	    {
	        // Identity
	        String surname      = gdRequest.getParameter( "ftSurname" );
	        String givenname    = gdRequest.getParameter( "ftGivenname" );
	        String company      = gdRequest.getParameter( "ftCompany" );
	        String department   = gdRequest.getParameter( "ftDepartment" );
	        String location     = gdRequest.getParameter( "ftLocation" );
	        String usertype     = gdRequest.getParameter( "ftUserType" );
	        String status       = gdRequest.getParameter( "ftStatus" );
	        String workforceid    = gdRequest.getParameter( "ftWorkforceid" );
	        // Manager
	        String manager      = gdRequest.getParameter( "ftResponsible" );
	        // Person
	        String costcenter   = gdRequest.getParameter( "ftCostcenter" );
	        String jobtitle     = gdRequest.getParameter( "ftJobtitle" );
	        String leavedate    = gdRequest.getParameter( "ftLeavedate" );
	        String validation   = gdRequest.getParameter( "ftValidation" );
	        // Paging
	        String pagesize     = gdRequest.getParameter( "size" );
	        String page         = gdRequest.getParameter( "page" );
	        // Sort
	        String sortfield     = gdRequest.getParameter( "sortfield" );
	        String sorttype     = gdRequest.getParameter( "sorttype" );
	        String sortdirection = gdRequest.getParameter( "sortdirection" );

	        ParameterBox box = new ParameterBox();
	        // Integer.parseInt throws NumberFormatException on a non-numeric page, and that
	        // exception is not caught here. Padded input such as "01" parses to 1, so it takes the
	        // uncached branch. It also fails the "1".equals check below, so no count is saved for
	        // it.
	        if ( page != null && !page.isBlank() && Integer.parseInt( page ) > 1)
	        {
	        	gdRequest.log.debug( "...request to page "+page+", get cached nodecount from session." );
	        	// The cached count is keyed by the response style, so every table sharing a style
	        	// shares one count. It holds whatever the last page-1 request saved. If no page-1
	        	// request came first in this session, the value may be null.
	        	String nodecount = (String) gdSession.getParameterFromSession( gdResponse.getStyle() );
	        	gdRequest.log.debug( "...cached nodecount: "+nodecount );
	        	// This overload passes the cached count, so pages after the first reuse the total
	        	// from page 1. This holds the paginator steady while the user pages through.
	        	box.pageAndSort( pagesize, page, nodecount, sortdirection, sortfield, sorttype );
	        }
	        else
	        {
	        	gdRequest.log.debug( "...request to page "+page+" do not use cached nodecount." );
	        	// A missing, blank or page-1 request uses the overload without a count, so the
	        	// total is computed from the query result.
	        	box.pageAndSort( pagesize, page, sortdirection, sortfield, sorttype );
	        }

	        // definition of parameterbox to receive filters for data selection
	        // Identity filter
	        box.addParameter( "Person","surname",surname,SearchDetail.STARTS_WITH );
	        box.addParameter( "Person","givenname",givenname,SearchDetail.STARTS_WITH );
	        box.addParameter( "Person","company",company,SearchDetail.CONTAIN );
	        box.addParameter( "Person","department",department,SearchDetail.CONTAIN );
	        box.addParameter( "Person","location",location, SearchDetail.CONTAIN );
	        box.addParameter( "Person","type",usertype, SearchDetail.EQUAL );
	        box.addParameter( "Person","status",status, SearchDetail.EQUAL );
	        box.addParameter( "Person","workforceid",workforceid, SearchDetail.STARTS_WITH );
	        // Manager filter
	        box.addParameter( "Manager","manager",manager, SearchDetail.CONTAIN );
	        // Person filter
	        box.addParameter( "Person","costcenter",costcenter, SearchDetail.CONTAIN );
	        box.addParameter( "Person","jobtitle",jobtitle, SearchDetail.CONTAIN );
	        box.addParameter( "Person","leavedate",leavedate, SearchDetail.CONTAIN );
	        box.addParameter( "Person","validation",validation, SearchDetail.CONTAIN );

	        try
			{
	        	// Filter detected users
		        XML xmlAssignedPersons = dacaction.getDACPersonDataHelper().filterAssignedPersons( box );

		        // nodecount is needed to determine the number of pages and objects to support the paginator
		        // nodecount should only provided on first table page request
		        if ( "1".equals( page ) )
		        {
		        	// This expects the result to contain a //page/count node. The count is kept as
		        	// text because later requests pass it on as a String.
		        	String nodeCount = xmlAssignedPersons.findNode( "//page/count" ).getText();
		        	gdRequest.log.debug( "filterAssignedPersons()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle() );
		        	gdSession.saveParameterInSession( gdResponse.getStyle(), nodeCount );
		        }

		        gdResponse.appendXML( xmlAssignedPersons );
			}
	        catch ( DACException e )
	        {
				gdRequest.log.error( "filterAssignedPersons()...[ERROR]: ", e );
				// On a DACException the error flag is set and no partial XML is appended.
				gdResponse.setError();
			}
	    }
	}

	/**
	 * <b>getPersonTree</b> builds the person tree for the manager with the given $managerid.
	 */
    public void getPersonTree( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

		String managerid = gdRequest.getParameter( "managerid" );
		// The fixed "personmanager" value selects the relation used to build the tree below
		// managerid.
		XML      xmlPersonTree    = dacaction.getPersonTree( managerid, "personmanager" );

		gdResponse.appendXML( xmlPersonTree );
	}

	/**
	 * <b>getPersonDetails</b> returns the details of a person with the given unique identifier $uniqueid.
	 */
    public void getPersonDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonDetails = dacaction.getPersonDetails( uniqueid );

	    gdResponse.appendXML( xmlPersonDetails );
	}

    /**
	 * <b>getPersonSliderDetails</b> returns the details of a person together with the counts of its logins,
	 * responsible logins, access rights and applications
	 */
    public void getPersonSliderDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		// DACActionAccounts is used here instead of DACAction because the count helpers below are
		// reached only through it.
		DACActionAccounts    dacaction    = new DACActionAccounts ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String globaluniqueid        = gdRequest.getParameter( "globaluniqueid" );
	    gdRequest.log.debug( "...[globaluniqueid]: "+globaluniqueid );

	    // Person details
	    XML xmlPersonDetails = dacaction.getPersonDetails( globaluniqueid );

	    // Logins
	    XML xmlAccountcount = dacaction.getAccountsAccountDataHelper().filterAccountsForPersonsCount(globaluniqueid);

	    // Responsible logins
	    XML xmlAccountmanagercount = dacaction.getAccountsAccountDataHelper().filterAccountsForAccountsmanagerCount(globaluniqueid);

	    // Accesssrights
	    XML xmlPermissioncount = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForRightsmanagerCount(globaluniqueid);

	    // Applications
		XML xmlApplicationcount  =  dacaction.getAccountsApplicationDataHelper().filterApplicationsForApplicationsmanagerCount(globaluniqueid);

		// Merge details to the same XML
		xmlPersonDetails.appendXML(xmlAccountcount.getFirstChild());
		xmlPersonDetails.appendXML(xmlAccountmanagercount.getFirstChild());
		xmlPersonDetails.appendXML(xmlPermissioncount.getFirstChild());
		xmlPersonDetails.appendXML(xmlApplicationcount.getFirstChild());

	    gdResponse.appendXML( xmlPersonDetails );
	}

    /**
     * <b>exportPersonDetails</b> exports the details of a person as PDF, CSV or HTML document.
     */
    public void exportPersonDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

		// exporttype must be non-null, and orientation must be non-null when exporttype is pdf. A
		// null ends in a NullPointerException, which the catch below does not cover. Any type
		// other than pdf or csv falls through to HTML.
		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info( "...exporttype:"+exporttype );

		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info( "...orientation:"+orientation );

		String uniqueid = gdRequest.getParameter("uniqueid");

		try
		{
			// get data
		    XML xmlPersonDetails = dacaction.getPersonDetails( uniqueid );

		    // The details are wrapped in a "data" root, which is the element the stylesheets
		    // render from.
		    XML xmlData = new XML( "data" );
	      	xmlData.appendXML( xmlPersonDetails );

	      	// render document
			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
      		// UTF-8 is the default. Only CSV switches to Windows-1252.
      		String encoding = "UTF-8";
      		if ( exporttype.equalsIgnoreCase("pdf") )
      		{
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
      			if ( orientation.equalsIgnoreCase("landscape") )
      			{
      				stylefile = "person_details_pdf_landscape.xsl";
      			}
      			else
      			{
      				stylefile = "person_details_pdf.xsl";
      			}
      		}
      		else
    		if ( exporttype.equalsIgnoreCase("csv") )
      		{
      			stylefile = "person_details_csv.xsl";
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
      			// The same encoding is set on the response for CSV below, so the rendered bytes
      			// and the declared charset agree.
      			encoding     = "Windows-1252";
      		}
      		else
      		{
      			stylefile = "person_details_html.xsl";
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
      		}

      		// The session language is passed to the render, so the same person renders with
      		// language-dependent output.
      		ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      		exportDocument.setEncoding(encoding);

      		byte[] data = Accounts.exportengine.render( exportDocument, xmlData );

      		// The type is tested again after rendering to choose the file name and delivery. This
      		// must stay in step with the branches above. Example: "CSV" matches case-insensitively
      		// and yields person_details.csv in Windows-1252.
      		if ( exporttype.equalsIgnoreCase("pdf") )
      		{
      			gdResponse.setType("ATTACHMENT");
      			gdResponse.setFile("person_details.pdf", data);
      		}
      		else
      		if ( exporttype.equalsIgnoreCase("csv") )
      		{
      			gdResponse.setEncoding("Windows-1252");
      			gdResponse.setType("ATTACHMENT");
      			gdResponse.setFile("person_details.csv", data);
    		}
      		else
      		{
      			// HTML is delivered as FILE, not ATTACHMENT like PDF and CSV.
      			gdResponse.setType("FILE");
      			gdResponse.setFile("person_details.html", data);
     		}
		}
		catch ( DACException | ExportException e )
		{
			gdRequest.log.error( "exportPersonDetails()...[ERROR]: ", e );
			gdResponse.setError();
		}
	}

	/**
	 * <b>getPersonAttributes</b> returns the identity attributes.
	 */
    public void getPersonAttributes( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonAttributes = dacaction.getPersonAttributes( uniqueid );

	    gdResponse.appendXML( xmlPersonAttributes );
	}

	/**
	 * <b>getPersonStatistics</b> returns the statistics of a person with the given unique identifier $uniqueid.
	 *
	 */
    public void getPersonStatistics( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonStatistics = dacaction.getPersonStatistics( uniqueid );

	    gdResponse.appendXML( xmlPersonStatistics );
	}

    /**
     * <b>getFilteredAssignedUsers</b> requests the logins connected to the identity.
     */
    public void getFilteredAssignedUsers( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

		String uniqueid = gdRequest.getParameter("uniqueid");
		String username = gdRequest.getParameter("ftUsername");
		String userid = gdRequest.getParameter("ftUserId");
		String employeeid = gdRequest.getParameter("ftEmployeeId");
		String usercategory = gdRequest.getParameter("ftUsercategory");
		String systemid = gdRequest.getParameter("ftSystemname");
		String status = gdRequest.getParameter("ftStatus");

		// Without page or size parameters the defaults apply, so a plain request returns the first
		// 10 rows.
		Integer pagesize = 10;
		Integer page = 1;
	    if ( gdRequest.getParameter("page")!= null && !gdRequest.getParameter("page").equals("") )
	    {
	    	// A non-numeric page or size throws NumberFormatException, which this method does not
	    	// catch. A value of 0 or below takes the uncached branch, but it is not 1, so no count
	    	// is saved.
	    	page = Integer.parseInt(gdRequest.getParameter("page"));
	    }
	    if ( gdRequest.getParameter("size")!= null && !gdRequest.getParameter("size").equals("")  )
	    {
	    	pagesize = Integer.parseInt(gdRequest.getParameter("size"));
	    }

	    // Sort
	    String sortfield     = gdRequest.getParameter( "sortfield" );
	    String sorttype     = gdRequest.getParameter( "sorttype" );
	    String sortdirection = gdRequest.getParameter( "sortdirection" );

	    gdRequest.log.info( "...uniqueid:"+uniqueid );
	    gdRequest.log.info( "...username:"+username );
	    gdRequest.log.info( "...userid:"+userid );
	    gdRequest.log.info( "...employeeid:"+employeeid );
	    gdRequest.log.info( "...usercategory:"+usercategory );
	    gdRequest.log.info( "...systemid:"+systemid );
	    gdRequest.log.info( "...status:"+status );

	    ParameterBox box = new ParameterBox();

        // This uses the same style-keyed session cache as filterAssignedPersons, so both methods
        // read and write the same key for a given style.
        if ( page.intValue() > 1 )
        {
        	gdRequest.log.debug( "...request to page "+page+", get cached nodecount from session." );
        	String nodecount = (String) gdSession.getParameterFromSession( gdResponse.getStyle() );
        	gdRequest.log.debug( "...cached nodecount: "+nodecount );
        	box.pageAndSort( pagesize.intValue(), page.intValue(), nodecount, sortdirection, sortfield, sorttype );
        }
        else
        {
        	gdRequest.log.debug( "...request to page "+page+" do not use cached nodecount." );
        	box.pageAndSort( pagesize.intValue(), page.intValue(), sortdirection, sortfield, sorttype );
        }

	    // definition of parameterbox to receive filters for data selection
	    box.addParameter( "Person","uniqueid",uniqueid, SearchDetail.STARTS_WITH );
	    box.addParameter( "Person","name",username, SearchDetail.STARTS_WITH );
	    box.addParameter( "Person","userid",userid, SearchDetail.CONTAIN );
	    box.addParameter( "Person","employeeid",employeeid, SearchDetail.CONTAIN );
	    box.addParameter( "Person","usercategory",usercategory, SearchDetail.EQUAL );
	    box.addParameter( "Person","status",status, SearchDetail.EQUAL );

	    // Filter detected users
	    XML xmlFilteredAssignedUsers = dacaction.getDACPersonDataHelper().getFilteredPersonsSecurityPrincipal( box );

	    // nodecount is needed to determine the number of pages and objects to support the paginator
	    // nodecount should only provided on first table page request
	    if ( page.intValue() == 1 )
	    {
		    String nodeCount = xmlFilteredAssignedUsers.findNode( "//page/count" ).getText();
			gdRequest.log.debug( "getFilteredAssignedUsers()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle() );
			gdSession.saveParameterInSession( gdResponse.getStyle(), nodeCount );
	    }

        gdResponse.appendXML( xmlFilteredAssignedUsers );
   }

    /**
	 * <b>getHistoryTimelineForLabelObject</b> generates a timeline with all historical objects of $label connected to $globaluniqueid.
	 */
    public void getHistoryTimelineForLabelObject( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

		String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );
		String days = gdRequest.getParameter( "days" );
		String label = gdRequest.getParameter( "label" );
		String eventobjecttype = gdRequest.getParameter( "eventobjecttype" );
		String startdate = gdRequest.getParameter( "startdate" );
		String enddate = gdRequest.getParameter( "enddate" );
		String historycategorylevel1 = gdRequest.getParameter( "historycategorylevel1" );
		String historycategorylevel2 = gdRequest.getParameter( "historycategorylevel2" );

	    gdRequest.log.info( "...globaluniqueid: "+globaluniqueid );
	    gdRequest.log.info( "...label: "+label );
	    gdRequest.log.info( "...days: "+days );
	    gdRequest.log.info( "...eventobjecttype: "+eventobjecttype );
	    gdRequest.log.info( "...startdate\t: "+startdate );
	    gdRequest.log.info( "...enddate: "+enddate );
	    gdRequest.log.info( "...historycategorylevel1: "+historycategorylevel1 );
	    gdRequest.log.info( "...historycategorylevel2: "+historycategorylevel2 );

		try
		{
			// The search is fixed to globaluniqueid as the key property, and both node and
			// relation collection history events are included. Blank date or category values are
			// passed through unchanged.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryTimelineForLabelObject(label, "globaluniqueid", globaluniqueid, days, eventobjecttype, startdate, enddate, historycategorylevel1, historycategorylevel2, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"));
	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getHistoryEntryWithTimeline<b> function delivers a detailed history entry with timeline
	 */
    public void getHistoryEntryWithTimeline( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

	    String eventuniqueid = gdRequest.getParameter( "eventuniqueid" );
	    String objectglobaluniqueid = gdRequest.getParameter( "objectglobaluniqueid" );
	    String eventobjecttype = gdRequest.getParameter( "eventobjecttype" );
	    String days = gdRequest.getParameter( "days" );
	    String startdate = gdRequest.getParameter( "startdate" );
	    String enddate = gdRequest.getParameter( "enddate" );
	    String startdatecustom = gdRequest.getParameter( "startdatecustom" );
	    String historycategorylevel1 = gdRequest.getParameter( "historycategorylevel1" );
	    String historycategorylevel2 = gdRequest.getParameter( "historycategorylevel2" );
	    String label = gdRequest.getParameter( "label" );

	    gdRequest.log.info( "...eventuniqueid: "+eventuniqueid );
	    gdRequest.log.info( "...eventobjecttype: "+eventobjecttype );
	    gdRequest.log.info( "...objectglobaluniqueid: "+objectglobaluniqueid );
	    gdRequest.log.info( "...days: "+days );
	    gdRequest.log.info( "...startdatecustom: "+startdatecustom );
 	    gdRequest.log.info( "...historycategorylevel1: "+historycategorylevel1 );
	    gdRequest.log.info( "...historycategorylevel2: "+historycategorylevel2 );
	    gdRequest.log.info( "...label: "+label );

		try
		{
			// The language is passed so that event texts come back localised.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryEntryWithTimeline(label, eventuniqueid, objectglobaluniqueid, days, eventobjecttype, startdate, enddate, startdatecustom, historycategorylevel1, historycategorylevel2, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"), gdSession.getLanguage());

			// add eventuniqueid
			gdResponse.appendNode( "eventuniqueid", eventuniqueid );

	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getHistoryEventdetails<b> function delivers the details of a history entry
	 */
    public void getHistoryEventdetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

	    String eventuniqueid = gdRequest.getParameter( "eventuniqueid" );

	    gdRequest.log.info( "...eventuniqueid: "+eventuniqueid );

		try
		{
			// eventuniqueid is taken as sent. A missing parameter reaches the helper as null.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryEventdetails( eventuniqueid, gdSession.getLanguage() );
	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getAccountSummaryForDashboard<b> function supplies the administrator dashboard with a summary of the logins
	 */
    public void getAccountSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

		gdRequest.log.info( "...[running]" );

		// This summary takes no person argument. The responsible and application-manager variants
		// below use the logged-in person instead.
		XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountSummaryForDashboard();

     	gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}

	/**
	 * The <b>getAccountResponsibleSummaryForDashboard<b> function delivers a summary of the logins the current person is responsible for
	 */
    public void getAccountResponsibleSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

		gdRequest.log.info( "...[running]" );

		// The person comes from the DAC session, not from a request parameter. A caller therefore
		// only sees the summary for the logged-in identity.
		String personglobaluniqueid = dacsession.personglobaluniqueid();

		XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountResponsibleSummaryForDashboard(personglobaluniqueid);

		gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}

	 /**
	  * The <b>getAccountAppRespSummaryForDashboard<b> function delivers a summary of the logins for the current person as application manager
	  */
	    public void getAccountAppRespSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	    throws DACException
	    {
			DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
			DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

			gdRequest.log.info( "...[running]" );

			// As in the responsible variant, the summary is bound to the session's person and
			// ignores request parameters.
			String personglobaluniqueid = dacsession.personglobaluniqueid();

			XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountAppRespSummaryForDashboard(personglobaluniqueid);

			gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}
}
