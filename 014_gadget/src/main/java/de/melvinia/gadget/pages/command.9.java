package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class command implements GadgetPage
{
  private static void checkInside(String basedir, String path) throws IOException
  {
    File base = new File(basedir).getCanonicalFile();
    File file = new File(path).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath()))
      throw new IOException("path outside of " + basedir);
  }
  /**
   * CREATE POLICYPACKAGE FROM FILE
   **/
  public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    Boolean success = false;
    String message = "";
    String category = gdRequest.getParameter("category");
    String name = gdRequest.getParameter("name");

    String importdirectory = "";
    String policypackagebasepath = Accounts.gdConfig.getParameter("policypackagebasepath", "development");
    if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase(""))
      importdirectory = policypackagebasepath + File.separator + "daccord-" + category + "-policies" + File.separator;
    else
      importdirectory = Accounts.resourcepath + "policypackages/";
    try
    {
      if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase(""))
        checkInside(policypackagebasepath, importdirectory);
      DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
      if (!dacpolicyengine.hasStatusError())
      {
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name);
        XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);
        gdRequest.log.info("...created policypackage: " + xmlPolicypackage);
        
        String policypackageid = xmlPolicypackage.getValue("policypackageid");
        gdRequest.log.info("...created policypackageid: " + policypackageid);
        Map<String,Object> mParameters = new HashMap<String,Object>();
        mParameters.put("policyengineid", "1");
        mParameters.put("policypackageid", policypackageid);
        XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);
        gdRequest.log.info("...created Policies: " + xmlPolicies);
        action.getPolicyhelper().runPolicies(dacsession, xmlPolicies);
        message = "SUCCESS_POLICYPACKAGE_CREATE";
        success = true;
      }
      else
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        success = false;
      }      
    }
    catch (Exception e)
    {
      message = "ERROR_POLICYENGINE_NOTREADY";
      e.printStackTrace();
    }
    if (success)
      gdResponse.setSuccess(message);
    else
      gdResponse.setError(message);
  }
  
  /**
   * UPDATE POLICYPACKAGE FROM FILE
   **/
  public void updatePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    gdRequest.log.info("...update Policies: ");
    
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    Boolean success = false;
    String message = "";
    String category = gdRequest.getParameter("category");
    String name = gdRequest.getParameter("name");
    String policyids  = gdRequest.getParameter("policyids");
    String policypackageid = gdRequest.getParameter("policypackageid");
    String[] policyidarr = policyids.split(",");
    
    String importdirectory = Accounts.resourcepath + "policypackages/";
    try
    {
      DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
      if (!dacpolicyengine.hasStatusError())
      {
        DACAction action = new DACAction(dacsession);
        Map<String,Object> mParameters = new HashMap<String,Object>();
        mParameters.put("policyengineid", "1");
        mParameters.put("policypackageid", policypackageid);
        if (policyidarr != null && policyidarr.length > 0)
        {
          for (int i = 0; i < policyidarr.length; i++)
          {
            dacpolicyengine.importNewPolicyFromDirectory(importdirectory, category, name, policyidarr[i], mParameters);
          }
        }
        dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name, mParameters);
        action.updatePolicypackage(importdirectory, category, name);
        message = "SUCCESS_POLICYPACKAGE_UPDATE";
        success = true;        
      }
      else
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        success = false;
      }      
    }
    catch (Exception e)
    {
      message = "ERROR_POLICYENGINE_NOTREADY";
      e.printStackTrace();
    }
    if (success)
      gdResponse.setSuccess(message);
    else
      gdResponse.setError(message);
  }
  
  /**
   * GET SYSTEMLIST (ActiveDirectoryDomain)
   **/
  public void getADSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACAction action = new DACAction(dacsession);
    XML xml = action.getSystem(null, "ActiveDirectoryDomain", null);
    gdResponse.appendXML(xml);
  }
  
  /**
   * GET INTEGRATIONPACKAGE BY SYSTEMTYPE
   **/
  public void getIntegrationpackageBySystemtype(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    String systemtype = gdRequest.getParameter("systemtype");
    String integrationpackageid = DACIntegrationpackage.getIntegrationpackageidBySystemtype(dacsession, systemtype);
    if (integrationpackageid != null && !integrationpackageid.equalsIgnoreCase(""))
    {
      DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, null);
      gdResponse.appendXML(integrationpackage.xml(gdSession.getLanguage()));
    }
  }
  
  /**
   * CREATE LDAP COLLECTOR
   **/
   public void createLDAPCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
   {
     DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
  
     Boolean success = false;
     String message = "";
     String collectorengineid = "1";
     String systemid = gdRequest.getParameter("systemid");
     String name = gdRequest.getParameter("name");
     String description = gdRequest.getParameter("description");
     String connectorname = gdRequest.getParameter("connectorname");
     gdRequest.log.info("...connectorname: " + connectorname);
     String ldaptype = gdRequest.getParameter("ldaptype");
     gdRequest.log.info("...ldaptype: " + ldaptype);
     String ldapuser = gdRequest.getParameter("ldapuser");
     gdRequest.log.info("...ldapuser: " + ldapuser);
     String ldappassword = gdRequest.getParameter("ldappassword");
     if (ldappassword != null) { gdRequest.log.info("...ldappassword successfully read."); }
     String ldaphost = gdRequest.getParameter("ldaphost");
     gdRequest.log.info("...ldaphost: " + ldaphost);
     String ldapssl = gdRequest.getParameter("ldapssl");
     gdRequest.log.info("...ldapssl: " + ldapssl);
     String ldapport = gdRequest.getParameter("ldapport");
     gdRequest.log.info("...ldapport: " + ldapport);
     String ldaptimeout = gdRequest.getParameter("ldaptimeout");
     gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
     String variant = gdRequest.getParameter("variant");
     gdRequest.log.info("...variant: " + variant);
     String previouscollectorid = gdRequest.getParameter("previouscollectorid");
     gdRequest.log.info("...previouscollectorid: "+ previouscollectorid);
     String schedule = gdRequest.getParameter("schedule");
     gdRequest.log.info("...schedule: "+ schedule);
     String status = "notscheduled";
     if (schedule != null && !schedule.equals("") && !schedule.equals("notscheduled")) { status = "scheduled"; }
     String loglevel = gdRequest.getParameter("loglevel");
     gdRequest.log.info("...loglevel: "+ loglevel);
     String templateid = gdRequest.getParameter("templateid");
     gdRequest.log.info("...templateid: "+ templateid);
     
     /* TODO: find better solution */
     try { ldappassword = Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));} catch (Exception e){};
     
     try
     {
       if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0")))
         schedule = "";
       
       try
       {
         DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
         if (daccollectorengine.isReady())
         {
           /* check if collector exists */
           XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
           gdRequest.log.info("...foundcollectors: "+ foundcollectors);
           if (foundcollectors != null && foundcollectors.hasNodes())
             message = "ERROR_COLLECTOR_EXISTS";
           else
           {
             /* FIND CONNECOTR BY NAME */
             XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
             if (xmlConnector != null && xmlConnector.hasNodes())
             {
               String connectorid = xmlConnector.getFirstChild().getValue("connectorid");
               gdRequest.log.info("...connectorid: "+ connectorid);
               gdRequest.log.info("...templateid: "+ templateid);
               Map<String,Object> mParameters = new HashMap<String,Object>();
               mParameters.put("name", name);
               mParameters.put("description", description);
               mParameters.put("systemid", systemid);
               mParameters.put("collectorengineid", collectorengineid);
               mParameters.put("collectorname",name);
               mParameters.put("collectordescription",description);
               mParameters.put("connectorid",connectorid);
               mParameters.put("ldaptype", ldaptype);
               mParameters.put("ldaphost", ldaphost);
               mParameters.put("ldapssl", ldapssl);
               mParameters.put("ldapport", ldapport);
               mParameters.put("ldapuser", ldapuser);
               mParameters.put("ldappassword", ldappassword);
               mParameters.put("ldaptimeout", ldaptimeout);
               mParameters.put("schedule", schedule);
               mParameters.put("status", status);
               mParameters.put("previouscollectorid", previouscollectorid);
               mParameters.put("loglevel", loglevel);
               String templatedirectory = Accounts.resourcepath + "database" + File.separator;
               String parameterfile = templatedirectory + "CREATE_" + templateid +"V210.parameter";
               String collectorfile = templatedirectory + "CREATE_" + templateid +"_collectorV210.neo4j";
               checkInside(templatedirectory, parameterfile);
               checkInside(templatedirectory, collectorfile);
               try (InputStream input = new FileInputStream(parameterfile))
               {
                 Properties prop = new Properties();
                 prop.load(input);
                 prop.forEach((key,value) -> 
                 {
                   String skey = (String)key;
                   if (!mParameters.containsKey(skey))
                     mParameters.put(skey, value);
                 });
               } catch (IOException ex) {throw new Exception (message);}
               
               XML xmlCollector = daccollectorengine.importCollectorFromFile(null, collectorfile, mParameters);
               if (xmlCollector != null && xmlCollector.hasNodes())
               {
                 gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
                 /* CHANGE COLLECTOR SERIES IF VARIANT = 'collector' */
                 if (variant.equalsIgnoreCase("collector"))
                 {
                   /* Set Collectorseriesid and modify Collector */
                   String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
                   if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
                   {
                     throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
                   }
                 }
                 success = true;
                 gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
               }
               else
                 throw new DACException("ERROR_COLLECTOR_IMPORT");
             }
             else
               throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
           }
         }
         else
           throw new DACException("ERROR_CE_NOTREADY");
       }
       catch (DACException e)
       {
         throw new Exception (e.getLocalizedMessage());
       }
     }
     catch (Exception e)
     {
       gdResponse.setError(e.getLocalizedMessage());
     }
     gdResponse.setXMLLogFilter("//parameters");
     if (success)
       gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
     else
        gdResponse.setError(message);
     gdResponse.setXMLLogFilter("//parameters");      
   }

  /**
   * MODIFY JDBC COLLECTOR
   **/
  public void modifyJDBCCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    String collectorid = gdRequest.getParameter("collectorid");
    String collectorengineid = "1";
    String name = gdRequest.getParameter("name");
    String description = gdRequest.getParameter("description");
    String dbdriver = gdRequest.getParameter("dbdriver");
    gdRequest.log.info("...dbdriver: " + dbdriver);
    String dburl = gdRequest.getParameter("dburl");
    gdRequest.log.info("...dburl: " + dburl);
    String dbuser = gdRequest.getParameter("dbuser");
    gdRequest.log.info("...dbuser: " + dbuser);
    String dbpassword = gdRequest.getParameter("dbpassword");
    if (dbpassword != null) { gdRequest.log.info("...dbpassword successfully read."); }
    String dbpassword_old = gdRequest.getParameter("dbpassword-old");
    if (dbpassword_old != null) { gdRequest.log.info("...dbpassword_old successfully read."); }
    String variant = gdRequest.getParameter("variant");
    gdRequest.log.info("...variant: " + variant);
    String previouscollectorid = gdRequest.getParameter("previouscollectorid");
    gdRequest.log.info("...previouscollectorid: "+ previouscollectorid);
    String schedule = gdRequest.getParameter("schedule");
    gdRequest.log.info("...schedule: "+ schedule);
    String loglevel = gdRequest.getParameter("loglevel");
    gdRequest.log.info("...loglevel: "+ loglevel);
    String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
    gdRequest.log.info("...historymaxnumberofdays: "+ historymaxnumberofdays);
    String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
    gdRequest.log.info("...statisticmaxnumberofdays: "+ statisticmaxnumberofdays);
    
    /* TODO: find better solution */
    if (dbpassword != null && !dbpassword.equalsIgnoreCase(""))
      try { dbpassword = Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));} catch (Exception e){}
    else
      dbpassword = dbpassword_old;
    try
    {
      if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0")))
        schedule = "";
      
      try
      {
        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
        if (daccollectorengine.isReady())
        {
          XML xmlParameters = new XML("parameters");
          xmlParameters.appendNode("dbdriver", dbdriver);
          xmlParameters.appendNode("dburl", dburl);
          xmlParameters.appendNode("dbuser", dbuser);
          xmlParameters.appendNode("dbpassword", dbpassword);
          if (daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
          {
            if (variant.equalsIgnoreCase("collector"))
            {
              if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
              {
                throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
              }
            }
          }
          else
            throw new DACException("ERROR_COLLECTOR_MODIFY");
        }
        else
          throw new DACException("ERROR_CE_NOTREADY");
      }
      catch (DACException e)
      {
        throw new Exception (e.getLocalizedMessage());
      }
      gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
    }
    catch (Exception e)
    {
      gdResponse.setError(e.getLocalizedMessage());
    }
    gdResponse.setXMLLogFilter("//parameters");      
  }
}
