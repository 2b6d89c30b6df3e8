/*
 * Serves a gadget resource whose get method picks its output by the request's resource view. The
 * other path is update, which either sets a restart flag or runs portal integration. Each view
 * that needs backend data opens a new DACSession on the shared ActiveDirectory connection with the
 * configured system token. It builds XML through DataHelper, DACAction or
 * DACActionActiveDirectory, wraps that XML in a "response" element and appends it to the
 * GadgetResponse. create and delete have empty bodies. A DACSessionException is printed, and that
 * view then adds nothing to the response.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.ActiveDirectory;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.activedirectory.base.DACActionActiveDirectory;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class integrationpackage implements GadgetResource {
	/**
	 * Logger named after the gadget; in this class it is only handed on, to
	 * DataHelper.implementPortalIntegration in update.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	public void create(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		
	}

	public void delete(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		
	}

	/**
	 * Each view has its own if block, and all of them compare the same view string against
	 * different literals, so at most one block runs. A view matching none of them leaves the
	 * response untouched.
	 */
	public void get(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		String action=gdRequest.getResourceview();
		String resourceid=gdRequest.getResourceid();
		
		// The status view needs no backend session: it reports fixed values plus the current
		// Gadget.statuscode, nested as response/status.
		if (action.equalsIgnoreCase("status")) {
			XML xmlResponse=new XML("response");
			XML xmlStatus=new XML("status");
			xmlStatus.appendNode("version", "213");
			xmlStatus.appendNode("platform", Gadget.PLATFORM);
			xmlStatus.appendNode("integrationpackageid", "2");
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);			
		}
		
		// The summary depends only on the language code and is built without a session.
		if (action.equalsIgnoreCase("overview")) {
			String languagecode=gdRequest.getParameter("languagecode");
			XML xmlResponse=new XML("response");
			XML xmlComponents=DataHelper.getIntegrationpackageSummary(languagecode);
			xmlResponse.appendXML(xmlComponents);
			gdResponse.appendXML(xmlResponse);			
		}
		
		if (action.equalsIgnoreCase("components")) {
			String languagecode=gdRequest.getParameter("languagecode");
			DACSession dacsession;
			try {
				// The token comes from the configuration key "systemsessiontoken", with "system"
				// as the fallback when the key is not set; the other session-backed views in this
				// file open their sessions the same way.
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				XML xmlResponse=new XML("response");
				XML xmlComponents=DataHelper.getComponents(dacsession,languagecode);
				xmlResponse.appendXML(xmlComponents);
				gdResponse.appendXML(xmlResponse);
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}		
		
		if (action.equalsIgnoreCase("policypackages")) {
			String languagecode=gdRequest.getParameter("languagecode");
			String installable=gdRequest.getParameter("installable");
			String category=gdRequest.getParameter("category");
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DACAction dacaction=new DACAction(dacsession);

				// This fixed id is used only in the non-installable branch below, as the package
				// id argument to getPolicypackages.
				String policypackageid="4";
				String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
				
				// Only a value equal to "true" in any case, e.g. "TRUE", selects the installable
				// listing filtered by category. A missing value or e.g. "yes" falls through to the
				// plain package listing.
				if (installable!=null && installable.equalsIgnoreCase("true")) {
					List<String> importdirectories=new ArrayList<String>();
					importdirectories.add(importdirectory);
					XML xmlPolicypackages=dacaction.getInstallablePolicypackages(importdirectories,category);
					XML xmlResponse=new XML("response");
					xmlResponse.appendXML(xmlPolicypackages);
					gdResponse.appendXML(xmlResponse);						
				} else {
					XML xmlPolicypackages=dacaction.getPolicypackages(importdirectory, policypackageid, null, null);
					XML xmlResponse=new XML("response");
					xmlResponse.appendXML(xmlPolicypackages);
					gdResponse.appendXML(xmlResponse);						
				}				
				
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}		
		
		if (action.equalsIgnoreCase("systemtype")) {
			String languagecode=gdRequest.getParameter("languagecode");
			String systemtypeid=gdRequest.getParameter("systemtypeid");
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				XML xmlResponse=new XML("response");
				XML xmlSystemtype=DataHelper.getSystemtype(dacsession, languagecode,systemtypeid);
				xmlResponse.appendXML(xmlSystemtype);
				gdResponse.appendXML(xmlResponse);
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}		

		if (action.equalsIgnoreCase("relatedsecurityprincipal")) {
			String systemid=gdRequest.getParameter("systemid");
			String uniqueid=gdRequest.getParameter("uniqueid");
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				XML xmlResponse=new XML("response");
				// get activedirectoryuserid for userpolicy-uniqueid
				DACActionActiveDirectory dacaction = new DACActionActiveDirectory(dacsession);
				// Maps the request's uniqueid to an Active Directory user's unique id. If the
				// result is null or empty, no element is built and nothing at all is appended to
				// the response.
				String useruniqueid=dacaction.getActiveDirectoryUserDataHelper().getUserByConnecteduserid(uniqueid);
				if (useruniqueid!=null && !useruniqueid.equalsIgnoreCase("")) {
					// Only the first child of the details XML is read; name, status and uniqueid
					// are copied from it, and isParentSecurityPrincipal is always "false".
					XML xmlUserDetails=dacaction.getActiveDirectoryUserDataHelper().getDetails(useruniqueid).getFirstChild();
					XML xmlSecurityPrincipal=new XML("relatedsecurityprincipal");
					xmlSecurityPrincipal.appendNode("name",xmlUserDetails.getValue("name"));
					xmlSecurityPrincipal.appendNode("status",xmlUserDetails.getValue("status"));
					xmlSecurityPrincipal.appendNode("uniqueid",xmlUserDetails.getValue("uniqueid"));
					xmlSecurityPrincipal.appendNode("isParentSecurityPrincipal","false");
					xmlResponse.appendXML(xmlSecurityPrincipal);
					gdResponse.appendXML(xmlResponse);
				}
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}

		if (action.equalsIgnoreCase("relatedsecurityprincipalsforperson")) {
			String personuniqueid=gdRequest.getParameter("uniqueid");
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				XML xmlResponse=new XML("response");
				DACAction dacaction=new DACAction(dacsession);
				// Returns the person's security principals only for the system type
				// "ActiveDirectoryDomain".
				XML xmlPersonSecurityPrincipals=dacaction.getDACPersonDataHelper().getPersonsSecurityPrincipalForSystemtype(personuniqueid,"ActiveDirectoryDomain");
				xmlResponse.appendXML(xmlPersonSecurityPrincipals);
				gdResponse.appendXML(xmlResponse);
				
				
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}

	}

	public void update(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		String action=gdRequest.getResourceview();
		
		// Unlike get, each check here tests the view for null first.
		if (action!=null && action.equalsIgnoreCase("restartgadgets")) {
			// This only sets the shared static flag; nothing is restarted inside this method.
			Gadget.restartrequired=true;
		}	
		
		if (action!=null && action.equalsIgnoreCase("implementportalintegration")) {
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				// The class logger is passed along with the new session and the same fixed "1"
				// that the session constructor receives.
				DataHelper.implementPortalIntegration(log,dacsession,"1");
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}		
		
	}

}
