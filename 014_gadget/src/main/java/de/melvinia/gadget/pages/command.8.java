package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

public class command implements GadgetPage  {





	public void getCollectorLogFileListEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFileListEngine(collectorid);
		gdResponse.appendXML(xml);
	}
	
	
	public void getCollectorLogFileEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		String logfilename = gdRequest.getParameter("logfilename");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		
		try {
		    String logpath = Accounts.resourcepath;

            Datafile datafile = daccollectorengine.getCollectorLogFileEngine(collectorid, logfilename, logpath);
            
            gdResponse.setFile( "\"" + datafile.getName() + "\"", datafile.getBytes());
            gdRequest.log.debug("...gdResponse FileName: " + datafile.getName() + " file : " + datafile);
            gdResponse.setType("ATTACHMENT");
            gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
		} catch (Exception e) {
		    e.printStackTrace();
		    gdRequest.log.debug("ERROR : " + e);
        }

		return;
	}



	public void getCollectorLogFilePartEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
	    String size = gdRequest.getParameter("size");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFilePartEngine(collectorid, size);
		gdResponse.appendXML(xml);
	}




	public void getCollectorLogFileListConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFileListConnector(collectorid);
		gdResponse.appendXML(xml);
	}
	
	
	public void getCollectorLogFileConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		String logfilename = gdRequest.getParameter("logfilename");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		
		try {
		    String logpath = Accounts.resourcepath;

            Datafile datafile = daccollectorengine.getCollectorLogFileConnector(collectorid, logfilename, logpath);
            
            gdResponse.setFile( "\"" + datafile.getName() + "\"", datafile.getBytes());
            gdRequest.log.debug("...gdResponse FileName: " + datafile.getName() + " file : " + datafile);
            gdResponse.setType("ATTACHMENT");
            gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
		} catch (Exception e) {
		    e.printStackTrace();
		    gdRequest.log.debug("ERROR : " + e);
        }

		return;
	}



	public void getCollectorLogFilePartConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
	    String size = gdRequest.getParameter("size");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFilePartConnector(collectorid, size);
		gdResponse.appendXML(xml);
	}



	public void deleteSystemData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
        String deleteHistory = gdRequest.getParameter("deleteHistory");
		
		gdRequest.log.info("...deleting system with id: " + systemid);
        gdRequest.log.info("...deleteHistory: " + deleteHistory);

		Boolean success = action.deleteSystemData(systemid, deleteHistory);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
		} else {
			gdResponse.setError("ERROR_SYSTEMDATA_DELETE");
		}
	}
	
	
	
	public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		gdRequest.log.info("...collection system with id: " + systemid);

		Boolean success = action.collectSystem(systemid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEM_COLLECT");
		} else {
			gdResponse.setError("ERROR_SYSTEM_COLLECT");
		}
	}
	
	

	public void deleteSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		//defaults: if nothing is set, we will not be provided the action initiator
	    String actioninitiatoruniqueid	= "";
	    String actioninitiatorname 	    = "";
	    String actioninitiatoruniqueidpropertyname = "";
	    String actioninitiatorobjecttype = "";
        
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid      = dacsession.personglobaluniqueid();
            actioninitiatorname          = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype    = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid      = dacsession.userglobaluniqueid();
            actioninitiatorname          = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype    = "Account";
        }  else {
           
            actioninitiatorname          = "";
        }
        
        //some post processing
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }
        
        gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		
		String systemid = gdRequest.getParameter("systemid");
		String deleteHistory = gdRequest.getParameter("deleteHistory");
		
		gdRequest.log.info("...deleting system with id: " + systemid);

		Boolean success = action.deleteSystem(systemid,deleteHistory,actioninitiatoruniqueid,actioninitiatorname,actioninitiatoruniqueidpropertyname,actioninitiatorobjecttype);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
		} else {
			gdResponse.setError("ERROR_SYSTEM_DELETE");
		}
	}



	public void modifySystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid    = gdRequest.getParameter("systemid");
		String name        = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		
		gdRequest.log.info("...modifying system with id: " + systemid);

		try {
		    XML xml = action.getSystem(null, null, name);
		    
		    if (xml != null && xml.hasNodes()) { // we found an existing system
                if (!systemid.equalsIgnoreCase(xml.getFirstChild().getValue("systemid"))) { // it is a different system with the same name
                    throw new Exception("ERROR_SYSTEMNAME_EXISTS");
                }
            }
		    
    		Boolean success = action.modifySystem(systemid, name, description);
    		
    		if (success) {
    			gdResponse.setSuccess("SUCCESS_SYSTEM_MODIFY");
    		} else {
    			throw new Exception("ERROR_SYSTEM_MODIFY");
    		}
		} catch (Exception e) {
		    gdResponse.setError(e.getLocalizedMessage());
		}
	}

	

	
	public void getCollectorEngineFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String url = gdRequest.getParameter("url");
		String path = gdRequest.getParameter("path");
		String showfiles = gdRequest.getParameter("showfiles");
		if (showfiles != null && !showfiles.equalsIgnoreCase("") && !showfiles.equalsIgnoreCase("false")) {
			showfiles = "true";
		} else {
			showfiles = "false";
		}
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, url, null);
		gdResponse.appendXML(daccollectorengine.getFolderInformation(path ,Boolean.valueOf(showfiles)));
		return;
	}
	
	
	public void getCSVFile(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String file = gdRequest.getParameter("csvfile");
		
		file = file.replace("\\","\\\\");
		gdResponse.appendNode("csvfile", file);
	}


	public void runCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.startCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_RUN");
		}
		return;
	}
	

	public void activateCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_ACTIVATE");
		}
		return;
	}


	public void deactivateCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_DEACTIVATE");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_DEACTIVATE");
		}
		return;
	}
	

	public void activateNodecollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateNodecollection(nodecollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_NODECOLLECTION_ACTIVATE");
		}
		return;
	}
	
	public void deactivateNodecollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateNodecollection(nodecollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_DEACTIVATE");
		} else {
			gdResponse.setError("ERROR_NODECOLLECTION_DEACTIVATE");
		}
		return;
	}
	

	public void activateRelationcollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateRelationcollection(relationcollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_RELATIONCOLLECTION_ACTIVATE");
		}
		return;
	}
	
	
	public void deactivateRelationcollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateRelationcollection(relationcollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_RELATIONCOLLECTION_ACTIVATE");
		}
		return;
	}


	public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		XML xml = action.getSystem(systemid, null, null);
		
		//add the collector statistics of this system
		xml.appendXML(action.getSystemCollectorStatistics(systemid));
		
		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
	    Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		
		if (lFirstcollectorid != null && lFirstcollectorid > 0) {
		    String firstcollectorid = String.valueOf(lFirstcollectorid);
			
	    	//getCollector
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
	    	xml.appendXML(daccollectorengine.getCollector(firstcollectorid, null, null, systemid));
		}
		
		gdResponse.appendXML(xml);
	}
	
	

	public void runCollectorSingle(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.startCollectorSingle(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_RUN");
		}
		return;
	}

	
	
	public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    			
	    String category = gdRequest.getParameter("category");
    			
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
    			
        //create a DACPolicyEngine
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
        if (!dacpolicyengine.hasStatusError()) {
            XML xml = action.getPolicypackage(null, category, null, null);
            
            //mark installed packages whose definition has a different version
            xml.getElementStream().forEach(p -> {
                XML test = new XML(p);
                String name = test.findNode("name").getText();
                String cat = test.findNode("category").getText();
                String version = test.findNode("version").getText();
                String importdirectory = Accounts.resourcepath + "policypackages/";
                
                XML definitionxml = action.getPolicypackageDefinition(importdirectory, cat, name);
                String newversion = definitionxml.getValue("version");
                if (!newversion.equalsIgnoreCase(version)) {
                    XML updatexml = new XML("update");
                    updatexml.appendXML(definitionxml);
                    
                    test.appendXML(updatexml);
                }
                
            });
            
                        
            gdResponse.appendXML(xml);
        } else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }


	
	public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
        String category = gdRequest.getParameter("category");
                   
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
            
        //create a DACPolicyEngine
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
        if (!dacpolicyengine.hasStatusError()) {
			List<String> importdirectories = new ArrayList<String>();
                    
            DACAction action = new DACAction(dacsession);
			importdirectories.add(Accounts.resourcepath + "policypackages/");
                    
            XML xml = action.getInstallablePolicypackages(importdirectories, category, null, null);

            gdResponse.appendXML(xml);
        } else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }
            


	public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
			
		//path below the resource directory
		String importdirectory = Accounts.resourcepath + "policypackages/";
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
			
		XML xml = action.getPolicypackageDefinition(importdirectory, category, name);
		
		gdResponse.appendXML(xml);
	}
		


	public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String policypackageid = gdRequest.getParameter("policypackageid");
		
		gdRequest.log.info("...deleting policypackage with id: " + policypackageid);

		Boolean success = action.deletePolicypackage(policypackageid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
		} else {
			gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
		}
	}
	



}
