/*
 * Builds the XML that describes one integration package, its tenant system type and the state of
 * the parts that package needs, and links the package into a portal. Callers get either the full
 * description, which queries the session through getComponents, or a summary that uses no session.
 * getComponents and getSystemtype each take three status snapshots from the private helpers:
 * connector, policy package and system count. They turn these into flags and fold the flags into
 * one overall status. The package, the connector and the policy package all use the id "6", and
 * implementPortalIntegration loads the package by the same id.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and no fields, so each call builds fresh XML from the session it is
 * given.
 */
public class DataHelper {

	 /**
	   * Gibt das Integrationpaket einschliesslich aller Objekte und Eigenschaften als XML zurück
	   *
	   * @param	dacsession			DAC Session
	   * @param	languagecode		Sprache der Integrationpaketbeschreibung
	   */
	  public static XML getIntegrationpackage(DACSession dacsession, String languagecode) {

	    // The id, url and path nodes repeat those in getIntegrationpackageSummary, so keep both
	    // methods in step when one changes.
	    XML xmlIntegrationpackage = new XML("integrationpackage");
	    xmlIntegrationpackage.appendNode("id", "6");
	    xmlIntegrationpackage.appendNode("url", "http://localhost:55080/entraid/");
	    xmlIntegrationpackage.appendNode("path", "entraid");

	    // Only the code "de", in any letter case, selects German text. Every other code, an empty
	    // one included, falls through to English, and a null code throws on equalsIgnoreCase.
	    if (languagecode.equalsIgnoreCase("de")) {
	      xmlIntegrationpackage.appendNode("name", "Entra ID");
	    } else {
	      xmlIntegrationpackage.appendNode("name", "Entra ID");
	    }

	    if (languagecode.equalsIgnoreCase("de")) {
	      xmlIntegrationpackage.appendNode("description", "Dies ist das Entra ID Integrationpaket");
	    } else {
	      xmlIntegrationpackage.appendNode("description", "This is the Entra ID Integrationpackage");
	    }

	    //Abhängigkeiten
	    XML xmlRelatedsystemtypes = new XML("relatedsystemtypes");
	    // Declares one dependency by its system type id; another appendNode here would list a
	    // second one.
	    xmlRelatedsystemtypes.appendNode("relatedsystemtypeid", "ActiveDirectoryDomain");
	    xmlIntegrationpackage.appendXML(xmlRelatedsystemtypes);
	    
	    //build the components part for the requested languagecode
	    XML xmlComponents = getComponents(dacsession, languagecode);
	    
	    //add the list of supported systemtyps
	    XML xmlSystemtypes = new XML("systemtypes");
	    // getComponents already adds a systemtypes child carrying count and status, so the full
	    // package ends up with two systemtypes elements under components: the checked one first,
	    // then this plain overview.
	    xmlSystemtypes.appendXML(getEntraIDSystemtypeOverview(languagecode));
	    xmlComponents.appendXML(xmlSystemtypes);
	    
	    // Components are appended after name, description and dependencies, so they are the last
	    // child of the package element.
	    xmlIntegrationpackage.appendXML(xmlComponents);

	    return xmlIntegrationpackage;
	  }
	  
	  /**
	   * Gibt eine Zusammenfassung des Integrationpakets ohne Statusprüfung der Komponenten als XML zurück
	   *
	   * @param	languagecode		Sprache der Integrationpaketbeschreibung
	   */
	  public static XML getIntegrationpackageSummary(String languagecode) {

	    // Same header as getIntegrationpackage, but built without a session, so no connector,
	    // policy package or system count check runs.
	    XML xmlIntegrationpackage = new XML("integrationpackage");
	    xmlIntegrationpackage.appendNode("id", "6");
	    xmlIntegrationpackage.appendNode("url", "http://localhost:55080/entraid/");
	    xmlIntegrationpackage.appendNode("path", "entraid");

	    if (languagecode.equalsIgnoreCase("de")) {
	      xmlIntegrationpackage.appendNode("name", "Entra ID");
	    } else {
	      xmlIntegrationpackage.appendNode("name", "Entra ID");
	    }

	    if (languagecode.equalsIgnoreCase("de")) {
	      xmlIntegrationpackage.appendNode("description", "Dies ist das Entra ID Integrationpaket");
	    } else {
	      xmlIntegrationpackage.appendNode("description", "This is the Entra ID Integrationpackage");
	    }

	    //Abhängigkeiten
	    XML xmlRelatedsystemtypes = new XML("relatedsystemtypes");
	    xmlRelatedsystemtypes.appendNode("relatedsystemtypeid", "ActiveDirectoryDomain");
	    xmlIntegrationpackage.appendXML(xmlRelatedsystemtypes);
	    
	    //build the components part for the requested languagecode
	    XML xmlComponents = new XML("components");
	    
	    //add the list of supported systemtyps
	    XML xmlSystemtypes = new XML("systemtypes");
	    xmlSystemtypes.appendXML(getEntraIDSystemtypeOverview(languagecode));
	    xmlComponents.appendXML(xmlSystemtypes);
	    
	    xmlIntegrationpackage.appendXML(xmlComponents);

	    return xmlIntegrationpackage;
	  }
	  
	  /**
	   * Integrates the portalintegration if the portal is ready and it is not integrated yet
	   *
	   * @param	log								Logger
	   * @param	dacsession						DAC Session
	   * @param	portalid						the portalid
	   * @return false in case of errors
	   */
	  public static Boolean implementPortalIntegration(Logger log, DACSession dacsession, String portalid) {
	    
	    // Starts true so that both skip paths, portal not ready and already integrated, report
	    // success. Only the result of configurePortalintegration can turn it false.
	    Boolean success = true;
	    
	    DACPortal thisportal = new DACPortal(dacsession, portalid, false);

	    // The package id "6" is the same id the XML builders above publish for this package.
	    DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, "6", false);
	    
	    // Readiness of the portal is checked first; the package is asked about its integration
	    // only when the portal is ready.
	    if(thisportal.isReady()) {
	      
	      //---> PortalIntegration
	      log.info("implementPortalIntegration()...portal is ready. Checking portalintegration now.");
	      // Integration runs only when the package does not report itself as integrated; otherwise
	      // nothing is imported and success stays true.
	      if(!integrationpackage.isPortalIntegrated()) {
	        //portalintegration for this integrationpackage NOT found
	        log.info("implementPortalIntegration()...portalintegration for this integrationpackage was not found! ... integrating it now!");
	        // The import file lies under EntraID.resourcepath and is handed, together with the
	        // portal id, to configurePortalintegration.
	        String importfile = EntraID.resourcepath + "database/CREATE_entraid_portalintegration_v300.neo4j";
	        success = integrationpackage.configurePortalintegration(portalid, importfile);
	        
	      } else {
	        //portalintegration for this integrationpackage FOUND
	        log.info("implementPortalIntegration()...portalintegration for this integrationpackage FOUND!.");
	      }
	      //<-- PortalIntegration
	      
	    } else {
	      log.info("implementPortalIntegration()...portal is NOT ready. Skipping check of portalintegration.");
	    }
	    return success;	    
	  }
	
	/**
   * Gibt die EntraID Components als XML zurück
   *
   * @param	dacsession			DAC Session
   * @param	languagecode		Sprache der Integrationpaketbeschreibung
   */  
  public static XML getComponents(DACSession dacsession, String languagecode) {

	// Works in order: connector flags, then policy package flags, then system type flags. Only
	// after that are the flags folded into one status, which is written both on the system type
	// and on this components element.
	XML xmlComponents = new XML("components");
	
	//===========================================> Connectors	  
    XML xmlConnector = getEntraIDConnector(dacsession);
    
    //analyze xmlConnector and determine if we have READY/WARNING/ERROR status
    Boolean connector_ready = false;
    Boolean connector_update = false;
    Boolean connector_notconfigured = false;
    Boolean connector_error = false;
    
    // A missing status leaves connector_ready false. getEntraIDConnector writes status READY only
    // when the connector reported neither an error nor the update warning.
    String connector_status = xmlConnector.getValue("status");
    if(connector_status != null) {
      connector_ready = connector_status.equalsIgnoreCase("READY");
    }
    
    //check if status is WARNING and what type
    String connector_statusmessage = xmlConnector.getValue("statusmessage");
    // Both warnings are read from statusmessage, not status, because getEntraIDConnector writes
    // status WARNING for both and tells them apart only by the message.
    if(connector_statusmessage != null) {
      connector_update = connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
    }
    if(connector_statusmessage != null) {
      connector_notconfigured = connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
    }
    
    //If status is not READY, not UPDATE and not NOTCONFIGURED, than it must be an ERROR 
    if(connector_ready==false && connector_update==false && connector_notconfigured==false) {
      // Only the ERROR output of getEntraIDConnector gets here, for example status ERROR with the
      // connector's own message, since each of its other three outputs sets one of the flags
      // above.
      connector_error = true;
    }
    //<=========================================== Connectors   
    
    //===========================================> PolicyPackages    
    XML xmlPolicypackage = getEntraIDPolicyPackage(dacsession);
    
    //analyze xmlPolicypackage and determine if we have READY/WARNING/ERROR status
    Boolean policypackage_ready = false;
    Boolean policypackage_update = false;
    Boolean policypackage_notconfigured = false;
    Boolean policypackage_error = false;
    
    // getEntraIDPolicyPackage writes READY, WARNING with one of two messages, or ERROR with no
    // message, so these checks mirror the connector ones.
    String policpackage_status = xmlPolicypackage.getValue("status");
    if(policpackage_status != null) {
      policypackage_ready = policpackage_status.equalsIgnoreCase("READY");
    }
    
    //check if status is WARNING and what type
    String policypackage_statusmessage = xmlPolicypackage.getValue("statusmessage");
    if(policypackage_statusmessage != null) {
      policypackage_update = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED");
    }
    if(policypackage_statusmessage != null) {
      policypackage_notconfigured = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED");
    }
    
    //If status is not READY, not UPDATE and not NOTCONFIGURED, than it must be an ERROR 
    if(policypackage_ready==false && policypackage_update==false && policypackage_notconfigured==false) {
      // A null result from getPolicypackages yields status ERROR without a statusmessage, which
      // leaves all three flags false and lands here.
      policypackage_error = true;
    }
    //<=========================================== PolicyPackages   
    
    //===========================================> Systemtypes
    XML xmlSystemtype = getEntraIDSystemtype(dacsession, languagecode); 
    
    //analyze xmlSystemtype and determine if we have READY/WARNING/ERROR status
    Boolean systemtype_ready = false;
    Boolean systemtype_update = false;
    Boolean systemtype_notconfigured = false;
    // systemtype_update and systemtype_error are not assigned anywhere in this method, so the
    // system type can add only ready or not configured to the result.
    Boolean systemtype_error = false;
    
    //count
    String systemtype_count = xmlSystemtype.getValue("count");
    // A count of "0" means no tenant systems are registered, which counts as not configured. Any
    // other non-null count, such as "3", counts as ready, and a null count sets neither flag.
    if(systemtype_count != null && systemtype_count.equalsIgnoreCase("0")){
      systemtype_notconfigured = true;
    }
    else if (systemtype_count != null && !systemtype_count.equalsIgnoreCase("0")){
      systemtype_ready = true;
    }
    
    //statusmessage
    //no statusmessage or warning possible for this type of object
    
    XML xmlRequiredcomponents = new XML("requiredcomponents");
    
    XML xmlRequiredSystems = new XML("systems");
    // The count string is written as read, before any status node.
    xmlRequiredSystems.appendNode("count", systemtype_count);
	// Because the update flag stays false, the systems element gets READY or the not-configured
	// warning; with a null count it gets no status node.
	if (systemtype_ready) {
	    xmlRequiredSystems.appendNode("status", "READY");
	} else if (systemtype_update) {
		xmlRequiredSystems.appendNode("status", "WARNING");
		xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_UPDATEREQUIRED");
	} else if (systemtype_notconfigured) {
		xmlRequiredSystems.appendNode("status", "WARNING");
		xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_NOTCONFIGURED");
	}
	xmlRequiredcomponents.appendXML(xmlRequiredSystems);
    
    XML xmlRequiredConnectors = new XML("connectors");
    // xmlConnector is appended here inside requiredcomponents and again under components further
    // down. The same object is passed both times, and the same holds for xmlPolicypackage.
    xmlRequiredConnectors.appendXML(xmlConnector);
    xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
    
    XML xmlRequiredPolicyypackages = new XML("policypackages");
    xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
    xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
     
    // requiredcomponents is attached to the system type, so the system type lists the state of the
    // systems, connector and policy package it depends on.
    xmlSystemtype.appendXML(xmlRequiredcomponents);
    
    // READY needs all three parts ready. Otherwise an error anywhere wins over an update, and an
    // update wins over not configured. Example: connector READY, policy package
    // WARNING_POLICYPACKAGE_UPDATEREQUIRED and count "2" give WARNING_UPDATE_REQUIRED. A
    // not-configured connector plus that policy update still gives WARNING_UPDATE_REQUIRED.
    if(connector_ready==true && policypackage_ready==true && systemtype_ready==true) {
      xmlSystemtype.appendNode("status", "READY");
      xmlComponents.appendNode("status", "READY");
    }
    else if(connector_error==true || policypackage_error==true || systemtype_error==true) {
      xmlSystemtype.appendNode("status", "ERROR");
      xmlComponents.appendNode("status", "ERROR");
    }
    else if(connector_update==true || policypackage_update==true || systemtype_update==true) {
      xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");
      xmlComponents.appendNode("status", "WARNING_UPDATE_REQUIRED");
    }
    else if(connector_notconfigured==true || policypackage_notconfigured==true || systemtype_notconfigured==true) {
      xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");
      xmlComponents.appendNode("status", "WARNING_NOT_CONFIGURED");
    }
    else {
      // Reached, for instance, when the count is null and the connector and policy package are
      // READY, since then no system type flag is set.
      xmlSystemtype.appendNode("status", "ERROR");
      xmlComponents.appendNode("status", "ERROR");
    } 
    
    // The checked system type goes under a systemtypes child of components, with connectors and
    // policypackages following as siblings.
    XML xmlSystemtypes = new XML("systemtypes");
    xmlSystemtypes.appendXML(xmlSystemtype);
    xmlComponents.appendXML(xmlSystemtypes);
    //<=========================================== Systemtypes

    XML xmlConnectors = new XML("connectors");
    xmlConnectors.appendXML(xmlConnector);
    xmlComponents.appendXML(xmlConnectors);
    
    XML xmlPolicypackages = new XML("policypackages");
    xmlPolicypackages.appendXML(xmlPolicypackage);
    xmlComponents.appendXML(xmlPolicypackages);
     
    // getIntegrationpackage adds a further systemtypes overview to this element before attaching
    // it to the package.
    return xmlComponents;
  }
  
  /**
   * Gibt den Systemtype Entra ID Tenant als XML zurück
   *
   * @param	dacsession			DAC Session
   * @param	languagecode		Sprache der Integrationpaketbeschreibung
   * @param	systemtypeid		EntraID SystemtypeID
   * @return null if the systemtypeid is not supported
   */  
  public static XML getSystemtype(DACSession dacsession, String languagecode, String systemtypeid) {

	// Only "EntraIDTenant", in any letter case, is handled. Other ids return null, and a null id
	// throws.
	if(systemtypeid.equalsIgnoreCase("EntraIDTenant")) {

	  //===========================================> Connectors Entra ID
	  XML xmlConnector = getEntraIDConnector(dacsession);
	    
	  //analyze xmlConnector and determine if we have READY/WARNING/ERROR status
	  Boolean connector_ready = false;
	  // Unlike getComponents, this method keeps no error flags for any part.
	  Boolean connector_update = false;
	  Boolean connector_notconfigured = false;
	    
	  String connector_status = xmlConnector.getValue("status");
	  if(connector_status != null) {
	    connector_ready = connector_status.equalsIgnoreCase("READY");
	  }
	  
	  String connector_statusmessage = xmlConnector.getValue("statusmessage");
	  if(connector_statusmessage != null) {
	    connector_update = connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
	  }
	  if(connector_statusmessage != null) {
	    connector_notconfigured = connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
	  }
	  //<=========================================== Connectors Entra ID
	    
	  //===========================================> PolicyPackages    
	  XML xmlPolicypackage = getEntraIDPolicyPackage(dacsession);
	    
	  //analyze xmlPolicypackage and determine if we have READY/WARNING/ERROR status
	  Boolean policypackage_ready = false;
	  Boolean policypackage_update = false;
	  Boolean policypackage_notconfigured = false;

	  String policpackage_status = xmlPolicypackage.getValue("status");
	  if(policpackage_status != null) {
	    policypackage_ready = policpackage_status.equalsIgnoreCase("READY");
	  }
		    
	  //check if status is WARNING and what type
	  String policypackage_statusmessage = xmlPolicypackage.getValue("statusmessage");
	  if(policypackage_statusmessage != null) {
        policypackage_update = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED");
	  }
	  if(policypackage_statusmessage != null) {
        policypackage_notconfigured = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED");
	  }
	    
	  //<=========================================== PolicyPackages 
	    
	  //===========================================> Systemtype
	  XML xmlSystemtype = getEntraIDSystemtype(dacsession, languagecode);   
	  
	  //analyze xmlSystemtype and determine if we have READY/WARNING/ERROR status
	  Boolean systemtype_ready = false;
	  Boolean systemtype_update = false;
	  Boolean systemtype_notconfigured = false;
	    
	  //count
	  String systemtype_count = xmlSystemtype.getValue("count");   
	  
      if(systemtype_count != null && systemtype_count.equalsIgnoreCase("0")){
        systemtype_notconfigured = true;
	  }
	  else if (systemtype_count != null && !systemtype_count.equalsIgnoreCase("0")){
	    systemtype_ready = true;
	  }
	    
      XML xmlRequiredcomponents = new XML("requiredcomponents");
	    
	  XML xmlRequiredSystems = new XML("systems");
	  xmlRequiredSystems.appendNode("count", systemtype_count);
	  if (systemtype_ready) {
		  xmlRequiredSystems.appendNode("status", "READY");
	  } else if (systemtype_update) {
		  xmlRequiredSystems.appendNode("status", "WARNING");
		  xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_UPDATEREQUIRED");
	  } else if (systemtype_notconfigured) {
		  xmlRequiredSystems.appendNode("status", "WARNING");
		  xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_NOTCONFIGURED");
	  }
	  xmlRequiredcomponents.appendXML(xmlRequiredSystems);
	  
	  XML xmlRequiredConnectors = new XML("connectors");
	  xmlRequiredConnectors.appendXML(xmlConnector);
	  xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
	  
	  XML xmlRequiredPolicyypackages = new XML("policypackages");
	  xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
	  xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
	   
	  xmlSystemtype.appendXML(xmlRequiredcomponents);
		    
	  // With no error flags, an ERROR part does not win here. A connector ERROR with a
	  // not-configured policy package gives WARNING_NOT_CONFIGURED here, but ERROR in
	  // getComponents. ERROR is written only when no flag matched at all.
	  if(connector_ready==true && policypackage_ready==true && systemtype_ready==true) {
	    xmlSystemtype.appendNode("status", "READY");
	  }
  	  else if(connector_update==true || policypackage_update==true || systemtype_update==true) {
	    xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");
	  }
	  else if(connector_notconfigured==true || policypackage_notconfigured==true || systemtype_notconfigured==true) {
	    xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");
	  }
	  else {
	    xmlSystemtype.appendNode("status", "ERROR");
	  }     
	  // The returned system type carries count, requiredcomponents and one status, with no
	  // components wrapper around it.
	  return xmlSystemtype;
	  //<=========================================== Systemtype
	} else {
      return null; 
    }   
  }

  /**
   * Gibt den EntraID Connector mit seinem Status als XML zurück
   */
  private static XML getEntraIDConnector(DACSession dacsession) {
    // Uses the same id "6" as the integration package and the policy package.
    String connectorid = "6";
    
    XML xmlConnector = new XML("connector");
    xmlConnector.appendNode("connectorid", connectorid);
    
    // The constructor takes literal string arguments. The checks below read only hasStatusError,
    // hasStatusWarning and statusmessage from the object it creates.
    DACConnector connector = new DACConnector(dacsession, connectorid, "213", "210;211;212;213", "", "210;211;212");

    // The missing-database error has to be tested before the generic error branch. Otherwise a
    // connector that was never set up would be reported as ERROR instead of not configured.
    if(connector.hasStatusError() && connector.statusmessage().equalsIgnoreCase("ERROR_CONNECTOR_NODB")) {
      //connector database not found --> connector not configured yet == WARNING NOTCONFIGURED
      xmlConnector.appendNode("status", "WARNING");
      xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_NOTCONFIGURED");
    }
    else if(connector.hasStatusWarning() && connector.statusmessage().equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED")) {
      //connector needs update == WARNING
      xmlConnector.appendNode("status", "WARNING");
      // The update warning is recognized only when hasStatusWarning is true and the message
      // matches. Any other warning without an error falls to the last branch and is reported
      // READY.
      xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_UPDATEREQUIRED");
    }
    else if(connector.hasStatusError()) {
      //another unknown error == ERROR
      xmlConnector.appendNode("status", "ERROR");
      // The connector's own message is passed through, so callers see its raw error text rather
      // than a fixed code.
      xmlConnector.appendNode("statusmessage", connector.statusmessage());
    }
    else {
      //nothing happened == OK
      xmlConnector.appendNode("status", "READY");
    }	  
    
    // Every path writes exactly one status node; statusmessage is added only for the two warnings
    // and for errors.
    return xmlConnector;
  }
  
  /**
   * Gibt das EntraID PolicyPackage mit seinem Status als XML zurück
   */
  private static XML getEntraIDPolicyPackage(DACSession dacsession) {
    // getPolicypackages gets the import directory and the package id, with its last two arguments
    // null; its result decides among the three outcomes below.
    DACAction dacaction = new DACAction(dacsession);

    String policypackageid = "6";
    XML xmlPolicypackage = new XML("policypackage");
    xmlPolicypackage.appendNode("policypackageid", policypackageid);
    // Policy package files are looked up in the policypackages folder under EntraID.resourcepath.
    String importdirectory = EntraID.resourcepath + "policypackages/";
    XML xmlPolicypackages = dacaction.getPolicypackages(importdirectory, policypackageid, null, null);
    
    // A null result yields ERROR with no statusmessage, which getComponents counts as
    // policypackage_error.
    if(xmlPolicypackages == null) {
      //no result == ERROR
      xmlPolicypackage.appendNode("status", "ERROR");        
    }
    else {    
      // An empty result means no policy package with this id is set up yet, and it is reported as
      // not configured.
      if(!xmlPolicypackages.hasNodes()){
        //policypackage not configured yet
        xmlPolicypackage.appendNode("status", "WARNING");
        xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_NOTCONFIGURED");
      }
      else { 
    	
        //policypackage needs update?
        if(xmlPolicypackages.getFirstChild().findNode("update").hasNodes()) {
          //policypackage needs update == WARNING
          xmlPolicypackage.appendNode("status", "WARNING");
          // Only the first returned package is inspected. If its update node has any children, the
          // package counts as needing an update.
          xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_UPDATEREQUIRED");
        }
        else {
          //nothing happened == OK
          xmlPolicypackage.appendNode("status", "READY");
        }
      }
    }
    
    // The result always holds policypackageid and one status node, plus a statusmessage only for
    // the two warnings.
    return xmlPolicypackage;
  }

  /**
   * Returns an xmlSystemtype object for type EntraID including system count.
   *
   * @param	dacsession			DAC Session
   * @param	languagecode		Sprache der beschreibung
   */
  private static XML getEntraIDSystemtype(DACSession dacsession, String languagecode) {
	// The action object is used here only to count systems.
	DACAction dacaction = new DACAction(dacsession);
	  
    // Starts from the same static overview the summary uses, then adds the live count.
    XML xmlSystemtype = getEntraIDSystemtypeOverview(languagecode);
    
    xmlSystemtype.appendNode("multisupport", "true");        
    
    // Counts systems under the label "System:EntraIDTenant". The number is written as a string, so
    // getComponents and getSystemtype compare it with "0" as text.
    Integer systemcount = dacaction.countSystems("System:EntraIDTenant");
    xmlSystemtype.appendNode("count", systemcount.toString());
    
    return xmlSystemtype;    
  }
  
  /**
   * Gibt den Systemtype EntraID Tenant als XML zurück
   *
   * @param	languagecode		Sprache der Integrationpaketbeschreibung
   */
  private static XML getEntraIDSystemtypeOverview(String languagecode) {
    
    // Holds only fixed text and needs no session, so the summary, the full package and
    // getEntraIDSystemtype all share it.
    XML xmlSystemtype = new XML("systemtype");
    xmlSystemtype.appendNode("systemtypeid", "EntraIDTenant");
    xmlSystemtype.appendNode("category", "Entra ID");
    // As in the package header, "de" in any case picks German and every other code English.
    if (languagecode.equalsIgnoreCase("de")) {
      xmlSystemtype.appendNode("name", "Entra ID");
    } else {
      xmlSystemtype.appendNode("name", "Entra ID");
    }
    
    if (languagecode.equalsIgnoreCase("de")) {
      // The German and English branches fill the same three fields: the main, system and
      // systemtype descriptions.
      xmlSystemtype.appendNode("description_main", "Microsoft Entra ID dient in Microsoft Umgebungen als zentrale Datenbank für Benutzerkonten, Gruppen, Rollen, Lizenzen uvm. Der Zugriff auf Resourcen wird oftmals auf Basis dieser Daten gesteuert. Aus diesem Grund ist es notwendig diese Informationen in ihr daccord System zu importieren und zyklisch aktuell zu halten. Weitere Information finden Sie in der Dokumentation unter \"Entra ID\".");
      xmlSystemtype.appendNode("description_system", "Damit der Entra ID Connector die Daten einlesen kann, ist eine Verbindung zum Mandanten erforderlich. Klicken Sie auf \"Mandant hinzufügen\" um die dafür notwendigen Daten des Mandanten zu hinterlegen.");
      xmlSystemtype.appendNode("description_systemtype", "Cloudbasierter Verzeichnisdienst von Microsoft");
    } else {
      xmlSystemtype.appendNode("description_main", "Microsoft Entra ID is used in Microsoft environments as a central database for user accounts, groups, roles, licenses and much more. Access to resources is often controlled based on this data. For this reason it is necessary to import this information into your daccord System and to keep it up to date. Further information can be found in the documentation at \"Entra ID\".");
      xmlSystemtype.appendNode("description_system", "A connection to the tenant is required so that the Entra ID Connector can read the data. Click on \"Add Tenant\" to store the necessary tenant data.");
      xmlSystemtype.appendNode("description_systemtype", "Cloud based directory service from Microsoft");
    }
    // multisupport is set here and appended again by getEntraIDSystemtype after it calls this
    // method.
    xmlSystemtype.appendNode("multisupport", "true"); 
    
    return xmlSystemtype;
  }  
}
