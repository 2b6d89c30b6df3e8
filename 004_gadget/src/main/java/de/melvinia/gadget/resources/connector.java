/*
 * Handles the API resource for the connector itself, choosing its work by the resource view of
 * each request. get returns either the stored configuration XML or a small status block. update
 * can change and save the local configuration, test an LDAP connection or preview query results,
 * answer a small set of getdata commands, or acknowledge an update request. Configuration lives in
 * the shared static ActiveDirectoryConnector.gdConfig, so a saved change affects later
 * configuration reads and the decryption key used for passwords. create and delete accept requests
 * but do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.ActiveDirectoryConnector;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class connector implements GadgetResource {

	/********************************************************************************************************************************
	 * 
	 * Basic properties
	 * 
	 ********************************************************************************************************************************/
	private static Logger log=LogManager.getLogger(Gadget.NAME);

	/*****************************************************************************************************************************************
	 * 
	 * Of course there can be a CREATE method on the connector resource - but what should happen?
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	};

	/*****************************************************************************************************************************************
	 * 
	 * Of course there can be a DELETE method on the connector resource - but what should happen?
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	};

	/*****************************************************************************************************************************************
	 * 
	 * On the connector resource you can get for two different views: status or configuration.
	 * Gets the status or configuration of the instance.
	 * 
	 * request sample: http://localhost:44080/api/v1/connector/configuration?apikey=YOUR_API_KEY&nosession=true
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// The view is compared case-insensitively against each supported name; a view that matches
		// none leaves the response untouched.
		String action=gdRequest.getResourceview();
	
		if (action.equalsIgnoreCase("configuration")) {
			XML xmlResponse=new XML("response");
			// The stored configuration is wrapped in a response element before it is appended.
			xmlResponse.appendXML(ActiveDirectoryConnector.gdConfig.getStoredConfigXML());
			gdResponse.appendXML(xmlResponse);
		};

		if (action.equalsIgnoreCase("status")) {
			XML xmlResponse=new XML("response");
			
			XML xmlStatus=new XML("status");
			// The version is a fixed value, while initsuccess reports Gadget.statuscode.
			xmlStatus.appendNode("version", "213");
			xmlStatus.appendNode("platform", (Gadget.PLATFORM));
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		};
	};

	/*****************************************************************************************************************************************
	 * 
	 * On the connector resource you can update for five different views: configuration, update, connect, preview and getdata.
	 * Updates the status or configuration of the instance.
	 * 
	 * request sample update configuration: http://localhost:44080/api/v1/connector/configuration
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 ****************************************************************************************************************************************/
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Each view has its own if block and the names differ, so one block runs per request;
		// connect and preview share a block.
		String action=gdRequest.getResourceview();
		
		//UPDATE Configuration
		if (action.equalsIgnoreCase("configuration")) {
			
			Boolean success=false;
			
			//read parameters from request
			String id=gdRequest.getVariable("id");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...id: "+id);
		
			String workpath=gdRequest.getVariable("workpath");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...workpath: "+workpath);

			String loglevel=gdRequest.getVariable("loglevel");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...loglevel: "+loglevel);

			String decryptionhash=gdRequest.getVariable("decryptionhash");
			if (decryptionhash!=null) {log.info("api."+this.getClass().getSimpleName()+".configuration()...decryptionhash successfully read.");};

			//write into local configuration
			ActiveDirectoryConnector.gdConfig.setParameter("connectorid", id, "connector");
			ActiveDirectoryConnector.gdConfig.setParameter("workpath", workpath, "connector");
			// loglevel is upper-cased before storing, so a request without loglevel fails here
			// with a NullPointerException; id and workpath go to the connector section, loglevel
			// and decryptionhash to the base section.
			ActiveDirectoryConnector.gdConfig.setParameter("loglevel", loglevel.toUpperCase(), "base");
			ActiveDirectoryConnector.gdConfig.setParameter("decryptionhash", decryptionhash, "base");

			//store configuration

			try {
				// Only a save that completes without exception reports success; the exception is
				// printed to standard error rather than logged.
				ActiveDirectoryConnector.gdConfig.saveConfigXML();
				success=true;
			} catch (Exception e) {
				e.printStackTrace();
				success=false;
			};
			
			if (success) {
				gdResponse.setSuccess();
			}
			else {
				gdResponse.setError();
			};						
		};
		
		//UPDATE Connection parameters (preview: the first entries of the collector's base dn, filter, scope and attributes)
		if (action.equalsIgnoreCase("connect") || action.equalsIgnoreCase("preview")) {
	
			//read parameters from request
			String xmlstring=gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".connection()...xmlstring: "+xmlstring);
			
			//nehme den XML String als Parameter
			XML xmlParameters=new XML("dummy").fromString(xmlstring);
			
			
			// Each parameter is looked up by XPath on its name attribute, so the xmlstring is
			// expected to hold every parameter the chosen view reads.
			String host=xmlParameters.findNode("//parameter[@name='ldaphost']").getText();
			log.info("api."+this.getClass().getSimpleName()+".connect()...host: "+host);
	
			String userdn=xmlParameters.findNode("//parameter[@name='ldapuser']").getText();
			log.info("api."+this.getClass().getSimpleName()+".connect()...userdn: "+userdn);
	
			String userpw_encrypted=xmlParameters.findNode("//parameter[@name='ldappassword']").getText();
			String userpw=null;
			try {
				// The password arrives encrypted and is decrypted with the decryptionhash from the
				// stored configuration; a failed decryption is ignored and leaves userpw null, so
				// the next log line is skipped.
				userpw=Encryption.decrypt(userpw_encrypted, ActiveDirectoryConnector.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {};
			if (userpw!=null) {log.info("api."+this.getClass().getSimpleName()+".connect()...userpw successfully read.");};
	
			// preview answers with the result of getLDAPPreview for the given port, SSL flag, base
			// DN, filter, scope and attributes, and returns before the connection analysis below.
			if (action.equalsIgnoreCase("preview")) {
				XML xmlResponse=new XML("response");
				xmlResponse.appendXML(ActiveDirectoryConnector.getLDAPPreview(log, host, xmlParameters.findNode("//parameter[@name='ldapport']").getText(),
						xmlParameters.findNode("//parameter[@name='ssl']").getText(), userdn, userpw, xmlParameters.findNode("//parameter[@name='ldapbasedn']").getText(),
						xmlParameters.findNode("//parameter[@name='ldapfilter']").getText(), xmlParameters.findNode("//parameter[@name='ldapscope']").getText(),
						xmlParameters.findNode("//parameter[@name='ldapattributes']").getText()));
				gdResponse.appendXML(xmlResponse);
				return;
			};
	
			log.info("api."+this.getClass().getSimpleName()+".connect()...connecting to Active Directory.");
		
			// The connection test receives only host, user and decrypted password; port and SSL
			// from the XML are not passed.
			XML xmlConnection=ActiveDirectoryConnector.analyseLDAPConnection(log, 3, host, userdn, userpw);
			
			XML xmlResponse=new XML("response");

			xmlConnection.appendNode("host", host);
			if (userdn.contains("\\")) {
				userdn=userdn.replace("\\", "#bsl#");
				String[] userdnarr=userdn.split("#bsl#");
				xmlConnection.appendNode("userdn", userdnarr[1]);
			}
			else {
				xmlConnection.appendNode("userdn", userdn);				
			};
			// The response echoes the password in its encrypted form as received, not the
			// decrypted one.
			xmlConnection.appendNode("userpw", userpw_encrypted);
			
			xmlResponse.appendXML(xmlConnection);
			gdResponse.appendXML(xmlResponse);
		};
		
		//UPDATE getdata
		if (action.equalsIgnoreCase("getdata")) {
	
			//read parameters from request
			String xmlstring=gdRequest.getVariable("xmlstring");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...xmlstring: "+xmlstring);
			
			//nehme den XML String als Parameter
			XML xmlParameters=new XML("dummy").fromString(xmlstring);
			
			
			// command and parameter1 to parameter5 are read from the parsed XML by getValue and
			// only logged until the command is matched.
			String command=xmlParameters.getValue("command");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...command: "+command);
	
			String parameter1=xmlParameters.getValue("parameter1");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter1: "+parameter1);

			String parameter2=xmlParameters.getValue("parameter2");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter2: "+parameter2);
	
			String parameter3=xmlParameters.getValue("parameter3");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter3: "+parameter3);
	
			String parameter4=xmlParameters.getValue("parameter4");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter4: "+parameter4);
	
			String parameter5=xmlParameters.getValue("parameter5");
			log.info("api."+this.getClass().getSimpleName()+".getdata()...parameter5: "+parameter5);
			log.info("api."+this.getClass().getSimpleName()+".getdata()...handling getdata command: "+command);
	
			HashMap<String, String> mData=new HashMap<String, String>();
			XML xmlData=null;
			
			//hier muessen die unterstuetzen commands eingetragen werden.
			if ("testcommand".equalsIgnoreCase(command)) {
				xmlData=new XML("somedata");
				
			};
			
			// Unknown commands end the request with an error and no data.
			if (xmlData==null) {
				gdResponse.setError();
				return;
			};
			
			XML xmlResponse=new XML("response");
			//	copy parameters to returnresponse
			xmlData.appendNode("command", command);
			xmlData.appendNode("parameter1", parameter1);
			xmlData.appendNode("parameter2", parameter2);
			xmlData.appendNode("parameter3", parameter3);
			xmlData.appendNode("parameter4", parameter4);
			xmlData.appendNode("parameter5", parameter5);
			
			//	copy found data to return response
			xmlResponse.appendXML(xmlData);
			
			gdResponse.appendXML(xmlResponse);
		};
		
		//UPDATE update
		if (action.equalsIgnoreCase("update")) {
			
			Boolean success=false;
			
			//read parameters from request
			String version=gdRequest.getVariable("version");
			log.info("api."+this.getClass().getSimpleName()+".update()...version: "+version);
		

			//hier kommt die eigentliche update funktion.
			success=true;
			
			// success is set to true just above without any other step, so this view answers with
			// success after logging the requested version.
			if (success) {
				gdResponse.setSuccess();
			}
			else {
				gdResponse.setError();
			};						
		};
	};
}
