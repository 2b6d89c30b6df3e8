/*
 * Serves report packages as a gadget resource backed by a report engine session. Create builds a
 * package from a category/name folder under the reportpackages resource directory and imports its
 * reports, get lists stored or installable packages or reads one folder's definition, update
 * imports and refreshes the reports of an existing package, and delete removes a package by id.
 * Folder names come from request parameters, so create, update and the definition view first check
 * them with isInsideDirectory. Results go back either as success/error message keys or as XML
 * wrapped in a response element.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACReportEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.xml.XML;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interface für Reportpackages
 */
public class reportpackage implements GadgetResource {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * Resolves each non-null name in turn onto the absolute, normalized base and accepts only if
	 * the normalized result still lies under the base. For example, category "../etc" under base
	 * /res/reportpackages normalizes to /res/etc and is rejected. With all names null the target
	 * is the base itself, which is accepted. A string the platform cannot parse as a path returns
	 * false rather than throwing.
	 */
	private static boolean isInsideDirectory(String basedirectory, String... names) {
		try {
			Path base = Paths.get(basedirectory).toAbsolutePath().normalize();
			Path target = base;
			for (String n : names) {
				if (n != null) {
					target = target.resolve(n);
				}
			}
			// Path.startsWith compares whole name elements, so a sibling such as
			// /res/reportpackagesX does not count as inside /res/reportpackages.
			return target.normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	/**
	 * Creates the package record first, then imports the folder's reports under the package id
	 * that record returns. The outcome is reported as a single message key.
	 */
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		Boolean success = false;
		String message = "";
		
		// Parameterdaten lesen
		String category = gdRequest.getParameter("category");
		if (category != null && !category.equalsIgnoreCase("")) {
			gdRequest.log.debug("...create()...category: " + category);
		}
		String name = gdRequest.getParameter("name");
		if (name != null && !name.equalsIgnoreCase("")) {
			gdRequest.log.debug("...create()...name: " + name);
		}
		// Plain string concatenation, so resourcepath must already end with a separator for this
		// to form a subdirectory.
		String importdirectory = Provisioning.resourcepath + "reportpackages/";
		
		try	{
			// The check runs before any engine session is opened, so a rejected category or name
			// never reaches the DAC calls.
			if (!isInsideDirectory(importdirectory, category, name)) {
				throw new IllegalArgumentException("category/name outside of " + importdirectory);
			}
			// Uses a system session built from the configured systemsessiontoken (default
			// "system"), not the caller's session. The "1" matches the reportengineid placed in
			// mParameters below.
			DACSession dacsession = new DACSession(Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
			DACReportEngine dacreportengine = new DACReportEngine(dacsession, "1");
			if (!dacreportengine.hasStatusError()) {
				DACAction action = new DACAction(dacsession);

				gdRequest.log.info("...creating new reportpackage with category: " + category + " and name: " +name);
				XML xmlReportpackage = action.createReportpackage (importdirectory, category, name);
				gdRequest.log.info("...created reportpackage: " + xmlReportpackage);
				
				// The id taken from the created package's XML is passed to the report import,
				// which ties the imported reports to this new package.
				String reportpackageid = xmlReportpackage.getValue("reportpackageid");
				gdRequest.log.info("...created reportpackageid: " + reportpackageid);
								
				Map <String, Object> mParameters = new HashMap<String, Object>();
				mParameters.put("reportengineid" , "1");
				mParameters.put("reportpackageid" , reportpackageid);
				
				XML xmlReports = dacreportengine.importReportsFromDirectory (importdirectory, category, name, mParameters);
				gdRequest.log.info("...created Reports: " + xmlReports);

				message = "SUCCESS_REPORTPACKAGE_CREATE";
				success = true;
				
			} else {
				message = "ERROR_REPORTENGINE_NOTREADY";
				success = false;
			}
			
		} catch (Exception e) {
			// Any exception, including the IllegalArgumentException from a rejected path, ends up
			// as this same message key.
			message = "ERROR_REPORTENGINE_NOTREADY";
			e.printStackTrace();
		}
		
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	}
	
	/**
	 * Deletes the package named by the request's resource id through a system session. The boolean
	 * returned by deleteReportpackage decides between the delete success and delete error keys.
	 */
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		Boolean success = false;
		String message = "";
		
		String resourceid = gdRequest.getResourceid();
		
		if (resourceid != null && !resourceid.equalsIgnoreCase("")) {
			
			try	{
				DACSession dacsession = new DACSession(Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
				DACAction action = new DACAction(dacsession);

				gdRequest.log.info("...deleting reportpackage with id: " +resourceid);
				success = action.deleteReportpackage(resourceid);
				
				if (success) {
					gdResponse.setSuccess("SUCCESS_REPORTPACKAGE_DELETE");
				} else {
					gdResponse.setError("ERROR_REPORTPACKAGE_DELETE");
				}
			} catch (Exception e) {
				message = "ERROR_REPORTENGINE_NOTREADY";
				e.printStackTrace();
			}
		} else {
			// Without a resource id, no DAC call is made and only the error branch below runs.
			message = "ERROR_RESOURCEID_MISSING";
		}
		
		if (success) {
			gdResponse.setSuccess(message);
		} else {
			gdResponse.setError(message);
		}
	
	}

	/**
	 * Answers with package data in one of three ways: a folder definition for the "definition"
	 * view, packages filtered by the resource id, or all packages when no id is given. In each
	 * list mode, installable=true switches to scanning the import directories instead.
	 */
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String action = gdRequest.getResourceview();
		
		if (action != null && action.equalsIgnoreCase("definition")) {
			
			String category = gdRequest.getParameter("category");
			String name = gdRequest.getParameter("name");
			String importdirectory = Provisioning.resourcepath + "reportpackages/";
			// A category or name that escapes the import directory leaves the response without any
			// XML.
			if (isInsideDirectory(importdirectory, category, name)) {
				// Unlike the other branches, this uses the DAC session already stored in the
				// caller's gadget session under "dacsession".
				DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
				DACAction dacaction = new DACAction(dacsession);
				XML xml = dacaction.getReportpackageDefinition(importdirectory, category, name);
				gdResponse.appendXML(xml);
			}
			
		} else {
			
			String resourceid = gdRequest.getResourceid();
			
			if (resourceid != null && !resourceid.equalsIgnoreCase("")) {
				
				String languagecode = gdRequest.getParameter("languagecode");
				String installable = gdRequest.getParameter("installable");
				String category = gdRequest.getParameter("category");
				String name = gdRequest.getParameter("name");
				String type = gdRequest.getParameter("type");
				
				try {
					DACSession dacsession = new DACSession(Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					DACAction dacaction = new DACAction(dacsession);
					
					String importdirectory = Provisioning.resourcepath + "reportpackages/";
					
					// The installable listing takes a list of directories, so the single import
					// directory is wrapped in a one-element list.
					if (installable != null && installable.equalsIgnoreCase("true")) {
						List <String> importdirectories = new ArrayList<String>();
						importdirectories.add(importdirectory);
						
						XML xmlReportpackages = dacaction.getInstallableReportpackages(importdirectories, category, name, type);
						
						XML xmlResponse = new XML ("response");
						xmlResponse.appendXML(xmlReportpackages);
						gdResponse.appendXML(xmlResponse);
					} else {
						// Filters the stored packages by the resource id and category. Name and
						// type are not passed here.
						XML xmlReportpackages = dacaction.getReportpackages(importdirectory, resourceid, category, null, null);
						
						XML xmlResponse = new XML ("response");
						xmlResponse.appendXML(xmlReportpackages);
						gdResponse.appendXML(xmlResponse);
					}
				} catch (DACSessionException e) {
					e.printStackTrace();
				}
				
			} else {		
			
				String installable = gdRequest.getParameter("installable");
				String category = gdRequest.getParameter("category");
				String name = gdRequest.getParameter("name");
				String type = gdRequest.getParameter("type");
			
				try {
					DACSession dacsession = new DACSession(Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					DACAction dacaction = new DACAction(dacsession);
					
					String reportpackagecategory = "person";
					
					String importdirectory = Provisioning.resourcepath + "reportpackages/";
					
					if (installable != null && installable.equalsIgnoreCase("true")) {
						List <String> importdirectories = new ArrayList<String>();
						importdirectories.add(importdirectory);
						
						XML xmlReportpackages = dacaction.getInstallableReportpackages(importdirectories, category, name, type);
						
						// Both listings without a resource id carry an extra integrationpackageid
						// node next to the packages.
						xmlReportpackages.appendNode("integrationpackageid", "100");
						XML xmlResponse = new XML ("response");
						xmlResponse.appendXML(xmlReportpackages);
						gdResponse.appendXML(xmlResponse);
					} else {
						XML xmlReportpackages = dacaction.getReportpackages(importdirectory, null, category, null, null);
						
						xmlReportpackages.appendNode("integrationpackageid", "100");
						XML xmlResponse = new XML ("response");
						xmlResponse.appendXML(xmlReportpackages);
						gdResponse.appendXML(xmlResponse);
					}
				} catch (DACSessionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Acts only on two resource views. "restartgadgets" just raises the global
	 * Gadget.restartrequired flag, and "updatereportpackage" refreshes the package given by the
	 * resource id from its category/name folder.
	 */
	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String action = gdRequest.getResourceview();
	
		if (action != null && action.equalsIgnoreCase("restartgadgets")) {
			Gadget.restartrequired = true;
		}
		
		if (action != null && action.equalsIgnoreCase("updatereportpackage")) {
			
			String resourceid = gdRequest.getResourceid();
			
			if (resourceid != null && !resourceid.equalsIgnoreCase("")) {
				
				Boolean success = false;
				String message = "";
				
				// Parameterdaten lesen
				String category = gdRequest.getParameter("category");
				if (category != null && !category.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...category: " + category);
				}
				String name = gdRequest.getParameter("name");
				if (name != null && !name.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...name: " + name);
				}
				String reportids = gdRequest.getParameter("reportids");
				if (reportids != null && !reportids.equalsIgnoreCase("")) {
					gdRequest.log.debug("...update()...reportids: " + reportids);
				}
				
				try
				{
					// Splits reportids on commas. For example, "a,b" yields two ids, while an
					// empty string yields one empty id, which resolves to the category/name folder
					// itself and passes the check below.
					String [] reportidarr = reportids != null ? reportids.split(",") : new String[0];
					
					String importdirectory = Provisioning.resourcepath + "reportpackages/";
					
					if (!isInsideDirectory(importdirectory, category, name)) {
						throw new IllegalArgumentException("category/name outside of " + importdirectory);
					}
					for (int i = 0; i < reportidarr.length; i++) {
						// Each report id is checked as a path under category/name, so no id can
						// lead the engine outside the import directory.
						if (!isInsideDirectory(importdirectory, category, name, reportidarr[i])) {
							throw new IllegalArgumentException("reportid outside of " + importdirectory);
						}
					}
					
					DACSession dacsession = new DACSession(Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
					DACReportEngine dacreportengine = new DACReportEngine(dacsession, "1");
					if (!dacreportengine.hasStatusError()) {
						DACAction dacaction = new DACAction(dacsession);	
						
						Map <String, Object> mParameters = new HashMap<String, Object>();
						mParameters.put("reportengineid" , "1");
						mParameters.put("reportpackageid" , resourceid);
						
						// Ids named in reportids are imported as new reports before the existing
						// reports of the folder are updated, and the package record is updated
						// last.
						if (reportidarr != null && reportidarr.length > 0) {
						
							for (int i = 0; i < reportidarr.length; i++) {
								dacreportengine.importNewReportFromDirectory (importdirectory, category, name, reportidarr[i], mParameters);
								
							}
						}
						
						dacreportengine.updateReportsFromDirectory (importdirectory, category, name, mParameters);
								
						dacaction.updateReportpackage(importdirectory, category, name);
						
						message = "SUCCESS_REPORTPACKAGE_UPDATE";
						success = true;					
					} else {
						message = "ERROR_REPORTENGINE_NOTREADY";
						success = false;
					}
					
				} catch (Exception e) {
					// Any exception, including a rejected path, ends up as this same message key.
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
}
