package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class ConnectorManager {
  private static StandardLogger log = new StandardLogger("ConnectorManager");


  /* -------------------------------------------------------------------------
   * get the connectors for the collector gadget
   * 
   * @param engineid  the id of this collector engine
   * 
   * @return the xml object with connectors 
   * ------------------------------------------------------------------------- */
  public static XML getConnectors (String engineid) {
    
    // The engine id is escaped so a quote or backslash in it cannot end the Cypher string literal
    // early; the relation is matched in either direction.
    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'})-[:BELONGS_TO]-(c:Connector) "+
                       "RETURN c.connectorid as connectorid;";
    log.debug("startup()...statement: "+statement);
    XML xmlData = null;
    try {
      // On a GraphException this returns null rather than an empty XML object, so callers must
      // check for null.
      xmlData = CollectorEngine.systemdb.getXML (statement, "connectors", "connector");

    } catch (GraphException e) {
      log.error("startup()...[ERROR]: ",e);
    }

    return xmlData;
  }
  

  /* -------------------------------------------------------------------------
   * set the connector state for each connector that belongs to an gadget engine
   * 
   * @param engineid  the id of this collector engine
   * @param state     the new state of the connector e.g. running, shutdown or down
   * 
   * @return boolean  true = state update successfull
   *                  false = update failed
   * 
   * ------------------------------------------------------------------------- */
  public static Boolean setConnectorsState (String engineid, String state) {
    // Stays true when no connector matches the engine, because an empty match is not an error.
    Boolean result = true;
    
    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'})-[:BELONGS_TO]-(c:Connector) SET c.state = '"+escapeLiteral(state)+"';";
    log.debug("setConnectorsState()...statement: "+statement);
    try {
      // Only the side effect of the SET statement is wanted; the returned XML is dropped.
      CollectorEngine.systemdb.getXML (statement, "connectors", "connector");

    } catch (GraphException e) {
      log.error("setConnectorsState()...[ERROR]: ",e);
      result = false;
    }
      
    return result;
  }
  

  /* -------------------------------------------------------------------------
   * get the connectorid for the given connectorname
   * 
   * @param engineid       the id of this collector engine
   * @param connectorname  the name of the connector
   * 
   * @return the id if the connector
   * ------------------------------------------------------------------------- */
  public static String getConnectoridByConnectorname (String engineid, String connectorname) {
    String data = null;
    // When several connectors of this engine share the name, which connectorid comes back depends
    // on getString, not on this query.
    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'})"+
                       "-[:BELONGS_TO]-(c:Connector {name: '"+escapeLiteral(connectorname)+"'}) RETURN c.connectorid as connectorid;";
    log.debug("getConnectoridByConnectorname()...statement: "+statement);
    try {
      data = CollectorEngine.systemdb.getString (statement, "connectorid");

    } catch (GraphException e) {
      log.error("getConnectoridByConnectorname()...[ERROR]: ",e);
      // A query failure and a missing connector both give null, and initializeConnector treats
      // either as a reason to create a new connector.
      data = null;
    }    
    return data;
  }

  
  
  /* -------------------------------------------------------------------------
   * initialize a connector for the collector gadget
   * @param name     the name of the connector
   * @param description the description of the connector
   * @param type     the type of the connector
   * @param url      the connection information to the remote connector service
   * @param version  the version of the connector that the service provides
   * @param productcode the productcode that must match the daccord license in order to
   *                    run this connector
   * @param daccordversion the maximal version of the daccord system that is
   *                       compatible with this connector
   * @param endpoint   contains a sub path e.g. /getColumnNames to query
   * @param method     determine the kind of http request that is used for the connector service
   *                   e.g. get or post     
   * @param general_parameter_definition the xml string with key-value pairs with parameters that
   *                                     are valid for the whole connector
   * @param nodes_parameter_definition the xml string with key-value pairs with parameters that
   *                                   are valid for retrieving nodes structures
   * @param relations_parameter_definition the xml string with key-value pairs with parameters that
   *                                       are valid for retrieving relation structures
   * 
   * @return a connector object
   * ------------------------------------------------------------------------- */
  public static Connector initializeConnector (String name, String description, String type,
    String url, String version, String productcode, String daccordversion, String endpoint, String method,
    String general_parameter_definition, String nodes_parameter_definition,
    String relations_parameter_definition) {
    log.info("initializeConnector()...[running]");
    Connector connector = null;
    String state = "";
    String statecode = "";

    // Creation or upgrade is decided by a lookup of the connector name within this engine only, so
    // the same name may exist under other engines.
    String connectorid = getConnectoridByConnectorname (CollectorEngine.engine.getEngineid(), name);
    
    if (connectorid == null) { // we must create a connectors node in the graph that is dedicated to the current collector gadget.
      log.info("initializeConnector()...unable to find connector with name: "+name+". We have to create a new connector.");

      String thisengineid = CollectorEngine.engine.getEngineid();

      try {
        connector = createConnector (thisengineid, name, description, type, url, version, productcode, daccordversion, endpoint, method, 
            general_parameter_definition, nodes_parameter_definition, relations_parameter_definition);
        state = Engine.STATE_RUNNING;
        statecode = "";  
      } catch (Exception e) {
        // The create error is swallowed here, and connector stays null in that case.
        state = Engine.STATE_ERROR;
        statecode = "ERROR_CREATE_CONNECTOR";        
      }

      
    } else {
      // connector found. We have to check the version
      log.info("initializeConnector()...connector with name: "+name+" found. We have to check the version of the connector.");

      try {
        // This is the stored connector node; getVersion below reads the version from the database,
        // not the version argument.
        connector = new Connector (CollectorEngine.engine.getEngineid(), connectorid);

        // check if the current daccord version is compatible with the version of the connector service 
        String currentconnectordaccordversion = daccordversion.replace(".", "");
        // The daccord versions are compared as integers after the dots are stripped, as the dac
        // version is stored without dots (e.g. 213). The connector versions below are compared part
        // by part. Any NumberFormatException lands in the catch below.
        if (Integer.parseInt(CollectorEngine.dac.getVersion()) <= Integer.parseInt(currentconnectordaccordversion)) {
          log.info("initializeConnector()...the connector is compatible with daccord version: "+currentconnectordaccordversion);

          String currentconnectorversion = connector.getVersion();
          log.debug("initializeConnector()...the version of the configured connector (db) is: "+currentconnectorversion);
          log.debug("initializeConnector()...the version of the installed connector (service) is: "+version);

          int comparison = compareVersions(version, currentconnectorversion);
          if (comparison == 0) {
            log.info("initializeConnector()...installed connector has equal version: "+version+" with the configured one.");
            log.info("initializeConnector()...there is nothing to do right now.");
            state = Engine.STATE_RUNNING;
            statecode = "";                

          } else if (comparison > 0) {
            log.info("initializeConnector()...connector with version: "+version+" is HIGHER than the configured one with version "+currentconnectorversion);
            log.info("initializeConnector()...we will update the connector to version.");
            // A newer service version rewrites every stored field of the connector, not only the
            // version.
            connector.update(name, description, type, url, version, productcode, daccordversion, endpoint, method,
                general_parameter_definition, nodes_parameter_definition, relations_parameter_definition);

            state = Engine.STATE_RUNNING;
            statecode = "";                

          } else if (comparison < 0) {
            log.info("initializeConnector()...connector with version: "+version+" is LOWER than the configured one with version "+currentconnectorversion);
            log.info("initializeConnector()...this may be a problem cause of incompabilities.");

            state = Engine.STATE_ERROR;
            statecode = "ERROR_CONNECTOR_INCOMPABILITY";
          }
        } else {
          log.error("initializeConnector()...[ERROR] - This connector is only compatible with less or equal daccord version: "+currentconnectordaccordversion+". The running daccord version is: "+CollectorEngine.dac.getVersion()+" and is NOT compatible.");
          state = Engine.STATE_ERROR;
          statecode = "ERROR_DACCORD_INCOMPABILITY";
        }
      } catch (Exception e) {
        // If the Connector constructor itself threw, connector is still null at this point.
        state = Engine.STATE_ERROR;
        statecode = "ERROR_INITIALIZING_EXISTINGCOLLECTOR";
      }
    }

    // The error paths may leave connector null, so the state is only set on an existing connector.
    if (connector != null) {
      connector.setState(state);
      connector.setStatecode(statecode);
    }

    return connector;
  }

  
  
  /* -------------------------------------------------------------------------
   * shutdown a connector for the collector gadget
   * @param name     the name of the connector
   * 
   * @return a connector object
   * ------------------------------------------------------------------------- */
  public static Connector shutdownConnector (String name) {
    log.info("shutdownConnector()...[running]");
    Connector connector = null;
    
    String connectorid = getConnectoridByConnectorname (CollectorEngine.engine.getEngineid(), name);
    
    if (connectorid != null) {
      log.info("shutdownConnector()...connector with name: "+name+" found.");
      try {
        connector = new Connector (CollectorEngine.engine.getEngineid(), connectorid);
        // "notrunning" is a literal here and does not match any Engine state constant.
        connector.setState("notrunning");
        connector.setStatecode("");
      } catch (Exception e) {
        
      }
    }

    // Returns null when the name is unknown or loading the connector failed; exceptions are
    // swallowed.
    return connector;
  }
  


  /* -------------------------------------------------------------------------
   * create a new connector node that belongs to the given collector engine
   * and store the connector information into it
   * @param engineid  the collector engine
   * 
   * @return the new connector
   * ------------------------------------------------------------------------- */
  public static Connector createConnector (String engineid, String name, String description, String type, String url,
      String version, String productcode, String daccordversion, String endpoint, String method, 
      String general_parameter_definition,
      String nodes_parameter_definition, String relations_parameter_definition) throws Exception {

    // The next id is read and the node is merged in two separate queries, so two concurrent
    // creates can compute the same id.
    Integer nextconnectorid = getNextConnectorid ();
    log.debug("createConnector()...next connectorid is: "+nextconnectorid);

    String statement = "MATCH (ce:CollectorEngine{engineid: '"+escapeLiteral(engineid)+"'}) " +
                       "MERGE (ce)<-[r:BELONGS_TO]-(co:Connector {connectorid: '"+nextconnectorid+"'}) RETURN co.connectorid as connectorid;";
    log.debug("createConnector()...statement: "+statement);
    String data = null;
    try {
      // If the query fails, the error is passed on and no Connector is built.
      data = CollectorEngine.systemdb.getString (statement, "connectorid");

    } catch (GraphException e) {
      log.error("createConnector()...[ERROR]: ",e);
      throw e;
    }
    log.debug("createConnector()...created connector has id: "+data);

    // After the node exists, all descriptive fields are written through update.
    Connector newconnector = new Connector (engineid, data);
    newconnector.update(name, description, type, url, version, productcode, daccordversion, endpoint, method, 
        general_parameter_definition, nodes_parameter_definition, relations_parameter_definition);
    
    return newconnector;    
  }  



  /* -------------------------------------------------------------------------
   * get the next connectorid
   * 
   * @return integer
   * ------------------------------------------------------------------------- */
  public static Integer getNextConnectorid () {
    Integer nextconnectorid = 0;
    // Ids are stored as strings, so toInteger is needed; without it MAX would compare text, where
    // "9" is greater than "10".
    String statement = "MATCH (c:Connector) RETURN MAX(toInteger(c.connectorid)) as connectorid;";

    log.debug("getNextConnectorid()...statement: "+statement);
    String data = null;
    try {
      data = CollectorEngine.systemdb.getString (statement, "connectorid");

    } catch (GraphException e) {
      log.error("getNextConnectorid()...[ERROR]: ",e);
      throw new IllegalStateException("unable to read the max connectorid", e);
    }
    // With no connectors at all, MAX returns null, and the ids start at 1.
    // Otherwise, for example, a max of 7 gives 8.
    Integer idata = (data == null) ? 0 : Integer.parseInt(data);
    nextconnectorid = idata + 1;

    return nextconnectorid;    
  }  


  /* -------------------------------------------------------------------------
   * compare two dotted versions part by part as numbers, e.g. 3.1 is higher
   * than 2.10; a missing part counts as 0
   * 
   * @return below 0, 0 or above 0 as version1 is lower, equal or higher
   * ------------------------------------------------------------------------- */
  private static int compareVersions (String version1, String version2) {
    String[] parts1 = version1.split("\\.");
    String[] parts2 = version2.split("\\.");
    for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
      int part1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
      int part2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;
      if (part1 != part2) {
        return Integer.compare(part1, part2);
      }
    }
    return 0;
  }


  /* -------------------------------------------------------------------------
   * escape a value for use inside a single quoted cypher string literal
   * ------------------------------------------------------------------------- */
  private static String escapeLiteral (String value) {
    // String.valueOf turns null into the text "null". Backslashes are doubled before quotes are
    // escaped, so the backslashes added for the quotes are not doubled again.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }



}
