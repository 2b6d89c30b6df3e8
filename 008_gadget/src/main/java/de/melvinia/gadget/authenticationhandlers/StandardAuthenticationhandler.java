package de.melvinia.gadget.authenticationhandlers;

import de.melvinia.gadget.GadgetAuthenticationhandler;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Policies;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;

/**
 * This is the Standardauthenticationhandler. These handlers tests validates and authenticates a user.
 */
public class StandardAuthenticationhandler implements GadgetAuthenticationhandler
{
	/**
	 * Validates the request. Only local access (127.0.0.1 or 0:0:0:0:0:0:0:1) is allowed.
	 * @param gdRequest - the Requst from the Client
	 * @param gdSession - the Session from the Client.
	 * @param gdResponse - the Response from Client.
	 * @param host - the host from which is called.
	 * @return SUCCESS_VALIDATE_SESSION for a local access, otherwise ERROR_VALIDATE_SESSION
	 */
	public String validate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String host)
	{
		//here you can put some line of codes like... 
		//- permissted hosts
		//- session timeout
		//- ......
		gdRequest.log.info("...validate()...[running]");
		
		gdRequest.log.info("...validate()...we will analyse if host: " + host + " is in the whitelist of hosts.");
		// Only these two exact literal forms pass; any other spelling of a loopback address, such
		// as "::1" or another 127.x address, is rejected. A null host throws a
		// NullPointerException here rather than returning an error.
		if (host.equalsIgnoreCase("127.0.0.1")==false && host.equalsIgnoreCase("0:0:0:0:0:0:0:1")==false  )
		{
			return "ERROR_VALIDATE_SESSION";
		}
		
		//here maybe you will add some checks about session timeouts, or if the host is in a valid range or so....
		gdRequest.log.info("...validate()...this is a local access. This is allowed.");
		return "SUCCESS_VALIDATE_SESSION";
	}
	
	
	/**
	 * Authenticates the user. On success the DACSession and the username are stored in the session.
	 * @param gdRequest - the Requst from the Client
	 * @param gdSession - the Session from the Client.
	 * @param gdResponse - the Response from Client.
	 * @param username - the name of the user
	 * @param password - the password of the user
	 * @return SUCCESS_AUTHENTICATE_SESSION on success, otherwise ERROR_AUTHENTICATE_SESSION
	 */
	public String authenticate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String username, String password)
	{
		DACSession dacsession;
		
		gdRequest.log.info("...authenticate()...[running]");
		
		try 
		{
			// The session is always opened with the fixed second argument "1", whatever the user
			// or request.
			dacsession = new DACSession(Policies.dacconnection, "1", username, password);
			
			if (dacsession.isAuthenticated()==true)
			{
				gdRequest.log.info("...authenticate()...user: " + username + " successfully authenticated.");
				// Both values are stored only after isAuthenticated() is true, so a failed attempt
				// never leaves a session marked as logged in.
				gdSession.saveParameterInSession("dacsession", dacsession);
				gdSession.saveParameterInSession("username", username);
				return "SUCCESS_AUTHENTICATE_SESSION";
			}
			else if(dacsession.statusmessage().equalsIgnoreCase("WARNING_USER_WRONGPASSWORD")==true)
			{
				return "ERROR_AUTHENTICATE_SESSION";
			}
			else
			{
				return "ERROR_AUTHENTICATE_SESSION";
			}
		} 
		catch (DACSessionException e) 
		{
			// The exception is turned into the ordinary error result, so the caller sees the same
			// outcome as for rejected credentials.
			e.printStackTrace();
			return "ERROR_AUTHENTICATE_SESSION";
		}
	}
}
