package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACLicense;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* ----------------------------------------------------------------------------
 * The Gadget can be part in a daccord environment with control mechanisms
 * e.g. versions, license compare 
 * ---------------------------------------------------------------------------- */
public class Daccord {
  /**
   * Logs under the shared Gadget name rather than a per-class name.
   */
  private static Logger log = LogManager.getLogger(Gadget.NAME);
  
  private XML xml = null;
  private String version = null;
  private String datetimeformat = null;
  private String decryptionhash = null;
  private String serialnumber = null;
  private DACLicense license = null;

  public XML getXML () {
    return xml;
  }
  public String getVersion () {
    return version;
  }
  public String getDatetimeformat () {
    return datetimeformat;
  }
  public String getDecryptionhash () {
    return decryptionhash;
  }
  public String getSerialnumber () {
    return serialnumber;
  }
  
  /* -------------------------------------------------------------------------
   * constructor daccord
   * get data from the daccord system
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  public Daccord () throws Exception {
    // Fails construction with ERROR_WRONG_DACCORD when no Daccord node exists, so a Daccord object
    // always holds loaded data.
    xml = getData ();  
    init ();
  }

  
  /* -------------------------------------------------------------------------
   * update/renew the content of the daccord
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  private void update () throws Exception {
    xml = getData ();  
    init ();
  }


  /* -------------------------------------------------------------------------
   * get data from daccord system
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  private XML getData () throws Exception {

    // Only the node with daccordid '1' is read, so exactly one daccord configuration is assumed.
    String statement = "MATCH (d:Daccord {daccordid: '1'}) RETURN "+
                       "d.version as version, d.datetimeformat as datetimeformat, d.decryptionhash as decryptionhash,"+
                       "d.serialnumber as serialnumber,d.license as license";
    log.debug("startup()...statement: "+statement);
    XML xmlData = null;
    try {
      xmlData = CollectorEngine.systemdb.getXML (statement, "nodes", "node");

    } catch (GraphException e) {
      log.error("startup()...[ERROR]: ",e);
    }

    // A query failure is logged, leaves xmlData null, and becomes the same exception as a missing
    // node.
    if (xmlData != null && xmlData.hasNodes()) {
      return xmlData.findNode("node");
      
    } else {
      throw new Exception ("ERROR_WRONG_DACCORD");
    }

  }
  
  
  /* -------------------------------------------------------------------------
   * set values
   * ------------------------------------------------------------------------- */
  private void init () {
    
    version = xml.getValue("version");
    datetimeformat = xml.getValue("datetimeformat");
    decryptionhash = xml.getValue("decryptionhash");
    serialnumber = xml.getValue("serialnumber");
    // The license string is built with the decryptionhash read just above, so decryptionhash must
    // be set first.
    license = new DACLicense (xml.getValue("license"), decryptionhash);
  }


  /* -------------------------------------------------------------------------
   * checks the usage key "dacmseditionbase"
   * NOTE: the usage of the usagekey depends on each kind of application. In
   * the daccord universe for example, there is a usage key "dacmseditionbase"
   * for checking access to the daccord managed services (dms) editions.
   * @return flag
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  public Boolean isLicensed () throws Exception {
    return isProductLicensed ("dacmseditionbase");
  }

  
  /* -------------------------------------------------------------------------
   * checks if this daccord is licensed for a given product
   * @param productcode
   * @return flag
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  public Boolean isProductLicensed (String productcode) throws Exception {
    // update license
    update ();

    log.info("isProductLicensed()...checking license for usage with productcode: "+productcode);
    return license.isUsageLicensed (productcode);
  }

  
}
