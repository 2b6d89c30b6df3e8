package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* ----------------------------------------------------------------------------
 * The Gadget engine is the central unit to process the connectors
 * ---------------------------------------------------------------------------- */
public class Engine {
  private static Logger log = LogManager.getLogger(Gadget.NAME);
  
  private XML xml = null;
  
  /**
   * These strings are written as is into the state and status properties of engine and connector
   * nodes.
   */
  static final String STATE_RUNNING = "running";
  static final String STATE_ERROR = "error";
  static final String STATE_SHUTDOWN = "shutdown";
  static final String STATE_DOWN = "down";
  static final String STATE_STARTUP = "startup";
  static final String STATE_RESTART = "restart";
  static final String STATUS_DISABLED = "disabled";
  static final String STATUS_ACTIVE = "active";
  
  
  private String engineid = null;
  private String name = null;
  private String description = null;
  private String url = null;
  private String state = null;
  private String status = null;
  private String version = null;


  public XML getXML () {
    return xml;
  }
  public String getEngineid () {
    return engineid;
  }
  public String getName () {
    return name;
  }
  public String getDescription () {
    return description;
  }
  public String getUrl () {
    return url;
  }
  public String getState () {
    return state;
  }
  public String getStatus () {
    return status;
  }
  public String getVersion () {
    return version;
  }

  
  /* -------------------------------------------------------------------------
   * set values
   * each value is set in this collector gadget object and also written
   * to the database node of this collector gadget
   * ------------------------------------------------------------------------- */
  public Boolean setState (String state) {
    // The field is set before the database write and is not rolled back if the write fails; the
    // Boolean return is the only sign of that.
    this.state = state;
    return updateField("state", this.state);
  }
  public Boolean setStatus (String status) {
    this.status = status;
    return updateField("status", this.status);
  }
  public Boolean setVersion (String version) {
    this.version = version;
    return updateField("version", this.version);
  }

  
  /* -------------------------------------------------------------------------
   * constructor gadget engine
   * get data for the given engine id from the daccord system
   * @param engineid        the engineid of the gadget
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  public Engine (String engineid) throws Exception {
    this.engineid = engineid;
    // Only engineid is escaped here; the other values are only read.
    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'}) RETURN ce.name as name, ce.version as version,"+
                       "ce.description as description,ce.url as url,ce.state as state,ce.status as status;";
    log.debug("startup()...statement: "+statement);
    XML xmlData = null;
    try {
      xmlData = CollectorEngine.systemdb.getXML (statement, "nodes", "node");

    } catch (GraphException e) {
      log.error("startup()...[ERROR]: ",e);
    }

    if (xmlData != null && xmlData.hasNodes()) {
      xml = xmlData.findNode("node");
      // init runs only after xml holds the matched node; an unknown engine id throws
      // ERROR_NO_ENGINE.
      init ();
    } else {
      throw new Exception ("ERROR_NO_ENGINE");
    }
  }
  
  
  /* -------------------------------------------------------------------------
   * set values
   * ------------------------------------------------------------------------- */
  private void init () {
    
    name = xml.getValue("name");
    description = xml.getValue("description");
    url = xml.getValue("url");
    state = xml.getValue("state");
    status = xml.getValue("status");
    version = xml.getValue("version");

  }
  

  /* -------------------------------------------------------------------------
   * updates the attribute in the database on node/attribute level
   * @param field the attribute that is updated with the new value
   * @param value the new value of the attribute in the database node
   * 
   * @return flag
   * ------------------------------------------------------------------------- */
  private Boolean updateField (String field, String value) {

    Boolean success = true;
    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'}) ";
    // field is joined in without escaping, so it must be a fixed property name as in the setters;
    // only the value is escaped. A null value is stored as the text "null".
    statement = statement + "SET ce."+field+" = '"+escapeLiteral(value)+"'";

    try {
      CollectorEngine.systemdb.getXML (statement, "nodes", "node");

    } catch (GraphException e) {
      // The GraphException is not logged; the caller sees only false.
      success = false;
    }
    return success;
  }


  /* -------------------------------------------------------------------------
   * escape a value for use inside a single quoted cypher string literal
   * ------------------------------------------------------------------------- */
  private static String escapeLiteral (String value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }

  

}
