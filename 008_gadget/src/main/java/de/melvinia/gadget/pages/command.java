package de.melvinia.gadget.pages;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Policies;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACPolicyDataHelper;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class command implements GadgetPage {
	@Override
	public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	}
	/**
	 * Delegates to defaultmethod, which does nothing, so this call adds no data to the response.
	 */
	public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		defaultmethod(gdRequest, gdSession, gdResponse);
	}
	public void getMailServerConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACSessionException {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getMailServerConfiguration...[running]");
		
		XML mailserverConfig = dacsession.dacsystem().getMailConfig();
		
		// return result as xml file
		gdResponse.appendXML(mailserverConfig);
	}	
	public void getPoliciesQuickFilterCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		gdRequest.log.info("...[running]");
		
		// read parameters from URL
		String category 		= gdRequest.getParameter("category");
	
		// get result from other package
		XML getPoliciesQuickFilterCounts = action.getPolicypackagehelper().getPoliciesQuickFilterCounts(category);
		
		// return result as xml file
		gdResponse.appendXML(getPoliciesQuickFilterCounts);
	}
	public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// read parameters from URL
		String languagecode 	= gdRequest.getParameter("languagecode");
	
		String category 		= gdRequest.getParameter("category");
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// get the list of external integrationpackages to be queried
		List<String> xmlIntegrationpackageurls = dacsession.getDACIntegrationpackageUrlList(); 		
		
		// add this systems own url root
		xmlIntegrationpackageurls.add("http://localhost:55080/system/");
		
		XML policypackages = new XML("policypackages");
		
		if (xmlIntegrationpackageurls != null) {
			for (String url : xmlIntegrationpackageurls) {
				// query all external systems via their API interface
				String thisapiurl = url + "api/";
				GadgetAPI integrationpackage = new GadgetAPI(thisapiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
				
				GadgetAPIRequest myrequest = new GadgetAPIRequest("GET", "policypackage", null, null);
				myrequest.addParameter("languagecode", languagecode);
				myrequest.addParameter("installable", "true");
				myrequest.addParameter("category", category);
				
				// sending the request will return the result as GadgetAPIResponse
				GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
				
				XML responsexml = response.getDataAsXML();
				
				// add the integrationpackage ID to the policypackage XML to tell UI where this policypackage came from
				String integrationpackageid = responsexml.getValue("integrationpackageid");
				
				// get the policypackage from our APIResponse
				XML xmlPolicypackage = responsexml.getFirstChild();
				
				xmlPolicypackage.appendNode("integrationpackageid", integrationpackageid);
				
				policypackages.appendXML(xmlPolicypackage);
			}
		}
		
		// return result as xml file
		gdResponse.appendXML(policypackages);
	}	
	public void getAllPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// read parameters from URL
		String category 		= gdRequest.getParameter("category");
	
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// The engine is created only to read its status flag before the policypackages are parsed
		// from the filesystem.
		DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null); // ahead of data transfer get the actual status flag
		
		// if policyengine is ready
		if (!dacpolicyengine.hasStatusError()) {

			// this system provides the default policypackages directly from the filesystem
			String importdirectory = Policies.resourcepath + "policypackages/";
			
			// parse policypackage xml files from directory 
			XML xml = action.getPolicypackages(importdirectory, null, category, null);
			
			// return result as xml file to data transfer/application
			gdResponse.appendXML(xml);
		} else { 
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
		}
	}	
	public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// read parameters from URL
		String languagecode 	= gdRequest.getParameter("languagecode");
	
		String category 		= gdRequest.getParameter("category");
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// get the list of external integrationpackages to be queried
		List<String> xmlIntegrationpackageurls = dacsession.getDACIntegrationpackageUrlList(); 		
		
		// add this systems own url root
		xmlIntegrationpackageurls.add("http://localhost:55080/system/");
		
		XML policypackages = new XML("policypackages");
		
		if (xmlIntegrationpackageurls != null) {
			for (String url : xmlIntegrationpackageurls) {
				// query all external systems via their API interface
				String thisapiurl = url + "api/";
				GadgetAPI integrationpackage = new GadgetAPI(thisapiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
				
				GadgetAPIRequest myrequest = new GadgetAPIRequest("GET", "policypackage", null, null);
				myrequest.addParameter("languagecode", languagecode);
				myrequest.addParameter("category", category);
				myrequest.addParameter("installable", "false");
				
				// sending the request will return the result as GadgetAPIResponse
				GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
				
				XML responsexml = response.getDataAsXML();
				
				// add the integrationpackage ID to the policypackage XML to tell UI where this policypackage came from
				String integrationpackageid = responsexml.getValue("integrationpackageid");
				
				// collect every policypackage element of our response
				responsexml.getElementStream().forEach(p -> {
					XML test = new XML(p);
					
					// Elements with any other name in the response are skipped.
					if (test.getElement().getName().equals("policypackage")) {
						test.appendNode("integrationpackageid", integrationpackageid);
						
						policypackages.appendXML(test);
					}
				});
			}
		}
		
		// return result as xml file
		gdResponse.appendXML(policypackages);
	}	
	public void getPolicypackagesFromDatabase(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		gdRequest.log.info("...[running]");
		
		// no filtering parameters are set here
		XML getPolicypackages = action.getPolicypackagehelper().get(null, null, null);
		
		// return result as xml file
		gdResponse.appendXML(getPolicypackages);
	}	
	public void getPolicypackageCategoriesFromDatabase(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		gdRequest.log.info("...[running]");
		
		// no filtering parameters are set here
		XML getPolicypackages = action.getPolicypackagehelper().getCategories();
		
		// return result as xml file
		gdResponse.appendXML(getPolicypackages);
	}	
	public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// read parameters from URL
		String category 		= gdRequest.getParameter("category");
	
		String name 			= gdRequest.getParameter("name");
		
		String integrationpackageid = gdRequest.getParameter("integrationpackageid");
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// check whether we are asked for this system (id=0) or for another integrationpackage
		if (integrationpackageid.equals("0")) {
			// query the policy definition from this system via the api 
			String apiurl = "http://localhost:55080/system/api/";
			GadgetAPI integrationpackage = new GadgetAPI(apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
			
			GadgetAPIRequest myrequest = new GadgetAPIRequest("GET", "policypackage", null, "definition");
			myrequest.addParameter("category", category);
			myrequest.addParameter("name", name);
			
			// sending the request will return the result as GadgetAPIResponse
			GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
			Boolean success = response.wasSuccess();
			
			// On a failed local call nothing is appended and no error is set, so the caller
			// receives an empty response.
			if (success) {
				XML xml = response.getDataAsXML();
				xml.appendNode("integrationpackageid", integrationpackageid);
				
				gdResponse.appendXML(xml);
			}
			
		} // if not, ask the integrationpackage itself
		else {	
			// query the policy definition from the integrationpackage
			DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, false); 
			
			// get result from integrationpackage object
			XML xml = integrationpackage.getPolicypackageDefinition(category, name);
			xml.appendNode("integrationpackageid", integrationpackageid);
			
			// return result as xml file
			gdResponse.appendXML(xml);
		}
	}	
	public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// read parameters from URL
		String category 		= gdRequest.getParameter("category");
	
		String name 			= gdRequest.getParameter("name");
		
		String integrationpackageid = gdRequest.getParameter("integrationpackageid");
		
		gdRequest.log.info("...created name: " + name);
		gdRequest.log.info("...created category: " + category);
		gdRequest.log.info("...created integrationpackageid: " + integrationpackageid);
		
		// check whether we are asked for this system (id=0) or for another integrationpackage
		if (integrationpackageid.equals("0")) {
			// create the policypackage on this system via the api 
			String apiurl = "http://localhost:55080/system/api/";
			GadgetAPI integrationpackage = new GadgetAPI(apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
			
			GadgetAPIRequest myrequest = new GadgetAPIRequest("CREATE", "policypackage", null, null);
			myrequest.addParameter("category", category);
			myrequest.addParameter("name", name);
			
			// sending the request will return the result as GadgetAPIResponse
			GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
			Boolean success = response.wasSuccess();
			
			// As in getPolicypackageDefinition, a failed local create leaves the response empty
			// with no error set.
			if (success) {
				gdResponse.appendXML(response.getDataAsXML());
			} 
		} // if not, ask the integrationpackage itself
		else {	
			// create the policypackage in the integrationpackage
			DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, false); 
			
			// get result from integrationpackage object
			XML xml = integrationpackage.createPolicypackage(category, name);
			
			// return result as xml file
			gdResponse.appendXML(xml);
		}
	}	
	public void updatePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...update Policies: ");
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// read parameters from URL
		String policypackageid	= gdRequest.getParameter("policypackageid");					
	
		String integrationpackageid = gdRequest.getParameter("integrationpackageid");
		
		String category = gdRequest.getParameter("category");					
		  
		String name 			= gdRequest.getParameter("name");
		
		String policyids = gdRequest.getParameter("policyids");
		
		gdRequest.log.info("...updating policypackage with category: " + category);
		gdRequest.log.info("...updating policypackage with name: " + name);
		gdRequest.log.info("...updating policypackage with policyids: " + policyids);
		gdRequest.log.info("...updating policypackage with id: " + policypackageid);
		gdRequest.log.info("...updating policypackage for integreationpackage: " + integrationpackageid);
		
		// check whether we are asked for this system (id=0) or for another integrationpackage
		if (integrationpackageid.equals("0")) {
			// update the policypackage on this system via the api 
			String apiurl = "http://localhost:55080/system/api/";
			GadgetAPI integrationpackage = new GadgetAPI(apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
			
			// The policypackage id is passed as the resource id and "updatepolicypackage" as the
			// sub-action; category, name and policyids travel as parameters.
			GadgetAPIRequest myrequest = new GadgetAPIRequest("UPDATE", "policypackage", policypackageid, "updatepolicypackage");
			myrequest.addParameter("category", category);
			myrequest.addParameter("name", name);
			myrequest.addParameter("policyids", policyids);
			
			// sending the request will return the result as GadgetAPIResponse
			GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
			Boolean success = response.wasSuccess();
			
			if (success) {
				gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_UPDATE");
			} else {
				gdResponse.setError("ERROR_POLICYPACKAGE_UPDATE");
			}
		} // if not, ask the integrationpackage itself
		else {	
			// update the policypackage in the integrationpackage
			DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, false); 
			
			Boolean success = integrationpackage.updatePolicyPackage(policypackageid, category, name, policyids);
			
			// return set result as xml file
			if (success) {
				gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_UPDATE");
			} else {
				gdResponse.setError("ERROR_POLICYPACKAGE_UPDATE");
			}
		}
	}
	public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// read parameters from URL
		String policypackageid	= gdRequest.getParameter("policypackageid");	

		String integrationpackageid = gdRequest.getParameter("integrationpackageid");
		
		gdRequest.log.info("...deleting policypackage with id: " + policypackageid);
		gdRequest.log.info("...deleting policypackage for integreationpackage: " + integrationpackageid);

		// check whether we are asked for this system (id=0) or for another integrationpackage
		if (integrationpackageid.equals("0")) {
			// delete the policypackage on this system via the api 
			String apiurl = "http://localhost:55080/system/api/";
			GadgetAPI integrationpackage = new GadgetAPI(apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword")); 
			
			// The delete request carries only the policypackage id and no other parameters.
			GadgetAPIRequest myrequest = new GadgetAPIRequest("DELETE", "policypackage", policypackageid, null);
			
			// sending the request will return the result as GadgetAPIResponse
			GadgetAPIResponse response = integrationpackage.sendRequest(myrequest);
			Boolean success = response.wasSuccess();
			
			if (success) {
				gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
			} else {
				gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
			}
		} // if not, ask the integrationpackage itself
		else {	
			// delete the policypackage in the integrationpackage
			DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, false); 
			
			Boolean success = integrationpackage.deletePolicyPackage(policypackageid);
			
			// return set result as xml file
			if (success) {
				gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
			} else {
				gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
			}
		}
	}	
	public void enablePolicy(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		gdRequest.log.info("...enabling policy with id: " + policyid);
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.enablePolicy(policyid);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_ENABLE");
		} else {
			gdResponse.setError("ERROR_POLICY_ENABLE");
		}
		
	}	
	public void disablePolicy(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		gdRequest.log.info("...disabling policy with id: " + policyid);
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.disablePolicy(policyid);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_DISABLE");
		} else {
			gdResponse.setError("ERROR_POLICY_DISABLE");
		}
	}
	public void modifyPolicy(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");
		String schedule = gdRequest.getParameter("schedule");
		String loglevel = gdRequest.getParameter("loglevel");
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		
		String level_low_comparevalue1 		= gdRequest.getParameter("level_low_comparevalue1");
		String level_low_comparevalue2 		= gdRequest.getParameter("level_low_comparevalue2");
		
		String level_medium_comparevalue1 	= gdRequest.getParameter("level_medium_comparevalue1");
		String level_medium_comparevalue2 	= gdRequest.getParameter("level_medium_comparevalue2");
		
		String level_high_comparevalue1 	= gdRequest.getParameter("level_high_comparevalue1");
		String level_high_comparevalue2 	= gdRequest.getParameter("level_high_comparevalue2");
		
		// The three optional policy parameters fall back to an empty string, while every other
		// value passes to modifyPolicy as read, including null.
		String param1 = gdRequest.getParameter("param1_value");
		if (param1 == null) {
			param1 = "";
		}
		
		String param2 = gdRequest.getParameter("param2_value");
		if (param2 == null) {
			param2 = "";
		}
		
		String param3 = gdRequest.getParameter("param3_value");
		if (param3 == null) {
			param3 = "";
		}
		
		gdRequest.log.info("...changing policy with id: " + policyid);
		
		// an all-zero schedule means no schedule
		if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
			schedule = "";
		}
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.modifyPolicy(policyid, schedule, loglevel, statisticmaxnumberofdays, level_low_comparevalue1, level_low_comparevalue2, level_medium_comparevalue1, level_medium_comparevalue2, level_high_comparevalue1, level_high_comparevalue2, param1, param2, param3);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_MODIFY");
		} else {
			gdResponse.setError("ERROR_POLICY_MODIFY");
		}
	}	
	public void modifyPolicyMailconfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");
		String mailfrom = gdRequest.getParameter("mailfrom");
		String mailto = gdRequest.getParameter("mailto");
		// The request names mailtocc and mailtobc map onto the cc and bcc values passed to the
		// helper.
		String mailcc = gdRequest.getParameter("mailtocc");
		String mailbc = gdRequest.getParameter("mailtobc");
		String mailsendlevel = gdRequest.getParameter("mailsendlevel");
		String mailresendinterval = gdRequest.getParameter("mailresendinterval");
		
		gdRequest.log.info("...changing policy mail configuration with id: " + policyid);
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.modifyPolicyMailconfiguration(policyid, mailfrom, mailto, mailcc, mailbc, mailsendlevel, mailresendinterval);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_MODIFY_MAILCONFIGURATION");
		} else {
			gdResponse.setError("ERROR_POLICY_MODIFY_MAILCONFIGURATION");
		}
		
	}	
	public void enablePolicyMailconfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		gdRequest.log.info("...enable policy mail configuration with id: " + policyid);
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.enablePolicyMailconfiguration(policyid);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_ENABLE_MAILCONFIGURATION");
		} else {
			gdResponse.setError("ERROR_POLICY_ENABLE_MAILCONFIGURATION");
		}
		
	}	
	public void disablePolicyMailconfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...running()"); 
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		DACAction action = new DACAction(dacsession);
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		gdRequest.log.info("...disable policy mail configuration with id: " + policyid);
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = action.getPolicyhelper();
		
		Boolean success = datahelper.disablePolicyMailconfiguration(policyid);
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_DISABLE_MAILCONFIGURATION");
		} else {
			gdResponse.setError("ERROR_POLICY_DISABLE_MAILCONFIGURATION");
		}
	}	
	public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("...[running]"); 
		String language = gdSession.getLanguage();
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		// Read Policy from API
		DACPolicy thispolicy = null;
		// A DACSessionException is only printed, which leaves thispolicy null when the constructor
		// fails; the summary call below then throws.
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			thispolicy.run(); // read policy from system
		} catch (DACSessionException e) {
			e.printStackTrace();
		} 
		// return set result as xml file
		gdResponse.appendXML(thispolicy.getSummaryXML());
	}	
	public void getPolicyMailConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("...[running]"); 
		String language = gdSession.getLanguage();
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
	
		// Read Policy from API
		DACPolicy thispolicy = null;
		
		// As in getPolicyDetails, a failed constructor leaves thispolicy null for the calls below.
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			thispolicy.run(); // read policy from system
		} catch (DACSessionException e) {
			e.printStackTrace();
		} 
		// return the policy mail settings plus the default mailfrom address
		gdResponse.appendXML(thispolicy.mailxml());
		// The system-wide sender is returned next to the policy settings so the UI can show the
		// fallback when the policy has no own sender.
		gdResponse.appendNode("globalmailfrom", dacsession.dacsystem().mailfrom());
	}
	public void filterAllPolicies(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		// gets the DACAction logic entry point
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		String languagecode = gdSession.getLanguage(); 
		gdRequest.log.info("...languagecode: " + languagecode);
		
		String description 			= gdRequest.getParameter("ftDescription");
		String category 			= gdRequest.getParameter("ftCategory");					
		String status 		= gdRequest.getParameter("ftStatus");
		String state 			= gdRequest.getParameter("ftState");
		
		// ready pageAndSort() parameters
		String pagesize 		= gdRequest.getParameter("size");
		String page 			= gdRequest.getParameter("page");
		String sortfield 		= gdRequest.getParameter("sortfield");
		String sorttype 		= gdRequest.getParameter("sorttype");
		String sortdirection 	= gdRequest.getParameter("sortdirection");
		
		// build result as xml file
		ParameterBox box = new ParameterBox();
		
		// set page and sort parameters
		if ((page != null) && (!page.isBlank()) && (Integer.parseInt(page) > 1)) {
			gdRequest.log.debug("...request to page " + page + ", get cached nodecount from session.");
			// The page style string doubles as the session key for the cached node count, so
			// filterAllPolicies saves and reads the count under the same key; changing the style
			// name for a view resets its paging cache.
			String nodecount = (String) gdSession.getParameterFromSession(gdResponse.getStyle()); // we use the parameter style to keep our node count in session
			gdRequest.log.debug("...cached nodecount: " + nodecount);
			box.pageAndSort(pagesize, page, nodecount, sortdirection, sortfield, sorttype);
		} else {
			gdRequest.log.debug("...request to page " + page + " do not use cached nodecount.");
			box.pageAndSort(pagesize, page, sortdirection, sortfield, sorttype);
		}
		
		// add searchvalues to parmeterbox
		box.addParameter("Policy", "description_" + languagecode, description, SearchDetail.CONTAIN);
		box.addParameter("Policypackage", "category", category, SearchDetail.EQUAL);
		box.addParameter("Policy", "result", status, SearchDetail.EQUAL);
		
		// Neither "active" nor "inactive" adds a state filter for any other value, but a missing
		// ftState parameter throws before the search runs.
		if (state.equalsIgnoreCase("active")) {
			box.addParameter("Policy", "state", "disabled", SearchDetail.NOT_EQUAL); // all active policy have a certain state
		} else if (state.equalsIgnoreCase("inactive")) {
			box.addParameter("Policy", "state", "disabled", SearchDetail.EQUAL); // inactive have this state
		}
		
		// set datahelper to work with
		DACPolicyDataHelper datahelper = dacaction.getPolicyhelper();
		
		// yields the actual filtered result
		XML xmlAllPolicies = datahelper.filterAllPolicies(box, languagecode);
		
		// if result is page 1 get the count of nodes in last result and store them in session
		if ("1".equals(page)) {
			// save count of resultnodes to session
			String nodeCount = xmlAllPolicies.findNode("//page/count").getText();
			gdRequest.log.debug("filterAllPolicies()...save nodecount " + nodeCount + " to session with id: " + gdResponse.getStyle()); 
			gdSession.saveParameterInSession(gdResponse.getStyle(), nodeCount);
		}
		
		// return result as xml file
		gdResponse.appendXML(xmlAllPolicies);
	}	
	public void sendNotificationTestmail(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		// gets the http session object
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		DACSystem dacsystem = dacsession.dacsystem();
		
		gdRequest.log.info("sendNotificationTestmail...[running]"); 
		String language = gdSession.getLanguage();
		
		// read parameters from URL
		String policyid	= gdRequest.getParameter("policyid");					
		String mailto	= gdRequest.getParameter("mailto");		
		gdRequest.log.info("...policyid: " + policyid);
		gdRequest.log.info("...mailto: " + mailto);
		gdRequest.log.info("...language: " + language);
		
		// read mailstyle file
		/////////////////////////////////////////////////////////////////////////
		// Mailbody is being filled from several different style sources
		// 1. The resource provides one default file as outer frame
		// 2. The policy provides the details content
		// Final mail body is the default outer frame with the MAIL placeholders replaced from policy
		/////////////////////////////////////////////////////////////////////////
		String mailbasepath = Policies.gdConfig.getResourcepath();
		if (!mailbasepath.endsWith(File.separator)) mailbasepath = mailbasepath + File.separator;
		String mailresourcePath  = mailbasepath + "xsl" + File.separator + "mail" + File.separator;
		String pathToFrame       = mailresourcePath + "mailbody_frame_style.xsl";
		
		// get the default/fallback mail file
		String framestyle = "";
		// If the frame file cannot be read, the frame stays empty, so the CONTENT replacement
		// below yields an empty mail body.
		try {
			framestyle = Files.readString(Paths.get(pathToFrame), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// get the mailstyle settings for this policy
		XML mailDetails = dacaction.getPolicyhelper().getPolicyMailSettings(policyid, language);
		
		// now we do the necessary transformations for the testmail
		String mailfrom = mailDetails.findNode("//policyMailSettings/policies/policy/mailfrom").getText();
		// An empty or missing sender in the policy settings falls back to the system-wide sender.
		if ((mailfrom == null) || mailfrom.equals("")) {
			mailfrom = dacsystem.mailfrom();
		}
		String translation = mailDetails.findNode("//policyMailSettings/policies/policy/translation").getText();
		String mailsubjectstyle = mailDetails.findNode("//policyMailSettings/policies/policy/mailsubjectstyle").getText();
		mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:TRANSLATION-->", translation);
		
		// The policy body is inserted into the frame first and the translation placeholder is
		// replaced afterwards, so placeholders inside the policy body are filled too.
		String mailbodystyle  = framestyle.replace("<!--MAIL:CONTENT-->", mailDetails.findNode("//policyMailSettings/policies/policy/mailbodystyle").getText());
		mailbodystyle = mailbodystyle.replace("<!--MAIL:TRANSLATION-->", translation);
		// collect the export data for the mail
		XML xmlData = dacaction.getPolicyhelper().getPolicyMailExportDetails(policyid, mailDetails, language);
		
		// finally we are ready to send the real testmail
		boolean success = false;
		// Any exception from sending is printed and reported as an ordinary send error, so the UI
		// sees no difference between a rejected mail and a failure.
		try {
			// The test mail goes only to the given recipient, with empty cc and bcc.
			success = Policies.mailhelper.sendMail(mailbodystyle, mailsubjectstyle, mailfrom, mailto, "", "", language, xmlData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// return set result as xml file
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICY_SEND_MAIL");
		} else {
			gdResponse.setError("ERROR_POLICY_SEND_MAIL");
		}		
	}	
}
