package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACPolicyEngine;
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
 * RESTful Resource with the following methods for a table or variable table <p>
 * - GET /WebApp/policypackage - view view/show the form <p>
 * - GET /WebApp/policypackage/{id} - edit view/show the selected object <p>
 * - POST /WebApp/policypackage - execute create selected object <p>
 * - PUT /WebApp/policypackage/{id} - execute update selected object <p>
 * - DELETE /WebApp/policypackage/{id} - execute delete selected object
 * 
 */
public class policypackage implements GadgetResource
{
  private static Logger log = LogManager.getLogger( Gadget.NAME );

  /**
   * check that the given path parts, resolved below the directory, do not leave that directory
   */
  private static boolean isInsideDirectory( String directory, String... parts )
  {
    try
    {
      Path base = Paths.get( directory ).toAbsolutePath().normalize();
      Path target = base;
      for ( String part : parts )
      {
        if ( part != null ) target = target.resolve( part );
      }
      return target.normalize().startsWith( base );
    }
    catch( InvalidPathException e )
    {
      return false;
    }
  }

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
    Boolean success = false;
    String message = "";

    String category = gdRequest.getParameter("category");
    if ( ( category != null ) && ( ! category.equalsIgnoreCase( "" ) ) ) gdRequest.log.debug( "...create()...category: " + category );
    
    String name = gdRequest.getParameter("name");
    if ( ( name != null ) && ( ! name.equalsIgnoreCase( "" ) ) ) gdRequest.log.debug( "...create()...name: " + name );
    
    String importdirectory = Provisioning.resourcepath + "policypackages/";
    
    if ( ! isInsideDirectory( importdirectory, category, name ) )
    {
      gdResponse.setError( "ERROR_POLICYPACKAGE_CREATE" );
      return;
    }
    
    try
    {
      DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
      DACPolicyEngine dacpolicyengine  = new DACPolicyEngine( dacsession, "1" );

      if ( ! dacpolicyengine.hasStatusError() )
      {
        DACAction action = new DACAction( dacsession );
    
        // create policypackage
        gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name );
        XML xmlPolicypackage = action.createPolicypackage( importdirectory, category, name );
        gdRequest.log.info("...created policypackage: " + xmlPolicypackage );
        String policypackageid = xmlPolicypackage.getValue("policypackageid");
        gdRequest.log.info("...created policypackageid: " + policypackageid );
  
        // import policies in policypackage
        Map<String,Object> mParameters = new HashMap<String, Object>();
        mParameters.put( "policyengineid", "1" );
        mParameters.put( "policypackageid", policypackageid ); // if policies are imported, create them directly in this policypackage
        XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory( importdirectory, category, name, mParameters );
        gdRequest.log.info("...created Policies: " + xmlPolicies );
  
        message = "SUCCESS_POLICYPACKAGE_CREATE";
        success = true;
      }
      else
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        success = false;
      }
    }
    catch( Exception e )
    {
      message = "ERROR_POLICYENGINE_NOTREADY";
      e.printStackTrace();
    }
    
    // update the response
    if ( success )
    {
      gdResponse.setSuccess( message );
    }
    else
    {
      gdResponse.setError( message );
    }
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
    Boolean success = false;
    String message = "";
    
    String resourceid = gdRequest.getResourceid();
    if ( ( resourceid == null ) || ( resourceid.equalsIgnoreCase( "" ) ) )
    {
      message = "ERROR_RESOURCEID_MISSING";
    }
    else
    {
      try
      {
        DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
        DACAction action = new DACAction( dacsession );

        gdRequest.log.info("...deleting policypackage with id: " + resourceid );
        success = action.deletePolicypackage( resourceid );

        if ( success )
        {
          gdResponse.setSuccess( "SUCCESS_POLICYPACKAGE_DELETE" );
        }
        else
        {
          gdResponse.setError( "ERROR_POLICYPACKAGE_DELETE" );
        }
      }        
      catch( Exception e )
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        e.printStackTrace();
      }        
    }
    
    if ( success )
    {
      gdResponse.setSuccess( message );
    }
    else
    {
      gdResponse.setError( message );
    }
  }

  
  /**
   * return the policypackage definition or the policypackages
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

    if ( ( action != null ) && ( action.equalsIgnoreCase("definition") ) )
    {
      String category = gdRequest.getParameter("category");
      String name = gdRequest.getParameter("name");
      String importdirectory = Provisioning.resourcepath + "policypackages/";
      
      if ( ! isInsideDirectory( importdirectory, category, name ) )
      {
        gdResponse.setError( "ERROR_POLICYPACKAGE_DEFINITION" );
        return;
      }
      
      DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
      DACAction dacaction = new DACAction( dacsession );
      XML xml = dacaction.getPolicypackageDefinition( importdirectory, category, name);
      gdResponse.appendXML(xml);
    }
    else

    {
      String resourceid = gdRequest.getResourceid();

      if ( ( resourceid != null ) && ( ! resourceid.equalsIgnoreCase("") ) ) // shall one specific policypackage be returned, passed explicitly by parameter
      {
        //
        // return one specific policypackage ( if parameter resourceid has value )
        //
        
        gdRequest.getParameter("languagecode");
        String installable = gdRequest.getParameter("installable");
    
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String type = gdRequest.getParameter("type");

        try
        {
          DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
          DACAction dacaction = new DACAction( dacsession );
          
          String importdirectory = Provisioning.resourcepath + "policypackages/";
  
          if( ( installable != null ) && ( installable.equalsIgnoreCase("true") ) )
          {
            List<String> importdirectories = new ArrayList<String>();
            importdirectories.add( importdirectory );
    
            XML xmlPolicypackages = dacaction.getInstallablePolicypackages( importdirectories, category, name, type );
            XML xmlResponse = new XML("response");
            xmlResponse.appendXML(xmlPolicypackages);
            gdResponse.appendXML(xmlResponse);
          }
          else
          {
            XML xmlPolicypackages = dacaction.getPolicypackages( importdirectory, resourceid, category, null, null );
            XML xmlResponse = new XML("response");
            xmlResponse.appendXML(xmlPolicypackages);
            gdResponse.appendXML(xmlResponse);
          }
        }
        catch( DACSessionException e )
        {
          e.printStackTrace();
        }
      }
      else
      {
        String installable = gdRequest.getParameter("installable");

        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String type = gdRequest.getParameter("type"); 

        //
        // return all policypackages ( if parameter resourceid wasn't set )
        //
        try
        {
          DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
          DACAction dacaction = new DACAction( dacsession );

          String policypackagecategory = "person";
          String importdirectory = Provisioning.resourcepath + "policypackages/";

          if( ( installable != null ) && ( installable.equalsIgnoreCase("true") ) )
          {
            List<String> importdirectories = new ArrayList<String>();
            importdirectories.add( importdirectory );
    
            XML xmlPolicypackages = dacaction.getInstallablePolicypackages( importdirectories, category, name, type );
            xmlPolicypackages.appendNode("integrationpackageid", "100");
            XML xmlResponse = new XML("response");
            xmlResponse.appendXML(xmlPolicypackages);
            gdResponse.appendXML(xmlResponse);
          }
          else
          {
            XML xmlPolicypackages = dacaction.getPolicypackages( importdirectory, null, category, null, null );
            xmlPolicypackages.appendNode("integrationpackageid", "100");
            XML xmlResponse = new XML("response");
            xmlResponse.appendXML(xmlPolicypackages);
            gdResponse.appendXML(xmlResponse);
          }
        }
        catch( DACSessionException e )
        {
          e.printStackTrace();
        }
      }
    }
  }
  

  /** update one specific policypackage identified by the resourceid, or request a restart of the gadgets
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
      Gadget.restartrequired = true;
    }

    if( ( action != null ) && ( action.equalsIgnoreCase("updatepolicypackage") ) )
    {
      String resourceid = gdRequest.getResourceid();

      if ( ( resourceid != null ) && ( ! resourceid.equalsIgnoreCase("") ) ) // shall update a specific policypackage, passed explicitly by parameter
      {
        Boolean success = false;
        String message = "";
    
        String category = gdRequest.getParameter("category");
        if ( ( category != null ) && ( ! category.equalsIgnoreCase( "" ) ) ) gdRequest.log.debug( "...update()...category: " + category );
        
        String name = gdRequest.getParameter("name");
        if ( ( name != null ) && ( ! name.equalsIgnoreCase( "" ) ) ) gdRequest.log.debug( "...update()...name: " + name );
        
        String policyids = gdRequest.getParameter("policyids");
        if ( ( policyids != null ) && ( ! policyids.equalsIgnoreCase( "" ) ) ) gdRequest.log.debug( "...update()...policyids: " + policyids );
        
        if ( ! isInsideDirectory( Provisioning.resourcepath + "policypackages/", category, name ) )
        {
          gdResponse.setError( "ERROR_POLICYPACKAGE_UPDATE" );
          return;
        }
        
        try
        {
          String[] policyidarr = ( policyids != null ) ? policyids.split(",") : null;

          String importdirectory = Provisioning.resourcepath + "policypackages/";
          
          DACSession dacsession = new DACSession( Provisioning.dacconnection, "1", Gadget.gdConfig.getParameter("systemsessiontoken", "system") );
          DACPolicyEngine dacpolicyengine  = new DACPolicyEngine( dacsession, "1" );
    
          if ( ! dacpolicyengine.hasStatusError() )
          {
            DACAction dacaction = new DACAction( dacsession );
    
            // import new policies and update existing policies
            Map<String,Object> mParameters = new HashMap<String, Object>();
            mParameters.put( "policyengineid", "1" );
            mParameters.put( "policypackageid", resourceid ); // if policies are imported, create them directly in this policypackage
            if( ( policyidarr != null ) && ( policyidarr.length > 0 ) )
            {
              for( int i=0; i < policyidarr.length; i++)
              {
                if ( isInsideDirectory( importdirectory, category, name, policyidarr[i] ) )
                {
                  dacpolicyengine.importNewPolicyFromDirectory( importdirectory, category, name, policyidarr[i], mParameters );
                }
              }
            }
            
            dacpolicyengine.updatePoliciesFromDirectory( importdirectory, category, name, mParameters );
  
            dacaction.updatePolicypackage( importdirectory, category, name );

            message = "SUCCESS_POLICYPACKAGE_UPDATE";
            success = true;
          }
          else
          {
            message = "ERROR_POLICYENGINE_NOTREADY";
            success = false;
          }
        }
        catch( Exception e )
        {
          message = "ERROR_POLICYENGINE_NOTREADY";
          e.printStackTrace();
        }
        
          // update the response
  
          if ( success )
          {
            gdResponse.setSuccess( message );
          }
          else
          {
            gdResponse.setError( message );
          }
      }
    }
  }
  
  
// end class policypackage
}
