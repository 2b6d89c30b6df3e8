package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

/**
 * Handles the configuration page input.  
 */
public class command implements GadgetPage {

	/**
	* Modify the Collector with the given parameters (CSV).
	* 
	* @param gdRequest The incomming GadgetRequest object
	* @param gdSession The GadgetSession
	* @param gdResponse The response
	*/
	public void modifyCSVCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// get the DAC Session 
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
				
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		// Collector Series fields
		String variant = gdRequest.getParameter("variant"); //schedule|collector
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);

		try {
			
			// A null variant throws NullPointerException here, which the outer catch turns into an
			// error response. An all-zero schedule "0 0 0 0 0" or a missing one is sent as an
			// empty string, which clears the schedule.
			if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0"))) {
				// delete the schedule
				schedule = "";
			}

			try {				
				
				// connect to the Collector Engine
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				
				if (!daccollectorengine.isReady())
				{
					throw new DACException("ERROR_CE_NOTREADY");
				}
				
				// get collectors
				XML currentcollector = daccollectorengine.getCollector(collectorid, null, null, null);
				XML foundcollectors = null;
				// The name-availability lookup runs only when the collector exists and its name is
				// being changed; keeping the same name never collides with itself.
				if (currentcollector != null && !currentcollector.getFirstChild().getValue("name").equalsIgnoreCase(name))
				{
					// check if the name is still available
					foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				}
				// Any collector already carrying the new name blocks the update; nothing is
				// modified in that case and no success is set.
				if (foundcollectors != null && foundcollectors.hasNodes())
				{
					gdResponse.setError("ERROR_COLLECTOR_EXISTS");
				}
				else 
				{
					// NO parameters here!
					XML xmlParameters = new XML("parameters");
		        	
					// The CSV variant always sends an empty parameters element, so any stored
					// connector parameters are replaced by none.
					if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					{
						throw new DACException("ERROR_COLLECTOR_MODIFY");										
					}
					
					// modify the collectorseries
					if (variant.equalsIgnoreCase("collector"))
					{
						// The series link is updated only after the collector itself was modified,
						// so a failure here leaves the collector changes in place.
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
						{
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");										
						}
					}
					gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
				}
			} catch(DACException e) {
				// DACException is rewrapped so that every failure ends in the single outer catch,
				// which reports only the message text.
				throw new Exception(e.getLocalizedMessage());
			}
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}				
		// The log filter is set on every path, success or error.
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	/**
	* Modify the Collector with the given parameters (LDAP).
	* 
	* @param gdRequest The incomming GadgetRequest object
	* @param gdSession The GadgetSession
	* @param gdResponse The response
	*/
	public void modifyLDAPCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// get the DAC Session 
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
				
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		
		// LDAP fields
		String ldaptype = gdRequest.getParameter("ldaptype");
		gdRequest.log.info("...ldaptype: " + ldaptype);
		String ldapuser = gdRequest.getParameter("ldapuser");
		gdRequest.log.info("...ldapuser: " + ldapuser);
		String ldappassword = gdRequest.getParameter("ldappassword");
		// The password itself is never logged, only whether it arrived.
		if (ldappassword!=null)
		{
			gdRequest.log.info("...ldappassword successfully read.");
		}
		String ldappassword_old = gdRequest.getParameter("ldappassword-old");
		if (ldappassword_old!=null)
		{
			gdRequest.log.info("...ldappassword_old successfully read.");
		}
		String ldaphost = gdRequest.getParameter("ldaphost");
		gdRequest.log.info("...ldaphost: " + ldaphost);
		String ldapssl = gdRequest.getParameter("ldapssl");
		gdRequest.log.info("...ldapssl: " + ldapssl);
		String ldapport = gdRequest.getParameter("ldapport");
		gdRequest.log.info("...ldapport: " + ldapport);
		String ldaptimeout = gdRequest.getParameter("ldaptimeout");
		gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
		String ldappagedresults = gdRequest.getParameter("ldappagedresults");
		gdRequest.log.info("...ldappagedresults: " + ldappagedresults);
		
		// Collector Series fields
		String variant = gdRequest.getParameter("variant"); //schedule|collector
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);
		
		// encrypt the password if it was changed
		if (ldappassword != null && !ldappassword.equalsIgnoreCase(""))
		{
			try {			
				// If encryption fails the exception is swallowed and the plain password stays in
				// ldappassword and is stored as entered.
				ldappassword=Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
			}
			
		} else {
			ldappassword=ldappassword_old;
		}

		try {
			
			// A null variant throws NullPointerException here and ends as an error response; a
			// missing or all-zero schedule becomes an empty string, which clears the schedule.
			if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0"))) {
				// delete the schedule
				schedule = "";
			}

			try {				
				
				// connect to the Collector Engine
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				
				if (!daccollectorengine.isReady())
				{
					throw new DACException("ERROR_CE_NOTREADY");
				}
				
				// The password node carries the encrypted new value or the unchanged old value,
				// never a freshly entered plain value unless encryption failed.
				XML xmlParameters = new XML("parameters");
				xmlParameters.appendNode("ldaptype", ldaptype);
				xmlParameters.appendNode("ldaphost", ldaphost);
				xmlParameters.appendNode("ldapssl", ldapssl);
				xmlParameters.appendNode("ldapport", ldapport);
				xmlParameters.appendNode("ldapuser", ldapuser);
				xmlParameters.appendNode("ldappassword", ldappassword);
				xmlParameters.appendNode("ldaptimeout", ldaptimeout);
				xmlParameters.appendNode("ldappagedresults", ldappagedresults);
	        	
				// Unlike the CSV variant, no duplicate-name check is made before modifying.
				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
				{
					throw new DACException("ERROR_COLLECTOR_MODIFY");										
				}

				// modify the collectorseries
				if (variant.equalsIgnoreCase("collector"))
				{
					if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
					{
						throw new DACException("ERROR_COLLECTORSERIES_MODIFY");										
					}
				}
			} catch(DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			// Success is set only when neither the collector nor the series update threw.
			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}				
		gdResponse.setXMLLogFilter("//parameters");
	}	
	
	/**
	* check the connection for the defined attributes
	* 
	* @param gdRequest  the incoming GadgetRequest
	* @param gdSession  the GadgetSession used
	* @param gdResponse  the response
	* @throws DACSessionException on a session error
	* @throws DACException if the connector cannot be found
	*/
	public void checkLDAPConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACSessionException, DACException 
	{
		
		// Unlike the modify methods, errors here are not caught; DACSessionException and
		// DACException propagate to the caller.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get the connectorid/name to get the settings
		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "LDAP";
		// Without an explicit connectorid the connector is looked up by name, e.g. "LDAP" becomes
		// "LDAPConnector", and the first match is used.
		if (connectorid == null || connectorid.equals(""))
		{
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			if (xmlConnector != null && xmlConnector.hasNodes())
			{
				connectorid = xmlConnector.getFirstChild().getValue("connectorid");
				gdRequest.log.info("...connectorid: " + connectorid);				
			}
			else
			{
				// No connector found means no check is made and no response status is set here.
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
			}
		}
		
		// LDAP Connector fields
		String ldaptype = gdRequest.getParameter("ldaptype");
		gdRequest.log.info("...ldaptype: " + ldaptype);
		String ldapuser = gdRequest.getParameter("ldapuser");
		gdRequest.log.info("...ldapuser: " + ldapuser);
		String ldappassword = gdRequest.getParameter("ldappassword");
		if (ldappassword!=null)
		{
			gdRequest.log.info("...ldappassword successfully read.");
		}
		String ldappassword_old = gdRequest.getParameter("ldappassword-old");
		if (ldappassword_old!=null)
		{
			gdRequest.log.info("...ldappassword_old successfully read.");
		}
		String ldaphost = gdRequest.getParameter("ldaphost");
		gdRequest.log.info("...ldaphost: " + ldaphost);
		String ldapssl = gdRequest.getParameter("ldapssl");
		gdRequest.log.info("...ldapssl: " + ldapssl);
		String ldapport = gdRequest.getParameter("ldapport");
		gdRequest.log.info("...ldapport: " + ldapport);
		String ldaptimeout = gdRequest.getParameter("ldaptimeout");
		gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
		
		// encrypt the password if it was changed
		if (ldappassword != null && !ldappassword.equalsIgnoreCase(""))
		{
			try {			
				ldappassword=Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
				// On failure the plain password is kept and still sent to the connection check.
				gdRequest.log.error("Failed to encrypt password", e);
			}
			
		} else {
			ldappassword=ldappassword_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendXML(getParameterXML("ldaptype", ldaptype));
		xmlParameters.appendXML(getParameterXML("ldaphost", ldaphost));
		xmlParameters.appendXML(getParameterXML("ldapssl", ldapssl));
		xmlParameters.appendXML(getParameterXML("ldapport", ldapport));
		xmlParameters.appendXML(getParameterXML("ldapuser", ldapuser));
		xmlParameters.appendXML(getParameterXML("ldaptimeout", ldaptimeout));
		// The password goes in as an encrypted parameter, unlike the plain fields above;
		// paged-results is not part of the check.
		xmlParameters.appendXML(getEncryptedParameterXML("ldappassword", ldappassword));
      		
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		// now check the connection
		XML xmlResponse = connector.checkConnection(xmlParameters);
		
		// A missing "connected" value would throw NullPointerException; only the exact text
		// "true", ignoring case, counts as connected.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true"))
		{
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			// On failure the full check result is returned to the client as well as the error code
			// with its first subject.
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}		
	}
	
	/**
	* check the connection for the defined attributes
	* 
	* @param gdRequest  the incoming GadgetRequest
	* @param gdSession  the GadgetSession used
	* @param gdResponse  the response
	* @throws DACSessionException on a session error
	* @throws DACException if the connector cannot be found
	*/
	public void checkJDBCConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACSessionException, DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get the connectorid/name to get the settings
		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "JDBC";
		// As with LDAP, "JDBC" resolves to "JDBCConnector" when no connectorid is given.
		if (connectorid == null || connectorid.equals(""))
		{
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			if (xmlConnector != null && xmlConnector.hasNodes())
			{
				connectorid = xmlConnector.getFirstChild().getValue("connectorid");
				gdRequest.log.info("...connectorid: " + connectorid);				
			}
			else
			{
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
			}
		}
		
		// JDBC Connector fields
		String dbdriver = gdRequest.getParameter("dbdriver");
		gdRequest.log.info("...dbdriver: " + dbdriver);
		String dburl = gdRequest.getParameter("dburl");
		gdRequest.log.info("...dburl: " + dburl);
		String dbuser = gdRequest.getParameter("dbuser");
		gdRequest.log.info("...dbuser: " + dbuser);
		String dbpassword = gdRequest.getParameter("dbpassword");
		if (dbpassword!=null)
		{
			gdRequest.log.info("...dbpassword successfully read.");
		}
		String dbpassword_old = gdRequest.getParameter("dbpassword-old");
		if (dbpassword_old!=null)
		{
			gdRequest.log.info("...dbpassword_old successfully read.");
		}
		
		// encrypt the password if it was changed
		if (dbpassword != null && !dbpassword.equalsIgnoreCase(""))
		{
			try {			
				dbpassword=Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
				// If encryption fails the plain password is still sent to the check.
				gdRequest.log.error("Failed to encrypt password", e);
			}
			
		} else {
			dbpassword=dbpassword_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendXML(getParameterXML("dbdriver", dbdriver));
		xmlParameters.appendXML(getParameterXML("dburl", dburl));
		xmlParameters.appendXML(getParameterXML("dbuser", dbuser));
		xmlParameters.appendXML(getEncryptedParameterXML("dbpassword", dbpassword));
      		
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		// now check the connection
		XML xmlResponse = connector.checkConnection(xmlParameters);
		
		// Only a "connected" value equal to "true", ignoring case, counts as success; a missing
		// value throws.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true"))
		{
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}		
	}	

}
