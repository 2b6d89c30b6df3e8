package de.melvinia.gadget.pages;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class command implements GadgetPage {

    /**
     * checkEntraIDConnection()
     *
     * checks the tenant connection and reports an error if a system for the tenant already exists
     */
	public void checkEntraIDConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACConnector connector = new DACConnector(dacsession,"6","213","210;211;212;213","","210;211;212");

        String authority = gdRequest.getParameter("authority");
        String tenant = gdRequest.getParameter("tenant");
        String clientid = gdRequest.getParameter("clientid");
        String secret = gdRequest.getParameter("secret");
        String scope = gdRequest.getParameter("scope");
        String connecteddomain = gdRequest.getParameter("connecteddomain");
        String proxyhost = gdRequest.getParameter("proxyhost");
        String proxyport = gdRequest.getParameter("proxyport");
        String sslproxy = gdRequest.getParameter("sslproxy");
        String proxyusername = gdRequest.getParameter("proxyusername");
        String proxypassword = gdRequest.getParameter("proxypassword");

        gdRequest.log.debug("...authority:"+authority);
        gdRequest.log.debug("...tenant:"+tenant);
        gdRequest.log.debug("...clientid:"+clientid);
        if (secret != null && !secret.equalsIgnoreCase("")) {
            gdRequest.log.debug("...secret successfully read.");
        }
        gdRequest.log.debug("...scope:"+scope);
        gdRequest.log.debug("...connecteddomain:"+connecteddomain);
        if (proxyhost != null && !proxyhost.equalsIgnoreCase("")) {
            gdRequest.log.debug("...sslproxy:"+sslproxy);
            gdRequest.log.debug("...proxyhost:"+proxyhost);
            gdRequest.log.debug("...proxyport:"+proxyport);
            gdRequest.log.debug("...proxyusername:"+proxyusername);
            if (proxypassword != null && !proxypassword.equalsIgnoreCase("")) {
                gdRequest.log.debug("...proxypassword successfully read.");
            }
            // encrypt proxy password before it is sent to the connector
            if (proxypassword != null && !proxypassword.isBlank()) {
                try {
                    proxypassword = Encryption.encrypt(proxypassword,dacsession.dacsystem().decryptionhash());
                } catch (Exception e) {}
            }
        }
        // encrypt secret before it is sent to the connector
        try {
            secret = Encryption.encrypt(secret,dacsession.dacsystem().decryptionhash());
        } catch (Exception e) {}

        XML xmlParameters = new XML("parameters");
        xmlParameters.appendNode("authority",authority);
        xmlParameters.appendNode("tenant",tenant);
        xmlParameters.appendNode("clientid",clientid);
        xmlParameters.appendNode("secret",secret);
        xmlParameters.appendNode("scope",scope);
        xmlParameters.appendNode("connecteddomain",connecteddomain);
        xmlParameters.appendNode("sslproxy",sslproxy);
        xmlParameters.appendNode("proxyhost",proxyhost);
        xmlParameters.appendNode("proxyport",proxyport);
        xmlParameters.appendNode("proxyusername",proxyusername);
        xmlParameters.appendNode("proxypassword",proxypassword);

        XML xmlResponse = connector.checkConnection(xmlParameters);
        String tenantname = xmlResponse.getValue("tenantname");
        gdRequest.log.info("...tenantname:"+tenantname);
        DACAction action = new DACAction(dacsession);
        XML xmlSystem = action.getSystem(null,"EntraIDTenant",tenantname);
        if (!xmlSystem.hasNodes()) {
            gdResponse.appendXML(xmlResponse);
        } else {
            gdResponse.setError("ERROR_SYSTEM_EXISTS");            
        }
    }

 
    /**
     * Checks whether the Entra ID connector is installed locally and returns its connector information
     */
    public void checkLocalEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        Boolean isLocal = EntraID.dacconnection.isLocalComponent("daccord-entraid-connector","DAC_ENTRAIDCONNECTOR_HOME");
        if (!isLocal) {
            gdResponse.setError("ERROR_CONNECTOR_NOTLOCAL");
        } else {
            // check also if there is already a connector configured
            String url = "http://localhost:55080/entraidconnector/";
            DACConnector connector = new DACConnector(dacsession,
                                                      "1",
                                                      url,
                                                      "213",
                                                      "210;211;212;213",
                                                      "",
                                                      "210;211;212");
            XML xmlDACConnector = connector.xml();
            xmlDACConnector.appendNode("exists",String.valueOf(dacsession.dacconnection().dacsystemdb().existsNodeid("Connector","url",url)));
            gdResponse.appendXML(xmlDACConnector);
            gdResponse.appendNode("installmode",(String) gdSession.getParameterFromSession("installmode"));
        }
    }

    /**
     * restartEntraIDConnector()
     */
    public void restartEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String url = gdRequest.getParameter("url");

        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url,
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        gdResponse.appendXML(connector.xml());
        
        success = connector.restart();
        if (success) {
            gdResponse.setSuccess("SUCCESS_CONNECTOR_RESTART");
        } else {
            gdResponse.setError("ERROR_CONNECTOR_RESTART");
        }
    }


 /**
     * importEntraIDConnector()
     *
     * import Connector with parameters loglevel, workpath
     */
    public void importEntraIDConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String url = gdRequest.getParameter("url");
        gdRequest.log.info("...url: "+url);
        String loglevel = gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        String workpath = gdRequest.getParameter("workpath");
        gdRequest.log.info("...workpath: "+workpath);

        try {
            DACConnector adconnector = new DACConnector(
                                                        dacsession,
                                                        "1",
                                                        url, 
                                                        "213",
                                                        "210;211;212;213",
                                                        "",
                                                        "210;211;212");


            // check if workpath exists
            XML xml = adconnector.getFolderInformation(workpath,false);
            if (xml != null && xml.getAttribute("this") != null && xml.getAttribute("this").equalsIgnoreCase(workpath)) {
                // configure connector
                if (!adconnector.isConfigured()) {
                    Boolean success = adconnector.configure("6","EntraIDConnector","This is the EntraIDConnector",workpath,loglevel,"localhost","local","dacmsentraid");
                    if (success) {
                        adconnector.restart();
                    }
                } else {
                    // adconnector already configured
                    throw new Exception(adconnector.statusmessage());
                }
            } else {
                // wrong workpath
                throw new Exception("ERROR_WRONG_WORKPATH"); 
            }
            gdResponse.setSuccess("SUCCESS_CONNECTOR_CREATE");

        } catch (Exception e) {
            gdResponse.setError(e.getLocalizedMessage());
        }
    }


    /**
     * importEntraIDConnectorSimple()
     *
     */
    public void importEntraIDConnectorSimple(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String url = gdRequest.getParameter("url");
        gdRequest.log.info("importEntraIDConnectorSimple()...url: "+url);
        String loglevel = "info";
        gdRequest.log.info("importEntraIDConnectorSimple()...loglevel: "+loglevel);
        String workpath = "";

        try {
            DACConnector adconnector = new DACConnector(
                                                        dacsession,
                                                        "1",
                                                        url, 
                                                        "213",
                                                        "210;211;212;213",
                                                        "",
                                                        "210;211;212");


			// define default workpath based on platform
			String platform = adconnector.platform();
			if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
				workpath = "/var/opt/Northwind";
            } else {
				workpath = "C:\\Program Files\\Northwind";
			}
			gdRequest.log.info("...workpath: "+workpath);

            // check if workpath exists
            XML xml = adconnector.getFolderInformation(workpath,false);
            if (xml != null && xml.getAttribute("this") != null && xml.getAttribute("this").equalsIgnoreCase(workpath)) {
                // configure connector
                if (!adconnector.isConfigured()) {
                    Boolean success = adconnector.configure("6","EntraIDConnector","This is the EntraIDConnector",workpath,loglevel,"localhost","local","dacmsentraid");
                    if (success) {
                        adconnector.restart();
                    }
                } else {
                    // adconnector already configured
                    throw new Exception(adconnector.statusmessage());
                }
            } else {
                // wrong workpath
                throw new Exception("ERROR_WRONG_WORKPATH"); 
            }
            gdResponse.setSuccess("SUCCESS_CONNECTOR_CREATE");

        } catch (Exception e) {
            gdResponse.setError(e.getLocalizedMessage());
        }
    }



    /**
     * getEntraIDSystems()
     */
    public void getEntraIDSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        DACAction action = new DACAction(dacsession);
        XML xml = action.getSystem(null,"EntraIDTenant",null);
        gdRequest.log.info("xml: "+xml);
        gdResponse.appendXML(xml);
    }


    /**
     * getCollectors()
     */
    public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String systemid = gdRequest.getParameter("systemid");

        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
        XML xml = daccollectorengine.getCollector(null,null,null,systemid);
        gdResponse.appendXML(xml);
    }


    /**
     * createEntraIDSystem()
     */
    public void createEntraIDSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String authority = gdRequest.getParameter("authority");
        gdRequest.log.info("...authority: "+authority);

        String tenant = gdRequest.getParameter("tenant");
        gdRequest.log.info("...tenant: "+tenant);

        String clientid = gdRequest.getParameter("clientid");
        gdRequest.log.info("...clientid: "+clientid);

        String secret = gdRequest.getParameter("secret");

        String scope = gdRequest.getParameter("scope");
        gdRequest.log.info("...scope: "+scope);

        String tenantname = gdRequest.getParameter("tenantname");
        gdRequest.log.info("...tenantname: "+tenantname);

        String connecteddomain = gdRequest.getParameter("connecteddomain");
        gdRequest.log.info("...connecteddomain: "+connecteddomain);

        String proxyhost = gdRequest.getParameter("proxyhost");
        gdRequest.log.info("...proxyhost: "+proxyhost);

        String proxyport = gdRequest.getParameter("proxyport");
        gdRequest.log.info("...proxyport: "+proxyport);

        String sslproxy = gdRequest.getParameter("sslproxy");
        gdRequest.log.info("...sslproxy: "+sslproxy);

        String proxyusername = gdRequest.getParameter("proxyusername");
        gdRequest.log.info("...proxyusername: "+proxyusername);

        String proxypassword = gdRequest.getParameter("proxypassword");
        if (proxypassword != null) {
            gdRequest.log.info("...proxypassword successfully read.");
        }

        if (secret != null) {
            gdRequest.log.info("...secret successfully read.");
        }

        String schedule = gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
            schedule = "";
        }

        try {

            DACAction action = new DACAction(dacsession);

            // CREATE
            DACParameters dacparameters = new DACParameters("");
            dacparameters.add("authority",authority);
            dacparameters.add("tenant",tenant);
            dacparameters.add("clientid",clientid);
            dacparameters.add("secret",secret);
            dacparameters.add("scope",scope);
            dacparameters.add("tenantname",tenantname);
            dacparameters.add("proxyhost",proxyhost);
            dacparameters.add("proxyport",proxyport);
            dacparameters.add("sslproxy",sslproxy);
            dacparameters.add("proxyusername",proxyusername);
            dacparameters.add("proxypassword",proxypassword);

            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                dacparameters.add("connecteddomain",connecteddomain);
            }
            dacparameters.add("schedule",schedule);

            // create system
            gdRequest.log.info("...creating new System with name: "+tenantname);
            XML xmlSystem = action.createSystem(null,"System:EntraIDTenant",tenantname,"EntraIDTenant","",dacparameters);
            gdRequest.log.info("...created System: "+xmlSystem.getFirstChild());

            String systemid = xmlSystem.getFirstChild().getValue("systemid");
            gdRequest.log.info("createEntraIDSystem()...created systemid: "+systemid);

        //
        // create Collector
        //

            // parameters
            Map<String,Object> mParameters = new HashMap<String,Object>();
            mParameters.put("collectorengineid","1");
            mParameters.put("connectorid","6");
            mParameters.put("systemid",systemid);
            mParameters.put("authority",authority);
            mParameters.put("tenant",tenant);
            mParameters.put("clientid",clientid);
            mParameters.put("secret",secret);
            mParameters.put("scope",scope);
            mParameters.put("tenantname",tenantname);
            mParameters.put("proxyhost",proxyhost);
            mParameters.put("proxyport",proxyport);
            mParameters.put("sslproxy",sslproxy);
            mParameters.put("proxyusername",proxyusername);
            mParameters.put("proxypassword",proxypassword);
            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                mParameters.put("connecteddomain",connecteddomain);
            }
            mParameters.put("schedule",schedule);

            // import new Collector
            DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
            String importfile = "CREATE_entraid_collectorV210.neo4j";
            if (connecteddomain != null && !connecteddomain.equalsIgnoreCase("")) {
                importfile = "CREATE_entraid_connected_collectorV210.neo4j";
            }
            XML xmlCollector = daccollectorengine.importCollectorFromFile(null, EntraID.resourcepath+"database/"+importfile,mParameters);
            gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());

            success = true;

        } catch (Exception e) {  	
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess("SUCCESS_ENTRAIDSYSTEM_CREATE");
        } else {
            gdResponse.setError("ERROR_ENTRAIDSYSTEM_CREATE");
        }
        gdResponse.setXMLLogFilter("//parameters");
    }


    /**
     * getConnectorFolderInformation()
     */
    public void getConnectorFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String url = gdRequest.getParameter("url");    
        String path = gdRequest.getParameter("path");
        String showfiles = gdRequest.getParameter("showfiles");
        if (showfiles != null && !showfiles.equalsIgnoreCase("") && !showfiles.equalsIgnoreCase("false")) {
            showfiles = "true";
        } else {
            showfiles = "false";
        }

        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url, 
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        gdResponse.appendXML(connector.getFolderInformation(path,Boolean.valueOf(showfiles)));
    }


    /**
     * getInstallablePolicypackages()
     * 
     */
    public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
     String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession,"1",null);
        if (!dacpolicyengine.hasStatusError()) {
            List<String> importdirectories = new ArrayList<String>();
            DACAction action = new DACAction(dacsession);
            importdirectories.add(EntraID.resourcepath+"policypackages/");
            XML xml = action.getInstallablePolicypackages(importdirectories,category);
            gdResponse.appendXML(xml);
        } else { 
            gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }


    /**
     * getSystem()
     */
    public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");

        XML xml = action.getSystem(systemid,null,null);

        // add Collector Information
        xml.appendXML(action.getSystemCollectorStatistics(systemid));

		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
		Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		if (lFirstcollectorid != null && lFirstcollectorid > 0) {
            String firstcollectorid = String.valueOf(lFirstcollectorid);
            DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
            xml.appendXML(daccollectorengine.getCollector(firstcollectorid,null,null,systemid));
        }
        gdResponse.appendXML(xml);
    }

    /**
     * collectSystem()
     */
    public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("...running()");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
        gdRequest.log.info("...collection system with id: "+systemid);

        Boolean success = action.collectSystem(systemid);    
        if (success) {
            gdResponse.setSuccess("SUCCESS_SYSTEM_COLLECT");
        } else {
            gdResponse.setError("ERROR_SYSTEM_COLLECT");
        }
    }


    /**
     * createConnectorFolder()
     *
     */
    public void createConnectorFolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String url = gdRequest.getParameter("url"); 
        String path = gdRequest.getParameter("path"); 
        String folder = gdRequest.getParameter("folder"); 
        DACConnector connector = new DACConnector(dacsession,
                                                  "1",
                                                  url, 
                                                  "213",
                                                  "210;211;212;213",
                                                  "",
                                                  "210;211;212");
        String platform = connector.platform();
        if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
            path = path+"/";
        } else {
            path = path+"\\";
        }
        Boolean success = connector.createFolder(path+folder);
        if (success) {
            gdResponse.setSuccess("SUCCESS_CREATE_FOLDER");
        } else {
            gdResponse.setError("ERROR_CREATE_FOLDER");
        }
    }


    /**
     * runCollectorSingle()
     */
    public void runCollectorSingle(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String collectorid = gdRequest.getParameter("collectorid");

        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1",null);
        Boolean success = daccollectorengine.startCollectorSingle(collectorid);
        if (success) {
            gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
        } else {
            gdResponse.setError("ERROR_COLLECTOR_RUN");
        }
    }


    /**
     * deleteSystemData()
     */
    public void deleteSystemData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
      gdRequest.log.info("deleteSystemData()...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
      gdRequest.log.info("...deleting system with id: "+systemid);
	    
      String deleteHistory = gdRequest.getParameter("deleteHistory");
	    gdRequest.log.info("deleteHistory: "+deleteHistory);

        Boolean success = action.deleteSystemData(systemid);
        if (success) {
	    if(deleteHistory != null && deleteHistory.equals("true")){
		success = action.deleteHistoryData(systemid);
		    if(success) gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
		    else gdResponse.setError("ERROR_HISTORY_DELETE");
	    }
    	    else{
		    gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
	    }
        } else {
            gdResponse.setError("ERROR_SYSTEM_DELETE");
        }
    }

    /**
     * deleteSystem()
     */
    public void deleteSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
      gdRequest.log.info("deleteSystem()...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String systemid = gdRequest.getParameter("systemid");
	    String deleteHistory = gdRequest.getParameter("deleteHistory");

	    gdRequest.log.info("deleteHistory: "+deleteHistory);

	    gdRequest.log.info("...deleting system with id: "+systemid);
        Boolean success = action.deleteSystem(systemid);
        if (success) {
	    if(deleteHistory != null && deleteHistory.equals("true")){
		success = action.deleteHistoryData(systemid);
		    if(success) gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
		    else gdResponse.setError("ERROR_HISTORY_DELETE");
	    }
    	    else{
		    gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
	    }
        } else {
            gdResponse.setError("ERROR_SYSTEM_DELETE");
        }
    }
 
}
