/*
 * Collects relation data from Active Directory for one node collection. phase_getrelationdata
 * reads connection and query parameters from the ConnectorRequest, opens an LDAPConnection
 * (retrying once with a domain-qualified user), and hands its LDAP context to
 * writeRelationsFromLDAP. That method runs a paged LDAP search and writes one quoted
 * sourcedn/targetdn line to the ConnectorResponse for each value of the first requested attribute.
 * A failed connection or a failed search ends the phase with an exception carrying a short error
 * message.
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

/**
 * Extends the connector core RelationCollection; only the data-gathering phase is overridden, and
 * the constructor just forwards its arguments.
 */
public class RelationCollection extends de.melvinia.connector.core.RelationCollection {

	/********************************************************************************************************************************
	 * 
	 * Constructor
	 *
	 *********************************************************************************************************************************/
	public RelationCollection(	String uniqueid, 
								String collectorname, 
								String logpath, 
								String loglevel, 
								String decryptionhash, 
								String nodename,
								String callbackurl,
								String xmlstring,
								String workpath) {
		// Three superclass arguments, placed between nodename and callbackurl, are passed as null;
		// the other values are forwarded in their original order.
		super (uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, null, null, null, callbackurl, xmlstring, workpath);
	}
	
	

	/*********************************************************************************************************************************
	 * 
	 * Phase getrelationdata
	 * 
	 * The phase getrelationdata gets the data from the source system.
	 *
	 *********************************************************************************************************************************/
	@Override
	public void phase_getrelationdata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception	{
		thislog.info("----------------------------------------------------------------------");
		thislog.info("phase_getrelationdata()...[running]");
		// The phase name is the upper-cased node name plus _GETDATA, e.g. node adusers gives
		// ADUSERS_GETDATA.
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase()+"_GETDATA");
		
		String ldaphost=coRequest.getParameter("ldaphost");
		String domainname=coRequest.getParameter("domainname");
		String ldapport=coRequest.getParameter("ldapport");
		String ldapuser=coRequest.getParameter("ldapuser");
		String ldappassword=coRequest.getParameter("ldappassword");
		String ldaptimeout=coRequest.getParameter("ldaptimeout");
		String ldapssl=coRequest.getParameter("ssl");
		String ldapkeystorepath=coRequest.getParameter("keystorepath");
		// No separator is inserted, so keystorepath is appended directly to the collector work
		// path; e.g. /work/c1/ and ks.jks give /work/c1/ks.jks.
		String ldapkeystorefile=collectorworkpath+ldapkeystorepath;
		String getrelationfromgroup=coRequest.getParameter("getrelationfromgroup");

		thislog.debug("phase_getrelationdata()...domainname: "+domainname);
		thislog.debug("phase_getrelationdata()...ldaphost: "+ldaphost);
		thislog.debug("phase_getrelationdata()...ldapport: "+ldapport);
		thislog.debug("phase_getrelationdata()...ldapuser: "+ldapuser);
		// Only the fact that a password was supplied is logged, never its value.
		if (ldappassword!=null) {thislog.debug("phase_getrelationdata()...ldappassword: successfully read");}
		thislog.debug("phase_getrelationdata()...ldaptimeout: "+ldaptimeout);
		thislog.debug("phase_getrelationdata()...ldapssl: "+ldapssl);
		thislog.debug("phase_getrelationdata()...ldapkeystorepath: "+ldapkeystorepath);
		thislog.debug("phase_getrelationdata()...ldapkeystorefile: "+ldapkeystorefile);
		thislog.debug("phase_getrelationdata()...getrelationfromgroup: "+getrelationfromgroup);

		thislog.info("phase_getrelationdata()...trying to open a connection to Active Directory.");
		// ldapport must be a decimal integer, otherwise Integer.parseInt throws
		// NumberFormatException before any connection is tried; ldaptimeout fills both timeout
		// positions of the constructor.
		LDAPConnection ldapconnection=new LDAPConnection(thislog, 3, ldaphost, Integer.parseInt(ldapport), ldapuser, ldappassword, ldapkeystorefile, ldapssl, ldaptimeout, ldaptimeout);
		
		//try domain if normal connect failed
		if (ldapconnection==null || !ldapconnection.isReady()) {
			thislog.info("phase_getnodedata()...trying to open a connection to Active Directory with domainname.");
			ldapuser=domainname+"\\"+ldapuser;
			ldapconnection=new LDAPConnection(thislog, 3, ldaphost, Integer.parseInt(ldapport), ldapuser, ldappassword, ldapkeystorefile, ldapssl, ldaptimeout, ldaptimeout);
		};
		
		if (ldapconnection!=null && ldapconnection.isReady()) {
			thislog.info("phase_getrelationdata()...successfully created connection to Active Directory.");
			
			String ldapbasedn=coRequest.getParameter("ldapbasedn");
			String ldapfilter=coRequest.getParameter("ldapfilter");
			String ldapscope=coRequest.getParameter("ldapscope");
			String ldapattributes=coRequest.getParameter("ldapattributes");
			// The list is split on commas without trimming, and its first entry decides which
			// attribute becomes the relation target, e.g. member,cn makes member the target.
			String[] ldapattributesArr=ldapattributes.toString().split(",");
			String ldappagedresults=coRequest.getParameter("ldappagedresults");

			thislog.debug("phase_getrelationdata()...ldapbasedn: "+ldapbasedn);
			thislog.debug("phase_getrelationdata()...ldapfilter: "+ldapfilter);
			thislog.debug("phase_getrelationdata()...ldapscope: "+ldapscope);
			thislog.debug("phase_getrelationdata()...ldapattributes: "+ldapattributes);
			thislog.debug("phase_getrelationdata()...ldappagedresults: "+ldappagedresults);

			thislog.info("phase_getrelationdata()...trying to query Active Directory.");
			// Scope and the attribute string pass through removeUnwantedChars, while the split
			// array comes from the unfiltered parameter.
			Boolean success=writeRelationsFromLDAP(thislog, collectorworkpath, coRequest, coResponse, 
							ldapconnection.getLDAPContext(), 
							ldapbasedn, 
							ldapfilter, 
							ActiveDirectoryConnector.removeUnwantedChars(ldapscope), 
							ldappagedresults, 
							ActiveDirectoryConnector.removeUnwantedChars(ldapattributes),  
							ldapattributesArr);

			// A false result from the search becomes an exception with the message ERROR_GET_XML,
			// so the phase never returns normally after a failed query.
			if (!success) {
				thislog.error("phase_getrelationdata()...[ERROR] LDAP Search not successfull.");
				throw new Exception("ERROR_GET_XML");				
			};

			thislog.info("phase_getrelationdata()...successfully queried Active Directory.");
			// Errors while closing are ignored so that a completed query still ends the phase
			// normally.
			try {
				ldapconnection.close();
			} catch (Exception e) {
			};
			return;
		}
		else {
			thislog.error("phase_getrelationdata()...[ERROR] Unable to connect to Active Directory.");
			// The exception carries the connection's own status message, so the caller sees why
			// the second attempt failed.
			throw new Exception(ldapconnection.getStatusmessage());
		}
	}
	
	

	/*********************************************************************************************************************************
	 * 
	 * private writeRelationsFromLDAP
	 * 
	 * A simple LDAP relation query
	 *
	 *********************************************************************************************************************************/
	private Boolean writeRelationsFromLDAP(	Logger thislog, 
											String collectorworkpath,
											ConnectorRequest coRequest, 
											ConnectorResponse coResponse,
											LdapContext ldapcontext, 
											String ldapbasedn, 
											String ldapfilter, 
											String ldapscope, 
											String ldappagedresults, 
											String attributeString, 
											String[] ldapattributesArr) {
		
		// SearchControls takes the limit in milliseconds, so 10000000 allows a search of up to
		// 10000 seconds.
		Integer itimelimit=10000000;
		
		try {		
			// A non-numeric page size throws here and is caught by the outer handler, which
			// returns false.
			int pageSize = Integer.parseInt(ldappagedresults);  				// record page size
			
			SearchControls searchCtls = new SearchControls();			
			searchCtls.setReturningAttributes(ldapattributesArr);
			searchCtls.setTimeLimit(itimelimit);

			// 2 and 1 are SearchControls.SUBTREE_SCOPE and ONELEVEL_SCOPE; SUB matches
			// case-insensitively, and any other value, including ONE, searches one level below the
			// base DN.
			if (ldapscope.equalsIgnoreCase("SUB")) {searchCtls.setSearchScope(2);}
			else if (ldapscope.equalsIgnoreCase("ONE")) {searchCtls.setSearchScope(1);}
			else {searchCtls.setSearchScope(1);};
				
			// The first request carries no cookie, so the server returns the first page; the
			// control is marked non-critical.
			Control[] ctls = {new PagedResultsControl(pageSize, false)};
			ldapcontext.setRequestControls(ctls);
			
			byte[] cookie = null;			
			// Each pass repeats the same search with the request controls set at the end of the
			// previous pass; with 2500 matching entries and a page size of 1000, three passes run
			// before an empty or null cookie ends the loop.
			do {
				NamingEnumeration results=null;
				
				try {
					results=ldapcontext.search(ldapbasedn, ldapfilter, searchCtls);
				} catch (Exception e) {
					thislog.error("getRelationXMLfromLDAP()...[ERROR]: ", e);
					// A failed search is rethrown as ERROR_QUERYING_AD, which the outer catch logs
					// and turns into false.
					throw new Exception("ERROR_QUERYING_AD");
				};

				try {
					while (results != null && results.hasMoreElements()) {
						String line="";
						SearchResult sr = (SearchResult)results.next();
						String userdn=sr.getNameInNamespace();
						Attributes attrs=sr.getAttributes();						
						
						NamingEnumeration attrsids=attrs.getIDs();
						while (attrsids!=null && attrsids.hasMoreElements()) {
							String attrid=(String) attrsids.next();
							// Every value of every returned attribute is read, but only values of
							// the target attribute produce output.
							NamingEnumeration attrvalues=attrs.get(attrid).getAll();
							while (attrvalues!=null && attrvalues.hasMoreElements()) {
								// The line is rebuilt for each value, so each value becomes its
								// own record starting with the entry's full DN.
								line="\"sourcedn:"+userdn+"\"";
								String attrvalue="";
								// objectSid and objectGUID arrive as byte arrays and are turned
								// into text by ActiveDirectoryConnector helpers; any other value
								// is expected to be a String.
								if (attrid.equalsIgnoreCase("objectsid")) {
									byte [] returnsid = (byte []) attrvalues.next();  							    
									String SID = ActiveDirectoryConnector.getSIDAsString(returnsid);  	
									attrvalue=SID;			
								}
								else if (attrid.equalsIgnoreCase("objectguid")) {
									byte [] returnsid = (byte []) attrvalues.next();  							    
									String SID = ActiveDirectoryConnector.getGUID(returnsid);  	
									attrvalue=SID;												
								}
								else {
									attrvalue=(String) attrvalues.next();
								};
								// Example: with attributes member,cn, an entry with two member
								// values writes two lines of the form "sourcedn:<entry
								// DN>";"targetdn:<member value>".
								if (attrid.equalsIgnoreCase(ldapattributesArr[0])) {
										// Backtick and typographic quote characters in the value
										// are replaced by a plain apostrophe before the line is
										// written.
										String text=attrvalue;
										text=text.replace("'","'");
										text=text.replace("´","'");
										text=text.replace("’","'");
										text=text.replace("`","'");
										text=text.replace("‘","'");
	
										line=line+";\"targetdn:"+text+"\"";								
										coResponse.writeDataLine(line);
								};
							};
							attrvalues.close();
	    					attrvalues=null;
						};
						attrs=null;
					};
				} catch (Exception e) {
					// Any error while reading results stops the method with false; lines already
					// passed to writeDataLine are not withdrawn here.
					thislog.error("getRelationXMLfromLDAP()...[ERROR]: ",e);
					return false; 
				};

				// The cookie is read from the response controls before the enumeration is closed
				// and is sent with the next request, so the server returns the following page.
				cookie = ActiveDirectoryConnector.parseControls(ldapcontext.getResponseControls());
				results.close();
				results=null;

				ldapcontext.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, false)});

			} while (cookie != null && cookie.length!=0);

			return true;
		}
		catch(Exception e) {
			thislog.error("getRelationXMLfromLDAP()...[ERROR] Error iterating over results.", e);
			return false;
		}
	};
}
