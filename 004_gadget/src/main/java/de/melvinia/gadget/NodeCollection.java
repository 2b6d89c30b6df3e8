/*
 * Reads directory entries from Active Directory over LDAP and writes each entry as one delimited
 * data line to the connector response. phase_getnodedata takes the connection and query settings
 * from the request and connects, retrying once with the user name prefixed by the domain. It then
 * hands the LDAP context to writeNodesFromLDAP and closes the connection. writeNodesFromLDAP runs
 * a paged search, repeating the query with the server's cookie until no pages remain, and returns
 * false on error, which the phase turns into an exception.
 */
package de.melvinia.gadget;

import de.melvinia.connector.core.ConnectorRequest;
import de.melvinia.connector.core.ConnectorResponse;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.logging.log4j.Logger;

public class NodeCollection extends de.melvinia.connector.core.NodeCollection {

	public NodeCollection(
		String uniqueid,
		String collectorname,
		String logpath,
		String loglevel,
		String decryptionhash,
		String nodename,
		String callbackurl, 
		String xmlstring,
		String workpath
	) {
		// Passes null for three superclass parameters that this constructor does not receive.
		super(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, null, null, null, callbackurl, xmlstring, workpath);
		
	}	

	
	/*
	 ****************************************************************************
	 *
	 * Phase: getnodedata
	 * 
	 */
	
	public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse ) throws Exception {
		
		thislog.info("----------------------------------------------------------------------");
		thislog.info("phase_getnodedata()...[running]");
		// The phase name is built from the node name, e.g. node "users" gives "USERS_GETDATA".
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_GETDATA");
		
		String domainname = coRequest.getParameter("domainname");
		String ldaphost = coRequest.getParameter("ldaphost");
		String ldapport = coRequest.getParameter("ldapport");
		String ldapuser = coRequest.getParameter("ldapuser");
		String ldappassword = coRequest.getParameter("ldappassword");
		String ldaptimeout = coRequest.getParameter("ldaptimeout");
		String ldapssl = coRequest.getParameter("ssl");
		String ldapkeystorepath = coRequest.getParameter("keystorepath");
		// Plain concatenation, so the separator must come from one of the two parts: "/work/" plus
		// "certs/ad.jks" gives "/work/certs/ad.jks".
		String ldapkeystorefile = collectorworkpath + ldapkeystorepath;
		String getrelationfromgroup= coRequest.getParameter("getrelationfromgroup");
		
		thislog.debug("phase_getnodedata()...domainname: " + domainname);
		thislog.debug("phase_getnodedata()...ldaphost: " + ldaphost);
		thislog.debug("phase_getnodedata()...ldapport: " + ldapport);
		thislog.debug("phase_getnodedata()...ldapuser: " + ldapuser);
		// Only the presence of the password is logged, never its value.
		if (ldappassword != null) thislog.debug("phase_getnodedata()...ldappassword: successfully read");
		thislog.debug("phase_getnodedata()...ldaptimeout: " + ldaptimeout);
		thislog.debug("phase_getnodedata()...ldapssl: " + ldapssl);
		thislog.debug("phase_getnodedata()...ldapkeystorepath: " + ldapkeystorepath);
		thislog.debug("phase_getnodedata()...ldapkeystorefile: " + ldapkeystorefile);
		thislog.debug("phase_getnodedata()...getrelationfromgroup: " + getrelationfromgroup);

		thislog.info("phase_getnodedata()...trying to open a connection to Active Directory.");
		// Integer.parseInt throws on a missing or non-numeric port, which ends the phase with that
		// exception.
		LDAPConnection ldapconnection = new LDAPConnection(thislog, 3, ldaphost, Integer.parseInt(ldapport), ldapuser, ldappassword, ldapkeystorefile, ldapssl, ldaptimeout, ldaptimeout);

		if (ldapconnection == null || !ldapconnection.isReady()) {
			thislog.info("phase_getnodedata()...trying to open a connection to Active Directory with domainname.");
			// Second attempt in down-level logon form, e.g. domain "CORP" and user "jdoe" become
			// "CORP\jdoe".
			ldapuser=domainname + "\\" + ldapuser;
			ldapconnection = new LDAPConnection(thislog, 3, ldaphost, Integer.parseInt(ldapport), ldapuser, ldappassword, ldapkeystorefile, ldapssl, ldaptimeout, ldaptimeout);
		}
		
		if (ldapconnection != null && ldapconnection.isReady()) {
			thislog.info("phase_getnodedata()...successfully created connection to Active Directory.");
		} else {
			thislog.error("phase_getnodedata()...[ERROR] Unable to connect to Active Directory.");
			// The exception message carries the connection's status text, so callers see why the
			// connection failed.
			throw new Exception(ldapconnection.getStatusmessage());
		}

		String ldapbasedn = coRequest.getParameter("ldapbasedn");
		String ldapfilter = coRequest.getParameter("ldapfilter");
		String ldapscope = coRequest.getParameter("ldapscope");
		String ldapattributes = coRequest.getParameter("ldapattributes");
		
		// The array is split from the raw parameter, while the comparison string passed below has
		// been through removeUnwantedChars.
		String[] ldapattributesArr = ldapattributes.toString().split(",");
		String ldappagedresults = coRequest.getParameter("ldappagedresults");
		
		thislog.debug("phase_getnodedata()...ldapbasedn: " + ldapbasedn);
		thislog.debug("phase_getnodedata()...ldapfilter: " + ldapfilter);
		thislog.debug("phase_getnodedata()...ldapscope: " + ldapscope);
		thislog.debug("phase_getnodedata()...ldapattributes: " + ldapattributes);
		thislog.debug("phase_getnodedata()...ldappagedresults: " + ldappagedresults);
		
		thislog.info("phase_getnodedata()...trying to query Active Directory.");

		Boolean success = writeNodesFromLDAP(thislog, collectorworkpath, coRequest, coResponse,
			ldapconnection.getLDAPContext(),
			ldapbasedn,
			ldapfilter,
			ActiveDirectoryConnector.removeUnwantedChars(ldapscope),
			ldappagedresults,
			ActiveDirectoryConnector.removeUnwantedChars(ldapattributes),
			ldapattributesArr);

		// A false result is reported as ERROR_GET_XML; data lines written before the failure
		// remain in the response.
		if (!success) {
			thislog.error("phase_getnodedata()...[ERROR] LDAP Search not successfull.");
			throw new Exception("ERROR_GET_XML");
		} else {
			thislog.info("phase_getnodedata()...successfully queried Active Directory.");
		}
		
		// close connection
		try {
			// Errors on close are ignored because the data has already been written.
			ldapconnection.close();
		} catch (Exception e) {
			// ignore
		}
		
		return;

	}
	
	/*
	 ****************************************************************************
	 *
	 * Method: writeNodesFromLDAP
	 * 
	 */

	private Boolean writeNodesFromLDAP(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse,
		LdapContext ldapcontext,
		String ldapbasedn,
		String ldapfilter,
		String ldapscope,
		String ldappagedresults,
		String attributeString,
		String[] ldapattributesArr) {

		// SearchControls takes this limit in milliseconds, so 10000000 allows about 2.8 hours per
		// search.
		Integer itimelimit = 10000000;
		try {
					
			// The page size parameter must be numeric; a parse error is caught below and yields
			// false.
			int pageSize = Integer.parseInt(ldappagedresults);

			SearchControls searchCtls = new SearchControls();

			// Specify the attributes to return
			searchCtls.setReturningAttributes(ldapattributesArr);

			// set timeout
			searchCtls.setTimeLimit(itimelimit);

			// Only "SUB" selects a subtree search; "ONE" and every other value search one level
			// below the base.
			if (ldapscope.equalsIgnoreCase("SUB")) {
				searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			} else if (ldapscope.equalsIgnoreCase("ONE")) {
				searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			} else {
				searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}


			// Activate paged results
			Control[] ctls = new Control[] { new PagedResultsControl(pageSize, Control.NONCRITICAL) };
			// NONCRITICAL lets a server that does not support paging return results without
			// failing the search.
			ldapcontext.setRequestControls(ctls);
			
			byte[] cookie = null;

			do {
				
				// Perform the search
				NamingEnumeration results = null;
				try {
					// A search failure is rethrown as ERROR_QUERYING_AD, which the outer catch
					// turns into a false result.
					results = ldapcontext.search(ldapbasedn, ldapfilter, searchCtls);
				} catch (Exception e) {
					thislog.error("writeNodesFromLDAP()...[ERROR]: ", e);
					throw new Exception("ERROR_QUERYING_AD");
				}
				
			
				try {
					while (results != null && results.hasMoreElements()) {

						// Starts each entry with the full requested list; every returned attribute
						// is removed from it so that only the attributes missing from this entry
						// remain.
						String attributeStringToCompare = attributeString;
						String line = "";
						//write distinguished name (dn) from a single search result
						SearchResult sr = (SearchResult) results.next();
						// Each line starts with the quoted distinguished name, and each attribute
						// value is appended as ;"name:value", so a multi-valued attribute appears
						// once per value.
						line = line + "\"dn:" + sr.getNameInNamespace() + "\"";

						Attributes attrs = sr.getAttributes();
						NamingEnumeration attrsids = attrs.getIDs();
						while (attrsids != null && attrsids.hasMoreElements()) {
							String attrid = (String) attrsids.next();
							NamingEnumeration attrvalues = attrs.get(attrid).getAll();
							while (attrvalues != null && attrvalues.hasMoreElements()) {
				
								String attrvalue = "";
								// objectSid and objectGUID come back as byte arrays and are
								// converted to text by the helper methods; every other value is
								// cast to String.
								if (attrid.equalsIgnoreCase("objectsid")) {
									byte[] returnsid = (byte[])attrvalues.next();
									String SID = ActiveDirectoryConnector.getSIDAsString(returnsid);
									attrvalue = SID;
								} else if (attrid.equalsIgnoreCase("objectguid")) {
									byte[] returnsid = (byte[])attrvalues.next();
									String SID = ActiveDirectoryConnector.getGUID(returnsid);
									attrvalue = SID;
								} else {
									attrvalue = (String) attrvalues.next(); 
								}
								// Removing "name," first and then "name" alone also covers the
								// last entry in the list, which has no trailing comma.
								attributeStringToCompare = attributeStringToCompare.replace(attrid + ",", "");
								attributeStringToCompare = attributeStringToCompare.replace(attrid, "");
								String text = attrvalue;
								text = text.replace("'", "'");
								// Acute accents, typographic quotes and backticks all become a
								// plain apostrophe.
								text = text.replace("\u00b4", "'");
								text = text.replace("\u2019", "'");
								text = text.replace("`", "'");
								text = text.replace("\u2018", "'");
								// Line breaks are removed so each entry stays on exactly one
								// output line.
								text = text.replace("\n", "").replace("\r", "");
								line = line + ";\"" + attrid + ":" + text + "\"";
							}
							attrvalues.close();
							attrvalues = null;
						}
						// add empty attributes that have no values
						String[] attributesToAdd = attributeStringToCompare.toString().split(",");
						// Requested attributes the entry lacks are appended with an empty value,
						// e.g. requesting "cn,mail,phone" for an entry with only cn and mail adds
						// ;"phone:" at the end.
						for (int i = 0; i < attributesToAdd.length; i++) {
							if (!attributesToAdd[i].equals("") && attributesToAdd[i] !=null) {
								line = line + ";\"" + attributesToAdd[i] + ":\"";
							}
						}

						// Example line: "dn:CN=Ann,DC=corp";"cn:Ann";"mail:a@corp";"phone:".
						coResponse.writeDataLine(line);
						attrs = null;
						
					}
					
				} catch (Exception e) {
					thislog.error("writeNodesFromLDAP()...[ERROR]: ", e);
					return false;
				}
				
			// Examine the paged results control response
            Control[] controls = ldapcontext.getResponseControls();
            // The cookie from the response control asks for the next page; the control is re-sent
            // with it, and a null or empty cookie ends the loop.
            cookie = ActiveDirectoryConnector.parseControls(controls);
		    			
			results.close();
			results=null;
			
			// Re-activate paged results
			ldapcontext.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.NONCRITICAL) });

			} while (cookie != null && cookie.length != 0);

			// Reached only after the last page has been written.
			return true;
			
		} catch (Exception e) {
			// Any exception outside the per-entry loop, including a failed search, ends the method
			// with false.
			thislog.error("getNodeXMLfromLDAP()...[ERROR] Error iterating over results.", e);
			return false;
		}

	}

}
