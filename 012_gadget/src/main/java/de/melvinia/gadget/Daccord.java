/*
 * Loads the single Daccord node (daccordid '1') from the system graph database through
 * PolicyEngine.systemdb and copies its version, date format, decryption hash, serial number, mail
 * and external URL values into string fields exposed by getters. The constructor and update both
 * run getData and then init, so the fields always match the most recent fetch, and init may only
 * follow a successful getData because it reads the stored xml node. A license check refetches the
 * node and then asks a DACLicense, built from the stored license value and the decryption hash,
 * whether a product code is licensed.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACLicense;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Daccord
{
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private XML xml = null;

	private String version = null;
	private String datetimeformat = null;
	private String decryptionhash = null;
	private String serialnumber = null;
	// e-mail
	private String mailhost = null;
	private String mailenabled = null;
	private String mailauthentication = null;
	private String mailport = null;
	private String mailencryption = null;
	// external URL
	private String externalurl = null;
	private String mailuser = null;
	private String mailuserpw = null;
	private String mailfrom = null;
	// license
	private DACLicense license = null;

	// properties
	public XML getXML()
	{
		return xml;
	}

	public String getMailhost()
	{
		return mailhost;
	}

	public String getMailenabled()
	{
		return mailenabled;
	}

	public String getMailport()
	{
		return mailport;
	}

	public String getMailencryption()
	{
		return mailencryption;
	}

	public String getExternalUrl()
	{
		return externalurl;
	}

	public String getMailuser()
	{
		return mailuser;
	}

	public String getMailauthentication()
	{
		return mailauthentication;
	}

	public String getMailuserpw()
	{
		return mailuserpw;
	}

	public String getMailfrom()
	{
		return mailfrom;
	}

	public String getVersion()
	{
		return version;
	}

	public String getDatetimeformat()
	{
		return datetimeformat;
	}

	public String getDecryptionhash()
	{
		return decryptionhash;
	}

	public String getSerialnumber()
	{
		return serialnumber;
	}

	/**
	 * Daccord constructor.
	 * 
	 * @throws Exception if this Daccord is not present in daccord database
	 */
	public Daccord() throws Exception
	{
		// getData throws ERROR_WRONG_DACCORD when no node comes back, so a Daccord object only
		// exists with data loaded; init must run second because it reads the xml set here.
		xml = getData();
		init();
	}

	/**
	 * Rebuilds every field and the license from a new query, so changes made in the database after
	 * construction are seen by the next license check.
	 */
	private void update() throws Exception
	{
		xml = getData();
		init();
	}

	private XML getData() throws Exception
	{
		XML xmlData = null;
		// The id is fixed to '1'; each RETURN alias becomes an element name that init reads back
		// with xml.getValue.
		String statement = "MATCH (d:Daccord {daccordid: '1'}) ";
		statement += "RETURN d.version as version, d.datetimeformat as datetimeformat, d.decryptionhash as decryptionhash,";
		statement += "d.mailhost as mailhost,d.mailenabled as mailenabled,d.mailauthentication as mailauthentication,d.mailport as mailport,";
		statement += "d.mailencryption as mailencryption,d.externalurl as externalurl,d.mailuser as mailuser,d.mailuserpw as mailuserpw,d.mailfrom as mailfrom,d.serialnumber as serialnumber,";
		statement += "d.license as license;";

		log.debug("startup()...statement: " + statement);
		try
		{
			xmlData = PolicyEngine.systemdb.getXML(statement, "nodes", "node");

		}
		catch (GraphException e)
		{
			// A GraphException is only logged; xmlData then stays null and the check below turns
			// the failure into ERROR_WRONG_DACCORD.
			log.error("startup()...[ERROR]: ", e);
		}
		if (xmlData == null || !xmlData.hasNodes())
			throw new Exception("ERROR_WRONG_DACCORD");
		else
			return xmlData.findNode("node");
	}

	private void init()
	{
		version = xml.getValue("version");
		datetimeformat = xml.getValue("datetimeformat");
		decryptionhash = xml.getValue("decryptionhash");
		serialnumber = xml.getValue("serialnumber");
		// e-mail
		mailhost = xml.getValue("mailhost");
		mailenabled = xml.getValue("mailenabled");
		mailauthentication = xml.getValue("mailauthentication");
		mailport = xml.getValue("mailport");
		mailencryption = xml.getValue("mailencryption");
		// external URL
		externalurl = xml.getValue("externalurl");
		mailuser = xml.getValue("mailuser");
		mailuserpw = xml.getValue("mailuserpw");
		mailfrom = xml.getValue("mailfrom");

		// The license needs the decryption hash, so decryptionhash has to be assigned before this
		// line, as it is above.
		license = new DACLicense(xml.getValue("license"), decryptionhash);
	}

	public Boolean isLicensed() throws Exception
	{
		// Checks the fixed product code dacmseditionbase.
		return isProductLicensed("dacmseditionbase");
	}

	public Boolean isProductLicensed(String productcode) throws Exception
	{
		Boolean success = false;
		// always get fresh data
		update();

		log.info("isProductLicensed()...checking license for usage with productcode: " + productcode);
		success = license.isUsageLicensed(productcode);

		return success;
	}
}
