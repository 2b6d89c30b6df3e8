package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDHistoryDataHelper;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Page handler whose public methods each take the request, session and response, read the
 * "dacsession" object from the session and write XML or a success or error key into the response.
 */
public class command implements GadgetPage {

	/**
	 * Read the policypackages of a category and mark those with a newer definition
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String category = gdRequest.getParameter("category");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		// The package list is only read when policy engine "1" reports no status error.
		DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
		if (!dacpolicyengine.hasStatusError()) {
		
			// Read the actual policypackages
			XML xml = action.getPolicypackage(null, category, null);
			// Check the definition file for version updates
			xml.getElementStream().forEach(p-> {
				XML test = new XML(p);
				String name = test.findNode("name").getText();
				String cat = test.findNode("category").getText();
				String version = test.findNode("version").getText();
				// Definitions are always read from the resource directory here, even when
				// createPolicypackage is configured to import from a base path.
				String importdirectory = EntraID.resourcepath + "policypackages/";
				XML definitionxml = action.getPolicypackageDefinition(importdirectory, cat, name);
				if (definitionxml != null && definitionxml.hasNodes()) {
					String newversion = definitionxml.getValue("version");
					// Any difference counts as an update, older or newer, because the versions are
					// only compared for inequality and case is ignored. Example: "1.2" against
					// "1.10" is flagged in either direction.
					if (!newversion.equalsIgnoreCase(version)) {
						XML updatexml = new XML("update");
						updatexml.appendXML(definitionxml);
						// The "update" node wraps the whole definition and is appended to the
						// element inside the list, so it appears in the XML returned below.
						test.appendXML(updatexml);
					}
				}
				
			});
			gdResponse.appendXML(xml);
			
		} else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
		}
		
	}
	

	/**
	 * Read the definition of a policypackage from the resource directory
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		// An invalid category or name ends the call with nothing appended and no error key set, so
		// the client receives an empty response.
		if (!isPathSegment(category) || !isPathSegment(name)) {
			return;
		}
		String importdirectory = EntraID.resourcepath + "policypackages/";
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		XML xml = action.getPolicypackageDefinition(importdirectory, category, name);
		
		gdRequest.log.info("xml: " + xml);
		
		gdResponse.appendXML(xml);
		
	}
	

	/**
	 * Create a policypackage and import its policies from the import directory
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
		
		String importdirectory = "";
		// A configured base path takes precedence over the resource directory. Example: base path
		// "/x" and category "c" give "/x" + separator + "daccord-c-policies" + separator.
		String policypackagebasepath = EntraID.gdConfig.getParameter("policypackagebasepath", "development");
		if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase("")) {
			// The import directory is built from category before the check below, but it is only
			// used after that check has passed.
			importdirectory = policypackagebasepath + File.separator + "daccord-" + category + "-policies" + File.separator;
		} else {
			importdirectory = EntraID.resourcepath + "policypackages/";
		}
		
		try {
			
			// This check sits inside the try, so invalid input is reported through the catch below
			// with the same key as a policy engine that is not ready.
			if (!isPathSegment(category) || !isPathSegment(name)) {
				throw new IllegalArgumentException("Invalid policypackage category or name");
			}
			
			DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
			if (!dacpolicyengine.hasStatusError()) {
				DACAction action = new DACAction(dacsession);
				gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name);
				XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);
				gdRequest.log.info("...created policypackage: " + xmlPolicypackage);
				String policypackageid = xmlPolicypackage.getValue("policypackageid");
				gdRequest.log.info("...created policypackageid: " + policypackageid);
				
				// importdirectory, policypackagecategory, policypackagename
				Map<String, Object> mParameters = new HashMap<String, Object>();
				mParameters.put("policyengineid", "1");
				mParameters.put("policypackageid", policypackageid);
				// The import is tied to the package just created through its id and to policy
				// engine "1", the same engine checked above.
				XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);
				gdRequest.log.info("...created Policies: " + xmlPolicies);
				message = "SUCCESS_POLICYPACKAGE_CREATE";
				success = true;
				
			} else  {
				message = "ERROR_POLICYENGINE_NOTREADY";
				success = false;
			}
			
		} catch (Exception e) {
			
			// Every exception from creating the package or importing its policies is reported as
			// ERROR_POLICYENGINE_NOTREADY, and the stack trace goes to standard error only.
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
	 * Delete an existing policypackage
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		String policypackageid = gdRequest.getParameter("policypackageid");

		gdRequest.log.info("...deleting policypackage with id: " + policypackageid);
		
		// The id is passed on as given; the helper's boolean result alone decides between the
		// success key and the error key.
		Boolean success = action.deletePolicypackage(policypackageid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
		} else {
			gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
		}

	}

	/**
	 * Read the related security principals of an object from all integration packages related to the system type
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception
	 * 
	 */
	public void getRelatedSecurityPrincipals(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemtype = gdRequest.getParameter("systemtype");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		
		// The relation is looked up by system type, in the language of the current session.
		XML xmlIntegrationpackages = dacsession.getRelatedIntegrationpackagesBySystemtype(gdSession.getLanguage(), systemtype);
		
		xmlIntegrationpackages.getElementStream().forEach(p-> {
			XML xmlRelatedIntegrationpackage = new XML(p);
			String relateditegrationpackageid = xmlRelatedIntegrationpackage.getValue("id");
			DACIntegrationpackage integrationpackage =  new DACIntegrationpackage(dacsession, relateditegrationpackageid, false);
			if (integrationpackage != null) {
				// Each related package element receives that package's principal for the given
				// system and unique id, so the response keeps one entry per related package.
				XML xmlRelatedSecurityPrincipal = integrationpackage.getRelatedSecurityPrincipal(systemid, uniqueid);
				xmlRelatedIntegrationpackage.appendXML(xmlRelatedSecurityPrincipal);
			}
		});
		gdResponse.appendXML(xmlIntegrationpackages);
	}
	

	/**
	 * Read all available Active Directory Domain Systems.
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void getADSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		XML xml = action.getSystem(null, "ActiveDirectoryDomain", null);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
		
	}
	

	/**
	 * Modify the Entra ID Connection data in the DAC
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * 
	 */
	public void modifyEntraIDSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemid = gdRequest.getParameter("systemid");

		String authority = gdRequest.getParameter("authority");
		gdRequest.log.info("...authority: " + authority);
		String tenant = gdRequest.getParameter("tenant");
		gdRequest.log.info("...tenant: " + tenant);
		String clientid = gdRequest.getParameter("clientid");
		gdRequest.log.info("...clientid: " + clientid);
		String secret = gdRequest.getParameter("secret");	
		// Secrets and passwords are never written to the log; only the fact that they were present
		// is logged.
		if (secret != null) {
			gdRequest.log.info("...secret successfully read.");	
		}

		String scope = gdRequest.getParameter("scope");		
		gdRequest.log.info("...scope: " + scope);		
		String tenantname = gdRequest.getParameter("tenantname");		
		gdRequest.log.info("...tenantname: " + tenantname);	
		String connecteddomain = gdRequest.getParameter("connecteddomain");	
		gdRequest.log.info("...connecteddomain: " + connecteddomain);
		String clientid_old = gdRequest.getParameter("clientid-old");		
		gdRequest.log.info("...clientid_old: " + clientid_old);
		String secret_old = gdRequest.getParameter("secret-old");		
		if (secret_old != null) {
			gdRequest.log.info("...secret_old successfully read.");
		}
		String proxyusername_old = gdRequest.getParameter("proxyusername-old");		
		gdRequest.log.info("...proxyusername_old: " + proxyusername_old);
		String proxypassword_old = gdRequest.getParameter("proxypassword-old");		
		if (proxypassword_old != null) {
			gdRequest.log.info("...proxypassword_old successfully read.");
		}
		String proxyhost = gdRequest.getParameter("proxyhost");	
		gdRequest.log.info("...proxyhost: " + proxyhost);
		String proxyhost_old = gdRequest.getParameter("proxyhost-old");	
		gdRequest.log.info("...proxyhost_old: " + proxyhost_old);
		String proxyport = gdRequest.getParameter("proxyport");	
		gdRequest.log.info("...proxyport: " + proxyport);
		String proxyport_old = gdRequest.getParameter("proxyport-old");	
		gdRequest.log.info("...proxyport_old: " + proxyport_old);
		String sslproxy = gdRequest.getParameter("sslproxy");		
		gdRequest.log.info("...sslproxy: " + sslproxy);
		String proxyusername = gdRequest.getParameter("proxyusername");		
		gdRequest.log.info("...proxyusername: " + proxyusername);
		String proxypassword = gdRequest.getParameter("proxypassword");	
		if (proxypassword != null) {
			gdRequest.log.info("...proxypassword successfully read.");		
		}
		String schedule = gdRequest.getParameter("schedule");	
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");	
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);
		// An empty or missing secret keeps the stored value sent as "secret-old", so the stored
		// secret is not replaced. A new secret is encrypted with the configured "decryptionhash"
		// before it is compared, tested or stored.
		if (secret != null && !secret.equalsIgnoreCase("")) {
			try {
				secret = Encryption.encrypt(secret, EntraID.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				
			}
		} else {
			secret = secret_old;
		}
		
		// Same rule as for the secret: an empty proxy password keeps "proxypassword-old", and a
		// new one is encrypted first.
		if (proxypassword != null && !proxypassword.equalsIgnoreCase("")) {
			try {
				proxypassword = Encryption.encrypt(proxypassword, EntraID.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				
			}
		} else {
			proxypassword = proxypassword_old;
		}
		
		try {
			// The pattern "0 0 0 0 0" is stored as an empty schedule. A missing schedule parameter
			// throws here, and the outer catch turns that into the error response.
			if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
				schedule = "";
			}
			
			// Check the connection parameters in order to find errors before moving on
			if (!secret_old.equals(secret)
					|| !clientid_old.equals(clientid)
					|| !proxyusername_old.equals(proxyusername)
					|| !proxypassword_old.equals(proxypassword)
					|| !proxyhost_old.equals(proxyhost)
					|| !proxyport_old.equals(proxyport)
					) {
			
				// The numeric identifiers are passed to the connector as they stand; they are not
				// derived from the request.
				DACConnector connector = new DACConnector(dacsession, "6", "213", "210;211;212;213", "", "210;211;212");
				XML xmlConnectionParameters = new XML("parameters");
				xmlConnectionParameters.appendNode("authority", authority);
				xmlConnectionParameters.appendNode("tenant", tenant);
				xmlConnectionParameters.appendNode("clientid", clientid);
				xmlConnectionParameters.appendNode("secret", secret);
				xmlConnectionParameters.appendNode("scope", scope);
				xmlConnectionParameters.appendNode("tenantname", tenantname);
				xmlConnectionParameters.appendNode("proxyhost", proxyhost);
				xmlConnectionParameters.appendNode("proxyport", proxyport);
				xmlConnectionParameters.appendNode("sslproxy", sslproxy);
				xmlConnectionParameters.appendNode("proxyusername", proxyusername);
				xmlConnectionParameters.appendNode("proxypassword", proxypassword);
				// The connected domain is sent only when it is non-empty, so an empty value never
				// overwrites anything here or in the two parameter sets below.
				if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
					xmlConnectionParameters.appendNode("connecteddomain", connecteddomain);
				}
				XML xmlResponse = connector.checkConnection(xmlConnectionParameters);
				// Only the value "true" (any case) counts as connected. Any other value aborts the
				// call before anything is stored.
				if (!xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
					throw new Exception("ERROR_ENTRAIDSYSTEM_NOCONNECTION");
				}
			}			
			
			// Store the new parameters in the system
			DACAction action = new DACAction(dacsession);
			DACSystemDataHelper systemhelper = action.getSystemhelper();
			DACParameters dacparameters = new DACParameters("");
			dacparameters.add("authority", authority);
			dacparameters.add("tenant", tenant);
			dacparameters.add("clientid", clientid);
			dacparameters.add("secret", secret);
			dacparameters.add("scope", scope);
			dacparameters.add("tenantname", tenantname);
			dacparameters.add("proxyhost", proxyhost);
			dacparameters.add("proxyport", proxyport);
			dacparameters.add("sslproxy", sslproxy);
			dacparameters.add("proxyusername", proxyusername);
			dacparameters.add("proxypassword", proxypassword);
			if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
				dacparameters.add("connecteddomain", connecteddomain);
			}
			dacparameters.add("schedule", schedule);
			gdRequest.log.info("...modifying System with name: " + tenantname);
			try {
				// The system is modified before the collectors. If a later step fails, the stored
				// system parameters keep their new values.
				systemhelper.modify(systemid, dacparameters);
			} catch (DACException e) {
				// The DACException detail is replaced by a fixed key, and that key becomes the
				// error text in the response.
				throw new Exception("ERROR_MODIFIYING_SYSTEM");
			}
			
			// Modify the collector parameters and reschedule the first collector
			try {
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
				// If collector engine "1" is not ready, the system is already modified but the
				// collectors are left as they were.
				if(daccollectorengine.isReady()) { 
					XML xmlParameters = new XML("parameters");
					xmlParameters.appendNode("authority", authority);
					xmlParameters.appendNode("tenant", tenant);
					xmlParameters.appendNode("clientid", clientid);
					xmlParameters.appendNode("secret", secret);
					xmlParameters.appendNode("scope", scope);
					xmlParameters.appendNode("tenantname", tenantname);
					xmlParameters.appendNode("proxyhost", proxyhost);
					xmlParameters.appendNode("proxyport", proxyport);
					xmlParameters.appendNode("sslproxy", sslproxy);
					xmlParameters.appendNode("proxyusername", proxyusername);
					xmlParameters.appendNode("proxypassword", proxypassword);
					if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
						xmlParameters.appendNode("connecteddomain", connecteddomain);
					}
					// The collectors receive the same connection values that were stored in the
					// system, together with the log level and retention days.
					if (!systemhelper.modifyCollectors(systemid, null, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters)) {
						throw new DACException("ERROR_MODIFY_PARAMETERS");
					}
					// Only the first collector of the system receives the new schedule.
					String firstcollectorid = String.valueOf(systemhelper.getFirstCollectorIdForSystem(systemid));
					if (!daccollectorengine.modifyCollector(firstcollectorid, null, null, schedule, null, null, null, null)) {
						throw new DACException("ERROR_RESCHEDULE_COLLECTOR");
					}
				} else { 
					throw new DACException("ERROR_CE_NOTREADY");
				}
			} catch (DACException e) {
				// The DACException message, which is one of the keys above, is passed on as the
				// response error text.
				throw new Exception(e.getLocalizedMessage());
			}
			
			gdResponse.setSuccess("SUCCESS_ENTRAIDSYSTEM_MODIFY");

			
		} catch (Exception e) {
			// Every failure path ends here, so the response carries the exception message as its
			// error key.
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		// The filter is set on both the success and the error path, and it applies to the
		// "parameters" nodes that carry the connection values.
		gdResponse.setXMLLogFilter("//parameters");
		
	}
	

	/**
	 * Read an Entra ID License Plan History Data.
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws DACException 
	 * 
	 */
	public void getHistoryLicenseplanData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("getHistoryLicenseplanData()...[running]");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		// The number of days comes from the "ftDays" parameter and is passed on as a string
		// without parsing.
		String days = gdRequest.getParameter("ftDays");
		
		XML xmlHistoryLicenseplanData = dacHistoryDataHelper.getHistoryLicenseplanData(uniqueid, days, systemid);
		gdRequest.log.info("getHistoryLicenseplanData...:" + xmlHistoryLicenseplanData);
		
		gdResponse.appendXML(xmlHistoryLicenseplanData);
	}
	

	/**
	 * Read an Entra ID License Plan History Data by Object Code.
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws DACException 
	 * 
	 */
	public void getHistoryLicenseplanDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
		
		gdRequest.log.info("getHistoryLicenseplanDataByObjectcode()...[running]");
		String uniqueid = gdRequest.getParameter("uniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String days = gdRequest.getParameter("ftDays");
		// The object code comes from the "ftObjectcode" parameter and is passed on as given.
		String objectcode = gdRequest.getParameter("ftObjectcode");
		
		XML xmlHistoryLicenseplanDataByObjectcode = dacHistoryDataHelper.getHistoryLicenseplanDataByObjectcode(uniqueid, objectcode, days, systemid);
		gdRequest.log.info("getHistoryLicenseplanDataByObjectcode...:" + xmlHistoryLicenseplanDataByObjectcode);
		
		gdResponse.appendXML(xmlHistoryLicenseplanDataByObjectcode);
	}
	

	/**
	 * Read the integration package and the collector engines to check the required components
	 *
	 * @param gdRequest - the request object
	 * @param gdSession - the session object
	 * @param gdResponse - the response object
	 * @throws Exception 
	 * 
	 */
	public void checkRequiredComponentStatus(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The integration package is appended before the collector engines, so clients read the
		// two blocks in that order.
		gdResponse.appendXML(DataHelper.getIntegrationpackage(dacsession, gdSession.getLanguage()));
		gdResponse.appendXML(dacsession.getDACCollectorEnginesXML());
	}
	
	
	public void getRoleUserAssignmentSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getRoleUserAssignmentSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDRoleDataHelper().getRoleUserAssignmentSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	public void getRoleAssignmentTop5SummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getRoleAssignmentTop5SummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDRoleDataHelper().getRoleAssignmentTop5SummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	public void getLicenseStatusSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseStatusSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseStatusSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	public void getLicenseAssignmentSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseAssignmentSummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseAssignmentSummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	public void getLicenseAssignmentTop5SummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionEntraID dacaction = new DACActionEntraID(dacsession);
		
		gdRequest.log.info("getLicenseAssignmentTop5SummaryForDashboard()...[running]");

		XML xmlData = dacaction.getEntraIDLicenseplanDataHelper().getLicenseAssignmentTop5SummaryForDashboard();
		
		gdResponse.appendXML(xmlData);
	}
	
	/**
	 * Accepts a value only if it can stand as one file name inside a directory: no '/' or '\\',
	 * not "." or "..", and File.getName() returns it unchanged. A null value counts as valid, so a
	 * missing parameter passes this check and reaches the callers as null.
	 */
	private static boolean isPathSegment(String value) {
		if (value == null) {
			return true;
		}
		return new File(value).getName().equals(value)
				&& value.indexOf('/') < 0 && value.indexOf('\\') < 0
				&& !value.equals(".") && !value.equals("..");
	}
	
}
