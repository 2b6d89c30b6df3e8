/*
 * Serves an integration package resource for the gadget framework. get picks a branch from the
 * request's resource view: it returns either a status block or a list of policy or report
 * packages. update can ask a remote API to restart and then raises a shared restart flag. For
 * package lists, get opens a system DAC session. A DACAction then returns either the installable
 * packages from one import directory or the packages tied to integration package id 101, and the
 * result is wrapped in a response element on the gadget response.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Requests;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class integrationpackage implements GadgetResource {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// The three view checks below are separate ifs, so a view that matches none of them leaves
		// the response untouched.
		String action = gdRequest.getResourceview();
		gdRequest.getResourceid();
		
		// status info on integrationpackage
		if ( action.equalsIgnoreCase("status")) {
			// The status reply has the shape response > status, with version, platform,
			// integrationpackageid and initsuccess children. initsuccess carries
			// Gadget.statuscode.
			XML xmlResponse = new XML("response");
			XML xmlStatus = new XML("status");
			xmlStatus.appendNode("version", "223");
			xmlStatus.appendNode("platform", Gadget.PLATFORM);
			xmlStatus.appendNode("integrationpackageid", "101");
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		} 

		// getting policy packages
		if ( action.equalsIgnoreCase("policypackages")) {

			gdRequest.getParameter("languagecode");
			String importdirectory;
			
			// installable counts only when it equals "true", ignoring case. An absent parameter or
			// any other value selects the non-installable branch.
			String installable = gdRequest.getParameter("installable");
			// Category is always empty, while name and type come straight from request parameters
			// and may be null.
			String category = "";
			String integrationpackageid ="101";
			String name = gdRequest.getParameter("name");
			String type = gdRequest.getParameter("type");
			
			try {
				
				// Each request builds a new DAC session authenticated with the configured
				// systemsessiontoken, which falls back to "system" when it is not set.
				DACSession dacsession = new DACSession(Requests.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DACAction dacaction = new DACAction(dacsession);
				XML xmlPolicypackages;
				
				// The directory sits under the shared resource path, so a resourcepath of "/res/"
				// gives "/res/policypackages/".
				importdirectory = Requests.resourcepath + "policypackages/";
				
				if ( installable != null && installable.equalsIgnoreCase("true")) {
					
					List<String> importdirectories = new ArrayList<String>();
					// The installable lookup takes a list of directories, and here it holds
					// exactly one.
					importdirectories.add(importdirectory);
					xmlPolicypackages = dacaction.getInstallablePolicypackages(importdirectories, category, name, type);

					XML xmlResponse = new XML("response");
					xmlResponse.appendXML(xmlPolicypackages);
					gdResponse.appendXML(xmlResponse);					
					
				} else {
					
					// The non-installable lookup passes the same id 101 that the status view
					// reports as integrationpackageid.
					xmlPolicypackages = dacaction.getPolicypackages( importdirectory, null, category, name, type, integrationpackageid);

					XML xmlResponse = new XML("response");
					xmlResponse.appendXML(xmlPolicypackages);
					gdResponse.appendXML(xmlResponse);
					
				}
				
				
			} catch (DACSessionException e) {
				// On a DACSessionException only the stack trace is printed and nothing is
				// appended, so this view yields no response body.
				e.printStackTrace();
			}

		}
		
		// getting report packages
		if ( action.equalsIgnoreCase("reportpackages")) {

			gdRequest.getParameter("languagecode");
			String importdirectory;
			
			String installable = gdRequest.getParameter("installable");
			String category = "";
			String integrationpackageid ="101";
			String name = gdRequest.getParameter("name");
			String type = gdRequest.getParameter("type");
			
			try {
				
				DACSession dacsession = new DACSession(Requests.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DACAction dacaction = new DACAction(dacsession);
				XML xmlReportpackages;
				
				// The report branch mirrors the policy branch and differs only in its
				// "reportpackages/" directory and in the DAC calls it makes.
				importdirectory = Requests.resourcepath + "reportpackages/";
				
				if ( installable != null && installable.equalsIgnoreCase("true")) {
					
					List<String> importdirectories = new ArrayList<String>();
					importdirectories.add(importdirectory);
					xmlReportpackages = dacaction.getInstallableReportpackages(importdirectories, category, name, type);

					XML xmlResponse = new XML("response");
					xmlResponse.appendXML(xmlReportpackages);
					gdResponse.appendXML(xmlResponse);					
					
				} else {
					
					xmlReportpackages = dacaction.getReportpackages( importdirectory, null, category, name, type, integrationpackageid);

					XML xmlResponse = new XML("response");
					xmlResponse.appendXML(xmlReportpackages);
					gdResponse.appendXML(xmlResponse);
					
				}
				
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}

		}
		
		
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Unlike get, update checks the view for null before comparing it.
		String action = gdRequest.getResourceview();
		
		// restarting gadget and myperson
		if ( action != null && action.equalsIgnoreCase("restartgadgets")) {
			// restarting all dependent components
			String apiurl = "http://localhost:55080/myperson/api/";
			// The API user and password are read from the gadget configuration parameters apiuser
			// and apipassword.
			GadgetAPI myperson = new GadgetAPI(apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword"));
			myperson.restart();
			// This method does not restart the gadget itself; it only sets the shared static flag
			// after the remote restart call.
			Gadget.restartrequired = true;
		}
		
	}

}
