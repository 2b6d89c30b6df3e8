package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Governance;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACReportEngine;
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

public class reportpackage implements GadgetResource {

	/********************************************************
	 * Class Variables
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	/********************************************************
	 * Interface Methods
	 */
	
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		/**
		 * This function creates a new reportpackage
		 */
		
		Boolean success = false;
		String message = "";

		// get and check parameters category
		String category = gdRequest.getParameter("category");
		if (category == null || category.equalsIgnoreCase("")) {
		} else {
			gdRequest.log.debug("...create()...category: " + category);	
		}

		// get and check parameters name
		String name = gdRequest.getParameter("name");
		if (name == null || name.equalsIgnoreCase("")) {
		} else {
			gdRequest.log.debug("...create()...name: " + name);	
		}

		// get importdirectory
		String importdirectory = Governance.resourcepath + "reportpackages/";
		
		// The directory check runs before any DAC session is opened, so a rejected category or
		// name never reaches the report engine.
		try {
			// category and name must resolve to a folder below the import directory
			if (!isWithinDirectory(importdirectory, category, name)) {
				// Thrown inside the try so the catch below turns it into the same
				// ERROR_REPORTENGINE_NOTREADY response as any other failure.
				throw new IllegalArgumentException("category and name must resolve below the import directory");
			}
			
			// create a dac session object
			// ID 1 is by default the dacadmin
			DACSession dacsession = new DACSession(Governance.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
			
			// create and initiate the report engine object referenced by guid 1
			// the local default engine id is 1
			DACReportEngine dacreportengine = new DACReportEngine(dacsession, "1", null);
			
			// check the engine object for error status
			if (!dacreportengine.hasStatusError()) {
				// create a dac action object
				DACAction action = new DACAction(dacsession);
				
				// create the new reportpackage first
				gdRequest.log.info("...creating new reportpackage with category: " + category + " and name: " + name);
				// The package must exist first because its reportpackageid is passed on to the
				// report import below.
				XML xmlReportpackage = action.createReportpackage(importdirectory, category, name);
				gdRequest.log.info("...created reportpackage: " + xmlReportpackage);
				
				// read the parameters from the new reportpackage
				String reportpackageid = xmlReportpackage.getValue("reportpackageid");
				gdRequest.log.info("...created reportpackageid: " + reportpackageid);
				
				// create a parameters map to pass onto the import method
				Map<String, Object> mParameters = new HashMap<String, Object>();
				// the default reportengine id is 1
				mParameters.put("reportengineid", "1");
				// If the created package XML has no reportpackageid, this key is stored with
				// whatever getValue returned and the import still runs.
				mParameters.put("reportpackageid", reportpackageid);
				
				// import the reports into the new reportpackage
				XML xmlReports = dacreportengine.importReportsFromDirectory(importdirectory, category, name, mParameters);
				gdRequest.log.info("...created Reports: " + xmlReports);
				
				message = "SUCCESS_REPORTPACKAGE_CREATE";
				success = true;
				
			} else {
				// the report engine is not ready
				message = "ERROR_REPORTENGINE_NOTREADY";
				success = false;
			}
		} catch (Exception e) {
			// Every exception, including a rejected path, is reported to the client under this one
			// message; the cause only goes to the stack trace.
			message = "ERROR_REPORTENGINE_NOTREADY";
			e.printStackTrace();
		}
			
		// Exactly one of setSuccess or setError is called, chosen by the success flag set above.
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		/**
		 * This method deletes the given reportpackage by resourceid
		 */
		Boolean success = false;
		String message = "";

		// get and check the resourceid
		String resourceid = gdRequest.getResourceid();
		if (resourceid == null || resourceid.equalsIgnoreCase("")) {
			message = "ERROR_RESOURCEID_MISSING";
		} else {
			try {
				// create a dac session object
				// ID 1 is by default the dacadmin
				DACSession dacsession = new DACSession(Governance.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				
				// create a dac action object
				DACAction action = new DACAction(dacsession);
				
				gdRequest.log.info("...deleting reportpackage with id: " + resourceid);
				// delete the reportpackage
				success = action.deleteReportpackage(resourceid);
				
				// evaluate the possible results of the methods above
				if (success) {
					message = "SUCCESS_REPORTPACKAGE_DELETE";
				} else {
					message = "ERROR_REPORTPACKAGE_DELETE";
				}
			} catch (Exception e) {
				// On an exception success stays false, so only the setError below is sent for this
				// request.
				message = "ERROR_REPORTENGINE_NOTREADY";
				e.printStackTrace();				
			}
		}
		
		// Exactly one of setSuccess or setError is called, chosen by the success flag set above.
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		/**
		 * This method returns reportpackage objects
		 */

		// check which view is requested
		String action = gdRequest.getResourceview();
		// The view name is matched case-insensitively; any other view, or none, falls through to
		// the search branches below.
		if (action != null && action.equalsIgnoreCase("definition")) {
			
			// get parameters for category and name to detect definition directory in framework
			String category = gdRequest.getParameter("category");
			String name = gdRequest.getParameter("name");
			
			// get importdirectory from resourcepath
			String importdirectory = Governance.resourcepath + "reportpackages/";

			// category and name must resolve to a folder below the import directory
			if (!isWithinDirectory(importdirectory, category, name)) {
				gdRequest.log.warn("...get()...category and name do not resolve below the import directory");
				// Returns without writing anything to the response, so the client gets an empty
				// reply rather than an error.
				return;
			}

			// get DAC session
			DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
			DACAction dacaction = new DACAction(dacsession);
			
			// get reportpackage information from package definition xml
			XML xml = dacaction.getReportpackageDefinition(importdirectory, category, name);
			gdResponse.appendXML(xml);

		} else {
		
			// get the resource id
			String resourceid = gdRequest.getResourceid();
			// A blank resourceid counts as absent and is handled by the list branch below.
			if (resourceid != null && !resourceid.equalsIgnoreCase("")) {
				
				/*
				 *  A resourceid was supplied
				 */
								
				// read possible parameter languagecode
				gdRequest.getParameter("languagecode");

				// get and check parameters for reportpackage search
				String installable = gdRequest.getParameter("installable");
				String category = gdRequest.getParameter("category");
				String name = gdRequest.getParameter("name");
				String type = gdRequest.getParameter("type");
				
				try {
					// create a dac session object
					// ID 1 is by default the dacadmin
					DACSession dacsession = new DACSession(Governance.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					
					// create a dac action object
					DACAction dacaction = new DACAction(dacsession);
					
					// get report package import directory from configuration
					String importdirectory = Governance.resourcepath + "reportpackages/";
					
					// check if we search for installable reportpackages
					if (installable != null && installable.equalsIgnoreCase("true")) {
												
						// create a list of directories (for the moment one directory by global configuration)
						List<String> importdirectories = new ArrayList<String>();
						importdirectories.add(importdirectory);
						
						// use the dac action object
						XML xmlReportpackages = dacaction.getInstallableReportpackages(importdirectories, category, name, type);
						
						// create a "response" root node
						XML xmlResponse = new XML("response");
						xmlResponse.appendXML(xmlReportpackages);
						
						// add the information to the response
						gdResponse.appendXML(xmlResponse);					
						
					} else {
						// do a normal search through the database
						XML xmlReportpackages = dacaction.getReportpackages(importdirectory, resourceid, category, null, null);
						
						// create a "response" root node
						XML xmlResponse = new XML("response");
						xmlResponse.appendXML(xmlReportpackages);
						
						// add the information to the response
						gdResponse.appendXML(xmlResponse);						
					}
					
				} catch (DACSessionException e) {
					e.printStackTrace();
				}
				
				
			} else {
				
				/*
				 *  No resourceid was supplied - return a list of reportpackage objects
				 */
											
				// get the installable parameter
				String installable = gdRequest.getParameter("installable");
				String category = gdRequest.getParameter("category");
				String name = gdRequest.getParameter("name");
				String type = gdRequest.getParameter("type");				
				try {
					// create a dac session object
					// ID 1 is by default the dacadmin
					DACSession dacsession = new DACSession(Governance.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					
					// create a dac action object
					DACAction dacaction = new DACAction(dacsession);
					
					String reportpackagecategory = "person";
					
					// get report package import directory from configuration
					String importdirectory = Governance.resourcepath + "reportpackages/";
					
					// check if we search for installable reportpackages
					if (installable != null && installable.equalsIgnoreCase("true")) {
						
						// create a list of directories (for the moment one directory by global configuration)
						List<String> importdirectories = new ArrayList<String>();
						importdirectories.add(importdirectory);
						
						// use the dac action object
						XML xmlReportpackages = dacaction.getInstallableReportpackages(importdirectories, category, name, type);

						// add the current integrationpackageid
						xmlReportpackages.appendNode("integrationpackageid", "102");
						
						// create a "response" root node
						XML xmlResponse = new XML("response");
						xmlResponse.appendXML(xmlReportpackages);
						
						// add the information to the response
						gdResponse.appendXML(xmlResponse);					
						
					} else {

						// do a normal search through the database
						XML xmlReportpackages = dacaction.getReportpackages(importdirectory, null, category, null, null);

						// add the current integrationpackageid
						xmlReportpackages.appendNode("integrationpackageid", "102");
						
						// create a "response" root node
						XML xmlResponse = new XML("response");
						xmlResponse.appendXML(xmlReportpackages);
						
						// add the information to the response
						gdResponse.appendXML(xmlResponse);						
					}
					
				} catch (DACSessionException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		/*
		 * This method updates the reportpackages and reports into the db based on xml reportpackage and report files
		 */

		// now check and execute the valid actions
		String action = gdRequest.getResourceview();
		// This view only sets a flag; it neither writes a response nor stops the check for
		// updatereportpackage below.
		if (action != null && action.equalsIgnoreCase("restartgadgets")) {								
			// trigger the restart of the gadget modules
			Gadget.restartrequired = true;
		}

		// now check and execute the valid actions
		if (action != null && action.equalsIgnoreCase("updatereportpackage")) {		
		
			// now get and check the reportpackage id
			String resourceid = gdRequest.getResourceid();
			// A missing resourceid ends the update without writing any response.
			if (resourceid == null || resourceid.equalsIgnoreCase("")) {
			} else {
				Boolean success = false;
				String message = "";

				// get and check parameter category				
				String category = gdRequest.getParameter("category");
				if (category == null || category.equalsIgnoreCase("")) {
				} else {
					gdRequest.log.debug("...update()...category: " + category);	
				}

				// get and check parameter name			
				String name = gdRequest.getParameter("name");
				if (name == null || name.equalsIgnoreCase("")) {
				} else {
					gdRequest.log.debug("...update()...name: " + name);	
				}
				
				// get and check parameters reportids
				String reportids = gdRequest.getParameter("reportids");
				if (reportids == null || reportids.equalsIgnoreCase("")) {
				} else {
					gdRequest.log.debug("...update()...reportids: " + reportids);	
				}
				
				try {
					// split the numbers first (reportids are optional)
					String[] reportidarr = (reportids == null || reportids.equalsIgnoreCase("")) ? new String[0] : reportids.split(",");
					
					// get report package import directory from configuration
					String importdirectory = Governance.resourcepath + "reportpackages/";
					
					// category and name must resolve to a folder below the import directory
					if (!isWithinDirectory(importdirectory, category, name)) {
						throw new IllegalArgumentException("category and name must resolve below the import directory");
					}
					
					// create a dac session object
					// ID 1 is by default the dacadmin
					DACSession dacsession = new DACSession(Governance.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					
					// create and initiate the report engine object referenced by guid 1
					// the local default engine id is 1
					DACReportEngine dacreportengine = new DACReportEngine(dacsession, "1", null);

					// check the engine object for error status
					if (!dacreportengine.hasStatusError()) {
						// create a dac action object
						DACAction dacaction = new DACAction(dacsession);

						// create a parameters map to pass onto the import method
						Map<String, Object> mParameters = new HashMap<String, Object>();
						// the default reportengine id is 1
						mParameters.put("reportengineid", "1");
						// The package id comes from the resource id here, whereas create takes it
						// from the newly created package.
						mParameters.put("reportpackageid", resourceid);
						
						// import the new reports into the reportengine (if requested)
						if (reportidarr != null && reportidarr.length > 0) {
							// New reports are imported before updateReportsFromDirectory, so the
							// update pass also covers the reports just added.
							for (int i=0; i<reportidarr.length; i++) {
								// import the new report
								dacreportengine.importNewReportFromDirectory(importdirectory, category, name, reportidarr[i], mParameters);
							}
						}
						
						// update the reports of the reportpackage
						dacreportengine.updateReportsFromDirectory(importdirectory, category, name, mParameters);

						// update the reportpackage based on the xml definition file
						dacaction.updateReportpackage(importdirectory, category, name);
					
						message = "SUCCESS_REPORTPACKAGE_UPDATE";
						success = true;
					} else {
						// the report engine is not ready
						message = "ERROR_REPORTENGINE_NOTREADY";
						success = false;						
					}
				} catch (Exception e) {
					message = "ERROR_REPORTENGINE_NOTREADY";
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

	/********************************************************
	 * Private Methods
	 */
	private static boolean isWithinDirectory(String directory, String category, String name) {
		try {
			// Both sides are compared in canonical form, so ".." segments and symbolic links are
			// resolved before the prefix test; a category like "../x" lands outside the base and
			// fails.
			File base = new File(directory).getCanonicalFile();
			File target = base;
			// A null category or name is skipped rather than rejected, so with both null the
			// target is the base folder itself and the check passes.
			if (category != null) {
				target = new File(target, category);
			}
			if (name != null) {
				target = new File(target, name);
			}
			// Path.startsWith compares whole name elements, not characters, so a sibling folder
			// whose name merely begins with the base name does not count as inside.
			return target.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

}
