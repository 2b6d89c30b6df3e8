/*
 * Runs a directory connector on Gadget: initialize removes a bin/init marker file, sets up file
 * logging, then runs initstate1, which needs a configured connector id, and initstate2, which
 * creates the work, log, resource and connector folders and stores them in static fields. Only
 * when both steps succeed is the marker written again; destroy deletes it. analyseLDAPConnection
 * probes port 636 with analyseSSLCertificateandCreateKeystore, connects over SSL to the
 * certificate name or over plain 389 when none was found, and collects base DNs, domain and host
 * name as XML. getLDAPPreview runs a bounded search, decoding SID and GUID values, using a
 * keystore under the static workpath that initstate2 sets.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Logger;

/**
 * class to process all commands/stuff for the daccord
 * GAT betwee daccord gat and activedirectory ldap bridge
 * 
 */
public class ActiveDirectoryConnector extends Gadget 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Both initialization steps set this to "2", whichever of them runs.
	 */
	private static String initstate = "0";
	public final static String SUPPORTEDDACCORDVERSION = "213";
	public final static String CONNECTORVERSION = "213";
    /**
     * Static paths filled in by initstate2 and shared by the static helpers; each ends with a
     * separator, and after startup workpath holds the same value as connectorpath.
     */
    public static String workpath;
    public static String resourcepath;
    public static String connectorpath;
    public static String logpath;
	
	/**
	 * set gadget specific params
	 */
	public void prepare()
	{
		// NAME and PATH feed the folder layout built in initstate2 and the reconfigure URL logged
		// by both init steps, so they need to be set before initialize runs.
		PROJECTNAME	= "daccord-activedirectory-connector";
		VERSION 	= "2.1.3";
		NAME 		= "ActiveDirectoryConnector";
		DESCRIPTION = "the daccord activedirectory connector";
		PATH 		= "activedirectoryconnector";
		ENVNAME		= "DAC_ACTIVEDIRECTORYCONNECTOR_HOME";
	}
	
	/**
	 * start endpoint, initialize params
	 * @throws Exception 
	 */
	public void initialize() throws Exception 
	{ 
        /**
         * write init file
         */
        log.info("initialize()...[running]");
		// The marker under <resourcepath>bin is removed first, so a start that fails in either
		// step leaves no marker behind; it is written again at the same path only after both steps
		// succeed.
		String initfilepath = gdConfig.getResourcepath()+"bin"+File.separator+"init";
		File fInit = new File(initfilepath);
		if (fInit.exists())
		{
			fInit.delete();
		}
		
		/**
		 * initalize logging
		 */
        log	= prepareFileLogger(
        		gdConfig.getParameter("loglevel"),				// log level
        		gdConfig.getParameter("logpath"),				// log path
        		gdConfig.getParameter("logfile"), 				// log name
        		gdConfig.getParameter("logfilesizemax"),		// log filesize max
        		gdConfig.getParameter("logfilebackupindexmax"),	// log file backup index max
        		null); 											// no Appender
        
		// log startup
        log.info(seperator);
        log.info("startup()...Starting " + NAME + " (Version " + VERSION + ").");
        
        /**
         * get connector params
         */
        Boolean initsuccess = initstate1();
        
        // Step 2 runs only when step 1 passed, so a missing connector id stops startup before any
        // folder is created.
        if (initsuccess == true)
        {
        	initsuccess = initstate2();
        }
        
		/**
		 * check connectionparams
		 */
        if (initsuccess == true)
        {
    		// The marker holds a single initsuccess node with the value true and is written to the
    		// same File that was deleted above.
    		XML xmlInit = new XML("init");    	    
    	    xmlInit.appendNode( "initsuccess", String.valueOf(initsuccess));	
    	    xmlInit.toFile(fInit);
    	    
        	log.info("**********************************************************");
        	log.info("**                                                      **");
        	log.info("**                     S U C C E S S                    **");        	
    		log.info("**                                                      **");
        	log.info("**********************************************************");
        	
        	// log max and free memory
            long freemem = getFreeMemory();
            // getFreeMemory returns bytes, so the division logs kilobytes, e.g. 268435456 bytes
            // are logged as 262144 kbytes.
            log.info("startup()...Free Memory: "+(freemem/1024)+" kbytes.");
            return;
        }
        else // error => stop service
        {
        	log.info("**********************************************************");
        	log.info("**                                                      **");
        	log.info("**                     E R R O R                        **"); 
        	log.info("**                                                      **");
        	log.info("**********************************************************");
        	// The message is the same whichever step failed; the specific cause is only in the log
        	// lines written by initstate1 or initstate2.
        	throw new Exception("ERROR_INIT_CONFIGURATION");
        }
	}
	
	@Override
	public void destroy() 
	{
		log.info("destroy()...[running]");
        log.info("shutdown()...Stopping "+NAME+".");

		// write init file
		String initfilepath = gdConfig.getResourcepath()+"bin"+File.separator+"init";
		// Deleting the marker on shutdown means no marker is left once the connector has stopped,
		// matching the state before a successful initialize.
		File fInit = new File(initfilepath);
		if (fInit.exists())
		{
			fInit.delete();
		}
		        
        log.info("shutdown()..."+NAME+" successfully stopped.");
        log.info(seperator);
		super.destroy();
	}
	
	/**
	 * Checks that a non-empty connectorid is configured; it never throws to initialize but logs
	 * the reason and returns false, leaving the decision to stop to the caller.
	 */
	private boolean initstate1() 
	{
		log.info("startup()...processing initialization step 1.");
		initstate = "2";
		Boolean success = false;
		
		try 
		{
			String connectorid = gdConfig.getParameter("connectorid","connector");
			// equalsIgnoreCase("") matches only the empty string, so an id made of spaces passes
			// this check.
			if ((connectorid == null) || connectorid.equalsIgnoreCase("")) 
			{
				throw new Exception("ERROR_CONNECTORID_MISSING");
			}
					
			log.info("startup()...connectorid: "+connectorid);
			
			// set success => continue with state2
			success = true;
		} 
		catch (Exception e) 
		{
			String message = "";
			// The known message is turned into a readable log line; any other exception gets the
			// generic text and its stack trace is printed.
			switch(e.getLocalizedMessage())
			{
				case "ERROR_CONNECTORID_MISSING":
				{
					message = "[ERROR]...the connector is not configured.";
					break;
				}	
				default:
				{
					message = "[ERROR]...error initializing.";
					e.printStackTrace();
					break;
				}
			}

			log.error(message);
			success = false;
		}
		
		if (success == true)
		{
			log.info("startup()...successfully processed initialization step 1.");			
		}
		else
		{
			log.error("startup()...failed to process initalization step 1.");
			log.error("startup()...please (re)configure the connector url: http://{host:port}/"+Gadget.PATH+"/index.html");
		}
		
		return success;
	}

	/**
	 * Resolves the configured workpath and the resource path, creates the folders it needs and
	 * publishes them in the static path fields; any exception becomes a logged false result.
	 */
	private boolean initstate2() 
	{
		log.info("startup()...processing initialization step 2.");
		initstate = "2";
		Boolean success = false;
		
		try 
		{
			/**
			 * initialize paths, check them and create them	
			 */
			String workpath = gdConfig.getParameter("workpath","connector");
			if ((workpath == null) || workpath.equalsIgnoreCase("")) 
			{
				throw new Exception("ERROR_WORKPATH_MISSING");
			}

			// Appending the separator keeps the concatenations below valid, e.g. /opt/work becomes
			// /opt/work/ and the log path becomes /opt/work/logs/.
			if (!workpath.endsWith(File.separator)) 
			{ 
				workpath = workpath + File.separator; 
			}
			
			// This first value is replaced at the end of the method by connectorpath, which is
			// built the same way as <workpath>Connector/<NAME>/.
			ActiveDirectoryConnector.workpath =  workpath+"Connector"+File.separator+NAME+File.separator;		
			log.info("startup()...working path: "+workpath);			
			File fWorkpath = new File(workpath);
			if (fWorkpath.exists() == false)
			{
				log.info("startup()...workpath does not exists, we will create it now.");	
				// mkdir creates only the last folder level, so the parent of the configured
				// workpath has to exist already.
				fWorkpath.mkdir();
			}
			
			// The log folder lies directly under workpath, beside the Connector folder rather than
			// inside it.
			logpath = workpath + "logs" + File.separator;
			log.info("startup()...logging path: "+logpath);
			File fLogpath = new File(logpath);
			if (fLogpath.exists() == false)
			{
				log.info("startup()...logpath does not exists, we will create it now.");	
				fLogpath.mkdir();
			}
			
			String resourcepath = gdConfig.getResourcepath();
			if (!resourcepath.endsWith(File.separator)) 
			{ 
				resourcepath = resourcepath + File.separator; 
			}
			// The resource folder is the res subfolder of the configured resource path, e.g.
			// /opt/app/ gives /opt/app/res/.
			ActiveDirectoryConnector.resourcepath = resourcepath+"res"+File.separator;
			log.info("startup()...resource path: "+ActiveDirectoryConnector.resourcepath);
			File fResourcepath = new File(ActiveDirectoryConnector.resourcepath);
			if (fResourcepath.exists() == false)
			{
				log.info("startup()...resourepath does not exists, we will create it now.");	
				fResourcepath.mkdir();
			}
			
			// The Connector folder is created before its NAME subfolder below because mkdir makes
			// one level at a time.
			String connectorpath = workpath+"Connector"+File.separator;			
			File fConnectorpath = new File(connectorpath);
			if (fConnectorpath.exists() == false)
			{
				log.info("startup()...connectorpath does not exists, we will create it now.");	
				fConnectorpath.mkdir();
			}
			
			ActiveDirectoryConnector.connectorpath = connectorpath+Gadget.NAME+File.separator;
			log.info("startup()...connector path: "+ActiveDirectoryConnector.connectorpath);
			File fThisconnectorpath = new File(ActiveDirectoryConnector.connectorpath);
			if (fThisconnectorpath.exists() == false)
			{
				log.info("startup()...this connectorpath: "+ActiveDirectoryConnector.connectorpath+" does not exists, we will create it now.");	
				fThisconnectorpath.mkdir();
			}
			
			// set connectorpath to workpath
			ActiveDirectoryConnector.workpath = ActiveDirectoryConnector.connectorpath;
			
			// Reached only if every step above finished without an exception; workpath and
			// connectorpath now point to the same folder.
			success = true;
		} 
		catch (Exception e) 
		{
			String message = "";
			switch(e.getLocalizedMessage())
			{
				case "ERROR_WORKPATH_MISSING":
				{
					message = "[ERROR]...the workpath is not configured.";
					break;
				}	
				default:
				{
					message = "[ERROR]...error initializing.";
					e.printStackTrace();
					break;
				}
			}

			log.error(message);
			success = false;
		}
		
		if (success == true)
		{
			log.info("startup()...successfully processed initialization step 2.");			
		}
		else
		{
			log.error("startup()...failed to process initalization step 2.");
			log.error("startup()...please (re)configure the connector url: http://{host:port}/"+Gadget.PATH+"/index.html");
		}
		
		return success;
	}	
	
    /**
     * Memory the JVM could still use: the heap not yet reserved (max minus total) plus the free
     * part of the reserved heap, e.g. max 512 MB, total 256 MB, free 100 MB gives 356 MB.
     */
    public static Long getFreeMemory() 
    {
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }
    
    /**
     * escape special characters for use inside an ldap search filter
     */
    private static String escapeLDAPFilter(String value)
    {
    	// null passes through, so a caller gets null back instead of an exception.
    	if (value == null)
    	{
    		return null;
    	}
    	// The backslash is replaced first, since otherwise the backslashes added for *, ( and )
    	// would be escaped a second time; e.g. a*(b) becomes a\2a\28b\29.
    	return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
    }
    
    /**
     * function returns xml data describing the ldap connection (base dns, domainname, hostname, ssl)
     * @param thislog
     * @param retrycount
     * @param host
     * @param user
     * @param password
     * @return
     */
    public static XML analyseLDAPConnection(Logger thislog, int retrycount, String host, String user, String password)
    {
    	// The keystore is a file relative to the process's current directory, filled by the
    	// certificate probe and deleted again in the finally block.
    	String keystorepassword = "changeit";
    	String keystorepath = "keystore.jks";
    	String subject = null; // subject for uri
    	LDAPConnection ldapconnection = null;
    	XML xmlConnection = new XML("connection");
    	Boolean ssl = false;
    	
    	try
    	{
	    	/**
	    	 * analyze ssl certificate and get the subject
	    	 */
	    	subject = analyseSSLCertificateandCreateKeystore(
	    			thislog, 
	    			host, 
	    			636, 
	    			keystorepath, 
	    			keystorepassword,
	    			"5000");

	    	/**
	    	 * if the server answers ldaps with a named certificate, we can connect to the ldap server via ssl
	    	 */
			if ((subject != null) && (!subject.equalsIgnoreCase("")))
			{
       			// Connects over SSL to the subject name found in the certificate rather than to
       			// host, on 636, using the keystore just filled by the probe.
       			ldapconnection = new LDAPConnection(
           				thislog, 
           				3, 
           				subject, 
           				636, 
           				user, 
           				password,
    					keystorepath,
           				"true",
           				"5000",
           				"5000");
       			
				// Wrong credentials end the probe at once with that status; any other failure
				// leaves ssl false and is caught by the ready check below.
				if ((ldapconnection!=null) && (ldapconnection.isReady()==false)	&& ldapconnection.getStatusmessage().equalsIgnoreCase("ERROR_INVALID_CREDENTIALS"))
				{
					throw new Exception(ldapconnection.getStatusmessage());
				}
				if ((ldapconnection!=null) && (ldapconnection.isReady()==true))
				{
					ssl = true;
				}
			}
			else
			{
       			// Plain LDAP on 389 is used only when the 636 probe returned no subject, e.g. when
       			// nothing answers TLS on that port.
       			ldapconnection = new LDAPConnection(
           				thislog, 
           				3, 
           				host, 
           				389, 
           				user, 
           				password,
    					keystorepath,
           				"false",
           				"5000",
           				"5000");
       			           			
				if ((ldapconnection!=null) && (ldapconnection.isReady()==false)	&& ldapconnection.getStatusmessage().equalsIgnoreCase("ERROR_INVALID_CREDENTIALS"))
				{
					throw new Exception(ldapconnection.getStatusmessage());
				}
			}
        	
			/**
			 * if we are not connected successfully = > exception
			 */
			if ((ldapconnection==null) || (!ldapconnection.isReady()))
			{
				// The status message of the failed connection becomes resultcode and message of
				// the XML through the outer catch.
				throw new Exception(ldapconnection.getStatusmessage());
			}
			
    		/**
    		 * GET BASE DN
    		 */
			String domainbasedn = "";
			String configbasedn = "";
    		try
    		{
        		// The empty name addresses the server root, whose namingContexts attribute lists
        		// the partitions it holds; the loop picks the configuration partition and a DC=
        		// partition.
        		Attributes atttrs = ldapconnection.getLDAPContext().getAttributes("", new String[] {"namingContexts"});
        		Attribute namingContexts = atttrs.get("namingContexts");
        		for(int i =0; i<namingContexts.size(); i++) 
        		{	
        			String context = (String)namingContexts.get(i);
        			
        			thislog.debug("analyseLDAPConnection()...found naming context"+namingContexts.get(i)+" ");
        			
        			if (context.startsWith("CN=Configuration"))
        			{
        				configbasedn = context;
        			}
        			// E.g. DC=ForestDnsZones,DC=corp,DC=local is skipped while DC=corp,DC=local is
        			// taken; if several contexts qualify, the last one listed is kept.
        			if (	context.startsWith("DC=") &&
        					(!context.startsWith("DC=DomainDnsZones")) && 
        					(!context.startsWith("DC=ForestDnsZones")))
        			{
        				domainbasedn = context;
        			}
        		}
    		}
    		catch (NamingException e)
    		{
    			throw new Exception("ERROR_RETRIEVE_BASEDNS");
    		}
    		
    		// Both base DNs are needed by the searches below, so either one missing ends the probe
    		// with ERROR_RETRIEVE_BASEDNS.
    		if ((domainbasedn==null) || (domainbasedn.equalsIgnoreCase("")))
    		{
    			throw new Exception("ERROR_RETRIEVE_BASEDNS");
    		}
    		if ((configbasedn==null) || (configbasedn.equalsIgnoreCase("")))
    		{
    			throw new Exception("ERROR_RETRIEVE_BASEDNS");
    		}
    		
    		/**
    		 * creeate xml
    		 */
    		xmlConnection.appendNode("domainbasedn",domainbasedn);
    		xmlConnection.appendNode("configbasedn",configbasedn);
    		
    		/**
    		 * GET DOMAINNAME
    		 */
    		String domainname = "";
    		thislog.debug("analyseLDAPConnection()...trying to get domainname via ldap.");
    		try {
        		SearchControls controls = new SearchControls();
        		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        		// Searches one level below cn=Partitions of the configuration DN for
        		// cross-reference entries with a NetBIOS name; when several match, the last one
        		// read is kept.
        		NamingEnumeration answers = ldapconnection.getLDAPContext().search("cn=Partitions,"+configbasedn, "(&(objectcategory=Crossref)(netbiosname=*))", controls);
        		while (answers.hasMore()) {

        			SearchResult rs = (SearchResult)answers.next();
        			domainname = rs.getAttributes().get("NetBIOSName").get(0).toString();
        		}
    		} catch (NamingException e) {
    			throw new Exception("ERROR_RETRIEVE_DOMAINNAME");
    		}

    		if ((domainname==null) || (domainname.equalsIgnoreCase("")))
    		{
    			throw new Exception("ERROR_RETRIEVE_DOMAINNAME");
    		}
    		
    		thislog.debug("analyseLDAPConnection()...found domainname: "+domainname);
    		xmlConnection.appendNode("domainname",domainname);
    		
    		/**
    		 * GET Hostname
    		 */
    		String hostname = "";
    		thislog.debug("analyseLDAPConnection()...trying to get hostname via ldap.");
    		try {
        		SearchControls controls = new SearchControls();
        		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        		// host is escaped before it goes into the filter so characters like * or ( match
        		// literally; only a computer entry whose cn equals host is found, and its
        		// dNSHostName is read.
        		NamingEnumeration answers = ldapconnection.getLDAPContext().search("OU=Domain Controllers,"+domainbasedn, "(&(objectClass=computer)(cn="+escapeLDAPFilter(host)+"))", controls);
        		while (answers.hasMore()) 
        		{
        			SearchResult rs = (SearchResult)answers.next();
        			String netBiosName = rs.getAttributes().get("dNSHostName").get(0).toString();
        			hostname = netBiosName;
        		}
    		} 
    		catch (NamingException e) 
    		{
    			throw new Exception("ERROR_RETRIEVE_HOSTNAME");
    		}

    		if ((hostname==null) || (hostname.equalsIgnoreCase("")))
    		{
    			throw new Exception("ERROR_RETRIEVE_HOSTNAME");
    		}
    		
    		thislog.debug("analyseLDAPConnection()...found hostname: "+hostname);
    		xmlConnection.appendNode("hostname",hostname);
    		
    		/**
    		 * CONNECTION WORKS => POS
    		 */
			xmlConnection.appendNode("result","SUCCESS");
			xmlConnection.appendNode("resultcode","success");
			xmlConnection.appendNode("message","SUCCESS");
			if (ssl) 
			{
	            xmlConnection.appendNode("connected","true");
	            xmlConnection.appendNode("ssl","true");
	            xmlConnection.appendNode("port","636");
			}
			else
			{
	            xmlConnection.appendNode("connected","true");
	            xmlConnection.appendNode("ssl","false");
	            xmlConnection.appendNode("port","389");
			}    		
    	}
    	catch (Exception e)
    	{
	    	/**
	    	 * CONNECTION FAILED => NEG
	    	 */
			xmlConnection.appendNode("connected","false");
			xmlConnection.appendNode("result","ERROR");
			xmlConnection.appendNode("resultcode",e.getLocalizedMessage());
			xmlConnection.appendNode("message",e.getLocalizedMessage());
    	}    		
    	finally 
    	{
    		try 
    		{
				// Closing and deleting the keystore run on success and failure alike; any
				// exception here is ignored so the XML is always returned.
				ldapconnection.close();
				File tmp = new File(keystorepath);
				if (tmp.exists())
				{
					tmp.delete();
				}
			} catch (Exception e) {}
    	}
		return xmlConnection;
    }
    
    /**
     * function returns the first entries (at most 100) that base dn, filter, scope and attributes select, for the preview of a collector
     */
    public static XML getLDAPPreview(Logger thislog, String host, String port, String ssl, String user, String password, String basedn, String filter, String scope, String attributes)
    {
    	XML xmlPreview = new XML("preview");
    	// port must parse as an integer, otherwise parseInt throws before any XML is built; the
    	// keystore path depends on the static workpath set by initstate2.
    	LDAPConnection ldapconnection = new LDAPConnection(thislog, 3, host, Integer.parseInt(port), user, password, workpath+"keystore.jks", ssl, "5000", "5000");
    	// A failed connection yields a preview with only an error node and no rows.
    	if (!ldapconnection.isReady())
    	{
    		xmlPreview.appendNode("error", ldapconnection.getStatusmessage());
    		return xmlPreview;
    	}
    	try
    	{
    		SearchControls controls = new SearchControls();
    		// Whitespace is removed first, so " sub " selects a subtree search; any value other
    		// than SUB gives a one-level search.
    		controls.setSearchScope(removeUnwantedChars(scope).equalsIgnoreCase("SUB") ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    		// E.g. "cn, mail" becomes the array cn and mail; the DN is added to each row
    		// separately and needs no entry here.
    		controls.setReturningAttributes(removeUnwantedChars(attributes).split(","));
    		// The server-side count limit and the loop bound both cap the rows at 100; i < 100 is
    		// tested before hasMore, so no entry after the hundredth is requested.
    		controls.setCountLimit(100);
    		NamingEnumeration<SearchResult> answers = ldapconnection.getLDAPContext().search(basedn, filter, controls);
    		XML xmlRows = new XML("rows");
    		for (int i = 0; i < 100 && answers.hasMore(); i++)
    		{
    			SearchResult rs = answers.next();
    			XML xmlRow = new XML("row");
    			// Each row starts with the entry's full DN tagged column=dn, then one value node
    			// per attribute value tagged with the attribute id, so a multi-valued attribute
    			// gives several nodes with the same column.
    			xmlRow.appendNode("value", rs.getNameInNamespace(), XML.creatAttributeContainer("column", "dn"));
    			NamingEnumeration<? extends Attribute> attrs = rs.getAttributes().getAll();
    			while (attrs.hasMore())
    			{
    				Attribute attr = attrs.next();
    				String attrid = attr.getID();
    				for (int j = 0; j < attr.size(); j++)
    				{
    					// objectsid and objectguid are formatted as text from their bytes; the
    					// cast requires the connection to return these two attributes as byte
    					// arrays.
    					xmlRow.appendNode("value", attrid.equalsIgnoreCase("objectsid") ? getSIDAsString((byte[])attr.get(j))
    							: attrid.equalsIgnoreCase("objectguid") ? getGUID((byte[])attr.get(j)) : attr.get(j).toString(), XML.creatAttributeContainer("column", attrid));
    				}
    			}
    			xmlRows.appendXML(xmlRow);
    		}
    		xmlPreview.appendXML(xmlRows);
    	}
    	catch (NamingException e)
    	{
    		// xmlRows is appended only after the loop, so an exception in the middle of the
    		// iteration drops every row gathered so far and leaves just the error node.
    		thislog.error("getLDAPPreview()...[ERROR]: ", e);
    		xmlPreview.appendNode("error", "ERROR_QUERYING_AD");
    	}
    	finally
    	{
    		// Runs on success and on a NamingException alike, so the connection opened above is
    		// always closed.
    		ldapconnection.close();
    	}
    	return xmlPreview;
    }
    
	/**
	 * Removes all whitespace, not only at the ends, e.g. "cn, mail\n" becomes "cn,mail".
	 */
	public static String removeUnwantedChars(String string)
	{
	    //Expression regulire
	    string = string.replaceAll("\\r|\\n|\\s|\\t","");
	    
	    return string;
	}
	
    /**
     * Formats 16 bytes as braced GUID text: the first three groups are read in reverse byte order,
     * the last two in stored order, e.g. bytes 00 01 02 up to 0f give
     * {03020100-0504-0706-0809-0a0b0c0d0e0f}; an array shorter than 16 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getGUID(byte[] GUID) 
    {
        String strGUID = "";
        String byteGUID = "";
        for (int c = 0; c < GUID.length; c++) 
        {
            byteGUID = byteGUID + "\\" + AddLeadingZero(GUID[c] & 0xFF);
        }
        strGUID = "{";
        strGUID = strGUID + (AddLeadingZero(GUID[3] & 0xFF)); //first triplet string
        strGUID = strGUID + (AddLeadingZero(GUID[2] & 0xFF)); //string
        strGUID = strGUID + (AddLeadingZero(GUID[1] & 0xFF)); //string
        strGUID = strGUID + (AddLeadingZero(GUID[0] & 0xFF)); //string
        strGUID = strGUID + ("-");
        strGUID = strGUID + (AddLeadingZero(GUID[5] & 0xFF)); //second triplet string
        strGUID = strGUID + (AddLeadingZero(GUID[4] & 0xFF));
        strGUID = strGUID + ("-");
        strGUID = strGUID + (AddLeadingZero(GUID[7] & 0xFF));//third triplet string
        strGUID = strGUID + (AddLeadingZero(GUID[6] & 0xFF));
        strGUID = strGUID + ("-");
        strGUID = strGUID + (AddLeadingZero(GUID[8] & 0xFF));//fourth triplet, single string
        strGUID = strGUID + (AddLeadingZero(GUID[9] & 0xFF));
        strGUID = strGUID + ("-");
        strGUID = strGUID + (AddLeadingZero(GUID[10] & 0xFF));//fifth triplet, single string
        strGUID = strGUID + (AddLeadingZero(GUID[11] & 0xFF));
        strGUID = strGUID + (AddLeadingZero(GUID[12] & 0xFF));
        strGUID = strGUID + (AddLeadingZero(GUID[13] & 0xFF));
        strGUID = strGUID + (AddLeadingZero(GUID[14] & 0xFF));
        strGUID = strGUID + (AddLeadingZero(GUID[15] & 0xFF));
        strGUID = strGUID + "}";
        return strGUID;
    }
    
    /**
     * Two-digit lowercase hex for a value from 0 to 255, e.g. 10 gives 0a and 171 gives ab; the &
     * 0xFF at the callers keeps negative bytes inside that range.
     */
    public static String AddLeadingZero(int k) 
    {
        return (k <= 0xF) ? "0" + Integer.toHexString(k) : Integer.toHexString(k);
    }  

    /**
     * Builds the S-revision-authority-subauthorities text: byte 0 is the revision, bytes 2 to 7
     * the big-endian authority, byte 1 the number of 4-byte little-endian sub-authorities starting
     * at byte 8, e.g. 01 02 00 00 00 00 00 05 15 00 00 00 20 00 00 00 gives S-1-5-21-32.
     */
    public static String getSIDAsString(byte[] SID) 
    {
      StringBuilder strSID = new StringBuilder("S-");

      // get version
      strSID.append(SID[0]).append('-');

      // get authority
      StringBuilder tmpBuff = new StringBuilder();
      for (int t = 2; t <= 7; t++) 
      {
        String hexString = Integer.toHexString(SID[t] & 0xFF);
        tmpBuff.append(hexString);
      }
      strSID.append(Long.parseLong(tmpBuff.toString(), 16));

      // get sub authority count
      int count = SID[1];
      for (int i = 0; i < count; i++) 
      {
        int currSubAuthOffset = i * 4;
        tmpBuff.setLength(0);
        tmpBuff.append(String.format("%02X%02X%02X%02X",
          (SID[11 + currSubAuthOffset] & 0xFF),
          (SID[10 + currSubAuthOffset] & 0xFF),
          (SID[9 + currSubAuthOffset] & 0xFF),
          (SID[8 + currSubAuthOffset] & 0xFF)));

        strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
      }

      return strSID.toString();
    }    

    /**
     * Returns the cookie of the last paged-results response control found, or an empty array,
     * never null, when controls is null or no such control carries a cookie.
     */
    public static byte[] parseControls(Control[] controls) throws NamingException 
    {
        byte[] cookie = null;
        if (controls != null) 
        {
            for (int i = 0; i < controls.length; i++) 
            {
                if (controls[i] instanceof PagedResultsResponseControl) 
                {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
        } 

        // No cookie found or response control found return empty cookie
        return (cookie == null) ? new byte[0] : cookie;
    }
    
    /**
     * run through ssl chain and return last hostname and add keys to keystore
     * @param thislog
     * @param host
     * @param port
     * @param keystore
     * @param keystorepw
     * @param timeout
     * @return the subject, empty if the server has no ldaps on the port
     * @throws Exception 
     */
    public static String analyseSSLCertificateandCreateKeystore(Logger thislog, String host, Integer port, String keystore, String keystorepw, String timeout) throws Exception
    {
    	thislog.info("analyseSSLCertificateandCreateKeystore()...analyzing certificate for: "+host+":"+port.toString());
    	// An empty subject is returned when no TLS server answers on the port;
    	// analyseLDAPConnection treats empty and null alike and falls back to plain LDAP.
    	String subject = "";
      	OutputStream out = null;
      	Boolean connecting = false; // an error while the port is tried means the server has no ldaps there
    	
    	try
    	{
            File file = new File(keystore);
    
            char[] passphrase = keystorepw.toCharArray();

            // A missing keystore file leaves in null, and load with a null stream creates an empty
            // keystore, so the first probe starts with no trusted entries.
            InputStream in = null;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                in = null;
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, passphrase);
            if(in!=null) {
                in.close();
                in=null;
            }

            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
            LDAPSavingTrustManager tm = new LDAPSavingTrustManager(defaultTrustManager);
            // The saving trust manager wraps the default one built from this keystore; the
            // handshake below goes through it, and its chain field is read afterwards even when
            // the handshake fails.
            context.init(null, new TrustManager[]{tm}, null);        
            SSLSocketFactory factory = context.getSocketFactory();
            // From here on an exception is taken as no TLS server at host and port, so the catch
            // returns an empty subject instead of rethrowing.
            connecting = true;
            SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
            // timeout is in milliseconds and must parse as an integer, e.g. "5000" allows 5
            // seconds for each read during the handshake.
            socket.setSoTimeout(Integer.valueOf(timeout));

            Boolean trusted = false;
            try 
            {
                // Only an SSLException marks the chain as untrusted and continues; other I/O
                // errors go to the outer catch.
                socket.startHandshake();
                socket.close();
                thislog.info("analyseSSLCertificateandCreateKeystore()...Certificates are already trusted by keystore: "+keystore);
                trusted = true;
            } 
            catch (SSLException e) 
            {
                thislog.info("analyseSSLCertificateandCreateKeystore()...Certificates are NOT trusted by keystore: "+keystore);
            }

            X509Certificate[] chain = tm.chain;
            
            // connecting is still true here, so this exception also becomes an empty subject
            // rather than reaching the caller.
            if (chain == null) 
            {
                thislog.info("analyseSSLCertificateandCreateKeystore()...[ERROR]...Could not obtain server certificate chain");
                throw new Exception("ERROR_OPTAINING_CERTCHAIN");
            }
            // After this point failures, such as an error writing the keystore, are rethrown to
            // the caller.
            connecting = false;

            BufferedReader reader =	new BufferedReader(new InputStreamReader(System.in));

            thislog.debug("analyseSSLCertificateandCreateKeystore()...server sent "+chain.length+" certificate(s):");
            
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            
            for (int i = 0; i < chain.length; i++) 
            {
            	X509Certificate cert = chain[i];
                thislog.debug("analyseSSLCertificateandCreateKeystore()...issuer "+cert.getIssuerDN());
                
                Collection<List<?>> subjects = cert.getSubjectAlternativeNames();
                for (List<?> thissubject : (subjects == null) ? Collections.<List<?>>emptyList() : subjects) // none for a certificate without alternative names, such as a CA certificate
                {
                	// Only entries of type 2 (DNS name) or 7 (IP address) count, and the first
                	// non-empty one ends the inner loop; a later certificate with such an entry
                	// overwrites subject, so the value returned comes from the last certificate in
                	// the chain that has one.
                	Integer subjecttype = (Integer) thissubject.get(0);
                	if ((subjecttype==2)||(subjecttype==7))
                	{
                    	subject = (String)thissubject.get(1);
                    	if ((subject!=null)&&(!subject.equalsIgnoreCase("")))
                    	{
                    		thislog.debug("analyseSSLCertificateandCreateKeystore()...found first subject: "+subject);
                    		break;
                    	}                		
                	}
                }

                if (trusted == false)
                {
                    // The alias is host-port-position, e.g. dc1-636-1 for the first certificate;
                    // the file is rewritten after each added certificate, so a failure midway
                    // leaves the earlier ones stored.
                    String alias = host+"-"+port+"-"+(i+1);
                    thislog.info("analyseSSLCertificateandCreateKeystore()...adding certificate to keystore "+keystore+" using alias '"+alias+"'");
                    sha1.update(cert.getEncoded());
                    md5.update(cert.getEncoded());
                    ks.setCertificateEntry(alias, cert);
                    out = new FileOutputStream(keystore);
                    ks.store(out, passphrase);
                    out.close();
    
                }
            }            
    	}
        catch (Exception e) 
        {
        	// Errors before connecting, e.g. an unreadable keystore or an unknown algorithm, reach
        	// the caller; errors while connecting yield the empty subject.
        	if (!connecting)
        	{
        		throw e;
        	}
        	subject = "";
        }
		return subject;
    }
}
