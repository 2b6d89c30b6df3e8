package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

/**
 * Gadget page whose public methods handle connector previews and the header details for account
 * and security object sliders.
 */
public class command implements GadgetPage {

	
	/**
	 * Get Preview Response for JAVA Connectors
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void previewJAVAResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) { //$NO-NLS-1$
		// The session must already hold a DACSession under "dacsession"; the cast fails if another
		// type is stored there.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		// The collector engine id is fixed at "1" for every preview.
		String collectorengineid = "1"; //$NON-NLS-1$
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);		
		
		//read parameters
		String collectorid = gdRequest.getParameter("collectorid"); //$NON-NLS-1$
			gdRequest.log.info("...collectorid: "+collectorid); //$NON-NLS-1$
		String nodecollectionid = gdRequest.getParameter("nodecollectionid"); //$NON-NLS-1$
			gdRequest.log.info("...nodecollectionid: "+nodecollectionid); //$NON-NLS-1$
		
		//get general parameters
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
			gdRequest.log.info("...general_parameters: "+general_parameters);		 //$NON-NLS-1$
		String sxpath = "//*[@name = 'gp_param1']"; 
		// get(0) assumes every named parameter exists in the collector's general parameters; a
		// missing one makes the lookup fail before the connector is ever called. The same holds
		// for each lookup below.
		String gp_param1 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param1: "+gp_param1);			 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param2']";
		String gp_param2 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param2: "+gp_param2);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param3']";
		String gp_param3 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param3: "+gp_param3);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param4']";
		String gp_param4 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param4: "+gp_param4);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param5']";
		String gp_param5 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param5: "+gp_param5);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param6']";
		String gp_param6 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param6: "+gp_param6);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param7']";
		String gp_param7 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param7: "+gp_param7);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param8']";
		String gp_param8 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param8: "+gp_param8);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param9']";
		String gp_param9 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param9: "+gp_param9);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param10']";
		String gp_param10 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param10: "+gp_param10);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param11']";
		String gp_param11 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param11: "+gp_param11);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param12']";
		String gp_param12 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param12: "+gp_param12);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param13']";
		String gp_param13 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param13: "+gp_param13);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param14']";
		String gp_param14 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param14: "+gp_param14);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param15']";
		String gp_param15 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param15: "+gp_param15); //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_pwparam1']";
		String gp_pwparam1 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			// Password values are never written to the log, only the fact that they were read.
			gdRequest.log.info("...gp_pwparam1: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam2']";
		String gp_pwparam2 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam2: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam3']";
		String gp_pwparam3 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam3: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam4']";
		String gp_pwparam4 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam4: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam5']";
		String gp_pwparam5 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam5: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
				
		//get connectorid from collector
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		// The connector used for the preview comes from the collector's own record, not from the
		// request.
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();
		
		//get connection parameters
		String cp_param1 = gdRequest.getParameter("cp_param1"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param1: "+cp_param1); //$NON-NLS-1$
		String cp_param2 = gdRequest.getParameter("cp_param2"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param2: "+cp_param2); //$NON-NLS-1$
		String cp_param3 = gdRequest.getParameter("cp_param3"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param3: "+cp_param3); //$NON-NLS-1$
		String cp_param4 = gdRequest.getParameter("cp_param4"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param4: "+cp_param4); //$NON-NLS-1$
		String cp_param5 = gdRequest.getParameter("cp_param5"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param5: "+cp_param5); //$NON-NLS-1$
		String cp_param6 = gdRequest.getParameter("cp_param6"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param6: "+cp_param6); //$NON-NLS-1$
		String cp_param7 = gdRequest.getParameter("cp_param7"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param7: "+cp_param7); //$NON-NLS-1$
		String cp_param8 = gdRequest.getParameter("cp_param8"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param8: "+cp_param8); //$NON-NLS-1$
		String cp_param9 = gdRequest.getParameter("cp_param9"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param9: "+cp_param9); //$NON-NLS-1$
		String cp_param10 = gdRequest.getParameter("cp_param10"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param10: "+cp_param10); //$NON-NLS-1$
		String cp_param11 = gdRequest.getParameter("cp_param11"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param11: "+cp_param11); //$NON-NLS-1$
		String cp_param12 = gdRequest.getParameter("cp_param12"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param12: "+cp_param12); //$NON-NLS-1$
		String cp_param13 = gdRequest.getParameter("cp_param13"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param13: "+cp_param13); //$NON-NLS-1$
		String cp_param14 = gdRequest.getParameter("cp_param14"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param14: "+cp_param14); //$NON-NLS-1$
		String cp_param15 = gdRequest.getParameter("cp_param15"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param15: "+cp_param15); //$NON-NLS-1$
		String previewtype = gdRequest.getParameter("previewtype"); //$NON-NLS-1$
			gdRequest.log.info("...previewtype: "+previewtype); //$NON-NLS-1$
		String cp_pwparam1 = gdRequest.getParameter("cp_pwparam1"); //$NON-NLS-1$
			// Only presence is logged for password fields, and nothing at all when the field is
			// absent.
			if (cp_pwparam1 != null) gdRequest.log.info("...cp_pwparam1"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam1_old = gdRequest.getParameter("cp_pwparam1-old"); //$NON-NLS-1$
			if (cp_pwparam1_old != null) gdRequest.log.info("...cp_pwparam1_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam2 = gdRequest.getParameter("cp_pwparam2"); //$NON-NLS-1$
			if (cp_pwparam2 != null) gdRequest.log.info("...cp_pwparam2"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam2_old = gdRequest.getParameter("cp_pwparam2-old"); //$NON-NLS-1$
			if (cp_pwparam2_old != null) gdRequest.log.info("...cp_pwparam2_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam3 = gdRequest.getParameter("cp_pwparam3"); //$NON-NLS-1$
			if (cp_pwparam3 != null) gdRequest.log.info("...cp_pwparam3"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam3_old = gdRequest.getParameter("cp_pwparam3-old"); //$NON-NLS-1$
			if (cp_pwparam3_old != null) gdRequest.log.info("...cp_pwparam3_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam4 = gdRequest.getParameter("cp_pwparam4"); //$NON-NLS-1$
			if (cp_pwparam4 != null) gdRequest.log.info("...cp_pwparam4"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam4_old = gdRequest.getParameter("cp_pwparam4-old"); //$NON-NLS-1$
			if (cp_pwparam4_old != null) gdRequest.log.info("...cp_pwparam4_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam5 = gdRequest.getParameter("cp_pwparam5"); //$NON-NLS-1$
			if (cp_pwparam5 != null) gdRequest.log.info("...cp_pwparam5"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam5_old = gdRequest.getParameter("cp_pwparam5-old"); //$NON-NLS-1$
			if (cp_pwparam5_old != null) gdRequest.log.info("...cp_pwparam5_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$

		// A blank or missing new value keeps the old one, which is passed on as it was received
		// and not encrypted again; only a newly typed value is encrypted. If encryption throws,
		// the value becomes null and the parameter is still appended, with empty text.
		if (cp_pwparam1 == null || cp_pwparam1.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam1 = cp_pwparam1_old;
		} else {
			try {
				// Each new password is encrypted with the configured decryptionhash before it
				// leaves this page.
				cp_pwparam1 = Encryption.encrypt(cp_pwparam1, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam1 = null;
			}
		}
		if (cp_pwparam2 == null || cp_pwparam2.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam2 = cp_pwparam2_old;
		} else {
			try {
				cp_pwparam2 = Encryption.encrypt(cp_pwparam2, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam2 = null;
			}
		}
		if (cp_pwparam3 == null || cp_pwparam3.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam3 = cp_pwparam3_old;
		} else {
			try {
				cp_pwparam3 = Encryption.encrypt(cp_pwparam3, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam3 = null;
			}
		}
		if (cp_pwparam4 == null || cp_pwparam4.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam4 = cp_pwparam4_old;
		} else {
			try {
				cp_pwparam4 = Encryption.encrypt(cp_pwparam4, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam4 = null;
			}
		}
		if (cp_pwparam5 == null || cp_pwparam5.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam5 = cp_pwparam5_old;
		} else {
			try {
				cp_pwparam5 = Encryption.encrypt(cp_pwparam5, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam5 = null;
			}
		}
				
		//create connector
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		//finally perform the preview response
		XML xmlParameters = general_parameters.findNode("//parameters"); //$NON-NLS-1$
		// Connection parameters are appended after the general parameters under the same
		// parameters node, so both sets reach the connector in one document. A request parameter
		// that is absent still yields an empty parameter element.
		xmlParameters.appendXML(getParameterXML("cp_param1", cp_param1)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param2", cp_param2)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param3", cp_param3)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param4", cp_param4)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param5", cp_param5)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param6", cp_param6)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param7", cp_param7)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param8", cp_param8)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param9", cp_param9)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param10", cp_param10)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param11", cp_param11)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param12", cp_param12)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param13", cp_param13)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param14", cp_param14)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param15", cp_param15)); //$NON-NLS-1$
		// Password parameters carry type="password" so they can be told apart from plain values.
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam1", cp_pwparam1)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam2", cp_pwparam2)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam3", cp_pwparam3)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam4", cp_pwparam4)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam5", cp_pwparam5)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("previewtype", previewtype)); //$NON-NLS-1$
		
		try {
			// The decryptionhash setting is added as its own node so the connector can read the
			// password parameters appended above. If reading it fails, the stack trace is printed
			// and the preview still runs without it.
			xmlParameters.appendNode("decryptionhash", de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// The response XML is logged in full and then passed on to the gadget response unchanged.
		XML xmlResponse = connector.previewResponse(xmlParameters);
			gdRequest.log.info("...xmlResponse: "+xmlResponse); //$NON-NLS-1$
		
		gdResponse.appendXML(xmlResponse);		
	}

	/**
	 * Get parameter XML
	 * @param name
	 * @param value
	 * @return parameter XML
	 */
	public XML getParameterXML(String name, String value) {
		XML xml = new XML("parameter"); //$NON-NLS-1$
		xml.appendAttribute("name", name); //$NON-NLS-1$
		xml.setText(value);
		return xml;
	}
	
	/**
	 * Get password parameter XML
	 * @param name
	 * @param value
	 * @return parameter XML
	 */
	public XML getEncryptedParameterXML(String name, String value) {
		// Like getParameterXML, but marks the value with type="password".
		XML xml = new XML("parameter"); //$NON-NLS-1$
		xml.appendAttribute("name", name); //$NON-NLS-1$
		xml.appendAttribute("type", "password"); //$NON-NLS-1$ //$NON-NLS-2$
		xml.setText(value);
		return xml;
	}
	
	/**
	 * Get Account Details for slider header
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAccountSliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException { //$NO-NLS-1$
    	//get session
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		//get dac action
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
				
		//read parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid"); //$NON-NLS-1$
		

		gdRequest.log.info("...[running]"); //$NON-NLS-1$
		gdRequest.log.info("...[getAccountSliderHeaderInfo] "+globaluniqueid); //$NON-NLS-1$
		
		// A session failure marks the response as an error. Graph lookup failures below only print
		// a stack trace, so the response then holds the integration packages without account
		// details.
		try {
			//output integrationpackages
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
			try {
				//get account details
				XML xmlAccountDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Account","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
				// If no Account node matches, the id is looked up as a HistoryNode instead and
				// given its delete history event, so removed accounts can still be shown.
				if (xmlAccountDetails == null || !xmlAccountDetails.hasNodes()) {
					//get history node details
					xmlAccountDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("HistoryNode","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
					//add history event node
					XML system = dacaction.getAccountsAccountDataHelper().getDeleteHistoryEventByHistoryNodeGlobalUniqueid(globaluniqueid);
					//add the system xml to the account xml
					xmlAccountDetails.appendXML(system);	
				} else {
					//get the source system info
					XML system = dacaction.getAccountsAccountDataHelper().getSystemInfoByAccountGlobalUniqueid(globaluniqueid);
					//add the system xml to the account xml
					xmlAccountDetails.appendXML(system);
				}
				// Integration packages are always appended before the details, so the details come
				// second in the response.
				gdResponse.appendXML(xmlAccountDetails);
			} catch (GraphException e) {
				e.printStackTrace();
			}
			
		} catch (DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
			gdResponse.setError();
		}		
	}

	/**
	 * Get Security Object Details for slider header
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getSecurityObjectSliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException { //$NO-NLS-1$
    	//get session
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		//get dac action
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
				
		//read parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid"); //$NON-NLS-1$
		
		gdRequest.log.info("...[running]"); //$NON-NLS-1$
		
		try {
			//output integrationpackages
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
			
			try {
				//get security object details
				XML xmlSecurityObjectDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("SecurityObject","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
				// Same fallback as for accounts: a missing SecurityObject is looked up as a
				// HistoryNode together with its delete history event.
				if (xmlSecurityObjectDetails == null || !xmlSecurityObjectDetails.hasNodes()) {
					//get history node details
					xmlSecurityObjectDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("HistoryNode","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
					//add history event node
					XML system = dacaction.getAccountsAccountDataHelper().getDeleteHistoryEventByHistoryNodeGlobalUniqueid(globaluniqueid);
					//add the system xml to the security object xml
					xmlSecurityObjectDetails.appendXML(system);	
				} else {
					//get the source systems info
					XML system = dacaction.getAccountsAccountDataHelper().getSystemInfoBySecurityObjectGlobalUniqueid(globaluniqueid);
					//add the system xml to the security object xml
					xmlSecurityObjectDetails.appendXML(system);	
				}
				// Appended after the integration packages, in the same order as the account
				// header.
				gdResponse.appendXML(xmlSecurityObjectDetails);
				
			} catch (GraphException e) {
				e.printStackTrace();
			}
		} catch (DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
			gdResponse.setError();
		}
		
	}

}
