package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RESTful Resource with the following methods for a table or variable table <p>
 * - GET /WebApp/integrationpackage - view view/show the form <p>
 * - GET /WebApp/integrationpackage/{id} - edit view/show the selected object <p>
 * - POST /WebApp/integrationpackage - execute create selected object <p>
 * - PUT /WebApp/integrationpackage/{id} - execute update selected object <p>
 * - DELETE /WebApp/integrationpackage/{id} - execute delete selected object
 * 
 */
public class integrationpackage implements GadgetResource
{
  private static Logger log = LogManager.getLogger( Gadget.NAME );

  /**
   * create a new resource with the given parameters
   * 
   * @param gdRequest the request of the client
   * 
   * @param gdSession the session with the attached session parameters
   * 
   * @param gdResponse the new XML response, which shall be returned to the user.
   * 
   */
  @Override
  public void create( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
  {
  }

  
  /**
   * delete the resource identified by the resourceid
   * 
   * @param gdRequest the request of the client
   * 
   * @param gdSession the session with the attached session parameters
   * 
   * @param gdResponse the new XML response, which shall be returned to the user.
   * 
   */
  @Override
  public void delete( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
  {
  }

  
  /**
   * return the status, the policypackages or the reportpackages depending on the resource view
   * 
   * @param gdRequest the request of the client
   * 
   * @param gdSession the session with the attached session parameters
   * 
   * @param gdResponse the new XML response, which shall be returned to the user.
   * 
   */
  @Override
  public void get( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
  {
    String action = gdRequest.getResourceview();
    String resourceid = gdRequest.getResourceid();
    
    if ( ( action != null ) && action.equalsIgnoreCase( "status" ) )
    {
      XML xmlResponse = new XML("response");
      XML xmlStatus = new XML("status");
      xmlStatus.appendNode("version","220");
      xmlStatus.appendNode("platform", Gadget.PLATFORM);
      xmlStatus.appendNode("integrationpackageid", "100");
      xmlStatus.appendNode("initsuccess", Gadget.statuscode);
      xmlResponse.appendXML(xmlStatus);
      gdResponse.appendXML(xmlResponse);
    } // end if ( action equals status)
    
    //
    // return all policypackages
    //
    if( ( action != null ) && action.equalsIgnoreCase("policypackages") ) // GET /integrationpackage/policypackages
    {
      gdRequest.getParameter("languagecode");
      String installable = gdRequest.getParameter("installable");
  
      String category = "";
      String integrationpackageid = "100";

      String name = gdRequest.getParameter("name");
      String type = gdRequest.getParameter("type");
  
      try
      {
        DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
        DACAction dacaction = new DACAction( dacsession );
        
        String importdirectory = Provisioning.resourcepath + "policypackages/";
        
        if( ( installable != null ) && ( installable.equalsIgnoreCase("true") ) )
        {
          List<String> importdirectories = new ArrayList<>();
          importdirectories.add( importdirectory );
  
          XML xmlPolicypackages = dacaction.getInstallablePolicypackages( importdirectories, category, name, type );
          XML xmlResponse = new XML("response");
          xmlResponse.appendXML(xmlPolicypackages);
          gdResponse.appendXML(xmlResponse);
        }
        else
        {
          XML xmlPolicypackages = dacaction.getPolicypackages( importdirectory, null, category, name, type, integrationpackageid  );
          XML xmlResponse = new XML("response");
          xmlResponse.appendXML(xmlPolicypackages);
          gdResponse.appendXML(xmlResponse);
        }    
      }
      catch( DACSessionException de )
      {
        de.printStackTrace();
      }
    }

    
    //
    // return all reportpackages
    //
    if( ( action != null ) && action.equalsIgnoreCase("reportpackages") ) // GET /integrationpackage/reportpackages
    {
      gdRequest.getParameter("languagecode");
      String installable = gdRequest.getParameter("installable");
  
      String category = "";
      String integrationpackageid = "100";

      String name = gdRequest.getParameter("name");
      String type = gdRequest.getParameter("type");
  
      try
      {
        DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
        DACAction dacaction = new DACAction( dacsession );
        
        String importdirectory = Provisioning.resourcepath + "reportpackages/";
        
        if( ( installable != null ) && ( installable.equalsIgnoreCase("true") ) )
        {
          List<String> importdirectories = new ArrayList<>();
          importdirectories.add( importdirectory );
  
          XML xmlReportpackages = dacaction.getInstallableReportpackages( importdirectories, category, name, type );
          XML xmlResponse = new XML("response");
          xmlResponse.appendXML(xmlReportpackages);
          gdResponse.appendXML(xmlResponse);
        }
        else
        {
          XML xmlReportpackages = dacaction.getReportpackages( importdirectory, null, category, name, type, integrationpackageid  );
          XML xmlResponse = new XML("response");
          xmlResponse.appendXML(xmlReportpackages);
          gdResponse.appendXML(xmlResponse);
        }    
      }
      catch( DACSessionException de )
      {
        de.printStackTrace();
      }
    }
    
  } // method GET
  

  /** update the resource; the view "restartgadgets" restarts the gadgets
   * 
   * @param gdRequest the request of the client
   * 
   * @param gdSession the session with the attached session parameters
   * 
   * @param gdResponse the new XML response, which shall be returned to the user.
   * 
   */
  @Override
  public void update( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
  {
    String action = gdRequest.getResourceview();

    if( ( action != null ) && ( action.equalsIgnoreCase("restartgadgets") ) )
    {
      String apiurl = "http://localhost:55080/myperson/api/";
      GadgetAPI myperson = new GadgetAPI( apiurl, Gadget.gdConfig.getParameter("apiuser"), Gadget.gdConfig.getParameter("apipassword"));
      myperson.restart();
      Gadget.restartrequired = true; // now restart the own integrationpackage
    }

  }
  
  
// end class integrationpackage
}
