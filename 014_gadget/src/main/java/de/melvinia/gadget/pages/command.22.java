package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.List;

// These handlers read request parameters, call the data helpers for history and accounts,
// and append the resulting XML to the response.
public class command implements GadgetPage {

  
    /**
     * Filters history events for security objects across all owners. The first two arguments to
     * the helper are null, so no manager scope is applied. Only node and relation collection
     * events are requested, and the result is paged with 10 entries per page by default.
     */
    public void filterHistoryForSecurityObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession                     dacsession;
	DACAction                      dacaction;
	String                         startdate;
	String                         enddate;
	String                         historycategorylevel1;
	String                         historycategorylevel2;
	String                         historycategorylevel3;
	String                         name;
	String                         view;
	String                         eventtype;
	String                         customproperties;
	String                         systemid;
	String                         sortfield;
	String                         sorttype;
	String                         sortdirection;
	int                            pagesize;
	int                            page;
	XML                     xmlHistory;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	
	gdRequest.log.info( "...[running]" );
	
	startdate = gdRequest.getParameter( "ftStartdate" );
	enddate = gdRequest.getParameter( "ftEnddate" );	
	historycategorylevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	historycategorylevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	historycategorylevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );
	name = gdRequest.getParameter( "ftSearchstring" );	
	view = gdRequest.getParameter( "ftView" );
	systemid = gdRequest.getParameter( "ftSystemid" );
	// The search string is lowercased before the query, so "Smith" and "smith" filter the same
	// way. A missing parameter stays null.
	if ( name != null ) name = name.toLowerCase();
	eventtype = gdRequest.getParameter( "ftEventtype" );
	customproperties = gdRequest.getParameter( "ftCustomproperties" );

	
	pagesize = 10;
	page = 1;
	// Page and size stay at 1 and 10 when the parameter is absent or empty; any other text goes
	// through Integer.parseInt, so a non-numeric value such as "2a" throws NumberFormatException
	// before the query runs.
	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );
	
	sortfield = gdRequest.getParameter( "sortfield" );
	// The name and description sort keys are mapped to their "low" variants, matching the
	// lowercased search string so that sorting and filtering both work on lowercase values. Any
	// other sort field is passed on unchanged, compared without regard to case.
	if(sortfield.equalsIgnoreCase("name")) sortfield="namelow";
	else if(sortfield.equalsIgnoreCase("description")) sortfield="descriptionlow";

	sorttype = gdRequest.getParameter( "sorttype" );	
	sortdirection = gdRequest.getParameter( "sortdirection" );	
	
	
	
	gdRequest.log.info( "...name: " + name );	
	gdRequest.log.info( "...systemid: " + systemid );	
	gdRequest.log.info( "...startdate: " + startdate );	
	gdRequest.log.info( "...enddate: " + enddate );	
	gdRequest.log.info( "...historycategorylevel1: " + historycategorylevel1 );	
	gdRequest.log.info( "...historycategorylevel2: " + historycategorylevel2 );	
	gdRequest.log.info( "...historycategorylevel3: " + historycategorylevel3 );	
	gdRequest.log.info( "...eventtype: " + eventtype );	
	gdRequest.log.info( "...pagesize: " + pagesize );
	gdRequest.log.info( "...page: " + page );
	gdRequest.log.info( "...sortfield: " + sortfield );
	gdRequest.log.info( "...sorttype: " + sorttype );
	gdRequest.log.info( "...sortdirection: " + sortdirection );



	
	// Failures while building or appending the history XML are caught here and only printed, so
	// the caller gets a response with nothing appended for this call.
	try	{
			// Introduce filter
			xmlHistory = dacaction.getHistoryDataHelper().
					filterHistoryForSecurityObject(null, null,
							systemid,
							startdate, enddate,
							historycategorylevel1, historycategorylevel2, historycategorylevel3,
							name,
							eventtype,
							pagesize, page,
							sortfield, sorttype, sortdirection, 
							customproperties,
							List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent") , view);
			gdResponse.appendXML( xmlHistory );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	
	
    }

    
    /**
     * Same filter as filterHistoryForSecurityObject, limited to objects tied to the logged-in
     * person. The manager id always comes from the DAC session, never from the request. The
     * relation type is read from the request.
     */
    public void filterHistoryForSecurityObjectResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    	DACSession                     dacsession;
    	DACAction                      dacaction;
    	String                         managerglobaluniqueid;
    	String                         managerrelationtype;
    	String                         startdate;
    	String                         enddate;
    	String                         historycategorylevel1;
    	String                         historycategorylevel2;
    	String                         historycategorylevel3;
    	String                         name;
    	String                         view;
    	String                         eventtype;
    	String                         customproperties;
    	String                         systemid;
    	String                         sortfield;
    	String                         sorttype;
    	String                         sortdirection;
    	int                            pagesize;
    	int                            page;
    	XML                     xmlHistory;

    	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	dacaction = new DACAction( dacsession );
    	
    	gdRequest.log.info( "...[running]" );
    	
    	// The manager id is taken from the session so that a request parameter cannot widen the
    	// scope to another person.
    	managerglobaluniqueid = dacsession.personglobaluniqueid();
    	managerrelationtype = gdRequest.getParameter( "managerrelationtype" );
    	startdate = gdRequest.getParameter( "ftStartdate" );
    	enddate = gdRequest.getParameter( "ftEnddate" );	
    	historycategorylevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
    	historycategorylevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
    	historycategorylevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );
    	name = gdRequest.getParameter( "ftSearchstring" );	
    	view = gdRequest.getParameter( "ftView" );
    	systemid = gdRequest.getParameter( "ftSystemid" );
    	if ( name != null ) name = name.toLowerCase();
    	eventtype = gdRequest.getParameter( "ftEventtype" );
    	customproperties = gdRequest.getParameter( "ftCustomproperties" );

    	
    	pagesize = 10;
    	page = 1;
    	// Same paging defaults as in filterHistoryForSecurityObject: page 1 and size 10 unless a
    	// non-empty number is sent.
    	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
    	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

    	sortfield = gdRequest.getParameter( "sortfield" );
    	// Sort key mapping matches filterHistoryForSecurityObject, so both views sort on the same
    	// stored fields.
    	if (sortfield.equalsIgnoreCase("name")) sortfield = "namelow";
    	else if (sortfield.equalsIgnoreCase("description")) sortfield = "descriptionlow";

    	sorttype = gdRequest.getParameter( "sorttype" );	
    	sortdirection = gdRequest.getParameter( "sortdirection" );	
    	
    	gdRequest.log.info( "...managerglobaluniqueid: " + managerglobaluniqueid );	
    	gdRequest.log.info( "...managerrelationtype: " + managerrelationtype );	
    	gdRequest.log.info( "...name: " + name );	
    	gdRequest.log.info( "...systemid: " + systemid );	
    	gdRequest.log.info( "...startdate: " + startdate );	
    	gdRequest.log.info( "...enddate: " + enddate );	
    	gdRequest.log.info( "...historycategorylevel1: " + historycategorylevel1 );	
    	gdRequest.log.info( "...historycategorylevel2: " + historycategorylevel2 );	
    	gdRequest.log.info( "...historycategorylevel3: " + historycategorylevel3 );	
    	gdRequest.log.info( "...eventtype: " + eventtype );	
    	gdRequest.log.info( "...pagesize: " + pagesize );
    	gdRequest.log.info( "...page: " + page );
    	gdRequest.log.info( "...sortfield: " + sortfield );
    	gdRequest.log.info( "...sorttype: " + sorttype );
    	gdRequest.log.info( "...sortdirection: " + sortdirection );

    	// Errors are printed and swallowed, so the response carries no history XML on failure.
    	try	{
    			// Introduce filter
    			xmlHistory = dacaction.getHistoryDataHelper().
    					filterHistoryForSecurityObject(
    							managerglobaluniqueid, managerrelationtype,
    							systemid,
    							startdate, enddate,
    							historycategorylevel1, historycategorylevel2, historycategorylevel3,
    							name,
    							eventtype,
    							pagesize, page,
    							sortfield, sorttype, sortdirection, 
    							customproperties,
    							List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent") , view);
    			gdResponse.appendXML( xmlHistory );
    		}
    		catch( Exception e ) {
    			e.printStackTrace();
    		}
    }
    
    /**
     * Returns initiator details for a single history event, localised to the session language.
     */
    public void getHistoryEntryActionInitiatorDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	String              eventuniqueid;
	XML          xmlHistory;
	
	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();

	gdRequest.log.info( "...[running]" );

	eventuniqueid = gdRequest.getParameter( "eventuniqueid" );
	gdRequest.log.info( "...eventuniqueid: " + eventuniqueid );
	
	// Errors are printed and swallowed, so a missing or unknown event id yields an empty response.
	try	{
		xmlHistory = dacaction.getHistoryDataHelper().getHistoryEntryActionInitiatorDetails( eventuniqueid, languagecode );
		gdResponse.appendXML( xmlHistory );
	}
	catch( Exception e ) {
		
		e.printStackTrace();
		
	}
	
    }
    
    /**
     * Appends the integration packages first, then all properties of the Person node whose
     * uniqueid matches the request. The person lookup has its own try block, so a graph failure
     * still leaves the package XML in the response.
     */
    public void getIdentitySliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	String uniqueid;
    	XML xmlIntegrationPackages;
    	XML xmlPersonDetails;
    	uniqueid = gdRequest.getParameter( "uniqueid" );
    	gdRequest.log.info( "...[running]" );
    	try {
   		 	xmlIntegrationPackages= DACIntegrationpackage.getIntegrationpackages(dacsession, gdSession.getLanguage());
	   		gdResponse.appendXML( xmlIntegrationPackages );
	   		try {
	   			xmlPersonDetails= Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "uniqueid", uniqueid);
	   			gdResponse.appendXML(xmlPersonDetails);
	   		}
	   		catch(GraphException e) { 	
	   			e.printStackTrace(); 
	   		}
    	}
    	catch( DACSessionException e ) {
    		gdRequest.log.error( "...[ERROR]: ", e );
    		gdResponse.setError();
    	}
    	
    }

    
    /**
     * The four category levels are passed through as received, with null where a level is not
     * sent, so the helper can narrow the category tree level by level.
     */
    public void getHistoryCategories(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	XML          xmlHistoryCategories;
	String ftHistoryCategoryLevel0;
	String ftHistoryCategoryLevel1;
	String ftHistoryCategoryLevel2;
	String ftHistoryCategoryLevel3;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();
	
	gdRequest.log.info( "...[running]" );

	ftHistoryCategoryLevel0 = gdRequest.getParameter( "ftHistoryCategoryLevel0" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel0:" + ftHistoryCategoryLevel0 );
	ftHistoryCategoryLevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel1:" + ftHistoryCategoryLevel1 );
	ftHistoryCategoryLevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel2:" + ftHistoryCategoryLevel2 );
	ftHistoryCategoryLevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );	
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel3:" + ftHistoryCategoryLevel3 );
	
	xmlHistoryCategories = dacaction.getHistoryCategories( languagecode, ftHistoryCategoryLevel0, ftHistoryCategoryLevel1, ftHistoryCategoryLevel2, ftHistoryCategoryLevel3);	
	gdResponse.appendXML( xmlHistoryCategories );
	
    }

  
    /**
     * Same inputs as getHistoryCategories, but it asks for the level below the three given filter
     * levels. The log lines reuse the getHistoryCategories prefix.
     */
    public void getHistoryCategoriesLevel4(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	XML          xmlHistoryLevel;
	String ftHistoryCategoryLevel0;
	String ftHistoryCategoryLevel1;
	String ftHistoryCategoryLevel2;
	String ftHistoryCategoryLevel3;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();
	
	gdRequest.log.info( "...[running]" );

	ftHistoryCategoryLevel0 = gdRequest.getParameter( "ftHistoryCategoryLevel0" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel0:" + ftHistoryCategoryLevel0 );
	ftHistoryCategoryLevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel1:" + ftHistoryCategoryLevel1 );
	ftHistoryCategoryLevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel2:" + ftHistoryCategoryLevel2 );
	ftHistoryCategoryLevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );	
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel3:" + ftHistoryCategoryLevel3 );
	
	xmlHistoryLevel = dacaction.getHistoryCategoriesLevel4( languagecode, ftHistoryCategoryLevel0, ftHistoryCategoryLevel1, ftHistoryCategoryLevel2, ftHistoryCategoryLevel3);
	gdResponse.appendXML( xmlHistoryLevel );
	
    }

    /**
     * Account matrix filter for all accounts. Name filters are lowercased only when non-empty, so
     * null and "" reach the helper unchanged.
     */
    public void filterPermissionsForMatrixAccountsView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	DACActionAccounts dacaction = new DACActionAccounts ( dacsession );	
	XML  xmlResponse;	
	String systemids;
	String surname;
	String givenname;
	String responsibility;
	String usertype;
	String status;
	gdRequest.log.info( "...[running]" );	
	systemids = gdRequest.getParameter( "systemids" );
	surname = gdRequest.getParameter( "surname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "givenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	responsibility = gdRequest.getParameter( "responsibility" );
	usertype = gdRequest.getParameter( "usertype" );
	status = gdRequest.getParameter( "status" );
	xmlResponse= dacaction.getAccountsAccountDataHelper().
			filterPermissionsForMatrixAccountsView(
					systemids,
					surname,
					givenname,
					responsibility,
					usertype,
					status);
	gdResponse.appendXML( xmlResponse );
   }
  

    /**
     * Manager variant of the matrix filter. The manager id is always the session person, not a
     * request value.
     */
    public void filterPermissionsForMatrixManagerAccountsView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	DACActionAccounts dacaction = new DACActionAccounts ( dacsession );
	String systemids;
	String surname;
	String givenname;
	String managerglobaluniqueid;
	String responsibility;
	String usertype;
	String status;
	XML  xml;
	systemids = gdRequest.getParameter( "systemids" );
	managerglobaluniqueid = dacsession.personglobaluniqueid();
	surname = gdRequest.getParameter( "surname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "givenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	responsibility = gdRequest.getParameter( "responsibility" );
	usertype = gdRequest.getParameter( "usertype" );
	status = gdRequest.getParameter( "status" );
	gdRequest.log.info( "managerglobaluniqueid: " + managerglobaluniqueid );
	gdRequest.log.info( "surname: " + surname );
	gdRequest.log.info( "givenname: " + givenname );
	gdRequest.log.info( "usertype: " + usertype );
	gdRequest.log.info( "status: " + status );
	gdRequest.log.info( "responsibility: " + responsibility );
	xml = dacaction.getAccountsAccountDataHelper().
			filterPermissionsForMatrixManagerAccountsView(
					systemids,							
					managerglobaluniqueid,
					surname,
					givenname,
					responsibility,
					usertype,
					status );
	gdResponse.appendXML( xml );
	
    }

 

    /**
     * The hidden flag comes from the session, not the request, and defaults to the string "false"
     * when unset.
     */
    public void getSystems( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	String             showhidden;
	XML         xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );

	gdRequest.log.info( "getSystems()...[running]." );

	showhidden = (String) gdSession.getParameterFromSession( "showhidden" );

	if ( showhidden == null ) {
	    showhidden = "false";
	}

	// Get objects
	xmlResponse = dacaction.getAccountsApplicationDataHelper().getSystems( showhidden );

  	gdResponse.appendXML( xmlResponse );

    }

    /**
     * Same hidden-flag rule as getSystems, using the roles filter query.
     */
    public void getSystemsForRolesFilter( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	String             showhidden;
	XML         xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );

	gdRequest.log.info( "getSystemsForRolesFilter()...[running]." );

	showhidden = (String) gdSession.getParameterFromSession( "showhidden" );

	if ( showhidden == null ) {
	    showhidden = "false";
	}

	// Get objects
	xmlResponse = dacaction.getAccountsApplicationDataHelper().getSystemsForRolesFilter( showhidden );

  	gdResponse.appendXML( xmlResponse );

    }

 
    /**
     * Admin view of one permission column across person accounts. Sort defaults apply after paging
     * is parsed: a null, empty or "name" sort field becomes "surname", and a null or empty
     * direction becomes "ASC".
     */
    public void getPermissionColumnForPersonAccountAdminView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	int pagesize;
	int page;
	String right;
	String surname;
	String givenname;
	String type;
	String status;
	String responsiblefor;
	String customproperties;
	String sortfield;
	String sortdirection;
	XML xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );
	
	gdRequest.log.info( "getPermissionColumnForPersonAccountAdminView()...[running]." );
	right = gdRequest.getParameter( "right" );
	
	surname = gdRequest.getParameter( "ftSurname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "ftGivenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	type = gdRequest.getParameter( "ftType" );
	status = gdRequest.getParameter( "ftStatus" );
	responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
	// The account assignment and sort type values are read but not kept; only the listed filters
	// reach the helper.
	gdRequest.getParameter( "ftAccountassignment" );
	customproperties = gdRequest.getParameter( "ftCustomproperties" );


	
	sortfield = gdRequest.getParameter( "sortfield" );

	gdRequest.getParameter( "sorttype" );
	sortdirection = gdRequest.getParameter( "sortdirection" );
	
	pagesize = 10;
	page = 1;
	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

	/* Make sure that a sort variable is set */
	if ( sortfield == null 
	  || sortfield.equals( "name" ) 
	  || sortfield.equals( "" ) ) sortfield = "surname";
 
	if ( sortdirection == null 
	  || sortdirection.equals( "" ) ) sortdirection = "ASC";


	// Get user rights
	xmlResponse = dacaction.getAccountsAccountDataHelper().
			getPermissionColumnForPersonAccountAdminView(
					right,
					surname.toLowerCase(), 
					givenname.toLowerCase(), 					
					responsiblefor, 
					type, 
					status, 
					sortfield, 
					sortdirection,
					pagesize, 
					page,
					customproperties); 

	gdResponse.appendXML( xmlResponse );

    }

   
 
    
    /**
     * Manager variant of the permission column view, scoped to the session person's id. Its
     * parameter handling and defaults match the admin view.
     */
    public void getPermissionColumnForPersonAccountManagerView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    	DACSession         dacsession;
    	DACActionAccounts  dacaction;
    	int pagesize;
    	int page;
    	String right;
    	String surname;
    	String givenname;
    	String type;
    	String status;
    	String responsiblefor;
    	String customproperties;
    	String sortfield;
    	String sortdirection;
    	XML    xmlResponse;

    	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	dacaction = new DACActionAccounts( dacsession );
    	
    	gdRequest.log.info( "getPermissionColumnForPersonAccountManagerView()...[running]." );
    	right = gdRequest.getParameter( "right" );
    	// The scope comes from the session, so a manager only sees accounts reachable from their
    	// own person node.
    	String managerglobaluniqueid = dacsession.personglobaluniqueid();
    	
    	surname = gdRequest.getParameter( "ftSurname" );
    	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
    	givenname = gdRequest.getParameter( "ftGivenname" );
    	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
    	type = gdRequest.getParameter( "ftType" );
    	status = gdRequest.getParameter( "ftStatus" );
    	responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
    	gdRequest.getParameter( "ftAccountassignment" );
    	customproperties = gdRequest.getParameter( "ftCustomproperties" );


    	
    	sortfield = gdRequest.getParameter( "sortfield" );

    	gdRequest.getParameter( "sorttype" );
    	sortdirection = gdRequest.getParameter( "sortdirection" );
    	
    	pagesize = 10;
    	page = 1;
    	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
    	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

    	/* Make sure that a sort variable is set */
    	if ( sortfield == null 
    	  || sortfield.equals( "name" ) 
    	  || sortfield.equals( "" ) ) sortfield = "surname";
     
    	if ( sortdirection == null 
    	  || sortdirection.equals( "" ) ) sortdirection = "ASC";


    	// Get user rights
    	xmlResponse = dacaction.getAccountsAccountDataHelper().
    			getPermissionColumnForPersonAccountManagerView(
    					managerglobaluniqueid,
    					right,
    					surname.toLowerCase(), 
    					givenname.toLowerCase(), 
    					responsiblefor, 
    					type, 
    					status, 
    					sortfield, 
    					sortdirection,
    					pagesize, 
    					page,
    					customproperties); 

    	gdResponse.appendXML( xmlResponse );

    }

   


}
