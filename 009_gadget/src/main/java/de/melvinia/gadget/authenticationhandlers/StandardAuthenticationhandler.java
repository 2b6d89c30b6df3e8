package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;

import java.util.ArrayList;

/**
 * validate and authenticate the user
 * 
 * here you can make some additional checkings if the session shall be established.
 * 
 * validate is called by gadget, when the session shall be established to make additional checks of authentication. authentication itself was already done. Returning "SUCCESS_VALIDATE_SESSION" will establish the session.
 * 
 * authenticate is called by gadget to authenticate the user. returning "SUCCESS_AUTHENTICATE_SESSION" validates the user's authentication.
 * 
 */
public class StandardAuthenticationhandler implements GadgetAuthenticationhandler
{

  /*
   * validate the session; only local accesses are allowed
   * 
   * @param gdRequest the request sent by the client to the server
   * 
   * @param gdSession the Gadget session with the current session id
   * 
   * @param gdResponse the response
   * 
   * @param host the host the request comes from
   * 
   * @return SUCCESS_VALIDATE_SESSION when validation was successful, ERROR_VALIDATE_SESSION in all other cases
   *  
   */
  public String validate( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host )
  {
    // additional checks are done here; returning SUCCESS_VALIDATE_SESSION authorizes the session
    gdRequest.log.info("...validate()...[running]");

    gdRequest.log.info("...validate()...we will analyse if host: " + host + " is in the whitelist of hosts.");
    
    if ( host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("0:0:0:0:0:0:0:1") )
    {
      gdRequest.log.info("...validate()...this is a local access. This is allowed.");
      return "SUCCESS_VALIDATE_SESSION";
    }
    else
    {
      return "ERROR_VALIDATE_SESSION";
    }
  }

  /*
   * authenticate to access resources, which require form authentication not before the user has entered a valid username and password
   * 
   * @param gdRequest the request sent by the client to the server
   * 
   * @param gdSession the Gadget session with the current session id
   * 
   * @param gdResponse the response (not used)
   * 
   * @param username the entered username
   * 
   * @param password the entered password
   * 
   * @return SUCCESS_AUTHENTICATE_SESSION when authentication was successful, ERROR_AUTHENTICATE_SESSION in all other cases
   *  
   */
  public String authenticate( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password )
  {
    // this is only important, when form authentication is required.
    // when logging in, the username and password (clear text) is already detected an given as a parameter. You can do here your own check of username and password.
    gdRequest.log.info("...authenticate()...[running]");

    try
    {
      // detect if a previously entered global DAC session for this user still exists, or if it needs to be reconnected entirely
      DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "global", "dacsession" );
      DACSession newsession = new DACSession( Provisioning.dacconnection, "1", username, password ); // the password is verified in every case
      
      if ( newsession.isAuthenticated() && ( dacsession != null ) && dacsession.username().equalsIgnoreCase( username ) )
      {
        gdRequest.log.info("...authenticate()... a global session for username: " + username + " was found!! USING existing daccord session!" );
      }
      else
      {
        gdRequest.log.info("...authenticate()... NO global session for username: " + username + " found, or the password did not verify it. Using NEW daccord session!" );
        dacsession = newsession;
      }
      
      if( dacsession.isAuthenticated() )
      {
        gdRequest.log.info("...authenticate()...user: " + username + " successfully authenticated.");
        gdSession.saveParameterInSession( "dacsession", dacsession );
        gdSession.saveParameterInSession( "global", "dacsession", dacsession ); // save the dacsession globally
        gdSession.saveParameterInSession( "username", username );
        gdSession.saveParameterInSession( "password_encrypted", dacsession.encrypted_userpassword() );
        
        // retrieve the new granted authorizations
        ArrayList<String> grantedauthorizationlist = dacsession.getGrantedAuthorizations();
        if( grantedauthorizationlist != null )
        {
          for( String s : grantedauthorizationlist )
          {
            if( (! s.contains("_") ) || ( s.contains("_") && s.startsWith( Gadget.NAME+"_" ) ) )
            {
              gdRequest.log.debug("...authenticate()...adding granted authorization: " + s);
              gdSession.addGrantedAuthorization(new Authorization(s));
            }
          }
        }
        
        return "SUCCESS_AUTHENTICATE_SESSION";
      }
      else
      {
        if( dacsession.statusmessage().equalsIgnoreCase("WARNING_USER_WRONGPASSWORD") )
        {
          return "ERROR_AUTHENTICATE_SESSION";
        }
        else return "ERROR_AUTHENTICATE_SESSION";
      }
    }
    catch( DACSessionException e )
    {
      e.printStackTrace();
      return "ERROR_AUTHENTICATE_SESSION";
    }
  }

// end class Authenticationhandler.
}
