package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Governance;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACReport;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;
import java.util.HashMap;
import java.util.Map;

public class command implements GadgetPage {

	public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");

		DACPolicy thispolicy = null;
		try {
			thispolicy = new DACPolicy(dacsession, policyid, language);			
			XML xmlPrintData = thispolicy.getPrintDataXML();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());		
			xmlData.appendXML(xmlPrintData);

			ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
			ExportDocument exportDocument = null;

			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "policy_"+policyid+"_print.xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslPrint = thispolicy.getPrintXSL();
				gdRequest.log.debug("...xslPrint: "+xslPrint);
				exportDocument = new ExportDocument(language, documenttype, xslPrint);
				gdResponse.setStylestring(xslPrint);
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			gdResponse.setFile("policy_"+thispolicy.getName()+".pdf", data);
			
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}	
	}

	public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		String targetobjectid = dacsession.personglobaluniqueid();

		DACPolicy thispolicy = null;
		try {
			thispolicy = new DACPolicy(targetobjectid, dacsession, policyid, language);			
			thispolicy.run();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());
			
			ExportDocument.DocumentType documenttype = null;
			if (exporttype.equalsIgnoreCase("pdf"))
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);
				
			}
			else
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);		
			}			

			ExportDocument exportDocument = null;
			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "policy_"+policyid+"_export_"+exporttype+".xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslExport="";
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thispolicy.getExportpdfXSL();
				}
				else
				{
					xslExport = thispolicy.getExportcsvXSL();
				}				
				exportDocument = new ExportDocument(language, documenttype, xslExport);
				
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			String filename = "policy_"+thispolicy.getName()+"."+exporttype;
			filename = filename.replace(" ", "_");
			gdRequest.log.debug("getPolicyPrintData()...filename: "+filename);
			gdResponse.setFile(filename, data);
		
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}		
	}
	

	public void getReportsSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();
		gdRequest.log.info("...[running]");
		gdRequest.log.info("reportpackagecategory: "+reportpackagecategory);
		gdRequest.log.info("reportcategory: "+reportcategory);
		gdRequest.log.info("targetobjectid: "+targetobjectid);

		XML xmlReportsSummary = dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);	
		gdResponse.appendXML(xmlReportsSummary);
	}

	public void getReportsOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();

		gdRequest.log.info("reportpackagecategory: "+reportpackagecategory);
		gdRequest.log.info("reportcategory: "+reportcategory);
		gdRequest.log.info("targetobjectid: "+targetobjectid);

		XML xmlReportsOverview = dacaction.getReportsOverview(targetobjectid, reportpackagecategory, reportcategory, language);	
		gdResponse.appendXML(xmlReportsOverview);
	}
	
	public void getReportsExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportid = gdRequest.getParameter("reportid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		
		String name = gdRequest.getParameter("name");
		if ((name != null) && (name.toLowerCase() != null))
			name = name.toLowerCase();
		String description = gdRequest.getParameter("description");	
		if ((description != null) && (description.toLowerCase() != null))
			description = description.toLowerCase();
		String status = gdRequest.getParameter("status");
		String type = gdRequest.getParameter("type");
		String responsible = gdRequest.getParameter("responsible");
		String start= gdRequest.getParameter("start");
		String runtime = gdRequest.getParameter("runtime");
		String validto = gdRequest.getParameter("validto");
		String certifications = gdRequest.getParameter("certifications");
		
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.addParameter("name", name, "filter");
		queryParameters.addParameter("description", description, "filter");
		queryParameters.addParameter("status", status, "filter");
		queryParameters.addParameter("type", type, "filter");
		queryParameters.addParameter("responsible", responsible, "filter");
		queryParameters.addParameter("start", start, "filter");
		queryParameters.addParameter("runtime", runtime, "filter");
		queryParameters.addParameter("validto", validto, "filter");
		queryParameters.addParameter("certifications", certifications, "filter");
		

		DACReport thisreport = null;
		try {
			thisreport = new DACReport(dacsession, reportid, language);			
			thisreport.run();
			
			XML xmlData = new XML("data");
			
			ExportDocument.DocumentType documenttype = null;
			if (exporttype.equalsIgnoreCase("pdf"))
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
				xmlData.appendXML(xmlExportData);
				
			}
			else
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
				xmlData.appendXML(xmlExportData);
			}			
			
			ExportDocument exportDocument = null;
			if ( (qualitylevel==null) || (qualitylevel.equalsIgnoreCase("development")) )
			{
				String stylefile = "report_"+reportid+"_export_"+exporttype+".xsl";
				exportDocument = new ExportDocument(language, stylefile, documenttype);
			}
			else
			{
				String xslExport="";
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thisreport.getExportpdfXSL();
				}
				else
				{
					xslExport = thisreport.getExportcsvXSL();
				}
							
				exportDocument = new ExportDocument(language, documenttype, xslExport);
				
			}

			byte[] data = Governance.exportengine.render(exportDocument, xmlData);

			gdResponse.setType("ATTACHMENT");
			String filename = "report_"+thisreport.getName()+"."+exporttype;
			filename = filename.replace(" ", "_");
			gdRequest.log.debug("getReportsExportData()...filename: "+filename);
			gdResponse.setFile(filename, data);

		
		} catch (DACSessionException e) {
			e.printStackTrace();
		} catch (ExportException e) {
			e.printStackTrace();
		}	
	}


	public void getReportsPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		gdRequest.log.info("...[running]");
		String language = gdSession.getLanguage();
		String reportid = gdRequest.getParameter("reportid");
		gdRequest.getParameter("mode");
		String name = gdRequest.getParameter("name");
		if ((name != null) && (name.toLowerCase() != null))
			name = name.toLowerCase();
		String description = gdRequest.getParameter("description");	
		if ((description != null) && (description.toLowerCase() != null))
			description = description.toLowerCase();
		String status = gdRequest.getParameter("status");
		String type = gdRequest.getParameter("type");
		String responsible = gdRequest.getParameter("responsible");
		String start= gdRequest.getParameter("start");
		String runtime = gdRequest.getParameter("runtime");
		String validto = gdRequest.getParameter("validto");
		String certifications = gdRequest.getParameter("certifications");
		
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.addParameter("name", name, "filter");
		queryParameters.addParameter("description", description, "filter");
		queryParameters.addParameter("status", status, "filter");
		queryParameters.addParameter("type", type, "filter");
		queryParameters.addParameter("responsible", responsible, "filter");
		queryParameters.addParameter("start", start, "filter");
		queryParameters.addParameter("runtime", runtime, "filter");
		queryParameters.addParameter("validto", validto, "filter");
		queryParameters.addParameter("certifications", certifications, "filter");

		
		DACReport thisreport = null;
		try {
			thisreport = new DACReport(dacsession, reportid, language);			
			thisreport.run();
			
			XML xmlData = new XML("data");			
			XML xmlPrintData = thisreport.getExportpdfDataXML(queryParameters);
			gdRequest.log.debug("...xmlPrintData: "+xmlPrintData);
			xmlData.appendXML(xmlPrintData);
					
			String xslPrint = thisreport.getPrintXSL();
			gdRequest.log.debug("...xslPrint: "+xslPrint);
			
			gdResponse.appendXML(xmlData);
			gdResponse.setStylestring(xslPrint);
		
		} catch (DACSessionException e) {
			e.printStackTrace();
		}	
	}
	
	
	
	
	
	public void getPersonSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);		
		
		gdRequest.log.info("...[running]");

		XML xmlPersonSummaryForDashboard = dacaction.getDACPersonDataHelper().getPersonSummaryForDashboard();
		gdResponse.appendXML(xmlPersonSummaryForDashboard);
	}

	public void checkComponents(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		XML xmlComponents = DataHelper.getComponents(dacsession, gdSession.getLanguage());
		gdResponse.appendXML((xmlComponents));
		
		defaultmethod(gdRequest, gdSession, gdResponse);
	}
	
	public void getCSVConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		defaultmethod(gdRequest, gdSession, gdResponse);
		gdResponse.appendNode("loglevel", "INFO");
		String platform = gdRequest.getParameter("platform");
		if (platform!=null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container")) )	// container uses the same workpath as linux
		{
			gdResponse.appendNode("workpath", "/var/opt/GuH");
		}
		else		// assume windows otherwise
		{
			gdResponse.appendNode("workpath", "C:\\");
		}
		
	}
	
	public void getCSVSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		XML xml = action.getSystem(null, "HR", null);
		gdRequest.log.info("xml: "+xml); 
		gdResponse.appendXML(xml);

	}

	public void createCSVSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";

		if ((dacsession.personglobaluniqueid()!=null) && (!dacsession.personglobaluniqueid().equals("")))
		{			
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";				
		}
		else
		{			
			if ((dacsession.userglobaluniqueid()!=null) && (!dacsession.userglobaluniqueid().equals("")))
			{
				actioninitiatoruniqueid = dacsession.userglobaluniqueid();
				actioninitiatorname = dacsession.username();
				actioninitiatoruniqueidpropertyname = "globaluniqueid";
				actioninitiatorobjecttype = "Account";				
			}
			else
			{
				actioninitiatorname="";
			}
		}		
		if ((actioninitiatorname.equals(", ")) || (actioninitiatorname.equals(",")))
			actioninitiatorname = "";

		gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid); 
		gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);

		Boolean success = false;


		String name = "Persondata";
		gdRequest.log.info("...name: "+name);
		String csvfile = gdRequest.getParameter("csvfile");
		gdRequest.log.info("...csvfile: "+csvfile);
		String schedule = gdRequest.getParameter("schedule"); 
		gdRequest.log.info("...schedule: "+schedule);
		if(schedule.equalsIgnoreCase("0 0 0 0 0")) 
		{ 
			schedule=""; 
		}
		
		try {
			DACAction action = new DACAction(dacsession);
			//System
			DACParameters dacparameters = new DACParameters("");
			dacparameters.add("csvfile", csvfile);
			dacparameters.add("schedule", schedule);

			gdRequest.log.info("...creating new System with name: "+name);
			XML xmlSystem = action.createSystem(null, "System:HR", name, "HR", "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
			gdRequest.log.info("...created System: "+xmlSystem.getFirstChild());
	
			String systemid = xmlSystem.getFirstChild().getValue("systemid");
			gdRequest.log.info("...created systemid: "+systemid);

			//Collector
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);

			Map<String, Object> mParameters = new HashMap<String, Object>();
			mParameters.put("collectorengineid", "1");
			mParameters.put("connectorid", "1");
			mParameters.put("systemid", systemid);
			mParameters.put("name", name);
			mParameters.put("csvfile", csvfile);
			mParameters.put("schedule", schedule);

			XML xmlCollector = daccollectorengine.importCollectorFromFile(null, Governance.resourcepath+"database/CREATE_csv_person_collectorV210.neo4j", mParameters);
			gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());

			success = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (success) gdResponse.setSuccess ("SUCCESS_CSVSYSTEM_CREATE");
		else gdResponse.setError ("ERROR_CSVSYSTEM_CREATE");

	}	

	public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {		

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String systemid = gdRequest.getParameter("systemid");

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollector(null,null,null,systemid);
		gdRequest.log.info("xml: "+xml); 
		gdResponse.appendXML(xml);

	}	

	/**
	 * Gets the collector with the given collectorid.
	 */
	public void getCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {		

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollector(collectorid, null, null, null);
		gdResponse.appendXML(xml);

	}	

	public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		gdRequest.log.info("...running()");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...collection system with id: "+systemid);

		Boolean success = action.collectSystem(systemid);

		if (success) {
			gdResponse.setSuccess ("SUCCESS_SYSTEM_COLLECT");
		} else {
			gdResponse.setError ("ERROR_SYSTEM_COLLECT");
		} 

	}
	
	
	public void getCollectorEngineFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String url = gdRequest.getParameter("url");
		String path = gdRequest.getParameter("path");
		String showfiles = gdRequest.getParameter("showfiles");
		if ( (showfiles==null) || (showfiles.equalsIgnoreCase("")) || (showfiles.equalsIgnoreCase("false")) )
		{
			showfiles="false";
		}
		else
		{
			showfiles="true";
		}

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, url, null);
		gdResponse.appendXML(daccollectorengine.getFolderInformation(path, Boolean.valueOf(showfiles)));

	}

	
	/**
	 * Escapes the backslashes in the csv file path and sends it back.
	 */
	public void getCSVFile(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		String file = gdRequest.getParameter("csvfile");
		file=file.replace("\\", "\\\\");
		gdResponse.appendNode("csvfile",file);
	}

	public void runCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);

		Boolean success = daccollectorengine.startCollector(collectorid);
		if (success) {
			gdResponse.setSuccess ("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError ("ERROR_COLLECTOR_RUN");
		}

	}

	public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) 
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);

		String systemid = gdRequest.getParameter("systemid");
		
		XML xml = action.getSystem(systemid, null, null);
			
		XML collectstatistics = action.getSystemCollectorStatistics(systemid);
		xml.appendXML(collectstatistics);			

		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
		Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		
		
		if ( (lFirstcollectorid!=null) && (lFirstcollectorid>0) )	// there is a collector inside this system - send it along
		{
			String firstcollectorid = String.valueOf(lFirstcollectorid);
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
			xml.appendXML(daccollectorengine.getCollector(firstcollectorid,null, null, systemid));
		}

		gdResponse.appendXML(xml);		
	}

	
}
