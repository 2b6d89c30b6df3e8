package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class command implements GadgetPage
{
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
	
}
