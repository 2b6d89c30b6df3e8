package de.melvinia.gadget.authorizationhandlers;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthorizationhandler;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.ProtectedResource;
import de.melvinia.plugin.daccord.DACSession;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Create rules, which resources need authentication and authorization
 * 
 * <p>
 * Activate protection to /index.html, /provisioningrequests.html, /provisioningtasks.html and /command.html (form based authentication) and /api/ (basic authentication).
 */
public class StandardAuthorizationhandler implements GadgetAuthorizationhandler
{

  /**
   * init all domains, that shall be protected by authentication and authorization. Return false (FALSE), if the initialization went wrong.
   * Activate protection to <code>path startswith /index.html '</code>
   * 
   * @param log Logger to do log output
   */
  public Boolean initProtectedRessources( Logger log )
  {
    log.info("initProtectedRessources()...[running]");

    // form based authentication is required
    log.debug("initProtectedRessources()...protecting index.html ... form based authentication is required.");
    // Each resource gets both a required authorization and a required authentication before it is
    // handed to gdSecurity.
    ProtectedResource prPathIndex = new ProtectedResource( "path", "startswith", "/index.html");
    prPathIndex.addRequiredAuthorization( Gadget.gdSecurity.authorization_AUTHENTICATED );
    prPathIndex.addRequiredAuthentication( Gadget.gdSecurity.authentication_FORM );
    Gadget.gdSecurity.addProtectedResource(prPathIndex);

    // form based authentication is required
    log.debug("initProtectedRessources()...protecting provisioningrequests.html ... form based authentication is required.");
    ProtectedResource prPathprovisioningrequests = new ProtectedResource( "path", "startswith", "/provisioningrequests.html");
    prPathprovisioningrequests.addRequiredAuthorization( Gadget.gdSecurity.authorization_AUTHENTICATED );
    prPathprovisioningrequests.addRequiredAuthentication( Gadget.gdSecurity.authentication_FORM );
    Gadget.gdSecurity.addProtectedResource(prPathprovisioningrequests);
    
    // form based authentication is required
    log.debug("initProtectedRessources()...protecting provisioningtasks.html ... form based authentication is required.");
    ProtectedResource prPathprovisioningtasks = new ProtectedResource( "path", "startswith", "/provisioningtasks.html");
    prPathprovisioningtasks.addRequiredAuthorization( Gadget.gdSecurity.authorization_AUTHENTICATED );
    prPathprovisioningtasks.addRequiredAuthentication( Gadget.gdSecurity.authentication_FORM );
    Gadget.gdSecurity.addProtectedResource(prPathprovisioningtasks);

    // form based authentication is required
    log.debug("initProtectedRessources()...protecting command.html ... form based authentication is required.");
    ProtectedResource prPathCommand = new ProtectedResource( "path", "startswith", "/command.html");
    prPathCommand.addRequiredAuthorization( Gadget.gdSecurity.authorization_AUTHENTICATED );
    prPathCommand.addRequiredAuthentication( Gadget.gdSecurity.authentication_FORM );
    Gadget.gdSecurity.addProtectedResource(prPathCommand);

    // basic authentication is required
    log.debug("initProtectedRessources()...protecting /api/ ... basic authentication is required.");
    // Unlike the four pages above, which use form authentication, paths starting with /api/
    // require basic authentication.
    ProtectedResource prPathAPI = new ProtectedResource( "path", "startswith", "/api/" );
    prPathAPI.addRequiredAuthorization( Gadget.gdSecurity.authorization_AUTHENTICATED );
    prPathAPI.addRequiredAuthentication( Gadget.gdSecurity.authentication_BASIC );
    Gadget.gdSecurity.addProtectedResource(prPathAPI);

    // Always returns true. Nothing here reports a failed registration.
    return true;
  }

  
   /**
   * refreshes the protected resources; nothing needs to be refreshed here
   * 
   * @param log Logger to do any logs inside
   *  
   * @return true(), when succesfully finished or false()
   */
  public Boolean refreshProtectedResources( Logger log )
  {
    log.info("refreshProtectedResources()...[running]");
    
    // Nothing is rebuilt here, so the resources registered in initProtectedRessources stay
    // unchanged.
    return true;
  }
  
  
  
  /**
   * refreshes the granted authorizations of the DAC session stored in the gdSession parameter "dacsession"
   * 
   * @return true(), when succesfully finished or false()
   *  
   */
   public Boolean refreshGrantedAuthorizations( Logger log, GadgetSession gdSession )
   {
     // retrieve the granted authorizations, eventually again
     DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

     // This expects a DAC session stored under "dacsession" by a successful authenticate. If none
     // is stored, this call throws a NullPointerException.
     dacsession.refreshGrantedAuthorizations();
     
     // save the updated value in the session parameter
     gdSession.saveParameterInSession( "dacsession", dacsession );

     // retrieve the new granted authorizations
     ArrayList<String> grantedauthorizationlist = dacsession.getGrantedAuthorizations();
     // This uses the same filter as authenticate: keep names without an underscore, or those
     // starting with Gadget.NAME plus "_". This method only adds authorizations; it removes none
     // itself.
     if( grantedauthorizationlist != null )
     {
       for( String s : grantedauthorizationlist )
       {
         if( (! s.contains("_") ) || ( s.contains("_") && s.startsWith( Gadget.NAME+"_" ) ) )
         {
           log.debug("...authenticate()...adding granted authorization: " + s);
           gdSession.addGrantedAuthorization(new Authorization(s));
         }
       }
     }
     
     return true;
   }
   

//end class Authorizationhandler.
}
