/*
 * Manages policy packages kept under ActiveDirectory.resourcepath + "policypackages/". create
 * builds a package from a category/name directory and imports its policies, delete removes one by
 * resource id, and get returns a definition or package listings. update can also import new
 * policies and refresh a package. In create, get "definition" and update "updatepolicypackage",
 * the category and name from the request pass through isInsideDirectory before they reach the
 * backend. The write paths open a session with the configured system token and need a
 * DACPolicyEngine without a status error. They report a message key through setSuccess or
 * setError, while get appends XML.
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
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class policypackage implements GadgetResource {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * Builds directory/category/name, skipping null parts, and compares canonical forms, so ".."
	 * segments are resolved before the check. Example: base /r/policypackages, category "ad", name
	 * "../../etc" gives /r/etc, which does not start with "/r/policypackages/", so the result is
	 * false. An IOException while resolving also yields false.
	 */
	private static boolean isInsideDirectory(String directory, String category, String name) {
		try {
			File base = new File(directory).getCanonicalFile();
			File target = base;
			if (category != null) target = new File(target, category);
			if (name != null) target = new File(target, name);
			String basePath = base.getPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps a sibling such as /r/policypackages2 from passing the
			// prefix test; the equals case covers a target that is the base itself, e.g. when
			// category and name are both null.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void create(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		// success stays false unless every step completes; each branch then overwrites message
		// with its own key.
		Boolean success=false;
		String message="";

		String category=gdRequest.getParameter("category");
		// The empty check only controls the debug line; empty values are still passed on to the
		// path check and the backend.
		if (category!=null && !category.equalsIgnoreCase("")) {
			gdRequest.log.debug("...create()...category: "+category);
		}
		
		String name=gdRequest.getParameter("name");
		if (name!=null && !name.equalsIgnoreCase("")) {
			gdRequest.log.debug("...create()...name: "+name);
		}
		
		String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
		try {
			// The exception thrown here is caught below, so a path outside the directory is
			// reported as ERROR_POLICYENGINE_NOTREADY, the same as other failures.
			if (!isInsideDirectory(importdirectory, category, name)) {
				throw new IllegalArgumentException("category or name outside of policypackage directory");
			}
			DACSession dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
			DACPolicyEngine dacpolicyengine=new DACPolicyEngine(dacsession,"1",null);

			// A policy engine reporting a status error stops the create before any package is
			// written.
			if (!dacpolicyengine.hasStatusError()) {
				DACAction action=new DACAction(dacsession);
				gdRequest.log.info("...creating new policypackage with category: "+category+" and name: "+name);
				// The package must exist first, because its returned policypackageid goes into the
				// parameter map that the policy import below needs.
				XML xmlPolicypackage=action.createPolicypackage(importdirectory,category,name);
				gdRequest.log.info("...created policypackage: "+xmlPolicypackage);
				String policypackageid=xmlPolicypackage.getValue("policypackageid");
				gdRequest.log.info("...created policypackageid: "+policypackageid);
				
				Map<String, Object> mParameters=new HashMap<String, Object>();
				mParameters.put("policyengineid", "1");
				mParameters.put("policypackageid", policypackageid);
				
				// Policies are read from the same directory, category and name as the package and
				// tagged with engine "1" and the new package id.
				XML xmlPolicies=dacpolicyengine.importPoliciesFromDirectory(importdirectory,category,name,mParameters);			
				gdRequest.log.info("...created Policies: "+xmlPolicies);
				
				message="SUCCESS_POLICYPACKAGE_CREATE";
				success=true;

			} else {
				message="ERROR_POLICYENGINE_NOTREADY";
				success=false;
			}
			
		} catch (Exception e) {
			message="ERROR_POLICYENGINE_NOTREADY";
			e.printStackTrace();
		}

		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	}

	public void delete(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		Boolean success=false;
		String message="";
		
		String resourceid=gdRequest.getResourceid();
		// A null or empty resource id gives ERROR_RESOURCEID_MISSING without opening a session.
		if (resourceid!=null && !resourceid.equalsIgnoreCase("")) {
			try {
				DACSession dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));

				DACAction action=new DACAction(dacsession);
				gdRequest.log.info("...deleting policypackage with id: "+resourceid);
				// The backend's boolean result alone decides between the success and error message
				// keys.
				success=action.deletePolicypackage(resourceid);
				if (success) message="SUCCESS_POLICYPACKAGE_DELETE";
				else message="ERROR_POLICYPACKAGE_DELETE";
				
			} catch (Exception e) {
				message="ERROR_POLICYENGINE_NOTREADY";
				e.printStackTrace();
			}
		} else {
			message="ERROR_RESOURCEID_MISSING";
		}
		
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}	
		
	}

	public void get(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		String action=gdRequest.getResourceview();

		// The definition view reuses the session stored in the GadgetSession under "dacsession"
		// instead of opening a new one.
		if (action!=null && action.equalsIgnoreCase("definition")) {
			String category=gdRequest.getParameter("category");
			String name=gdRequest.getParameter("name");
			String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
			
			// A path outside the package directory appends nothing and sets no error.
			if (isInsideDirectory(importdirectory, category, name)) {
				DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
				DACAction dacaction=new DACAction(dacsession);
				XML xml=dacaction.getPolicypackageDefinition(importdirectory, category, name);
				gdRequest.log.info("xml: "+xml);
				gdResponse.appendXML(xml);
			}
		} else {
			// Without the definition view, a present resource id lists that package, and an absent
			// one lists packages in category "activedirectory". In both cases installable=true
			// switches to the installable listing.
			String resourceid=gdRequest.getResourceid();
			if (resourceid!=null && !resourceid.equalsIgnoreCase("")) {
				String languagecode=gdRequest.getParameter("languagecode");
				String installable=gdRequest.getParameter("installable");
				String category=gdRequest.getParameter("category");
				try {
					DACSession dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					DACAction dacaction=new DACAction(dacsession);
					String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
					
					// With installable=true the resource id is ignored and the category parameter
					// filters the installable packages.
					if (installable!=null && installable.equalsIgnoreCase("true")) {
						List<String> importdirectories=new ArrayList<String>();
						importdirectories.add(importdirectory);
						XML xmlPolicypackages=dacaction.getInstallablePolicypackages(importdirectories,category);
						XML xmlResponse=new XML("response");
						xmlResponse.appendXML(xmlPolicypackages);
						gdResponse.appendXML(xmlResponse);						
					} else {
						XML xmlPolicypackages=dacaction.getPolicypackages(importdirectory, resourceid, null, null);
						XML xmlResponse=new XML("response");
						xmlResponse.appendXML(xmlPolicypackages);
						gdResponse.appendXML(xmlResponse);						
					}				
				} catch (DACSessionException e) {
					e.printStackTrace();
				}				
			} else {
				String languagecode=gdRequest.getParameter("languagecode");
				String installable=gdRequest.getParameter("installable");
				String category=gdRequest.getParameter("category");
				
				try {
					DACSession dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					DACAction dacaction=new DACAction(dacsession);

					// Fixed category used only by the non-installable listing when no resource id
					// is given.
					String policypackagecategory="activedirectory";
					String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
					
					if (installable!=null && installable.equalsIgnoreCase("true")) {
						List<String> importdirectories=new ArrayList<String>();
						importdirectories.add(importdirectory);
						XML xmlPolicypackages=dacaction.getInstallablePolicypackages(importdirectories,category);
						// The integrationpackageid node is appended to the listing itself before
						// it is wrapped in "response".
						xmlPolicypackages.appendNode("integrationpackageid", "2");
						XML xmlResponse=new XML("response");
						xmlResponse.appendXML(xmlPolicypackages);
						gdResponse.appendXML(xmlResponse);						
					} else {
						XML xmlPolicypackages=dacaction.getPolicypackages(importdirectory, null, policypackagecategory, null);
						xmlPolicypackages.appendNode("integrationpackageid", "2");
						XML xmlResponse=new XML("response");
						xmlResponse.appendXML(xmlPolicypackages);
						gdResponse.appendXML(xmlResponse);						
					}				
				} catch (DACSessionException e) {
					e.printStackTrace();
				}				
			}			
		}
	}

	public void update(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) {
		String action=gdRequest.getResourceview();
		
		if (action!=null && action.equalsIgnoreCase("restartgadgets")) {
			Gadget.restartrequired=true;
		}	
		
		if (action!=null && action.equalsIgnoreCase("implementportalintegration")) {
			DACSession dacsession;
			try {
				dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DataHelper.implementPortalIntegration(log,dacsession,"1");
			} catch (DACSessionException e) {
				e.printStackTrace();
			}
		}		
		
		// The update view needs a non-empty resource id; without one, nothing is set on the
		// response at all.
		if (action!=null && action.equalsIgnoreCase("updatepolicypackage")) {
			String resourceid=gdRequest.getResourceid();
			if (resourceid!=null && !resourceid.equalsIgnoreCase("")) {
				Boolean success=false;
				String message="";

				String category=gdRequest.getParameter("category");
				if (category!=null && !category.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...category: "+category);
				}
				
				String name=gdRequest.getParameter("name");
				if (name!=null && !name.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...name: "+name);
				}
				
				String policyids=gdRequest.getParameter("policyids");
				if (policyids!=null && !policyids.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...policyids: "+policyids);
				}

				try {
					// The ids are comma separated, e.g. "7,9" gives ["7","9"], and each one is
					// imported below as a new policy.
					String[] policyidarr=policyids.split(",");
					String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
					if (!isInsideDirectory(importdirectory, category, name)) {
						throw new IllegalArgumentException("category or name outside of policypackage directory");
					}
					DACSession dacsession = new DACSession(ActiveDirectory.dacconnection,"1",Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					
					DACPolicyEngine dacpolicyengine=new DACPolicyEngine(dacsession,"1",null);

					if (!dacpolicyengine.hasStatusError()) {
						DACAction dacaction=new DACAction(dacsession);
						Map<String, Object> mParameters=new HashMap<String, Object>();
						mParameters.put("policyengineid", "1");
						mParameters.put("policypackageid", resourceid);

						// Every policy id is imported into the package named by resourceid, which
						// the parameter map carries as policypackageid.
						if (policyidarr!=null && policyidarr.length>0) {
							for (int i=0;i<policyidarr.length;i++) {
								dacpolicyengine.importNewPolicyFromDirectory(importdirectory,category,name,policyidarr[i],mParameters);
							}
						}
						
						// Order: new policies are imported first, then existing policies are
						// refreshed from the directory, and the package itself is updated last.
						dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name, mParameters);
						dacaction.updatePolicypackage(importdirectory, category, name);						
						message="SUCCESS_POLICYPACKAGE_UPDATE";
						success=true;

					} else {
						message="ERROR_POLICYENGINE_NOTREADY";
						success=false;
					}
					
				} catch (Exception e) {
					// Any failure in the steps above, including the path check, reports this key
					// with success false.
					message="ERROR_POLICYENGINE_NOTREADY";
					e.printStackTrace();
				}

				if (success) {
					gdResponse.setSuccess(message);
				} else {
					gdResponse.setError(message);
				}
				
			}

		}
		
		
	}
	
}
