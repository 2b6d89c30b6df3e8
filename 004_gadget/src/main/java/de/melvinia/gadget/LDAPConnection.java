/*
 * Opens an LDAP or LDAPS connection with a simple bind and records the outcome as a status string
 * plus a message instead of throwing. All of the work happens in the constructor. It builds the
 * JNDI environment, prepares a keystore for SSL when needed, and tries to bind with retries.
 * Callers then check isReady or hasStatusError before using getLDAPContext, and finish with close.
 */
package de.melvinia.gadget;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.Logger;

public class LDAPConnection {

	// status constants
	private final String status_ERROR = "error";
	private final String status_READY = "ready";


	/**
	 * Stays null unless a bind succeeds.
	 */
	private LdapContext ldapcontext = null;
	
	/**
	 * Every constructor path ends by setting this to the error or ready constant.
	 */
	private String status = "";
	private String statusmessage = "";
	
	
	public LdapContext getLDAPContext() {
		return ldapcontext; }
	

	/*
	 * GETTER
	 */

	public String getStatus() {
		return status; }
	
	public Boolean hasStatusError() {
		// The comparison ignores case, and any other status string makes both checks false.
		if (this.getStatus().equalsIgnoreCase(this.status_ERROR) ) {
			return true;
		}
		return false; }
		
	public Boolean isReady() {
		if (this.getStatus().equalsIgnoreCase(this.status_READY) ) {
			return true;
		}
		return false; }
	
	public String getStatusmessage() {
		return statusmessage; }

	/*
	 * SETTER
	 */

	public Boolean setStatus(String status) {
		this.status = status;
		return true; }
		
	public Boolean setStatusmessage(String statusmessage) {
		this.statusmessage = statusmessage;
		return true; }


	/*
	 * CONSTRUCTOR
	 */
	
	public LDAPConnection(
		Logger thislog,
		int retrycount,
		String host,
		int iPort,
		String user,
		String password,
		String keystorepath,
		String ssl,
		String readtimeout,
		String connecttimeout
	) {

		final String keystorepassword = "changeit";
		String message = "";

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put("java.naming.ldap.attributes.binary", "objectSid objectGUID");
		env.put(Context.REFERRAL, "ignore");
		env.put("com.sun.jndi.ldap.read.timeout",readtimeout);
		env.put("com.sun.jndi.ldap.connect.timeout", connecttimeout);
		// Only the exact lowercase string "true" selects LDAPS; anything else uses plain ldap.
		if (ssl.equals("true")) {

			// An existing keystore file is reused as is. If building one fails, the constructor
			// returns before any bind attempt.
			if ( !(new File(keystorepath).exists() ) ) {
				try {
					ActiveDirectoryConnector.analyseSSLCertificateandCreateKeystore(thislog,host,iPort,keystorepath, keystorepassword, connecttimeout);
				} catch (Exception e) {
					this.setStatus(status_ERROR);
					this.setStatusmessage(LDAPMessages.ERROR_LDAP_CONNECTION);
					return;
				}
			} 
			
			env.put(Context.PROVIDER_URL, "ldaps://" + host + ":" + iPort);
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			// The keystore is handed to CustomSocketFactory before JNDI creates sockets through
			// the class named next.
			CustomSocketFactory.setKeystore(keystorepath, keystorepassword, thislog);
			env.put("java.naming.ldap.factory.socket", "de.melvinia.gadget.CustomSocketFactory");
		} else {
			env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + iPort);

		}
		Boolean ldapsuccess = false;
		

		if (!ldapsuccess) {
			int i = 0;
			// Only unclassified errors advance i. With retrycount 2 and repeated unclassified
			// errors, i runs 0, 1, 2 for three attempts. A classified error stops after one
			// attempt. A negative retrycount makes no attempt and leaves an empty message.
			while (i <= retrycount ) {

				try {

					ldapcontext = new InitialLdapContext(env, null);
					ldapsuccess = true;
					break;

				} catch (Exception e) {

					String errorclass = "";
					String errormessage = "";
					// The cause is preferred, so a wrapped java.net exception is classified by its
					// own type.
					if (e.getCause() != null) {
						errorclass = e.getCause().getClass().getCanonicalName();
						errormessage = e.getCause().getLocalizedMessage(); 
					} else {
						errorclass = e.getClass().getCanonicalName();
						errormessage = e.getLocalizedMessage();
					}
					thislog.error("openLDAPConnection()...[ERROR - " + i + "] Error (" + errorclass + ") opening connection with message: " + errormessage);

					// LDAP result code 49 is invalidCredentials.
					if (errorclass.equalsIgnoreCase("javax.naming.AuthenticationException") && errormessage.contains("LDAP: error code 49")) {
						message = LDAPMessages.ERROR_INVALID_CREDENTIALS;
						break;
					} else if (errorclass.equalsIgnoreCase("javax.naming.CommunicationException")) {
						message = LDAPMessages.ERROR_UNKNOWN_HOST;
						break;
					} else if (errorclass.equalsIgnoreCase("java.net.UnknownHostException")) {
						message = LDAPMessages.ERROR_UNKNOWN_HOST;
						break;
					} else if (errorclass.equalsIgnoreCase("java.net.ConnectException")) {
						message = LDAPMessages.ERROR_HOST_UNREACHABLE;
						break;
					} else {
						message =LDAPMessages.ERROR_LDAP_CONNECTION;
						i++;
					}
				}
			}
		}

		if (ldapsuccess) {
			this.setStatus(status_READY);
			this.setStatusmessage(LDAPMessages.SUCCESS_LDAP_CONNECTION);
		} else {
			this.setStatus(status_ERROR);
			this.setStatusmessage(message);
		}


	}

	/*
	 * 
	 * Method: close()
	 * 
	 */
	
	public boolean close() {
		
		if (ldapcontext != null) {
			// Close errors are ignored and the field is not cleared, so close always reports true.
			try { ldapcontext.close(); } catch (NamingException e1) {}
		}

		return true;
	}
}
