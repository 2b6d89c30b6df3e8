package de.melvinia.gadget;

import de.melvinia.plugin.camunda.CamundaAction;
import de.melvinia.plugin.camunda.CamundaException;
import de.melvinia.plugin.camunda.CamundaResponse;
import de.melvinia.plugin.camunda.CamundaSession;
import de.melvinia.plugin.camunda.CamundaSystem;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class ProcessImportTask extends TimerTask {
	
	private String systemid;
	
	private enum ImportType {
		UPDATE,
		CREATE,
		DEVELOPMENT;
        @Override
        public String toString() {
            return name();
        }
	}
	
	public ProcessImportTask(String systemid) {
		super();
		this.systemid   = systemid;
	}
	
	/**
	 * Returns the current daccord version
	 */
	private String getCurrentDaccordVersion() {
		
		return "223";
	}
	
	private Boolean isDeveloperModeActive() {
		
		// Read from Configuration file if development processes should be imported
		Boolean developermode = false;
		try {
			// A missing parameter throws, which counts as off, and only the exact lowercase value
			// "true" turns the mode on.
			developermode = "true".equals(WorkflowEngine.gdConfig.getParameter("developermode","engine"));
		} catch (Exception e) {
			Gadget.log.debug("startUp()...no 'developermode' configuration found for engine");
			developermode = false;
		}
		return developermode;
	}

	@Override
	public void run() {
		Gadget.log.info("ProcessImportTask...[running].");
				
		//-----------------------------------------------------------------------------------------
		// STEP 2 ---> Ensure Camunda is connected
		try {
			
			// Connect to camunda
			DACSession dacsession         = new DACSession(WorkflowEngine.dacconnection,this.systemid,Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
			String processpath            = WorkflowEngine.resourcepath + "processes/";
			
			//----------------------------------------------------------------------------------
			// Instantiate camunda system
			String camundaurl = WorkflowEngine.dacengine.camundaurl();
			Gadget.log.debug("startUp()...connecting to camunda system on url: "+camundaurl);
			
			//Attempt to authenticate on camunda system
			String decryptedadminpw  = Encryption.decrypt(dacsession.dacsystem().adminuserpassword(), WorkflowEngine.gdConfig.getParameter("decryptionhash"));
			CamundaSystem camundasystem   = new CamundaSystem(camundaurl); 
			CamundaSession thiscamundasession = new CamundaSession(camundasystem, dacsession.dacsystem().adminusername(), decryptedadminpw);
			
			// Import all processes in the processes directory
			if (thiscamundasession.isAuthenticated()) {
				
				//--------------------------------------------------------------------------------------------------------
				//---> Camunda is working
				Gadget.log.info("startUp()...successfully connected to camunda.");
				
				//-----------------------------------------------------------------------------------------------------------
				// STEP 3 ---> Import all process definitions
				Gadget.log.info("startUp()...Trying to import processdefinitions of type "+ImportType.UPDATE + ".");
				
				// The first import uses CREATE files and the fixed version "222", so only files
				// named CREATE_..._v222.bpmn are deployed here.
				XML xmlstatus = ProcessImportTask.importProcessDefinitionsFromDirectory(ImportType.CREATE,processpath,thiscamundasession,"222");
				Gadget.log.info("startUp()...import status: " + xmlstatus.toFormatedString());
				
				Boolean developermode = this.isDeveloperModeActive();
				Gadget.log.info("startUp()...developermode is set to:" + developermode);
				
				if (developermode) {
					Gadget.log.info("startUp()...Trying to import processdefinitions of type "+ImportType.DEVELOPMENT + ".");
					// DEVELOPMENT files are imported after CREATE files and only when developer
					// mode is on.
					xmlstatus = ProcessImportTask.importProcessDefinitionsFromDirectory(ImportType.DEVELOPMENT,processpath,thiscamundasession,"222");
					Gadget.log.info("startUp()...import status: " + xmlstatus.toFormatedString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Import all processdefinitions from the given directory which match the given process-import-type and version.
	 * For every imported .bpmn file, a .neo4j file with the same base name is executed as well, if present.
	 */
	public static XML importProcessDefinitionsFromDirectory(final ImportType importtype, String importdirectory, final CamundaSession camundasession,final String daccordversion) {
		
		XML xmlImportstatus = new XML("importstatus");
		
		File fImportdirectory = new File(importdirectory);
		
		if (fImportdirectory != null) {
			if (fImportdirectory.exists() && fImportdirectory.isDirectory()) {
				
				// Filefilter to read files from given directory that start with the import type and end with the version
				FileFilter fileFilter = new FileFilter() {
				      public boolean accept(File file) {
				    	  String filename = file.getName();
					      // The prefix test is case-sensitive, but the suffix test lowercases the
					      // name, so "X_V222.BPMN" still matches "_v222.bpmn".
					      return file.isFile() && filename.startsWith(importtype + "_") && filename.toLowerCase().endsWith("_v"+daccordversion+".bpmn");
				      }
				    };
				    
				// The order of files follows listFiles and is not sorted.
				for (final File processFile : fImportdirectory.listFiles(fileFilter)) {
					
					String processbpmnname = processFile.getName();
					// Import Camunda process
					Boolean success = ProcessImportTask.importProcessDefinition(camundasession, processFile);
					
					// Status of import
					XML xmlStatus = new XML(processbpmnname);
					xmlStatus.setText(success.toString());
					xmlImportstatus.appendXML(xmlStatus);
					
					// Determine name of corresponding neo4j file
					String processneo4jname = processbpmnname.substring(0,processbpmnname.length() - ".bpmn".length())+".neo4j";
					
					// Import Neo4J file
					File fImportfile = new File(importdirectory + processneo4jname);
					// A missing .neo4j file or a graph error is reported as false, the same as a
					// failed run.
					success = false;
					if (fImportfile.exists() && fImportfile.isFile()) {
						//Execute all commands of this .neo4j file
						// Provide the parameter in here
				    	Map<String, Object> mParameters = new HashMap<String, Object>();
				    	// The .neo4j commands can refer to this engine by the "workflowengineid"
				    	// parameter.
				    	mParameters.put("workflowengineid", WorkflowEngine.engineid);
				    	try {
							// The graph commands run even when the deployment failed, so the two
							// results are independent.
							success = WorkflowEngine.dacconnection.dacsystemdb().db().execute(fImportfile, mParameters);
						} catch (GraphException e) {
							e.printStackTrace();
						}
					}
					// Add neo4j status
					xmlStatus = new XML(processneo4jname);
					xmlStatus.setText(success.toString());
					xmlImportstatus.appendXML(xmlStatus);
				}
			}	
	    }
		// A missing or non-directory path yields an empty "importstatus" element rather than an
		// error.
		return xmlImportstatus;
	}
	
	/**
	 * Deploys the given process file on the Camunda system of the given session.
	 */
	private static Boolean importProcessDefinition(CamundaSession camundasession, File fProcess) {
    	Boolean success = false;
		try {
			CamundaAction action    = new CamundaAction(camundasession);
			CamundaResponse response = action.deployProcess(fProcess);
			// A response without success gives false, just as a thrown CamundaException does.
			if (response.wasSuccess()) {
				success = true;
			}
		} catch (CamundaException e1) {
			e1.printStackTrace();
			return false;
		}
		return success;
	}
}
