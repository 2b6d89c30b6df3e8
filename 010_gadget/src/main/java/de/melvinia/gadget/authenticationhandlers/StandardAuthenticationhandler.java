/*
 * Gadget authentication handler backed by daccord. validate admits a request only when the host
 * string is a loopback address. authenticate checks the credentials by opening a daccord session
 * and reuses a matching global session when one is still authenticated. It then stores the
 * session, username, encrypted password and filtered authorizations in the gadget session. Both
 * methods report the outcome as status strings.
 */
package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Requests;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;

import java.util.ArrayList;

public class StandardAuthenticationhandler implements GadgetAuthenticationhandler
{

  @Override
  public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host)
  {
    gdRequest.log.info("...validate()...[running]");
    gdRequest.log.info("...validate()...we will analyse if host: " + host + " is in the whitelist of hosts.");
    // Only these two exact literals pass; any other spelling of a loopback address, such as the
    // short IPv6 form, gets the error result.
    if (host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("0:0:0:0:0:0:0:1"))
    {
      gdRequest.log.info("...validate()...this is a local access. This is allowed.");
      return "SUCCESS_VALIDATE_SESSION";
    }
    return "ERROR_VALIDATE_SESSION";
  }

  @Override
  public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password)
  {
    gdRequest.log.info("...authenticate()...[running]");

    // we will check for an authenticated user in daccord
    //
    try
    {
      // verify the supplied credentials with a new daccord session
      //
      DACSession session = new DACSession(Requests.dacconnection,"1",username,password);
      if (session.isAuthenticated())
      {
        // check if we have a global session for the user
        //
        DACSession globalsession = (DACSession)gdSession.getParameterFromSession("global","dacsession");
        // The global session replaces the new one only if its username matches, ignoring case, and
        // it is still authenticated; the newly verified session is then not used further.
        if (globalsession!=null && globalsession.username().equalsIgnoreCase(username) && globalsession.isAuthenticated())
        {
          gdRequest.log.info("...authenticate()... a global session for username: " + username + " was found!! USING existing daccord session!");
          session = globalsession;
        }
        else
        {
          gdRequest.log.info("...authenticate()... NO global session for username: " + username + " found. Using NEW daccord session!");
        }
      }
      // Checked again because the new session may have failed, in which case the reuse block above
      // was skipped.
      if (session.isAuthenticated())
      {
        gdRequest.log.info("...authenticate()...user: " + username + " successfully authenticated.");
        
        // save in local and global/user session
        //
        gdSession.saveParameterInSession("dacsession", session);
        // Saving under the global scope lets a later authenticate for the same user find this
        // session in the check above.
        gdSession.saveParameterInSession("global", "dacsession", session);
        
        // save username and encrypted password for later use
        //
        gdSession.saveParameterInSession("username", username);
        gdSession.saveParameterInSession("password_encrypted", session.encrypted_userpassword());
        
        // copy granted authorizations in the session
        //
        ArrayList<String> grantedauthorizationlist = session.getGrantedAuthorizations();
        if (grantedauthorizationlist!=null)
        {
          for (String s : grantedauthorizationlist)
          {
            // filter out not to be copied authorizations
            //
            if (!s.contains("_") || (s.contains("_") && s.startsWith(Gadget.NAME + "_")))
            {
              gdRequest.log.debug("...authenticate()...adding granted authorization: " + s);
              gdSession.addGrantedAuthorization(new Authorization(s));
            }
          }
        }
        return "SUCCESS_AUTHENTICATE_SESSION";
      }
      else if (session.statusmessage().equalsIgnoreCase("WARNING_USER_WRONGPASSWORD"))
      {
        return "ERROR_AUTHENTICATE_SESSION";
      }
      else
      {
        return "ERROR_AUTHENTICATE_SESSION";
      }
    } catch (DACSessionException e)
    {
      // Any DACSessionException raised above is printed and also reported as the error result.
      e.printStackTrace();
      return "ERROR_AUTHENTICATE_SESSION";
    }
  }
  
}
