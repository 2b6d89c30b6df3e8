package de.melvinia.gadget;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.xml.XML;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.daccord.Datafile;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.util.Arrays;
import org.neo4j.driver.Record;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.UUID;

public class DataHelper {
	
	/**
	 * Builds the full package description, including the live component status read through the
	 * session. languagecode must not be null, since it is compared with equalsIgnoreCase. Any
	 * value other than "de" selects the English texts.
	 */
	public static XML getIntegrationpackage(DACSession dacsession, String languagecode) {
	    
		XML xmlIntegrationpackage = new XML("integrationpackage");
		
		xmlIntegrationpackage.appendNode("id", "102");
		xmlIntegrationpackage.appendNode("url", "http://localhost:55080/governance/");
		xmlIntegrationpackage.appendNode("path", "governance");
		// Both branches give the same name. Only the description differs by language.
		if (languagecode.equalsIgnoreCase("de")) {
			xmlIntegrationpackage.appendNode("name","Governance");
		} else {
			xmlIntegrationpackage.appendNode("name","Governance");
		}
		if (languagecode.equalsIgnoreCase("de")) {
			xmlIntegrationpackage.appendNode("description","Dies ist das Governance-Integrationpaket");
		} else {
			xmlIntegrationpackage.appendNode("description","This is the Governance Integrationpackage");
		}
		
		// The components node already holds a systemtypes node with the live HR system type. The
		// overview below is added as a second systemtypes node.
		XML xmlComponents = getComponents(dacsession, languagecode);

		XML xmlSystemtypes = new XML("systemtypes");
		xmlSystemtypes.appendXML(getHRSystemtypeOverview(languagecode));
		xmlComponents.appendXML(xmlSystemtypes);
		
		xmlIntegrationpackage.appendXML(xmlComponents);
		
		return xmlIntegrationpackage;
	}
	
	/**
	 * Same header as getIntegrationpackage but without a session. It therefore carries no
	 * connector, policy package or live status, only the system type overview.
	 */
	public static XML getIntegrationpackageSummary(String languagecode) {
	    
		XML xmlIntegrationpackage = new XML("integrationpackage");
		
		xmlIntegrationpackage.appendNode("id", "102");
		xmlIntegrationpackage.appendNode("url", "http://localhost:55080/governance/");
		xmlIntegrationpackage.appendNode("path", "governance");
		if (languagecode.equalsIgnoreCase("de")) {
			xmlIntegrationpackage.appendNode("name","Governance");
		} else {
			xmlIntegrationpackage.appendNode("name","Governance");
		}
		if (languagecode.equalsIgnoreCase("de")) {
			xmlIntegrationpackage.appendNode("description","Dies ist das Governance-Integrationpaket");
		} else {
			xmlIntegrationpackage.appendNode("description","This is the Governance Integrationpackage");
		}
		
		XML xmlComponents = new XML("components");

		XML xmlSystemtypes = new XML("systemtypes");
		xmlSystemtypes.appendXML(getHRSystemtypeOverview(languagecode));
		xmlComponents.appendXML(xmlSystemtypes);
		
		xmlIntegrationpackage.appendXML(xmlComponents);
		
		return xmlIntegrationpackage;
	}
	
	/**
	 * Collects the live state of the four connectors, the person policy package and the HR system
	 * type. It returns them under a "components" node together with an overall status.
	 */
	public static XML getComponents(DACSession dacsession, String languagecode) {

		XML xmlComponents = new XML("components");

		XML xmlCSVConnector = getConnector("CSVConnector", dacsession);
		Boolean csv_connector_ready = false;
		Boolean csv_connector_update = false;
		Boolean csv_connector_notconfigured = false;
		Boolean csv_connector_error = false;
		String csv_connector_status = xmlCSVConnector.getValue("status");
		if (csv_connector_status != null ) csv_connector_ready = csv_connector_status.equalsIgnoreCase("READY");
		String csv_connector_statusmessage = xmlCSVConnector.getValue("statusmessage");
		if (csv_connector_statusmessage != null ) csv_connector_update = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
		if (csv_connector_statusmessage != null ) csv_connector_notconfigured = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
		// A connector is an error whenever it is neither ready, nor update-required, nor
		// not-configured. A missing status together with a missing statusmessage therefore also
		// counts as an error.
		if (!csv_connector_ready && !csv_connector_update && !csv_connector_notconfigured) {
			csv_connector_error = true;
		}

		XML xmlJDBCConnector = getConnector("JDBCConnector", dacsession);
		Boolean jdbc_connector_ready = false;
		Boolean jdbc_connector_update = false;
		Boolean jdbc_connector_notconfigured = false;
		Boolean jdbc_connector_error = false;
		String jdbc_connector_status = xmlJDBCConnector.getValue("status");
		if (jdbc_connector_status != null ) jdbc_connector_ready = jdbc_connector_status.equalsIgnoreCase("READY");
		String jdbc_connector_statusmessage = xmlJDBCConnector.getValue("statusmessage");
		if (jdbc_connector_statusmessage != null ) jdbc_connector_update = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
		if (jdbc_connector_statusmessage != null ) jdbc_connector_notconfigured = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
		if (!jdbc_connector_ready && !jdbc_connector_update && !jdbc_connector_notconfigured) {
			jdbc_connector_error = true;
		}
		
		XML xmlScriptConnector = getConnector("ScriptConnector", dacsession);
		Boolean script_connector_ready = false;
		Boolean script_connector_update = false;
		Boolean script_connector_notconfigured = false;
		Boolean script_connector_error = false;
		String script_connector_status = xmlScriptConnector.getValue("status");
		if (script_connector_status != null ) script_connector_ready = script_connector_status.equalsIgnoreCase("READY");
		String script_connector_statusmessage = xmlScriptConnector.getValue("statusmessage");
		if (script_connector_statusmessage != null ) script_connector_update = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
		if (script_connector_statusmessage != null ) script_connector_notconfigured = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
		if (!script_connector_ready && !script_connector_update && !script_connector_notconfigured) {
			script_connector_error = true;
		}
		
		XML xmlLDAPConnector = getConnector("LDAPConnector", dacsession);
		Boolean ldap_connector_ready = false;
		Boolean ldap_connector_update = false;
		Boolean ldap_connector_notconfigured = false;
		Boolean ldap_connector_error = false;
		String ldap_connector_status = xmlLDAPConnector.getValue("status");
		if (ldap_connector_status != null ) ldap_connector_ready = ldap_connector_status.equalsIgnoreCase("READY");
		String ldap_connector_statusmessage = xmlLDAPConnector.getValue("statusmessage");
		if (ldap_connector_statusmessage != null ) ldap_connector_update = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
		if (ldap_connector_statusmessage != null ) ldap_connector_notconfigured = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
		if (!ldap_connector_ready && !ldap_connector_update && !ldap_connector_notconfigured) {
			ldap_connector_error = true;
		}
		
		
		Boolean connector_ready = false;
		Boolean connector_update = false;
		Boolean connector_notconfigured = false;
		Boolean connector_error = false;

		// Ready and update are true if any of CSV, LDAP or JDBC has that flag. Notconfigured needs
		// all three to have it. For example, CSV ready with LDAP and JDBC not configured gives
		// connector_ready true and connector_notconfigured false.
		if (csv_connector_ready|| ldap_connector_ready || jdbc_connector_ready) connector_ready = true;
		if (csv_connector_update || ldap_connector_update || jdbc_connector_update) connector_update = true;
		if (csv_connector_notconfigured && ldap_connector_notconfigured && jdbc_connector_notconfigured) connector_notconfigured = true;
		if (csv_connector_error || ldap_connector_error || jdbc_connector_error) connector_error = true;
		
		XML xmlPolicypackage = getPersonPolicyPackage(dacsession);
		Boolean policypackage_ready = false;
		Boolean policypackage_update = false;
		Boolean policypackage_notconfigured = false;
		Boolean policypackage_error = false;
		String policpackage_status = xmlPolicypackage.getValue("status");
		// Policy package flags follow the connector rule, but use the WARNING_POLICYPACKAGE_*
		// messages.
		if (policpackage_status != null ) policypackage_ready = policpackage_status.equalsIgnoreCase("READY");
		String policypackage_statusmessage = xmlPolicypackage.getValue("statusmessage");
		if (policypackage_statusmessage != null ) policypackage_update = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED");
		if (policypackage_statusmessage != null ) policypackage_notconfigured = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED");
		// Neither ready nor a known warning, including a missing status, counts as a policy
		// package error.
		if (!policypackage_ready && !policypackage_update && !policypackage_notconfigured) {
			policypackage_error = true;
		}
		
		XML xmlSystemtype = getHRSystemtype(dacsession, languagecode);
		Boolean systemtype_ready = false;
		Boolean systemtype_update = false;
		Boolean systemtype_notconfigured = false;
		Boolean systemtype_error = false;
		// The count is compared as text. "0" means not configured, any other non-null value means
		// ready, and a missing count leaves every flag false. In that case systemtype_error also
		// stays false.
		String systemtype_count = xmlSystemtype.getValue("count");
		if (systemtype_count != null && systemtype_count.equalsIgnoreCase("0") ) {
			systemtype_notconfigured = true;
		} else if (systemtype_count != null && !systemtype_count.equalsIgnoreCase("0") ) {
			systemtype_ready = true;			
		}
		XML xmlRequiredcomponents = new XML("requiredcomponents");
		XML xmlRequiredSystems = new XML("systems");
		// The count is copied as it was read and may be null.
		xmlRequiredSystems.appendNode("count", systemtype_count);
		// systemtype_update is never set above, so this node ends up READY, WARNING not
		// configured, or without any status when the count is missing.
		if (systemtype_ready) {
			xmlRequiredSystems.appendNode("status", "READY");
		} else 
			if (systemtype_update) {
				xmlRequiredSystems.appendNode("status", "WARNING");
				xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_UPDATEREQUIRED");
			} else
				if (systemtype_notconfigured) {
					xmlRequiredSystems.appendNode("status", "WARNING");
					xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_NOTCONFIGURED");					
				}
		xmlRequiredcomponents.appendXML(xmlRequiredSystems);
		
		XML xmlRequiredConnectors = new XML("connectors");
		xmlRequiredConnectors.appendXML(xmlCSVConnector);
		xmlRequiredConnectors.appendXML(xmlJDBCConnector);
		xmlRequiredConnectors.appendXML(xmlLDAPConnector);
		xmlRequiredConnectors.appendXML(xmlScriptConnector);
		xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
		
		XML xmlRequiredPolicyypackages = new XML("policypackages");
		xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
		xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
		
		xmlSystemtype.appendXML(xmlRequiredcomponents);
		
		// Precedence: READY needs connectors, policy package and system type all ready. Otherwise
		// ERROR wins over update-required, which wins over not-configured. The final else maps
		// every unmatched combination to ERROR. The system type node and the components node
		// always receive the same status.
		if (connector_ready && policypackage_ready && systemtype_ready) {
			xmlSystemtype.appendNode("status", "READY");
			xmlComponents.appendNode("status", "READY");
		} else {
			if (connector_error || policypackage_error || systemtype_error) {
				xmlSystemtype.appendNode("status", "ERROR");
				xmlComponents.appendNode("status", "ERROR");				
			} else 
				if (connector_update || policypackage_update || systemtype_update) {
					xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");
					xmlComponents.appendNode("status", "WARNING_UPDATE_REQUIRED");					
				} else
					if (connector_notconfigured || policypackage_notconfigured || systemtype_notconfigured) {
						xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");
						xmlComponents.appendNode("status", "WARNING_NOT_CONFIGURED");					
					} else {
						xmlSystemtype.appendNode("status", "ERROR");
						xmlComponents.appendNode("status", "ERROR");
					}
		}
		
		// The same system type, connector and policy package nodes are attached here at top level,
		// in addition to their place inside requiredcomponents above.
		XML xmlSystemtypes = new XML("systemtypes");
		xmlSystemtypes.appendXML(xmlSystemtype);
		xmlComponents.appendXML(xmlSystemtypes);
		
		XML xmlConnectors = new XML("connectors");
		xmlConnectors.appendXML(xmlCSVConnector);
		xmlConnectors.appendXML(xmlJDBCConnector);
		xmlConnectors.appendXML(xmlLDAPConnector);
		xmlConnectors.appendXML(xmlScriptConnector);
		xmlComponents.appendXML(xmlConnectors);
		
		XML xmlPolicypackages = new XML("policypackages");
		xmlPolicypackages.appendXML(xmlPolicypackage);
		xmlComponents.appendXML(xmlPolicypackages);
		
		return xmlComponents;
	}
	
	/**
	 * Only the system type id "HR" is recognised, compared case-insensitively. Any other id
	 * returns null, and a null id throws a NullPointerException.
	 */
	public static XML getSystemtype(DACSession dacsession, String languagecode, String systemtypeid) {

		if (systemtypeid.equalsIgnoreCase("HR")) {

			XML xmlCSVConnector = getConnector("CSVConnector", dacsession);
			Boolean csv_connector_ready = false;
			Boolean csv_connector_update = false;
			Boolean csv_connector_notconfigured = false;
			Boolean csv_connector_error = false;
			String csv_connector_status = xmlCSVConnector.getValue("status");
			if (csv_connector_status != null ) csv_connector_ready = csv_connector_status.equalsIgnoreCase("READY");
			String csv_connector_statusmessage = xmlCSVConnector.getValue("statusmessage");
			if (csv_connector_statusmessage != null ) csv_connector_update = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			if (csv_connector_statusmessage != null ) csv_connector_notconfigured = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			if (!csv_connector_ready && !csv_connector_update && !csv_connector_notconfigured) {
				csv_connector_error = true;
			}

			XML xmlJDBCConnector = getConnector("JDBCConnector", dacsession);
			Boolean jdbc_connector_ready = false;
			Boolean jdbc_connector_update = false;
			Boolean jdbc_connector_notconfigured = false;
			Boolean jdbc_connector_error = false;
			String jdbc_connector_status = xmlJDBCConnector.getValue("status");
			if (jdbc_connector_status != null ) jdbc_connector_ready = jdbc_connector_status.equalsIgnoreCase("READY");
			String jdbc_connector_statusmessage = xmlJDBCConnector.getValue("statusmessage");
			if (jdbc_connector_statusmessage != null ) jdbc_connector_update = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			if (jdbc_connector_statusmessage != null ) jdbc_connector_notconfigured = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			if (!jdbc_connector_ready && !jdbc_connector_update && !jdbc_connector_notconfigured) {
				jdbc_connector_error = true;
			}
			
			XML xmlScriptConnector = getConnector("ScriptConnector", dacsession);
			Boolean script_connector_ready = false;
			Boolean script_connector_update = false;
			Boolean script_connector_notconfigured = false;
			Boolean script_connector_error = false;
			String script_connector_status = xmlScriptConnector.getValue("status");
			if (script_connector_status != null ) script_connector_ready = script_connector_status.equalsIgnoreCase("READY");
			String script_connector_statusmessage = xmlScriptConnector.getValue("statusmessage");
			if (script_connector_statusmessage != null ) script_connector_update = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			if (script_connector_statusmessage != null ) script_connector_notconfigured = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			if (!script_connector_ready && !script_connector_update && !script_connector_notconfigured) {
				script_connector_error = true;
			}
			
			XML xmlLDAPConnector = getConnector("LDAPConnector", dacsession);
			Boolean ldap_connector_ready = false;
			Boolean ldap_connector_update = false;
			Boolean ldap_connector_notconfigured = false;
			Boolean ldap_connector_error = false;
			String ldap_connector_status = xmlLDAPConnector.getValue("status");
			if (ldap_connector_status != null ) ldap_connector_ready = ldap_connector_status.equalsIgnoreCase("READY");
			String ldap_connector_statusmessage = xmlLDAPConnector.getValue("statusmessage");
			if (ldap_connector_statusmessage != null ) ldap_connector_update = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			if (ldap_connector_statusmessage != null ) ldap_connector_notconfigured = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			if (!ldap_connector_ready && !ldap_connector_update && !ldap_connector_notconfigured) {
				ldap_connector_error = true;
			}
			
			
			Boolean connector_ready = false;
			Boolean connector_update = false;
			Boolean connector_notconfigured = false;
			Boolean connector_error = false;

			// Unlike the overview, these aggregates include the script connector. Any one of the
			// four connectors being ready makes the connectors ready, and not-configured requires
			// all four.
			if (csv_connector_ready || ldap_connector_ready || jdbc_connector_ready || script_connector_ready) connector_ready = true;
			if (csv_connector_update || ldap_connector_update || jdbc_connector_update || script_connector_update) connector_update = true;
			if (csv_connector_notconfigured && ldap_connector_notconfigured && jdbc_connector_notconfigured && script_connector_notconfigured) connector_notconfigured = true;
			if (csv_connector_error || ldap_connector_error || jdbc_connector_error || script_connector_error) connector_error = true;

			XML xmlPolicypackage = getPersonPolicyPackage(dacsession);
			Boolean policypackage_ready = false;
			Boolean policypackage_update = false;
			Boolean policypackage_notconfigured = false;
			String policpackage_status = xmlPolicypackage.getValue("status");
			if (policpackage_status != null ) policypackage_ready = policpackage_status.equalsIgnoreCase("READY");
			String policypackage_statusmessage = xmlPolicypackage.getValue("statusmessage");
			if (policypackage_statusmessage != null ) policypackage_update = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED");
			if (policypackage_statusmessage != null ) policypackage_notconfigured = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED");
			
			XML xmlSystemtype = getHRSystemtype(dacsession, languagecode);
			Boolean systemtype_ready = false;
			Boolean systemtype_update = false;
			Boolean systemtype_notconfigured = false;
			String systemtype_count = xmlSystemtype.getValue("count");
			if (systemtype_count != null && systemtype_count.equalsIgnoreCase("0") ) {
				systemtype_notconfigured = true;
			} else if (systemtype_count != null && !systemtype_count.equalsIgnoreCase("0") ) {
				systemtype_ready = true;			
			}
			
			XML xmlRequiredcomponents = new XML("requiredcomponents");
			XML xmlRequiredSystems = new XML("systems");
			xmlRequiredSystems.appendNode("count", systemtype_count);
			if (systemtype_ready) {
				xmlRequiredSystems.appendNode("status", "READY");
			} else 
				if (systemtype_update) {
					xmlRequiredSystems.appendNode("status", "WARNING");
					xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_UPDATEREQUIRED");
				} else
					if (systemtype_notconfigured) {
						xmlRequiredSystems.appendNode("status", "WARNING");
						xmlRequiredSystems.appendNode("statusmessage", "WARNING_SYSTEM_NOTCONFIGURED");					
					}
			xmlRequiredcomponents.appendXML(xmlRequiredSystems);
			
			XML xmlRequiredConnectors = new XML("connectors");
			xmlRequiredConnectors.appendXML(xmlCSVConnector);
			xmlRequiredConnectors.appendXML(xmlJDBCConnector);
			xmlRequiredConnectors.appendXML(xmlScriptConnector);
			xmlRequiredConnectors.appendXML(xmlLDAPConnector);
			xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
			
			XML xmlRequiredPolicyypackages = new XML("policypackages");
			xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
			xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
			
			xmlSystemtype.appendXML(xmlRequiredcomponents);
			
			// The system type gets READY only when all three parts are ready. Otherwise
			// update-required is checked before not-configured, and anything else becomes ERROR.
			if (connector_ready && policypackage_ready && systemtype_ready) {
				xmlSystemtype.appendNode("status", "READY");
			} else {
				if (connector_update || policypackage_update || systemtype_update) {
					xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");
				} else
					if (connector_notconfigured || policypackage_notconfigured || systemtype_notconfigured) {
						xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");
					} else {
						xmlSystemtype.appendNode("status", "ERROR");
					}
			}

			// The returned node carries its requiredcomponents and a status. The caller wraps it
			// as needed.
			return xmlSystemtype;			
		}
		
		return null;
	}

	/**
	 * Builds a connector node with connectorid, status and, except when READY, a statusmessage.
	 * Each call looks the connector up again by its name, so every caller gets a fresh status.
	 */
	private static XML getConnector(String connectorname, DACSession dacsession) {
		
		String connectorid = DACSystem.getComponentIDByLabelAndName(dacsession.dacconnection().dacsystemdb(), dacsession.dacsystem().id(), "Connector", connectorname, "connectorid");

		XML xmlConnector = new XML("connector");
		xmlConnector.appendNode("connectorid", connectorid);
		
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		// A connector without database counts as not yet configured rather than as an error
		if (connector.hasStatusError() && connector.statusmessage().equalsIgnoreCase("ERROR_CONNECTOR_NODB")) {
			xmlConnector.appendNode("status", "WARNING");
			xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_NOTCONFIGURED");
		} else {
			// An update warning is kept as a WARNING with its message. Any other warning falls
			// through to the final else and is reported as READY, because only hasStatusError
			// leads to ERROR.
			if (connector.hasStatusWarning() && connector.statusmessage().equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED")) {
				xmlConnector.appendNode("status", "WARNING");
				xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_UPDATEREQUIRED");	
			} else {
				// Any remaining error passes the connector's own message through unchanged.
				// Callers match only the two WARNING_CONNECTOR_* messages, so such a connector
				// ends up with its error flag set.
				if (connector.hasStatusError()) {
					xmlConnector.appendNode("status", "ERROR");
					xmlConnector.appendNode("statusmessage", connector.statusmessage());				
				} else {
					xmlConnector.appendNode("status", "READY");
				}
			}
		}
		
		return xmlConnector;		
	}
	

	/**
	 * Returns the status of the person policypackage from daccord.
	 * @param dacsession	A DAC-Session-Object 
	 * @return Returns the policypackage id and its status as XML
	 */
	private static XML getPersonPolicyPackage(DACSession dacsession) {
		DACAction dacaction = new DACAction(dacsession);
		String policypackageid = "2"; // fixed id of the person policypackage
		
		XML xmlPolicypackage = new XML("policypackage");
		xmlPolicypackage.appendNode("policypackageid", policypackageid);
		String importdirectory = Governance.resourcepath + "policypackages/";

		XML xmlPolicypackages = dacaction.getPolicypackages(importdirectory, policypackageid, null, null, null);
		if (xmlPolicypackages == null) {
			xmlPolicypackage.appendNode("status", "ERROR");
		} else if (!xmlPolicypackages.hasNodes()) {
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_NOTCONFIGURED");
		} else if (xmlPolicypackages.getFirstChild().findNode("update").hasNodes()) {
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_UPDATEREQUIRED");
		} else {
			xmlPolicypackage.appendNode("status", "READY");
		}

		
		return xmlPolicypackage;
	}

	/**
	 * returns a Systemtype/category Object describing a HR system
	 * @param dacsession: a dacsession object to run database queries
	 * @param languagecode	The language for the description. "de" gives German, any other code English.
	 * @return this function returns a systemtype Object describing a HR system
	 */
	private static XML getHRSystemtype(DACSession dacsession, String languagecode) {
		DACAction dacaction = new DACAction(dacsession);
		XML xmlSystemtype = getHRSystemtypeOverview(languagecode);

		Integer systemcount = dacaction.countSystems("System:" + "HR");
		xmlSystemtype.appendNode("count", systemcount.toString());

		return xmlSystemtype;
	}

	/**
	 * 	returns a Systemtype Overview Object describing a HR system without count of systems
	 * @param languagecode: the language for the description, "de" gives German, any other code English
	 * @return this function returns a systemtype Object describing a HR system
	 */
	private static XML getHRSystemtypeOverview(String languagecode) {
		XML xmlSystemtype = new XML("systemtype");		
		xmlSystemtype.appendNode("systemtypeid", "HR");
		xmlSystemtype.appendNode("category", "HR");
		if (languagecode.equalsIgnoreCase("de")) {
			xmlSystemtype.appendNode("name", "Personendaten");
		} else {
			xmlSystemtype.appendNode("name", "Person Data");
		}
		
		if (languagecode.equalsIgnoreCase("de")) {
			xmlSystemtype.appendNode("description_main", "Aktuelle Personendaten sind grundlegende Informationen zur sinnvollen Beurteilung von Zugriffsberechtigungen. Ihr daccord System bietet daher die Möglichkeit Personendaten zu importieren und zyklisch aktuell zu halten. Weitere Informationen dazu finden Sie in der Dokumentation unter dem folgenden Abschnitt \"Personendaten\".");
			xmlSystemtype.appendNode("description_system", "Für den Import in das daccord System müssen die Personendaten in einem bestimmten Format als CSV-Datei zur Verfügung gestellt werden. Um den Import durchzuführen stellen Sie dem System bitte eine CSV-Datei in entsprechendem Format bereit.");
			xmlSystemtype.appendNode("description_systemtype", "System mit Daten natürlicher Personen");
		} else {
			xmlSystemtype.appendNode("description_main", "It is essential to obtain the most current Person Data in order to evaluate access rights. Your daccord System offers the possibility to import Person Data and keep it up to date periodically. Please review the documentation for further information in the following section \"Persondata\".");
			xmlSystemtype.appendNode("description_system", "The Person Data needs to be in a specific csv file format in order to import it into the daccord System. In order to import the data, please make sure to provide the csv file in the required format.");
			xmlSystemtype.appendNode("description_systemtype", "System with data of natural person");
		}

		xmlSystemtype.appendNode("multisupport", "false");
		return xmlSystemtype;
	}

	/**
	 * Adds a certification configuration and the relation to its responsible person.
	 */
	public static boolean addCertificationConfiguration(GadgetLogger log, DACSession dacsession, String name, String description, 
			String kind, String type, String taskpresentationtype, String rolemodelid, String filter1, String filter2, 
			String startdate, String firstCertificationPeriod, String timeperiod, String validity, String thresholdwarning, String thresholdcritical, 
			String firstcertifier, String secondcertifier, String firstcertifierUniqueid, String secondcertifierUniqueid, 
			String responsible,
			String status,
			String notetext,String notelink, String certifiertype, String repeat,
			String mailonstart, String recipientsonstart, 
			String mailonfirstreminder, String recipientsonfirstreminder, 
			String mailonsecondreminder, String recipientsonsecondreminder, 
			String mailonoverdue, String recipientsonoverdue,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype) {

		log.info("addCertificationConfiguration... Datahelper()... running... ");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		QueryParameters queryParameters;
		String statement = "";
		
		String certificationid = getNextCertificationconfigurationid(log);

		

		if(notelink != null && !notelink.isBlank() &&
		   !notelink.startsWith("https://") && 
		   !notelink.startsWith("http://") && 
		   !notelink.startsWith("//")) {
			notelink = "https://"+notelink;
		}
		
		String timeperioddate = null;
		String validitydate = null;
		if (!timeperiod.equalsIgnoreCase("unlimited")) {
			timeperioddate = addTimeToDate(startdate, timeperiod);
			validitydate = addTimeToDate(timeperioddate, validity);
		}
		log.info("addCertificationConfiguration... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("addCertificationConfiguration... Datahelper()... validitydate... " + validitydate);
		
		queryParameters = new QueryParameters();
		statement = "CREATE (c:Certification { certificationid : "+queryParameters.addParameter("certificationid", certificationid, "c")+
										", name : "+queryParameters.addParameter("name", name, "c")+
										", description : "+queryParameters.addParameter("description", description, "c")+
										", \r\n\t\t\tkind : "+queryParameters.addParameter("kind",kind, "c")+
										", type : "+queryParameters.addParameter("type", type, "c")+
										", status : "+queryParameters.addParameter("status", status, "c")+
										", taskpresentationtype : "+queryParameters.addParameter("taskpresentationtype",taskpresentationtype, "c")+
										", rolemodelid : "+queryParameters.addParameter("rolemodelid",rolemodelid, "c")+
										", \r\n\t\t\tfilter1 : "+queryParameters.addParameter("filter1", filter1, "c")+
										", filter2 : "+queryParameters.addParameter("filter2", filter2, "c")+
										", startdate : "+queryParameters.addParameter("startdate",startdate, "c")+
										", \r\n\t\t\tfirstcertificationperiod : "+queryParameters.addParameter("firstCertificationPeriod",firstCertificationPeriod, "c")+
										", timeperiod : "+queryParameters.addParameter("timeperiod",timeperiod, "c")+
										", timeperioddate : "+queryParameters.addParameter("timeperioddate",timeperioddate, "c")+
										", validity : "+queryParameters.addParameter("validity",validity, "c")+
										", validitydate : "+queryParameters.addParameter("validitydate",validitydate, "c")+
										" , \r\n\t\t\tthresholdwarning : "+queryParameters.addParameter("thresholdwarning",thresholdwarning, "c")+
										", thresholdcritical : "+queryParameters.addParameter("thresholdcritical",thresholdcritical, "c")+
										" , \r\n\t\t\tfirstcertifier : "+queryParameters.addParameter("firstcertifier",firstcertifier, "c")+
										", secondcertifier : "+queryParameters.addParameter("secondcertifier",secondcertifier, "c")+
										" , \r\n\t\t\tfirstcertifieruniqueid : "+queryParameters.addParameter("firstcertifierUniqueid",firstcertifierUniqueid, "c")+
										", secondcertifieruniqueid : "+queryParameters.addParameter("secondcertifierUniqueid",secondcertifierUniqueid, "c")+
										" , \r\n\t\t\tnotetext : "+queryParameters.addParameter("notetext",notetext, "c")+
										", notelink: "+queryParameters.addParameter("notelink",notelink, "c")+
										", certifiertype: "+queryParameters.addParameter("certifiertype",certifiertype, "c")+
										", repeat: "+queryParameters.addParameter("repeat",repeat, "c")+
										" , \r\n\t\t\tmailonstart : "+queryParameters.addParameter("mailonstart",mailonstart, "c")+
										", mailonfirstreminder: "+queryParameters.addParameter("mailonfirstreminder",mailonfirstreminder, "c")+
										", mailonsecondreminder: "+queryParameters.addParameter("mailonsecondreminder",mailonsecondreminder, "c")+
										", mailonoverdue: "+queryParameters.addParameter("mailonoverdue",mailonoverdue, "c")+
										" , \r\n\t\t\trecipientsonstart : "+recipientsonstart+
										", recipientsonfirstreminder: "+recipientsonfirstreminder+
										", recipientsonsecondreminder: "+recipientsonsecondreminder+
										", recipientsonoverdue: "+recipientsonoverdue+
										" , \r\n\t\t\tactioninitiatoruniqueid : "+queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid, "c")+
										", actioninitiatorname: "+queryParameters.addParameter("actioninitiatorname",actioninitiatorname, "c")+
										", actioninitiatoruniqueidpropertyname: "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname, "c")+
										", actioninitiatorobjecttype: "+queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype, "c")+" })";
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addCertificationConfiguration...[ERROR]: "+e);				
			e.printStackTrace();
			return false;
		}	
			
		//Add Relation to person
		queryParameters = new QueryParameters();
		statement = "MATCH (c:Certification {certificationid: "+queryParameters.addParameter("certificationid", certificationid, "c")+"}) "+
					"MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", responsible, "p")+"}) " +
					"CREATE (c)<-[rel:IS_CERTIFICATIONRESPONSIBLE]-(p) " +
					"set rel.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel")+", \r\n"+
					"rel.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel")+", \r\n"+
					"rel.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "rel")+", \r\n"+
					"rel.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel")+";";
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addCertificationConfiguration...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		//If the new certification is running, check the certification configurations
		if(status.equalsIgnoreCase("running")) {
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
		
		//Start-Mail
		if(status.equalsIgnoreCase("running") && mailonstart.equalsIgnoreCase("true")) {
			sendMailOnStart(certificationid);
		}
		
		return true;
	}

	public static boolean addCertificationConfigurationByTemplate(GadgetLogger log, String name, String description, 
			String startdate, String responsible,
			String templateType,
			String status,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype) {

		log.info("addCertificationConfigurationByTemplate... Datahelper()... running... ");
		
		String certificationid = getNextCertificationconfigurationid(log);
		
		String res = Governance.resourcepath;
		String templatesPath = res + "templates";
		//Import of the default configuration
		if(templateType.equalsIgnoreCase("persons")) {
			templatesPath += File.separator+"certifications_template_persons.neo4j";
		}
		
		File certificationFile = new File(templatesPath);
		
		String timeperioddate = null;
		String validitydate = null;
		try {
			String content = Files.readString(Paths.get(templatesPath), StandardCharsets.UTF_8);
			String timeperiod = content.split("cert.timeperiod='")[1].split("';")[0];
			String validity = content.split("cert.validity='")[1].split("';")[0];
			timeperioddate = addTimeToDate(startdate, timeperiod);
			validitydate = addTimeToDate(startdate, validity);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log.info("addCertificationConfigurationByTemplate... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("addCertificationConfigurationByTemplate... Datahelper()... validitydate... " + validitydate);
		
		
		if(certificationFile.exists() && certificationFile.isFile()) {
			Map<String, Object> mParameters = new HashMap<>();
			mParameters.put("certificationid", certificationid);
			mParameters.put("certificationname", name);
			mParameters.put("description", description);
			mParameters.put("startdate", startdate); //startdate ="yyyy-MM-dd"
			mParameters.put("person_globaluniqueid", responsible);
			mParameters.put("status", status);
			mParameters.put("timeperioddate", timeperioddate);
			mParameters.put("validitydate", validitydate);
			mParameters.put("actioninitiatoruniqueid",actioninitiatoruniqueid);
			mParameters.put("actioninitiatorname",actioninitiatorname);
			mParameters.put("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname);
			mParameters.put("actioninitiatorobjecttype",actioninitiatorobjecttype);
			
			
			try {
				return Governance.dacconnection.dacsystemdb().db().execute(certificationFile, mParameters);
			} catch (GraphException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public static String addTimeToDate(String date, String toadd) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		if (toadd == null || toadd.isEmpty()) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date utilDate;
		try {
			utilDate = sdf.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(utilDate);
			if (toadd.contains("M")) {
				cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
			} else if (toadd.contains("W")) {
				cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
			} else if (toadd.contains("D")) {
				cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(toadd.replace("D", "")));
			} else {
				throw new IllegalArgumentException("Invalid format: " + toadd);
			}
			Date updatedDate = cal.getTime();
			String formattedDate = sdf.format(updatedDate);
			return formattedDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves the general data of a certification and replaces its responsible person if it changed.
	 */
	public static boolean saveCertificationGeneral(
			GadgetLogger log,
			DACSession dacsession,
			String certificationid,
			String name,
			String description,
			String type,
			String startdate,
			String responsible,
			String status,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype
			) {

		log.info("saveCertificationGeneral... Datahelper()... running... ");
		QueryParameters queryParameters;
		String statement = "";
		
		String certificationcurrentresponsible = "";
		
		//Update the certification properties
		queryParameters = new QueryParameters();
		statement = "MATCH (c:Certification { certificationid : "+queryParameters.addParameter("certificationid", certificationid, "c")+"}) "+
					"SET c.name = "+queryParameters.addParameter("name", name, "c")+", "+
					"c.description = "+queryParameters.addParameter("description", description, "c")+", \r\n"+
					"c.type = "+queryParameters.addParameter("type", type, "c")+", \r\n"+
					"c.startdate = "+queryParameters.addParameter("startdate", startdate, "c")+", \r\n"+
					"c.status = "+queryParameters.addParameter("status", status, "c")+", "+
					"c.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c")+", "+
					"c.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c")+", "+
					"c.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c")+", "+
					"c.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c")+";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("saveCertificationGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		//Add/Replace relation to person
		QueryParameters queryParametersRelation = new QueryParameters();
		try {
			statement = "MATCH (c:Certification {certificationid: "+queryParametersRelation.addParameter("certificationid", certificationid, "c")+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
			certificationcurrentresponsible = Governance.dacconnection.dacsystemdb().db().getString(statement, queryParametersRelation.getQueryParameters(), "globaluniqueid");
			
			
			
			//Replace currently relation with the new one
			log.error("saveCertificationGeneral...[globaluniqueidperson]: "+certificationcurrentresponsible);
			log.error("saveCertificationGeneral...[responsible]: "+responsible);
			if (responsible != null && !responsible.equalsIgnoreCase(certificationcurrentresponsible)) { //different responsible
				
				//Add Relation to person
				QueryParameters queryParametersNewRelation = new QueryParameters();
				List<String> lstatement = new ArrayList<String>();
				
				statement = "MATCH (c:Certification {certificationid: "+queryParametersNewRelation.addParameter("certificationid", certificationid, "c")+"})<-[rel:IS_CERTIFICATIONRESPONSIBLE]-" +
						"(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueidperson",certificationcurrentresponsible, "p")+"}) "+
						"DELETE rel;";
				lstatement.add(statement);
				
				statement = "MATCH (c:Certification {certificationid: "+queryParametersNewRelation.addParameter("certificationid2", certificationid, "c")+"}) "+
						"MATCH(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueid2", responsible, "p")+"}) " +
						"CREATE (c)<-[rel:IS_CERTIFICATIONRESPONSIBLE]-(p) " +
						"set rel.actioninitiatoruniqueid = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel")+", \r\n"+
						"rel.actioninitiatorobjecttype = "+queryParametersNewRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel")+", \r\n"+
						"rel.actioninitiatorname = "+queryParametersNewRelation.addParameter("actioninitiatorname", actioninitiatorname, "rel")+", \r\n"+
						"rel.actioninitiatoruniqueidpropertyname = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel")+";";
				lstatement.add(statement);
				
				ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
				
				try {
					boolean success = Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
					if(!success) {
						return success;
					}
				} catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
				
			}
			
		} catch (GraphException e) {
			log.error("saveCertificationGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		try {
			XML certification = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid);
			String mailonstart = certification.findNode("//mailonstart").getText();
			if(status.equalsIgnoreCase("running") && mailonstart.equalsIgnoreCase("true")) {
				sendMailOnStart(certificationid);
			}
		} catch (GraphException e) {
			e.printStackTrace();
		}		
		return true;
	}
	
	/**
 * Static write operations on Certification nodes in the system graph database, all going through
 * the shared Governance.dacconnection. Each method logs database errors and reports them as a
 * false result instead of throwing.
 */

	/**
	 * Writes the scheduling fields of one Certification node and returns false only when the
	 * update itself fails. The validity date is counted from the end of the time period, not from
	 * the start date.
	 */
	public static boolean saveCertificationProcess(GadgetLogger log, DACSession dacsession, String certificationid, String kind,
			String firstCertificationPeriod, String timeperiod, String validity, String thresholdwarning, 
			String thresholdcritical, String repeat, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveCertificationProcess... Datahelper()... running... ");
		String timeperioddate = null;
		String validitydate = null;
		XML certification;
		try {
			// "unlimited" is matched ignoring case. For it, both derived dates stay null, and
			// Cypher removes a property when it is SET to null, so any earlier dates on the node
			// are cleared. timeperiod must not be null, or this line throws.
			if (!timeperiod.equalsIgnoreCase("unlimited")) {
				// The start date is read from the stored node, so the certification must already
				// exist before its process is saved. If this read throws a GraphException, both
				// dates stay null and the SET below still runs.
				certification = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid);
				String startdate = certification.findNode("//startdate").getText();								
				// add time period to start date
				timeperioddate = addTimeToDate(startdate, timeperiod);			
				// add validity to time period date
				validitydate = addTimeToDate(timeperioddate, validity);
		
			}
			
		} catch (GraphException e) {
			
			e.printStackTrace();
		}
		// Both dates may be null here, either for an unlimited period or after a failed read
		// above.
		log.info("saveCertificationProcess... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("saveCertificationProcess... Datahelper()... validitydate... " + validitydate);

		QueryParameters queryParameters = new QueryParameters();
		// Every value is passed as a query parameter, never spliced into the text. If no
		// Certification has this id, MATCH yields no rows, nothing is changed, and the method
		// still returns true.
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.kind = " + queryParameters.addParameter("kind", kind, "c") + ", c.firstcertificationperiod = " 
				+ queryParameters.addParameter("firstCertificationPeriod", firstCertificationPeriod, "c") + ", c.timeperioddate = "
				+ queryParameters.addParameter("timeperioddate", timeperioddate, "c") + ", c.timeperiod = "
				+ queryParameters.addParameter("timeperiod", timeperiod, "c") + ", c.validity = "
				+ queryParameters.addParameter("validity", validity, "c") +", " +"\r\n"
				+ "c.validitydate = " + queryParameters.addParameter("validitydate", validitydate, "c") + ", " +"\r\n"
				+ "c.thresholdwarning = " + queryParameters.addParameter("thresholdwarning", thresholdwarning, "c") +", " +"\r\n"
				+ "c.thresholdcritical = " + queryParameters.addParameter("thresholdcritical", thresholdcritical, "c") +", " +"\r\n"
				+ "c.repeat = " + queryParameters.addParameter("repeat", repeat, "c") + ", c.actioninitiatoruniqueid = "
				+ queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") + ", c.actioninitiatorname = " 
				+ queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " 
				+ queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " 
				+ queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationProcess...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Overwrites the filter, certifier, task presentation and role model fields of a certification
	 * in one SET. Every field is written, so a null argument removes that property.
	 */
	public static boolean saveCertificationDetails(GadgetLogger log, DACSession dacsession, String certificationid, 
			String filter1, String filter2, String firstcertifier, String secondcertifier, String  firstcertifierUniqueid,  
			String secondcertifierUniqueid, String taskpresentationtype, String rolemodelid, String certifiertype, 
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
			String actioninitiatorobjecttype) {
		log.info("saveCertificationDetails... Datahelper()... running... ");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.filter1 = " + queryParameters.addParameter("filter1", filter1, "c") 
				+ ", c.filter2 = " + queryParameters.addParameter("filter2", filter2, "c") 
				+ ", c.firstcertifier = " + queryParameters.addParameter("firstcertifier", firstcertifier, "c") 
				+ ", c.secondcertifier = " + queryParameters.addParameter("secondcertifier", secondcertifier, "c") 
				+ ", c.firstcertifieruniqueid = " + queryParameters.addParameter("firstcertifierUniqueid", firstcertifierUniqueid, "c") 
				+ ", c.secondcertifieruniqueid = " + queryParameters.addParameter("secondcertifierUniqueid", secondcertifierUniqueid, "c") 
				+ ", c.taskpresentationtype = " + queryParameters.addParameter("taskpresentationtype", taskpresentationtype, "c") 
				+ ", c.rolemodelid = " + queryParameters.addParameter("rolemodelid", rolemodelid, "c") 
				+ ", c.certifiertype = " + queryParameters.addParameter("certifiertype", certifiertype, "c") 
				+", \r\n"
				+ "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationDetails...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores the note text and link of a certification together with the initiator of the change.
	 */
	public static boolean saveCertificationNotes(GadgetLogger log, DACSession dacsession, String certificationid, 
			String notetext, String notelink, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveCertificationNotes... Datahelper()... running... ");
		// if the notelink doesn't start with https:// or http:// or // then add https://
		if (notelink != null && !notelink.isBlank()) {
			// The prefix check is case-sensitive. A null or blank link skips this step and is
			// stored unchanged.
			if (!notelink.startsWith("https://") && !notelink.startsWith("http://") && !notelink.startsWith("//")) {
				notelink = "https://" + notelink;  
		    }
		}
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.notetext = " + queryParameters.addParameter("notetext", notetext, "c") +", c.notelink = " + queryParameters.addParameter("notelink", notelink, "c") +", "
				+"\r\n" + "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationNotes...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores, for each of the four events (start, first reminder, second reminder, overdue),
	 * whether mail is sent and to whom. A null argument removes the matching property.
	 */
	public static boolean saveCertificationNotifications(GadgetLogger log, DACSession dacsession, String certificationid, 
			String mailonstart, String recipientsonstart, String mailonfirstreminder, String recipientsonfirstreminder, 
			String mailonsecondreminder, String recipientsonsecondreminder, String mailonoverdue, String recipientsonoverdue,
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
			String actioninitiatorobjecttype) {
		log.info("saveCertificationNotifications... Datahelper()... running... ");
		QueryParameters queryParameters = new QueryParameters();
		// the recipient lists are stored as given
		String statement = "MATCH (c:Certification { certificationid : " + queryParameters.addParameter("certificationid", certificationid, "c") + "})"
				+" \r\n"
				+ "SET c.mailonstart = " + queryParameters.addParameter("mailonstart", mailonstart, "c") + ", "
				+"\r\n"
				+ "c.recipientsonstart = " + queryParameters.addParameter("recipientsonstart", recipientsonstart, "c") + ", "
				+"\r\n"
				+ "c.mailonfirstreminder = " + queryParameters.addParameter("mailonfirstreminder", mailonfirstreminder, "c") 
				+ ", "
				+"\r\n"
				+ "c.recipientsonfirstreminder = " + queryParameters.addParameter("recipientsonfirstreminder", recipientsonfirstreminder, "c") + ", "
				+"\r\n"
				+ "c.mailonsecondreminder = " + queryParameters.addParameter("mailonsecondreminder", mailonsecondreminder, "c") 
				+ ", "
				+"\r\n"
				+ "c.recipientsonsecondreminder = " + queryParameters.addParameter("recipientsonsecondreminder", recipientsonsecondreminder, "c") + ", "
				+"\r\n"
				+ "c.mailonoverdue = " + queryParameters.addParameter("mailonoverdue", mailonoverdue, "c")
				+ ", "
				+"\r\n"
				+ "c.recipientsonoverdue = " + queryParameters.addParameter("recipientsonoverdue", recipientsonoverdue, "c")
				+ ", "
			    +"\r\n"
				+ "c.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c") 
				+ ", c.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c") 
				+ ", c.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c") 
				+ ", c.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c") + ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("saveCertificationNotifications...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes a certification and all its requests in two separate statements. The result is true
	 * only when both succeed. If the second fails, the requests are already gone.
	 */
	public static boolean deleteCertificationConfiguration(GadgetLogger log, String certificationid) {
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("certificationid", certificationid);
		// Requests are removed before the certification because they are only reached through its
		// OWNS_CERTIFICATIONREQUEST relationship. Once the node is gone, the requests could no
		// longer be matched. apoc.periodic.iterate deletes them in batches of 1000, and the id is
		// passed through its params map, since the inner statements cannot see the outer
		// $certificationid.
		String statement = "CALL apoc.periodic.iterate(' MATCH (c:Certification {certificationid: $certificationid})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) \r\n" + 
				"  RETURN cr',' DETACH DELETE cr',{batchSize:1000, params:{certificationid:$certificationid}}) YIELD batches, total RETURN total";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, mParameters);
		} catch (GraphException e) {
			log.error("deleteCertificationConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			// A failure here returns before the certification node is touched, so the
			// configuration stays in place.
			return false;
		}
		QueryParameters queryParameters = new QueryParameters();
		// DETACH DELETE also drops any relationships left on the node, so the delete cannot fail
		// on remaining edges.
		statement = "MATCH (c:Certification {certificationid: " + queryParameters.addParameter("certificationid", certificationid, "c") + "}) DETACH DELETE c";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;

		} catch (GraphException e) {
			log.error("deleteCertificationConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Changes either the responsible or the certifiers of a certification, never both in one call.
	 * The work is done by the governance data helper of a new action bound to the given session.
	 */
	public static boolean changeCertificationConfigurationPersons(GadgetLogger log,DACSession dacsession, String certificationid, 
			String responsible, String firstcertifier_old, String secondcertifier_old, String firstcertifierUniqueid, 
			String secondcertifierUniqueid, String actioninitiatoruniqueid, String actioninitiatorname, 
			String actioninitiatoruniqueidpropertyname,	String actioninitiatorobjecttype) {
		log.info("changeCertificationConfigurationPersons... Datahelper()... running... ");
		
		
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// without a new responsible the certifiers are changed, otherwise the responsible
		if (responsible.isBlank()) {
			dacaction.getGovernanceCertificationDataHelper().changeCertifier(certificationid, firstcertifier_old, secondcertifier_old, firstcertifierUniqueid, secondcertifierUniqueid);
		}
		else {
			dacaction.getGovernanceCertificationDataHelper().changeResponsible(certificationid, responsible, actioninitiatoruniqueid, actioninitiatorname, 
					actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);							 
		}
		
		// The result is true in both branches; what the helper calls do is not reflected in it.
		return true;
	}
	

  public static XML filterCertificationConfigurations(GadgetLogger log, String name, String description, String type, String responsible, String start, String runtime, String validto, String certifications, String status, String sortfield, String sortdirection, int pagesize, int page) {
    log.debug("filterCertificationConfigurations...[Datahelper]" + "..." + "running");
    log.debug("name certification " + name);
    

    String sortstring = "";
    // sort direction and field are put into the statement as text, so only known forms are let through
    sortdirection = "desc".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
    
    if(sortfield != null && sortfield.equals("standard")) {
      // The standard order puts running configurations first, then open ones, then the rest;
      // running ones are ordered by their computed timeperioddate and the others by startdate, and
      // the two CASE keys yield null for rows outside their group.
      sortstring = "CASE status \r\n" +
      "  WHEN 'running' THEN 0 \r\n" +
      "  WHEN 'open' THEN 1 \r\n" +
      "  ELSE 2 \r\n" +
      "END ASC, \r\n" +
      "CASE WHEN status = 'running' THEN timeperioddate ELSE null END ASC, \r\n" +
      "CASE WHEN status <> 'running' THEN startdate ELSE null END ASC \r\n";
    }
    else if(sortfield != null && sortfield.equals("name")) {
      // Only the sort cases with a fixed expression are built here; any other field falls to the
      // last branch, which strips every character but letters, digits and underscore before the
      // name goes into ORDER BY.
      sortstring = "toLower(name) " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("responsible")) {
      sortstring = "responsiblesurname " + sortdirection + ", responsiblegivenname " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("unopenrequestpercentage")) {
      sortstring = "toFloat(unopenrequestpercentage) " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("description")) {
      sortstring = "toLower(description) " + sortdirection;
      
    }
    else {
      // A null sortfield becomes the text "null" followed by the direction, so the statement ends
      // with ORDER BY null ASC; an unknown but clean name such as "type" sorts on that returned
      // column.
      sortstring = (sortfield == null ? null : sortfield.replaceAll("[^A-Za-z0-9_]", "")) + " " + sortdirection;
    }

    
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter = "match(c:Certification) \r\n";

      // The WHERE clause is only started when at least one of these filters is set; every
      // parameter is compared with equals, so a null filter value throws here instead of meaning
      // "not set". Responsible and certifications are handled after this block because they belong
      // to later clauses.
      if (!name.equals("") || !description.equals("") || !type.equals("") || !status.equals("") || !start.equals("") || !runtime.equals("") || !validto.equals("")) {
        // first tells each following filter whether to open the WHERE or to join with AND, so the
        // clauses may be added in any order as long as each one sets first to false.
        boolean first = true;
        if (!name.equals("")) {
          first = false;
          statementfilter = statementfilter + " WHERE c.name contains " + queryParameters.addParameter("name", name, "c") + "\r\n";
        }
        if (!description.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + "c.description contains " + queryParameters.addParameter("description", description, "c") + "\r\n";
          first = false;
        }
        if (!type.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + " c.type = " + queryParameters.addParameter("type", type, "c") + "\r\n";
          first = false;
        }
        if (!status.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + " c.status = " + queryParameters.addParameter("status", status, "c") + "\r\n";
          first = false;
        }
        if (!start.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // duration.inDays(today, startdate) is positive when the start lies ahead, so "started"
          // means zero or fewer days left and "1week" means one to seven days ahead; a start seven
          // days from now counts as 1week, eight days as 2weeks.
          statementfilter = statementfilter + " duration.inDays(date(), date(c.startdate)).days ";
          // An unknown start value leaves the duration expression without a comparison, which
          // produces a broken statement that ends in the catch below.
          if (start.equalsIgnoreCase("started")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (start.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 7 \r\n";
          }
          else if (start.equalsIgnoreCase("2weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 14 \r\n";
          }
          else if (start.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 28 \r\n";
          }
          else if (start.equalsIgnoreCase("over4weeks")) {
            statementfilter = statementfilter + " > 28 \r\n";
          }
          first = false;
        }
        if(!runtime.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // The runtime filter always restricts to running configurations, because only those have
          // a time period that is counted down.
          statementfilter = statementfilter + " c.status = 'running' AND ";
          statementfilter = statementfilter + " duration.inDays(date(), date(c.timeperioddate)).days ";
          if (runtime.equalsIgnoreCase("finished")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (runtime.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 7 \r\n";
          }
          else if (runtime.equalsIgnoreCase("2weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 14 \r\n";
          }
          else if (runtime.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 28 \r\n";
          }
          else if (runtime.equalsIgnoreCase("over4weeks")) {
            statementfilter = statementfilter + " > 28 \r\n";
          }
          first = false;
        }
        if(!validto.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // Validity filters other than "finished" also require status running; "finished" matches
          // any status whose validity date is today or past.
          statementfilter = statementfilter + " duration.inDays(date(), date(c.validitydate)).days ";
          if (validto.equalsIgnoreCase("finished")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (validto.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 7 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 28 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("6month")) {
            // 6month is taken as 183 days and 1year as 365 days, counted from today.
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 183 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("1year")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 365 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("over1year")) {
            statementfilter = statementfilter + " > 365";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          first = false;
        }
      }

      // With a responsible given the match is mandatory, so configurations without that person
      // drop out; without one an optional match keeps configurations that have no responsible,
      // whose name columns are then null.
      if (!responsible.equals("")) {
        statementfilter = statementfilter + "MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", responsible, "p") + "}) \r\n";
      }
      else {
        statementfilter = statementfilter + "OPTIONAL MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n";
      }
      // The first count covers all requests and the second only certified or declined ones; they
      // are split by WITH so that the filter on cruo.status does not reduce the total.
      statementfilter = statementfilter +
          "OPTIONAL MATCH (c)-[r:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)\r\n" +
          "with c, p, count(cr) as totalrequestcount\r\n" +
          "OPTIONAL MATCH (c)-[re:OWNS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined']\r\n" +
          "with c,p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
      if (!certifications.equals("")) {
        // The ratio is unopenrequestcount divided by totalrequestcount times 100, for example 3 of
        // 12 requests gives 25. With no requests at all the float division yields NaN, and no
        // comparison here is true for NaN, so such configurations drop out of every certifications
        // filter.
        statementfilter = statementfilter + " where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
        if (certifications.equalsIgnoreCase("nothing")) {
          statementfilter = statementfilter + " = 0 \r\n";
        }
        else if (certifications.equalsIgnoreCase("full")) {
          statementfilter = statementfilter + " >= 100 \r\n";
        }
        else if (certifications.equalsIgnoreCase("notfull")) {
          statementfilter = statementfilter + " < 100 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less10")) {
          statementfilter = statementfilter + " < 10 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less20")) {
          statementfilter = statementfilter + " < 20 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less50")) {
          statementfilter = statementfilter + " < 50 \r\n";
        }
        else if (certifications.equalsIgnoreCase("over50")) {
          statementfilter = statementfilter + " > 50 \r\n";
        }   
      }    
      
      // The computed timeperioddate is the earliest of: the request period date for open or reset
      // requests, falling back to the configuration period date, and the validity date for
      // certified or declined requests; this replaces c.timeperioddate in the result and in the
      // standard sort.
      statementfilter = statementfilter +
        "OPTIONAL MATCH (cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n" +
        "WITH c, p, totalrequestcount, unopenrequestcount,\r\n" +
        "  \t  MIN(CASE \r\n" +
        "         WHEN cr2.status IN ['open', 'reset'] AND cr2.timeperioddate IS NOT NULL THEN cr2.timeperioddate\r\n" +
        "         WHEN cr2.status IN ['open', 'reset'] AND c.timeperioddate IS NOT NULL THEN c.timeperioddate\r\n" +
        "         WHEN cr2.status IN ['certified', 'declined'] AND cr2.validitydate IS NOT NULL THEN cr2.validitydate\r\n" +
        "         ELSE NULL \r\n" +
        "     END) AS timeperioddate \r\n" +
        "RETURN \r\n" +
        "c.certificationid as certificationid, \r\n" +
        "c.description as description, \r\n" +
        "c.type as type, \r\n" +
        "c.kind as kind, \r\n" +
        "c.name as name, \r\n" +
        "c.repeat as repeat, \r\n" +
        "c.thresholdwarning as thresholdwarning, \r\n" +
        "c.thresholdcritical as thresholdcritical, \r\n" +
        "c.firstcertifier as firstcertifier, \r\n" +
        "c.secondcertifier as secondcertifier, \r\n" +
        "c.startdate as startdate,\r\n" +
        "duration.inDays(date(), date(c.startdate)).days as startdateduration, \r\n" +
        "c.status as status, \r\n" +
        "c.firstcertificationperiod as firstcertificationperiod,\r\n" +
        "c.timeperiod as timeperiod,\r\n" +
        "timeperioddate, \r\n" +
        "duration.inDays(date(), date(timeperioddate)).days as timeperioddateduration,\r\n" +
        "c.validity as validity,\r\n" +
        "c.validitydate as validitydate,\r\n" +
        "duration.inDays(date(), date(c.validitydate)).days as validitydateduration,\r\n" +
        "p.surname as responsiblesurname,\r\n" +
        "p.givenname as responsiblegivenname,\r\n" +
        "unopenrequestcount, \r\n" +
        "totalrequestcount,\r\n" +
        "apoc.number.format(toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100,'.##') as unopenrequestpercentage\r\n" +
        "ORDER BY " + sortstring;

        log.debug("filterCertificationConfigurations" + "..." + "[statement]" + ": " + statementfilter);

        // Page 0 means no paging: all rows are loaded in one call with bound parameters.
        if(page == 0) {
          XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
          return certificationconfigurations;
        }
        else {
          Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
          try {
            // Paging gets the statement with placeholders replaced by their values rather than a
            // parameter map; if that fails the full, unpaged result is returned as a fallback.
            XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "certifications", "certification", pagesize, page);
            return xmlPage;
          }
          catch (GraphException al) {
            al.printStackTrace();
            XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
          return certificationconfigurations;
          }
        }
        
    }
    catch (GraphException e) {
      e.printStackTrace();
      log.error("filterCertificationConfigurations" + "..." + "[ERROR]" + ": " + e);
      // Any graph error yields null, so callers must check for null rather than an empty result.
      return null;
    }
  }
 
  public static XML getCertificationConfiguration(GadgetLogger log, String certificationid) {
    log.debug("getCertificationConfiguration...[Datahelper]" + "..." + "running");
    
    try {
      QueryParameters queryParameters = new QueryParameters();
      // The configuration is looked up by its certificationid; the node paths read below assume
      // this returns one certification element.
      String statementfilter = "match(c:Certification{certificationid: " + queryParameters.addParameter("certificationid", certificationid, "c") + "}) \r\n" +
          "OPTIONAL MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" +
          "OPTIONAL MATCH (c)-[r:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)\r\n" +
          "with c, p, count(cr) as totalrequestcount\r\n" +
          "OPTIONAL MATCH (c)-[re:OWNS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined']\r\n" +
          "with c,p, totalrequestcount, count(cruo) as unopenrequestcount \r\n" +
          "return \r\n" +
          "c.certificationid as certificationid, \r\n" +
          "c.filter as filter, \r\n" +
          "replace(replace(replace(replace(replace(c.filter, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter_escaped, c.filter1 as filter1, \r\n" +
          "replace(replace(replace(replace(replace(c.filter1, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter1_escaped, c.filter2 as filter2, \r\n" +
          "replace(replace(replace(replace(replace(c.filter2, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter2_escaped, c.firstcertifier as firstcertifier, \r\n" +
          "c.secondcertifier as secondcertifier, \r\n" +
          "c.firstcertifieruniqueid as firstcertifierUniqueid, \r\n" +
          "c.secondcertifieruniqueid as secondcertifierUniqueid, \r\n" +
          "c.rolemodelid as rolemodelid, \r\n" +
          "c.taskpresentationtype as taskpresentationtype, \r\n" +
          "c.kind as kind, \r\n" +
          "c.description as description, \r\n" +
          "c.type as type, \r\n" +
          "c.name as name, \r\n" +
          "c.startdate as startdate,\r\n" +
          "duration.inDays(date(), date(c.startdate)).days as startdateduration, \r\n" +
          "c.status as status, \r\n" +
          "c.firstcertificationperiod as firstcertificationperiod,\r\n" +
          "c.timeperiod as timeperiod,\r\n" +
          "c.timeperioddate as timeperioddate, \r\n" +
          "duration.inDays(date(), date(c.timeperioddate)).days as timeperioddateduration,\r\n" +
          "c.validity as validity,\r\n" +
          "c.validitydate as validitydate,\r\n" +
          "duration.inDays(date(), date(c.validitydate)).days as validitydateduration,\r\n" +
          "c.thresholdwarning as thresholdwarning,\r\n" +
          "c.thresholdcritical as thresholdcritical,\r\n" +
          "p.surname as responsiblesurname,\r\n" +
          "p.givenname as responsiblegivenname,\r\n" +
          "p.uniqueid as responsibleuniqueid,\r\n" +
          "p.globaluniqueid as responsibleglobaluniqueid,\r\n" +
          "unopenrequestcount, \r\n" +
          "totalrequestcount,\r\n" +
          "apoc.number.format(toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100,'.##') as upopenrequestpercentage,\r\n" +
          "c.repeat as repeat,\r\n" +
          "c.certifiertype as certifiertype,\r\n" +
        "c.notetext as notetext,\r\n" +
        "c.notelink as notelink,\r\n" +
          "c.mailonstart as mailonstart,\r\n" +
          "c.recipientsonstart as recipientsonstart," +
          "head([x IN coalesce(c.recipientsonstart, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonstartuniqueid, \r\n" +
          "c.mailonfirstreminder as mailonfirstreminder,\r\n" +
          "c.recipientsonfirstreminder as recipientsonfirstreminder," +
          "head([x IN coalesce(c.recipientsonfirstreminder, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonfirstreminderuniqueid, \r\n" +
          "c.mailonsecondreminder as mailonsecondreminder,\r\n" +
          "c.recipientsonsecondreminder as recipientsonsecondreminder," +
          "head([x IN coalesce(c.recipientsonsecondreminder, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonsecondreminderuniqueid, \r\n" +
          "c.mailonoverdue as mailonoverdue,\r\n" +
          "c.recipientsonoverdue as recipientsonoverdue," +
          "head([x IN coalesce(c.recipientsonoverdue, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonoverdueuniqueid";

      log.debug("getCertificationConfiguration" + "..." + "[statement]" + ": " + statementfilter);
      XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
      
      // These lookups call getText on the found node directly, so an id with no matching
      // configuration, or a returned column missing from the XML, is not guarded against here.
      String firstcertifierUniqueid = certificationconfigurations.findNode("//firstcertifierUniqueid").getText();
      String secondcertifierUniqueid = certificationconfigurations.findNode("//secondcertifierUniqueid").getText();
      String recipientonstartuniqueid = certificationconfigurations.findNode("//recipientonstartuniqueid").getText();
      String recipientonfirstreminderuniqueid = certificationconfigurations.findNode("//recipientonfirstreminderuniqueid").getText();
      String recipientonsecondreminderuniqueid = certificationconfigurations.findNode("//recipientonsecondreminderuniqueid").getText();
      String recipientonoverdueuniqueid = certificationconfigurations.findNode("//recipientonoverdueuniqueid").getText();
      
      
      // Names are resolved one person at a time and appended under the certification element;
      // blank ids are skipped, so the name element is present only when an id is set.
      if(!firstcertifierUniqueid.isBlank()) {
        // All lookups share one QueryParameters, so every added parameter name has to be distinct,
        // which is why each uses its own key.
        String statementFirstCertifier = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("firstcertifierUniqueid", firstcertifierUniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String firstCertifierName = Governance.dacconnection.dacsystemdb().db().getString(statementFirstCertifier, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("firstcertifiername", firstCertifierName); 
      }

      if(!secondcertifierUniqueid.isBlank()) {
        String statementSecondCertifier = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("secondcertifierUniqueid", secondcertifierUniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String secondCertifierName = Governance.dacconnection.dacsystemdb().db().getString(statementSecondCertifier, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("secondcertifiername", secondCertifierName); 
      }

      if(!recipientonstartuniqueid.isBlank()) {
        String statementRecipientsonstart = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonstartuniqueid", recipientonstartuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonstartName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonstart, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonstartname", recipientsonstartName); 
      }
      
      if(!recipientonfirstreminderuniqueid.isBlank()) {
        String statementRecipientsonfirstreminder = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonfirstreminderuniqueid", recipientonfirstreminderuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonfirstreminderName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonfirstreminder, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonfirstremindername", recipientsonfirstreminderName); 
      }

      if(!recipientonsecondreminderuniqueid.isBlank()) {
        String statementRecipientsonsecondreminder = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonsecondreminderuniqueid", recipientonsecondreminderuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonsecondreminderName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonsecondreminder, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonsecondremindername", recipientsonsecondreminderName); 
      }

      if(!recipientonoverdueuniqueid.isBlank()) {
        String statementRecipientsonoverdue = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonoverdueuniqueid", recipientonoverdueuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonoverdueName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonoverdue, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonoverduename", recipientsonoverdueName); 
      }
      
      
      return certificationconfigurations;
    }
  catch (GraphException e) {
    e.printStackTrace();
    log.error("getCertificationConfiguration" + "..." + "[ERROR]" + ": " + e);
    return null;
  }    
  }

	
	public static Datafile exportCertificationConfiguration(GadgetLogger log, String certificationid, String certificationname, String startdate, String status) {
		Boolean success = false;
		QueryParameters queryParameters = new QueryParameters();
		Properties prop = new Properties();
		prop.setProperty("dac.export.type", "certification");
		prop.setProperty("dac.export.certification.id", certificationid);
		prop.setProperty("dac.export.certification.name", certificationname);
		
		String exportdata = null;
		String responsible_globaluniqueid = null;
		String statement = "CALL apoc.export.cypher.query('MATCH (c:Certification{certificationid: \"" + certificationid + "\"}) RETURN c;', null, { writeNodeProperties: true, stream: true, format: \"cypher-shell\", cypherFormat: \"updateAll\", separateFiles: false }) YIELD file, batches, source, format, nodes, relationships, cypherStatements, time, rows, batchSize RETURN file, batches, source, format, nodes, relationships, cypherStatements, time, rows, batchSize;";
		String statementResponsible = "MATCH (c:Certification{certificationid: " + queryParameters.addParameter("certificationid",certificationid,"c") + "})<-[:IS_CERTIFICATIONRESPONSIBLE]-(responsible:Person) RETURN responsible.globaluniqueid as responsible_globaluniqueid;";
		try {
			exportdata = Governance.dacconnection.dacsystemdb().db().getString(statement,"cypherStatements");
			responsible_globaluniqueid = Governance.dacconnection.dacsystemdb().db().getString(statementResponsible,"responsible_globaluniqueid",queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		if (exportdata != null) {
			exportdata = exportdata.replaceAll(":commit", "//");
			exportdata = exportdata.replaceAll(":begin", "//");
			exportdata = exportdata.replace(", certificationid:\"" + certificationid + "\"", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid:'" + certificationid + "'", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid: '" + certificationid + "'", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid: \"" + certificationid + "\"", ", certificationid: $certificationid");	
			exportdata = exportdata.replace(", name:\"" + certificationname + "\"", ", name: $certificationname");
			exportdata = exportdata.replace(", name:'" + certificationname + "'", ", name: $certificationname");
			exportdata = exportdata.replace(", name: '" + certificationname + "'", ", name: $certificationname");
			exportdata = exportdata.replace(", name: \"" + certificationname + "\"", ", name: $certificationname");
			exportdata = exportdata.replace(", startdate:\"" + startdate + "\"", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate:'" + startdate + "'", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate: '" + startdate + "'", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate: \"" + startdate + "\"", ", startdate: $startdate");
			exportdata = exportdata.replace(", status:\"" + status + "\"", ", status: $status");
			exportdata = exportdata.replace(", status:'" + status + "'", ", status: $status");
			exportdata = exportdata.replace(", status: '" + status + "'", ", status: $status");
			exportdata = exportdata.replace(", status: \"" + status + "\"", ", status: $status");
			String addResponsibleStatement = "MATCH (c:Certification{certificationid: $certificationid}), (p:Person{globaluniqueid:\"" + responsible_globaluniqueid + "\"}) \r\n" 
					+ "CREATE (c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p);";
			exportdata = exportdata + addResponsibleStatement;
			// CREATE ZIP FILE
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(baos)) {
					ZipEntry cypher = new ZipEntry("certification.neo4j");
					zos.putNextEntry(cypher);
					zos.write(exportdata.getBytes());
					zos.closeEntry();
					ZipEntry properties = new ZipEntry("certification.properties");
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					try {
						prop.store(byteArrayOutputStream, "");
					} catch (IOException e) {
						log.error("...an error occurred while storing properties to a byte array: " + e.getStackTrace());
					}
					zos.putNextEntry(properties);
					zos.write(byteArrayOutputStream.toByteArray());
					zos.closeEntry();
					success = true;
				} catch (IOException ioe) {
					log.error("...an error occurred while generating zip file: " + ioe.getStackTrace());
				}
			if (success) {
               	String filename = "daccord_certification_export_" + certificationname + ".zip";
               	Datafile datafile = new Datafile(baos.toByteArray(), filename);
            	return datafile;
			} else return null;
		} else return null;
	}
	
	
	public static boolean importCertificationConfiguration(GadgetLogger log, byte[] data, String certificationname_new, String startdate, String status) throws Exception {
		Boolean success = false;
		String certificationid = getNextCertificationconfigurationid(log);
		log.info("...importing certification with id: " + certificationid);
		InputStream stream = new ByteArrayInputStream(data);
		String exporttype = null;
		Properties properties = new Properties();
		List<String> lStatements = new ArrayList<>();
		try {
			ZipInputStream zis = new ZipInputStream(stream);
			ZipEntry zipEntry = zis.getNextEntry();
			while(zipEntry != null) {
				String filename = zipEntry.getName();
				log.debug("...zip filename: " + filename);
				InputStreamReader is = new InputStreamReader(zis);
				if (filename.endsWith(".properties")) {
					properties = new Properties();
					properties.load(is);
				} else if (filename.endsWith(".neo4j")) {
					BufferedReader br = new BufferedReader(is);
					String read = br.readLine();
					String line = "";
					while(read != null) {
						if (read != null && !read.equalsIgnoreCase("//")) {
							if (read.endsWith(";")) {
								line = line + " " + read;
								lStatements.add(line);
								line = "";
							} else {
								line = line + " " + read;
							}
						}
						read = br.readLine();
					}
				} else {
					throw new Exception("ERROR_IMPORT_WRONGFILE");
				}
				zipEntry = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
		} catch (IOException e) {
			throw new Exception("ERROR_IMPORT_WRONGFILE");
		}
		
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("certificationid", certificationid);
		mParameters.put("certificationname", certificationname_new);
		mParameters.put("startdate", startdate);
		mParameters.put("status", status);
		
		exporttype = properties.getProperty("dac.export.type");
		if (exporttype != null && exporttype.equalsIgnoreCase("CERTIFICATION")) {
			for (String singlestatement : lStatements) {
				try {
					Governance.dacconnection.dacsystemdb().db().execute(singlestatement,mParameters);
					success = true;
				} catch (GraphException e) {
					log.debug("GraphException: " + e);
				}
			}
			return success;
		} else throw new Exception("ERROR_IMPORT_WRONGTYPE");
	}
	
	
	private static String buildDuedateFilter(String duedate, String criticalityfield, String durationfield) {
		if (duedate != null && !duedate.equals("")) {
			if (duedate.equalsIgnoreCase("overdue")) {
				return "WHERE " + durationfield + " < 0 \r\n";
			} else if (duedate.equalsIgnoreCase("critical")) {
				return "WHERE " + criticalityfield + " = 2 \r\n";
			} else if (duedate.equalsIgnoreCase("upcoming")) {
				return "WHERE " + criticalityfield + " = 1 \r\n";
			} else {
				return"";
			}
		} else {
			return "";
		}
	}


    /**
     * Return-column aliases that a caller may pass as sortfield and that are copied verbatim into
     * ORDER BY. A sortfield not listed here and not handled by a special case below falls back to
     * surnamelow.
     */
    private static final List<String> PERSON_SORT_COLUMNS = Arrays.asList(
            "surname", "surnamelow", "givenname", "givennamelow", "uniqueid", "globaluniqueid", "status", "statusreason", "statusadditional", "type",
            "rspersonscf", "rspermissionscf", "rsrolescf", "rsrolesassignmentcf", "rsaccountscf", "rsexcessiverightscf",
            "unopencertifications", "certifications", "certificationrequests_unopenpercentage",
            "tocertificationrequests", "tocertificationrequests_unopen", "tocertificationrequests_unopenpercentage",
            "opencertification_nextduedate", "opencertification_nextduedateduration", "opencertification_criticality",
            "tocertify_nextduedate", "tocertify_nextduedateduration", "tocertify_criticality");

    /**
     * Returns the trimmed direction only when it is one of the four accepted keywords, in any
     * case. Anything else, including null, becomes an empty string, so the ORDER BY falls back to
     * the database's default ascending order. This keeps free text out of the ORDER BY, which is
     * built by string concatenation.
     */
    private static String normalizeSortDirection(String sortdirection) {
        if (sortdirection != null) {
            String direction = sortdirection.trim();
            if (direction.equalsIgnoreCase("asc") || direction.equalsIgnoreCase("desc")
                    || direction.equalsIgnoreCase("ascending") || direction.equalsIgnoreCase("descending")) {
                return direction;
            }
        }
        return "";
    }

    public static XML filterPersonsForGovernanceView(GadgetLogger log,
                                                     String surname, String givenname, String responsiblefor, String certificationid, String opencertificationrequests, String tocertifyrequests, String duedate, String tocertifyduedate, String type, String status,
                                                     String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterPersonsForGovernanceView...[Datahelper]...running");

        sortdirection = normalizeSortDirection(sortdirection);

        String sortstring = "";
        // Name sorts use the lower-case copies (surnamelow, givennamelow), so ordering ignores
        // case.
        if (sortfield != null && (sortfield.equals("surname") || sortfield.equals("givenname"))) {
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("responsibility")) {
            // Sorts by the total number of certifications a person is responsible for across the
            // six types. For example, counts 2, 0, 1, 0, 3, 0 sort as 6.
            sortstring = "(toInteger(rspersonscf) + toInteger(rspermissionscf) + toInteger(rsrolescf) + toInteger(rsrolesassignmentcf) + toInteger(rsaccountscf) + toInteger(rsexcessiverightscf)) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("opencertifications")) {
            // The percentage is formatted as text. When a person has no requests, 0/0 yields
            // 'NaN', and this CASE key pushes those rows after the real numbers before the numeric
            // sort applies.
            sortstring = "CASE certificationrequests_unopenpercentage\r\n" +
                    "\tWHEN 'NaN' THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, toFloat(certificationrequests_unopenpercentage) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("opencertification_nextduedate")) {
            //- the null indication is putted in a separate in order and listed after the real duedates
            sortstring = "CASE \r\n" +
                    "\tWHEN opencertification_nextduedate IS NULL THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, opencertification_nextduedate " + sortdirection;
        } else if (sortfield != null && sortfield.equals("tocertifyrequests")) {
            // Same handling as the open-certifications sort, applied to requests where the person
            // is certifier.
            sortstring = "CASE tocertificationrequests_unopenpercentage\r\n" +
                    "\tWHEN 'NaN' THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, toFloat(tocertificationrequests_unopenpercentage) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("tocertify_nextduedate")) {
            //- the null indication is putted in a separate in order and listed after the real duedates
            sortstring = "CASE \r\n" +
                    "\tWHEN tocertify_nextduedate IS NULL THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, tocertify_nextduedate " + sortdirection;
        } else if (sortfield != null && PERSON_SORT_COLUMNS.contains(sortfield)) {
            sortstring = sortfield + " " + sortdirection;
        } else {
            sortstring = "surnamelow " + sortdirection;
        }

        try {
            QueryParameters queryParameters = new QueryParameters();

            String statementfilter = "match(p:Person) \r\n";

            // surname, givenname, type and status must be non-null; an empty string means "no
            // filter". A null would throw, and that exception is not caught here. The first flag
            // decides whether the next condition opens with WHERE or continues with AND.
            if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("")) {
                boolean first = true;
                if (!surname.equals("")) {
                    first = false;
                    statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
                }
                if (!givenname.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
                    first = false;
                }
                if (!status.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    // "other" matches every status outside the six known values, so those values
                    // must stay in step with the status values used elsewhere.
                    if (status.equalsIgnoreCase("other")) {
                        statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
                    } else {
                        statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
                    }

                    first = false;
                }
            }

            String where_certificationid = "";

            // - do the filtering on certificationid
            if (!certificationid.equals("")) {
                // A person qualifies if they are linked to the given certification in any of three
                // ways: as responsible, as owner of one of its requests, or as certifier of one of
                // its requests. Each OPTIONAL MATCH keeps persons without such a link, and the
                // summed DISTINCT counts then drop persons with no link at all.
                statementfilter += "OPTIONAL MATCH (p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c1:Certification)\r\n" +
                        "  WHERE c1.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c1") + "\r\n" +
                        "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr2:CertificationRequest)\r\n" +
                        "  <-[:OWNS_CERTIFICATIONREQUEST]-(c2:Certification)\r\n" +
                        "  WHERE c2.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c2") + "\r\n" +
                        "OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr3:CertificationRequest)\r\n" +
                        "  <-[:OWNS_CERTIFICATIONREQUEST]-(c3:Certification)\r\n" +
                        "  WHERE c3.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c3") + "\r\n" +
                        "WITH p, \r\n" +
                        "     COUNT(DISTINCT c1) + COUNT(DISTINCT c2) + COUNT(DISTINCT c3) AS certrelated\r\n" +
                        "\r\n" +
                        "WHERE certrelated > 0\r\n";

                // Reused after every later match on c, so all counts and due dates are limited to
                // the chosen certification.
                where_certificationid = "WHERE c.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c") + "\r\n";
            }

            // - do the filtering on the amount of closed certificationrequests
            if (!opencertificationrequests.equals("")) {
                // A plain MATCH drops persons without any request. This keeps totalrequestcount
                // above zero for the division below.
                statementfilter += "MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with p, count(cr) as totalrequestcount \r\n";
                // Only requests with status 'certified' or 'declined' count as closed. OPTIONAL
                // MATCH keeps persons with none, so their count is 0.
                statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";

                // Keeps persons whose closed share is below the chosen threshold. For example, 3
                // closed out of 4 is 75, which passes under90percent but not under50percent.
                statementfilter += "MATCH (p) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";

                if (opencertificationrequests.equalsIgnoreCase("under90percent")) {
                    statementfilter += " < 90 \r\n";
                } else if (opencertificationrequests.equalsIgnoreCase("under50percent")) {
                    statementfilter += " < 50 \r\n";
                } else if (opencertificationrequests.equalsIgnoreCase("under30percent")) {
                    statementfilter += " < 30 \r\n";
                }
            }

            // - do the filtering on the amount of closed certificationrequests to certify
            if (!tocertifyrequests.equals("")) {
                // Same pattern as above, for requests the person has to certify. The plain MATCH
                // again ensures the divisor is non-zero.
                statementfilter += "MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest) with p, count(cr) as totalcertifiercount \r\n";
                statementfilter += "OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalcertifiercount, count(cruo) as unopencertifiercount \r\n";

                statementfilter += "MATCH (p) where toFloat(unopencertifiercount)/toFloat(totalcertifiercount)*100 ";

                if (tocertifyrequests.equalsIgnoreCase("under90percent")) {
                    statementfilter += " < 90 \r\n";
                } else if (tocertifyrequests.equalsIgnoreCase("under50percent")) {
                    statementfilter += " < 50 \r\n";
                } else if (tocertifyrequests.equalsIgnoreCase("under30percent")) {
                    statementfilter += " < 30 \r\n";
                }
            }

            // Restricts the result to persons responsible for at least one certification.
            if (responsiblefor.equals("certifications")) {
                statementfilter += "MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c0:Certification) \r\n";
            }

            // The due date of a closed request is its validitydate. An open request uses its own
            // timeperioddate, or else the certification's timeperioddate. Criticality is 2 when
            // the remaining days are at or below the critical threshold and 1 when at or below the
            // warning threshold. For example, with critical 7 and warning 30, a request due in 20
            // days scores 1. After sorting by criticality descending, then days ascending, head()
            // picks the most urgent request per person. Each WITH must repeat every column
            // computed so far, because WITH drops any column it does not list. The second block
            // repeats the same steps for IS_CERTIFIER requests. The six responsibility counts, and
            // the closed and total counts, follow the same carry-forward pattern. The
            // closed-status condition is added with WHERE or AND depending on whether a
            // certification filter is already present.
            statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n" +
                    where_certificationid +
                    "WITH p, cr, c,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" +
                    "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" +
                    "         ELSE c.timeperioddate\r\n" +
                    "     END AS dueDate\r\n" +
                    "WITH p, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" +
                    "WITH p, dueDate, remainingDays,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN remainingDays <= critical THEN 2\r\n" +
                    "         WHEN remainingDays <= warning THEN 1\r\n" +
                    "         ELSE 0\r\n" +
                    "     END AS criticality\r\n" +
                    "ORDER BY p, criticality DESC, remainingDays ASC\r\n" +
                    "WITH p, collect({\r\n" +
                    "    dueDate: dueDate, \r\n" +
                    "    criticality: criticality, \r\n" +
                    "    remainingDays: remainingDays\r\n" +
                    "}) AS sortedRequests\r\n" +
                    "WITH p, head(sortedRequests) AS next \r\n" +
                    "WITH p, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n" +
                    buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration") +
                    "OPTIONAL MATCH(p)-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, cr, c,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" +
                    "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" +
                    "         ELSE c.timeperioddate\r\n" +
                    "     END AS dueDate\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, remainingDays,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN remainingDays <= critical THEN 2\r\n" +
                    "         WHEN remainingDays <= warning THEN 1\r\n" +
                    "         ELSE 0\r\n" +
                    "     END AS criticality\r\n" +
                    "ORDER BY p, criticality DESC, remainingDays ASC\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, collect({\r\n" +
                    "    dueDate: dueDate, \r\n" +
                    "    criticality: criticality, \r\n" +
                    "    remainingDays: remainingDays\r\n" +
                    "}) AS sortedRequests\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, head(sortedRequests) AS next_tocertify \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, next_tocertify.dueDate AS tocertify_nextduedate, next_tocertify.criticality as tocertify_criticality, next_tocertify.remainingDays as tocertify_nextduedateduration \r\n" +
                    buildDuedateFilter(tocertifyduedate, "tocertify_criticality", "tocertify_nextduedateduration") +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSONS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, count(c) as rspersonscf\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNT2PERMISSIONASSIGNMENTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, count(c) as rspermissionscf\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ROLES'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, count(c) as rsrolescf    \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2ROLEASSIGNMENTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, count(c) as rsrolesassignmentcf  \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, count(c) as rsaccountscf \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2EXCESSIVERIGHTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, count(c) as rsexcessiverightscf \r\n" +
                    "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, count(cr) as unopencertifications\r\n" +
                    "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, count(cr) as certifications\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, count(cr) as tocertificationrequests\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, tocertificationrequests, count(cr) as tocertificationrequests_unopen\r\n";

            // Percentages are formatted with two decimal places. These aliases must match
            // PERSON_SORT_COLUMNS and the special-case sort expressions above, because ORDER BY
            // refers to them by name.
            statementfilter += "return p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, tocertificationrequests, tocertificationrequests_unopen, apoc.number.format(toFloat(tocertificationrequests_unopen)/toFloat(tocertificationrequests)*100,'.##') as tocertificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n" +
                    "opencertification_criticality, \r\n" +
                    "tocertify_nextduedate, tocertify_nextduedateduration, \r\n" +
                    "tocertify_criticality \r\n" +
                    "ORDER BY " + sortstring;

            log.debug("filterPersonsForGovernanceView...[statement]: " + statementfilter);
            // Prints the statement to standard output with the parameter values substituted into
            // it.
            System.out.println("filterPersonsForGovernanceView...[statement]: " + queryParameters.replacePlaceholderParameter(statementfilter));

            // Page 0 returns every row in one call and passes the parameters separately. Other
            // pages pass the paging helper a statement that already has the parameter values
            // substituted, together with pagesize and page.
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
            } else {
                Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
                // A GraphException from paging is only printed. The method then continues past the
                // outer block and returns null.
                try {
                    XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
                    return xmlPage;
                } catch (GraphException e) {
                    e.printStackTrace();
                }
            }
        } catch (GraphException e) {
            // Failures while building or running the unpaged query are logged and the method
            // returns null, so callers must handle a null result.
            e.printStackTrace();
            log.error("filterPersonsForGovernanceView...[ERROR]: " + e);
            return null;
        }

        return null;
    }

	public static XML filterPersonsForManagerCertifications(GadgetLogger log, String managerglobaluniqueid, String surname, String givenname, String responsiblefor, String certificationid,  String opencertificationrequests, String tocertifyrequests, String duedate, String tocertifyduedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page)
	{		
		log.debug("filterPersonsForManagerCertifications...[Datahelper]...running");
		
		// only a plain sort direction may go into the ORDER BY clause
		sortdirection = "desc".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
		
		String sortstring = "";
		// Only sortfield values known here get a custom expression. Any other value falls through
		// to the generic branch below.
		if (sortfield != null && (sortfield.equals("surname") || sortfield.equals("givenname")))
		{
			// The name sort is lower-cased so that the order does not depend on letter case.
			sortstring = "toLower(" + sortfield + ") " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("responsibility"))
		{
			// Sorts by the total number of certifications the person is responsible for, summed
			// over all six types.
			sortstring = "(toInteger(rspersonscf) + toInteger(rspermissionscf) + toInteger(rsrolescf) + toInteger(rsrolesassignmentcf) + toInteger(rsaccountscf) + toInteger(rsexcessiverightscf)) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("opencertifications"))
		{
			// Rows whose percentage is the string 'NaN' get key 1, so they sort after all numeric
			// rows whichever direction is asked for. toFloat then orders the rest numerically
			// instead of as text.
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("opencertification_nextduedate"))
		{
			// Persons without a next due date are kept after all dated rows in either direction.
			sortstring = "CASE \r\n"
					+ "\tWHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, opencertification_nextduedate " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("tocertifyrequests"))
		{
			// Same 'NaN'-last ordering, applied to the to-certify percentage.
			sortstring = "CASE tocertificationrequests_unopenpercentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(tocertificationrequests_unopenpercentage) " + sortdirection;
		}
		else if (sortfield != null && sortfield.equals("tocertify_nextduedate"))
		{
			// Same null-last ordering, applied to the to-certify due date.
			sortstring = "CASE \r\n"
					+ "\tWHEN tocertify_nextduedate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, tocertify_nextduedate " + sortdirection;
		}
		else
		{
			// the sort field is written into the statement, so keep only identifier characters
			sortstring = (sortfield == null ? null : sortfield.replaceAll("[^A-Za-z0-9_.]", "")) + " " + sortdirection;
		}
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			// addParameter returns the text that is placed into the statement, and the value goes
			// into queryParameters. Every user value below is added this way rather than pasted
			// in.
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +  "})\r\n";
			
			// An empty string means "no filter". These arguments must not be null, because equals
			// is called on them directly.
			if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals(""))
			{
				// first tracks whether a WHERE has already been written. Each later condition then
				// adds either WHERE or AND.
				boolean first = true;
				
				if (!surname.equals(""))
				{
					first = false;
					
					statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}
				
				if (!givenname.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
					
					first = false;
				}
				
				if (!type.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
					
					first = false;
				}
				
				if (!status.equals(""))
				{
					if (first)
					{
						statementfilter += " WHERE ";
					}
					else
					{
						statementfilter += " AND ";
					}
					
					// "other" matches every status outside the six listed values. Any other value
					// is compared exactly.
					if (status.equalsIgnoreCase("other"))
					{
						statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					}
					else
					{
						statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
					}
					
					first = false;
				}
			}
			
			String where_certificationid = "";
			if (!certificationid.equals(""))
			{
				// A person passes only if they are linked to the given certification in at least
				// one of three ways: as responsible, through an own request, or as certifier. The
				// three counts are added up, so one link is enough.
				statementfilter += 
						"OPTIONAL MATCH (p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c1:Certification)\r\n" + 
						"  WHERE c1.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c1") + "\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr2:CertificationRequest)\r\n" + 
						"  <-[:OWNS_CERTIFICATIONREQUEST]-(c2:Certification)\r\n" + 
						"  WHERE c2.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c2") + "\r\n" + 
						"OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr3:CertificationRequest)\r\n" + 
						"  <-[:OWNS_CERTIFICATIONREQUEST]-(c3:Certification)\r\n" + 
						"  WHERE c3.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c3") + "\r\n" + 
						"WITH p, \r\n" + 
						"     COUNT(DISTINCT c1) + COUNT(DISTINCT c2) + COUNT(DISTINCT c3) AS certrelated\r\n" + 
						"\r\n" + 
						"WHERE certrelated > 0\r\n";
				
				// The same certificationid value is registered here under alias c. This clause is
				// reused after each later match on c.
				where_certificationid = "WHERE c.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c") + "\r\n";
			}
			
			// The MATCH here, unlike OPTIONAL MATCH, drops persons without any request. That keeps
			// totalrequestcount at 1 or more, so the division never divides by zero.
			if (!opencertificationrequests.equals(""))
			{
				statementfilter += 
						"MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with p, count(cr) as totalrequestcount \r\n";
				
				statementfilter += 
						"OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
						
				statementfilter += 
						"MATCH (p) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if (opencertificationrequests.equalsIgnoreCase("under90percent"))
				{
					statementfilter += " < 90 \r\n";
				}
				else if (opencertificationrequests.equalsIgnoreCase("under50percent"))
				{
					statementfilter += " < 50 \r\n";
				}
				else if (opencertificationrequests.equalsIgnoreCase("under30percent"))
				{
					statementfilter += " < 30 \r\n";
				}
			}
			
			// Same ratio filter as above, computed over the requests this person has to certify.
			if (!tocertifyrequests.equals(""))
			{
				statementfilter += 
						"MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest) with p, count(cr) as totalcertifiercount \r\n";
				
				statementfilter += 
						"OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalcertifiercount, count(cruo) as unopencertifiercount \r\n";
						
				statementfilter += 
						"MATCH (p) where toFloat(unopencertifiercount)/toFloat(totalcertifiercount)*100 ";
				
				if (tocertifyrequests.equalsIgnoreCase("under90percent"))
				{
					statementfilter += " < 90 \r\n";
				}
				else if (tocertifyrequests.equalsIgnoreCase("under50percent"))
				{
					statementfilter += " < 50 \r\n";
				}
				else if (tocertifyrequests.equalsIgnoreCase("under30percent"))
				{
					statementfilter += " < 30 \r\n";
				}
			}
			
			// When responsiblefor is "certifications", this is a required match. It keeps only
			// persons responsible for at least one certification.
			if (responsiblefor.equals("certifications"))
			{
				statementfilter += "MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c0:Certification) \r\n";
			}
			
			// This chain works per person. Each OPTIONAL MATCH is followed by a WITH that
			// aggregates by p, so the row count goes back to one per person before the next match
			// starts. A person with no matches keeps a row and gets zero counts or null dates.
			statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					 + where_certificationid
					 + "WITH p, cr, c,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					 + "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					 + "         ELSE c.timeperioddate\r\n"
					 + "     END AS dueDate\r\n"
					 + "WITH p, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					 + "WITH p, dueDate, remainingDays,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN remainingDays <= critical THEN 2\r\n"
					 + "         WHEN remainingDays <= warning THEN 1\r\n"
					 + "         ELSE 0\r\n"
					 + "     END AS criticality\r\n"
					 + "ORDER BY p, criticality DESC, remainingDays ASC\r\n"
					 + "WITH p, collect({\r\n"
					 + "    dueDate: dueDate, \r\n"
					 + "    criticality: criticality, \r\n"
					 + "    remainingDays: remainingDays\r\n"
					 + "}) AS sortedRequests\r\n"
					 + "WITH p, head(sortedRequests) AS next \r\n"
					 + "WITH p, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					 + buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration")
					 + "OPTIONAL MATCH(p)-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, cr, c,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					 + "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					 + "         ELSE c.timeperioddate\r\n"
					 + "     END AS dueDate\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, remainingDays,\r\n"
					 + "     CASE \r\n"
					 + "         WHEN remainingDays <= critical THEN 2\r\n"
					 + "         WHEN remainingDays <= warning THEN 1\r\n"
					 + "         ELSE 0\r\n"
					 + "     END AS criticality\r\n"
					 + "ORDER BY p, criticality DESC, remainingDays ASC\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, collect({\r\n"
					 + "    dueDate: dueDate, \r\n"
					 + "    criticality: criticality, \r\n"
					 + "    remainingDays: remainingDays\r\n"
					 + "}) AS sortedRequests\r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, head(sortedRequests) AS next_tocertify \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, next_tocertify.dueDate AS tocertify_nextduedate, next_tocertify.criticality as tocertify_criticality, next_tocertify.remainingDays as tocertify_nextduedateduration \r\n"
					 + buildDuedateFilter(tocertifyduedate, "tocertify_criticality", "tocertify_nextduedateduration")
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSONS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, count(c) as rspersonscf\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNT2PERMISSIONASSIGNMENTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, count(c) as rspermissionscf\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ROLES'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, count(c) as rsrolescf    \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2ROLEASSIGNMENTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, count(c) as rsrolesassignmentcf  \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, count(c) as rsaccountscf  \r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2EXCESSIVERIGHTS'}) \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, count(c) as rsexcessiverightscf  \r\n"
					 + "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					 + where_certificationid
					 + (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, count(cr) as unopencertifications\r\n"
					 + "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, count(cr) as certifications\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					 + where_certificationid
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, certifications, count(cr) as tocertificationrequests\r\n"
					 + "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					 + where_certificationid
					 + (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n"
					 + "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf,  unopencertifications, certifications, tocertificationrequests, count(cr) as tocertificationrequests_unopen\r\n";
			// The percentages are formatted to at most two decimals. For example, 1 of 3 gives
			// "33.33".
			statementfilter += "RETURN "
					+ "p.surname as surname, p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, "
					+ "rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, "
					+ "unopencertifications, "
					+ "certifications, "
					+ "apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, "
					+ "tocertificationrequests, "
					+ "tocertificationrequests_unopen, "
					+ "apoc.number.format(toFloat(tocertificationrequests_unopen)/toFloat(tocertificationrequests)*100,'.##') as tocertificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n" 
					+ "opencertification_criticality, \r\n"
					+ "tocertify_nextduedate, tocertify_nextduedateduration, \r\n"
					+ "tocertify_criticality \r\n"
					+ "ORDER BY " + sortstring;

			log.debug("filterPersonsForManagerCertifications...[statement]: " + statementfilter);
			// Page 0 returns the whole result in one call with bound parameters.
			if (page == 0) {
				// no paging necessary just use regular cypher statement
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person",
						queryParameters.getQueryParameters());
			} else {

				// use regular cypher statement with pagination
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					// The paged call takes a statement with the parameters already written in, not
					// a parameter map.
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
					// A failure while paging yields null, as does the outer failure path.
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerCertifications...[ERROR]: " + e);
		}
		
		// null is the result whenever the query fails.
		return null;
	}
	
	public static XML filterAccountsForGovernanceView(GadgetLogger log, String name, String surname, String givenname, String application, String certificationname, String opencertificationrequests, String duedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		// Passes null for the two leading arguments of the fuller overload.
		return filterAccountsForGovernanceView(log, null, null, name, surname, givenname, application, certificationname, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
	}
	
	/**
 * Builds Cypher queries for the governance views: one row per account or permission with its
 * application, certification counts and the next due date, returned as XML.
 */

   /**
    * name, surname, givenname, application, certificationid, opencertificationrequests and
    * type/status must be non-null; an empty string means "no filter" and null throws. page 0
    * returns all rows, any other page goes through Paging with pagesize.
    */
   public static XML filterAccountsForGovernanceView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String surname, String givenname, String application, String certificationid, String opencertificationrequests, String duedate, String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		log.debug("filterAccountsForGovernanceView...[Datahelper]...running");

		String sortstring = "";
		sortdirection = sortDirection(sortdirection);
		
		// These two columns are sorted case-insensitively; the caller's field name is pasted in
		// unquoted, which is only possible because it matched a fixed literal.
		if(sortfield!=null && ( sortfield.equals("name") || sortfield.equals("applicationname") ) ) {
			sortstring = "tolower("+sortfield+") "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertifications")) {
			// The percentage is a formatted string and is 'NaN' when an item has no certification
			// requests (0/0). The CASE puts those rows last in either direction, then sorts the
			// rest numerically.
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "	WHEN 'NaN' THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertification_nextduedate")) {
			// Rows without a pending due date get key 1, so they stay after dated rows whether
			// sorting ASC or DESC.
			sortstring = "CASE \r\n"
					+ "	WHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, opencertification_nextduedate "+sortdirection;
		} else {
			// Any other field is backquoted, so it is treated only as a column name from the
			// RETURN clause.
			sortstring = sortField(sortfield)+" "+sortdirection;
		}

		try {	
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "";

			if(managerglobaluniqueid!=null && !managerglobaluniqueid.isEmpty()) {

				if(managertype!=null && managertype.equals("accountresponsible")) {
					// Parameters are registered in queryParameters and referenced by placeholder,
					// never concatenated as values. The same object later supplies them to getXML
					// or substitutes them for Paging.
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_ACCOUNTRESPONSIBLE]->(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application)\r\n";
				} else {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_ACCOUNT]->(acc:Account)\r\n";
				}
			} else {
				statementfilter = "MATCH(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";
			}

			// The first condition appended must start with WHERE and each later one with AND;
			// first records whether a WHERE has been written yet.
			if(!name.equals("") || !surname.equals("") || !givenname.equals("") || !application.equals("") || !type.equals("") || !status.equals("")) {
				boolean first = true;
				if(!name.equals("")) {
					first = false;
					// Name is compared against tolower(acc.name), while surname and givenname use
					// stored lowercase properties; all are substring matches.
					statementfilter += " WHERE tolower(acc.name) contains "+ queryParameters.addParameter("name", name, "acc") +"\r\n";
				}
				if(!surname.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					statementfilter += "acc.surnamelow contains "+ queryParameters.addParameter("surname", surname, "acc") +"\r\n";
					first = false;
				}
				if(!givenname.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "acc.givennamelow contains "+ queryParameters.addParameter("givenname", givenname, "acc") +"\r\n";
					first = false;
				}
				if(!application.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "app.systemid = "+ queryParameters.addParameter("application", application, "app") +"\r\n";
					first = false;
				}
				if(!type.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " acc.type = "+ queryParameters.addParameter("type", type, "acc") +"\r\n";
					first = false;
				}
				if(!status.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " acc.status = "+ queryParameters.addParameter("status", status, "acc") +"\r\n";
					first = false;
				}
			}

			String where_certificationid = "";
			
			// This count-and-filter step keeps only accounts with at least one request in the
			// chosen certification. It also narrows the row variables to acc and app, so later
			// clauses may refer only to those.
			if(!certificationid.equals("")) {
				statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr1:CertificationRequest)\r\n"
						+ "  <-[:OWNS_CERTIFICATIONREQUEST]-(c1:Certification)\r\n"
						+ "  WHERE c1.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c1") +"\r\n"
						+ "WITH acc, app, \r\n"
						+ "     COUNT(DISTINCT c1) AS certrelated\r\n"
						+ "\r\n"
						+ "WHERE certrelated > 0\r\n";
				
				// Reused in the later OPTIONAL MATCH clauses so that counts and due dates only
				// consider requests of this certification.
				where_certificationid = "WHERE c.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c") +"\r\n";
			}
			
			// Keeps accounts whose share of closed requests (certified or declined) lies below the
			// threshold. Example: 3 closed out of 10 is 30, which passes under50percent but not
			// under30percent. The plain MATCH drops accounts that have no requests at all.
			if(!opencertificationrequests.equals("")) {
				statementfilter += "MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with acc, app, count(cr) as totalrequestcount \r\n";
				statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with acc, app, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
				// An unrecognised value leaves this expression without a comparison, so only the
				// three listed options produce a complete query.
				statementfilter += "MATCH (acc) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if(opencertificationrequests.equalsIgnoreCase("under90percent")) {
					statementfilter += " < 90 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under50percent")) {
					statementfilter += " < 50 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under30percent")) {
					statementfilter += " < 30 \r\n"; 
				} 
			}
			
			// Due date per request: a closed request uses its validity date, an open one its own
			// period date, falling back to the certification's. Criticality is 2 at or below the
			// critical threshold in days, 1 at or below warning, otherwise 0.
			statementfilter += "OPTIONAL MATCH (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ where_certificationid
					+ "WITH acc, app, cr, c,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS dueDate\r\n"
					+ "WITH acc, app, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH acc, app, dueDate, remainingDays,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN remainingDays <= critical THEN 2\r\n"
					+ "         WHEN remainingDays <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "ORDER BY acc, criticality DESC, remainingDays ASC\r\n"
					+ "WITH acc, app, collect({\r\n"
					+ "    dueDate: dueDate, \r\n"
					+ "    criticality: criticality, \r\n"
					+ "    remainingDays: remainingDays\r\n"
					+ "}) AS sortedRequests\r\n"
					+ "WITH acc, app, head(sortedRequests) AS next \r\n"
					+ "WITH acc, app, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					+ buildDuedateFilter(duedate, "opencertification_criticality","opencertification_nextduedateduration")
					+ "OPTIONAL MATCH(acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ (where_certificationid.isEmpty()?" WHERE ":" AND ")
					+ "cr.status IN ['certified', 'declined'] \r\n"
					+ "WITH acc, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, count(cr) as unopencertifications\r\n"
					+ "OPTIONAL MATCH(acc)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})   \r\n"
					+ where_certificationid
					+ "WITH acc, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, unopencertifications, count(cr) as certifications\r\n";
			
			// The percentage is closed over all requests of running certifications, formatted to
			// two decimals; zero requests give NaN, which the sort above handles.
			statementfilter +=	 "RETURN acc.name as name, acc.surname as surname, acc.givenname as givenname, acc.uniqueid as uniqueid, acc.globaluniqueid as globaluniqueid, acc.status as status, acc.type as type, app.name as applicationname, app.systemid as systemid, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n"
								+ "opencertification_criticality \r\n"
								+ "ORDER BY "+sortstring;

			log.debug("filterAccountsForGovernanceView...[statement]: "+statementfilter);

			// The unpaged call passes parameters separately; the paged call needs them inlined
			// first with replacePlaceholderParameter.
			if(page==0){

				//without paging
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "accounts", "account", queryParameters.getQueryParameters());
			}else {
				//with paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "accounts", "account", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					// A paging failure is only printed, and the method then returns null below.
					e.printStackTrace();
				}
			}

		} catch (GraphException e1) {
			e1.printStackTrace();

			log.error("filterAccountsForGovernanceView...[ERROR]: "+e1);
			// null is the error result; callers must handle it.
			return null;
		}
		return null;
	}

	/**
	 * Overload without a manager scope: every permission in every application is considered.
	 */
	public static XML filterPermissionsForGovernanceView(GadgetLogger log, String name, String description, String application, String certificationname, String opencertificationrequests, String duedate, String type, String sortfield, String sortdirection, int pagesize, int page) {
		return filterPermissionsForGovernanceView(log, null, null, name, description, application, certificationname, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
	}

	/**
	 * Same query shape as the account view, built around SecurityObject nodes under so. The name
	 * and description filters use the stored lowercase properties.
	 */
	public static XML filterPermissionsForGovernanceView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String certificationid, String opencertificationrequests, String duedate, String type, String sortfield, String sortdirection, int pagesize, int page) {
		log.debug("filterPermissionsForGovernanceView...[Datahelper]...running");

		String sortstring = "";
		sortdirection = sortDirection(sortdirection);
		
		if(sortfield!=null && ( sortfield.equals("name") ||  sortfield.equals("description") ) ) {
			// Name and description sort by their lowercase return columns, giving case-insensitive
			// order.
			sortstring = sortfield+"low "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("applicationname") ) {
			sortstring = "tolower("+sortfield+") "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertifications")) {
			sortstring = "CASE certificationrequests_unopenpercentage\r\n"
					+ "	WHEN 'NaN' THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, toFloat(certificationrequests_unopenpercentage) "+sortdirection;
		} else if (sortfield!=null && sortfield.equals("opencertification_nextduedate")) {
			sortstring = "CASE \r\n"
					+ "	WHEN opencertification_nextduedate IS NULL THEN 1\r\n"
					+ "	ELSE 0\r\n"
					+ "END, opencertification_nextduedate "+sortdirection;
		} else {
			sortstring = sortField(sortfield)+" "+sortdirection;
		}

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "";

			if(managerglobaluniqueid!=null && !managerglobaluniqueid.isEmpty()) {

				// Only "securityobjectresponsible" selects direct ownership; any other or null
				// managertype scopes by the applications the person is responsible for.
				if(managertype!=null && managertype.equals("securityobjectresponsible")) {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
				} else {
					statementfilter = "MATCH(man:Person{globaluniqueid:"+ queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") +"})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
				}

			} else {
				statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
			}

			if(!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
				boolean first = true;
				if(!name.equals("")) {
					first = false;
					statementfilter += " WHERE so.namelow contains "+ queryParameters.addParameter("name", name, "so") +"\r\n";
				}
				if(!description.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					statementfilter += "so.descriptionlow contains "+ queryParameters.addParameter("description", description, "so") +"\r\n";
					first = false;
				}

				if(!application.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += "app.systemid = "+ queryParameters.addParameter("application", application, "app") +"\r\n";
					first = false;
				}
				if(!type.equals("")) {
					if(first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}								
					statementfilter += " so.type = "+ queryParameters.addParameter("type", type, "so") +"\r\n";
					first = false;
				}
			}
			
			String where_certificationid = "";
			
			// Restricts to security objects with at least one request in the chosen certification
			// before the later counts run.
			if(!certificationid.equals("")) {				
				statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr1:CertificationRequest)\r\n"
						+ "  <-[:OWNS_CERTIFICATIONREQUEST]-(c1:Certification)\r\n"
						+ "  WHERE c1.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c1") +"\r\n"
						+ "WITH so, app, \r\n"
						+ "     COUNT(DISTINCT c1) AS certrelated\r\n"
						+ "\r\n"
						+ "WHERE certrelated > 0\r\n";
				
				where_certificationid = "WHERE c.certificationid = "+ queryParameters.addParameter("certificationid", certificationid, "c") +"\r\n";
			}
			
			// Same closed-share threshold as in the account view; security objects with no
			// requests are dropped by the plain MATCH.
			if(!opencertificationrequests.equals("")) {
				statementfilter += "MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with so, app, count(cr) as totalrequestcount \r\n";
				statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with so, app, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
				statementfilter += "MATCH (so) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
				
				if(opencertificationrequests.equalsIgnoreCase("under90percent")) {
					statementfilter += " < 90 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under50percent")) {
					statementfilter += " < 50 \r\n"; 
				} else if(opencertificationrequests.equalsIgnoreCase("under30percent")) {
					statementfilter += " < 30 \r\n"; 
				} 
			}
			
			statementfilter += "OPTIONAL MATCH (so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ where_certificationid
					+ "WITH so, app, cr, c,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS dueDate\r\n"
					+ "WITH so, app, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH so, app, dueDate, remainingDays,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN remainingDays <= critical THEN 2\r\n"
					+ "         WHEN remainingDays <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "ORDER BY so, criticality DESC, remainingDays ASC\r\n"
					+ "WITH so, app, collect({\r\n"
					+ "    dueDate: dueDate, \r\n"
					+ "    criticality: criticality, \r\n"
					+ "    remainingDays: remainingDays\r\n"
					+ "}) AS sortedRequests\r\n"
					+ "WITH so, app, head(sortedRequests) AS next \r\n"
					+ "WITH so, app, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n"
					+ buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration")
					+ "OPTIONAL MATCH(so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ (where_certificationid.isEmpty()?" WHERE ":" AND ")
					+ "cr.status IN ['certified', 'declined'] \r\n"
					+ "WITH so, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, count(cr) as unopencertifications\r\n"
					+ "OPTIONAL MATCH(so)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ where_certificationid
					+ "WITH so, app, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, unopencertifications, count(cr) as certifications\r\n";
			
			statementfilter +=	 "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n"
								+ "opencertification_criticality \r\n"
								+ "ORDER BY "+sortstring;

			log.debug("filterPermissionsForGovernanceView...[statement]: "+statementfilter);

			// page 0 means unpaged, and parameters are passed separately.
			if(page==0){

				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
			} else {
				//with paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}

		} catch (GraphException e1) {
			e1.printStackTrace();

			log.error("filterPermissionsForGovernanceView...[ERROR]: "+e1);
			return null;
		}
		return null;
	}

	/**
	 * Turns a sort field into a backquoted Cypher identifier, doubling any backquote so the value
	 * cannot close the quoting. Example: a`b becomes `a``b`. Null yields the literal null, so
	 * ORDER BY sorts by a constant.
	 */
	private static String sortField(String field) {
		if(field == null) {
			return "null";
		}
		return "`" + field.replace("`", "``") + "`";
	}

	/**
	 * Accepts asc/ascending and desc/descending in any case, with surrounding blanks. Anything
	 * else, including null, yields an empty string, so Cypher falls back to ascending.
	 */
	private static String sortDirection(String direction) {
		if(direction == null) {
			return "";
		}
		String d = direction.trim();
		if(d.equalsIgnoreCase("desc") || d.equalsIgnoreCase("descending")) {
			return "DESC";
		}
		if(d.equalsIgnoreCase("asc") || d.equalsIgnoreCase("ascending")) {
			return "ASC";
		}
		return "";
	}
	
    
    /**
     * Builds one Cypher statement listing a manager's security objects with data-area count and
     * highest data-area criticality. Page 0 runs the whole result at once; any other page goes
     * through Paging with pagesize rows. On a GraphException it logs and returns null. name,
     * description, application and type must not be null, since they are compared with equals("")
     * directly.
     */
    public static XML filterPermissionsForRiskanalysisView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String type,
            String dataarea, String criticality, String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterPermissionsForRiskanalysisView...[Datahelper]...running");
        // Only plain sort directions and field names go into the ORDER BY clause
        if (sortdirection == null || !sortdirection.matches("(?i)asc|desc|ascending|descending")) {
            sortdirection = "";
        }
        String sortstring = "";
        if (sortfield != null && (sortfield.equals("name") || sortfield.equals("description"))) {
            // The sort goes on the lowercased copies, so "name" becomes "namelow" and the ordering
            // ignores case. Both columns are returned by the RETURN clause below.
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("applicationname")) {
            sortstring = "tolower(" + sortfield + ") " + sortdirection;
        } else if (sortfield != null && sortfield.equals("criticality")) {
            // Criticality is stored so that it must go through toFloat. A missing or non-numeric
            // value sorts as 0 instead of null.
            sortstring = "coalesce(toFloat(criticality), 0) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("dataareacount")) {
            sortstring = "dataareacount " + sortdirection;
        } else {
            // Any other field is put into ORDER BY unquoted, so it is limited to letters, digits,
            // underscore and dot. Anything else falls back to "null", which leaves the order
            // undefined but keeps the statement valid.
            sortstring = (sortfield != null && sortfield.matches("[A-Za-z0-9_.]+") ? sortfield : "null") + " " + sortdirection;
        }
        
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "";
            if (managerglobaluniqueid != null && !managerglobaluniqueid.isEmpty()) {
                if (managertype != null && managertype.equals("securityobjectresponsible")) {
                    // A security-object responsible reaches the object directly and its
                    // application backwards. An application responsible goes through the
                    // application. Both branches bind the same so and app variables, so everything
                    // below works for either.
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
                } else {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
                }
            } else {
                // With no manager given, every owned security object is listed.
                statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
            }
            // The WHERE/AND chain is only opened when at least one text filter is set. "first"
            // tracks whether WHERE has been written yet.
            if (!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
                boolean first = true;
                if (!name.equals("")) {
                    first = false;
                    // This is compared against the lowercased so.namelow. Whether the parameter
                    // itself is lowercased is up to QueryParameters.
                    statementfilter += " WHERE so.namelow contains " + queryParameters.addParameter("name", name, "so") + "\r\n";
                }
                if (!description.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "so.descriptionlow contains " + queryParameters.addParameter("description", description, "so") + "\r\n";
                    first = false;
                }
                if (!application.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "app.systemid = " + queryParameters.addParameter("application", application, "app") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += " so.type = " + queryParameters.addParameter("type", type, "so") + "\r\n";
                    first = false;
                }
            }

            if (criticality != null && !criticality.equals("")) {
                String criticalitycondition = "";
                if (criticality.equals("low")) {
                    // The bands are half-open. For example 1.0 counts as low and 1.5 as medium. A
                    // value of 0, or above 3, matches no band. Any other criticality string adds
                    // no condition.
                    criticalitycondition = "toFloat(so.criticality) > 0 AND toFloat(so.criticality) <= 1";
                } else if (criticality.equals("medium")) {
                    criticalitycondition = "toFloat(so.criticality) > 1 AND toFloat(so.criticality) <= 2";
                } else if (criticality.equals("high")) {
                    criticalitycondition = "toFloat(so.criticality) > 2 AND toFloat(so.criticality) <= 3";
                }
                if (!criticalitycondition.equals("")) {
                    // Later filters test for " WHERE " in the text built so far, not for "first".
                    // This works because every WHERE above is written with a leading space. The
                    // MATCH text contains no " WHERE ".
                    statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + criticalitycondition + "\r\n";
                }
            }

            if (dataarea != null && dataarea.equals("notrequired")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "so.dataarea_assignment = 'notrequired'\r\n";
            } else if (dataarea != null && dataarea.equals("unassessed")) {
                // "Unassessed" means no data area is linked and the object is not marked
                // notrequired. A missing flag is treated as '' so the <> test does not yield null.
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "NOT (so)-[:HAS_ACCESS]->(:Dataarea) AND coalesce(so.dataarea_assignment, '') <> 'notrequired'\r\n";
            } else if (dataarea != null && !dataarea.equals("")) {
                // Any other value is taken as a data-area id. It is added as an extra MATCH, not a
                // WHERE, so it only narrows the rows. The OPTIONAL MATCH below still counts all of
                // the object's data areas.
                statementfilter += "MATCH (so)-[:HAS_ACCESS]->(dfilter:Dataarea {dataareaid:" + queryParameters.addParameter("dataarea", dataarea, "dfilter") + "})\r\n";
            }

            // The ranks are high=3, medium=2, low=1. A data area counts at the highest level found
            // on any of its three axes. The maximum over all areas is then mapped back to text,
            // with '' when there are none. For example, one area {low, medium, low} and one {low,
            // low, low} give rank 2, which is 'medium'.
            statementfilter += "OPTIONAL MATCH (so)-[:HAS_ACCESS]->(d:Dataarea)\r\n"
                    + "WITH so, app, count(DISTINCT d) AS dataareacount, collect(DISTINCT d) AS dataareas\r\n"
                    + "WITH so, app, dataareacount, reduce(maxrank = 0, da IN dataareas | \r\n"
                    + "  CASE \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
                    + "    ELSE maxrank \r\n"
                    + "  END \r\n"
                    + ") AS dataareacriticalityrank\r\n"
                    + "WITH so, app, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality\r\n";

            statementfilter = statementfilter + "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, app.systemid as systemid, so.criticality as criticality, so.dataarea_assignment as dataarea_assignment, dataareacount, dataareacriticality \r\nORDER BY " + sortstring;
            log.debug("filterPermissionsForRiskanalysisView...[statement]: " + statementfilter);
            // Page 0 means no paging.
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
            }
            Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
            try {
                // Paging receives the statement with its placeholders already filled in, because
                // it is given no parameter map.
                XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
                return xmlPage;
            } catch (GraphException e) {
                e.printStackTrace();
                return null;
            }
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterPermissionsForRiskanalysisView...[ERROR]: " + e);
            return null;
        }
    }
    
    /**
     * Gives the headline counts for an application responsible: total objects, objects with
     * criticality in (2,3], unassessed objects, and distinct applications. The result comes back
     * as one row.
     */
    public static XML getPermissionITAppManagerRiskQuickfilterCount(GadgetLogger log, String managerglobaluniqueid) {
        log.debug("getPermissionITAppManagerRiskQuickfilterCount...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statement = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n"
                    + "OPTIONAL MATCH (so)-[:HAS_ACCESS]->(d:Dataarea)\r\n"
                    + "WITH so, app, toFloat(so.criticality) AS criticality, count(DISTINCT d) AS dataareacount\r\n"
                    + "RETURN count(so) AS permissioncount, count(CASE WHEN criticality > 2 AND criticality <= 3 THEN so END) AS criticalpermissioncount, count(CASE WHEN dataareacount = 0 AND coalesce(so.dataarea_assignment, '') <> 'notrequired' THEN so END) AS unassessedpermissioncount, count(DISTINCT app) AS applicationcount";
            log.debug("getPermissionITAppManagerRiskQuickfilterCount...[statement]: " + statement);
            return Governance.dacconnection.dacsystemdb().db().getXML(statement, "counts", "count", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("getPermissionITAppManagerRiskQuickfilterCount...[ERROR]: " + e);
            return null;
        }
    }

    /**
     * Gives the SoD headline counts for an application responsible. These are objects with a
     * medium or high conflict, objects without a functional area that are not marked notrequired,
     * and distinct applications.
     */
    public static XML getPermissionITAppManagerSodQuickfilterCount(GadgetLogger log, String managerglobaluniqueid) {
        log.debug("getPermissionITAppManagerSodQuickfilterCount...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statement = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n"
                    + "OPTIONAL MATCH (so)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(otherso:SecurityObject) WHERE otherso <> so \r\n"
                    + "OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(myfa:Functionalarea) \r\n"
                    + "OPTIONAL MATCH (otherso)-[:ASSIGNED_TO]->(otherfa:Functionalarea) \r\n"
                    + "OPTIONAL MATCH (myfa)-[rcrit:IN_CONFLICT]-(otherfa) \r\n"
                    + "WITH so, app, collect(DISTINCT rcrit.criticality) as criticalities, count(DISTINCT myfa) as functionalareacount \r\n"
                    + "RETURN count(so) AS permissioncount, count(DISTINCT CASE WHEN 'medium' IN criticalities THEN so END) AS mediumconflictpermissioncount, count(DISTINCT CASE WHEN 'high' IN criticalities THEN so END) AS highconflictpermissioncount, count(CASE WHEN functionalareacount = 0 AND coalesce(so.functionalarea_assignment, '') <> 'notrequired' THEN so END) AS unassessedpermissioncount, count(DISTINCT app) AS applicationcount";
            log.debug("getPermissionITAppManagerSodQuickfilterCount...[statement]: " + statement);
            return Governance.dacconnection.dacsystemdb().db().getXML(statement, "counts", "count", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("getPermissionITAppManagerSodQuickfilterCount...[ERROR]: " + e);
            return null;
        }
    }
    /**
     * This mirrors filterPermissionsForRiskanalysisView, but applies to functional areas and SoD
     * findings. Here the "dataarea" argument filters on functional areas. "criticality" picks a
     * conflict level or "nosodfinding".
     */
    public static XML filterSodForITManagerPermissions(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String type,
            String dataarea, String criticality, String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterSodForITManagerPermissions...[Datahelper]...running");
        // Only plain sort directions and field names go into the ORDER BY clause
        if (sortdirection == null || !sortdirection.matches("(?i)asc|desc|ascending|descending")) {
            sortdirection = "";
        }
        String sortstring = "";
        if (sortfield != null && (sortfield.equals("name") || sortfield.equals("description"))) {
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("applicationname")) {
            sortstring = "tolower(" + sortfield + ") " + sortdirection;
        } else if (sortfield != null && sortfield.equals("criticality")) {
            sortstring = "coalesce(toFloat(criticality), 0) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("functionalareacount")) {
            sortstring = "functionalareacount " + sortdirection;
        } else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
            sortstring = "numberofsodfindings " + sortdirection;
        } else {
            sortstring = (sortfield != null && sortfield.matches("[A-Za-z0-9_.]+") ? sortfield : "null") + " " + sortdirection;
        }
        
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "";
            if (managerglobaluniqueid != null && !managerglobaluniqueid.isEmpty()) {
                if (managertype != null && managertype.equals("securityobjectresponsible")) {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
                } else {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
                }
            } else {
                statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
            }
            if (!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
                boolean first = true;
                if (!name.equals("")) {
                    first = false;
                    statementfilter += " WHERE so.namelow contains " + queryParameters.addParameter("name", name, "so") + "\r\n";
                }
                if (!description.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "so.descriptionlow contains " + queryParameters.addParameter("description", description, "so") + "\r\n";
                    first = false;
                }
                if (!application.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "app.systemid = " + queryParameters.addParameter("application", application, "app") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += " so.type = " + queryParameters.addParameter("type", type, "so") + "\r\n";
                    first = false;
                }
            }

            // The "dataarea" argument is compared against functionalarea_assignment and
            // functional-area ids, not data areas.
            if (dataarea != null && dataarea.equals("notrequired")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "so.functionalarea_assignment = 'notrequired'\r\n";
            } else if (dataarea != null && dataarea.equals("unassessed")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "NOT (so)-[:ASSIGNED_TO]->(:Functionalarea) AND coalesce(so.functionalarea_assignment, '') <> 'notrequired'\r\n";
            } else if (dataarea != null && !dataarea.equals("")) {
                statementfilter += "MATCH (so)-[:ASSIGNED_TO]->(dfilter:Functionalarea {functionalareaid:" + queryParameters.addParameter("dataarea", dataarea, "dfilter") + "})\r\n";
            }

            statementfilter += "OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(d:Functionalarea)\r\n"
                    + "WITH so, app, count(DISTINCT d) AS functionalareacount\r\n";

            boolean criticalityFilterActive = criticality != null && (criticality.equals("low") || criticality.equals("medium") || criticality.equals("high"));
            boolean noSodFindingFilterActive = criticality != null && criticality.equals("nosodfinding");
            // The parameter is always registered, and set to '' when the conflict filter is off.
            // It is only referenced when the filter is active.
            String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? criticality : "", "rcrit");

            statementfilter += " OPTIONAL MATCH (so)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding) \r\n"
                    + " WITH so, app, functionalareacount, sod \r\n"
                    + " OPTIONAL MATCH (sod)<-[:INVOLVED_IN_SOD_FINDING]-(otherso:SecurityObject) WHERE otherso <> so \r\n"
                    + " OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(myfa:Functionalarea) \r\n"
                    + " OPTIONAL MATCH (otherso)-[:ASSIGNED_TO]->(otherfa:Functionalarea) \r\n"
                    + " OPTIONAL MATCH (myfa)-[rcrit:IN_CONFLICT]-(otherfa) \r\n"
                    + " WITH so, app, functionalareacount, collect(DISTINCT rcrit.criticality) as criticalities, count(DISTINCT sod) as numberofsodfindings \r\n";

            if (criticalityFilterActive) {
                // This WHERE follows the WITH, so it filters the aggregated rows. A higher
                // conflict on the same object does not hide a match on a lower level.
                statementfilter += " WHERE " + activeCriticalityParam + " IN criticalities \r\n";
            } else if (noSodFindingFilterActive) {
                // "nosodfinding" keeps only objects that have no SoD finding at all.
                statementfilter += " WHERE numberofsodfindings = 0 \r\n";
            }

            // highestcriticality takes the strongest level in the collected set, high over medium
            // over low, and is '' when there is none.
            statementfilter += "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, app.systemid as systemid, so.criticality as criticality, so.functionalarea_assignment as functionalarea_assignment, functionalareacount, numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\nORDER BY " + sortstring;
            log.debug("filterSodForITManagerPermissions...[statement]: " + statementfilter);
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
            }
            Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
            try {
                XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
                return xmlPage;
            } catch (GraphException e) {
                e.printStackTrace();
                return null;
            }
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterSodForITManagerPermissions...[ERROR]: " + e);
            return null;
        }
    }
    public static XML filterDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall) {
        return filterDataareasForPermission(log, globaluniqueid, name, showall, null);
    }

    /**
     * Lists the data areas a security object can access, sorted by name. Unless showall is "true"
     * in any case, only the first 10 are returned.
     */
    public static XML filterDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
        log.debug("filterDataareasForPermission...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so") + "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
                    + "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
            if (name != null && !name.equals("")) {
                // The WHERE is attached to the second MATCH, so the filters narrow the app that d
                // is matched against.
                statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
            }
            if (applicationname != null && !applicationname.equals("")) {
                // AND is used only when the name filter already opened a WHERE.
                statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
            }
            // DISTINCT removes the duplicates created when a data area belongs to several matching
            // applications. applicationcount and the names list are then taken again over all of
            // the area's applications, not just the filtered ones.
            statementfilter += "WITH DISTINCT d, r \r\n"
                    + "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n"
                    + "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n"
                    + "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n"
                    + "ORDER BY name";
            if (showall == null || !showall.equalsIgnoreCase("true")) {
                statementfilter += " limit 10";
            }
            log.debug("filterDataareasForPermission...[statement]: " + statementfilter);
            return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterDataareasForPermission...[ERROR]: " + e);
            return null;
        }
    }
    
    public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid) {
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so") + "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
                    + "RETURN count(DISTINCT d) as dataareacount";
            // Returns only the single count element, not the wrapping container.
            return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
            return null;
        }
    }

    public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name) {
        return filterDataareasForPermissionCount(log, globaluniqueid, name, null);
    }
	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		// The count methods return the first child of the result XML, which is the single count
		// row. On a GraphException they log it and return null, so callers must handle null.
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			// WHERE follows the second MATCH, so it can refer to both d and app. Only the first
			// filter present opens with WHERE, and the application filter switches to AND when a
			// name filter was already added. Both filters lowercase the stored value only, so
			// matching depends on what QueryParameters.addParameter does with the given value.
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			// Repeats the name check from the previous line, so exactly one WHERE keyword is
			// emitted. With name="" and applicationname="x" the clause becomes WHERE
			// tolower(app.name) contains ...
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";

			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get a filtered list of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @return XML of dataareas
	 */
	public static XML filterDataareasForPermissionSod(GadgetLogger log, String globaluniqueid, String name, String showall) {
		// Passing null for applicationname skips the application filter entirely.
		return filterDataareasForPermissionSod(log, globaluniqueid, name, showall, null);
	}
	
	/**
	 * Get a filtered list of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of dataareas
	 */
	public static XML filterDataareasForPermissionSod(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
		log.debug("filterDataareasForPermissionSod...[Datahelper]...running");
		// On a GraphException the error is printed and logged, and null is returned instead of an
		// empty list.
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			// Same WHERE/AND chaining as in filterDataareasForPermissionCount. The list and its
			// count must keep identical filters so the displayed total matches the rows.
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// A dataarea in several applications yields one row per application from the first
			// MATCH. WITH DISTINCT d, r collapses these rows, and the OPTIONAL MATCH then lists
			// every application of the area, not only those that passed the application filter.
			statementfilter += "WITH DISTINCT d, r \r\n" + 
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
							   "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n" +
							   "ORDER BY name";
			// Only the string "true" in any case shows all rows. Null or any other value appends
			// limit 10 after ORDER BY, so the first ten by name are returned.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("filterDataareasForPermissionSod...[statement]: " + statementfilter);

			//Get the dataareas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionSod...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// This count does not require a PART_OF application, unlike the filtered counts.
			// Dataareas without an application are counted here but not in the filtered variant.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "RETURN count(DISTINCT d) as dataareacount";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionSodCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid, String name) {
		// Passing null for applicationname skips the application filter.
		return filterDataareasForPermissionSodCount(log, globaluniqueid, name, null);
	}
	
	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// The filtered count needs at least one PART_OF application, so with empty filters it
			// can be lower than the unfiltered count.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// count(DISTINCT d) keeps an area in several matching applications from being counted
			// more than once.
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";

			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get a filtered list of Functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall) {
		// Passing null for applicationname skips the application filter.
		return filterFunctionalareasForPermission(log, globaluniqueid, name, showall, null);
	}
	
	/**
	 * Get a filtered list of Functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @param applicationname Application to which the functional area belongs
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
		log.debug("filterFunctionalareasForPermission...[Datahelper]...running");
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// Collapses the per-application rows of the first MATCH before the full application
			// list is collected, as for dataareas.
			statementfilter += "WITH DISTINCT d, r \r\n" + 
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
							   "RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n" + 
							   "ORDER BY name";
			// Only "true" in any case disables the ten-row limit, and null keeps the limit.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("filterFunctionalareasForPermission...[statement]: " + statementfilter);

			//Get the functional areas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermission...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @return XML of functionalareas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// As with the dataarea count, functional areas without an application are included
			// here but not in the filtered count.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "RETURN count(DISTINCT d) as functionalareacount";
			
			//Get the functional area count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of filtered functionalareas connected to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name) {
		// Passing null for applicationname skips the application filter.
		return filterFunctionalareasForPermissionCount(log, globaluniqueid, name, null);
	}
	
	/**
	 * Get the number of filtered functionalareas connected to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @param applicationname Application to which the functional area belongs
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";

			//Get the functional area count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Build a literal string array to be added to a Cypher query
	 * @param ids Array of dataarea IDs
	 * @return String formated for Cypher query
	 */
	private static String buildDataareaIdArrayLiteral(String[] ids) {
		// Builds a Cypher list literal such as ['a','b'] that is pasted directly into the query
		// text. Null and empty ids are skipped, so {"x", "", null, "y"} gives ['x','y'] and an
		// empty array gives []. The ids array itself must not be null, because the for-each loop
		// would throw a NullPointerException.
		String array = "[";
		// Tracks whether a comma separator is needed, so the literal never starts with a comma.
		Boolean first = true;
		for (String id : ids) 
			if (id != null && !id.equals("")) {
				//Escape the id so it stays inside the quoted Cypher literal
				String escaped = id.replace("\\", "\\\\").replace("'", "\\'");
				if (first) {
					array += "'" + escaped + "'";
					first = false;
				}
				else array += ",'" + escaped + "'";
			}
			
		array += "]";
		return array;
	}

	/**
	 * Gets a list of dataareas that are eligible to be added to the given permission
	 * Eligebla, means dataarea does not already exist in permission and is part of the application which owns the permission.
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param showall whether to show all dataareas (true) or limited to 10 (not true)
	 * @param addedDataareaIds array of dataarea ids that the user added but have not been saved yet
	 * @param removedDataareaIds array of dataarea ids taht the user removed but have not been saved yet
	 * @return XML of dataareas to display in the list
	 */
	public static XML getEligibleDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall, String[] addedDataareaIds, String[] removedDataareaIds) {
		log.debug("getEligibleDataareasForPermission...[Datahelper]...running");

		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// This filter runs after the collect, so it matches any application the area is part
			// of, not only the application that owns the permission.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames ORDER BY d.name";
			// Ordering is by d.name, so the limit keeps the first ten eligible areas
			// alphabetically.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("getEligibleDataareasForPermission...[statement]: " + statementfilter);

			//Get the dataareas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermission...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of dataareas that are eligible to be added to the given permission
	 * @param globaluniqueid 
	 * @param addedDataareaIds
	 * @param removedDataareaIds
	 * @return XML of the dataarea count
	 */
	public static XML getEligibleDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String[] addedDataareaIds, String[] removedDataareaIds) {
		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// Without a name or application filter, this counts every eligible area of the owning
			// application, which is why the element is named dataareacount rather than
			// dataareacountfilter.
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n" +
									 "RETURN count(DISTINCT d) as dataareacount";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of filtered dataareas that are eligible to be added to the given permission
	 * @param globaluniqueid
	 * @param name
	 * @param applicationname
	 * @param addedDataareaIds
	 * @param removedDataareaIds
	 * @return XML of the dataarea count
	 */
	public static XML getEligibleDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname, String[] addedDataareaIds, String[] removedDataareaIds) {
		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// Applied after aggregation, as in getEligibleDataareasForPermission, so this count
			// and the list are filtered the same way.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Build a literal string array to be added to a Cypher query
	 * @param ids Array of functionalarea IDs
	 * @return String formated for Cypher query
	 */
	private static String buildFunctionalareaIdArrayLiteral(String[] ids) {
		// Same as buildDataareaIdArrayLiteral, including the escape order, skipping null or empty
		// ids, and [] for no ids. The ids array must not be null.
		String array = "[";
		Boolean first = true;
		for (String id : ids) 
			if (id != null && !id.equals("")) {
				//Escape the id so it stays inside the quoted Cypher literal
				String escaped = id.replace("\\", "\\\\").replace("'", "\\'");
				if (first) {
					array += "'" + escaped + "'";
					first = false;
				}
				else array += ",'" + escaped + "'";
			}
			
		array += "]";
		return array;
	}

	/**
	 * Gets a list of functionalareas that are eligible to be assigned to the given permission,
	 * taking into account the unsaved additions and removals of the user.
	 * @return XML of functional areas
	 */
	public static XML getEligibleFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall, String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {
		log.debug("getEligibleFunctionalareasForPermission...[Datahelper]...running");

		//Format the functionalareaIds for the Cypher Query
		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN " + removedFunctionalareaArray + ") \r\n" + 
									 "AND NOT d.functionalareaid IN " + addedFunctionalareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// Matches against all application names of the functional area, not only the owning
			// application.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames ORDER BY d.name";
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("getEligibleFunctionalareasForPermission...[statement]: " + statementfilter);

			//Get the functional areas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermission...[ERROR]: " + e);
		}
		return null;
	}

	/* ***************************************************** */
	/* BEGIN Eligible functional areas for selected permissions */
	/* ***************************************************** */
	
	// Get the number of eligible functional areas that are not yet assigned to a specific permission
	// Search for functional areas that are not assigned to the permission or those that would be removed. Exclude the ones that would be added!
	public static XML getEligibleFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {
		
		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);	
		
		try {

			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+"}) \r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN "+removedFunctionalareaArray+") \r\n" + 
			"AND NOT d.functionalareaid IN "+addedFunctionalareaArray+" \r\n" + 
			"RETURN count(DISTINCT d) as functionalareacount";
			
			// The count query returns one row, so its first child holds the count.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		// Null means the query failed; callers must handle it.
		return null;
	}
	
	// Get the number of eligible functional areas that are not yet assigned to a specific permission.
	// The search is filtered.
	// Search for functional areas that are not assigned to the permission or those that would be removed. Exclude the ones that would be added!
	public static XML getEligibleFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, 
		String name,
		String applicationname,		
		String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {

		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);	
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+"}) \r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN "+removedFunctionalareaArray+") \r\n" + 
			"AND NOT d.functionalareaid IN "+addedFunctionalareaArray+" \r\n" + 
			"";
			
			if (name!=null && !name.equals("")) {		
				statementfilter += "AND tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+"" + "\r\n";
			}						
			
			// Deduplicate d before collecting application names. Otherwise one functional area
			// reached through several paths would repeat in the list.
			statementfilter += "WITH DISTINCT d \r\n" + 
			"OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
			"WITH d, collect(DISTINCT allApp.name) as applicationnameslist \r\n" 
			;
			
			// Filter application
			if (applicationname!=null && !applicationname.equals("")) {
				// This filter sits after the aggregation, so it tests the area's full list of
				// application names, not only the permission's own application. It matches if any
				// name contains the text.
				statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains "+queryParameters.addParameter("applicationname", applicationname, "d")+") \r\n";
			}
			
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";	
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/* ***************************************************** */
	/* END Eligible functional areas for selected permissions */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Functional area operation calls */
	/* ***************************************************** */

	// Method to save the data areas for a permission based on a details view
	public static boolean savePermissionDataareas(GadgetLogger log, String dataareasString, String uniqueid, String systemid, 
		String actioninitiatoruniqueid,
		String actioninitiatorname,
		String actioninitiatoruniqueidpropertyname,
		String actioninitiatorobjecttype) {

		QueryParameters queryParameters = new QueryParameters();

		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});

		List<String> addDataareaStatements = new ArrayList<String>();
		List<String> editDataareaStatements = new ArrayList<String>();
		
		String dataareaCollection_delete = "";
		
		boolean delete = false;
		boolean edit = false;
		boolean add = false;

		// A null or empty input runs no statement and still reports success.
		if (dataareasString!=null) {
			if (!dataareasString.isEmpty()) {
				String[] dataareas = dataareasString.split(";");

				for (String dataareaitem : dataareas) {
					// Every item needs four comma-separated fields: id, scoperead, scopewrite and
					// operation, as in "D1,true,false,add". Fewer fields throw
					// ArrayIndexOutOfBoundsException. String.split drops trailing empty fields, so
					// "D1,,," also fails, while "D1,,,delete" gives empty scopes.
					String[] dataarea = dataareaitem.split(",");
					String dataareaid = dataarea[0];
					String scoperead = dataarea[1];
				
					String scopewrite = dataarea[2];					
					String operation = dataarea[3];

					// The operation is matched case-insensitively. Any value other than add, edit
					// or delete is ignored without error.
					if (operation!=null && operation.equalsIgnoreCase("add")) {
						add = true;

						String statement_dataarea_add = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"MATCH (d_add:Dataarea {dataareaid: '"+escapeCypherStringLiteral(dataareaid)+"'}) \r\n" + 
						"MERGE (d_add)<-[r_add:HAS_ACCESS]-(so) \r\n" + 
						"SET r_add.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_add.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"' \r\n" +
						"REMOVE so.dataarea_assignment \r\n";

						addDataareaStatements.add(statement_dataarea_add);

					} else if (operation!=null && operation.equalsIgnoreCase("edit")) {
						edit = true;
						
						String statement_dataarea_edit = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"OPTIONAL MATCH (so)-[r_edit:HAS_ACCESS]->(d_edit:Dataarea {dataareaid: '"+escapeCypherStringLiteral(dataareaid)+"'}) \r\n" + 							
						"SET r_edit.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_edit.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"'";

						editDataareaStatements.add(statement_dataarea_edit);

					} else if (operation!=null && operation.equalsIgnoreCase("delete")) {
						delete = true;	
						
						// Delete conditions are joined with OR so one statement removes all of
						// them. For ids D1 and D2 the clause is d_delete.dataareaid = 'D1' OR
						// d_delete.dataareaid = 'D2'.
						dataareaCollection_delete = dataareaCollection_delete + (dataareaCollection_delete.equals("")?"":" OR ");
						dataareaCollection_delete = dataareaCollection_delete + "d_delete.dataareaid = '"+escapeCypherStringLiteral(dataareaid)+"'";
						
					}
				}

				// Delete relationships in bulk, not individually.
				String statement_dataareas_delete = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
				"OPTIONAL MATCH (so)-[r_delete:HAS_ACCESS]->(d_delete:Dataarea) \r\n" + 
				"WHERE "+dataareaCollection_delete+" \r\n" + 
				"DELETE r_delete \r\n";

				// Deletes run first, then adds, then edits. An item deleted and re-added in the
				// same call therefore ends up assigned. Statements that ran before a
				// GraphException are not undone here.
				try { 
					// This statement is always built but runs only when at least one delete item
					// was seen. With no deletes its WHERE clause would be empty and the statement
					// would not be valid Cypher.
					if (delete) {
						Governance.dacconnection.dacsystemdb().db().execute(statement_dataareas_delete, queryParameters.getQueryParameters(), metadata);
					}
					
					if (add) {
						for (String addStatement : addDataareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(addStatement, queryParameters.getQueryParameters(), metadata);
						}
					} 
				
					if (edit) {
						for (String editStatement : editDataareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(editStatement, queryParameters.getQueryParameters(), metadata);
						}
					}

				} catch (GraphException e) {
					e.printStackTrace();
					// Failure is reported only through the return value; the exception is not
					// logged through log.
					return false;
				}
			}
		}

		return true;
	}

	// Method to save the functional areas for a permission based on a details view
	public static boolean savePermissionFunctionalareas(GadgetLogger log, String functionalareasString, String uniqueid, String systemid, 
		String actioninitiatoruniqueid,
		String actioninitiatorname,
		String actioninitiatoruniqueidpropertyname,
		String actioninitiatorobjecttype) {

		QueryParameters queryParameters = new QueryParameters();

		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});

		List<String> addFunctionalareaStatements = new ArrayList<String>();
		List<String> editFunctionalareaStatements = new ArrayList<String>();
		
		String functionalareaCollection_delete = "";
		
		boolean delete = false;
		boolean edit = false;
		boolean add = false;

		if (functionalareasString!=null) {
			if (!functionalareasString.isEmpty()) {
				String[] functionalareas = functionalareasString.split(";");

				for (String functionalareaitem : functionalareas) {
					// Each item has the same four-field layout as in savePermissionDataareas: id,
					// scoperead, scopewrite, operation. Missing fields throw
					// ArrayIndexOutOfBoundsException.
					String[] functionalarea = functionalareaitem.split(",");
					String functionalareaid = functionalarea[0];
					String scoperead = functionalarea[1];
				
					String scopewrite = functionalarea[2];					
					String operation = functionalarea[3];

					if (operation!=null && operation.equalsIgnoreCase("add")) {
						add = true;
						
						String statement_functionalarea_add = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"MATCH (d_add:Functionalarea {functionalareaid: '"+escapeCypherStringLiteral(functionalareaid)+"'}) \r\n" + 
						"MERGE (d_add)<-[r_add:ASSIGNED_TO]-(so) \r\n" + 
						"SET r_add.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_add.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"' \r\n" +
						"REMOVE so.functionalarea_assignment \r\n";

						addFunctionalareaStatements.add(statement_functionalarea_add);

					} else if (operation!=null && operation.equalsIgnoreCase("edit")) {
						edit = true;
						
						String statement_functionalarea_edit = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"OPTIONAL MATCH (so)-[r_edit:ASSIGNED_TO]->(d_edit:Functionalarea {functionalareaid: '"+escapeCypherStringLiteral(functionalareaid)+"'}) \r\n" + 							
						"SET r_edit.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_edit.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"'";

						editFunctionalareaStatements.add(statement_functionalarea_edit);

					} else if (operation!=null && operation.equalsIgnoreCase("delete")) {
						delete = true;	
						
						functionalareaCollection_delete = functionalareaCollection_delete + (functionalareaCollection_delete.equals("")?"":" OR ");
						functionalareaCollection_delete = functionalareaCollection_delete + "d_delete.functionalareaid = '"+escapeCypherStringLiteral(functionalareaid)+"'";
						
					}
				}

				// Delete relationships in bulk, not individually.
				String statement_functionalareas_delete = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
				"OPTIONAL MATCH (so)-[r_delete:ASSIGNED_TO]->(d_delete:Functionalarea) \r\n" + 
				"WHERE "+functionalareaCollection_delete+" \r\n" + 
				"DELETE r_delete \r\n";

				try { 
					// Deletes run only when at least one delete item exists, since an empty OR
					// list would leave a bare WHERE. The order is delete, add, edit.
					if (delete) {
						Governance.dacconnection.dacsystemdb().db().execute(statement_functionalareas_delete, queryParameters.getQueryParameters(), metadata);
					}
					
					if (add) {
						for (String addStatement : addFunctionalareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(addStatement, queryParameters.getQueryParameters(), metadata);
						}
					} 
				
					if (edit) {
						for (String editStatement : editFunctionalareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(editStatement, queryParameters.getQueryParameters(), metadata);
						}
					}

				} catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}

	/* ***************************************************** */
	/* END Functional area operation calls */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Data areas for selected permissions */
	/* ***************************************************** */

	public static XML getDataareasForSelectedPermissions(GadgetLogger log, String[] permissionids, String name) {
		
		log.debug("getDataareasForSelectedPermissions...[Datahelper]...running");
		
		// This builds a Cypher list literal of escaped ids; ids a and b give ['a','b']. An empty
		// array gives [], which matches no permission, and a null array throws
		// NullPointerException.
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			

			if (first) {
				
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}
			
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n";

			if (name!=null && !name.equals("")) {		
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+"" + "\r\n";
			}			
			// matchcount is the number of selected permissions whose application contains the data
			// area. It equals the number of selected ids when all of them share it.
			statementfilter += "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, count(DISTINCT so) as matchcount ORDER BY d.name";
			log.debug("getDataareasForSelectedPermissions...[statement]: " + statementfilter);
			
			// The whole result list is returned here, not just its first child as the count
			// methods do.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissions...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of data areas that are assigned to the selected permissions
	public static XML getDataareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";
		
		try {

			QueryParameters queryParameters = new QueryParameters();
			
			// DISTINCT counts each data area once even when several selected permissions lead to
			// it.
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
			"RETURN count(DISTINCT d) as dataareacount";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of data areas that are assigned to the selected permissions.
	// The search is filtered.
	public static XML getDataareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids, String name) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";

		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" ;
			
			if (name!=null && !name.equals("")) {	
				// The optional name filter must come before RETURN so that the filtered count
				// matches the filtered list.
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";						 	
			}
			
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}

	/* ***************************************************** */
	/* END Data areas for selected permissions */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Functional areas for selected permissions */
	/* ***************************************************** */

	public static XML getFunctionalareasForSelectedPermissions(GadgetLogger log, String[] permissionids, String name) {
		
		log.debug("getFunctionalareasForSelectedPermissions...[Datahelper]...running");
		
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			

			if (first) {
				
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}
			
		}
		permissionsarray = permissionsarray + "]";
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" ;

			if (name!=null && !name.equals("")) {		
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";
			}
	
			// matchcount is computed before the OPTIONAL MATCH. Otherwise it would be multiplied
			// by the number of applications the area belongs to.
			statementfilter += "WITH DISTINCT d, count(DISTINCT so) as matchcount \r\n" + 
			"OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
			"WITH d, matchcount, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
			"RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, matchcount ORDER BY d.name";
			log.debug("getFunctionalareasForSelectedPermissions...[statement]: " + statementfilter);
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas", "functionalarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissions...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of functional areas that are assigned to the selected permissions
	public static XML getFunctionalareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids) {
		
		// This builds the same escaped list literal as the other methods; an empty id array yields
		// [] and a count of zero.
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}				
		}
		permissionsarray = permissionsarray + "]";
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"RETURN count(DISTINCT d) as functionalareacount";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}


	// Get the number of functional areas that are assigned to the selected permissions.
	// The search is filtered.
	public static XML getFunctionalareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids, String name) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";

		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" ;
			
			if (name!=null && !name.equals("")) {	
				// This uses the same name filter as getFunctionalareasForSelectedPermissions, so
				// the filtered count matches that list.
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";						 	
			}
			
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}
	/* ***************************************************** */
	/* END Functional areas for selected permissions */
	/* ***************************************************** */

	// Escapes a value for use inside a single-quoted Cypher string literal; null stays null
	private static String escapeCypherStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
		// front of a quote would itself be doubled and the quote would close the literal again.
		// For example, O'Neil becomes O\'Neil, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Lists the SecurityObjects in permissionids whose owning Application has the given Dataarea
	 * as PART_OF. Each row carries one existing HAS_ACCESS scope to that area, or empty scopes
	 * when there is none. Returns null on a GraphException.
	 */
	public static XML getEligiblePermissionsForDataarea(GadgetLogger log, String dataareaid, String[] permissionids,
			String name, String applicationname) {

		log.debug("getEligiblePermissionsForDataarea...[Datahelper]...running");

		// prepare permissionsarray (for statement), quotes and backslashes escaped for the Cypher literal
		String permissionsarray = "[";
		Boolean first = true;
		for (String id : permissionids) {
			// The ids are inlined into the statement text rather than bound as parameters, so each
			// one gets its backslashes doubled first and then its single quotes escaped. Doing it
			// in the other order would double the backslash added before each quote. Example: a'b
			// becomes 'a\'b'. A null id becomes the text 'null' through String.valueOf.
			String escapedid = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if (first) {
				permissionsarray = permissionsarray + "'" + escapedid + "'";
				first = false;
			} else
				permissionsarray = permissionsarray + "," + "'" + escapedid + "'";
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			// An empty permissionids array gives "[]", so IN matches nothing and the query returns
			// no permissions rather than failing.
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray
					+ "\r\n"
					+ "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"
					+ "MATCH (d:Dataarea {dataareaid:"
					+ queryParameters.addParameter("dataareaid", dataareaid, "d")
					+ "})-[:PART_OF]->(app) \r\n";
			if (name != null && !name.equals("")) {
				statementfilter = statementfilter + "WHERE tolower(so.name) contains "
						+ queryParameters.addParameter("name", name, "so") + "\r\n";
			}
			if (applicationname != null && !applicationname.equals("")) {
				// The applicationname filter opens with WHERE when no name filter was added and
				// continues with AND otherwise; this keeps both filters inside the single WHERE
				// clause that follows the Dataarea MATCH.
				statementfilter = statementfilter + ((name != null && !name.equals("")) ? "AND " : "WHERE ")
						+ "tolower(app.name) contains "
						+ queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			// WITH DISTINCT drops duplicate rows that the Dataarea MATCH yields when several
			// matches link the same pair.
			statementfilter = statementfilter + "WITH DISTINCT so, app, d \r\n"
					+ "OPTIONAL MATCH (so)-[existingaccess:HAS_ACCESS]->(d) \r\n"
					+ "WITH so, app, existingaccess ORDER BY existingaccess.scoperead \r\n"
					+ "WITH so, app, collect(existingaccess)[0] as existingaccess \r\n"
					+ "RETURN so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, "
					+ "app.name as applicationname, app.systemid as systemid, existingaccess.scoperead as scoperead, "
					+ "existingaccess.scopewrite as scopewrite ORDER BY so.name";
			log.debug("getEligiblePermissionsForDataarea...[statement]: " + statementfilter);
			
			XML permissions = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

			return permissions;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligiblePermissionsForDataarea...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Same as getEligiblePermissionsForDataarea, but for a Functionalarea matched by
	 * functionalareaid.
	 */
	public static XML getEligiblePermissionsForFunctionalarea(GadgetLogger log, String functionalareaid,
			String[] permissionids, String name, String applicationname) {

		log.debug("getEligiblePermissionsForFunctionalarea...[Datahelper]...running");

		// prepare permissionsarray (for statement), quotes and backslashes escaped for the Cypher literal
		String permissionsarray = "[";
		Boolean first = true;
		for (String id : permissionids) {
			// Escaping happens in the same order as the Dataarea variant; see there.
			String escapedid = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if (first) {
				permissionsarray = permissionsarray + "'" + escapedid + "'";
				first = false;
			} else
				permissionsarray = permissionsarray + "," + "'" + escapedid + "'";
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray
					+ "\r\n"
					+ "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"
					+ "MATCH (d:Functionalarea {functionalareaid:"
					+ queryParameters.addParameter("functionalareaid", functionalareaid, "d")
					+ "})-[:PART_OF]->(app) \r\n";
			if (name != null && !name.equals("")) {
				statementfilter = statementfilter + "WHERE tolower(so.name) contains "
						+ queryParameters.addParameter("name", name, "so") + "\r\n";
			}
			if (applicationname != null && !applicationname.equals("")) {
				// The WHERE or AND prefix follows the same rule as the Dataarea variant.
				statementfilter = statementfilter + ((name != null && !name.equals("")) ? "AND " : "WHERE ")
						+ "tolower(app.name) contains "
						+ queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			// Here the existing link is ASSIGNED_TO, where the Dataarea variant uses HAS_ACCESS;
			// the result columns are the same, so callers can treat both kinds of area alike.
			statementfilter = statementfilter + "WITH DISTINCT so, app, d \r\n"
					+ "OPTIONAL MATCH (so)-[existingaccess:ASSIGNED_TO]->(d) \r\n"
					+ "WITH so, app, existingaccess ORDER BY existingaccess.scoperead \r\n"
					+ "WITH so, app, collect(existingaccess)[0] as existingaccess \r\n"
					+ "RETURN so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, "
					+ "app.name as applicationname, app.systemid as systemid, existingaccess.scoperead as scoperead, "
					+ "existingaccess.scopewrite as scopewrite ORDER BY so.name";
			log.debug("getEligiblePermissionsForFunctionalarea...[statement]: " + statementfilter);

			XML permissions = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

			return permissions;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligiblePermissionsForFunctionalarea...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Lists each Dataarea that has at least one SecurityObject with HAS_ACCESS to it, once per
	 * area because of DISTINCT. Returns null on a GraphException.
	 */
	public static XML getAllDataareasForAllPermissions(GadgetLogger log) {

		log.debug("getAllDataareasForAllPermissions...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, "
					+ "d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, "
					+ "d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getAllDataareasForAllPermissions...[statement]: " + statementfilter);
			
			XML dataareas = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());

			return dataareas;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllDataareasForAllPermissions...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Lists each Functionalarea that has at least one ASSIGNED_TO link, once per area. Returns
	 * null on a GraphException.
	 */
	public static XML getAllFunctionalareasForAllPermissions(GadgetLogger log) {

		log.debug("getAllFunctionalareasForAllPermissions...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject)-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n"
					+ "RETURN DISTINCT d.functionalareaid as functionalareaid, d.name as name, "
					+ "d.description as description ORDER BY name";
			log.debug("getAllFunctionalareasForAllPermissions...[statement]: " + statementfilter);

			XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas",
					"functionalarea", queryParameters.getQueryParameters());

			return functionalareas;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllFunctionalareasForAllPermissions...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Counts the person's requests per running Certification type. unopencr counts requests that
	 * are already certified or declined. Example: 3 of 4 gives unopenpercentage "75". The result
	 * is ordered by that percentage, lowest first.
	 */
	public static XML getCertificationStatusForPerson(GadgetLogger log, String globaluniqueid) {

		log.debug("getCertificationStatusForPerson...[Datahelper]...running");

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "})"
					+ "-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)"
					+ "<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n"
					+ "WITH \r\n"
					+ "count(cr) as totalcr, count(CASE WHEN cr.status IN ['certified', 'declined'] THEN 1 ELSE NULL END) as unopencr, c.type as type\r\n"
					+ "RETURN type, totalcr, unopencr, apoc.number.format(toFloat(unopencr)/toFloat(totalcr)*100,'.##') as unopenpercentage \r\n"
					+ "ORDER BY toFloat(unopenpercentage)";
			log.debug("getCertificationStatusForPerson...[statement]: " + statementfilter);

			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "requests", "request", queryParameters.getQueryParameters());

			return certificationconfigurations;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationStatusForPerson...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Returns one more than the highest numeric certificationid. With no Certifications or an
	 * unparsable maximum it returns "1". Example: a maximum of 41 gives "42". Returns null on a
	 * GraphException.
	 */
	public static String getNextCertificationconfigurationid(GadgetLogger log) {

		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Certification) return MAX(toInteger(c.certificationid)) as id";

		log.debug("getNextCertificationconfigurationid()...running... ");
		String data = null;
		try {
			data = Governance.dacconnection.dacsystemdb().db().getString(statement, "id",
					queryParameters.getQueryParameters());

			// A null or empty result means there are no Certification nodes yet, so counting
			// starts from 0.
			if (data != null) {
				if (data.equals("")) {
					data = "0";
				}
			} else {
				data = "0";
			}
			Integer idata = 0;
			// A value that does not parse leaves idata at 0, so the next id is 1.
			try {
				idata = Integer.parseInt(data);
			} catch (Exception e) {
			}
			idata++;
			log.debug("getNextCertificationconfigurationid()...nextcertificationid: " + idata);
			return String.valueOf(idata);

		} catch (GraphException e) {
			log.error("getNextCertificationconfigurationid()...[ERROR]: ", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * when the certification is of type "twooftwo" the certificationrequest is marked 
	 * as "certified" when the status of the request from both certifiers is "certified".
	 */
	public static boolean markRequest(GadgetLogger log, String certificationrequestid, String objectlabel,
			String status, String comment, String certifierid, String certifiername,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		// Delegates with a null validitydate, so both SET statements store null for it.
		return markRequest(log, certificationrequestid, objectlabel, status, comment, certifierid, certifiername,
				actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null);
	}

	/**
	 * Records this certifier's status, comment, time stamp and validity on their IS_CERTIFIER
	 * link. The CertificationRequest itself changes only when the status is not "certified", when
	 * the type is not "twooftwo", or when the other certifier has already certified. Returns false
	 * on a GraphException.
	 */
	public static boolean markRequest(GadgetLogger log, String certificationrequestid, String objectlabel,
			String status, String comment, String certifierid, String certifiername,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String validitydate) {

		log.debug("markRequest...[Datahelper]...running");
		log.info("markRequest...[certifierid]: " + certifierid);
		log.info("markRequest...[certifiername]: " + certifiername);

		// the target of the request; its name and id are stored on the CertificationRequest below
		XML target = getTargetInfoFromCertificationRequest(log, certificationrequestid);
		String targetname = target.getFirstChild().getValue("name");
		String targetuniqueid = target.getFirstChild().getValue("globaluniqueid");

		log.info("markRequest...[target]: " + target);
		log.info("markRequest...[targetname]: " + targetname);
		log.info("markRequest...[targetuniqueid]: " + targetuniqueid);

		// time stamp
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		log.info("markRequest...[timeStamp]: " + timeStamp);

	    QueryParameters queryParametersRequests = new QueryParameters();
	    
	    // A separate query runs per request (same shape as markRequest), so earlier requests stay
	    // marked when a later one fails and false is returned.
	    String statement = 
	            // Alias mapping:
	            // - "mine" refers to the current certifier
	            // - "other" refers to the second certifier (if present)
	            
	            "MATCH (certifier:Person {globaluniqueid: " + queryParametersRequests.addParameter("certifierid", certifierid, "certifier")
	            + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest {certificationrequestid: "
	            + queryParametersRequests.addParameter("certificationrequestid", certificationrequestid, "cr") 
	            + "})<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)" +"\r\n"

	            // Optional: get the other certifier and their relationship info
	            + "OPTIONAL MATCH (cr)<-[r_other:IS_CERTIFIER]-(secondcertifier:Person)" +"\r\n"
	            + "WHERE certifier <> secondcertifier" +"\r\n"

	            // Collect the certifier type and the other certifier's status
	            // `r_mine` = the relationship of the current certifier
	            // `r_other` = the relationship of the second certifier (if it exists)
	            + "WITH cr, r_mine, r_other," +"\r\n"
	            + "     c.certifiertype AS certifiertype," +"\r\n"
	            + "     coalesce(r_other.status, '') AS otherStatus" +"\r\n"

	            // Always record this certifier's action on the relationship
	            + "SET r_mine.status = " 
                + queryParametersRequests.addParameter("status_mine", status, "cr") + ", \r\n"
				+ "r_mine.comment = " 
			    + queryParametersRequests.addParameter("comment_mine", comment, "cr")
	            + ", \r\n"
	            + "r_mine.marktimestamp = "
			    + queryParametersRequests.addParameter("marktimestamp_mine", timeStamp, "cr")
	            + ", \r\n"
	            + "r_mine.validitydate = "
			    + queryParametersRequests.addParameter("validitydate_mine", validitydate, "cr") +"\r\n"
	            + "WITH cr, certifiertype, otherStatus, r_mine.status AS myStatus" +"\r\n"

	            // Now apply the certification request change logic
	            + "WHERE myStatus <> 'certified' OR certifiertype <> 'twooftwo' OR otherStatus = 'certified'" +"\r\n"
	            
	            // Update CertificationRequest attributes (if logic allows)
	            + " SET "
	            + "  cr.taskaction = " 
	            + queryParametersRequests.addParameter("taskaction", status, "cr")
	            + ", \r\n"
	            + "  cr.status = " 
			    + queryParametersRequests.addParameter("status", status, "cr")
	            + ", \r\n"
	            + "  cr.comment = " 
			    + queryParametersRequests.addParameter("comment", comment, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatorobjecttype = "
			    + queryParametersRequests.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatoruniqueidpropertyname = "
			    + queryParametersRequests.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatoruniqueid = "
			    + queryParametersRequests.addParameter("certifierid", certifierid, "cr")
	            + ", \r\n"
	            + "  cr.actioninitiatorname = " 
			    + queryParametersRequests.addParameter("certifiername", certifiername, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetobjecttype = "
			    + queryParametersRequests.addParameter("objectlabel", objectlabel, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetuniqueidpropertyname = 'globaluniqueid', \r\n"
	            + "  cr.actiontargetuniqueid = "
			    + queryParametersRequests.addParameter("targetuniqueid", targetuniqueid, "cr")
	            + ", \r\n"
	            + "  cr.actiontargetname = "
			    + queryParametersRequests.addParameter("targetname", targetname, "cr")
	            + ", \r\n"
	            + "  cr.marktimestamp = " 
			    + queryParametersRequests.addParameter("timeStamp", timeStamp, "cr")
	            + ", \r\n"
	            + "  cr.validitydate = "
			    + queryParametersRequests.addParameter("validitydate",validitydate, "cr") + " \r\n"
	            // Reset all IS_CERTIFIER statuses for this request
	            + " WITH cr \r\n"
	            + "MATCH (cr)<-[rel:IS_CERTIFIER]-(:Person) \r\n"
	            + "SET rel.status = null";

		try {
			// If the certifier has no IS_CERTIFIER link to this request, the first MATCH finds
			// nothing, nothing is written, and true is still returned.
			Governance.dacconnection.dacsystemdb().db().execute(statement,
					queryParametersRequests.getQueryParameters());

			return true;

		} catch (GraphException e) {
			log.error("markRequest...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Delegates with a null validitydate.
	 */
	public static boolean markMultiRequest(GadgetLogger log, String[] certificationrequestids, String status,
			String comment, String certifierid, String certifiername, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String objectlabel, String targetlabel) {
		return markMultiRequest(log, certificationrequestids, status, comment, certifierid, certifiername,
				actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null, objectlabel, targetlabel);
	}

	/**
	 * Marks each request like markRequest, but also stores two targets taken from object[1] and
	 * object[2]. Returns true for an empty array.
	 */
	public static boolean markMultiRequest(GadgetLogger log, String[] certificationrequestids, String status,
			String comment, String certifierid, String certifiername, String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype, String validitydate, String objectlabel, String targetlabel) {

		log.debug("markMultiRequest...[Datahelper]...running");
		log.info("markMultiRequest...[certifierid]: " + certifierid);
		log.info("markMultiRequest...[certifiername]: " + certifiername);

		QueryParameters queryParameters; 

		// every CertificationRequest is marked on its own; stops at the first failing one
		for (String certificationrequestid : certificationrequestids) {

			// the two target objects of the request; stored on the CertificationRequest below
			XML target = getTargetInfoFromCertificationRequest(log, certificationrequestid);

			// Each request's target XML must contain both objects. A missing node makes findNode's
			// result unusable here rather than returning false.
			String actiontargetobjecttype = target.findNode("//objects/object[1]/label").getText();
			String actiontargetuniqueid = target.findNode("//objects/object[1]/globaluniqueid").getText();
			String actiontargetname = target.findNode("//objects/object[1]/name").getText();
			String actiontargetobjecttype2 = target.findNode("//objects/object[2]/label").getText();
			String actiontargetuniqueid2 = target.findNode("//objects/object[2]/globaluniqueid").getText();
			String actiontargetname2 = target.findNode("//objects/object[2]/name").getText();

			// time stamp
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			log.info("markMultiRequest...[timeStamp]: " + timeStamp);

			queryParameters = new QueryParameters();
			String statement = 
		            // Alias mapping:
		            // - "mine" refers to the current certifier
		            // - "other" refers to the second certifier (if present)
		            
		            "MATCH (certifier:Person {globaluniqueid: " + queryParameters.addParameter("certifierid", certifierid, "certifier")
		            + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest {certificationrequestid: "
		            + queryParameters.addParameter("certificationrequestid", certificationrequestid, "cr") 
		            + "})<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)" +"\r\n"

		            // Optional: get the other certifier and their relationship info
		            + "OPTIONAL MATCH (cr)<-[r_other:IS_CERTIFIER]-(secondcertifier:Person)" +"\r\n"
		            + "WHERE certifier <> secondcertifier" +"\r\n"

		            // Collect the certifier type and the other certifier's status
		            // `r_mine` = the relationship of the current certifier
		            // `r_other` = the relationship of the second certifier (if it exists)
		            + "WITH cr, r_mine, r_other," +"\r\n"
		            + "     c.certifiertype AS certifiertype," +"\r\n"
		            + "     coalesce(r_other.status, '') AS otherStatus" +"\r\n"

		            // Always record this certifier's action on the relationship
		            + "SET r_mine.status = " 
	                + queryParameters.addParameter("status_mine", status, "cr") + ", \r\n"
					+ "r_mine.comment = " 
				    + queryParameters.addParameter("comment_mine", comment, "cr")
		            + ", \r\n"
		            + "r_mine.marktimestamp = "
				    + queryParameters.addParameter("marktimestamp_mine", timeStamp, "cr")
		            + ", \r\n"
		            + "r_mine.validitydate = "
				    + queryParameters.addParameter("validitydate_mine", validitydate, "cr") +"\r\n"
		            + "WITH cr, certifiertype, otherStatus, r_mine.status AS myStatus" +"\r\n"

		            // Now apply the certification request change logic
		            + "WHERE myStatus <> 'certified' OR certifiertype <> 'twooftwo' OR otherStatus = 'certified'" +"\r\n"
		            
		            // Update CertificationRequest attributes (if logic allows)
		            + " SET "
		            + "  cr.taskaction = " 
		            + queryParameters.addParameter("taskaction", status, "cr")
		            + ", \r\n"
		            + "  cr.status = " 
				    + queryParameters.addParameter("status", status, "cr")
		            + ", \r\n"
		            + "  cr.comment = " 
				    + queryParameters.addParameter("comment", comment, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatorobjecttype = "
				    + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatoruniqueidpropertyname = "
				    + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatoruniqueid = "
				    + queryParameters.addParameter("certifierid", certifierid, "cr")
		            + ", \r\n"
		            + "  cr.actioninitiatorname = " 
				    + queryParameters.addParameter("certifiername", certifiername, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetobjecttype = "
				    + queryParameters.addParameter("actiontargetobjecttype", actiontargetobjecttype, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetname = "
				    + queryParameters.addParameter("actiontargetname", actiontargetname, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetuniqueidpropertyname = 'globaluniqueid', \r\n"
		            + "  cr.actiontargetuniqueid = "
				    + queryParameters.addParameter("actiontargetuniqueid", actiontargetuniqueid, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetobjecttype2 = "
				    + queryParameters.addParameter("actiontargetobjecttype2", actiontargetobjecttype2, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetname2 = "
				    + queryParameters.addParameter("actiontargetname2", actiontargetname2, "cr")
		            + ", \r\n"
		            + "  cr.actiontargetuniqueidpropertyname2 = 'globaluniqueid', \r\n"
		            + "  cr.actiontargetuniqueid2 = "
				    + queryParameters.addParameter("actiontargetuniqueid2", actiontargetuniqueid2, "cr")
		            + ", \r\n"
		            + "  cr.marktimestamp = " 
				    + queryParameters.addParameter("timeStamp", timeStamp, "cr")
		            + ", \r\n"
		            + "  cr.validitydate = "
				    + queryParameters.addParameter("validitydate", validitydate, "cr") + " \r\n"
		            // Reset all IS_CERTIFIER statuses for this request
		            + " WITH cr \r\n"
		            + "MATCH (cr)<-[rel:IS_CERTIFIER]-(:Person) \r\n"
		            + "SET rel.status = null";

			try {
				Governance.dacconnection.dacsystemdb().db().execute(statement,
						queryParameters.getQueryParameters());

			} catch (GraphException e) {
				log.error("markRequest...[ERROR]: " + e);
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the stored attributes of the Person with the given globaluniqueid, wrapped as
	 * persons/person. The result is empty when no such Person exists, and null on a
	 * GraphException.
	 */
	public static XML getPersonDetails(GadgetLogger log, String globaluniqueid) {

		log.debug("getPersonDetails...[Datahelper]...running");

		try {

			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "match(p:Person {globaluniqueid: "
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "}) \r\n"
					+ "return \r\n" + "p.uniqueid as uniqueid, \r\n" + "p.globaluniqueid as globaluniqueid, \r\n"
					+ "p.companyid as companyid, \r\n" + "p.givenname as givenname, \r\n"
					+ "p.locale as locale, \r\n" + "p.locationid as locationid, \r\n" + "p.mail as mail, \r\n"
					+ "p.objectid as objectid, \r\n" + "p.orgunit1id as orgunit1id, \r\n"
					+ "p.orgunit2id as orgunit2id, \r\n" + "p.orgunit3id as orgunit3id, \r\n"
					+ "p.status as status, \r\n" + "p.statusreason as statusreason, \r\n"
					+ "p.statusadditional as statusadditional, \r\n" + "p.surname as surname, \r\n"
					+ "p.type as type, \r\n" + "p.username as username \r\n";
			log.debug("getPersonDetails...[statement]: " + statementfilter);

			XML person = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons",
					"person", queryParameters.getQueryParameters());

			return person;

		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getPersonDetails...[ERROR]: " + e);
		}
		return null;
	}


	/**
	 * Returns the node or nodes that own the given certification request, together with their
	 * display name, status, type and first label. Returns null when the query fails.
	 */
	public static XML getTargetInfoFromCertificationRequest (GadgetLogger log, String certificationrequestid) {		
		log.debug("getTargetInfoFromCertificationRequest...[Datahelper]...running");

		String statementfilter = "";
		XML object = null;
		try {
			// values are passed as query parameters, not written into the statement
			QueryParameters queryParameters = new QueryParameters();
			// Persons usually have no name, so a person's display name is built as "surname,
			// givenname". The owning application's name is appended in brackets when one exists.
			statementfilter = "MATCH (n)-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest {certificationrequestid:" + queryParameters.addParameter("certificationrequestid", certificationrequestid, "n") + "})\r\n"
					+ "OPTIONAL MATCH (n)<-[:OWNS_ROLE|:OWNS_ACCOUNT|:OWNS_SECURITYOBJECT]-(app:Application)\r\n"
					+ "WITH n, app, CASE\r\n"
					+ "  WHEN n.name IS NULL OR n.name = ''\r\n"
					+ "    THEN n.surname + ', ' + n.givenname\r\n"
					+ "  ELSE n.name\r\n"
					+ "END AS baseName\r\n"
					+ "RETURN\r\n"
					+ "n.uniqueid AS uniqueid,\r\n"
					+ "n.globaluniqueid AS globaluniqueid,\r\n"
					+ "CASE\r\n"
					+ "  WHEN app IS NOT NULL\r\n"
					+ "    THEN baseName + ' (' + app.name + ')'\r\n"
					+ "  ELSE baseName\r\n"
					+ "END AS name,\r\n"
					+ "n.status AS status,\r\n"
					+ "n.type AS type,\r\n"
					+ "labels(n)[0] as label\r\n"
					+ "ORDER BY \r\n"
					+ "CASE\r\n"
					+ "  WHEN n:Person THEN 1\r\n"
					+ "  WHEN n:Account THEN 2\r\n"
					+ "  WHEN n:Role THEN 3\r\n"
					+ "  WHEN n:SecurityObject THEN 4\r\n"
					+ "  ELSE 99\r\n"
					+ "END";
			
			log.debug("getTargetInfoFromCertificationRequest...[statement]: " + statementfilter);
			object = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "objects", "object", queryParameters.getQueryParameters());
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("getTargetInfoFromCertificationRequest...[ERROR]: " + e);
		}

		return object;
	}

	/**
	 * Keeps the full result by passing "true" for showall.
	 */
	public static XML filterCertifierTasks (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type, String sortfield, String sortdirection, int pagesize, int page) {
		return filterCertifierTasks(log, certifierglobaluniqueid, name, duedate, certificationid, type, sortfield, sortdirection, pagesize, page, "true");
	}

	/**
	 * Lists a certifier's open tasks for running certifications whose period has not ended, with
	 * one row per presented object. Each row carries the object's most urgent request and the
	 * number of its requests.
	 */
	public static XML filterCertifierTasks (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type, String sortfield, String sortdirection, int pagesize, int page,
			String showall) {
		log.debug("filterCertifierTasks...[Datahelper]...running");
		
		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();

		// sort field and direction are written into the statement, so only plain names and sort keywords pass
		if (sortdirection == null || !(sortdirection.equalsIgnoreCase("ASC") || sortdirection.equalsIgnoreCase("DESC")
				|| sortdirection.equalsIgnoreCase("ASCENDING") || sortdirection.equalsIgnoreCase("DESCENDING"))) {
			sortdirection = "";
		}

		String sortstring = "";
		if (sortfield != null && sortfield.equals("name")) {
			// Sorting by name is case-insensitive.
			sortstring = "toLower(" + sortfield + ") " + sortdirection;
		} else if (sortfield != null && sortfield.equals("type")) {  // objectlabel holds the basic node type, so type is sorted by it
			sortstring = "objectlabel " + sortdirection;
		} else if (sortfield != null && !sortfield.isEmpty() && !sortfield.equals("standard") && sortfield.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			sortstring = sortfield + " " + sortdirection;
		} else {
			// Both "standard" and an empty field fall back to showing the most urgent tasks first.
			sortstring = "criticality DESC, nextduedateduration ASC"; // two sort fields
		}

		String whereStatement = "";
		// Unknown type values add no filter, so all object types are returned.
		if (type != null && !type.isEmpty()) {
			if (type.equals("person")) {
				whereStatement += " AND objectlabel = 'Person'";
			} else if (type.equals("role")) {
				whereStatement += " AND objectlabel = 'Role'";
			} else if (type.equals("account")) {
				whereStatement += " AND objectlabel = 'Account'";
			} else if (type.equals("securityobject")) {
				whereStatement += " AND objectlabel = 'SecurityObject'";
			}
		}
		// The same name value is added twice, once for each CONTAINS test.
		if (name != null && !name.isEmpty()) {
			whereStatement += " AND (tolower(object.name) CONTAINS "
								+ queryParameters.addParameter("name", name,"object")
								+ " OR tolower(object.givenname + ' ' + object.surname) CONTAINS "
								+ queryParameters.addParameter("name", name,"object") + ")";
		}
		if (certificationid != null && !certificationid.isEmpty()) {
			whereStatement += " AND c.certificationid = "
								+ queryParameters.addParameter("certificationid", certificationid,"c");
		}

		if (duedate != null && !duedate.isEmpty()) {
			if (duedate.equals("overdue")) {
				// Overdue means the due date is already in the past, so the number of days left is
				// negative.
				whereStatement += " AND (nextduedateduration < 0) \r\n";

			} else if (duedate.equals("critical")) {
				// "critical" and "upcoming" compare against each certification's own thresholds,
				// not against fixed day counts.
				whereStatement += " AND (nextduedateduration >= 0 AND nextduedateduration <= critical) \r\n";

			} else if (duedate.equals("upcoming")) {
				whereStatement += " AND (nextduedateduration > critical AND nextduedateduration <= warning) \r\n";
			}
		}

		XML filteredtasks = null;
		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			// Criticality is 2 when the days left are at or below the certification's critical
			// threshold, 1 when at or below the warning threshold, and 0 otherwise. For example,
			// with critical 7 and warning 30, a due date 5 days away gives 2, 20 days gives 1, and
			// 45 days gives 0. Overdue requests have negative days, so they always get 2.
			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine, \r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedate, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open','reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined']) \r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH cr, c, acc, so, p, r, groupingRoot,\r\n"
					+ "     nextduedate, nextduedateduration, criticality, warning, critical\r\n"
					+ "WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n"
					+ "     head(labels(object)) AS objectlabel\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ whereStatement + "\r\n"
					+ "ORDER BY object, criticality DESC, nextduedateduration ASC\r\n"
					+ "WITH object, objectlabel,\r\n"
					+ "     collect( DISTINCT {\r\n"
					+ "         nextduedate: nextduedate,\r\n"
					+ "         nextduedateduration: nextduedateduration,\r\n"
					+ "         criticality: criticality,\r\n"
					+ "         cr: cr,\r\n"
					+ "         cname: c.name\r\n"
					+ "     }) AS sortedRequests\r\n"
					+ "WITH object, objectlabel,\r\n"
					+ "     head(sortedRequests) AS nextRequest,\r\n"
					+ "     size(sortedRequests) AS totalcrcount,\r\n"
					+ "     [r IN sortedRequests | r.cname] AS certnames\r\n"
					+ "WITH object, objectlabel, totalcrcount, nextRequest,\r\n"
					+ "     apoc.coll.toSet(certnames) AS certificationname,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n"
					+ "         ELSE 'multiple'\r\n"
					+ "     END AS status\r\n"
					+ "RETURN DISTINCT\r\n"
					+ "     object.globaluniqueid AS objectid,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN object.name IS NULL OR object.name = '' THEN object.surname + ', ' + object.givenname\r\n"
					+ "         ELSE object.name\r\n"
					+ "     END AS name,\r\n"
					+ "     status,\r\n"
					+ "     objectlabel,\r\n"
					+ "     nextRequest.nextduedate AS nextduedate,\r\n"
					+ "     nextRequest.nextduedateduration AS nextduedateduration,\r\n"
					+ "     nextRequest.criticality AS criticality,\r\n"
					+ "     totalcrcount,\r\n"
					+ "     certificationname\r\n"
					+ "ORDER BY " + sortstring;

			// Only the literal "true" in any letter case lifts the cap. Null or any other value
			// limits the result to ten rows.
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}
			
			log.debug("filterCertifierTasks...[statement]: " + statementfilter);

			// Page 0 means no paging, and the statement runs once with its parameter map.
			if (page == 0) {
				filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtasks", "certificationtask", queryParameters.getQueryParameters());
			} else {
				// Paging.getXML takes no parameter map, so the placeholders are replaced in the
				// statement text before it is handed over.
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					filteredtasks = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "certificationtasks", "certificationtask", pagesize, page);
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}

	/**
	 * Counts the distinct objects a certifier has tasks on, using the same matching rules as
	 * filterCertifierTasks but without filters. Returns the first child of the result, or null
	 * when the query fails.
	 */
	public static XML filterCertifierTasksCount (GadgetLogger log, String certifierglobaluniqueid) {
		log.debug("filterCertifierTasksCount...[Datahelper]...running");

		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();
		String sortstring = "";
		XML filteredtasks = null;
		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open', 'reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined'])\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH c,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ "RETURN count(DISTINCT object) AS taskcount";
			
			log.debug("filterCertifierTasksCount...[statement]: " + statementfilter);
			// getFirstChild takes the single count row out of the wrapping result element.
			filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtaskcounts", "certificationtaskcount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}

	/**
	 * Counts tasks with the same filters as the listing, so paging totals can match the filtered
	 * list.
	 */
	public static XML filterCertifierTasksCount (GadgetLogger log, String certifierglobaluniqueid, String name, String duedate, String certificationid, String type) {
		log.debug("filterCertifierTasks...[Datahelper]...running");

		// values are passed as query parameters, not written into the statement
		QueryParameters queryParameters = new QueryParameters();
		XML filteredtasks = null;

		String whereStatement = "";
		if (type != null && !type.isEmpty()) {
			if (type.equals("person")) {
				whereStatement += " AND objectlabel = 'Person'";
			} else if (type.equals("role")) {
				whereStatement += " AND objectlabel = 'Role'";
			} else if (type.equals("account")) {
				whereStatement += " AND objectlabel = 'Account'";
			} else if (type.equals("securityobject")) {
				whereStatement += " AND objectlabel = 'SecurityObject'";
			}
		}
		if (name != null && !name.isEmpty()) {
			whereStatement += " AND (tolower(object.name) CONTAINS "
								+ queryParameters.addParameter("name", name,"object")
								+ " OR tolower(object.givenname + ' ' + object.surname) CONTAINS "
								+ queryParameters.addParameter("name", name,"object") + ")";
		}
		if (certificationid != null && !certificationid.isEmpty()) {
			whereStatement += " AND c.certificationid = "
								+ queryParameters.addParameter("certificationid", certificationid,"c");
		}

		if (duedate != null && !duedate.isEmpty()) {
			if (duedate.equals("overdue")) {
				whereStatement += " AND (nextduedateduration < 0) \r\n";

			} else if (duedate.equals("critical")) {
				whereStatement += " AND (nextduedateduration >= 0 AND nextduedateduration <= critical) \r\n";

			} else if (duedate.equals("upcoming")) {
				whereStatement += " AND (nextduedateduration > critical AND nextduedateduration <= warning) \r\n";
			}
		}

		try {
			String certParam = queryParameters.addParameter("certifierResp", certifierglobaluniqueid, "resp");

			String statementfilter = "MATCH(certifier:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", certifierglobaluniqueid, "certifier") + "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n"
					+ "WHERE (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "WITH cr, c, r_mine,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
					+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
					+ "         ELSE c.timeperioddate\r\n"
					+ "     END AS nextduedate\r\n"
					+ "WITH cr, c, r_mine, nextduedate,\r\n"
					+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
					+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
					+ "     toInteger(c.thresholdcritical) AS critical\r\n"
					+ "WITH cr, c, r_mine, nextduedateduration, warning, critical,\r\n"
					+ "     CASE \r\n"
					+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
					+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
					+ "         ELSE 0\r\n"
					+ "     END AS criticality\r\n"
					+ "WHERE (cr.status IN ['open', 'reset'] OR criticality > 0)\r\n"
					+ "  AND NOT (coalesce(r_mine.status,'') IN ['certified','declined'])\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
					+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
					+ "CALL {\r\n"
					+ "  WITH cr, c\r\n"
					+ "  OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
					+ "       WHERE c.type = 'ROLEMODEL' AND rp.globaluniqueid = cr.parentuniqueid\r\n"
					+ "         AND NOT EXISTS {\r\n"
					+ "             (:Person{globaluniqueid:" + certParam + "})-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
					+ "             WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
					+ "         }\r\n"
					+ "  WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
					+ "  RETURN collect(root)[0] AS groupingRoot\r\n"
					+ "}\r\n"
					+ "WITH c, nextduedateduration, warning, critical,\r\n"
					+ "     CASE\r\n"
					+ "         WHEN c.type = 'ROLEMODEL' AND groupingRoot IS NOT NULL THEN groupingRoot\r\n"
					+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
					+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
					+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
					+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
					+ "         ELSE null\r\n"
					+ "     END AS object\r\n"
					+ "WITH c, object, nextduedateduration, warning, critical, head(labels(object)) AS objectlabel\r\n"
					+ "WHERE object IS NOT NULL\r\n"
					+ whereStatement + "\r\n"
					+ "RETURN count(DISTINCT object) AS taskcountfilter";

			log.debug("filterCertifierTasksCount...[statement]: " + statementfilter);
			filteredtasks = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certificationtaskcounts", "certificationtaskcount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e) {
			e.printStackTrace();
			log.error("filterCertifierTasks...[ERROR]: " + e);
		}

		return filteredtasks;
	}


	public static XML filterDataareaConfigurations(GadgetLogger log,String name, String description, String responsible, String confidentiality, String integrity, String availability, String applicationid, int pagesize, int page,String sortfield, String sorttype, String sortdirection, String special) 
	{
		log.debug("filterDataareaConfigurations...[Datahelper]...running");
		
		QueryParameters queryParameters=new QueryParameters();
		
		String sortstring = "ORDER BY ";
		// Only "desc" or "descending" (any case, surrounding spaces ignored) give DESC. Null or
		// any other value gives ASC.
		String direction = sortDirection(sortdirection);
		if(sortfield !=null && (sortfield.equals("name") || sortfield.equals("description")))
		{
			sortstring = sortstring + "tolower(d." + sortfield+")"+" "+ direction;
		}
		//Sort by Responsible
		else if (sortfield !=null && sortfield.equals("responsible")) {
			// Sorts by the RETURN aliases of the responsible person, surname first and given name
			// as the tie-breaker, both in the same direction.
			sortstring = sortstring + "responsiblesurname " + direction + ", responsiblegivenname " + direction;
		}
		//Sort by C, I, A
		else if (sortfield !=null && (sortfield.equals("confidentiality") || sortfield.equals("integrity") || sortfield.equals("availability"))) {
			// Ranks the criticality strings as '1' (low), '2' (medium) and '3' (high), so they
			// sort in that order. Any other or missing value ranks '0' and comes first when the
			// direction is ascending.
			sortstring = sortstring + "CASE d.criticality" 
					+ sortfield + " WHEN 'low' THEN '1' WHEN 'medium' THEN '2' WHEN 'high' THEN '3' ELSE '0' "
					+ "END " + direction;
		}
		//Sort by applicationcount
		else if (sortfield !=null && sortfield.equals("applicationcount")) {
			sortstring = sortstring + "numberofapplication " + direction;
		}
		//Sort by permissioncount
		else if (sortfield !=null && sortfield.equals("permissioncount")) {
			sortstring = sortstring + "numberofpermission " + direction;
		}
		
		else
		{
			// Plain identifiers pass through unchanged and must name a column of the RETURN below
			// (for example dataareaname or description). Anything else is replaced by
			// dataareaname. A null sortfield becomes the text "null" through String.valueOf.
			String field = (sortfield == null || sortfield.matches("[A-Za-z_][A-Za-z0-9_]*")) ? String.valueOf(sortfield) : "dataareaname";
			sortstring = sortstring + field + " "+ direction;
		}
		
		String app_attributes = "";
		String area_attributes = "";
		String where_clause = "Where ";
		String statementfilter = "";
		
		// applicationid must not be null. "", "all" and "none" are filter modes, and every other
		// value is taken as an application systemid.
		if(!applicationid.equals("") && !applicationid.equals("all") && !applicationid.equals("none"))
		{
			//Set Application to be present. Applications have relations also to SOs 
			app_attributes = "{systemid: "+queryParameters.addParameter("systemid", applicationid, "a")+"}";
		}
		
		// Only the four listed levels become a property filter. Any other value, such as "all" or
		// "", leaves this criticality unfiltered. The same rule applies to integrity and
		// availability below.
		if(confidentiality.equals("no") || confidentiality.equals("low") || confidentiality.equals("medium") || confidentiality.equals("high"))
		{
			// Values are joined with ", " into one property map. For example, "low" and "high"
			// give criticalityconfidentiality:'low', criticalityintegrity:'high'.
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityconfidentiality:'"+confidentiality+"'" : ", criticalityconfidentiality:'"+confidentiality+"'");
		}
		
		if(integrity.equals("no") || integrity.equals("low") || integrity.equals("medium") || integrity.equals("high"))
		{
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityintegrity:'"+integrity+"'" : ", criticalityintegrity:'"+integrity+"'");
		}
		
		if(availability.equals("no") || availability.equals("low") || availability.equals("medium") || availability.equals("high"))
		{
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityavailability:'"+availability+"'" : ", criticalityavailability:'"+availability+"'");
		}
		
		
		if(name!=null && !name.isEmpty())
		{
			String whereName = "tolower(d.name) CONTAINS " + queryParameters.addParameter("name", name, "d");
			// Adds " AND " only when a condition is already present, so the first condition
			// follows "Where " directly.
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + whereName;
		}
		
		if(description!=null && !description.isEmpty())
		{
			String whereDescription = "tolower(d.description) CONTAINS " + queryParameters.addParameter("description", description, "d");
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + whereDescription;
		}
		
		if(applicationid.equals("none"))
		{
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			// With "none", only dataareas with no relation of any type to an Application are kept.
			where_clause = where_clause + " Not (d)-[]-(:Application)";
		}
		
		
		// "nopermission" keeps only dataareas with no relation to any SecurityObject.
		if(special !=null && special.equals("nopermission"))
		{
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + " Not (d)-[]-(:SecurityObject)";
		}
				
		
		//Set Where part to empty when no filter has been set
		where_clause = where_clause.contentEquals("Where ") ? "" : where_clause + " ";
		
		//Set up attribute part for Dataarea node
		area_attributes = area_attributes.equals("") ? "" : "{"+area_attributes+"}";
		
		//Depending on the values a different statement needs to be used:
		
		//If Filter for "No applications assigned" is set
		if(applicationid.equals("none"))
		{
			// This statement never binds numberofapplication, so the RETURN below emits a literal
			// 0 for it in the "none" case.
			statementfilter = "Match (d:Dataarea " + area_attributes +") "+ where_clause;
		}
		
		//If filter for applications is set (an application has been chosen)
		else if(!applicationid.equals("all") && !applicationid.isBlank())
		{
			// A required match keeps only dataareas linked to the chosen application. The WITH
			// then reduces the result to one row per dataarea before the later matches, so the
			// count is not multiplied by persons or security objects.
			statementfilter = "Match (d:Dataarea "+area_attributes +")-[]-(a:Application "+app_attributes+")"+where_clause;
			statementfilter += " WITH d, count(a) AS numberofapplication \r\n";

		}
		//Most cases will be covered by this
		else {
			// OPTIONAL MATCH keeps dataareas without applications, which get count 0.
			statementfilter = "Match (d:Dataarea "+ area_attributes +") "+where_clause+" \r\nOPTIONAL MATCH (d)-[]-(a:Application)" ;
			statementfilter += " WITH d, count(a) AS numberofapplication \r\n";
		}
			
		// A non-empty responsible value turns this into a required match, so dataareas without
		// that person as responsible are dropped. An empty value makes the responsible optional.
		if(!responsible.equals(""))
		{
			statementfilter += " MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person{globaluniqueid:"+ queryParameters.addParameter("globaluniqueid", responsible, "p") +"}) \r\n";		
		}
		else
		{
			statementfilter += " OPTIONAL MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person) \r\n";	
		}
	
		//Optional match for securityobjects
		statementfilter += " OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n";
			
		//End of sql. Return relevant informations
		statementfilter +=  " RETURN d.name as dataareaname, \r\n" +
				"d.dataareaid as dataareaid, \r\n" +
				"d.description as description, \r\n" + 
				"count(so) as numberofpermission, \r\n" + 
				(applicationid.equals("none") ? "0 as numberofapplication" : "numberofapplication")+ ", \r\n" +
				"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" +
				"d.criticalityintegrity as criticalityintegrity, \r\n" + 
				"d.criticalityavailability as criticalityavailability, \r\n" +
				"p.surname as responsiblesurname,\r\n" + "p.givenname as responsiblegivenname,\r\n" 
				+ "p.uniqueid as responsibleuniqueid,\r\n" + "p.globaluniqueid as responsibleglobaluniqueid \r\n";
		
		//Append sorting options
		statementfilter += sortstring; 
		
		log.debug("filterDataareaConfigurations...[statement]: " + statementfilter);
		
		//Get the datas.
		if(page!=0)
		{
			//Pagination needed
			Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
			
			try {
				// The paged call receives the statement with its placeholders already replaced by
				// values. The unpaged call below passes the parameters separately.
				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "dataareas", "dataarea", pagesize, page);
				return xmlPage;
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
    	}
    	else {
    		//No pagination needed
    		try {
				// A page of 0 means the full result is returned in one piece. On a GraphException
				// both branches return null.
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
    	}
	}
	
	/**
	 * Method returns all Applications based on the following different options, given by the parameters
	 * @param log For proper logging
	 * @param dataareaid Pass an dataareaid if you are looking for applications connected to a specific dataarea
	 * @param contains flag: Select this flag if parameter appName is used to search for applications
	 * 					(e.g. if you are looking for all applications with a specific name)
	 * @param optional flag: Select this flag if you are looking for all Applications, each marked whether it is connected to the dataarea
	 * @param appName Pass an String here if you want to search for a specific application (e.g. "Mi")
	 * @param showall flag: if not set to "true", at most 10 applications are returned
	 * @return Returns the calculated Applications as XML, together with the total and the filtered count
	 */
	public static XML getApplications(GadgetLogger log, String dataareaid, String contains, String optional, String appName, String showall)
	{
		log.debug("getApplications...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			//Basic statement to retrieve all applications
			String statementfilter =  "Match (a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
			
			String dataarea = "";
			String dataareaParameter = "";
			String appNameParameter = "";
			
			// Both dataareaid and appName must be non-null. An empty string means that filter is
			// not used.
			if(!dataareaid.equals("")) {
				dataareaParameter = queryParameters.addParameter("dataareaid", dataareaid, "d");
				dataarea = "-[]-(d:Dataarea{dataareaid: "+dataareaParameter+"})";
			}
			
			// The name parameter is registered only when the search branch below will use it.
			if(!appName.equals("") && contains.equals("True")) {
				appNameParameter = queryParameters.addParameter("name", appName, "a");
			}
			
			//If user searches for a specific String
			if(!appName.equals("") && contains.equals("True")) {
					// The search branch takes precedence over the optional branch, so "connected"
					// is returned only when no name search is active.
					statementfilter = "Match (a:Application)"+dataarea+" Where tolower(a.name) contains "+appNameParameter+"  RETURN DISTINCT a.name as name, a.systemid as systemid";
			}
			//If user looks for all Applications, marked whether they are related to the selected dataarea
			else if(!dataareaid.equals("") && optional.equals("True"))
			{
					// Every application is listed, and connected is true when it has any relation
					// to the given dataarea.
					statementfilter = "Match (a:Application) Optional Match (a)-[]-(d:Dataarea {dataareaid:"+dataareaParameter+"}) RETURN DISTINCT a.name as name, d is not null as connected, a.systemid as systemid";
			}
			//If user looks for all Applications related to the selected dataarea
			else if (!dataareaid.equals(""))
			{
					statementfilter = "Match (d:Dataarea {dataareaid:"+dataareaParameter+"})-[]-(a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
			} 
			
			 //If showall is not set, limit the output
			if (! (showall != null && showall.equalsIgnoreCase("true"))) {	
				// The limit applies only to the listed rows. Both counts below are taken over the
				// full match.
				statementfilter = statementfilter + " limit 10";
			}

			// The total count honours the dataarea restriction but ignores the name search.
			String statementCountAll =  "Match (a:Application)"+ dataarea + " RETURN count(a) as applicationcount";
			String statementCountFilter = "Match (a:Application)"+ dataarea + " RETURN count(a) as applicationcountfilter";
			
			//If user searches for a specific String
			if(!appName.equals("") && contains.equals("True")) 			{
					statementCountFilter = "Match (a:Application)"+dataarea+" Where tolower(a.name) contains "+appNameParameter+"  RETURN count(a) as applicationcountfilter";
			}
			//If user looks for all Applications, marked whether they are related to the selected dataarea
			else if(!dataareaid.equals("") && optional.equals("True"))			{
					// OPTIONAL MATCH does not drop applications, so in this mode the filtered
					// count equals the count of all applications.
					statementCountFilter = "Match (a:Application) Optional Match (a)-[]-(d:Dataarea {dataareaid:"+dataareaParameter+"}) RETURN count(a) as applicationcountfilter";
			}
			//If user looks for all Applications related to the selected data
			else if  (!dataareaid.equals(""))
			{
				statementCountFilter = "Match (d:Dataarea {dataareaid:"+dataareaParameter+"})-[]-(a:Application) RETURN count(a) as applicationcountfilter";
			} 
			
			log.debug("getApplications...[statement]: " + statementfilter);
			
			//Get Counts of Applications
			XML xmlAllCount = Governance.dacconnection.dacsystemdb().db().getXML(statementCountAll, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
			XML xmlFilterCount= Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
			
			//Get Applications (filtered)
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "applications", "application", queryParameters.getQueryParameters());
			// Both branches build the same result. showall only affects the limit added earlier.
			if(showall != null && showall.equalsIgnoreCase("true")) {
				//All data selected
				XML xmlFiltered = xml.findNodes("//applications/application", "applications");
				xmlFiltered.appendXML(xmlAllCount.getFirstChild());
				xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
				
				return xmlFiltered;
			}
			
			//Limited data selected
			XML xmlFiltered = xml.findNodes("//applications/application", "applications");
			xmlFiltered.appendXML(xmlAllCount.getFirstChild());
			xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
			return xmlFiltered;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplications...[ERROR]: " + e);
			return null;
		}
	}
	
	/**
	 * Returns the SecurityObjects owned by Applications, optionally restricted to those with access to a Dataarea
	 * @param log The logger
	 * @param dataareaid pass the id of the Dataarea to search for related SecurityObjects (empty for all)
	 * @param securityName look for SecurityObjects whose name contains this String
	 * @param applicationname look for SecurityObjects of Applications whose name contains this String
	 * @param showall flag: if not set to "true", at most 10 SecurityObjects are returned
	 * @return XML with SecurityObjects, together with the total and the filtered count
	 */
	public static XML getSecurityObjects(GadgetLogger log, String dataareaid, String securityName, String applicationname, String showall)
	{
		log.debug("getSecurityObjects...[Datahelper]...running");
		log.debug("getSecurityObjects parameter dataareaid "+dataareaid);
		
		try {
			
			QueryParameters queryParameters=new QueryParameters();
				
			String dataarea = "";
			String contains = "";
			String dataarea_return = "";
						
			if(!dataareaid.equals("")) {
				// The dataarea is placed in front of the pattern. It requires a HAS_ACCESS
				// relation from the SecurityObject and makes the scoperead and scopewrite
				// properties of that relation available.
				dataarea = "(d:Dataarea {dataareaid:"+queryParameters.addParameter("dataareaid", dataareaid, "d")+"})<-[r:HAS_ACCESS]-";
				dataarea_return = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
			}
			
			if(!securityName.equals("")) {
				contains = " WHERE tolower(s.name) contains "+queryParameters.addParameter("name", securityName, "s")+" ";
			}
			
			if(!applicationname.equals("")) {
				// This starts a WHERE clause when there is no name filter, and otherwise joins
				// with AND.
				contains = contains + (contains.equals("") ? "WHERE " : " AND ");
				contains = contains + "tolower(a.name) CONTAINS " + queryParameters.addParameter("applicationname", applicationname, "a") + "\r\n";
			}
			
			
			// The total count keeps the dataarea restriction but applies neither the name nor the
			// application filter.
			String statementCountAll =  "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) RETURN count(s) as permissioncount";
			String statementCountFilter =  "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) "+ contains +" RETURN count(s) as permissioncountfilter";
			String statementfilter = "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) "+ contains +" RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName"+dataarea_return;

			 //If showall is not set, limit the output
			if (! (showall != null && showall.equalsIgnoreCase("true"))) {	
				// Only the listed rows are limited to 10. The counts cover all matches.
				statementfilter = statementfilter + " limit 10";
			}
			
			log.debug("getSecurityObjects...[statementCountAll]: " + statementCountAll);
			log.debug("getSecurityObjects...[statementfilter]: " + statementfilter);	
			
			//Get Counts of SecurityObjects
			XML xmlAllCount = Governance.dacconnection.dacsystemdb().db().getXML(statementCountAll, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();			
			XML xmlFilterCount= Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
			
			//Get SecurityObjects (filtered) and return them
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
		
			if(showall != null && showall.equalsIgnoreCase("true")) {
				//All data selected
				XML xmlFiltered = xml.findNodes("//permissions/permission", "permissions");
				xmlFiltered.appendXML(xmlAllCount.getFirstChild());
				xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
				
				return xmlFiltered;
			}
			
			//Limited data selected
			XML xmlFiltered = xml.findNodes("//permissions/permission", "permissions");
			xmlFiltered.appendXML(xmlAllCount.getFirstChild());
			xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
			return xmlFiltered;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getSecurityObjects...[ERROR]: " + e);
			return null;
		}
	}
	
	public static XML getDataareaConfiguration(GadgetLogger log, String dataareaid) 
	{
		log.debug("getDataareaConfiguration...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// Each WITH collapses the result to one row per dataarea before the next OPTIONAL
			// MATCH, so DISTINCT counts are not multiplied by later matches. If there are several
			// responsibles, there is one row per person.
			String statementfilter = "MATCH(d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:HAS_ACCESS]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person)"
					+ "RETURN \r\n" + 
					"d.name as name, d.dataareaid as dataareaid, \r\n" + 
					"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" + 
					"d.criticalityintegrity as criticalityintegrity, \r\n" + 
					"d.criticalityavailability as criticalityavailability, \r\n" + 
					"d.description as description, \r\n" + 
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname,\r\n" + "p.givenname as responsiblegivenname,\r\n" 
					+ "p.uniqueid as responsibleuniqueid,\r\n" + "p.globaluniqueid as responsibleglobaluniqueid";
			
			log.debug("getDataareaConfiguration...[statement]: " + statementfilter);
			
			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareaConfiguration...[ERROR]: " + e);
			return null;
		}
	}
	
	/**
	 * Small Helper method to get all details about a specific dataarea
	 * @param log the logger
	 * @param dataareaid the id of the dataarea to search for
	 * @return Returns the Dataarea-node including details about the responsible alongside with the
	 * 	number of assigned SecurityObjects and Applications
	 */
	public static XML getDataareaDetailsForAssign(GadgetLogger log, String dataareaid) 
	{
		log.debug("getDataareaDetailsForAssign...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			String statementfilter = "MATCH(d:Dataarea{dataareaid:"+queryParameters.addParameter("dataareaid", dataareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:HAS_ACCESS]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH (d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person) \r\n"
					+ "RETURN \r\n" + 
					"d.name as name, d.dataareaid as dataareaid, \r\n" + 
					"d.description as description, \r\n" + 
					"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" + 
					"d.criticalityintegrity as criticalityintegrity, \r\n" + 
					"d.criticalityavailability as criticalityavailability, \r\n" +
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname, \r\n" + 
					"p.givenname as responsiblegivenname";
			
			log.debug("getDataareaDetailsForAssign...[statement]: " + statementfilter);
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareaDetailsForAssign...[ERROR]: " + e);
			return null;
		}	
	}
	
	/**
	 * Small Helper method to get all details about a specific functionalarea
	 * @param log the logger
	 * @param functionalareaid the id of the functionalarea to search for
	 * @return Returns the Functionalarea-node including details about the responsible alongside with the
	 * 	number of assigned SecurityObjects and Applications
	 */
	public static XML getFunctionalareaDetailsForAssign(GadgetLogger log, String functionalareaid) 
	{
		log.debug("getFunctionalareaDetailsForAssign...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// A functionalarea is linked to SecurityObjects through ASSIGNED_TO, not HAS_ACCESS.
			String statementfilter = "MATCH(d:Functionalarea{functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:ASSIGNED_TO]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) \r\n"
					+ "RETURN \r\n" + 
					"d.name as name, d.functionalareaid as functionalareaid, \r\n" + 
					"d.description as description, \r\n" + 
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname, \r\n" + 
					"p.givenname as responsiblegivenname";
			
			log.debug("getFunctionalareaDetailsForAssign...[statement]: " + statementfilter);
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareaDetailsForAssign...[ERROR]: " + e);
			return null;
		}	
	}
	
	public static XML getDataareasCount(GadgetLogger log) 
	{
		log.debug("getDataareasCount...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// The returned counts are the dataareas without an outgoing relation to an Application
			// and without an incoming relation from a SecurityObject, each computed as the total
			// minus the linked ones. For example, 10 dataareas of which 7 are linked gives 3. If
			// no dataarea matches one of the non-optional MATCH clauses, the statement returns no
			// row at all.
			String statement_dataarea = "Match (d:Dataarea) With Count(d) as numberOfDataareas  \r\n" + 
					
					"Match (d1:Dataarea)-[r]->(a:Application) With Distinct d1,numberOfDataareas With count(d1) as numberOfDataareaToApps,numberOfDataareas \r\n" + 
					
					"Match (d2:Dataarea)<-[r]-(a:SecurityObject) With Distinct numberOfDataareaToApps,numberOfDataareas ,d2 Return numberOfDataareas- count(d2) as numberOfDataareaToSo,numberOfDataareas-numberOfDataareaToApps as numberOfDataareaToApps"
					+ " ,numberOfDataareas";
			
			log.debug("getDataareasCount...[statement]: " + statement_dataarea);
			
			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statement_dataarea, "dataareas", "dataarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasCount...[ERROR]: " + e);
			return null;
		}
	}
	
	public static String getDataareaId() {
		try {
			String s = Governance.dacconnection.dacsystemdb().db()
					.getString("Match (d:Dataarea) Return Count(d) as count", "count");
			// The new id is the current dataarea count plus one, so 41 dataareas give "42". A
			// non-numeric count makes Integer.valueOf throw a NumberFormatException, which is not
			// caught here.
			return "" + (Integer.valueOf(s) + 1);
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
 * Helpers that build Cypher statements with named parameters for data areas, functional areas and
 * their links to applications, security objects and responsible persons. Every method returns
 * false on a GraphException instead of throwing.
 */

	/**
	 * Creates or updates a data area together with its application links, permissions and
	 * responsible person. The statements run one by one, so a failure part way leaves the earlier
	 * writes in place.
	 */
	public static boolean addDataarea(
										GadgetLogger log,
										String name,
										String description,
										String responsible,
										String confidentiality,
										String integrity,
										String availability,
										String applications,
										String permissionsString,
										String mainoperation,
										String dataareaid,
										String actioninitiatoruniqueid,
									    String actioninitiatorname,
									    String actioninitiatoruniqueidpropertyname,
									    String actioninitiatorobjecttype
			
			) {	      
			
			log.debug("addDataarea...[Datahelper]...running");
			
			// A missing id gets a generated one, so the same value can be used for the node and
			// for every relationship statement below.
			if (dataareaid == null || dataareaid.isEmpty())
			{
				dataareaid = getDataareaId();
			}
			
			try {
				QueryParameters queryParameters = new QueryParameters();
				String operation = ""; //defines if permission gets added or deleted
				   
				String dataareaidParam = queryParameters.addParameter("dataareaid", dataareaid,"d");
				String nameParam = queryParameters.addParameter("name", name,"d");
				String descriptionParam = queryParameters.addParameter("description", description,"d");
				String confidentialityParam = queryParameters.addParameter("confidentiality", confidentiality,"d");
				String integrityParam = queryParameters.addParameter("integrity", integrity,"d");
				String availabilityParam = queryParameters.addParameter("availability", availability,"d");
				   
				String statement_dataarea = "Create (d:Dataarea {name:"+ nameParam +", dataareaid:"+ dataareaidParam +",description:"+descriptionParam+",criticalityconfidentiality:"+confidentialityParam+",criticalityintegrity:"+integrityParam+", criticalityavailability:"+availabilityParam+"});";
				
				// Any mainoperation other than "add" turns the create into an update of the
				// existing node, and "edit" then clears the statement entirely. So the update form
				// is used only for values that are neither "add" nor "edit". A null mainoperation
				// throws NullPointerException before the try block's handler can help, since it is
				// not a GraphException.
				if (!mainoperation.equals("add"))
				{
					statement_dataarea = "Match (d:Dataarea {dataareaid:"+ dataareaidParam +"}) SET d.name = "+nameParam+",d.description = "+descriptionParam+",d.criticalityconfidentiality = "+confidentialityParam+",d.criticalityintegrity = "+integrityParam+",d.criticalityavailability = "+availabilityParam+" ";
				}

				if (mainoperation.contentEquals("edit"))
				{
					// With "edit" an empty statement string is still passed to execute below,
					// ahead of the application and permission statements.
					statement_dataarea = "";
				}
				
				List<String> statementApps = new ArrayList<String>(); 
				List<String> statementPermission = new ArrayList<String>(); 
				
				if (applications != null && !applications.isEmpty())
				{
					
					String[] apps = applications.split(";");
					int appIndex = 0;
			    	for (String s : apps)
			    	{			            	    
			            String[] app = s.split(",");
			            // Each ';'-separated application entry needs at least one ','-separated
			            // field, its systemid; the numbered parameter name keeps entries apart in
			            // the shared parameter map.
			            statementApps.add("Match (a:Application {systemid:"+queryParameters.addParameter("appsystemid"+appIndex, app[0],"a")+"}) "
			        			+ "Match (d:Dataarea {dataareaid: "+dataareaidParam+"}) "
			    				+ "CREATE (a)<-[:PART_OF]-(d)");
			            appIndex++;
			    	}
				}
				
				if (permissionsString != null && !permissionsString.isEmpty())
				{					
			    	String[] permissions = permissionsString.split(";");
			    	int permissionIndex = 0;
			    	for (String s : permissions)
			    	{			            	    
			            // Permission entries need five fields in the order uniqueid, scoperead,
			            // scopewrite, operation, systemid. Only "add" (case-sensitive) creates;
			            // every other value produces the Delete form.
			            String[] permission = s.split(",");
			            
			            if(permission[3].equals("add"))
			            	operation = "Create";
			            else
			            	operation = "Delete";
			            
			            statementPermission.add("Match (a:Application {systemid:"+queryParameters.addParameter("permsystemid"+permissionIndex, permission[4],"a")+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+queryParameters.addParameter("permuniqueid"+permissionIndex, permission[0],"s")+"}) "
			        			+ "Match (d:Dataarea {dataareaid: "+dataareaidParam+"}) "
			    				+ operation + " (s)-[:HAS_ACCESS {scoperead:"+queryParameters.addParameter("permscoperead"+permissionIndex, permission[1],"s")+",scopewrite:"+queryParameters.addParameter("permscopewrite"+permissionIndex, permission[2],"s")+"}]->(d)"); 
			            permissionIndex++;
			    	}
				}
		        
		        log.debug("addDataarea...[statement]: "+statement_dataarea);	
				
				// Order matters: the data area node has to exist before the PART_OF and HAS_ACCESS
				// statements can MATCH it.
				Governance.dacconnection.dacsystemdb().db().execute( statement_dataarea, queryParameters.getQueryParameters() );
				
				for (String s : statementApps)
				{			
					Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters() );
				}
				
				//Generate Neo4j-Relationship for the Permissions
				for (String s : statementPermission)
				{			
					Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters() );  
				}
		        
		        // The responsible relationship uses its own parameter set, so its names can repeat
		        // "dataareaid" without clashing with the main map. If no Person matches the
		        // responsible id, nothing is created but true is still returned.
		        QueryParameters queryParametersRelation = new QueryParameters();
		        String statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersRelation.addParameter("dataareaid", dataareaid,"d")+"}) "
		        							+"MATCH(p:Person {globaluniqueid: "+queryParametersRelation.addParameter("globaluniqueid", responsible,"p")+"}) "
		        							+"CREATE (d)<-[rel:IS_DATAAREARESPONSIBLE]-(p) " +
			        						"set rel.actioninitiatoruniqueid = "+queryParametersRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"rel") + ", \r\n" +
			        						"rel.actioninitiatorobjecttype = "+queryParametersRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"rel") + ", \r\n" +
			        						"rel.actioninitiatorname = "+queryParametersRelation.addParameter("actioninitiatorname", actioninitiatorname,"rel") + ", \r\n" +
			        						"rel.actioninitiatoruniqueidpropertyname = "+queryParametersRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"rel") + ";";
				
				try
				{
					Governance.dacconnection.dacsystemdb().db().execute( statement_responsible, queryParametersRelation.getQueryParameters() );
					return true;
				}
				catch (GraphException  e)
				{
					log.error("addDataarea...[ERROR]: "+e);
					e.printStackTrace();
					return false;
				}
		        
		}
		catch (GraphException e)
		{
			e.printStackTrace();
			log.error("addDataarea...[ERROR]: "+e);
			return false;
		}
	}
	

	/**
	 * Updates the general properties of a data area, then replaces the responsible person only
	 * when the given id differs from the stored one.
	 */
	public static boolean saveDataareaGeneral(
			GadgetLogger log,
			String name,
			String description,
			String responsible,
			String confidentiality,
			String integrity,
			String availability,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			
			) 
	{
		
		QueryParameters queryParameters = new QueryParameters();

		String statement_dataarea = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
									"SET "
									+"d.name = "+queryParameters.addParameter("name", name,"d")+", "
									+"d.description = "+queryParameters.addParameter("description", description,"d")+", "
									+"d.criticalityconfidentiality = "+queryParameters.addParameter("confidentiality", confidentiality,"d")+", "
									+"d.criticalityintegrity = "+queryParameters.addParameter("integrity", integrity,"d")+", "
									+"d.criticalityavailability = "+queryParameters.addParameter("availability", availability,"d") ;
	
		try {
			log.debug("saveDataareaGeneral...[statement_dataarea]: "+statement_dataarea);	
			
			Governance.dacconnection.dacsystemdb().db().execute( statement_dataarea, queryParameters.getQueryParameters() );
		}
		catch (GraphException e) {
			e.printStackTrace();
			return false;
		}
		
		QueryParameters queryParametersRelation = new QueryParameters();
	
        String statement_responsible;
        
		try {
			/*Check if the person connected via the relationship is the same as the one in the save request*/
			
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersRelation.addParameter("dataareaid", dataareaid,"d")+"})"
					+"<-[:IS_DATAAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
			
			String globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().getString( statement_responsible, queryParametersRelation.getQueryParameters(),"globaluniqueid");
			
			log.error("saveDataareaGeneral...[globaluniqueidperson]: "+globaluniqueidperson);
			log.error("saveDataareaGeneral...[responsible]: "+responsible);
			
			// A null responsible keeps the current relationship. The comparison ignores case, so
			// ids that differ only in case count as the same person and nothing is rewritten.
			if (responsible == null || responsible.equalsIgnoreCase(globaluniqueidperson))
			{
				return true;
			}
			
			QueryParameters queryParametersNewRelation = new QueryParameters();
			
			List<String> lstatement = new ArrayList<String>();
			
			/*delete old relationship*/
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersNewRelation.addParameter("dataareaid", dataareaid,"c")+"})"
					+"<-[rel:IS_DATAAREARESPONSIBLE]-(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueidperson", globaluniqueidperson,"p")+"}) DELETE rel;";
			
			lstatement.add(statement_responsible);
			
			/*create new relationship*/
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersNewRelation.addParameter("dataareaid2", dataareaid,"d")+"}) "
					+"MATCH(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueid2", responsible,"p")+"}) "
					+"CREATE (d)<-[rel:IS_DATAAREARESPONSIBLE]-(p) " +
					"set rel.actioninitiatoruniqueid = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"rel") + ", \r\n" +
					"rel.actioninitiatorobjecttype = "+queryParametersNewRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"rel") + ", \r\n" +
					"rel.actioninitiatorname = "+queryParametersNewRelation.addParameter("actioninitiatorname", actioninitiatorname,"rel") + ", \r\n" +
					"rel.actioninitiatoruniqueidpropertyname = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"rel") + ";";
			
			lstatement.add(statement_responsible);
			
			ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    		
			try
			{
				boolean success = Governance.dacconnection.dacsystemdb().db().execute( lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject})  );
				if(success)
					return true;
				else
					return false;
			}
			catch (GraphException  e)
			{
				e.printStackTrace();
				return false;
			}
		}
		catch (GraphException  e)
		{
			log.error("saveDataareaGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}				
	}
	
	/**
	 * if no functional area should be assigned to the securityobject, you can set it via this query
	 */
	public static boolean setPermissionsNoFunctionalarea(
										GadgetLogger log,
										String[] globaluniqueids,
										String actioninitiatoruniqueid,
									    String actioninitiatorname,
									    String actioninitiatoruniqueidpropertyname,
									    String actioninitiatorobjecttype
			
			) {	      
			
			log.debug("setPermissionsNoFunctionalarea...[Datahelper]...running");
			
			QueryParameters queryParameters = new QueryParameters();
			String permissionsarray = "[";
			Boolean first = true;
			int idIndex = 0;
			
			/*Transform the id list into the format for the neo4j query*/
			for(String id : globaluniqueids)
			{
				String idParam = queryParameters.addParameter("globaluniqueid" + idIndex, id, "so");
				idIndex++;
				if (first)
				{
					permissionsarray += idParam; //first string - no preceding comma
					first = false;
				}
				else
				{
					permissionsarray += "," + idParam; //for every additional string add a preceding comma
				}
			}
			
			permissionsarray += "]";
		
			try {
				
				ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
				Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
				
				// An empty globaluniqueids array yields "[]", so the MATCH finds no SecurityObject
				// and the statement changes nothing. The OPTIONAL MATCH lets objects without an
				// ASSIGNED_TO relationship still get the 'notrequired' flag, because DELETE of a
				// null r does nothing.
				String statement = 	"MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "+permissionsarray+"\r\n" +                   
									"OPTIONAL MATCH (so)-[r:ASSIGNED_TO]->(:Functionalarea) \r\n"+
									"DELETE r \r\n"+
									"SET so.functionalarea_assignment = 'notrequired'";
		       
		        log.debug("setPermissionsNoFunctionalarea...[statement]: "+statement);	
				
		        Governance.dacconnection.dacsystemdb().db().execute( statement, queryParameters.getQueryParameters(), metadata );
		}
		catch (GraphException e)
		{
			e.printStackTrace();
			log.error("setPermissionsNoFunctionalarea...[ERROR]: "+e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Adds and removes PART_OF links between a data area and applications. Entries look like
	 * "systemid,operation"; anything other than "delete" counts as an add. A null or empty string
	 * does nothing and returns true.
	 */
	public static boolean saveDataareaApplication(
			GadgetLogger log,
			String applications,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			) {
				
				QueryParameters queryParameters = new QueryParameters();
				
				/*process Applications*/
				if (applications != null && !applications.isEmpty())
				{
					
					String[] apps = applications.split(";");
					String appCollection_delete = "";
					String appCollection_add = "";
					int appIndex = 0;
					
					for (String s : apps)
			    	{			            	    
			            // An entry without a comma makes app[1] throw
			            // ArrayIndexOutOfBoundsException.
			            String[] app = s.split(",");
			            String systemid = app[0];
			            String operation = app[1];
			            if (operation != null && operation.equalsIgnoreCase("delete"))
			            {
				            appCollection_delete += ((appCollection_delete.equals(""))?"":",");
				            appCollection_delete += queryParameters.addParameter("systemid_delete"+appIndex, systemid,"app_delete");
			            }
			            else
			            {
			            	appCollection_add += ((appCollection_add.equals(""))?"":",");
			            	appCollection_add += queryParameters.addParameter("systemid_add"+appIndex, systemid,"app_add");
			            }  		            
			            appIndex++;
			    	}
					
					/*delete old applications*/
					if (appCollection_delete != null && !appCollection_delete.equals(""))
					{
						// Removing an application also removes the HAS_ACCESS links from that
						// application's security objects to this data area, so no permission
						// outlives its application link.
						String statement_applications_delete = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
							"OPTIONAL MATCH (d)-[r1_delete:PART_OF]->(app_delete:Application) " +
							"WHERE app_delete.systemid IN [" + appCollection_delete + "] \r\n"+
							"OPTIONAL MATCH (app_delete)-[:OWNS_SECURITYOBJECT]->(so_delete:SecurityObject)-[r2_delete:HAS_ACCESS]->(d) \r\n" +
							"DELETE r1_delete, r2_delete";
						try
						{
							log.debug("saveDataareaApplication...[statement_applications_delete]: "+statement_applications_delete);	
					        Governance.dacconnection.dacsystemdb().db().execute( statement_applications_delete, queryParameters.getQueryParameters() );
						}
						catch (GraphException e)
						{
							e.printStackTrace(); 
							return false;
						}	
					}	
					
					/*add new applications*/
					if (appCollection_add != null && !appCollection_add.equals(""))
					{
						// MERGE keeps re-adding an existing application from creating a second
						// PART_OF relationship.
						String statement_applications_add = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
								"OPTIONAL MATCH (app_add:Application) " +
								"WHERE app_add.systemid IN [" + appCollection_add + "] \r\n"+	
								"MERGE (d)-[:PART_OF]->(app_add) ";
						
						try
						{
							log.debug("saveDataareaApplication...[statement_applications_add]: "+statement_applications_add);	
					        Governance.dacconnection.dacsystemdb().db().execute( statement_applications_add, queryParameters.getQueryParameters() );
						}
						catch (GraphException e)
						{
							e.printStackTrace(); 
							return false;
						}	
					}	
				}
				
				return true;
	}
	
	/**
	 * Applies per-entry permission changes to the HAS_ACCESS relationships of a data area. Adding
	 * a permission also clears the security object's dataarea_assignment flag.
	 */
	public static boolean saveDataareaPermissions(
			GadgetLogger log,
			String permissionsString,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
		
		/*process Permissions*/
		List<String> addPermissionStatements = new ArrayList<String>();
		List<String> editPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false, edit = false, add = false;
		
		if (permissionsString != null && !permissionsString.isEmpty())
		{
			
			String[] permissions = permissionsString.split(";");
			int permissionIndex = 0;
			for (String s : permissions)
	    	{			            	    
	            // Each ';'-separated entry must hold at least five ','-separated fields: uniqueid,
	            // scoperead, scopewrite, operation, systemid. Fewer fields throws
	            // ArrayIndexOutOfBoundsException, which is not caught here. An operation other
	            // than add, edit or delete is skipped.
	            String[] permission = s.split(",");
	            String uniqueid = permission[0];
	            String scoperead = permission[1];
	            String scopewrite = permission[2];
	            String operation = permission[3];
	            String systemid = permission[4];
	            if (operation != null && operation.equalsIgnoreCase("add"))
	            {
	            	add = true;
	            	// The "dataareaid" parameter is added again for every add and edit entry and
	            	// once more for the delete statement under the same name with the same value.
	            	// Each add, edit and delete entry gets its own numbered names, so all
	            	// statements can share one parameter map.
	            	String statement_permission_add = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_add.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_add") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                        
                            		"CREATE (d)<-[:HAS_ACCESS{scoperead: " + queryParameters.addParameter("scoperead"+permissionIndex, scoperead,"so_add") + ", scopewrite: " + queryParameters.addParameter("scopewrite"+permissionIndex, scopewrite,"so_add") + "}]-(so_add) \r\n" +
                            		"REMOVE so_add.dataarea_assignment \r\n";	  
	            	addPermissionStatements.add(statement_permission_add);  
	            }
	            else if (operation != null && operation.equalsIgnoreCase("edit"))
	            {
	            	edit = true;
	            	String statement_permission_edit = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (d)<-[r_edit:HAS_ACCESS]-(so_edit:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_edit.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_edit") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                                      
                            		"SET r_edit.scoperead = " + queryParameters.addParameter("scoperead"+permissionIndex, scoperead,"r_edit") + ", r_edit.scopewrite = " + queryParameters.addParameter("scopewrite"+permissionIndex, scopewrite,"r_edit");	
	            	editPermissionStatements.add(statement_permission_edit);
	            }
	            else if (operation != null && operation.equalsIgnoreCase("delete"))
	            {
	            	delete = true;
	            	permissionCollection_delete += ((permissionCollection_delete.equals(""))?"":" OR ");
	            	permissionCollection_delete += "(so_delete.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_delete") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ")";
	            }
	            permissionIndex++;
	    	}
			
			// This statement is built even when no entry asks for a delete; in that case the WHERE
			// clause would be empty, so it must only run while the delete flag is set, as checked
			// below.
			String statement_permissions_delete = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
                    "OPTIONAL MATCH (d)<-[r_delete:HAS_ACCESS]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                    "WHERE " + permissionCollection_delete + " \r\n" +
                    "DELETE r_delete \r\n";
			
			try
			{
				// Deletes run before adds and adds before edits. An edit for an entry removed in
				// the same call therefore matches nothing, and an edit can reach a relationship
				// added in this same call.
				if (delete)
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters(), metadata );
				if (add)
					for (String s : addPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );
					}
				if (edit)
					for (String s : editPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );	
					}
			}
			catch (GraphException e)
			{
				e.printStackTrace(); 
				return false;
			}			
		}	
		
		return true;
	}
	
	/**
	 * Like saveDataareaPermissions, but for ASSIGNED_TO links to a functional area. Adding a link
	 * clears the functionalarea_assignment flag that setPermissionsNoFunctionalarea sets.
	 */
	public static boolean saveFunctionalareaPermissions(
			GadgetLogger log,
			String permissionsString,
			String functionalareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			
			) 
	{
		
		QueryParameters queryParameters = new QueryParameters();
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
		
		/*process Permissions*/
		List<String> addPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false, add = false;
		
		if (permissionsString != null && !permissionsString.isEmpty())
		{
			
			String[] permissions = permissionsString.split(";");
			int permissionIndex = 0;
			for (String s : permissions)
	    	{			            	    
	            // Entries here have three fields: uniqueid, operation, systemid. Only add and
	            // delete are handled; any other operation is ignored.
	            String[] permission = s.split(",");
	            String uniqueid = permission[0];
	            String operation = permission[1];
	            String systemid = permission[2];
	            if (operation != null && operation.equalsIgnoreCase("add"))
	            {
	            	add = true;
	            	String statement_permission_add = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_add.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_add") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                        
                            		"CREATE (d)<-[:ASSIGNED_TO]-(so_add) \r\n" +
                            		"REMOVE so_add.functionalarea_assignment \r\n";	  
	            	addPermissionStatements.add(statement_permission_add);  
	            }
	            else if (operation != null && operation.equalsIgnoreCase("delete"))
	            {
	            	delete = true;
	            	permissionCollection_delete += ((permissionCollection_delete.equals(""))?"":" OR ");
	            	permissionCollection_delete += "(so_delete.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_delete") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ")";	            	
	            }
	            permissionIndex++;
	    	}
			
			// As with data areas, this statement is only valid when at least one delete entry
			// filled the WHERE clause, so it runs only under the delete flag.
			String statement_permissions_delete = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid,"d")+"}) \r\n" +
                    "OPTIONAL MATCH (d)<-[r_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                    "WHERE " + permissionCollection_delete + " \r\n" +
                    "DELETE r_delete \r\n";
			
			try
			{
				if (delete)
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters(), metadata );
				if (add)
					for (String s : addPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );
					}
			}
			catch (GraphException e)
			{
				e.printStackTrace(); 
				return false;
			}			
		}	
		
		
		return true;
	}


  public static XML getPermissionsForExclusion(GadgetLogger log, String[] globaluniqueids) {
    log.debug("getPermissionsForExclusion...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) "
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:HAS_ACCESS]->(:Dataarea) "
              + "\r\n"
              + "WITH so, app, collect(r)[0] as r "
              + "\r\n"
              + "RETURN DISTINCT so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, app.name as applicationname, r.scoperead as scoperead, r.scopewrite as scopewrite ORDER BY so.name";
      log.debug("getPermissionsForExclusion...[statement]: " + statementfilter);
      return Governance.dacconnection
          .dacsystemdb()
          .db()
          .getXML(
              statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("getPermissionsForExclusion...[ERROR]: " + e);
      return null;
    }
  }

  public static XML getFunctionalareasForExclusion(GadgetLogger log, String[] globaluniqueids) {
    log.debug("getFunctionalareasForExclusion...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) "
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:ASSIGNED_TO]->(:Functionalarea) "
              + "\r\n"
              + "WITH so, app, collect(r)[0] as r "
              + "\r\n"
              + "RETURN DISTINCT so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, app.name as applicationname, r.scoperead as scoperead, r.scopewrite as scopewrite ORDER BY so.name";
      log.debug("getFunctionalareasForExclusion...[statement]: " + statementfilter);
      return Governance.dacconnection
          .dacsystemdb()
          .db()
          .getXML(
              statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("getFunctionalareasForExclusion...[ERROR]: " + e);
      return null;
    }
  }

  public static boolean setPermissionsNoDataarea(
      GadgetLogger log,
      String[] globaluniqueids,
      String actioninitiatoruniqueid,
      String actioninitiatorname,
      String actioninitiatoruniqueidpropertyname,
      String actioninitiatorobjecttype) {
    log.debug("setPermissionsNoDataarea...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      ActionInitiatorObject actionInitiatorObject;
      actionInitiatorObject =
          new ActionInitiatorObject(
              actioninitiatoruniqueid,
              actioninitiatorname,
              actioninitiatoruniqueidpropertyname,
              actioninitiatorobjecttype);
      Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});
      String statement =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:HAS_ACCESS]->(:Dataarea) "
              + "\r\n"
              + "DELETE r "
              + "\r\n"
              + "SET so.dataarea_assignment = 'notrequired'";
      log.debug("setPermissionsNoDataarea...[statement]: " + statement);
      Governance.dacconnection
          .dacsystemdb()
          .db()
          .execute(statement, queryParameters.getQueryParameters(), metadata);
      return true;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("setPermissionsNoDataarea...[ERROR]: " + e);
      return false;
    }
  }

  public static XML filterDataareas(
      GadgetLogger log) {
    log.debug("filterDataareas...[Datahelper]...running");
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statement_dataarea =
          "Match (d:Dataarea) With Count(d) as numberOfDataareas  "
              + "\r\n"
              + "Match (d1:Dataarea)-[r]->(a:Application) With Distinct d1,numberOfDataareas With count(d1) as numberOfDataareaToApps,numberOfDataareas "
              + "\r\n"
              + "Match (d2:Dataarea)<-[r]-(a:SecurityObject) With Distinct numberOfDataareaToApps,numberOfDataareas ,d2 Return numberOfDataareas- count(d2) as numberOfDataareaToSo,numberOfDataareas-numberOfDataareaToApps as numberOfDataareaToApps ,numberOfDataareas";
      log.debug("filterDataareas...[statement]: " + statement_dataarea);
      XML certificationconfigurations =
          Governance.dacconnection
              .dacsystemdb()
              .db()
              .getXML(
                  statement_dataarea, "dataareas", "dataarea", queryParameters.getQueryParameters());
      return certificationconfigurations;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("filterDataareas...[ERROR]: " + e);
      return null;
    }
  }

  public static XML loadSecurityObjects(
      GadgetLogger log, String name, String apps, String dataareaName, String showEmpty) {
    log.debug("loadSecurityObjects...[Datahelper]...running");
    log.debug("snirk...[s]...running " + showEmpty);
    try {
      QueryParameters queryParameters = new QueryParameters();
      if (showEmpty.contentEquals("true") && dataareaName.equals("")) {
        return Governance.dacconnection
            .dacsystemdb()
            .db()
            .getXML(
                "Match (d:DataNot) Return d.name",
                "permissions",
                "permission",
                queryParameters.getQueryParameters());
      }

      String contains =
          " AND " + "s.name contains " + queryParameters.addParameter("name", name, "s") + " ";
      String dataarea = "";
      String dataareaReturn = "";
      if (!dataareaName.equals("")) {
        dataarea =
            "(d:Dataarea {name:"
                + queryParameters.addParameter("dataareaname", dataareaName, "d")
                + "})"
                + "<-[r:HAS_ACCESS]-";
        dataareaReturn = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
      }
      String statementfilter =
          "Match "
              + dataarea
              + "(s:SecurityObject)"
              + "<-[:OWNS_SECURITYOBJECT]-"
              + "(a:Application) Where a.systemid in "
              + apps
              + contains
              + " Return s.name as name, s.uniqueid as uniqueid, a.systemid as systemid, a.name as appName"
              + dataareaReturn;
      log.debug("loadSecurityObjects...[statement]: " + statementfilter);
      XML permissions =
          Governance.dacconnection
              .dacsystemdb()
              .db()
              .getXML(
                  statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

      return permissions;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("loadSecurityObjects...[ERROR]: " + e);
      return null;
    }
  }

  public static XML loadApps(GadgetLogger log) {
    log.debug("loadApps...[Datahelper]...running");
    QueryParameters queryParameters = new QueryParameters();
    String dataarea = "";
    String dataareaReturn = "";
    log.debug("loadApps...[statement]: " + "Yupi");
    XML certificationconfigurations = XML.creatDefaultXML();
    return certificationconfigurations;
  }

  public static boolean deleteDataarea(GadgetLogger log, String dataareaid) {
    QueryParameters queryParameters = new QueryParameters();
    String statement =
        "MATCH (d:Dataarea {dataareaid: "
            + queryParameters.addParameter("dataareaid", dataareaid, "d")
            + "}) DETACH DELETE d";
    try {
      Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
      return true;
    } catch (GraphException e) {
      log.error("deleteDataarea...[ERROR]: " + e);
      e.printStackTrace();
      return false;
    }
  }

  public static XML filterPersonsRiskanalysis(
      GadgetLogger log,
      String surname,
      String givenname,
      String responsiblefor,
      String riskscore,
      String dataarea,
      String vulnerability,
      String type,
      String status,
      int pagesize,
      int page,
      String sortfield,
      String sorttype,
      String sortdirection) {
    log.debug("filterPersonsRiskanalysis...[Datahelper]...running");

    /* Riskscore thresholds for persons */
    String maxRiskscorePersons = Double.toString(3.993000000000001);
    String thresholdWarningPerson = Double.toString(1.3310000000000004);
    String thresholdErrorPerson = Double.toString(2.662000000000001);

    /* Determine the sort field */
    String sortstring = "ORDER BY ";
    if (sortfield != null && sortfield.equals("surname")) {
      sortstring += "surnamelow " + sortdirection;
    } else if (sortfield != null && sortfield.equals("givenname")) {
      sortstring += "givennamelow " + sortdirection;
    } else if (sortfield != null && sortfield.equals("responsibility")) {
      sortstring += "dataarearesponsiblecount " + sortdirection;
    } else if (sortfield != null && sortfield.equals("riskscore")) {
      sortstring += "CASE WHEN riskscore IS NULL THEN 0 ELSE toFloat(riskscore) END " + sortdirection;
    } else if (sortfield != null && sortfield.equals("vulnerability")) {
      sortstring += "vulnerabilitycount " + sortdirection;
    } else {
      sortstring += sortfield + " " + sortdirection;
    }

    try {
      QueryParameters queryParameters = new QueryParameters();

      String statementfilter = "MATCH(p:Person)\r\n";

      /* Statement filters */
      if (!surname.equals("")
              || !givenname.equals("")
              || !type.equals("")
              || !status.equals("")
              || !riskscore.equals("")
              || !vulnerability.equals("")) {
        boolean first = true;
        if (!surname.equals("")) {
          // first filter, so it opens the WHERE clause
          first = false;
          statementfilter +=
              " WHERE p.surnamelow contains "
                  + queryParameters.addParameter("surname", surname, "p")
                  + "\r\n";
        }
        if (!givenname.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          statementfilter +=
              "p.givennamelow contains "
                  + queryParameters.addParameter("givenname", givenname, "p")
                  + "\r\n";
          first = false;
        }
        if (!type.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          statementfilter +=
              " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
          first = false;
        }
        if (!status.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          if (status.equalsIgnoreCase("other")) {
            statementfilter +=
                    " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' " +
                            "and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
          } else {
            statementfilter +=
                    " p.status = "
                            + queryParameters.addParameter("status", status, "p") + " ";
          }

          first = false;
        }

        /* Apply the riskscore threshold filter */
        if (!riskscore.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          if (riskscore.equals("no")) {
            statementfilter += " (p.riskscore IS NULL OR toFloat(p.riskscore) = 0)\r\n";
          } else if (riskscore.equals("normal")) {
            statementfilter += " (toFloat(p.riskscore) > 0 AND toFloat(p.riskscore) < " + thresholdWarningPerson + ")\r\n";
          } else if (riskscore.equals("increased")) {
            statementfilter +=
                    " (toFloat(p.riskscore) >= " + thresholdWarningPerson + " AND toFloat(p.riskscore) < " + thresholdErrorPerson + ")\r\n";
          } else if (riskscore.equals("high")) {
            statementfilter +=
                    " (toFloat(p.riskscore) >= " + thresholdErrorPerson + ")\r\n";
          }
          first = false;
        }

        /* Add the vulnerability check */
        if (!vulnerability.equals("")) {
          statementfilter +=
                  "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) "
                          + "\r\n"
                          + "WHERE vc.vulnerabilityconfigurationid = "
                          + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc") + "\r\n";
          first = false;
        }
      }

      /* Filters value for responsibilities*/
      if (responsiblefor.equals("dataareas")) {
        statementfilter += "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d0:Dataarea) \r\n";
      }

      /* Filter for the relation to dataarea */
      if (dataarea != null && !dataarea.equals("")) {
        statementfilter +=
            "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d1:Dataarea) "
                + "\r\n"
                + "WHERE d1.dataareaid = "
                + queryParameters.addParameter("dataareaid", dataarea, "d1");
      }

      /* Aggregate responsibilities, data areas, criticalities, vulnerabilities and account riskscores */
      statementfilter +=
              "\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) " + "\r\n"
      + "\t\twith p, count(DISTINCT d) as dataarearesponsiblecount, collect(DISTINCT d) as dataarearesponsibledataareas " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, reduce(maxrank = 0, da IN dataarearesponsibledataareas | " + "\r\n"
      + "\t\t  CASE " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END " + "\r\n"
      + "\t\t    ELSE maxrank " + "\r\n"
      + "\t\t  END " + "\r\n"
      + "\t\t) AS dataarearesponsiblecriticalityrank " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, CASE dataarearesponsiblecriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataarearesponsiblecriticality " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, count(DISTINCT d) as dataareacount, collect(DISTINCT d) as dataareadataareas " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, reduce(maxrank = 0, da IN dataareadataareas | " + "\r\n"
      + "\t\t  CASE " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END " + "\r\n"
      + "\t\t    ELSE maxrank " + "\r\n"
      + "\t\t  END " + "\r\n"
      + "\t\t) AS dataareacriticalityrank " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, count(DISTINCT v) as vulnerabilitycount " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount, max(acc.riskscore) as acc_maxriskscore " + "\r\n";
      statementfilter += "RETURN "
              + "p.surname as surname, p.surnamelow as surnamelow, "
              + "p.givenname as givenname, p.givennamelow as givennamelow, "
              + "p.uniqueid as uniqueid, "
              + "p.globaluniqueid as globaluniqueid, "
              + "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, "
              + "p.type as type, p.riskscore as riskscore, p.vulnerability as vulnerability, "
              + "coalesce(acc_maxriskscore, 0) AS acc_maxriskscore, "
              + "dataarearesponsiblecount, dataarearesponsiblecriticality, "
              + "dataareacount, dataareacriticality, vulnerabilitycount "
              + sortstring;
      log.debug("filterPersonsRiskanalysis...[statement]: " + statementfilter);
      if (page == 0) {
        XML xml =
                Governance.dacconnection
                        .dacsystemdb()
                        .db()
                        .getXML(
                                statementfilter, "persons", "person", queryParameters.getQueryParameters());
        xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
        xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
        xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
        return xml;
      } else {
        /* Paging specifics */
        Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
        try {
          XML xmlPage =
                  paging.getXML(
                          queryParameters.replacePlaceholderParameter(statementfilter),
                          "persons",
                          "person",
                          pagesize,
                          page);
          xmlPage.appendNode("maxRiskscorePersons", maxRiskscorePersons);
          xmlPage.appendNode("thresholdWarningPerson", thresholdWarningPerson);
          xmlPage.appendNode("thresholdErrorPerson", thresholdErrorPerson);
          return xmlPage;
        } catch (GraphException e) {
          e.printStackTrace();
          return null;
        }
      }

    } catch (GraphException e) {
      e.printStackTrace();
      log.error("filterPersonsRiskanalysis...[ERROR]: " + e);
      return null;
    }
  }
	public static XML filterPersonsSeperationoffunction(GadgetLogger log, String surname, String givenname, String responsiblefor,
			String sodfindings, String functionalarea, String vulnerability, String type,
			String status, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {

		log.debug("filterPersonsSeperationoffunction...[Datahelper]...running");
		
		Double.toString(3.993000000000001);
		Double.toString(1.3310000000000004);
		Double.toString(2.662000000000001);
		
		// sort field and direction are put into the query as text, so only plain identifier characters may pass
		if (sortfield != null) {
			sortfield = sortfield.replaceAll("[^A-Za-z0-9_.]", "");
		}
		if (sortdirection != null) {
			sortdirection = sortdirection.replaceAll("[^A-Za-z]", "");
		}
		
		// Known UI field names are mapped to the lowercase or computed columns of the RETURN
		// clause. Any other field goes in unmapped, so it must name a returned column. A null
		// field or direction is put in as the text "null".
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring = sortstring + "surnamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring = sortstring + "givennamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring = sortstring + "dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
			sortstring = sortstring + "numberofsodfindings " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring = sortstring + "vulnerabilitycount " + sortdirection;
		} else {
			// A sort field that is empty after the filtering above leaves "ORDER BY " with only
			// the direction after it.
			sortstring = sortstring + sortfield + " " + sortdirection;
		}
		

		try {

						
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person)\r\n";
			boolean first = true;
	
			// Every filter string except functionalarea and responsiblefor must be non-null, or
			// equals throws. An empty string means no filter. Surname is always the first
			// condition, so it can start WHERE without looking at the first flag.
			if (!surname.equals("")  || !givenname.equals("")  ||  !type.equals("") || !status.equals("") ||!sodfindings.equals("")||!vulnerability.equals("")  ) {
				first = true;		
				if (!surname.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE p.surnamelow contains" + " "
							+ queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}	
				if (!givenname.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}	
					statementfilter = statementfilter + "p.givennamelow contains" + " "
							+ queryParameters.addParameter("givenname", givenname, "p") + "\r\n";		
					first = false;
				}				
				if (!type.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					statementfilter = statementfilter + " p.type = " + queryParameters.addParameter("type", type, "p")
							+ "\r\n";
					first = false;	
				}		
				if (!status.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					// "other" matches any status outside the six listed values. It is compared
					// case-insensitively, while the other values go into the query as given.
					if (status.equalsIgnoreCase("other")) {
						statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p")
								+ " ";
					}
					first = false;
				}								
				// Only "no" and "yes" add a condition here. "low", "medium" and "high" are handled
				// by the MATCH clauses further down, and any other value gives no sodfindings
				// filter at all.
				if (sodfindings.equals("no") || sodfindings.equals("yes")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (sodfindings.equals("no")) {
						statementfilter = statementfilter + " NOT (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} else if (sodfindings.equals("yes")){
						statementfilter = statementfilter + " (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} 					
					first = false;
				}				
				if (!vulnerability.equals("")) {
					// This MATCH comes after any WHERE built above, so those conditions stay on
					// the first MATCH, and this WHERE applies to the vulnerability match alone.
					statementfilter = statementfilter + "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n" +
											"WHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc") + "\r\n";
					first = false;
				}				
			}
			
			// This is a plain MATCH and not an OPTIONAL one, so persons without a data area drop
			// out. The repeated rows are merged later by WITH DISTINCT p.
			if (responsiblefor.equals("dataareas")) {
				statementfilter = statementfilter + "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
			}
			
			// Unlike the other filters, this one checks for null, so a null functional area just
			// turns the filter off.
			if (functionalarea != null && !functionalarea.equals("")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0:Functionalarea) \r\n" + 
											"WHERE fa0.functionalareaid = " + queryParameters.addParameter("functionalareaid", functionalarea, "fa0") + "\r\n";
			}
						
			// A person is kept only if at least one finding joins two functional areas whose
			// IN_CONFLICT link has this criticality. The yes/no check earlier ignores these three
			// values.
			if (sodfindings.equals("low")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("medium")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("high")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			}
			
			// The criticality filter is on only for "low", "medium" or "high". The parameter is
			// still always added, because the count expression below refers to it in both cases.
			// When the filter is off it holds "" and the filtered count is not used.
			boolean criticalityFilterActive = sodfindings != null && (sodfindings.equals("low") || sodfindings.equals("medium") || sodfindings.equals("high"));
			String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? sodfindings : "", "rcrit");
		
			// Every person that passes the filters gets its counts recomputed over all its links,
			// so the counts never shrink to the narrower filter matches. WITH DISTINCT p first
			// folds away the duplicate rows that the filter MATCH clauses produce.
			statementfilter = statementfilter + "\t\tWITH DISTINCT p \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n" + 
													"\t\twith p, count(DISTINCT d) as dataarearesponsiblecount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, count(DISTINCT v) as vulnerabilitycount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, count(DISTINCT fa) as numberoffunctionalareas \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(fcrit:SODFinding) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit \r\n" + 
													"\t\tOPTIONAL MATCH (facrit:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, collect(DISTINCT facrit) as facritfas \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, facritfas[0] as facrit1, facritfas[1] as facrit2 \r\n" + 
													"\t\tOPTIONAL MATCH (facrit1)-[rcrit:IN_CONFLICT]-(facrit2) \r\n" + 
													"\t\tOPTIONAL MATCH (so1crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so1crit)-[:ASSIGNED_TO]->(facrit1) \r\n" + 
													"\t\tOPTIONAL MATCH (so2crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so2crit)-[:ASSIGNED_TO]->(facrit2) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n" + 
													"\t\tcollect(DISTINCT rcrit.criticality) as criticalities, \r\n" + 
													"\t\tcount(fcrit) as numberofsodfindingstotal, \r\n" + 
													"\t\tcount(CASE WHEN rcrit.criticality = " + activeCriticalityParam + " THEN fcrit END) as numberofsodfindingsfiltered \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n"
													+ (criticalityFilterActive ?
													"\t\tnumberofsodfindingsfiltered as numberofsodfindings, " + activeCriticalityParam + " as highestcriticality \r\n"
													:
													"\t\tnumberofsodfindingstotal as numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\n"
													);
							
			statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, "
											+ "p.type as type, p.vulnerability as vulnerability, numberofsodfindings, dataarearesponsiblecount, numberoffunctionalareas, highestcriticality, vulnerabilitycount " + sortstring;

			log.debug("filterPersonsSeperationoffunction...[statement]: " + statementfilter);
			
			// Page 0 runs the query with bound parameters and returns every row. Other pages go
			// through Paging with the parameter values put into the text, using pagesize and the
			// page number.
			if (page == 0) {
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"persons", "person",
						queryParameters.getQueryParameters());
				return xml;
			} else {
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            try {
					XML xml = paging.getXML(
						queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xml;
	            } catch (GraphException e) {
					e.printStackTrace();
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsSeperationoffunction...[ERROR]: " + e);
			return null;
		}
	
	}

	/**
	 * This works the same as filterPersonsSeperationoffunction, but only for persons whose
	 * IS_PERSONMANAGER link comes from the person with this globaluniqueid. The id is passed as a
	 * parameter. Any change to one method has to be made in the other as well.
	 */
	public static XML filterPersonsForManagerSeperationoffunction(GadgetLogger log, String manageruniqueid, String surname, String givenname, String responsiblefor,
			String sodfindings, String functionalarea, String vulnerability, String type,
			String status, int pagesize, int page, String sortfield, String sorttype,
			String sortdirection) {

		log.debug("filterPersonsForManagerSeperationoffunction...[Datahelper]...running");
		
		// sort field and direction are put into the query as text, so only plain identifier characters may pass
		if (sortfield != null) {
			sortfield = sortfield.replaceAll("[^A-Za-z0-9_.]", "");
		}
		if (sortdirection != null) {
			sortdirection = sortdirection.replaceAll("[^A-Za-z]", "");
		}
		
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring = sortstring + "surnamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring = sortstring + "givennamelow " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring = sortstring + "dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
			sortstring = sortstring + "numberofsodfindings " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring = sortstring + "vulnerabilitycount " + sortdirection;
		} else {
			sortstring = sortstring + sortfield + " " + sortdirection;
		}
		

		try {

			
			QueryParameters queryParameters = new QueryParameters();
			
			// The manager's id is bound inline in the first MATCH pattern, so the WHERE filters
			// that follow still apply to p.
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})\r\n";
			boolean first = true;
	
			// The same null rule applies here: every filter string except functionalarea must be
			// non-null.
			if (!surname.equals("")  || !givenname.equals("")  || !type.equals("") || !status.equals("") ||!sodfindings.equals("")||!vulnerability.equals("")  ) {
				first = true;		
				if (!surname.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE p.surnamelow contains" + " "
							+ queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}	
				if (!givenname.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}	
					statementfilter = statementfilter + "p.givennamelow contains" + " "
							+ queryParameters.addParameter("givenname", givenname, "p") + "\r\n";		
					first = false;
				}				
				if (!type.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					statementfilter = statementfilter + " p.type = " + queryParameters.addParameter("type", type, "p")
							+ "\r\n";
					first = false;	
				}		
				if (!status.equals("")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (status.equalsIgnoreCase("other")) {
						statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p")
								+ " ";
					}
					first = false;
				}								
				if (sodfindings.equals("no") || sodfindings.equals("yes")) {
					if (first) {
						statementfilter = statementfilter + " WHERE ";
					} else {
						statementfilter = statementfilter + " AND ";
					}
					if (sodfindings.equals("no")) {
						statementfilter = statementfilter + " NOT (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";
					} else if (sodfindings.equals("yes")){
						statementfilter = statementfilter + " (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(:SODFinding)\r\n";								
					}								
					first = false;
				}				
				if (!vulnerability.equals("")) {
					statementfilter = statementfilter + "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n" +
											"WHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc") + "\r\n";
					first = false;
				}				
			}
			
			if (responsiblefor.equals("dataareas")) {
				statementfilter = statementfilter + "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
			}
			
			if (functionalarea != null && !functionalarea.equals("")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0:Functionalarea) \r\n" + 
											"WHERE fa0.functionalareaid = " + queryParameters.addParameter("functionalareaid", functionalarea, "fa0") + "\r\n";
			}
			
						
			if (sodfindings.equals("low")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("medium")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			} else if (sodfindings.equals("high")) {
				statementfilter = statementfilter + "MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f0c:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa0c1:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(fa0c2:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f0c) \r\n";					
			}
			
			boolean criticalityFilterActive = sodfindings != null && (sodfindings.equals("low") || sodfindings.equals("medium") || sodfindings.equals("high"));
			String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? sodfindings : "", "rcrit");
		
			statementfilter = statementfilter + "\t\tWITH DISTINCT p \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n" + 
													"\t\twith p, count(DISTINCT d) as dataarearesponsiblecount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, count(DISTINCT v) as vulnerabilitycount \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, count(DISTINCT fa) as numberoffunctionalareas \r\n" + 
													"\t\tOPTIONAL MATCH(p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(fcrit:SODFinding) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit \r\n" + 
													"\t\tOPTIONAL MATCH (facrit:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, collect(DISTINCT facrit) as facritfas \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, fcrit, facritfas[0] as facrit1, facritfas[1] as facrit2 \r\n" + 
													"\t\tOPTIONAL MATCH (facrit1)-[rcrit:IN_CONFLICT]-(facrit2) \r\n" + 
													"\t\tOPTIONAL MATCH (so1crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so1crit)-[:ASSIGNED_TO]->(facrit1) \r\n" + 
													"\t\tOPTIONAL MATCH (so2crit:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(fcrit) WHERE (so2crit)-[:ASSIGNED_TO]->(facrit2) \r\n" + 
													"\t\tWITH p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n" + 
													"\t\tcollect(DISTINCT rcrit.criticality) as criticalities, \r\n" + 
													"\t\tcount(fcrit) as numberofsodfindingstotal, \r\n" + 
													"\t\tcount(CASE WHEN rcrit.criticality = " + activeCriticalityParam + " THEN fcrit END) as numberofsodfindingsfiltered \r\n" + 
													"\t\twith p, dataarearesponsiblecount, vulnerabilitycount, numberoffunctionalareas, \r\n"
													+ (criticalityFilterActive ?
													"\t\tnumberofsodfindingsfiltered as numberofsodfindings, " + activeCriticalityParam + " as highestcriticality \r\n"
													:
													"\t\tnumberofsodfindingstotal as numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\n"
													);
			statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, "
												+ "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, p.vulnerability as vulnerability, numberofsodfindings, dataarearesponsiblecount, numberoffunctionalareas, highestcriticality, vulnerabilitycount " + sortstring;
			
			log.debug("filterPersonsForManagerSeperationoffunction...[statement]: " + statementfilter);
			
			if (page == 0) {
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"persons", "person",
						queryParameters.getQueryParameters());
				
				return xml;
				
			} else {
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            try {
					XML xml = paging.getXML(
						queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xml;
	            } catch (GraphException e) {
					e.printStackTrace();
					return null;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerSeperationoffunction...[ERROR]: " + e);
			return null;
		}
	
	}


    public static  XML getSodFindingsForPerson(GadgetLogger log, String personid, String relationtype, String search, String criticality, String showall) {
        log.debug("getSodFindingsForPerson...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String relationshippattern = "HAS_SOD_FINDING|INHERITS_SOD_FINDING";
            // Relationship types cannot be passed as query parameters, so only the two known type
            // names are spliced into the pattern. Any other value, including null, falls back to
            // matching both types.
            if("HAS_SOD_FINDING".equals(relationtype) || "INHERITS_SOD_FINDING".equals(relationtype)) {
                relationshippattern = relationtype;
            }

            String statementCriticalityCounts, statementCountTotal, statementCountFilter, statementRows;
            String corematch = "" +
                    "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "})-[r:" + relationshippattern + "]->(f:SODFinding) \r\n" +
                    "WITH p, f, r \r\n" +
                    "MATCH (fa:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
                    "WITH p, f, r, collect(DISTINCT fa) as fas \r\n" +
                    "WITH p, f, r, fas[0] as fa1, fas[1] as fa2 \r\n" +
                    "OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n" +
                    "MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(fa1) \r\n" +
                    "MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(fa2) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2 \r\n";
            String detailmatch = "" +
                    "OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n" +
                    "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(acc1:Account)-[:HAS_PERMISSION]->(so1) \r\n" +
                    "OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(acc1) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2, app1, collect(DISTINCT acc1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n" +
                    "OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n" +
                    "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(acc2:Account)-[:HAS_PERMISSION]->(so2) \r\n" +
                    "OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(acc2) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT acc2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";
            // A null or empty criticality means no criticality filter.
            boolean isCriticalityFilter = (null != criticality && !criticality.equals("")) ? true : false;
            // The parameter is compared against coalesce(c.criticality, ''), so a finding without
            // a conflict edge never matches a non-empty filter value.
            String criticalityclause = (isCriticalityFilter) ? "WHERE coalesce(c.criticality, '') = " + queryParameters.addParameter("criticality", criticality, "c") + " \r\n" : "";
            boolean isSearchFilter = (null != search && !search.equals("")) ? true : false;
            String searchclause = "";
            if(isSearchFilter) {
                // Both the search text and the names it is compared with are lowercased, which
                // makes the CONTAINS match case-insensitive.
                String searchparam = queryParameters.addParameter("search", search.toLowerCase(), "f");
                String searchclausepart = "toLower(so1.name) CONTAINS " + searchparam + " OR toLower(so2.name) CONTAINS " + searchparam;
                // parentheses keep the OR clause together when it follows the criticality condition
                searchclause = (isCriticalityFilter) ? "AND (" + searchclausepart + ") \r\n" : "WHERE " + searchclausepart + " \r\n";
            }
            String returnpart = "RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n" +
                    "sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n" +
                    "sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";
            // The criticality counts use only the core match, so they ignore both the criticality
            // and the search filter. They always reflect every finding of the person.
            statementCriticalityCounts = corematch + returnpart;
            // The total applies the criticality filter but not the search text. The filtered count
            // below applies both.
            statementCountTotal = corematch + criticalityclause + "RETURN count(f) as findingcount";
            statementCountFilter = corematch + criticalityclause + searchclause + "RETURN count(f) as findingcount";
            String orderandlimitpart = "RETURN f.findingid as findingid, \r\n" +
                    "f.created as created, \r\n" +
                    "coalesce(c.criticality, '') as criticality, \r\n" +
                    "type(r) as relationtype, \r\n" +
                    "p.givenname as givenname, p.surname as surname, \r\n" +
                    "so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n" +
                    "so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n" +
                    "ORDER BY f.created DESC";
            boolean isShowall = ((null != showall) && (showall.equalsIgnoreCase("true"))) ? true : false;
            // Rows are capped at 10 unless showall is "true" in any letter case. The cap follows
            // ORDER BY, so it keeps the 10 newest findings by created.
            orderandlimitpart += (isShowall) ? "" : " \r\nLIMIT 10";
            // The filter clauses must come directly after the final WITH of the core match, before
            // the detail OPTIONAL MATCHes. This way the account and application lookups run only
            // for rows that survive the filters.
            statementRows = corematch + criticalityclause + searchclause + detailmatch + orderandlimitpart;
            log.debug("getSodFindingsForPerson...[statementCriticalityCounts]: " + statementCriticalityCounts);
            log.debug("getSodFindingsForPerson...[statementCountTotal]: " + statementCountTotal);
            log.debug("getSodFindingsForPerson...[statementCountFilter]: " + statementCountFilter);
            log.debug("getSodFindingsForPerson...[statementRows]: " + statementRows);
            // All four statements receive the same parameter map, so each gets the parameters that
            // only the others use.
            XML sodfindingcriticalitycounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
            XML sodfindingcounttotal = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML sodfindingcountfilter = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML sodfindings = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());
            // The sum and count aggregates return one row even when the person has no findings, so
            // these nodes carry 0 rather than being absent.
            sodfindings.appendNode("sodfindingcountlow", sodfindingcriticalitycounts.findNode("//lowcount").getText());
            sodfindings.appendNode("sodfindingcountmedium", sodfindingcriticalitycounts.findNode("//mediumcount").getText());
            sodfindings.appendNode("sodfindingcounthigh", sodfindingcriticalitycounts.findNode("//highcount").getText());
            sodfindings.appendNode("sodfindingcount", sodfindingcounttotal.findNode("//findingcount").getText());
            sodfindings.appendNode("sodfindingcountfilter", sodfindingcountfilter.findNode("//findingcount").getText());

            return sodfindings;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodFindingsForPerson...[ERROR]: " + e);
            // Any GraphException is logged and turned into a null result, so callers must handle
            // null.
            return null;
        }
    }

    public static  XML getSodfindingCriticalityCountsForPersons(GadgetLogger log) {
        log.debug("getSodfindingCriticalityCountsForPersons...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statement = "" +
                    "MATCH (p:Person) \r\n" +
                    "WITH count(p) as personcount \r\n" +
                    "OPTIONAL MATCH (p1:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f1) \r\n" +
                    "WITH personcount, count(DISTINCT p1) as lowcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (p2:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f2) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, count(DISTINCT p2) as mediumcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (p3:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f3:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f3) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, count(DISTINCT p3) as highcriticalitypersoncount \r\n" +
                    "RETURN personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, highcriticalitypersoncount";
            log.debug("getSodfindingCriticalityCountsForPersons...[statement]: " + statement);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodfindingCriticalityCountsForPersons...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getSodfindingCriticalityCountsForPersonsManager(GadgetLogger log, String manageruniqueid) {
        log.debug("getSodfindingCriticalityCountsForPersonsManager...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statement = "" +
                    "MATCH (man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})-[:IS_PERSONMANAGER]->(p:Person) \r\n" +
                    "WITH man, count(p) as personcount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p1:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f1) \r\n" +
                    "WITH man, personcount, count(DISTINCT p1) as lowcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p2:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f2) \r\n" +
                    "WITH man, personcount, lowcriticalitypersoncount, count(DISTINCT p2) as mediumcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p3:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f3:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f3) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, count(DISTINCT p3) as highcriticalitypersoncount \r\n" +
                    "RETURN personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, highcriticalitypersoncount";
            log.debug("getSodfindingCriticalityCountsForPersonsManager...[statement]: " + statement);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodfindingCriticalityCountsForPersonsManager...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getFunctionalareasForPersonSodFindings(GadgetLogger log, String personid, String functionalName, String showall) {
        log.debug("getFunctionalareasForPersonSodFindings...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statementAll, statementFilter, statementRows;
            String matchpart = "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "})-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" +
                    "WITH p, f, fa \r\n";
            // OPTIONAL keeps areas that have no assigned security object in this finding. Their
            // permissioncount is 0.
            String optionalpart = "OPTIONAL MATCH (f)<-[:INVOLVED_IN_SOD_FINDING]-(so:SecurityObject)-[:ASSIGNED_TO]->(fa) \r\n";
            String returnpart = "RETURN fa.functionalareaid as functionalareaid, fa.name as name, count(DISTINCT so) as permissioncount ORDER BY name";
            statementAll = matchpart + optionalpart + returnpart;
            statementFilter = matchpart;
            boolean isSearchPart = ((null != functionalName)&&(!functionalName.equals(""))) ? true : false;
            // A null or empty functionalName leaves the filter statement equal to the unfiltered
            // one.
            statementFilter += (isSearchPart) ? "WHERE toLower(fa.name) CONTAINS " + queryParameters.addParameter("functionalName", functionalName.toLowerCase(), "fa") + " \r\n" : "";
            statementFilter += optionalpart + returnpart;
            boolean isShowall = ((null != showall) && (showall.equalsIgnoreCase("true"))) ? true : false;
            // LIMIT is appended after ORDER BY name, so without showall the first 10 areas by name
            // are returned. The counts below come from the unlimited statements.
            statementRows = statementFilter + ((isShowall) ? "" : " LIMIT 10");
            log.debug("getFunctionalareasForPersonSodFindings...[statementAll]: " + statementAll);
            log.debug("getFunctionalareasForPersonSodFindings...[statementFilter]: " + statementFilter);
            XML functionalareas_all = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementFilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            // The counts are taken from the number of returned rows, one per distinct functional
            // area, not from a count query.
            long sodfindingcount = functionalareas_all.countNodesByXpath("//functionalareas/functionalarea");
            long sodfindingcountfilter = functionalareas.countNodesByXpath("//functionalareas/functionalarea");
            XML functionalareasrows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            functionalareasrows.appendNode("functionalareacount", Long.toString(sodfindingcount));
            functionalareasrows.appendNode("functionalareacountfilter", Long.toString(sodfindingcountfilter));
            return functionalareasrows;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getFunctionalareasForPersonSodFindings...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getSeparationOfFunctionCountsForPerson(GadgetLogger log, String personid, String criticality) {
        log.debug("getSeparationOfFunctionCountsForPerson...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String p = "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "}) \r\n";
            String sc;
            boolean isCriticality = ((null != criticality)&&(!criticality.equals(""))) ? true : false;
            // The parameter is registered even when no criticality is given, with '' as its value.
            // Only the CASE form below refers to it.
            String criticalityparam = queryParameters.addParameter("criticality", (isCriticality) ? criticality : "", "rcrit");
            // A CASE without ELSE yields null for non-matching rows, and count skips nulls, so
            // only findings whose conflict edge has the requested criticality are counted. A
            // person without findings gets 0.
            String counts = (isCriticality) ? "count(CASE WHEN rcrit.criticality = " + criticalityparam + " THEN f END) as sodfindingcount" : "count(f) as sodfindingcount";
            String optionalpart = "OPTIONAL MATCH (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding) \r\n" +
                    "OPTIONAL MATCH (fa1:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
                    "WITH p, f, collect(DISTINCT fa1) as fas \r\n" +
                    "WITH p, f, fas[0] as ffa1, fas[1] as ffa2 \r\n" +
                    "OPTIONAL MATCH (ffa1)-[rcrit:IN_CONFLICT]-(ffa2) \r\n" +
                    "OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(ffa1) \r\n" +
                    "OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(ffa2) \r\n" +
                    "WITH p, " + counts + " \r\n";
            // Functional areas are counted over all of the person's findings, regardless of the
            // criticality filter. DISTINCT counts an area shared by several findings once.
            String returnpart = "OPTIONAL MATCH (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" +
                    "RETURN p.globaluniqueid as globaluniqueid, sodfindingcount, count(DISTINCT fa) as functionalareacount";
            sc = p + optionalpart + returnpart;
            log.debug("getSeparationOfFunctionCountsForPerson...[statement]: " + sc);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(sc, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSeparationOfFunctionCountsForPerson...[ERROR]: " + e);
            return null;
        }
    }

	
	/**
	 * Builds a paged or unpaged person list for one manager's risk analysis. surname, givenname,
	 * type, status, riskscore, vulnerability and responsiblefor must not be null because equals is
	 * called on them; dataarea, sortfield and sortdirection may be null. Returns null when the
	 * graph query fails.
	 */
	public static XML filterPersonsForManagerRiskanalysis(GadgetLogger log, String manageruniqueid, String surname, String givenname, String responsiblefor, String riskscore, String dataarea, String vulnerability, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection) {
		log.debug("filterPersonsForManagerRiskanalysis...[Datahelper]...running");
		
		String maxRiskscorePersons = Double.toString(3.993000000000001);
		String thresholdWarningPerson = Double.toString(1.3310000000000004);
		String thresholdErrorPerson = Double.toString(2.662000000000001);
		
		// sort direction and sort field are written into the query, so only known forms may pass
		if (sortdirection == null || !(sortdirection.equalsIgnoreCase("ASC") || sortdirection.equalsIgnoreCase("DESC")
				|| sortdirection.equalsIgnoreCase("ASCENDING") || sortdirection.equalsIgnoreCase("DESCENDING"))) {
			// An unknown or null direction becomes empty, and the database then applies its
			// default ascending order.
			sortdirection = "";
		}
				
		String sortstring = "ORDER BY ";
		if (sortfield != null && sortfield.equals("surname")) {
			sortstring +="toLower(surname) " + sortdirection;
		} else if (sortfield != null && sortfield.equals("givenname")) {
			sortstring +="toLower(givenname) " + sortdirection;
		} else if (sortfield != null && sortfield.equals("responsibility")) {
			sortstring +="dataarearesponsiblecount " + sortdirection;
		} else if (sortfield != null && sortfield.equals("riskscore")) {
			sortstring +="CASE WHEN riskscore IS NULL THEN 0 ELSE toFloat(riskscore) END " + sortdirection;
		} else if (sortfield != null && sortfield.equals("vulnerability")) {
			sortstring +="vulnerabilitycount " + sortdirection;
		} else if (String.valueOf(sortfield).matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			sortstring +=sortfield + " " + sortdirection;
		} else {
			// When the sort field is not usable, the ORDER BY clause is dropped completely,
			// because a bare "ORDER BY " would not parse.
			sortstring = "";
		}
		
		try {	
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter =  "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})\r\n";
					
			// Filtering
			if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("") || !riskscore.equals("") || !vulnerability.equals("")) {
				boolean first = true;
	
				if (!surname.equals("")) {
					first = false;
					statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
				}
				if (!givenname.equals("")) {
					
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
					first = false;
				}
				if (!type.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
					first = false;
				}
				if (!status.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					if (status.equalsIgnoreCase("other")) {
						// "other" matches every status outside the six listed values. The literals
						// are fixed in the query, so no parameter is added.
						statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else {
						statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
					}
					
					first = false;
				}
				if (!riskscore.equals("")) {
					if (first) {
						statementfilter += " WHERE ";
					} else {
						statementfilter += " AND ";
					}
					
					// The buckets split on the same thresholds that are appended to the result.
					// "no" covers both a missing score and a score of 0; "normal" starts strictly
					// above 0; each upper bound is exclusive.
					if (riskscore.equals("no")) {
						statementfilter += " (p.riskscore IS NULL OR toFloat(p.riskscore) = 0)\r\n";
					} else if (riskscore.equals("normal")) {
						statementfilter += " (toFloat(p.riskscore) > 0 AND toFloat(p.riskscore) < "+thresholdWarningPerson+")\r\n";
					} else if (riskscore.equals("increased")) {
						statementfilter += " (toFloat(p.riskscore) >= "+thresholdWarningPerson+" AND toFloat(p.riskscore) < "+thresholdErrorPerson+")\r\n";
					} else if (riskscore.equals("high")) {
						statementfilter += " (toFloat(p.riskscore) >= "+thresholdErrorPerson+")\r\n";
					}
					
					
					first = false;
				}
				if (!vulnerability.equals("")) {
					// The vulnerability filter opens a new MATCH with its own WHERE, so it does
					// not join the WHERE/AND chain above. It keeps only persons that have a
					// vulnerability owned by the given configuration.
					statementfilter += "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\nWHERE vc.vulnerabilityconfigurationid = " + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc") + " \r\n";
					first = false;
				}
			}
			
			
			// With "dataareas", only persons responsible for at least one data area remain. The
			// aggregation below counts these areas again through its own OPTIONAL MATCH.
			if (responsiblefor.equals("dataareas")) {
				statementfilter += "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d0:Dataarea) \r\n";
			}
			if (dataarea != null && !dataarea.equals("")) {
				// This line has no trailing line break. The aggregation text that follows starts
				// with tabs, which keeps the tokens separated.
				statementfilter += "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d1:Dataarea) \r\nWHERE d1.dataareaid = " +queryParameters.addParameter("dataareaid", dataarea, "d1");  
			}
			
			// Aggregation
			statementfilter+="\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					+ "\t\twith p, count(DISTINCT d) as dataarearesponsiblecount, collect(DISTINCT d) as dataarearesponsibledataareas \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, reduce(maxrank = 0, da IN dataarearesponsibledataareas | \r\n"
					+ "\t\t  CASE \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
					+ "\t\t    ELSE maxrank \r\n"
					+ "\t\t  END \r\n"
					+ "\t\t) AS dataarearesponsiblecriticalityrank \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, CASE dataarearesponsiblecriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataarearesponsiblecriticality \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, count(DISTINCT d) as dataareacount, collect(DISTINCT d) as dataareadataareas \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, reduce(maxrank = 0, da IN dataareadataareas | \r\n"
					+ "\t\t  CASE \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
					+ "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
					+ "\t\t    ELSE maxrank \r\n"
					+ "\t\t  END \r\n"
					+ "\t\t) AS dataareacriticalityrank \r\n"
					+ "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality \r\n"
				    + "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, count(DISTINCT v) as vulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account) \r\n"
					+ "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount, max(acc.riskscore) as acc_maxriskscore \r\n"; 
					
			// Persons without accounts get acc_maxriskscore 0 instead of null. The sort string is
			// appended last, so it can only refer to the returned aliases.
			statementfilter += "RETURN p.surname as surname, p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, p.riskscore as riskscore, p.vulnerability as vulnerability, coalesce(acc_maxriskscore, 0) AS acc_maxriskscore, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount " + sortstring;
				
			log.debug("filterPersonsForManagerRiskanalysis...[statement]: " + statementfilter);
			
			// page 0 means no paging: the whole result is fetched with bound parameters.
			if (page == 0) {
				///////// no paging
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			
				// The bucket thresholds and the maximum score are sent with the rows, so the
				// client can classify scores the same way as the riskscore filter.
				xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
				xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
				xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
				return xml;
			}
			else {
				///////// paging
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try {
					XML xml = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
					xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
					xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
					return xml;
				} catch (GraphException e) {
					// A failure here is only printed and not logged. The method then goes on to
					// return null.
					e.printStackTrace();
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerRiskanalysis...[ERROR]: " + e);
		}
		return null;
	}

	public static XML getRiskscoreDetailsForPerson(GadgetLogger log, String globaluniqueid) {

		log.debug("getRiskscoreDetailsForPerson...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			// Only accounts with a positive risk score that are owned by an application are
			// listed, highest score first. An account reached through several applications gives
			// one row per application.
			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)<-[:OWNS_ACCOUNT]-(app:Application) \r\n"
					+ "WHERE toFloat(acc.riskscore) > 0 \r\n"
					+ "RETURN DISTINCT acc.globaluniqueid as globaluniqueid, acc.name as name, acc.status as status, acc.type as type, acc.riskscore as riskscore, acc.vulnerability as vulnerability, app.name as systemname, app.systemid as systemid, p.globaluniqueid as person_globaluniqueid ORDER BY toFloat(riskscore) DESC";
			
			
			log.debug("getRiskscoreDetailsForPerson...[statement]: " + statementfilter);

			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "accounts", "account", queryParameters.getQueryParameters());
			// These are fixed account-level thresholds, separate from the person-level values in
			// filterPersonsForManagerRiskanalysis.
			accounts.appendNode("maxRiskscoreAccount", Double.toString(3.630000000000001));
			accounts.appendNode("thresholdWarningAccount", Double.toString(1.2100000000000002));
			accounts.appendNode("thresholdErrorAccount", Double.toString(2.4200000000000004));
			return accounts;
			
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getRiskscoreDetailsForPerson...[ERROR]: " + e);
		}

		return null;
	}
	
    // getTopRiskPermissionsForAccount
    // get top risk permissions for a specific neo4j account in gadget
    public static XML getTopRiskPermissionsForAccount(GadgetLogger log, String accountid, String systemid) {

        log.debug("getTopRiskPermissionsForAccount...[Datahelper]...running");

        try {
                QueryParameters queryParameters = new QueryParameters();

                // The account must be owned by the given application, otherwise the result is
                // empty. Only permissions with positive criticality count, and at most the three
                // most critical are returned.
                String statementfilter = 
                                "MATCH(acc:Account {globaluniqueid: " + queryParameters.addParameter("accountid", accountid, "acc") + "})<-[:OWNS_ACCOUNT]-(app:Application {systemid: " + queryParameters.addParameter("systemid", systemid, "app") + "}) \r\n"
                                + "MATCH(acc)-[:HAS_PERMISSION]->(so:SecurityObject) \r\n"
                                + "WHERE so.criticality > 0 \r\n"
                                + "RETURN DISTINCT so.globaluniqueid as globaluniqueid, so.name as name, so.criticality as criticality, so.description as description, so.type as type ORDER BY criticality DESC LIMIT 3";
                
                
                log.debug("getTopRiskPermissionsForAccount...[statement]: " + statementfilter);

                XML permissions = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
                // Permission criticality uses the plain thresholds 1 and 2, with a maximum of 3.
                permissions.appendNode("maxRiskscorePermission", Double.toString(3.000000000000000));
                permissions.appendNode("thresholdWarningPermission", Double.toString(1));
                permissions.appendNode("thresholdErrorPermission", Double.toString(2));
                return permissions;
                
        } catch (GraphException e) {
                e.printStackTrace();
                log.error("getTopRiskPermissionsForAccount...[ERROR]: " + e);
        }

        return null;
    }

	/**
	 * Lists the data areas a person reaches through account, permission and access edges, together
	 * with the owning application. The result is limited to 10 rows unless showall is "true".
	 */
	public static XML filterDataareasForPerson(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall) {

		log.debug("filterDataareasForPerson...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				// This WHERE belongs to the first MATCH and narrows the data areas. Case is
				// ignored only on the stored side, so the name filter is expected in lower case.
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			statementfilter += "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";

			if (applicationname != null && !applicationname.equals("")) {
				// This WHERE belongs to the application MATCH, so it filters applications
				// independently of the data-area filter.
				statementfilter += " WHERE tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}

			// Several access edges can lead to the same data area and application. Each scope is
			// mapped to a rank (no=0, little=1, middle=2, all=3), the maximum is taken and mapped
			// back; unknown values count as "no". Example: read scopes "little" and "all" give
			// "all".
			statementfilter +=  "WITH d, app, p,\r\n" +
		               "     MAX(\r\n" +
		               "         CASE r.scoperead\r\n" +
		               "             WHEN 'no' THEN 0\r\n" +
		               "             WHEN 'little' THEN 1\r\n" +
		               "             WHEN 'middle' THEN 2\r\n" +
		               "             WHEN 'all' THEN 3\r\n" +
		               "             ELSE 0\r\n" +
		               "         END\r\n" +
		               "     ) AS maxReadRank,\r\n" +
		               "     MAX(\r\n" +
		               "         CASE r.scopewrite\r\n" +
		               "             WHEN 'no' THEN 0\r\n" +
		               "             WHEN 'little' THEN 1\r\n" +
		               "             WHEN 'middle' THEN 2\r\n" +
		               "             WHEN 'all' THEN 3\r\n" +
		               "             ELSE 0\r\n" +
		               "         END\r\n" +
		               "     ) AS maxWriteRank\r\n" +
		               "WITH d, app, p,\r\n" +
		               "     CASE maxReadRank\r\n" +
		               "         WHEN 3 THEN 'all'\r\n" +
		               "         WHEN 2 THEN 'middle'\r\n" +
		               "         WHEN 1 THEN 'little'\r\n" +
		               "         ELSE 'no'\r\n" +
		               "     END AS scoperead,\r\n" +
		               "     CASE maxWriteRank\r\n" +
		               "         WHEN 3 THEN 'all'\r\n" +
		               "         WHEN 2 THEN 'middle'\r\n" +
		               "         WHEN 1 THEN 'little'\r\n" +
		               "         ELSE 'no'\r\n" +
		               "     END AS scopewrite\r\n" +
            "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, scoperead, scopewrite, app.name as app_name, p.globaluniqueid as person_globaluniqueid \r\n" +
            "ORDER BY name";
			// The limit comes after ORDER BY name, so the first 10 names alphabetically are
			// returned.
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}

			log.debug("filterDataareasForPerson...[statement]: " + statementfilter);

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPerson...[ERROR]: " + e);
		}

		return null;
	}
	
	/**
	 * Despite the alias, this counts the distinct applications through which the person reaches
	 * any data area, not the data areas themselves.
	 */
	public static XML filterDataareasForPersonCount(GadgetLogger log, String globaluniqueid) {

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n"
					+ "RETURN count(DISTINCT app) as dataareacount";

			// The wrapper node holds a single row, and getFirstChild returns that row's node.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPersonCount...[ERROR]: " + e);
		}

		return null;
	}
	/**
	 * This is the filtered counterpart of the count above. It uses the same WHERE placement as
	 * filterDataareasForPerson, so the counts match the list before its limit of 10.
	 */
	public static XML filterDataareasForPersonCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			statementfilter += "MATCH(acc)<-[:OWNS_ACCOUNT]-(app:Application) \r\n";

			if (applicationname != null && !applicationname.equals("")) {
				statementfilter += " WHERE tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			}
			statementfilter += "RETURN count(DISTINCT app) as dataareacountfilter";

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPersonCount...[ERROR]: " + e);
		}

		return null;
	}
	

	public static XML filterDataareasForResponsible(GadgetLogger log, String globaluniqueid, String name, String showall) {

		log.debug("filterDataareasForResponsible...[Datahelper]...running");

		try {
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";

			if (name != null && !name.equals("")) {
				statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			}

			// The limit of 10 applies after sorting by name unless showall is "true", ignoring
			// case.
			statementfilter += "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			if (showall == null || !showall.equalsIgnoreCase("true")) {
				statementfilter += " limit 10";
			}

			log.debug("filterDataareasForResponsible...[statement]: " + statementfilter);

			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsible...[ERROR]: " + e);
		}

		return null;
	}
	/*
 * Static query helpers that read and change data areas, functional areas and
 * vulnerability configurations through the shared Governance connection.
 */
	
	public static XML filterDataareasForResponsibleCount(GadgetLogger log, String globaluniqueid){

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid",globaluniqueid,"p")+"})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					+ "RETURN count(DISTINCT d) as dataarearesponsiblecount";
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts",
					"dataareacount",queryParameters.getQueryParameters()).getFirstChild();
			return accounts;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsibleCount...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML filterDataareasForResponsibleCount(GadgetLogger log, String globaluniqueid, String name){

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid",globaluniqueid,"p")+"})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					;
			if (name != null && !name.equals(""))
				statementfilter = statementfilter + " WHERE tolower(d.name) contains " + queryParameters.addParameter("name",name,"d") + "\r\n";

					statementfilter = statementfilter + "RETURN count(DISTINCT d) as dataarearesponsiblecountfilter";
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts",
					"dataareacountfilter",queryParameters.getQueryParameters()).getFirstChild();
			return accounts;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsibleCount...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getAllDataareasForAllPersons(GadgetLogger log){
		log.debug("getAllDataareasForAllPersons...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getAllDataareasForAllPersons...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas",
					"dataarea",queryParameters.getQueryParameters());
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllDataareasForAllPersons...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getAllFunctionalareasForAllPersonsSodfindings(GadgetLogger log){
		log.debug("getAllFunctionalareasForAllPersonsSodfindings...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n"
					+ "RETURN DISTINCT fa.functionalareaid as functionalareaid, fa.name as name ORDER BY name";
			log.debug("getAllFunctionalareasForAllPersonsSodfindings...[statement]: "+statementfilter);
			XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas",
					"functionalarea",queryParameters.getQueryParameters());
			return functionalareas;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllFunctionalareasForAllPersonsSodfindings...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getDataareasForManager(GadgetLogger log, String manageruniqueid){
		log.debug("getDataareasForManager...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("manageruniqueid",manageruniqueid,"man")+"})\r\n"
					+ "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getDataareasForManager...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas",
					"dataarea",queryParameters.getQueryParameters());
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForManager...[ERROR]: "+ e);
			return null;
		}
		
	}

	public static XML filterVulnerabilityConfigurations(GadgetLogger log, String name, String description, String type, String responsible, String status, String criticality, 
			String vulnerabilities, String sortfield, String sortdirection, int pagesize, int page){
		log.debug("filterVulnerabilityConfigurations...[Datahelper]...running");
		String sortstring = "";
		if (sortfield != null && sortfield.equals("standard"))
			sortstring = "toLower(name) ASC ";
		else if (sortfield != null && sortfield.equals("name"))
			sortstring = "toLower(name) " + sortdirection;
		else if (sortfield != null && sortfield.equals("responsible"))
			sortstring = "responsiblesurname " + sortdirection + ", responsiblegivenname " + sortdirection;
		else if (sortfield != null && sortfield.equals("description"))
			sortstring = "toLower(description) " + sortdirection;
		else if (sortfield != null && sortfield.equals("vulnerabilities"))
			sortstring = "toFloat(handledvulnerabilitypercentage) " + sortdirection;
		else if (sortfield != null && sortfield.equals("criticality"))
			sortstring = "CASE criticality \r\n"
					+ "  WHEN 'no' THEN 0 \r\n"
					+ "  WHEN 'low' THEN 1 \r\n"
					+ "  WHEN 'medium' THEN 2 \r\n"
					+ "  WHEN 'high' THEN 3 \r\n"
					+ "  ELSE NULL \r\n"
					+ "END "+ sortdirection;
		else sortstring = sortfield + " " + sortdirection;
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(vc:VulnerabilityConfiguration) \r\n";
			if (!name.equals("") || !description.equals("") || !type.equals("") || !status.equals("") || !criticality.equals("")) {
				boolean first=true;
				if (!name.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE vc.name contains " + queryParameters.addParameter("name",name,"vc") + "\r\n";
				}
				if (!description.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + "vc.description contains " + queryParameters.addParameter("description",description,"vc") + "\r\n";
					first = false;
				}
				if (!type.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.type = " + queryParameters.addParameter("type",type,"vc") + "\r\n";
					first = false;
				}
				if (!status.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.status = " + queryParameters.addParameter("status", status,"vc") + "\r\n";
					first = false;
				}
				if (!criticality.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.criticality = " + queryParameters.addParameter("criticality",criticality,"vc") + "\r\n";
					first = false;
				}
			}
			
			if (!responsible.equals("")) {
				statementfilter = statementfilter + "MATCH(vc)<-[:IS_VULNERABILITYRESPONSIBLE]-(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid",responsible,"p")+"}) \r\n";
				
			}
			else 
				statementfilter = statementfilter + "OPTIONAL MATCH(vc)<-[:IS_VULNERABILITYRESPONSIBLE]-(p:Person)\r\n";
			
			statementfilter = statementfilter + "OPTIONAL MATCH (vc)-[:OWNS_VULNERABILITY]->(v1:Vulnerability)\r\n"
					+ "WITH vc, p, count(v1) as totalvulnerabilitycount\r\n"
					+ "OPTIONAL MATCH (vc)-[:OWNS_VULNERABILITY]->(v2:Vulnerability)\r\n"
					+ "WHERE NOT (v2.status IN ['new', 'reset']) \r\n"
					+ "WITH vc, p, totalvulnerabilitycount, count(v2) as handledvulnerabilitycount\r\n";
			
			if (!vulnerabilities.equals(""))
			{
				statementfilter = statementfilter + " WHERE toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 ";
				if (vulnerabilities.equalsIgnoreCase("nothing"))
					statementfilter = statementfilter + " = 0 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("full"))
					statementfilter = statementfilter + " >= 100 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("notfull"))
					statementfilter = statementfilter + " < 100 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less10"))
					statementfilter = statementfilter + " < 10 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less20"))
					statementfilter = statementfilter + " < 20 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less50"))
					statementfilter = statementfilter + " < 50 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("over50"))
					statementfilter = statementfilter + " > 50 \r\n";
			}

			statementfilter = statementfilter + "RETURN \r\n"
					+ "vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, \r\n"
					+ "vc.name as name, \r\n"
					+ "vc.description as description, \r\n"
					+ "vc.type as type, \r\n"
					+ "vc.criticality as criticality, \r\n"
					+ "vc.status as status, \r\n"
					+ "p.surname as responsiblesurname,\r\n"
					+ "p.givenname as responsiblegivenname,\r\n"
					+ "totalvulnerabilitycount, \r\n"
					+ "handledvulnerabilitycount, \r\n"
					+ "apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilitypercentage\r\n"
					+ "ORDER BY " + sortstring;
			
			log.debug("filterVulnerabilityConfigurations...[statement]: "+statementfilter);


			if (page == 0)
			{
				XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilityconfigurations",
						"vulnerabilityconfiguration",queryParameters.getQueryParameters());
				return accounts;
			}
			else
			{
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				XML xmlPage;
				try {					
					xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter),
							"vulnerabilityconfigurations", "vulnerabilityconfiguration", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					//paging failed, fall back to the unpaged result
					e.printStackTrace();

					XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilityconfigurations",
							"vulnerabilityconfiguration",queryParameters.getQueryParameters());
					return certificationconfigurations;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterVulnerabilityConfigurations...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static boolean addVulnerabilityConfiguration(GadgetLogger log, DACSession dacsession, String name, String description, String type,
			String criticality, String method, String filter, String policy, String firsthandler, String firsthandlerUniqueid, String responsible,
			String status, String notetext, String notelink, String handlertype, String mailondetection, String recipientsondetection, String mailonfirstreminder,
			String recipientsonfirstreminder, String mailonsecondreminder, String recipientsonsecondreminder, String mailonoverdue, 
			String recipientsonoverdue, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("addVulnerabilityConfiguration... Datahelper()... running... ");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String vulnerabilityconfigurationid = dacaction.getGovernanceVulnerabilityDataHelper().getNextVulnerabilityconfigurationid();

		if (notelink != null && !notelink.isBlank() && !notelink.startsWith("https://") && !notelink.startsWith("http://") && !notelink.startsWith("//") ) //insert prefix
			notelink = "https://" + notelink;
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "CREATE (vc:VulnerabilityConfiguration { "
				+ "vulnerabilityconfigurationid: "+ queryParameters.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")
				+ ", name : "+ queryParameters.addParameter("name",name,"vc") 
				+ ", description : "+ queryParameters.addParameter("description",description,"vc") + ", \r\n"
				+ "\t\t\ttype : "+ queryParameters.addParameter("type",type,"vc") 
				+ ", status : "+ queryParameters.addParameter("status",status,"vc") 
				+ ", criticality : "+ queryParameters.addParameter("criticality",criticality,"vc") + ", \r\n"
				+ "\t\t\tmethod : "+ queryParameters.addParameter("method",method,"vc") 
				+ ", filter : "+ queryParameters.addParameter("filter",filter,"vc") 
				+ ", policy : "+ queryParameters.addParameter("policy",policy,"vc")+ ", \r\n"
				+ "\t\t\tfirsthandler : "+ queryParameters.addParameter("firsthandler",firsthandler,"vc")+ ", \r\n"
				+ "\t\t\tfirsthandleruniqueid : "+ queryParameters.addParameter("firsthandlerUniqueid",firsthandlerUniqueid,"vc") + ", \r\n"
				+ "\t\t\tnotetext : "+ queryParameters.addParameter("notetext",notetext,"vc") + ", notelink: " + queryParameters.addParameter("notelink",notelink,"vc") + ", handlertype: "+ queryParameters.addParameter("handlertype",handlertype,"vc") + ", \r\n"
				+ "\t\t\tmailondetection : "+ queryParameters.addParameter("mailondetection",mailondetection,"vc") + ", mailonfirstreminder: "+ queryParameters.addParameter("mailonfirstreminder",mailonfirstreminder,"vc")+ ", mailonsecondreminder: "+ queryParameters.addParameter("mailonsecondreminder",mailonsecondreminder,"vc") + ", mailonoverdue: "+ queryParameters.addParameter("mailonoverdue",mailonoverdue,"vc") +" , \r\n"
				+ "\t\t\trecipientsondetection : " + recipientsondetection +", recipientsonfirstreminder: " + recipientsonfirstreminder + ", recipientsonsecondreminder: " + recipientsonsecondreminder + ", recipientsonoverdue: " + recipientsonoverdue +" , \r\n"
				+ "\t\t\tactioninitiatoruniqueid : "+ queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"vc")+ ", " + "actioninitiatorname: "+ queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"vc")+ ", "+ "actioninitiatoruniqueidpropertyname: "+ queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"vc") +", " + "actioninitiatorobjecttype: "+ queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"vc") + " })";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
		//add the relation
		QueryParameters queryParametersRelation = new QueryParameters();
		statement = "MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: "+ queryParametersRelation.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+ "}) " 
				+ "MATCH(p:Person {globaluniqueid: "+ queryParametersRelation.addParameter("globaluniqueid",responsible,"p")+ "}) " 
				+ "CREATE (vc)<-[rel:IS_VULNERABILITYRESPONSIBLE]-(p) " + "set rel.actioninitiatoruniqueid = "+ queryParametersRelation.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel") 
				+ ", \r\nrel.actioninitiatorobjecttype = "+ queryParametersRelation.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel") + ", \r\n"
				+ "rel.actioninitiatorname = "+ queryParametersRelation.addParameter("actioninitiatorname",actioninitiatorname,"rel")+ ", \r\n"
				+ "rel.actioninitiatoruniqueidpropertyname = "+ queryParametersRelation.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel")+ ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParametersRelation.getQueryParameters());
		} catch (GraphException e) {
			log.error("addVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
		if (status.equalsIgnoreCase("active"))
			dacaction.getGovernanceVulnerabilityDataHelper().checkVulnerabilityConfiguration();
		
		return true;
	
	}
	
	public static boolean deleteVulnerabilityConfiguration(GadgetLogger log, String vulnerabilityconfigurationid) {
		//delete the vulnerabilities of the configuration in batches first
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("vulnerabilityconfigurationid", vulnerabilityconfigurationid);
			
		String statement = "CALL apoc.periodic.iterate(' MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: $vulnerabilityconfigurationid})-[:OWNS_VULNERABILITY]->(v:Vulnerability) \r\n "
				+ " RETURN v',' DETACH DELETE v',{batchSize:1000, params:{vulnerabilityconfigurationid:$vulnerabilityconfigurationid}}) YIELD batches, total RETURN total";

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, mParameters);
		} catch (GraphException e) {
			log.error("deleteVulnerabilityConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}

		QueryParameters queryParameters = new QueryParameters();
		statement= "MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: "+queryParameters.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+ "}) DETACH DELETE vc";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
			return true;
		} catch (GraphException e) {
			log.error("deleteVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
	}
	
	public static XML getAllVulnerabilitiesForAllPersons(GadgetLogger log){
		log.debug("getAllVulnerabilitiesForAllPersons...[Datahelper]...running");
		try {

			String statementfilter = "MATCH(p:Person)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"
					+ "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name ORDER BY name";
			log.debug("getAllVulnerabilitiesForAllPersons...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities",
					"vulnerability");
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllVulnerabilitiesForAllPersons...[ERROR]: "+ e);
			return null;
		}
			
	}


	/**
	 * Returns one row per distinct configuration owning a vulnerability of any person the manager
	 * manages, ordered by name. Returns null when the query fails.
	 */
	public static XML getVulnerabilitiesForManager(GadgetLogger log, String manageruniqueid)
	{
		log.debug("getVulnerabilitiesForManager...[Datahelper]...running");
		
		try 
		{
			
			QueryParameters queryParameters = new QueryParameters();

			// The manager id goes in as a query parameter; addParameter returns the placeholder
			// written into the text.
			String statementfilter="MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("manageruniqueid", manageruniqueid, "man")+"})\r\n"
									+ "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"
									+ "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name ORDER BY name";
	
			log.debug("getVulnerabilitiesForManager...[statement]: "+statementfilter);
			
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities", "vulnerability", queryParameters.getQueryParameters());
			
			
			return accounts;
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("getVulnerabilitiesForManager...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * Lists configurations owning the person's vulnerabilities, at most 10 unless showall is
	 * "true" in any case. An empty or null name disables the name filter. Returns null on query
	 * failure.
	 */
	public static XML filterVulnerabilitiesForPerson(GadgetLogger log, String globaluniqueid, String name, String showall)
	{
		log.debug("filterVulnerabilitiesForPerson...[Datahelper]...running");
		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			// set name filter
			if(name!=null && !name.equals("")) statementfilter+=" WHERE tolower(vc.name) contains "+queryParameters.addParameter("name", name, "vc")+"\r\n";
			
			// add return part of statement
				
			statementfilter+= "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name, p.globaluniqueid as person_globaluniqueid \r\n"
									+ "ORDER BY name";

			// if not showall add limit
			if(showall==null || !showall.equalsIgnoreCase("true")) statementfilter+=" limit 10";
			
			// statement createt - let's go
			log.debug("filterVulnerabilitiesForPerson...[statement]: "+statementfilter);
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities", "vulnerability", queryParameters.getQueryParameters());
			
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPerson...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * count(vc) counts matched paths, so a configuration owning several of the person's
	 * vulnerabilities counts once per vulnerability.
	 */
	public static XML filterVulnerabilitiesForPersonCount(GadgetLogger log, String globaluniqueid)
	{		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			
			// add return part of statement
				
			statementfilter+= "RETURN count(vc) as vulnerabilitycount";
			
			// statement createt - let's go
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilitycounts", "vulnerabilitycount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPersonCount...[ERROR]: "+e);
			return null;
		}
		
	}
	/**
	 * Same count as above, narrowed by the optional name filter. The result is read back under the
	 * element name vulnerabilitycountfilter.
	 */
	public static XML filterVulnerabilitiesForPersonCount(GadgetLogger log, String globaluniqueid, String name)
	{
		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n";

			
			// set name filter
			if(name!=null && !name.equals("")) statementfilter+=" WHERE tolower(vc.name) contains "+queryParameters.addParameter("name", name, "vc")+"\r\n";
			
			// add return part of statement
				
			statementfilter+= "RETURN count(vc) as vulnerabilitycountfilter";
			
			// statement createt - let's go
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilitycounts", "vulnerabilitycountfilter", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterVulnerabilitiesForPersonCount...[ERROR]: "+e);
			return null;
		}
		
	}
	
	/**
	 * Builds the person overview with vulnerability counts, percentages, oldest open date and
	 * criticality. Filters are applied before the aggregates, and only the resolved sort string is
	 * appended at the end.
	 */
	public static XML filterPersonsVulnerabilities(GadgetLogger log, String surname, String givenname, String responsiblefor, String unhandledvulnerabilities, String tohandlevulnerabilities, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection)
	{
		log.debug("filterPersonsVulnerabilities...[Datahelper]...running");
		
		// only ASC or DESC may reach the query
		sortdirection = (sortdirection!=null && sortdirection.trim().equalsIgnoreCase("desc")) ? "DESC" : "ASC";
		
		// sort string
		String sortstring= "ORDER BY ";
		
		if(sortfield!=null && sortfield.equals("surname"))
		{
			sortstring+="surnamelow " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("givenname")) {
			sortstring+="givennamelow " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("responsibility")) {
			sortstring+="vulnerabilityresponsiblecount " + sortdirection;
		} else if(sortfield!=null && sortfield.equals("unhandledvulnerabilities_oldestdate")) {
			// The CASE key has no direction and so always sorts ascending. Persons without an open
			// dated vulnerability get 1 and stay last, whichever direction is chosen for the date
			// itself.
			sortstring+="CASE \r\n"
					+ "\tWHEN unhandledvulnerabilities_oldestdate IS NULL THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, unhandledvulnerabilities_oldestdate " + sortdirection;

		} else if(sortfield!=null && sortfield.equals("unhandledvulnerabilities")) {
			// The percentage comes back as a formatted string and is 'NaN' when a person has no
			// vulnerabilities (0/0). Those rows always sort last, and toFloat makes the rest order
			// numerically, so 75 sorts before 100.
			sortstring+="CASE handledvulnerabilities_percentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(handledvulnerabilities_percentage) " + sortdirection;

		} else if(sortfield!=null && sortfield.equals("tohandlevulnerabilities")) {
			// Same ordering as above for the handler percentage: 'NaN' rows last, the rest
			// numeric.
			sortstring+="CASE handlerhandledvulnerabilities_percentage\r\n"
					+ "\tWHEN 'NaN' THEN 1\r\n"
					+ "\tELSE 0\r\n"
					+ "END, toFloat(handlerhandledvulnerabilities_percentage) " + sortdirection;

		} else if(sortfield==null || sortfield.matches("\\w+")) sortstring+=sortfield + " " + sortdirection;
		// any other sort field is not a plain identifier and is left out of the query
		else sortstring="";
		

		
		try 
		{
			QueryParameters queryParameters = new QueryParameters();

			String statementfilter = "MATCH(p:Person)\r\n";

			// set filter
			if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals(""))
			{
				boolean first=true;
				
				// surname
				if(!surname.equals("")) 
				{
					statementfilter+=" WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
					first=false;
				}

				// given name
				if(!givenname.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					statementfilter+="p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
					first=false;
				}
				
				// type
				if(!type.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					statementfilter+=" p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";
					first=false;
				}
				
				// status
				if(!status.equals("")) 
				{
					if(first) statementfilter+=" WHERE "; else statementfilter+=" AND ";
					if(status.equalsIgnoreCase("other"))
					{
						// Persons whose status is missing also fail these comparisons, because a
						// comparison with null is not true in Cypher.
						statementfilter+=" ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
					} else
					{
						statementfilter+=" p.status = "+queryParameters.addParameter("status", status, "p")+" ";
					}
					
					first=false;
				}
			}
			
			// unhandled vulnerabilities
			
			if(!unhandledvulnerabilities.equals("") )
			{
				// A plain MATCH drops every person without a vulnerability, so the total below is
				// at least 1 and the division never divides by zero.
				statementfilter+="MATCH (p)-[:HAS_VULNERABILITY]->(v:Vulnerability) with p, count(v) as totalvulnerabilitycount \r\n";
				statementfilter+="OPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalvulnerabilitycount, count(hv) as handledvulnerabilitycount \r\n";
				// Handled share in percent. For example, 9 handled of 10 gives 90, which is not
				// under 90, while 8 of 10 gives 80 and passes "under90percent".
				statementfilter+="MATCH (p) where toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 ";
				if(unhandledvulnerabilities.equalsIgnoreCase("under90percent"))
				{
					statementfilter+=" < 90 \r\n";
				} else if(unhandledvulnerabilities.equalsIgnoreCase("under50percent"))
				{
					statementfilter+=" < 50 \r\n";
				} else if(unhandledvulnerabilities.equalsIgnoreCase("under30percent"))
				{
					statementfilter+=" < 30 \r\n";
				}
			}
			
			// to handle vulnerabilities
			if(!tohandlevulnerabilities.equals("") )
			{
				// Same filter for vulnerabilities the person handles: persons with no IS_HANDLER
				// link are dropped here.
				statementfilter+="MATCH (p)-[:IS_HANDLER]->(v:Vulnerability) with p, count(v) as totalhandlercount \r\n";
				statementfilter+="OPTIONAL MATCH (p)-[:IS_HANDLER]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalhandlercount, count(hv) as handledhandlercount \r\n";
				statementfilter+="MATCH (p) where toFloat(handledhandlercount)/toFloat(totalhandlercount)*100 ";
				if(tohandlevulnerabilities.equalsIgnoreCase("under90percent"))
				{
					statementfilter+=" < 90 \r\n";
				} else if(tohandlevulnerabilities.equalsIgnoreCase("under50percent"))
				{
					statementfilter+=" < 50 \r\n";
				} else if(tohandlevulnerabilities.equalsIgnoreCase("under30percent"))
				{
					statementfilter+=" < 30 \r\n";
				}
			}
			// responsible for
			
			if(responsiblefor.equals("vulnerabilities"))
			{
				// Keeps only persons responsible for at least one configuration. The later "with
				// p, count(DISTINCT vc)" folds the extra rows per configuration back into one row
				// per person.
				statementfilter+="MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n";
			}

			// add return part of statement
			
			statementfilter+="\t\tOPTIONAL MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n"
					+ "\t\twith p, count(DISTINCT vc) as vulnerabilityresponsiblecount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, count(DISTINCT hv) as handledvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, count(DISTINCT v) as totalvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, count(DISTINCT hv) as handlerhandledvulnerabilitycount \r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(v:Vulnerability) \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, count(DISTINCT v) as handlertotalvulnerabilitycount \r\n"		
							
					+ "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv:Vulnerability) WHERE newv.status IN ['new', 'reset'] AND newv.created IS NOT NULL \r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, min(newv.created) AS unhandledvulnerabilities_oldestdate \r\n"
											
					+ "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv2:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc2:VulnerabilityConfiguration) WHERE newv2.status <> 'accepted'\r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, \r\n"
					+ "     max(\r\n"
					+ "       CASE vc2.criticality\r\n"
					+ "         WHEN 'no' THEN 0\r\n"
					+ "         WHEN 'low' THEN 1\r\n"
					+ "         WHEN 'medium' THEN 2\r\n"
					+ "         WHEN 'high' THEN 3\r\n"
					+ "         ELSE 0\r\n"
					+ "       END\r\n"
					+ "     ) AS unhandledvulnerabilities_criticality"

					+ "\t\tOPTIONAL MATCH (p)-[:IS_HANDLER]->(newv3:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc3:VulnerabilityConfiguration) WHERE newv3.status <> 'accepted'\r\n"
					+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, unhandledvulnerabilities_criticality, \r\n"
					+ "     max(\r\n"
					+ "       CASE vc3.criticality\r\n"
					+ "         WHEN 'no' THEN 0\r\n"
					+ "         WHEN 'low' THEN 1\r\n"
					+ "         WHEN 'medium' THEN 2\r\n"
					+ "         WHEN 'high' THEN 3\r\n"
					+ "         ELSE 0\r\n"
					+ "       END\r\n"
					+ "     ) AS tohandle_criticality \r\n"

					+ "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.type as type, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, "
					+ "apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilities_percentage, "
					+ "handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, apoc.number.format(toFloat(handlerhandledvulnerabilitycount)/toFloat(handlertotalvulnerabilitycount)*100,'.##') as handlerhandledvulnerabilities_percentage, "
					+ "unhandledvulnerabilities_oldestdate, "
					+ "duration.inDays(date(), date(substring(unhandledvulnerabilities_oldestdate, 0, 10))).days as unhandledvulnerabilities_oldestdateduration, "
					+ "unhandledvulnerabilities_criticality, tohandle_criticality "
					+ sortstring;
				
			
			
			// statement createt - let's go
			log.debug("filterPersonsVulnerabilities...[statement]: "+statementfilter);
			
			// Page 0 returns every matching person in one result. Any other page goes through
			// Paging, which gets no parameter map, so the placeholders are first replaced by their
			// values in the statement text.
			if(page==0)	
			{			
				XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			
				return xml;
			}	else
			{
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				try 
				{
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					
					return xmlPage;
				} catch (GraphException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			
			
		} catch (GraphException e) 
		{
			e.printStackTrace();
			log.error("filterPersonsVulnerabilities...[ERROR]: "+e);
			return null;
		}
		
	}
	


	public static XML filterPersonsForManagerVulnerabilities(GadgetLogger log, String managerglobaluniqueid, String surname, String givenname, String responsiblefor,  String unhandledvulnerabilities,  String tohandlevulnerabilities, String type, String status, int pagesize, int page, String sortfield, String sorttype, String sortdirection) {
		
			log.debug("filterPersonsForManagerVulnerabilities...[Datahelper]...running");
			
			// Any value other than asc/desc (or their long forms), including null, becomes "", so
			// ORDER BY falls back to the database default ascending order.
			sortdirection = orderDirection(sortdirection);

			//RENAME SORT FIELDS WHICH WERE COMPUTED "ON THE FLY" 
			String sortstring = "ORDER BY ";
			if(sortfield != null && sortfield.equals("surname")) {
				sortstring = sortstring + "surnamelow " + sortdirection;
			} else if(sortfield != null && sortfield.equals("givenname")) {
				sortstring = sortstring + "givennamelow " + sortdirection;	
			} else if(sortfield != null && sortfield.equals("responsibility")) {
				sortstring = sortstring + "vulnerabilityresponsiblecount " + sortdirection;
			} else if(sortfield != null && sortfield.equals("unhandledvulnerabilities_oldestdate")) {
				// Persons without an unhandled vulnerability have a null oldest date. The leading
				// CASE keeps them after dated rows whatever the direction.
				sortstring = sortstring + "CASE \r\n"
						+ "\tWHEN unhandledvulnerabilities_oldestdate IS NULL THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, unhandledvulnerabilities_oldestdate " + sortdirection;
			} else if(sortfield != null && sortfield.equals("unhandledvulnerabilities")) {
				// A person with no vulnerabilities yields 0/0 for the percentage, which is
				// formatted as the string 'NaN'. The CASE puts those rows after all numeric ones
				// in either direction, and toFloat then sorts the rest numerically instead of as
				// text.
				sortstring = sortstring + "CASE handledvulnerabilities_percentage\r\n"
						+ "\tWHEN 'NaN' THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, toFloat(handledvulnerabilities_percentage) " + sortdirection; 
			} else if(sortfield != null && sortfield.equals("tohandlevulnerabilities")) {
				// Same NaN-last ordering as above, applied to the handler percentage, which is NaN
				// when the person handles no vulnerabilities.
				sortstring = sortstring + "CASE handlerhandledvulnerabilities_percentage\r\n"
						+ "\tWHEN 'NaN' THEN 1\r\n"
						+ "\tELSE 0\r\n"
						+ "END, toFloat(handlerhandledvulnerabilities_percentage) " + sortdirection; 
			} else {
				// Unknown sort fields are backtick-quoted per dot segment, so "p.name" becomes
				// `p`.`name` and a backtick inside a name is doubled rather than ending the
				// identifier.
				sortstring = sortstring + (sortfield != null ? cypherIdentifier(sortfield) : "null") + " " + sortdirection;					
			}

			
	    	try{
	    		QueryParameters queryParameters = new QueryParameters();
	    		
	    		//MATCH PERSON OF MANAGER
				String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";

				//FILTER PERSON
				if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("") ) {
					boolean first = true;
					if(!surname.equals("")) {
						first = false;
						statementfilter = statementfilter + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
					} 				
					if(!givenname.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						statementfilter = statementfilter + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";	
						first = false;
					}
					if(!type.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						statementfilter = statementfilter + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";	
						first = false;
					}
					if(!status.equals("")) {
						if(first) {
							statementfilter = statementfilter + " WHERE ";
						} else {
							statementfilter = statementfilter + " AND ";
						}
						
						// "other" matches every status outside the fixed list. Add a new status to
						// this list or it will show up under "other".
						if(status.equalsIgnoreCase("other")) {
							statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
						} else {
							statementfilter = statementfilter + " p.status = "+queryParameters.addParameter("status", status, "p")+" ";
						}
						
						first = false;
					}			
				}
				
				//FILTER UNHANDLEDVULNERABILITIES AND / OR TOHANDLEVULNERABILITIES
				if(!unhandledvulnerabilities.equals("")) {
					// The plain MATCH drops persons without any vulnerability, so this filter
					// never returns them. For the rest, a handled share of e.g. 9 of 10 is 90.0,
					// which fails the "< 90" test.
					statementfilter = statementfilter + "MATCH (p)-[:HAS_VULNERABILITY]->(v:Vulnerability) with p, count(v) as totalvulnerabilitycount \r\n";
					statementfilter = statementfilter + "OPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalvulnerabilitycount, count(hv) as handledvulnerabilitycount \r\n";
					// An unrecognised threshold value leaves this WHERE without a comparison
					// operator.
					statementfilter = statementfilter + "MATCH (p) where toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 " ;
					if(unhandledvulnerabilities.equalsIgnoreCase("under90percent")) {
						statementfilter = statementfilter + " < 90 \r\n";
					} else if(unhandledvulnerabilities.equalsIgnoreCase("under50percent")) {
						statementfilter = statementfilter + " < 50 \r\n";
					} else if(unhandledvulnerabilities.equalsIgnoreCase("under30percent")) {
						statementfilter = statementfilter + " < 30 \r\n";
					}					
				}
				if(!tohandlevulnerabilities.equals("")) {
					// Same percentage filter as above, applied to vulnerabilities the person is
					// handler of rather than owner of.
					statementfilter = statementfilter + "MATCH (p)-[:IS_HANDLER]->(v:Vulnerability) with p, count(v) as totalhandlercount \r\n";
					statementfilter = statementfilter + "OPTIONAL MATCH (p)-[:IS_HANDLER]->(hv:Vulnerability) where NOT (hv.status IN ['new', 'reset']) with p, totalhandlercount, count(hv) as handledhandlercount \r\n";
					statementfilter = statementfilter + "MATCH (p) where toFloat(handledhandlercount)/toFloat(totalhandlercount)*100 " ;
					if(tohandlevulnerabilities.equalsIgnoreCase("under90percent")) {
						statementfilter = statementfilter + " < 90 \r\n";
					} else if(tohandlevulnerabilities.equalsIgnoreCase("under50percent")) {
						statementfilter = statementfilter + " < 50 \r\n";
					} else if(tohandlevulnerabilities.equalsIgnoreCase("under30percent")) {
						statementfilter = statementfilter + " < 30 \r\n";
					}					
				}				

				//FILTER VULNERABILITY RESPONSIBLE
				if(responsiblefor.equals("vulnerabilities")) {
					statementfilter = statementfilter + "MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n";
				} 		 
				
				//AGGREGATE
		        statementfilter = statementfilter + "\t\tOPTIONAL MATCH(p)-[:IS_VULNERABILITYRESPONSIBLE]->(vc:VulnerabilityConfiguration) \r\n"
						+ "\t\twith p, count(DISTINCT vc) as vulnerabilityresponsiblecount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, count(DISTINCT hv) as handledvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, count(DISTINCT v) as totalvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(hv:Vulnerability) WHERE NOT (hv.status IN ['new', 'reset']) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, count(DISTINCT hv) as handlerhandledvulnerabilitycount \r\n"
						+ "\t\tOPTIONAL MATCH(p)-[:IS_HANDLER]->(v:Vulnerability) \r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, count(DISTINCT v) as handlertotalvulnerabilitycount \r\n"
				        + "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv:Vulnerability) WHERE newv.status <> 'accepted' AND newv.created IS NOT NULL \r\n"
				        + "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, min(newv.created) AS unhandledvulnerabilities_oldestdate \r\n"
				        + "\t\tOPTIONAL MATCH (p)-[:HAS_VULNERABILITY]->(newv2:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc2:VulnerabilityConfiguration) WHERE newv2.status <> 'accepted'\r\n"
				        + "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, \r\n"
				        + "     max(\r\n"
				        + "       CASE vc2.criticality\r\n"
				        + "         WHEN 'no' THEN 0\r\n"
				        + "         WHEN 'low' THEN 1\r\n"
				        + "         WHEN 'medium' THEN 2\r\n"
				        + "         WHEN 'high' THEN 3\r\n"
				        + "         ELSE 0\r\n"
				        + "       END\r\n"
				        + "     ) AS unhandledvulnerabilities_criticality"
						+ "\t\tOPTIONAL MATCH (p)-[:IS_HANDLER]->(newv3:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc3:VulnerabilityConfiguration) WHERE newv3.status <> 'accepted'\r\n"
						+ "\t\twith p, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, unhandledvulnerabilities_oldestdate, unhandledvulnerabilities_criticality, \r\n"
				        + "     max(\r\n"
				        + "       CASE vc3.criticality\r\n"
				        + "         WHEN 'no' THEN 0\r\n"
				        + "         WHEN 'low' THEN 1\r\n"
				        + "         WHEN 'medium' THEN 2\r\n"
				        + "         WHEN 'high' THEN 3\r\n"
				        + "         ELSE 0\r\n"
				        + "       END\r\n"
				        + "     ) AS tohandle_criticality \r\n";
				
				//RETURN PART OF THE STATEMENT					
				statementfilter = statementfilter + "RETURN p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.type as type, vulnerabilityresponsiblecount, handledvulnerabilitycount, totalvulnerabilitycount, apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilities_percentage, handlerhandledvulnerabilitycount, handlertotalvulnerabilitycount, apoc.number.format(toFloat(handlerhandledvulnerabilitycount)/toFloat(handlertotalvulnerabilitycount)*100,'.##') as handlerhandledvulnerabilities_percentage, unhandledvulnerabilities_oldestdate, duration.inDays(date(), date(substring(unhandledvulnerabilities_oldestdate, 0, 10))).days as unhandledvulnerabilities_oldestdateduration, unhandledvulnerabilities_criticality, tohandle_criticality " + sortstring;
	            
				log.debug("filterPersonsForManagerVulnerabilities...[statement]: "+ statementfilter);

	            XML result = null;
	            
	            // Page 0 means unpaged, using bound parameters. Otherwise Paging receives the
	            // statement with the placeholders substituted.
	            if(page == 0) {
	            	 result = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
	            } else {
	            	//QUERY PAGED STATEMENT
	            	Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
	            	try {
	            		result = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
	            	} catch (GraphException e) {
	            		e.printStackTrace();
	            	}
	            }
	            
	            return result;
	            
	    	} catch (GraphException e) {
	    		e.printStackTrace();
	    		log.error("filterPersonsForManagerVulnerabilities...[ERROR]: " + e);
	    		return null;
	    	}		
	    	
	}	

	/**
	 * Only whitelisted keywords are returned, so the direction text never reaches the query as
	 * given.
	 */
	private static String orderDirection(String direction) {
		if (direction == null) {
			return "";
		}
		String d = direction.trim();
		if (d.equalsIgnoreCase("asc") || d.equalsIgnoreCase("ascending")) {
			return "ASC";
		}
		if (d.equalsIgnoreCase("desc") || d.equalsIgnoreCase("descending")) {
			return "DESC";
		}
		return "";
	}

	private static String cypherIdentifier(String name) {
		StringBuilder sb = new StringBuilder();
		String[] parts = name.split("\\.", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".");
			}
			sb.append("`").append(parts[i].replace("`", "``")).append("`");
		}
		return sb.toString();
	}

	/**
	 * Builds an XPath 1.0 string literal for any input. Text without ' uses single quotes, and
	 * text without " uses double quotes. Text with both becomes concat('a', "'", 'b') for a'b"...
	 * A null value becomes the text "null".
	 */
	private static String xpathLiteral(String value) {
		String s = String.valueOf(value);
		if (!s.contains("'")) {
			return "'" + s + "'";
		}
		if (!s.contains("\"")) {
			return "\"" + s + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	public static boolean markVulnerability(GadgetLogger log, String vulnerabilityid, String status, String comment, String handlerid, String handlername, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		return markVulnerability(log, vulnerabilityid, status, comment, handlerid, handlername, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null);
	}
	
	/**
	 * Returns true once the update statement has run. A vulnerabilityid that matches no node still
	 * returns true.
	 */
	public static boolean markVulnerability(GadgetLogger log, String vulnerabilityid, String status, String comment, String handlerid, String handlername, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String validitydate) {
		
		log.debug("markVulnerability...[Datahelper]...running");
		
		log.info("markVulnerability...[handlerid]: "+ handlerid);
		log.info("markVulnerability...[handlername]: "+ handlername);

		// The target is the person owning the vulnerability. The first person row supplies the
		// name and id written onto it.
		XML target = getTargetInfoFromVulnerability(log, vulnerabilityid);
		
		String targetsurname = target.getFirstChild().getValue("surname");
		String targetgivenname = target.getFirstChild().getValue("givenname");
		String targetuniqueid = target.getFirstChild().getValue("globaluniqueid");
		
		log.info("markVulnerability...[target]: "+ target);
		log.info("markVulnerability...[targetsurname]: "+ targetsurname);
		log.info("markVulnerability...[targetgivenname]: "+ targetgivenname);
		log.info("markVulnerability...[targetuniqueid]: "+ targetuniqueid);
		
		// The timestamp is local server time in "yyyy-MM-dd HH:mm:ss", stored as text.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				
		log.info("markVulnerability...[timeStamp]: "+ timeStamp);
				
		QueryParameters queryParameters = new QueryParameters();
		// Both taskaction and status receive the same status value. The initiator type and id
		// property name are fixed to Person and globaluniqueid, while the caller's
		// actioninitiator* arguments fill the actiontarget* fields.
		String statement = "MATCH (v:Vulnerability {vulnerabilityid: "+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "v")+"}) \r\n "
				+ "SET   v.taskaction = "+queryParameters.addParameter("taskaction", status, "v")+", \r\n  "
				+ "v.status = "+queryParameters.addParameter("status", status, "v")+", \r\n  "
				+ "v.comment = "+queryParameters.addParameter("comment", comment, "v")+", \r\n  "
				+ "v.actioninitiatorobjecttype = 'Person', \r\n  "
				+ "v.actioninitiatoruniqueidpropertyname = 'globaluniqueid', \r\n  "
				+ "v.actioninitiatoruniqueid = "+queryParameters.addParameter("handlerid", handlerid, "v")+", \r\n  "
				+ "v.actioninitiatorname = "+queryParameters.addParameter("handlername", handlername, "v")+", \r\n  "
				+ "v.actiontargetobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "v")+", \r\n  "
				+ "v.actiontargetuniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"v")+", \r\n  "
				+ "v.actiontargetuniqueid = "+queryParameters.addParameter("targetuniqueid", targetuniqueid,"v")+", \r\n  "
				+ "v.actiontargetname = "+queryParameters.addParameter("targetname", targetsurname + ", " + targetgivenname, "v")+", \r\n  "
				+ "v.marktimestamp = "+queryParameters.addParameter("timeStamp", timeStamp, "v")+", \r\n  "
				+ "v.validitydate = "+queryParameters.addParameter("validitydate", validitydate, "v")+" \r\n "
			;
			
			 try {
				Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
				return true;
			} catch (GraphException e) {
				log.error("markVulnerability...[ERROR]: " + e);
				e.printStackTrace();
				return false;
			}	
				
	}
	
	/**
	 * Returns the owning persons wrapped as persons/person, or null when the query fails.
	 */
	public static XML getTargetInfoFromVulnerability(GadgetLogger log, String vulnerabilityid) {
		
		log.debug("getTargetInfoFromVulnerability...[Datahelper]...running");
		
		try{
    		QueryParameters queryParameters = new QueryParameters();
    		
    		//MATCH PERSON OF VULNERABILITY
			String statementfilter = "match(p:Person)-[:HAS_VULNERABILITY]->(:Vulnerability {vulnerabilityid:"+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "p")+"}) \r\n"
									  + "return \r\n"
									  + "p.uniqueid as uniqueid, \r\n"
									  + "p.globaluniqueid as globaluniqueid, \r\n"
									  + "p.companyid as companyid, \r\n"
									  + "p.givenname as givenname, \r\n"
									  + "p.locale as locale, \r\n"
									  + "p.locationid as locationid, \r\n"
									  + "p.mail as mail, \r\n"
									  + "p.objectid as objectid, \r\n"
									  + "p.orgunit1id as orgunit1id, \r\n"
									  + "p.orgunit2id as orgunit2id, \r\n"
									  + "p.orgunit3id as orgunit3id, \r\n"
									  + "p.status as status, \r\n"
									  + "p.statusreason as statusreason, \r\n"
									  + "p.statusadditional as statusadditional, \r\n"
									  + "p.surname as surname, \r\n"
									  + "p.type as type, \r\n"
									  + "p.username as username \r\n";
			
			log.debug("getTargetInfoFromVulnerability...[statement]: "+ statementfilter);			
			
	        XML person = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
	        return person;
	        
    	} catch (GraphException e) {
    		e.printStackTrace();
    		log.error("getTargetInfoFromVulnerability...[ERROR]: " + e);
    		return null;
    	}		
		
	}

	//FILTER APPLICATIONS
	/**
	 * COMMENT: THIS METHOD USES TWO NEO4j QUERIES, FIRST TO GET ALL POSSIBLE RESULTS FOR A FUNCTIONALAREAID WITHOUT THE DELETED APPS, SECOND TO ADD PREVIOUSLY ADDED APPS.
	 */
	public static XML filterApplicationsForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedApps, String showall) {
		// A single parameter set is shared by both queries below. The deletedsystemid and
		// addedsystemid name prefixes keep their keys apart.
		QueryParameters queryParameters = new QueryParameters();
		
		// get collection
		XML xml = new XML("applicationCollection");
		
///////// QUERY 01 - COLLECTS ALL POSSIBLE RESULTS		
		
		log.debug("Matchi()..." + functionalareaid);
		
		// Without a functional area id, only the explicitly added apps are listed.
		if (functionalareaid != null && !functionalareaid.isEmpty()) {
			String statement = "MATCH (d:Functionalarea{functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})-[:PART_OF]->(app:Application) \r\n";

			// Exclude deleted apps from match
			if (addedApps != null && !addedApps.isEmpty()) {
				// get deleted apps
				String whereClause = "";
				// addedApps holds "systemid,action" entries separated by ';', for example
				// "A1,delete;B2,add". An entry without a comma has no app[1].
				String[] apps = addedApps.split(";");
				int index = 0;
				for (String s : apps) {
					String[] app = s.split(",");
					// Each deleted app adds its own "<>" condition joined by AND, with an index so
					// parameter names stay unique.
					if (app[1] != null && app[1].equalsIgnoreCase("delete")) {
						whereClause += whereClause.equals("") ? "WHERE " : " AND ";
						whereClause += "(app.systemid <> " + queryParameters.addParameter("deletedsystemid" + index, app[0], "app") + ") ";
						index++;
					}

				}
				statement += whereClause;
			}

			statement += "RETURN app.systemid as systemid, app.name as name \r\n";
			statement += "ORDER BY name";

			log.debug("Matchi()...: " + statement);

			try {
				xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications",
						"application", queryParameters.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		// Add added apps
		if (addedApps != null && !addedApps.isEmpty()) {

			// Stays true when every entry is a delete, and then the second query is skipped
			// entirely.
			boolean onlydelete = true;

			String whereClause = "";

			// get apps to add
			String[] apps = addedApps.split(";");
			int index = 0;
			for (String s : apps) {
				String[] app = s.split(",");
				if (app[1] != null && !app[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					// Added apps are joined with OR, because any listed systemid should match.
					whereClause += whereClause.equals("") ? "WHERE " : " OR ";
					whereClause += "(app.systemid = " + queryParameters.addParameter("addedsystemid" + index, app[0], "app") + ") ";
					index++;
				}
			}

			// only continue if there are added apps
			if (!onlydelete) {
				String statement = "MATCH (app:Application) \r\n";

				statement += whereClause;

				statement += "RETURN app.systemid as systemid, app.name as name ORDER BY name";

				try {
					// Results are appended as a second applications block, so an app that is both
					// in the area and added appears twice in the counts.
					xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications",
							"application", queryParameters.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}

		// counting
    	long countTotal = xml.countNodesByXpath("//applications/application");
    	// The name filter matches against the lower-cased name without lower-casing the search
    	// text, so it only matches lower-case input. A null name becomes the literal "null".
    	long countFilter = xml.countNodesByXpath("//applications/application[contains(lower-case(name), "+xpathLiteral(name)+")]");
    		
    	// Unless showall is "true", at most 10 filtered entries are returned.
    	// applicationcountfilter still reports the full number.
    	String limitPredicate = showall != null && showall.equalsIgnoreCase("true") ? "" : "[position() <= 10]";
    	
    	// When nothing matches, an empty applications element carrying only the two counts is
    	// returned.
    	if(countFilter == 0) {
    		XML xmlFiltered = new XML("applications");
    		xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
    		xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));
    		return xmlFiltered;			  
    	} else {
	    	XML xmlFiltered = xml.findNodes("//applications/application[contains(lower-case(name), "+xpathLiteral(name)+")]"+limitPredicate, "applications");
            xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
    		xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));
	        return xmlFiltered;
    	}
        
	}
	

  /**
   * Filter for remaining applications of a functional area.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalarea(String functionalareaid, String name, String addedApps, String existingApps, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE tolower(app.name) contains " + queryParameters.addParameter("name", name, "app") + "\r\n";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN app.systemid as systemid, app.name as name ORDER BY name";

    if (showall == null || !showall.equalsIgnoreCase("true"))
      statement += " limit 10";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications", "application", queryParameters.getQueryParameters());
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count of remaining applications of a functional area.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalareaCount(String functionalareaid, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN count(app) as applicationcount";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count of remaining applications of a functional area, filtered by name.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalareaCount(String functionalareaid, String name, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE tolower(app.name) contains " + queryParameters.addParameter("name", name, "app") + "\r\n";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN count(app) as applicationcountfilter";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Filter for permissions of a functional area.
   *
   *
   */
  public static XML filterPermissionsForFunctionalarea(String functionalareaid, String name, String application, String addedPermissions, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    XML xml = new XML("permissionCollection");
    String statement;

    if (functionalareaid != null && !functionalareaid.isEmpty())
    {
      // Permissions assigned to the functional area, without the deleted or edited ones
      statement = "MATCH (d:Functionalarea{functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})<-[r:ASSIGNED_TO]-(so:SecurityObject)"
              + "<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";

      if (addedPermissions != null && !addedPermissions.isEmpty())
      {
        String whereClause = "";

        String[] permissions = addedPermissions.split(";");
        for (String s : permissions)
        {
          // Fields used: uniqueid (0), operation (3), application systemid (4)
          String[] permission = s.split(",");

          String operation = permission[3];
          String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
          String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

          if (operation != null && (operation.equalsIgnoreCase("delete") || operation.equalsIgnoreCase("edit")))
          {
            whereClause += (whereClause.equals("")) ? "WHERE " : " AND ";
            whereClause += "NOT (so.uniqueid = '" + uniqueid + "' AND app.systemid = '" + systemid + "') ";
          }
        }
        statement += whereClause;
      }
      statement += "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_systemname ORDER BY name";

      try
      {
        xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
      }
      catch (GraphException e)
      {
        e.printStackTrace();
      }
    }

    // Get the added permissions that are not deleted
    if (addedPermissions != null && !addedPermissions.isEmpty())
    {
      boolean onlydelete = true;
      String whereClause = "";

      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          onlydelete = false;
          whereClause += (whereClause.equals("")) ? "WHERE " : " OR ";
          whereClause += "(app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }

      if (!onlydelete)
      {
        statement = "MATCH (so:SecurityObject)"
                + "<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n"
                + whereClause
                + "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_systemname ORDER BY name";
        try
        {
          xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
        }
        catch (GraphException e)
        {
          e.printStackTrace();
        }
      }
    }

    String xpathFilter = "contains(lower-case(name), " + xpathLiteral(String.valueOf(name)) + ")";

    if (application != null && !application.isEmpty())
      xpathFilter += " and contains(lower-case(application_systemname), " + xpathLiteral(application) + ")";

    // Get the total permission count
    long countTotal = xml.countNodesByXpath("//permissions/permission");

    // Get the filtered permission count
    long countFilter = xml.countNodesByXpath("//permissions/permission[" + xpathFilter + "]");
    String limitPredicate = (showall != null && showall.equalsIgnoreCase("true")) ? "" : "[position() <= 10]";

    if (countFilter == 0)
    {
      XML xmlFiltered = new XML("permissions");
      xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
      xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

      return xmlFiltered;
    }
    else
    {
      XML xmlFiltered = xml.findNodes("//permissions/permission[" + xpathFilter + "]" + limitPredicate, "permissions");

      xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
      xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

      return xmlFiltered;
    }

  }

  /**
   * Filter for remaining permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalarea(String functionalareaid, String name, String application, String addedPermissions, String existingPermissions, 
                                                  String addedApps, String existingApps, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE (tolower(so.name) contains " + queryParameters.addParameter("name", name, "so") + ")\r\n";

    if (application != null && !application.equals(""))
    {
      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += "(tolower(app.name) contains " + queryParameters.addParameter("application", application, "app") + ")\r\n";
    }

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_name "
            + "ORDER BY application_name, name";

    if (showall == null || !showall.equalsIgnoreCase("true"))
      statement += " limit 10";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count for remaining permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalareaCount(String functionalareaid, String addedPermissions, String existingPermissions, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN count(so) as permissioncount";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count for filtered unassigned permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalareaCount(String functionalareaid, String name, String application, String addedPermissions, String existingPermissions, 
                                                   String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE (tolower(so.name) contains " + queryParameters.addParameter("name", name, "so") + ")\r\n";

    if (application != null && !application.equals(""))
    {
      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += "(tolower(app.name) contains " + queryParameters.addParameter("application", application, "app") + ")\r\n";
    }

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN count(so) as permissioncountfilter";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

	// Static query builders for functional area configurations and SOD findings, which assemble
	// Cypher statements and return the results as XML.

	public static XML filterFunctionalareaConfigurations(GadgetLogger log, String name, String description, String responsible, String applicationid, int pagesize,int page, String sortfield, String sorttype, String sortdirection, String special, String sodfinding, String conflictarea) {
		
		log.debug("filterFunctionalareaConfigurations...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		String sortstring = "ORDER BY ";
		
		if( sortfield!=null&&(sortfield.equals("name") || sortfield.equals("description"))) {
			sortstring = sortstring +"tolower(d."+sortfield+") " +sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("responsible")) {
			sortstring = sortstring +"responsiblesurname "+sortdirection+", responsiblegivenname "+sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("assignedsecurityobject")) {
			sortstring = sortstring +"numberofpermission "+sortdirection;
		}
		else if( sortfield!=null&&(sortfield.equals("confidentiality") || sortfield.equals("integrity") || sortfield.equals("availability")   )) {
			sortstring = sortstring +"CASE d.criticality"+sortfield+" WHEN 'low' THEN '1' WHEN 'medium' THEN '2' WHEN 'high' THEN '3' ELSE '0' END "  +sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("applicationcount")) {
			sortstring = sortstring +"numberofapplication "+sortdirection;
		}
		else if( sortfield!=null&&sortfield.equals("permissioncount")) {
			sortstring = sortstring +"numberofpermission "+sortdirection;
		}
		else 
			sortstring = sortstring +sortfield +" " +sortdirection ;
		
		String app_attributes="";
		String area_attributes="";
		String where_clause = "Where ";
		String statementfilter = "";


		if(!(applicationid.equals("")||applicationid.equals("all")||applicationid.equals("none")))
			app_attributes=	"{systemid: "+queryParameters.addParameter("systemid", applicationid, "a")+"}";
		
		if(name!=null && !name.isEmpty()) {
			String whereClause = "tolower(d.name) CONTAINS "+queryParameters.addParameter("name", name.toLowerCase(), "d");
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=whereClause;
		}
		if(description!=null && !description.isEmpty()) {
			String whereClause =  "tolower(d.description) CONTAINS "+queryParameters.addParameter("description", description.toLowerCase(), "d");
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=whereClause;
		}
		
		if(applicationid.equals("none")||special.equals("noapp")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:Application)";
		}
		
		if(special.equals("nopermission")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:SecurityObject)";
		}
		
		if(sodfinding!=null&&sodfinding.equals("nosodfinding")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[:INVOLVED_IN_SOD_FINDING]->(:SODFinding)";
		}
		
		if(conflictarea!=null&&conflictarea.equals("noconflictarea")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:Functionalarea)";
		}
		
		where_clause=(where_clause.contentEquals("Where ")?"":where_clause+" ");
		area_attributes=(area_attributes.equals("")?"":"{"+area_attributes+"}");
		
		if(applicationid.equals("none")) {
			statementfilter = "Match (d:Functionalarea "+area_attributes+") "+where_clause;
		}
		else if(!(applicationid.equals("all")||applicationid.isBlank())) {
			statementfilter = "Match (d:Functionalarea "+area_attributes+")-[]-(a:Application "+app_attributes+")"+where_clause;
			statementfilter+=" WITH d, count(a) AS numberofapplication \r\n";	
		}
		else {	
			statementfilter= "Match (d:Functionalarea "+area_attributes+") "+where_clause+ " \r\n"+
					"OPTIONAL MATCH (d)-[]-(a:Application)";
			statementfilter+=" WITH d, count(a) AS numberofapplication \r\n";	
		}
		
		boolean criticalityFilterActive = sodfinding!=null && (sodfinding.equals("low") || sodfinding.equals("medium") || sodfinding.equals("high"));
		String activeCriticalityParam = queryParameters.addParameter("activesodcriticality",
				criticalityFilterActive ? sodfinding : "", "rcrit");
		String numberofapplicationCarry = applicationid.equals("none") ? "" : "numberofapplication, ";
		
		statementfilter+=" OPTIONAL MATCH (d)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding) \r\n";
		statementfilter+=" WITH d, "+numberofapplicationCarry+"sod \r\n";
		
		statementfilter+=" OPTIONAL MATCH (sod)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa:Functionalarea) WHERE otherfa <> d \r\n";
		statementfilter+=" OPTIONAL MATCH (d)-[rcrit:IN_CONFLICT]-(otherfa) \r\n";
		statementfilter+=" OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sod) WHERE (so1)-[:ASSIGNED_TO]->(d) \r\n";
		statementfilter+=" OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sod) WHERE (so2)-[:ASSIGNED_TO]->(otherfa) \r\n";
		statementfilter+=" WITH d, "+numberofapplicationCarry+
				"collect(DISTINCT rcrit.criticality) as criticalities, \r\n"+
				"count(sod) as numberofsodfindingstotal, \r\n"+
				"count(CASE WHEN rcrit.criticality = "+activeCriticalityParam+" THEN sod END) as numberofsodfindingsfiltered \r\n";
		
		if(criticalityFilterActive) {
			statementfilter+=" WHERE "+activeCriticalityParam+" IN criticalities \r\n";
		}
		
		statementfilter+=" OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n";
		
		statementfilter+=" OPTIONAL MATCH (d)-[]-(f:Functionalarea) \r\n";
		if(responsible!=null && !responsible.equals("")) {
			statementfilter+=" MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person{globaluniqueid:"+queryParameters.addParameter("responsibleglobaluniqueid", responsible, "p")+"}) \r\n";
		}
		
		else {
			statementfilter+=" OPTIONAL MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) \r\n";
		}
		
		String sodCountExpr = criticalityFilterActive ? "numberofsodfindingsfiltered as numberofsodfindings" : "numberofsodfindingstotal as numberofsodfindings";
		String highestCriticalityExpr = criticalityFilterActive ? activeCriticalityParam+" as highestcriticality" : "CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality";
		
		statementfilter+= " Return d.name as functionalareaname, d.functionalareaid as functionalareaid,d.description as description, count(distinct f) as numberofconflicts, count(distinct so) as numberofpermission, "+sodCountExpr+", p.surname as responsiblesurname, p.givenname as responsiblegivenname, "+(applicationid.equals("none")?"0 as numberofapplication":"numberofapplication")+", "+highestCriticalityExpr+" \r\n";
		statementfilter+=sortstring;
		
		
		log.debug("filterFunctionalareaConfigurations...[statement]: "+statementfilter);
		
		if(page !=0) {
			Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
			try {
				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "functionalareas", "functionalarea", pagesize, page);
				return xmlPage;
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				XML certificationconfigurations =Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas","functionalarea", queryParameters.getQueryParameters());
				return certificationconfigurations;
			} catch (GraphException e) {	
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static XML getFunctionalareaConfiguration(GadgetLogger log, String functionalareaid) {
		
		log.debug("getFunctionalareaConfiguration...[Datahelper]...running");	
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter  = "match(d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n"+
					  "OPTIONAL MATCH(d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person)"+
					  		"return \r\n"+
					  		"d.name as name, d.functionalareaid as functionalareaid, \r\n"+
					  		"d.description as description, \r\n"+
					  		"p.surname as responsiblesurname,\r\n"+
					  		"p.givenname as responsiblegivenname,\r\n"+
					  		"p.uniqueid as responsibleuniqueid,\r\n"+
					  		"p.globaluniqueid as responsibleglobaluniqueid";
				
			log.debug("getFunctionalareaConfiguration...[statement]: "+statementfilter);
			XML certificationconfigurations =Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas","functionalarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
			
		} catch (GraphException e) {	
			e.printStackTrace();
			log.error("getFunctionalareaConfiguration...[ERROR]: "+e);
			return null;
		}
		
	}
	
	public static XML getSodFindingsForFunctionalarea(GadgetLogger log, String functionalareaid, String search, String criticality, String showall) {
		log.debug("getSodFindingsForFunctionalarea...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String corematch =
			"MATCH (given:Functionalarea {functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "given")+"})-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding) \r\n"+
			"WITH DISTINCT f \r\n"+
			"MATCH (fa:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n"+
			"WITH f, collect(DISTINCT fa) as fas \r\n"+
			"WITH f, fas[0] as fa1, fas[1] as fa2 \r\n"+
			"OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n"+
			"MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(fa1) \r\n"+
			"MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(fa2) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2 \r\n";
			
			String detailmatch =
			"OPTIONAL MATCH (f)<-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]-(holder) \r\n"+
			"OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n"+
			"OPTIONAL MATCH (holderaccount1:Account)-[:HAS_PERMISSION]->(so1) WHERE holderaccount1 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount1) \r\n"+
			"OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(holderaccount1) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2, holder, app1, collect(DISTINCT holderaccount1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n"+
			"OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n"+
			"OPTIONAL MATCH (holderaccount2:Account)-[:HAS_PERMISSION]->(so2) WHERE holderaccount2 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount2) \r\n"+
			"OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(holderaccount2) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT holderaccount2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";
			
			boolean hasCriticalityFilter = criticality != null && !criticality.equals("");
			String criticalityCondition = hasCriticalityFilter ? "WHERE coalesce(c.criticality, '') = "+queryParameters.addParameter("criticality", criticality, "c")+" \r\n" : "";
			
			boolean hasSearch = search != null && !search.equals("");
			String searchCondition = "";
			if (hasSearch) {
				String searchParameter = queryParameters.addParameter("search", search.toLowerCase(), "f");
				String searchClause = "toLower(so1.name) CONTAINS "+searchParameter+" OR toLower(so2.name) CONTAINS "+searchParameter;
				searchCondition = hasCriticalityFilter ? "AND (" + searchClause + ") \r\n" : "WHERE " + searchClause + " \r\n";
			}
			
			String statementCriticalityCounts =
			corematch+
			"RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n"+
			"sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n"+
			"sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";
			
			String statementCountTotal =
			corematch+
			criticalityCondition+
			"RETURN count(f) as findingcount";
			
			String statementCountFilter =
			corematch+
			criticalityCondition+
			searchCondition+
			"RETURN count(f) as findingcount";
			
			boolean isShowall = showall != null && showall.equalsIgnoreCase("true");
			String returnpart =
			"RETURN f.findingid as findingid, \r\n"+
			"f.created as created, \r\n"+
			"coalesce(c.criticality, '') as criticality, \r\n"+
			"so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n"+
			"so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n"+
			"ORDER BY f.created DESC"+(isShowall ? "" : " \r\nLIMIT 10");
			
			String statementRows =
			corematch+
			criticalityCondition+
			searchCondition+
			detailmatch+
			returnpart;
			
			log.debug("getSodFindingsForFunctionalarea...[statementCriticalityCounts]: "+statementCriticalityCounts);
			log.debug("getSodFindingsForFunctionalarea...[statementCountTotal]: "+statementCountTotal);
			log.debug("getSodFindingsForFunctionalarea...[statementCountFilter]: "+statementCountFilter);
			log.debug("getSodFindingsForFunctionalarea...[statementRows]: "+statementRows);
			
			XML criticalityCounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
			XML countTotalXml = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
			XML countFilterXml = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
			XML findings = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());
			
			findings.appendNode("sodfindingcountlow", criticalityCounts.findNode("//lowcount").getText());
			findings.appendNode("sodfindingcountmedium", criticalityCounts.findNode("//mediumcount").getText());
			findings.appendNode("sodfindingcounthigh", criticalityCounts.findNode("//highcount").getText());
			findings.appendNode("sodfindingcount", countTotalXml.findNode("//findingcount").getText());
			findings.appendNode("sodfindingcountfilter", countFilterXml.findNode("//findingcount").getText());
			return findings;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getSodFindingsForFunctionalarea...[ERROR]: "+e);
			return null;
		}
	}
	/**
 * Builds Neo4j statements for functionalareas, applications, security objects and SoD findings,
 * runs them through the governance database connection and returns the results as XML.
 */
    /**
     * Returns the number of SoD findings that a conflict between the two functionalareas would
     * produce, without creating anything, wrapped as
     * <sodfindingpreview><potentialsodfindingcount>n</potentialsodfindingcount></sodfindingpreview>.
     */
    public static XML getFunctionalareaSodConflictPreviewCount(GadgetLogger log, DACSession dacsession,
                                                               String functionalareaid1, String functionalareaid2)
    {
        log.debug("getFunctionalareaSodConflictPreviewCount...[Datahelper]...running");

        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        int potentialsodfindingcount = dacaction.getGovernanceSodDataHelper().countPotentialSodFindings(functionalareaid1, functionalareaid2);

        log.debug("getFunctionalareaSodConflictPreviewCount...[potentialsodfindingcount]: " + potentialsodfindingcount);

        // The count is a plain int, so it is concatenated into the XML without escaping.
        return XML.staticFromString("<sodfindingpreview><potentialsodfindingcount>" + (potentialsodfindingcount) + "</potentialsodfindingcount></sodfindingpreview>");
    }

    /**
     * Returns one row for the functionalarea with its application, permission and conflict-partner
     * counts plus its SoD finding count. Returns null if the graph query fails, and an empty
     * result if the id matches no functionalarea.
     */
    public static XML getFunctionalareaCounts(GadgetLogger log, String functionalareaid, String criticality)
    {
        log.debug("getFunctionalareaCounts...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // Each OPTIONAL MATCH is followed by a WITH that aggregates back to one row per d.
            // Otherwise the next OPTIONAL MATCH would multiply rows, and the distinct counts would
            // be taken over the cross product.
            String statement = "MATCH (d:Functionalarea {functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n" +
                               "OPTIONAL MATCH (d)-[]-(a:Application) \r\n" +
                               "WITH d, count(distinct a) as numberofapplication \r\n" +
                               "OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n" +
                               "WITH d, numberofapplication, count(distinct so) as numberofpermission \r\n" +
                               "OPTIONAL MATCH (d)-[]-(f:Functionalarea) \r\n" +
                               "WITH d, numberofapplication, numberofpermission, count(distinct f) as numberofconflicts \r\n" +
                               "OPTIONAL MATCH (d)-[:INVOLVED_IN_SOD_FINDING]->(sf:SODFinding) \r\n" +
                               "OPTIONAL MATCH (sf)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa:Functionalarea) WHERE otherfa <> d \r\n" +
                               "OPTIONAL MATCH (d)-[rcrit:IN_CONFLICT]-(otherfa) \r\n" +
                               "OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sf) WHERE (so1)-[:ASSIGNED_TO]->(d) \r\n" +
                               "OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sf) WHERE (so2)-[:ASSIGNED_TO]->(otherfa) \r\n";

            // Kritikalitätsfilter berücksichtigen (nur zählen, wenn Kritikalität passt)
            boolean criticalityFilterActive = (criticality != null) && (!criticality.equals(""));
            // The criticality parameter is registered even when the filter is off, so the
            // parameter map has the same keys in both cases. Only the active branch refers to it.
            String critParam = queryParameters.addParameter("criticality", criticalityFilterActive ? criticality : "", "rcrit");
            // With a filter, only findings whose IN_CONFLICT relation to the other functionalarea
            // carries exactly that criticality are counted. A missing rcrit gives null, the CASE
            // yields null, and count skips it.
            String sodCountExpr = criticalityFilterActive
                    ? "count(CASE WHEN rcrit.criticality = " + critParam + " THEN sf END) as numberofsodfindings"
                    : "count(sf) as numberofsodfindings";

            statement = statement + "RETURN d.functionalareaid as functionalareaid, numberofapplication, numberofpermission, numberofconflicts, " + sodCountExpr;

            log.debug("getFunctionalareaCounts...[statement]: " + statement);

            XML counts = Governance.dacconnection.dacsystemdb().db().getXML(statement, "functionalareas", "functionalarea", queryParameters.getQueryParameters());

            return counts;
        }
        catch(GraphException e)
        {
            e.printStackTrace();
            log.error("getFunctionalareaCounts...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * Returns the overall totals in a single row. Returns null if the graph query fails.
     */
    public static XML getFunctionalareasCount(GadgetLogger log)
    {
        log.debug("getFunctionalareasCount...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // The first three MATCH lines are not optional. If no functionalarea is linked to any
            // Application, or none to any SecurityObject, the whole statement yields no row.
            String statement_Functionalarea = "Match (d:Functionalarea) With Count(d) as numberOfFunctionalareas  \r\n" +
                                              "Match (d1:Functionalarea)-[r]->(a:Application) With Distinct d1,numberOfFunctionalareas With count(d1) as numberOfFunctionalareaToApps,numberOfFunctionalareas \r\n" +
                                              "Match (d2:Functionalarea)<-[r]-(a:SecurityObject) With Distinct numberOfFunctionalareaToApps,numberOfFunctionalareas ,d2 \r\n" +
                                              "With numberOfFunctionalareas- count(d2) as numberOfFunctionalareaToSo, numberOfFunctionalareas-numberOfFunctionalareaToApps as numberOfFunctionalareaToApps, numberOfFunctionalareas \r\n" +
                                              "MATCH (fa1:Functionalarea) \r\n" +
                                              "OPTIONAL MATCH (fa1)-[:INVOLVED_IN_SOD_FINDING]->(sod1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa1:Functionalarea) WHERE otherfa1 <> fa1 \r\n" +
                                              "OPTIONAL MATCH (fa1)-[rcrit1:IN_CONFLICT]-(otherfa1) \r\n" +
                                              "WITH numberOfFunctionalareaToSo, numberOfFunctionalareaToApps, numberOfFunctionalareas, fa1, collect(DISTINCT rcrit1.criticality) as criticalities1 \r\n" +
                                              "RETURN numberOfFunctionalareaToSo, numberOfFunctionalareaToApps, numberOfFunctionalareas, \r\n" +
                                              "count(DISTINCT CASE WHEN 'medium' IN criticalities1 THEN fa1 END) as numberOfFunctionalareaMediumCriticalityConflicts, \r\n" +
                                              "count(DISTINCT CASE WHEN 'high' IN criticalities1 THEN fa1 END) as numberOfFunctionalareaHighCriticalityConflicts";
            log.debug("getFunctionalareasCount...[statement]: " + statement_Functionalarea);

            XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statement_Functionalarea, "functionalareas", "functionalarea", queryParameters.getQueryParameters());

            return certificationconfigurations;
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getFunctionalareasCount...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * functionalareaid, appName, contains and optional must not be null, because equals is called
     * on them. Only showall is null-checked. Returns counts plus up to 10 rows, or all rows when
     * showall is "true", or null if the graph query fails.
     */
    public static XML getApplicationsForFunctionalarea(GadgetLogger log, String functionalareaid, String contains, String optional, String appName, String showall)
    {
        log.debug("getApplicationsForFunctionalarea...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            String statementfilter = "Match (a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
            String functionalarea = "";
            String functionalareaParam = "";

            if (!functionalareaid.equals(""))
            {
                functionalareaParam = queryParameters.addParameter("functionalareaid", functionalareaid, "d");
                functionalarea = "-[]-(d:Functionalarea{functionalareaid: " + functionalareaParam + "})";
            }

            // The branch order matters here: an active name search wins over the optional mode.
            // The optional-mode query ("connected" flag) is used only when there is no name
            // search.
            if (!appName.equals("") && contains.equals("True"))
            {
                statementfilter = "Match (a:Application)" + functionalarea + " Where tolower(a.name) contains " + queryParameters.addParameter("appname", appName, "a") + "  RETURN DISTINCT a.name as name, a.systemid as systemid";
            }
            else if (!functionalareaid.equals("") && optional.equals("True"))
            {
                statementfilter = "Match (a:Application) Optional Match (a)-[]-(d:Functionalarea {functionalareaid:" + functionalareaParam + "}) RETURN DISTINCT a.name as name, d is not null as connected, a.systemid as systemid";
            }
            else if (!functionalareaid.equals(""))
            {
                statementfilter = "Match (d:Functionalarea {functionalareaid:" + functionalareaParam + "})-[]-(a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
            }

            // Datenquelle mit breitem statement: alle Anwendungen der Funktionsfläche (volle Nachfrage).
            // "showall" (case-insensitiv) hebt die Begrenzung der angezeigten Zeilen auf 10 auf.
            boolean isShowall = (showall != null) && (showall.equalsIgnoreCase("true"));
            // statementAll ignores the name search, so applicationcount is the unfiltered total,
            // restricted to the functionalarea when one is given.
            String statementAll  = "Match (a:Application)" + functionalarea + " RETURN DISTINCT a.name as name, a.systemid as systemid";
            String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

            log.debug("getApplicationsForFunctionalarea...[statement]: " + statementfilter);

            // Datenquelle mit breitem statement (alle Anwendungen, volle Nachfrage) -> für Gesamtzahl. Der 1. parameter ist das Cypher statement, der 2. der root-Node-Name, der 3. der Node-Name.
            XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "applications", "application", queryParameters.getQueryParameters());

            // Datenquelle mit Suchstring-statement -> Grundlage für die Filterzählung (gefilterte Nachfrage).
            XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "applications", "application", queryParameters.getQueryParameters());

            // Anzahl der Nodes (count)
            long countTotal  = xmlAll.countNodesByXpath("//applications/application");
            long countFilter = xml.countNodesByXpath("//applications/application");

            // With no matching rows, the row query is skipped and only the two counts are returned
            // under the applications root.
            if (countFilter == 0)
            {
                XML xmlFiltered = new XML("applications");
                xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
                xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
            else
            {
                // Datenquelle mit gefiltertem statement (Anzeige auf 10 begrenzt, ausser showall=true)
                XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "applications", "application", queryParameters.getQueryParameters());

                // Apostrophe im XPath-2.0-Stringliteral verdoppeln
                XML xmlFiltered = xmlRows.findNodes("//applications/application[contains(lower-case(name), '" + appName.replace("'", "''") + "')]", "applications");
                xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
                xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getApplicationsForFunctionalarea...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * securityobjectid is the globaluniqueid of the given permission. The result holds the finding
     * rows plus low/medium/high counts, a total and a filtered count. Returns null if the graph
     * query fails.
     */
    public static XML getSodFindingsForPermission(GadgetLogger log, String securityobjectid, String search, String criticality, String showall)
    {
        log.debug("getSodFindingsForPermission...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // Gemeinsamer Kern: wählt nur die SoD-Findings der gegebenen Berechtigung und löst
            // je Zeile die beiden beteiligten Berechtigungen sowie ihre Funktionsflächen und den
            // bestehenden SoD-Konflikt/die Kritikalität zwischen den Funktionsflächen auf.
            String corematch =	"MATCH (given:SecurityObject {globaluniqueid: " + queryParameters.addParameter("securityobjectid", securityobjectid, "given") + "})-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding) \r\n" +
            					"WITH DISTINCT f \r\n" +
            					"MATCH (so:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
            					"WITH f, collect(DISTINCT so) as sos \r\n" +
            					"WITH f, sos[0] as so1, sos[1] as so2 \r\n" +
            					"OPTIONAL MATCH (so1)-[:ASSIGNED_TO]->(fa1:Functionalarea) \r\n" +
            					"OPTIONAL MATCH (so2)-[:ASSIGNED_TO]->(fa2:Functionalarea) \r\n" +
            					"OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n" +
            					"WITH f, c, fa1, fa2, so1, so2 \r\n";

            // Detailelemente (nur fuer die angezeigten Zeilen):
            //  - Besitzer, der das SoD-Finding hat oder erbt
            //  - Anwendung der jeweiligen Berechtigung
            //  - Konten des Besitzers, die diese Berechtigung besitzen, und deren Anwendungen
            String detailmatch = 	"OPTIONAL MATCH (f)<-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]-(holder) \r\n" +
            						"OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n" +
            						"OPTIONAL MATCH (holderaccount1:Account)-[:HAS_PERMISSION]->(so1) WHERE holderaccount1 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount1) \r\n" +
            						"OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(holderaccount1) \r\n" +
            						"WITH f, c, fa1, fa2, so1, so2, holder, app1, collect(DISTINCT holderaccount1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n" +
            						"OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n" +
            						"OPTIONAL MATCH (holderaccount2:Account)-[:HAS_PERMISSION]->(so2) WHERE holderaccount2 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount2) \r\n" +
            						"OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(holderaccount2) \r\n" +
            						"WITH f, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT holderaccount2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";

            // Kritikalitätsfilter auf den SoD-Konflikt zwischen den Funktionsflächen
            boolean criticalityActive = (criticality != null) && (!criticality.equals(""));
            // A finding without an IN_CONFLICT relation has criticality '' after coalesce, so it
            // never matches a non-empty criticality filter.
            String criticalitywhere = "";

            if (criticalityActive)
            {
                criticalitywhere = "WHERE coalesce(c.criticality, '') = " + queryParameters.addParameter("criticality", criticality, "c") + " \r\n";
            }

            // Suchfilter (Berechtigungsname auf beiden Rechten) - wird mit dem Kritikalitätsfilter
            // zu einer WHERE-Bedingung zusammengesetzt.
            boolean searchActive = (search != null) && (!search.equals(""));
            String searchwhere = "";

            if (searchActive)
            {
                // The search text is lowercased here and compared with toLower of both names, so
                // matching is case-insensitive on either permission.
                String searchparam = queryParameters.addParameter("search", search.toLowerCase(), "f");
                String searchpart = "toLower(so1.name) CONTAINS " + searchparam + " OR toLower(so2.name) CONTAINS " + searchparam;

                // Only one WHERE may follow the WITH. When the criticality clause already opened
                // it, the search condition is joined with AND instead.
                if (criticalityActive)
                {
                    searchwhere = "AND (" + searchpart + ") \r\n";
                }
                else
                {
                    searchwhere = "WHERE " + searchpart + " \r\n";
                }
            }

            // Kritikalitätszähler über alle SoD-Findings der gegebenen Berechtigung (ungefiltert)
            String statementCriticalityCounts = corematch +
            									"RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n" +
            									"sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n" +
            									"sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";

            // Gesamtzahl: Kritikalitätsfilter, kein Suchfilter
            String statementCountTotal  = corematch + criticalitywhere + "RETURN count(f) as findingcount";

            // Gefilterte Zahl: Kritikalitäts- und Suchfilter
            String statementCountFilter = corematch + criticalitywhere + searchwhere + "RETURN count(f) as findingcount";

            // Anzeige: limitiert auf 10, ausser showall=true
            boolean isShowall   = (showall != null) && (showall.equalsIgnoreCase("true"));
            String returnpart   =	"RETURN f.findingid as findingid, \r\n" +
            						"f.created as created, \r\n" +
            						"coalesce(c.criticality, '') as criticality, \r\n" +
            						"so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n" +
            						"so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n" +
            						"ORDER BY f.created DESC" + (isShowall ? "" : " \r\nLIMIT 10");
            // The detail matches run after the filters, so holder, application and account lookups
            // are done only for rows that pass. The holder-based OPTIONAL MATCHes can yield
            // several rows per finding, one per holder.
            String statementRows = corematch + criticalitywhere + searchwhere + detailmatch + returnpart;

            log.debug("getSodFindingsForPermission...[statementCriticalityCounts]: " + statementCriticalityCounts);
            log.debug("getSodFindingsForPermission...[statementCountTotal]: " + statementCountTotal);
            log.debug("getSodFindingsForPermission...[statementCountFilter]: " + statementCountFilter);
            log.debug("getSodFindingsForPermission...[statementRows]: " + statementRows);

            XML criticalityCounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
            XML countTotalXml     = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML countFilterXml    = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML findings          = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());

            // The aggregate-only RETURN statements always give exactly one row, with 0 when
            // nothing matches. findNode therefore finds each count element even for a permission
            // with no findings.
            findings.appendNode("sodfindingcountlow", criticalityCounts.findNode("//lowcount").getText());
            findings.appendNode("sodfindingcountmedium", criticalityCounts.findNode("//mediumcount").getText());
            findings.appendNode("sodfindingcounthigh", criticalityCounts.findNode("//highcount").getText());
            findings.appendNode("sodfindingcount", countTotalXml.findNode("//findingcount").getText());
            findings.appendNode("sodfindingcountfilter", countFilterXml.findNode("//findingcount").getText());

            return findings;
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getSodFindingsForPermission...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * functionalareaid, securityName and application must not be null. Only showall is
     * null-checked. An empty functionalareaid lists permissions of all applications, without the
     * scoperead/scopewrite columns.
     */
    public static XML getSecurityObjectsForFunctionalarea(GadgetLogger log, String functionalareaid, String securityName, String application, String showall)
    {
        log.debug("getSecurityObjectsForFunctionalarea...[Datahelper]...running");
        log.debug("getSecurityObjectsForFunctionalarea parameter functionalareaid " + functionalareaid);

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            String functionalarea = "";
            String contains = "";
            String functionalarea_return = "";

            if (!functionalareaid.equals(""))
            {
                // The ASSIGNED_TO relation is bound as r only in this case, so the
                // scoperead/scopewrite return columns are added only together with it.
                functionalarea = "(d:Functionalarea {functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})<-[r:ASSIGNED_TO]-";
                functionalarea_return = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
            }

            if (!securityName.equals(""))
            {
                contains = " WHERE tolower(s.name) contains " + queryParameters.addParameter("securityname", securityName, "s") + " ";
            }

            if (!application.equals(""))
            {
                // The WHERE is opened by whichever filter comes first. Later filters are appended
                // with AND.
                contains = contains + (contains.equals("") ? " WHERE " : " AND ");
                contains = contains + "tolower(a.name) contains " + queryParameters.addParameter("application", application, "a") + " ";
            }

            // Datenquelle mit gefiltertem statement (volle Nachfrage).
            // "showall" (case-insensitiv) hebt die Begrenzung der angezeigten Zeilen auf 10 auf.
            boolean isShowall   = (showall != null) && (showall.equalsIgnoreCase("true"));
            // statementAll has no name or application filter, so permissioncount is the total for
            // the functionalarea, or for all when none is given.
            String statementAll = "Match " + functionalarea + "(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName" + functionalarea_return;
            String statementfilter  = "Match " + functionalarea + "(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) " + contains + " RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName" + functionalarea_return;
            String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

            log.debug("getSecurityObjectsForFunctionalarea...[statementAll]: " + statementAll);
            log.debug("getSecurityObjectsForFunctionalarea...[statementfilter]: " + statementfilter);

            // Datenquelle mit breitem statement (alle Berechtigungen der Funktionsfläche, volle Nachfrage) -> für Gesamtzahl. Der 1. parameter ist das Cypher statement, der 2. der root-Node-Name, der 3. der Node-Name.
            XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "permissions", "permission", queryParameters.getQueryParameters());

            // Datenquelle mit gefiltertem statement -> Grundlage für die Filterzählung (gefilterte Nachfrage).
            XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

            // Anzahl der Nodes (count)
            long countTotal  = xmlAll.countNodesByXpath("//permissions/permission");
            long countFilter = xml.countNodesByXpath("//permissions/permission");

            // With no matching rows, the row query is skipped and only the two counts are returned
            // under the permissions root.
            if (countFilter == 0)
            {
                XML xmlFiltered = new XML("permissions");
                xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
                xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
            else
            {
                // Datenquelle mit gefiltertem statement (Anzeige auf 10 begrenzt, ausser showall=true)
                XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "permissions", "permission", queryParameters.getQueryParameters());

                // Apostrophe im XPath-2.0-Stringliteral verdoppeln
                XML xmlFiltered = xmlRows.findNodes("//permissions/permission[contains(lower-case(name), '" + securityName.replace("'", "''") + "')]", "permissions");
                xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
                xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getSecurityObjectsForFunctionalarea...[ERROR]: " + e);
        }

        return null;
    }


	public static boolean addFunctionalarea(GadgetLogger log, String name, String description, String responsible, String applications,
        String permissionsString, String mainoperation, String functionalareaid,
        String functionalareasString, String actioninitiatoruniqueid, String actioninitiatorname,
        String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {


    log.debug("addFunctionalarea...[Datahelper]...running");
    // Without a given id a new one is generated, so the create branch and every later match refer
    // to the same functionalareaid.
    if (functionalareaid == null || functionalareaid.isEmpty()) {
			functionalareaid = getFunctionalareaId();
		}

    try {
			// All statements from this point on share one parameter set, so each parameter name
			// must be unique; the index suffixes below keep it that way.
			QueryParameters queryParameters = new QueryParameters(); 
      String operation = "";
			
			String functionalareaidParameter = queryParameters.addParameter("functionalareaid", functionalareaid, "d");
			String nameParameter = queryParameters.addParameter("name", name, "d");
			String descriptionParameter = queryParameters.addParameter("description", description, "d");
			String statement_functionalarea = "Create (d:Functionalarea {name:"+nameParameter+", functionalareaid:"+functionalareaidParameter+",description:"+descriptionParameter+"});";
			// Any mainoperation other than "add" turns the create into a match-and-set on the
			// existing node, so a non-"add" call expects the node to exist already.
			if(!mainoperation.equals("add")){
				statement_functionalarea = "Match (d:Functionalarea {functionalareaid:"+functionalareaidParameter+"}) SET d.name = "+nameParameter+",d.description = "+descriptionParameter+" ";
			}
			// For "edit" the base statement text is left empty, so name and description are not
			// written here.
			if(mainoperation.contentEquals("edit")){
				statement_functionalarea = "";
			}
			
			
			List<String> statementApps = new ArrayList<String>();
			if(applications != null && !applications.isEmpty()){
				// The applications string is a ";"-separated list of ","-separated entries, and
				// only field 0 (systemid) is read here. "S1,x;S2,y" gives parameters systemid0 and
				// systemid1 and two PART_OF creations.
				String[] apps = applications.split(";");
				int appIndex = 0;
				for(String s:apps) {
					
					String[]app = s.split(",");
					// CREATE, not MERGE, so running this again for a pair that is already linked
					// adds a second PART_OF relation.
					statementApps.add("Match (a:Application {systemid:"+queryParameters.addParameter("systemid" + appIndex, app[0], "a")+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) CREATE (a)<-[:PART_OF]-(d)");
					appIndex++;
		        }
			}
			
			List<String> statementPermissionDelete = new ArrayList<String>();
			List<String> statementPermissionCreate = new ArrayList<String>();
		   if(permissionsString != null && !permissionsString.isEmpty())
		   {
			   // Each permission entry reads uniqueid,scoperead,scopewrite,operation,systemid, and
			   // fields 0 to 4 must all be present or indexing throws. For example
			   // "U7,true,false,edit,S1" binds permissionsystemid0=S1, permissionuniqueid0=U7,
			   // scoperead0=true and scopewrite0=false.
			   String[] permissions = permissionsString.split(";");
			   int permissionIndex = 0;
			   for(String s:permissions) {
					
					String[]permission = s.split(",");
					String permissionOperation = permission[3];
					// Entries whose operation is none of delete, edit or add add no parameters,
					// but they still advance the index.
					if(permissionOperation.equals("delete") || permissionOperation.equals("edit") || permissionOperation.equals("add")) {
						String systemidParameter = queryParameters.addParameter("permissionsystemid" + permissionIndex, permission[4], "a");
						String uniqueidParameter = queryParameters.addParameter("permissionuniqueid" + permissionIndex, permission[0], "s");
						// "edit" goes into both lists: the old ASSIGNED_TO is removed and then
						// recreated with the new scopes. This only works because all deletes run
						// before all creates.
						if(permissionOperation.equals("delete") || permissionOperation.equals("edit")) {
							statementPermissionDelete.add("Match (a:Application {systemid:"+systemidParameter+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+uniqueidParameter+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) Match (s)-[r:ASSIGNED_TO]->(d) Delete r");
						}
						if(permissionOperation.equals("add") || permissionOperation.equals("edit")) {
							statementPermissionCreate.add("Match (a:Application {systemid:"+systemidParameter+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+uniqueidParameter+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) Create (s)-[:ASSIGNED_TO {scoperead:"+queryParameters.addParameter("scoperead" + permissionIndex, permission[1], "r")+",scopewrite:"+queryParameters.addParameter("scopewrite" + permissionIndex, permission[2], "r")+"}]->(d)");
						}
					}
					// The index counts every entry, not only the ones used, so parameter suffixes
					// stay aligned with the entry's position.
					permissionIndex++;
				}
		   }
			
			
		   List<String> statementFunctionalarea = new ArrayList<String>();
		    if(functionalareasString != null && !functionalareasString.isEmpty()){
				// Each conflict entry reads id,operation[,criticality]. Any operation other than
				// "delete" means add or update, and a missing third field means no criticality is
				// set.
				String[] functionalareas = functionalareasString.split(";");
				int conflictIndex = 0;
				for(String s:functionalareas) {
					
					String[] functionalarea = s.split(",");
					
					boolean isDelete = functionalarea[1].equalsIgnoreCase("delete");
					String criticality = functionalarea.length > 2 ? functionalarea[2] : ""; 

					String matchPrefix = "Match (f:Functionalarea {functionalareaid:" + queryParameters.addParameter("conflictid" + conflictIndex, functionalarea[0], "f") + "}) "
							+ "Match (d:Functionalarea {functionalareaid: " + functionalareaidParameter + "}) ";

					if(isDelete)
						statementFunctionalarea.add(matchPrefix + "MATCH (f)-[r:IN_CONFLICT]-(d) DELETE r");
					else {
						// MERGE on an undirected pattern reuses an existing IN_CONFLICT in either
						// direction instead of adding a duplicate.
						String statement_functionalarea_conflict = matchPrefix + "MERGE (f)-[r:IN_CONFLICT]-(d)";
								
						if(criticality != null && !criticality.isEmpty())
							statement_functionalarea_conflict += " SET r.criticality = " + queryParameters.addParameter("criticality" + conflictIndex, criticality, "r");

						statementFunctionalarea.add(statement_functionalarea_conflict);
					}
					conflictIndex++;
		        }
			}
		    
		    
			log.debug("addFunctionalarea...[statement]: " + statement_functionalarea);
		    // The execution order is base node, application links, permission deletes, permission
		    // creates, then conflicts. The node must exist before the later statements can match
		    // it.
		    Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea, queryParameters.getQueryParameters());


			for(String s:statementApps) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			for(String s:statementPermissionDelete) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			for(String s:statementPermissionCreate) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			 
			for(String s:statementFunctionalarea) {
          log.debug(s);
					Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
        }
			
		  // With no responsible person given, the method stops here after the structural changes
		  // succeed.
		  if(responsible == null ||responsible.equals("") )
				return true;
		  
		  // checking existing relation between functionalarea and person
		  QueryParameters queryParametersRelation = new QueryParameters();
		  // The lookup uses its own parameter set, separate from the statements above.
		  String statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersRelation.
                                              addParameter("functionalareaid", functionalareaid, "d") +
                                              "})<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
      String globaluniqueidperson = "";
      globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().
                                getString(statement_responsible,
                                  queryParametersRelation.getQueryParameters(),
                                  "globaluniqueid");
      log.debug("addFunctionalarea...[globaluniqueidperson]: " + globaluniqueidperson);
      log.debug("addFunctionalarea...[responsible]: " + responsible);
      
      // If the requested person already holds the responsible relation, nothing is rewritten. The
      // comparison ignores case.
      if (responsible.equalsIgnoreCase(globaluniqueidperson))
        return true;

      // creating relation to the correct person
      QueryParameters queryParametersNewRelation = new QueryParameters();
      List<String> lstatement = new ArrayList<String>();
      // The old responsible relation is deleted only when a previous person was found. The delete
      // is added first so it runs before the new relation is created.
      if (globaluniqueidperson != null && !globaluniqueidperson.isEmpty()) {
        lstatement.add("MATCH (d:Functionalarea {functionalareaid: " + queryParametersNewRelation.
                                              addParameter("functionalareaid", functionalareaid, "c") +
                                              "})<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person {globaluniqueid: "+
                                              queryParametersNewRelation.
                                              addParameter("globaluniqueidperson", globaluniqueidperson, "p") +
                                                "}) DELETE rel;");
      }
      // Parameter names end in "2" so they do not collide with the delete statement's names in the
      // same parameter set.
      lstatement.add("MATCH (d:Functionalarea {functionalareaid: " +
                    queryParametersNewRelation.
                    addParameter("functionalareaid2", functionalareaid, "d") +
                    "}) MATCH(p:Person {globaluniqueid: " +
                    queryParametersNewRelation.
                    addParameter("globaluniqueid2", responsible, "p") +
                    "}) CREATE (d)<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p) set rel.actioninitiatoruniqueid = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel") +
                    ", \r\nrel.actioninitiatorobjecttype = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel") +
                    ", \r\nrel.actioninitiatorname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorname", actioninitiatorname, "rel") +
                    ", \r\nrel.actioninitiatoruniqueidpropertyname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel") +
                    ";");
      // The initiator data is written both onto the relation and into the metadata passed with the
      // batch execution.
      ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid,
                                                                              actioninitiatorname,
                                                                              actioninitiatoruniqueidpropertyname,
                                                                              actioninitiatorobjecttype);

		  // Returns true only when the batch reports success. A false result falls through to the
		  // final return false.
		  boolean successResponsible= Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
		  if(successResponsible)
			  return true; 
		
    } catch (GraphException e) 
	  {
				// Any graph error in the steps above returns false. Statements that already ran
				// are not reversed here.
				e.printStackTrace();
        log.error("addFunctionalarea...[ERROR]: " + e);
				return false;
		}
		  
		return false;	
	} 	


  /**
   * Updates name and description, then moves the responsible relation if it differs. Returns false
   * on any graph error or when the batch does not report success.
   */
  public static boolean editFunctionalareaBase(GadgetLogger log, String functionalareaid, String name, String description, String responsible, 
      String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
      String actioninitiatorobjecttype) {
    QueryParameters queryParameters = new QueryParameters(); 
    String statement_functionalarea = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n"
          + "SET d.name = "+queryParameters.addParameter("name", name, "d")+", d.description = "+queryParameters.addParameter("description", description, "d");
        
    try{
      log.debug("editFunctionalareaBase...[statement_functionalarea]: " + statement_functionalarea);
      Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea, queryParameters.getQueryParameters());
    } catch(GraphException e){
      e.printStackTrace();
      return false;
    }
    
    // checking existing relation between functionalarea and person
    QueryParameters queryParametersRelation = new QueryParameters();
    try {
      String statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersRelation.
                                                addParameter("functionalareaid", functionalareaid, "d") +
                                                "})<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
      String globaluniqueidperson = "";
      globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().
                                  getString(statement_responsible,
                                    queryParametersRelation.getQueryParameters(),
                                    "globaluniqueid");
      log.debug("editFunctionalareaBase...[globaluniqueidperson]: " + globaluniqueidperson);
      log.debug("editFunctionalareaBase...[responsible]: " + responsible);
      // A null responsible leaves the current relation untouched, and so does a case-insensitive
      // match with the current person.
      if (responsible == null || responsible.equalsIgnoreCase(globaluniqueidperson))
        return true;


      // creating relation to the correct person
      QueryParameters queryParametersNewRelation = new QueryParameters();
      List<String> lstatement = new ArrayList<String>();
      // The delete is always queued, even when no current person was found. In that case the match
      // finds no relation and deletes nothing.
      statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersNewRelation.
                                              addParameter("functionalareaid", functionalareaid, "c") +
                                              "})<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person {globaluniqueid: "+
                                              queryParametersNewRelation.
                                              addParameter("globaluniqueidperson", globaluniqueidperson, "p") +
                                                "}) DELETE rel;";
      lstatement.add(statement_responsible);
      statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " +
                    queryParametersNewRelation.
                    addParameter("functionalareaid2", functionalareaid, "d") +
                    "}) MATCH(p:Person {globaluniqueid: " +
                    queryParametersNewRelation.
                    addParameter("globaluniqueid2", responsible, "p") +
                    "}) CREATE (d)<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p) set rel.actioninitiatoruniqueid = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel") +
                    ", \r\nrel.actioninitiatorobjecttype = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel") +
                    ", \r\nrel.actioninitiatorname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorname", actioninitiatorname, "rel") +
                    ", \r\nrel.actioninitiatoruniqueidpropertyname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel") +
                    ";";
      lstatement.add(statement_responsible);
      ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid,
                                                                            actioninitiatorname,
                                                                            actioninitiatoruniqueidpropertyname,
                                                                            actioninitiatorobjecttype);

      // This inner catch returns false before the outer catch would log, so batch failures are not
      // sent to the log.
      try {
        boolean success = Governance.dacconnection.dacsystemdb().db().execute(lstatement,
                                                                    queryParametersNewRelation.getQueryParameters(),
                                                                    new Metadata(new ActionObject[]{actionInitiatorObject}));
        if(success)
          return true; 
      
      } catch (GraphException e) {
        e.printStackTrace();
        return false;
      }
    } catch (GraphException e) 
    {
        log.error("editFunctionalareaBase...[ERROR]: " + e);
        e.printStackTrace();
        return false;
    }
        
    return false; 
  }

/**
 * Entries read systemid,operation. A "delete" entry removes the application link and the
 * permissions taken from that application; every other operation adds the link. A null or empty
 * string changes nothing and returns true.
 */
public static boolean editFunctionalareaApplication(GadgetLogger log, String functionalareaid, String applications)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			 if(applications != null && !applications.isEmpty()){
			   String[] apps = applications.split(";");
			   
			   String appCollection_delete = "";
			   String appCollection_add = "";
			   int appIndex = 0;
			   
			   for(String s:apps) {
					
					// Each entry needs at least two fields, or app[1] throws.
					String[]app = s.split(",");
					String systemid = app[0];
					String operation = app[1];
					 if(operation != null && operation.equalsIgnoreCase("delete")) {
						 // The collections are comma-joined parameter placeholders, dropped into
						 // an IN [...] list. For example "S1,delete;S2,add" puts systemid0 into
						 // the delete list and systemid1 into the add list.
						 appCollection_delete += (appCollection_delete.equals("") ? "" : ",") + queryParameters.addParameter("systemid" + appIndex, systemid, "app_delete");
					}     
					else
						appCollection_add += (appCollection_add.equals("")?"":",") + queryParameters.addParameter("systemid" + appIndex, systemid, "app_add");
					appIndex++;
			    }
				
			    if(appCollection_delete != null && !appCollection_delete.equals("")){
			    	// delete relation PART_OF
			    	String statement_applications_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (d)-[r_delete:PART_OF]->(app_delete:Application) WHERE app_delete.systemid IN ["+appCollection_delete+"] \r\n"
			    			+ "DELETE r_delete ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_applications_delete]: " + statement_applications_delete);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_applications_delete, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }
			    	
			    	// delete permission relation
			    	String statement_permissions_cascade_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (d)<-[r_permission_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app_permission_delete:Application) WHERE app_permission_delete.systemid IN ["+appCollection_delete+"] \r\n"
			    			+ "DELETE r_permission_delete ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_permissions_cascade_delete]: " + statement_permissions_cascade_delete);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_permissions_cascade_delete, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }		    	
			    }
			    
			    if(appCollection_add != null && !appCollection_add.equals("")){
			    	String statement_applications_add = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (app_add:Application) WHERE app_add.systemid IN ["+appCollection_add+"] \r\n"
			    			+ "MERGE (d)-[:PART_OF]->(app_add) ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_applications_add]: " + statement_applications_add);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_applications_add, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }
			    }		    
			  }
			    
		  return true;
		}


/**
 * Entries read id,operation[,criticality]. All deletes run as one statement before the adds, and
 * each add runs as its own statement.
 */
public static boolean editFunctionalareaConflicts(GadgetLogger log, String functionalareaid, String functionalareas)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			 if(functionalareas != null && !functionalareas.isEmpty()){
			   String[] fareas = functionalareas.split(";");
			   
			   String functionalareaCollection_delete = "";
			    List<String[]> functionalareas_add = new ArrayList<>();
			   int deleteIndex = 0;
			   
			   for(String s:fareas) {
			     
			      String[] functionalarea = s.split(",");
			      String id = functionalarea[0];
			      String operation = functionalarea[1];
			      String criticality = functionalarea.length > 2 ? functionalarea[2] : "";
			      if(operation != null && operation.equalsIgnoreCase("delete")) {
			         functionalareaCollection_delete += (functionalareaCollection_delete.equals("") ? "" : ",") + queryParameters.addParameter("deleteid" + deleteIndex, id, "functionalarea_delete");
			         // Only delete entries consume the index, so the deleteid suffixes are dense:
			         // deleteid0, deleteid1 and so on.
			         deleteIndex++;
			      }     
			      else
			        functionalareas_add.add(new String[] {id, criticality});
			   }
			    
			    if(functionalareaCollection_delete != null && !functionalareaCollection_delete.equals("")){
			      // delete relation IN_CONFLICT
			      String statement_functionalareas_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			          + "OPTIONAL MATCH (d)-[r_delete:IN_CONFLICT]-(functionalarea_delete:Functionalarea) WHERE functionalarea_delete.functionalareaid IN ["+functionalareaCollection_delete+"] \r\n"
			          + "DELETE r_delete ";
			      
			      try{
			          log.debug("editFunctionalareaConflicts...[statement_functionalareas_delete]: " + statement_functionalareas_delete);
			          Governance.dacconnection.dacsystemdb().db().execute(statement_functionalareas_delete, queryParameters.getQueryParameters());
			      } catch(GraphException e){
			          e.printStackTrace();
			          return false;
			      }               
			    }
			    
			    for (String[] functionalarea_add : functionalareas_add) {
              String id = functionalarea_add[0];
              String criticality = functionalarea_add[1];
              
              // Every add reuses the parameter names functionalareaid, conflictid and criticality
              // in the shared set, so each statement depends on addParameter returning the current
              // value's placeholder for that name.
              String statement_functionalarea_add = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") +
                                                    "}) \r\nOPTIONAL MATCH (functionalarea_add:Functionalarea{functionalareaid: "+
                                                    queryParameters.addParameter("conflictid", id, "fa")+
                                                    "}) \r\nMERGE (d)-[r:IN_CONFLICT]-(functionalarea_add) ";

              // A blank criticality leaves any existing value on a merged relation unchanged.
              if(criticality != null && !criticality.isEmpty())
                statement_functionalarea_add += "SET r.criticality = " +
                                                queryParameters.addParameter("criticality", criticality, "r");
              
              try{
                  log.debug("editFunctionalareaConflicts...[statement_functionalarea_add]: " + statement_functionalarea_add);
                  Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea_add, queryParameters.getQueryParameters());
              } catch(GraphException e){
                  e.printStackTrace();
                  return false;
              }  
            }                 
			  }
			    
		  return true;
		}



	
	public static boolean editFunctionalareaPermission(GadgetLogger log, String functionalareaid, String permissionsString){
		
		
		QueryParameters queryParameters = new QueryParameters();

		List<String> addPermissionStatements = new ArrayList<String>();
		List<String> editPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false;
		boolean edit = false;
		boolean add = false;
		
		
		// Each entry: uniqueid,scoperead,scopewrite,operation,systemid
		if(permissionsString != null && !permissionsString.isEmpty()) {
			String[] permissions = permissionsString.split(";");
			int index = 0;
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];
				String scoperead = permission[1];
				String scopewrite = permission[2];
				String operation = permission[3];
				String systemid = permission[4];
				String uniqueidParameter = queryParameters.addParameter("uniqueid" + index, uniqueid, "so");
				String systemidParameter = queryParameters.addParameter("systemid" + index, systemid, "app");
				String scopereadParameter = queryParameters.addParameter("scoperead" + index, scoperead, "r");
				String scopewriteParameter = queryParameters.addParameter("scopewrite" + index, scopewrite, "r");
				index++;
				
				if(operation != null && operation.equalsIgnoreCase("add")) {
					add = true;
					String statement_permission_add = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
							"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
							"WHERE (so_add.uniqueid = "+uniqueidParameter+" AND app.systemid = "+ systemidParameter + ") \r\n" +
							"CREATE (d)<-[:ASSIGNED_TO{scoperead: "+scopereadParameter+", scopewrite: "+ scopewriteParameter +"}]-(so_add) \r\n";
					addPermissionStatements.add(statement_permission_add);
					
				}else if (operation != null && operation.equalsIgnoreCase("edit")) {
					edit = true;
					String statement_permission_edit = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
							"OPTIONAL MATCH (d)<-[r_edit:ASSIGNED_TO]-(so_edit:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
							"WHERE (so_edit.uniqueid = "+uniqueidParameter+" AND app.systemid = "+ systemidParameter + ") \r\n" +
							"SET r_edit.scoperead = "+scopereadParameter+", r_edit.scopewrite = "+ scopewriteParameter;
					editPermissionStatements.add(statement_permission_edit);
					
				}else if(operation != null && operation.equalsIgnoreCase("delete")) {
					delete = true;
					permissionCollection_delete = permissionCollection_delete + (permissionCollection_delete.equals("") ? "" : " OR " );
					permissionCollection_delete = permissionCollection_delete +"(so_delete.uniqueid = "+uniqueidParameter+" AND app.systemid = "+systemidParameter+")";
				}
				
			}
			String statement_permissions_delete = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)<-[r_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
					"WHERE "+permissionCollection_delete+" \r\n" + 
					"DELETE r_delete \r\n";
			
			try {
				if(delete) {
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters());
				}
			
				if(add) {
					for(String s: addPermissionStatements) {
						Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
					}
				}
				if(edit) {
					for(String s: editPermissionStatements) {
						Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
					}
				}

			} catch (GraphException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	
	public static String getFunctionalareaId() {

		try {
			String s = Governance.dacconnection.dacsystemdb().db().getString("Match (f:Functionalarea) Return Count(f) as count", "count");
			return ""+(Integer.valueOf(s) +1);
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	
	
	public static XML getConflicts(GadgetLogger log, String functionalareaid) {
		log.debug("getConflicts...[Datahelper]...running");
		//Based on the functionalareaid string select all accumulated conflicts on this string
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter ="match(f:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+"})-[]-(d:Functionalarea) \r\n"
					+ "return \r\n"
					+ "d.name as name, d.functionalareaid as functionalareaid, \r\n"
					+ "d.description as description; \r\n";

			log.debug("getConflicts...[statement]: " + statementfilter);

				XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"conflicts", "conflict", queryParameters.getQueryParameters());
				return certificationconfigurations;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getConflicts...[ERROR]: " + e);
			return null;
		}

	}


	public static XML getConflicts(GadgetLogger log, String functionalareaid, String functionalName, String showall) {
		log.debug("getConflicts...[Datahelper]...running");
		log.debug("getConflicts parameter functionalareaid "+functionalareaid);
		//Based on the functionalareaid string select all accumulated conflicts on this string
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String functionalarea = "";
			String contains = "";
			String functionalarea_return = "";
			
			if (functionalareaid.equals("")) {
				functionalarea = "";
			}else {
				functionalarea = "(d:Functionalarea {functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"})-[r:IN_CONFLICT]-";
			}
			
			if(!functionalName.equals("")) {
				contains = " WHERE tolower(s.name) contains "+queryParameters.addParameter("name", functionalName, "s")+" ";
			}
			boolean isShowall = showall != null && showall.equalsIgnoreCase("true");
			// Query all data (no filter)
			String statementAll = "Match " + functionalarea + "(s:Functionalarea) "
					+ "OPTIONAL MATCH (s)<-[:ASSIGNED_TO]-(so:SecurityObject) "
					+ "RETURN s.name as name, s.functionalareaid as functionalareaid, count(so) as permissioncount";
			// Same query with optional filter
			String statementfilter = "Match " + functionalarea + "(s:Functionalarea) " + contains
					+ " OPTIONAL MATCH (s)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN s.name as name, s.functionalareaid as functionalareaid, count(so) as permissioncount";
			// Append limit for rows only
			String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

			log.debug("getConflicts...[statementAll]: " + statementAll);
			log.debug("getConflicts...[statementfilter]: " + statementfilter);

			// Get full set to compute total conflict count
			XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "conflicts", "conflict",
					queryParameters.getQueryParameters());

			// Get filtered set to compute filtered conflict count
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "conflicts", "conflict",
					queryParameters.getQueryParameters());

			long countTotal = xmlAll.countNodesByXpath("//conflicts/conflict");
			long countFilter = xml.countNodesByXpath("//conflicts/conflict");
			
			if(countFilter == 0) {
				// Build result with full count
				XML xmlFiltered = new XML("conflicts");
				xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
				xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
				return xmlFiltered;
			}else {
				// Get filtered rows only (limited if not showall)
				XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "conflicts",
					"conflict", queryParameters.getQueryParameters());
				// Filter rows locally by name
				XML xmlFiltered = xmlRows.findNodes("//conflicts/conflict[contains(lower-case(name), '" + functionalName + "')]", 
					"conflicts");
				xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
				xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
				return xmlFiltered;
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getConflicts...[ERROR]: " + e);
			return null;
		}

	}

	
	/**
	 * Check for open conflicts.
	 */
	
	public static XML filterFunctionalareasForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String showall){
		
		
		log.debug("At least at the start");
		
		log.debug("functionalareadid: "+functionalareaid);
		log.debug("name: "+name);
		log.debug("addedPermissions: "+addedPermissions);

		QueryParameters queryParameters = new QueryParameters();

		XML xml = new XML("permissionCollection");
		
		
		// Step 1 search for all optional conflicts anyway
		if(functionalareaid != null && !functionalareaid.isEmpty()) {
			// Remove all "fixed" conflicting permissions (edit, delete are removed as options)
			// and find the name, the uniqueid and how many permissions are assigned
			String statement = "MATCH (d:Functionalarea{functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"})-[r:IN_CONFLICT]-(f:Functionalarea)";
			// Step 1
			if(addedPermissions != null && !addedPermissions.isEmpty()) {
				String whereClause = "";
				int excludedIndex = 0;
				String[] permissions = addedPermissions.split(";");

				for(String s: permissions){
					String[] permission = s.split(",");
					String operation = permission[1];
					String uniqueid = permission[0];
					if(operation != null && (operation.equalsIgnoreCase("delete") || operation.equalsIgnoreCase("edit"))) {
						whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause = whereClause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
						excludedIndex++;
					}
				}
				statement = statement + whereClause;
			}
			// Step 2
			statement = statement + "OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount, r.criticality as criticality ORDER BY name";
		

			try {

				log.debug("Statement filterFunctionalareasForFunctionalarea In first: " + statement);
				xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters()));
				
			} catch (GraphException e) {
				e.printStackTrace();

			}
			
		}
		// Go to Step 2 in case new permissions have been added and see if they introduce new conflicts.
		if(addedPermissions != null && !addedPermissions.isEmpty()) {
			
			// Part 1: check if we have new permissions at all
			boolean onlydelete = true;
			String whereClause = "";
			int addedIndex = 0;
			String[] permissions = addedPermissions.split(";");
						
			for(String s: permissions){
				String[] permission = s.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					onlydelete = false;
					whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " OR ");
					whereClause = whereClause + "(f.functionalareaid = "+queryParameters.addParameter("addedid" + addedIndex, uniqueid, "f")+") ";
					addedIndex++;
				}
				
			}
			if(!onlydelete) {
				// Build subsequent search
				String statement = "MATCH (f:Functionalarea) \r\n"
						+ whereClause
						+ "OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount ORDER BY name"; 
				
				
				try {
					log.debug("Statement filterFunctionalareasForFunctionalarea: " + statement);
					xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters()));
	
				} catch (GraphException e) {
					e.printStackTrace();
	
				}

			}
		}
		
		
		log.debug("After both: " + addedPermissions);
		
		long countTotal = xml.countNodesByXpath(
				"//conflicts/conflict");
		long countFilter = xml.countNodesByXpath(
				"//conflicts/conflict[contains(lower-case(name), '" + name + "')]");

		String limitPredicate = (showall != null && showall.equalsIgnoreCase("true")) ? "" : "[position() <= 10]";
		if(countFilter == 0) {
			// Build result with full count
			XML xmlFiltered = new XML("conflicts");
			xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
			xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}else {
			XML xmlFiltered = xml.findNodes(
					"//conflicts/conflict[contains(lower-case(name), '" + name + "')]" + limitPredicate,
					"conflicts");
			xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
			xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}
	
	
	public static XML filterRemainingFunctionalareasForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String existingPermissions, String showall){
		
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		
		String statement = "MATCH (f:Functionalarea) ";
		
		
		//Prepare name as filter if one is added
		if(name != null && !name.equals("")) {
			where_clause = " WHERE (tolower(f.name) contains "+queryParameters.addParameter("name", name, "f")+")\r\n";
		}
		
		int excludedIndex = 0;
		//Lets use the added permissions to clear out potentially conflicting added permissions
		if(addedPermissions != null && !addedPermissions.equals("")) {
			String[] permissions = addedPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
				}
			}
		}
		if(existingPermissions != null && !existingPermissions.equals("")) {
			String[] permissions = existingPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];				
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
			}
		}
		//Validate that the already connected requesting object never shows
		if(functionalareaid != null && !functionalareaid.equals("")) {
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";	
		}
		
		
		
		statement = statement + where_clause + "" + 
				"OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount ORDER BY  name";
		if(showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}
		XML xml;
			try {
				xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters());
	            return xml;
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
	}
	
public static XML filterRemainingFunctionalareasForFunctionalareaCount(GadgetLogger log, String functionalareaid, String addedPermissions, String existingPermissions){
		
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		
		String statement = "MATCH (f:Functionalarea) ";
		
		
		int excludedIndex = 0;
		//Lets use the added permissions to clear out potentially conflicting added permissions
		if(addedPermissions != null && !addedPermissions.equals("")) {
			String[] permissions = addedPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
				}
			}
		}
		if(existingPermissions != null && !existingPermissions.equals("")) {
			String[] permissions = existingPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];				
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
			}
		}
		//Validate that the already connected requesting object never shows
		if(functionalareaid != null && !functionalareaid.equals("")) {
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";	
		}
		
		
		
		statement = statement + where_clause + "RETURN count(f) as conflictcount";
		XML xml;
			try {
				xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflictcounts", "conflictcount", queryParameters.getQueryParameters());
	            return xml.getFirstChild();
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
	}

    public static XML filterRemainingFunctionalareasForFunctionalareaCount(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String existingPermissions){

        QueryParameters queryParameters = new QueryParameters();
        String where_clause = "";

        String statement = "MATCH (f:Functionalarea) ";


        //Prepare name as filter if one is added
        if(name != null && !name.equals("")) {
            where_clause = " WHERE (tolower(f.name) contains "+queryParameters.addParameter("name", name, "f")+")\r\n";
        }

        int excludedIndex = 0;
        //Lets use the added permissions to clear out potentially conflicting added permissions
        if(addedPermissions != null && !addedPermissions.equals("")) {
            String[] permissions = addedPermissions.split(";");
            for(String permission_string: permissions){
                String[] permission = permission_string.split(",");
                String operation = permission[1];
                String uniqueid = permission[0];
                if(operation != null && !operation.equalsIgnoreCase("delete")) {
                    where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
                    where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
                    excludedIndex++;
                }
            }
        }
        if(existingPermissions != null && !existingPermissions.equals("")) {
            String[] permissions = existingPermissions.split(";");
            for(String permission_string: permissions){
                String[] permission = permission_string.split(",");
                String uniqueid = permission[0];
                where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
                where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
                excludedIndex++;
            }
        }
        //Validate that the already connected requesting object never shows
        if(functionalareaid != null && !functionalareaid.equals("")) {
            where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
            where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";
        }

        statement = statement + where_clause + "RETURN count(f) as conflictcountfilter";
        XML xml;
        try {
            xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflictcounts", "conflictcount", queryParameters.getQueryParameters());
            return xml.getFirstChild();
        } catch (GraphException e) {
            e.printStackTrace();
            return null;
        }
    }

	public static boolean deleteFunctionalarea(GadgetLogger log, String functionalareaid){
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (f:Functionalarea {functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "f") +"}) DETACH DELETE f";
		log.debug("Deleti "+functionalareaid);
		log.debug(statement);
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
		} catch (GraphException e) {
			log.error("deleteFunctionalarea...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		
	}
    
    public static boolean startCertifications() {
        String statement = "MATCH(c:Certification) WHERE date(c.startdate) <= date() and c.status = 'open' \r\n" +
                "SET c.status = 'running' \r\n" +
                "RETURN c.certificationid as certificationid, c.mailonstart as mailonstart";
        try {
            List<Record> certifications = Governance.dacconnection.dacsystemdb().db().execute(statement);
            for(Record certification: certifications) {
                String certificationId = certification.get("certificationid").asString();
                String mailOnStart = certification.get("mailonstart").asString();
				if(mailOnStart.equalsIgnoreCase("true")) {
					sendMailOnStart(certificationId);
				}
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean endCertifications() {
        String statement = "MATCH(c:Certification) WHERE date(c.validitydate) <= date() and c.status = 'running' \r\n" +
                "SET c.status = 'finished' \r\n" +
                "RETURN c.certificationid as certificationid";
        try {
            Governance.dacconnection.dacsystemdb().db().execute(statement);
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public static void processFirstReminderEmails() {
        String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->" +
        "(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n" +
        "WHERE \r\n" +
        "    (\r\n" +
        "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days <= toInteger(c.thresholdwarning))\r\n" +
        "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days <= toInteger(c.thresholdwarning))\r\n" +
        "    ) \r\n" +
        "    AND NOT coalesce(cr.mailsend, '') IN ['overdue', 'critical', 'medium']\r\n" +
        "    AND c.mailonfirstreminder = 'true'\r\n" +
        "SET cr.mailsend = 'medium'\r\n" +
        "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonfirstreminder as mailonfirstreminder, p.globaluniqueid as certifierid";
        try {
            List<Record> firstReminderCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);
            for(Record certification: firstReminderCertifications) {
                String certificationid = certification.get("certificationid").asString();
                String certificationtype = certification.get("certificationtype").asString();
                String certifierid = certification.get("certifierid").asString();
                String mailOnFirstReminder = certification.get("mailonfirstreminder").asString();
                if(mailOnFirstReminder.equalsIgnoreCase("true")) {
                	prepareMail(certificationid, certificationtype, certifierid, "firstreminder");
                }
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }
    }



	/**
	 * Sends at most one second reminder mail per certification and certifier, for running
	 * certifications whose requests are within the critical threshold. A GraphException is printed
	 * and the rest of the run is skipped.
	 */
	public static void processSecondReminderEmails() {
		String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n"
				+ "WHERE \r\n"
				+ "    (\r\n"
				+ "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days <= toInteger(c.thresholdcritical))\r\n"
				+ "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days <= toInteger(c.thresholdcritical))\r\n"
				+ "    ) \r\n"
				+ "    AND NOT coalesce(cr.mailsend, '') IN ['overdue', 'critical']\r\n"
				+ "    AND c.mailonsecondreminder = 'true'\r\n"
				+ "SET cr.mailsend = 'critical'\r\n"
				+ "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonsecondreminder as mailonsecondreminder, p.globaluniqueid as certifierid";
		
		try {
			List<Record> secondReminderCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);

			for (Record certification : secondReminderCertifications) {
				String certificationid = certification.get("certificationid").asString();
				String certificationtype = certification.get("certificationtype").asString();
				String certifierid = certification.get("certifierid").asString();
				String mailOnSecondReminder = certification.get("mailonsecondreminder").asString();
				
				// The query already filters on this flag, so this check only passes rows the query
				// returned.
				if (mailOnSecondReminder.equalsIgnoreCase("true")) {
		           prepareMail(certificationid, certificationtype, certifierid, "secondreminder");	
				}
				
				
			}//for Loop				
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sends at most one overdue mail per certification and certifier, for requests whose due date
	 * lies in the past.
	 */
	public static void  processOverdueEmails() {

		String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n"
				+ "WHERE \r\n"
				+ "    (\r\n"
				+ "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days < 0)\r\n"
				+ "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days < 0)\r\n"
				+ "    ) \r\n"
				+ "    AND coalesce(cr.mailsend, '') <> 'overdue'\r\n"
				+ "    AND c.mailonoverdue = 'true'\r\n"
				+ "SET cr.mailsend = 'overdue'\r\n"
				+ "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonoverdue as mailonoverdue, p.globaluniqueid as certifierid";

		try {
			List<Record> overdueCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);

			for (Record certification : overdueCertifications) {
				String certificationid = certification.get("certificationid").asString();
				String certificationtype = certification.get("certificationtype").asString();
				String certifierid = certification.get("certifierid").asString();
				String mailOnOverdue = certification.get("mailonoverdue").asString();

				if (mailOnOverdue.equalsIgnoreCase("true")) {
					prepareMail(certificationid, certificationtype, certifierid, "overdue");	
				}
			}//for loop
		}catch(GraphException e) {
			e.printStackTrace();
		} 
	}
		
		/**
		 * Sends the start mails to every recipient listed on the certification. A recipient value
		 * of "certifier" or "responsible" selects a role, and any other value is looked up as a
		 * Person globaluniqueid. Returns true only if no GraphException occurred, but mails sent
		 * before a failure stay sent.
		 */
		public static boolean sendMailOnStart(String certificationid) {
			QueryParameters queryParameters = new QueryParameters();
			// The returned placeholder belongs to queryParameters, so every statement that embeds
			// it must run with queryParameters.getQueryParameters().
			String parameterCertificationid = queryParameters.addParameter("certificationid", certificationid, "c");
			
			String statement = "MATCH(certifier:Person)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+parameterCertificationid+"})\r\n"
					+ "RETURN DISTINCT certifier.globaluniqueid as certifier_globaluniqueid, \r\n"
					+ "c.name as certification_name, c.type as certification_type, c.kind as certification_kind, c.taskpresentationtype as taskpresentationtype";		

			String statement_recipients = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})\r\n"
					+ "RETURN c.recipientsonstart as recipient, c.name as certification_name, c.type as certification_type, c.kind as certification_kind, c.taskpresentationtype as taskpresentationtype";		

			try {
				XML xmlRecipients = Governance.dacconnection.dacsystemdb().db().getXML(statement_recipients, "certifications", "certification", queryParameters.getQueryParameters());
				// The path expects the recipient list to come back as recipients/recipient
				// elements. An empty list sends nothing and still returns true.
				List<XML> recipients  = xmlRecipients.findNodesByXPath("//certification/recipients/recipient");

				// findNode reads the first matching element only.
				String certification_name = xmlRecipients.findNode("//certification_name").getText();
				String certification_type = xmlRecipients.findNode("//certification_type").getText();
				String certification_kind = xmlRecipients.findNode("//certification_kind").getText();
				String taskpresentationtype = xmlRecipients.findNode("//taskpresentationtype").getText();


				for (XML recipient : recipients) {
					String recipientString = recipient.getText();

					// If "certifier" appears twice in the recipient list, every certifier is
					// mailed twice.
					if (recipientString.equalsIgnoreCase("certifier")) {
						List<Record> certifierlist = Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());

						for (Record certifier : certifierlist) {
							String certifier_globaluniqueid = certifier.get("certifier_globaluniqueid").asString();

							XML xmlCertifier = new XML("certifier");
							xmlCertifier.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", certifier_globaluniqueid));
							String certifierMail = xmlCertifier.findNode("//certifier/Person/mail").getText();
							String certifierLanguage = xmlCertifier.findNode("//certifier/Person/language").getText();
							
							
							
							// A fresh parameter set is created per certifier, so each certifier's
							// request query carries its own certifierid.
							QueryParameters queryParameters_requests =  new QueryParameters();		

							//Erstelle Parameter für Query je nach requesttyp Anpasung notwendig
							String statement_requests = "";
							if (certification_type.equals("PERSON2ROLEASSIGNMENTS") || certification_type.equals("ACCOUNT2PERMISSIONASSIGNMENTS") || certification_type.equals("PERSON2EXCESSIVERIGHTS")) {

								// The due date is validitydate once a request is certified or
								// declined. Otherwise it is the request's timeperioddate, falling
								// back to the certification's. Criticality is 2 at or below
								// thresholdcritical and 1 at or below thresholdwarning. Example:
								// warning 14, critical 5, due in 10 days gives 1. Requests are
								// grouped per object chosen by taskpresentationtype, and requests
								// without that object are dropped. Sorting before collect makes
								// head(sortedRequests) the most critical and soonest due request.
								// request_status becomes 'multiple' when an object has more than
								// one request.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WITH cr, c,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS nextduedate\r\n"
										+ "WITH cr, c, nextduedate,\r\n"
										+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
										+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
										+ "     toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH cr, c, nextduedate, nextduedateduration, warning, critical,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
										+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS criticality\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n"
										+ "OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n"
										+ "WITH cr, c, acc, so, p, r,\r\n"
										+ "     nextduedate, nextduedateduration, criticality, warning, critical\r\n"
										+ "WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n"
										+ "     CASE\r\n"
										+ "         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n"
										+ "         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n"
										+ "         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n"
										+ "         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n"
										+ "         ELSE null\r\n"
										+ "     END AS object\r\n"
										+ "WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n"
										+ "     head(labels(object)) AS objectlabel\r\n"
										+ "WHERE object IS NOT NULL\r\n"
										+ "ORDER BY object, criticality DESC, nextduedateduration ASC\r\n"
										+ "WITH object, objectlabel,\r\n"
										+ "     collect( DISTINCT {\r\n"
										+ "         nextduedate: nextduedate,\r\n"
										+ "         nextduedateduration: nextduedateduration,\r\n"
										+ "         criticality: criticality,\r\n"
										+ "         cr: cr,\r\n"
										+ "         cname: c.name\r\n"
										+ "     }) AS sortedRequests\r\n"
										+ "WITH object, objectlabel,\r\n"
										+ "     head(sortedRequests) AS nextRequest,\r\n"
										+ "     size(sortedRequests) AS totalcrcount,\r\n"
										+ "     [r IN sortedRequests | r.cname] AS certnames\r\n"
										+ "WITH object, objectlabel, totalcrcount, nextRequest,\r\n"
										+ "     apoc.coll.toSet(certnames) AS certificationname,\r\n"
										+ "     CASE\r\n"
										+ "         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n"
										+ "         ELSE 'multiple'\r\n"
										+ "     END AS request_status\r\n"
										+ "RETURN DISTINCT\r\n"
										+ "     object.globaluniqueid AS object_globaluniqueid,\r\n"
										+ "     request_status,\r\n"
										+ "     objectlabel,\r\n"
										+ "     nextRequest.nextduedate AS request_duedate,\r\n"
										+ "     nextRequest.nextduedateduration AS request_duedateduration,\r\n"
										+ "     nextRequest.criticality AS request_criticality,\r\n"
										+ "     totalcrcount,\r\n"
										+ "     certificationname\r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";
							}
							else if (certification_type.equals("ROLEMODEL")) {
								
								// Requests are grouped under a root role reached by walking
								// CONTAINS_ROLE upward from the request's parent role. With zero
								// hops allowed, the parent itself can be the root. Roles that are
								// themselves the child of a CONTAINS_ROLE request of this
								// certifier in this certification are skipped, and the nearest
								// remaining one is taken. Requests with no such root are dropped.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WHERE c.type = 'ROLEMODEL'\r\n"
										+ "WITH certifier, cr, c,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS nextduedate\r\n"
										+ "WITH certifier, cr, c, nextduedate,\r\n"
										+ "     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n"
										+ "     toInteger(c.thresholdwarning) AS warning,\r\n"
										+ "     toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH certifier, cr, c, nextduedate, nextduedateduration,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN nextduedateduration <= critical THEN 2\r\n"
										+ "         WHEN nextduedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS criticality\r\n"
										+ "CALL {\r\n"
										+ "    WITH cr, c, certifier\r\n"
										+ "    OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n"
										+ "         WHERE rp.globaluniqueid = cr.parentuniqueid\r\n"
										+ "           AND NOT EXISTS {\r\n"
										+ "               (certifier)-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n"
										+ "               WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n"
										+ "           }\r\n"
										+ "    WITH root, size(rels) AS dist ORDER BY dist ASC\r\n"
										+ "    RETURN collect(root)[0] AS groupingRoot\r\n"
										+ "}\r\n"
										+ "WITH groupingRoot AS object, cr, c, nextduedate, nextduedateduration, criticality\r\n"
										+ "WHERE object IS NOT NULL\r\n"
										+ "ORDER BY object, criticality DESC, nextduedateduration ASC\r\n"
										+ "WITH object, head(labels(object)) AS objectlabel,\r\n"
										+ "     collect( DISTINCT {\r\n"
										+ "         nextduedate: nextduedate,\r\n"
										+ "         nextduedateduration: nextduedateduration,\r\n"
										+ "         criticality: criticality,\r\n"
										+ "         cr: cr,\r\n"
										+ "         cname: c.name\r\n"
										+ "     }) AS sortedRequests\r\n"
										+ "WITH object, objectlabel,\r\n"
										+ "     head(sortedRequests) AS nextRequest,\r\n"
										+ "     size(sortedRequests) AS totalcrcount,\r\n"
										+ "     [r IN sortedRequests | r.cname] AS certnames\r\n"
										+ "WITH object, objectlabel, totalcrcount, nextRequest,\r\n"
										+ "     apoc.coll.toSet(certnames) AS certificationname,\r\n"
										+ "     CASE\r\n"
										+ "         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n"
										+ "         ELSE 'multiple'\r\n"
										+ "     END AS request_status\r\n"
										+ "RETURN DISTINCT\r\n"
										+ "     object.globaluniqueid AS object_globaluniqueid,\r\n"
										+ "     request_status,\r\n"
										+ "     objectlabel,\r\n"
										+ "     nextRequest.nextduedate AS request_duedate,\r\n"
										+ "     nextRequest.nextduedateduration AS request_duedateduration,\r\n"
										+ "     nextRequest.criticality AS request_criticality,\r\n"
										+ "     totalcrcount,\r\n"
										+ "     certificationname\r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";
								
								
							}
							else {
								// No grouping here: one row per request and its object, using the
								// same due date and criticality rules as above.
								statement_requests = "MATCH(certifier:Person{globaluniqueid:"+queryParameters_requests.addParameter("certifierid", certifier_globaluniqueid, "certifier")+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(object)\r\n"
										+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+queryParameters_requests.addParameter("certificationid", certificationid, "c")+"})\r\n"
										+ "WITH object, cr, c, \r\n"
										+ "     CASE \r\n"
										+ "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n"
										+ "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n"
										+ "         ELSE c.timeperioddate\r\n"
										+ "     END AS request_duedate\r\n"
										+ "WITH object, cr, request_duedate, duration.inDays(date(), date(request_duedate)).days AS request_duedateduration, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n"
										+ "WITH object, cr, request_duedate, request_duedateduration,\r\n"
										+ "     CASE \r\n"
										+ "         WHEN request_duedateduration <= critical THEN 2\r\n"
										+ "         WHEN request_duedateduration <= warning THEN 1\r\n"
										+ "         ELSE 0\r\n"
										+ "     END AS request_criticality\r\n"
										+ "RETURN \r\n"
										+ "object.globaluniqueid as object_globaluniqueid, \r\n"
										+ "cr.certificationrequestid as request_id, cr.status as request_status, request_duedate, request_duedateduration, request_criticality \r\n"
										+ "ORDER BY request_criticality DESC, request_duedateduration ASC";	
							}						

							XML xmlRequests = Governance.dacconnection.dacsystemdb().db().getXML(statement_requests, "certificationrequests", "certificationrequest", queryParameters_requests.getQueryParameters());

							XML xml = new XML("data");
							// The certification fields go under the certifier element, not
							// directly under data.
							xmlCertifier.appendNode("certificationid", certificationid);
							xmlCertifier.appendNode("certification_name", certification_name);
							xmlCertifier.appendNode("certification_type", certification_type);
							xmlCertifier.appendNode("certification_kind", certification_kind);
							xmlCertifier.appendNode("taskpresentationtype", taskpresentationtype);
							xml.appendXML(xmlCertifier);
							xml.appendXML(getRequestObjectProperties(xmlRequests, taskpresentationtype));

							sendMail(certifierMail, certification_type, "start", "certifier",certifierLanguage, xml);
						}
					}//Certifier recipient if block ende


					else if (recipientString.equalsIgnoreCase("responsible")) {
						XML xml = new XML("data");

						String statement_responsible = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());

						// With several responsible persons, only the first match is used.
						String responsibleMail = responsibleData.findNode("//mail").getText();
						String responsibleLanguage = responsibleData.findNode("//language").getText();
						String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
						
						XML responsible = new XML("responsible");
						responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
						xml.appendXML(responsible);

						sendMail(responsibleMail, certification_type, "start","responsible",responsibleLanguage, xml);

					}//Responsible recipient if block Ende


					else {
						XML xml = new XML("data");
						
						//Nochmal selbe Query, da voher sbloss kontrolle in der Scheife ausgetestet wird
						String statement_responsible = "MATCH(c:Certification{certificationid:"+parameterCertificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
						String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
						
						
						XML responsible = new XML("responsible");
						responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
						xml.appendXML(responsible);
						
						
						QueryParameters queryParameters2 = new QueryParameters();
						// Any recipient value other than the two role names is used as a Person
						// globaluniqueid.
						String statement_mail = "MATCH(p:Person{globaluniqueid:"+queryParameters2.addParameter("globaluniqueid",recipientString,"p")+"})\r\n"
								+ "RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
						XML customData = Governance.dacconnection.dacsystemdb().db().getXML(statement_mail, "persons", "person", queryParameters2.getQueryParameters());

						String customMail = customData.findNode("//mail").getText();
						String customLanguage = customData.findNode("//language").getText();
						String customGlobaluniqueid = customData.findNode("//globaluniqueid").getText();
						XML custom = new XML("custom");
						custom.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", customGlobaluniqueid));
						xml.appendXML(custom);
						sendMail(customMail, certification_type, "start","custom",customLanguage, xml);
					}//else forCustom recipient
				}//for loop recipients..

				// Reached only if every query and mail in the loop ran without a GraphException.
				return true;
			}catch(GraphException e){
				e.printStackTrace();		
			}

		return false;
	
}


	// prepares the data for certification mails, based on the given mail type
	// the mail is then sent to all recipients configured on the certification for that mail type
	public static boolean prepareMail(String certificationid, String certificationtype, String certifierid, String mailtype) {
				
		// prepare the parameters
		QueryParameters queryParameters = new QueryParameters();
		// The placeholders returned here are concatenated into every statement below, and the same
		// queryParameters map is passed to each call. That includes the responsible lookup, which
		// uses only pc_certificationid.
		String pc_certifierid = queryParameters.addParameter("certifierid", certifierid, "certifier");
		String pc_certificationid = queryParameters.addParameter("certificationid", certificationid, "c");
		
		// define the neo4j statement
		// general information and the recipients which should receive the mail
		String statement_general =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"RETURN DISTINCT \r\n" + 
				"certifier.globaluniqueid as certifier_globaluniqueid, \r\n" + 
				"c.certificationid as certificationid, c.type as certification_type, c.kind as certification_kind, c.notetext as certification_notetext, c.notelink as certification_notelink, c.recipientson"+mailtype+" as recipient";
		
		// the certification request data of the certifier, gathered depending on the certification type
		String statement_requests = "";
		
		// Every branch's Cypher must return object_globaluniqueid per row, because
		// getRequestObjectProperties reads that column to attach the object's node properties.
		// Here the requests are grouped per object: the ORDER BY before collect puts the most
		// critical and earliest due request first, so head(sortedRequests) is the one reported.
		// When an object has more than one request, request_status becomes 'multiple'.
		if (certificationtype.equals("PERSON2ROLEASSIGNMENTS") || certificationtype.equals("ACCOUNT2PERMISSIONASSIGNMENTS") || certificationtype.equals("PERSON2EXCESSIVERIGHTS")) {
			statement_requests =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WITH cr, c,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS nextduedate\r\n" + 
				"WITH cr, c, nextduedate,\r\n" + 
				"     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n" + 
				"     toInteger(c.thresholdwarning) AS warning,\r\n" + 
				"     toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH cr, c, nextduedate, nextduedateduration, warning, critical,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN nextduedateduration <= critical THEN 2\r\n" + 
				"         WHEN nextduedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS criticality\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person)\r\n" + 
				"OPTIONAL MATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(r:Role)\r\n" + 
				"WITH cr, c, acc, so, p, r,\r\n" + 
				"     nextduedate, nextduedateduration, criticality, warning, critical\r\n" + 
				"WITH c, cr, nextduedate, nextduedateduration, criticality, warning, critical,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN c.taskpresentationtype = 'account' AND acc IS NOT NULL THEN acc\r\n" + 
				"         WHEN c.taskpresentationtype = 'permission' AND so IS NOT NULL THEN so\r\n" + 
				"         WHEN c.taskpresentationtype = 'person' AND p IS NOT NULL THEN p\r\n" + 
				"         WHEN c.taskpresentationtype = 'role' AND r IS NOT NULL THEN r\r\n" + 
				"         ELSE null\r\n" + 
				"     END AS object\r\n" + 
				"WITH c, cr, object, nextduedate, nextduedateduration, criticality,\r\n" + 
				"     head(labels(object)) AS objectlabel\r\n" + 
				"WHERE object IS NOT NULL\r\n" + 
				"ORDER BY object, criticality DESC, nextduedateduration ASC\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     collect( DISTINCT {\r\n" + 
				"         nextduedate: nextduedate,\r\n" + 
				"         nextduedateduration: nextduedateduration,\r\n" + 
				"         criticality: criticality,\r\n" + 
				"         cr: cr,\r\n" + 
				"         cname: c.name\r\n" + 
				"     }) AS sortedRequests\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     head(sortedRequests) AS nextRequest,\r\n" + 
				"     size(sortedRequests) AS totalcrcount,\r\n" + 
				"     [r IN sortedRequests | r.cname] AS certnames\r\n" + 
				"WITH object, objectlabel, totalcrcount, nextRequest,\r\n" + 
				"     apoc.coll.toSet(certnames) AS certificationname,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n" + 
				"         ELSE 'multiple'\r\n" + 
				"     END AS request_status\r\n" + 
				"RETURN DISTINCT\r\n" + 
				"     object.globaluniqueid AS object_globaluniqueid,\r\n" + 
				"     request_status,\r\n" + 
				"     objectlabel,\r\n" + 
				"     nextRequest.nextduedate AS request_duedate,\r\n" + 
				"     nextRequest.nextduedateduration AS request_duedateduration,\r\n" + 
				"     nextRequest.criticality AS request_criticality,\r\n" + 
				"     totalcrcount,\r\n" + 
				"     certificationname\r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";
		}
		else if (certificationtype.equals("ROLEMODEL")) {
			// For ROLEMODEL the object is a grouping root found through the subquery. It walks
			// CONTAINS_ROLE paths of any length, including zero, up to the request's parent role.
			// It skips roots that are themselves the child of a CONTAINS_ROLE request of the same
			// certifier and certification, then keeps the nearest one by path length. A request
			// with no such root gives a null object and is dropped by WHERE object IS NOT NULL.
			statement_requests =	
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WHERE c.type = 'ROLEMODEL'\r\n" + 
				"WITH certifier, cr, c,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS nextduedate\r\n" + 
				"WITH certifier, cr, c, nextduedate,\r\n" + 
				"     duration.inDays(date(), date(nextduedate)).days AS nextduedateduration,\r\n" + 
				"     toInteger(c.thresholdwarning) AS warning,\r\n" + 
				"     toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH certifier, cr, c, nextduedate, nextduedateduration,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN nextduedateduration <= critical THEN 2\r\n" + 
				"         WHEN nextduedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS criticality\r\n" + 
				"CALL {\r\n" + 
				"    WITH cr, c, certifier\r\n" + 
				"    OPTIONAL MATCH (root:Role)-[rels:CONTAINS_ROLE*0..]->(rp:Role)\r\n" + 
				"         WHERE rp.globaluniqueid = cr.parentuniqueid\r\n" + 
				"           AND NOT EXISTS {\r\n" + 
				"               (certifier)-[:IS_CERTIFIER]->(cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n" + 
				"               WHERE cr2.childuniqueid = root.globaluniqueid AND cr2.edgetype = 'CONTAINS_ROLE'\r\n" + 
				"           }\r\n" + 
				"    WITH root, size(rels) AS dist ORDER BY dist ASC\r\n" + 
				"    RETURN collect(root)[0] AS groupingRoot\r\n" + 
				"}\r\n" + 
				"WITH groupingRoot AS object, cr, c, nextduedate, nextduedateduration, criticality\r\n" + 
				"WHERE object IS NOT NULL\r\n" + 
				"ORDER BY object, criticality DESC, nextduedateduration ASC\r\n" + 
				"WITH object, head(labels(object)) AS objectlabel,\r\n" + 
				"     collect( DISTINCT {\r\n" + 
				"         nextduedate: nextduedate,\r\n" + 
				"         nextduedateduration: nextduedateduration,\r\n" + 
				"         criticality: criticality,\r\n" + 
				"         cr: cr,\r\n" + 
				"         cname: c.name\r\n" + 
				"     }) AS sortedRequests\r\n" + 
				"WITH object, objectlabel,\r\n" + 
				"     head(sortedRequests) AS nextRequest,\r\n" + 
				"     size(sortedRequests) AS totalcrcount,\r\n" + 
				"     [r IN sortedRequests | r.cname] AS certnames\r\n" + 
				"WITH object, objectlabel, totalcrcount, nextRequest,\r\n" + 
				"     apoc.coll.toSet(certnames) AS certificationname,\r\n" + 
				"     CASE\r\n" + 
				"         WHEN totalcrcount = 1 THEN head([r IN [nextRequest] | r.cr]).status\r\n" + 
				"         ELSE 'multiple'\r\n" + 
				"     END AS request_status\r\n" + 
				"RETURN DISTINCT\r\n" + 
				"     object.globaluniqueid AS object_globaluniqueid,\r\n" + 
				"     request_status,\r\n" + 
				"     objectlabel,\r\n" + 
				"     nextRequest.nextduedate AS request_duedate,\r\n" + 
				"     nextRequest.nextduedateduration AS request_duedateduration,\r\n" + 
				"     nextRequest.criticality AS request_criticality,\r\n" + 
				"     totalcrcount,\r\n" + 
				"     certificationname\r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";	
		}

		else {
			// Any type other than the listed ones and ROLEMODEL lands here. This branch does no
			// grouping and returns one row per request, with request_id and the request's own
			// status, so totalcrcount and certificationname never appear in the data.
			statement_requests =			
				"MATCH(certifier:Person{globaluniqueid:"+pc_certifierid+"})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(object)\r\n" + 
				"MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid:"+pc_certificationid+"})\r\n" + 
				"WITH object, cr, c, \r\n" + 
				"     CASE \r\n" + 
				"         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" + 
				"         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" + 
				"         ELSE c.timeperioddate\r\n" + 
				"     END AS request_duedate\r\n" + 
				"WITH object, cr, request_duedate, duration.inDays(date(), date(request_duedate)).days AS request_duedateduration, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" + 
				"WITH object, cr, request_duedate, request_duedateduration,\r\n" + 
				"     CASE \r\n" + 
				"         WHEN request_duedateduration <= critical THEN 2\r\n" + 
				"         WHEN request_duedateduration <= warning THEN 1\r\n" + 
				"         ELSE 0\r\n" + 
				"     END AS request_criticality\r\n" + 
				"RETURN \r\n" + 
				"object.globaluniqueid as object_globaluniqueid, \r\n" + 
				"cr.certificationrequestid as request_id, cr.status as request_status, request_duedate, request_duedateduration, request_criticality \r\n" + 
				"ORDER BY request_criticality DESC, request_duedateduration ASC";
		}
		
		
		try {			
			// general data
			XML xmlGeneral = Governance.dacconnection.dacsystemdb().db().getXML(statement_general, "certifiers", "certifier", queryParameters.getQueryParameters());
			// relevant certification request data
			XML xmlRequests = Governance.dacconnection.dacsystemdb().db().getXML(statement_requests, "certificationrequests", "certificationrequest", queryParameters.getQueryParameters());
			
			// get the certification data
			XML certification = new XML("certification");
			certification.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid));
			// The mail template is selected with the lowercased stored type, not with the
			// certificationtype argument that chose the request query.
			String certification_type = certification.findNode("//Certification/type").getText().toLowerCase();
			
			// This value picks the label in getRequestObjectProperties. The request queries
			// compare c.taskpresentationtype against lowercase literals without lowercasing it
			// first.
			String taskpresentationtype = certification.findNode("//Certification/taskpresentationtype").getText().toLowerCase();
			
			// get information on the certifier
			XML certifier = new XML("certifier");
			certifier.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", certifierid));
			
			// set all datasources together
			XML xml = new XML("data");
			xml.appendXML(certification);
			xml.appendXML(certifier);
			
			// get information on the objects
			xml.appendXML(getRequestObjectProperties(xmlRequests, taskpresentationtype));
			
			// get all recipients data which should be contacted and prepare and send the mails
			// -- certifier: contact the certifier
			// -- responsible: contact the certification responsible person
			// -- custom: contact a person by a given globaluniqueid
			List<XML> recipients = xmlGeneral.findNodesByXPath("//certifier/recipients/recipient");
			
			// go through every recipient and send an mail
			
			for(XML recipient : recipients) {
				// Matching against the keywords certifier and responsible ignores case; anything
				// else is used verbatim as an id.
				String recipientString = recipient.getText();
				
				// in this case certifier will be contacted
				if (recipientString.equalsIgnoreCase("certifier")) {
					String certifierMail = xml.findNode("//certifier/Person/mail").getText();
					String certifierLanguage = xml.findNode("//certifier/Person/language").getText();
					
					// The same xml document is passed for every recipient. Blocks appended for
					// earlier recipients stay in it, so a later mail in the loop sees every
					// responsible and custom block added before it.
					sendMail(certifierMail, certification_type, mailtype, "certifier", certifierLanguage, xml);
				}
				
				// in this case the responsible of the certification will be contacted
				else if (recipientString.equalsIgnoreCase("responsible")) {
					
					// Only the first mail, language and globaluniqueid found in the result are
					// used, even when several persons are responsible.
					String statement_responsible = "MATCH(c:Certification{certificationid:"+pc_certificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" + 
						"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
					
					XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
					String responsibleMail = responsibleData.findNode("//mail").getText();
					String responsibleLanguage = responsibleData.findNode("//language").getText();
					String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
					
					// transfer the data of the responsible into the xml
					XML responsible = new XML("responsible");
					responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
					// This is appended again on each matching recipient entry, so duplicate
					// entries add duplicate responsible blocks to xml.
					xml.appendXML(responsible);
					
					sendMail(responsibleMail, certification_type, mailtype, "responsible", responsibleLanguage, xml);					
				}
				
				// in this case a person with a provided globaluniqueid will be contacted
				else {
					// get the data of the certification responsible
					String statement_responsible = "MATCH(c:Certification{certificationid:"+pc_certificationid+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" + 
						"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";				
					XML responsibleData = Governance.dacconnection.dacsystemdb().db().getXML(statement_responsible, "persons", "person", queryParameters.getQueryParameters());
					String responsibleGlobaluniqueid = responsibleData.findNode("//globaluniqueid").getText();
					XML responsible = new XML("responsible");
					responsible.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", responsibleGlobaluniqueid));
					xml.appendXML(responsible);
										
					QueryParameters queryParameters2 = new QueryParameters();
					// Any recipient value other than certifier or responsible is taken as a Person
					// globaluniqueid. It gets its own parameter set, so the shared queryParameters
					// keep their values.
					String statement_mail = "MATCH(p:Person{globaluniqueid:"+queryParameters2.addParameter("globaluniqueid", recipientString, "p")+"})\r\n" + 
							"RETURN p.globaluniqueid as globaluniqueid, p.mail as mail, p.language as language";
					XML customData = Governance.dacconnection.dacsystemdb().db().getXML(statement_mail, "persons", "person", queryParameters2.getQueryParameters());
					String customMail = customData.findNode("//mail").getText();	
					String customLanguage = customData.findNode("//language").getText();	
					String customGlobaluniqueid = customData.findNode("//globaluniqueid").getText();	
					
					// transfer the data of the custom person into the xml
					XML custom = new XML("custom");
					custom.appendXML(Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", customGlobaluniqueid));
					xml.appendXML(custom);
					
					sendMail(customMail, certification_type, mailtype, "custom", customLanguage, xml);
				}
			}			
			
			// true only means that no GraphException was thrown. A failed send inside sendMail is
			// caught there and does not change this result.
			return true;
		}
		catch (GraphException e) {
			e.printStackTrace();			
			return false;
		}
	}	
	
	
	// request the object properties and add them to the xml
	public static XML getRequestObjectProperties(XML xml, String taskpresentationtype) throws GraphException {
		
		String objectlabel;
		
		// An unknown or empty type falls back to Person. The label has to match the node that
		// produced object_globaluniqueid, or the property lookup finds nothing for that row.
		switch (taskpresentationtype.toLowerCase()) {
				case "person":
					objectlabel = "Person";
					break;
				case "role":
					objectlabel = "Role";
					break;				
				case "account":
					objectlabel = "Account";
					break;
				case "permission":
					objectlabel = "SecurityObject";
					break;					
				default:
					objectlabel = "Person";
					break;
		}
		
		// add the attributes
		xml.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String globaluniqueid = test.getValue("object_globaluniqueid");
				XML newxml;
				try {									
					newxml = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(objectlabel, "globaluniqueid", globaluniqueid);
					test.appendXML(newxml);
				} catch (GraphException e1) {
					e1.printStackTrace();
				}										
		});
			
		
		
		return xml;
	}
	
	
	
	public static boolean sendMail(String mail, String certificationtype, String mailtype, String recipienttype, String languagecode, XML data) {
		try {
			// The two empty strings are passed through unchanged to the mail helper.
			Governance.mailhelper.sendMail(certificationtype, mailtype, recipienttype, mail, "", "", languagecode, data);
			return true;
		}
		catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}				
	}

	
	/***
	 * remove all CertificationRequests which are not connected with any object anymore
	 * 
	 */
		
	public static void removeOrphanedCertificationRequests() {
		
		Gadget.log.debug("...deleting orphaned certification requests");
		
		QueryParameters queryParameters = new QueryParameters();
		// This deletes every request without an incoming HAS_CERTIFICATIONREQUEST edge. DETACH
		// also removes its OWNS_CERTIFICATIONREQUEST and IS_CERTIFIER edges, so the request
		// disappears from both prepareMail queries.
		String statement = "MATCH (cr:CertificationRequest) \r\n" + 
				"WHERE NOT ( ()-[:HAS_CERTIFICATIONREQUEST]->(cr) ) \r\n" + 
				"DETACH DELETE cr";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	/***
	 * remove a certificationrequest specified by its certificationrequestid
	 * 
	 * @param certificationrequestid - unique id of the certificationrequest
	 */
	
	public static void removeCertificationRequest(String certificationrequestid) {
		
		Gadget.log.debug("...deleting certification request with certificationrequestid: "+certificationrequestid);
		
		QueryParameters queryParameters = new QueryParameters();
		// An id that matches nothing deletes nothing and raises no error.
		String statement = "MATCH (cr:CertificationRequest {certificationrequestid: "+queryParameters.addParameter("certificationrequestid", certificationrequestid, "cr")+"}) \r\n" + 
				"DETACH DELETE cr";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	
	/***
	 * remove all vulnerabilities which are not connected with any object anymore
	 * 
	 */
		
	public static void removeOrphanedVulnerabilities() {
		
		Gadget.log.debug("...deleting orphaned vulnerabilities");
		
		QueryParameters queryParameters = new QueryParameters();
		// This works the same way as the request cleanup, but for Vulnerability nodes with no
		// incoming HAS_VULNERABILITY edge.
		String statement = "MATCH (v:Vulnerability) \r\n" + 
				"WHERE NOT ( ()-[:HAS_VULNERABILITY]->(v) ) \r\n" + 
				"DETACH DELETE v";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
	
	/***
	 * remove a vulnerability specified by its vulnerabilityid
	 * 
	 * @param vulnerabilityid - unique id of the vulnerability
	 */
	
	public static void removeVulnerability(String vulnerabilityid) {
		
		Gadget.log.debug("...deleting vulnerability with vulnerabilityid: "+vulnerabilityid);
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (v:Vulnerability {vulnerabilityid: "+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "v")+"}) \r\n" + 
				"DETACH DELETE v";		

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}		
	}
	
    	
	public static XML getAccountAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getAccountAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement =	"MATCH(acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "acc")+"}) \r\n" + 					
				" OPTIONAL MATCH (am:Person)-[:IS_ACCOUNTRESPONSIBLE]->(acc) \r\n" +
				"OPTIONAL MATCH (app:Application)-[:OWNS_ACCOUNT]->(acc) \r\n" + 				
				"OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(acc) \r\n" + 
				"WITH acc, p, app, count(DISTINCT am) AS am_count, collect(DISTINCT am.surname + ', ' + am.givenname) as responsible \r\n" + 				
				"RETURN \r\n" +						
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = '' THEN '' ELSE substring(acc.lastused, 0, 10) END as date, " +					
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = '' THEN '' ELSE substring(acc.lastused, 11, 8) END as time, " +					
				"CASE WHEN acc.lastused is null or acc.lastused =  'null' or acc.lastused = ''"
				+ " OR NOT (acc.lastused =~ '([12]\\\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\\\d|3[01]))' or acc.lastused =~ '([12]\\\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\\\d|3[01]))\\\\s([01]\\\\d|2[0-3]):([0-5]\\\\d):([0-5]\\\\d)')"
				+ " THEN '' ELSE duration.inDays(date(SUBSTRING(acc.lastused,0,10)),date()).days END as daydiff," +				 
				"app.name as Application_name,\r\n" + 
				"app.systemid as Application_systemid,\r\n" + 
				"p.globaluniqueid AS Person_globaluniqueid,\r\n" +				
				"p.uniqueid AS Person_uniqueid,\r\n" +
				"p.givenname AS Person_givenname,\r\n" +				
				"p.surname AS Person_surname,\r\n" + 
				"p.status AS Person_status,\r\n" +
				"p.statusreason as Person_statusreason, \r\n" + 
				"p.statusadditional as Person_statusadditional, \r\n" +
				"p.type AS Person_type,\r\n" + 
				"am_count,\r\n" + 
				"responsible";					
		
		try {
			XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement, "accounts", "account", queryParameters.getQueryParameters());
			// add detail information on the account
			XML account = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Account", "globaluniqueid", globaluniqueid);
			// This assumes at least one account row. If the account is missing, findNode's result
			// is used directly here.
			xmlDetails.findNode("//account").appendXML(account);	
			
			// These fixed risk thresholds are added as text on every call, independent of the
			// account.
			xmlDetails.appendNode("maxRiskscoreAccount", Double.toString(3.630000000000001));
			xmlDetails.appendNode("thresholdWarningAccount", Double.toString(1.2100000000000002));
			xmlDetails.appendNode("thresholdErrorAccount", Double.toString(2.4200000000000004));
			
			return xmlDetails;
		}
		catch  (GraphException e) {
			e.printStackTrace();
			// On a graph error the caller gets null rather than an empty document.
			return null;
		}
	}
	
	

	/**
	 * Returns the permission details with the SecurityObject's own properties appended and the
	 * fixed risk score maximum and thresholds; null on a graph error.
	 */
	public static XML getPermissionAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getPermissionAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
    	String statement = "" +
    			"MATCH(so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"}) \r\n "+
 			   "OPTIONAL MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n"+
 			   "OPTIONAL MATCH (pm:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so) \r\n"+
 			   "WITH app, count(DISTINCT pm) AS pm_count, collect(DISTINCT pm.surname + ', ' + pm.givenname) as responsible \r\n"+
 			   "RETURN \r\n"+
 			   "app.name as Application_name,\r\n"+
 			   "app.systemid as Application_systemid,\r\n"+
 			   "pm_count, \r\n"+
 			   "responsible \r\n";
    	try {
    		//Get details
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"permissions","permission", queryParameters.getQueryParameters());
    		//Get node itself
			XML permission = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("SecurityObject", "globaluniqueid", globaluniqueid);
			//Add node to result
			xmlDetails.findNode("//permission").appendXML(permission);
			//Append max risk score and thresholds
			xmlDetails.appendNode("maxRiskscorePermission", Double.toString(3.0));
			xmlDetails.appendNode("thresholdWarningPermission", Double.toString(1.0));
			xmlDetails.appendNode("thresholdErrorPermission", Double.toString(2.0));
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	/**
	 * Returns the role details with the Role's own properties appended; null on a graph error.
	 */
	public static XML getRoleAllDetails(GadgetLogger log, String globaluniqueid) {
		log.debug("getRoleAllDetails...[Datahelper]...running");
		
		QueryParameters queryParameters = new QueryParameters();
    	String statement = "" +
    			"MATCH(r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"}) \r\n "+
    			"OPTIONAL MATCH (app:Application)-[:OWNS_ROLE]->(r) \r\n"+
    			"OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(r) \r\n"+
    			"OPTIONAL MATCH (rm:Person)-[:IS_ROLERESPONSIBLE]->(r) \r\n"+
    			"RETURN \r\n"+
    			"app.name as Application_name,\r\n"+
    			"app.systemid as Application_systemid,\r\n"+
    			"rf.name as RoleFolder_systemid,\r\n"+
    			"rf.globaluniqueid as RoleFolder_globaluniqueid,\r\n"+
    			"count(DISTINCT rm) as rm_count,\r\n"+
    			"collect(DISTINCT rm.surname + ', ' + rm.givenname) as responsible";
    	try {
    		//Get details
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"roles","role", queryParameters.getQueryParameters());
    		//Get node itself
			XML role = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Role", "globaluniqueid", globaluniqueid);
			//Add node to result
			xmlDetails.findNode("//role").appendXML(role);
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	/**
	 * Lists the responsible persons of an account sorted by surname then given name, with
	 * department levels, company and location; at most ten rows unless showall is "true" in any
	 * case.
	 */
	public static XML filterManagerForAccounts(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n ";
		
		
		// The name filter matches the lowercased "givenname surname" pair but the search text
		// itself is passed unchanged, so an uppercase search finds nothing.
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
					"RETURN \r\n"+
					"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
					"p.type AS type,\r\n"+
					"p.status AS status,\r\n"+
					"p.statusreason as statusreason, \r\n"+
					"p.statusadditional as statusadditional, \r\n"+
					"o1.name as department1,\r\n"+
					"o2.name as department2,\r\n"+
					"o3.name as department3,\r\n"+
					"o4.name as department4,\r\n"+
					"o5.name as department5,\r\n"+
					"c.name as company_name,\r\n"+
					"l.name as location_name\r\n"+
					"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the account's responsible persons matching name on the given and surname pair, as the
	 * list filters.
	 */
	public static XML filterManagerForAccountsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			// Returns only the first row, which holds the single count.
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts all responsible persons of the account without a name filter, under the key
	 * personcount instead of personcountfilter.
	 */
	public static XML filterManagerForAccountsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (acc:Account{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"acc")+"})<-[:IS_ACCOUNTRESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same listing as filterManagerForAccounts, for the responsible persons of a security object.
	 */
	public static XML filterRightsmanagerForSecurityObjects(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n ";
		
	
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
				"RETURN \r\n"+
				"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
				"p.type AS type,\r\n"+
				"p.status AS status,\r\n"+
				"p.statusreason as statusreason, \r\n"+
				"p.statusadditional as statusadditional, \r\n"+
				"o1.name as department1,\r\n"+
				"o2.name as department2,\r\n"+
				"o3.name as department3,\r\n"+
				"o4.name as department4,\r\n"+
				"o5.name as department5,\r\n"+
				"c.name as company_name,\r\n"+
				"l.name as location_name\r\n"+
				"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the security object's responsible persons filtered on the given and surname pair, as in
	 * filterManagerForAccountsCount.
	 */
	public static XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterRightsmanagerForSecurityObjectsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (so:SecurityObject{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"so")+"})<-[:IS_SECURITYOBJECTRESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same listing as filterManagerForAccounts, for the responsible persons of a role.
	 */
	public static XML filterRolesmanagerForSecurityObjects(String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
	
		
		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
			
		
		statement = statement+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"Optional Match(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"Optional Match(p)-[:LOCATED_AT]->(l:Location)\r\n"+
					"Optional Match(p)-[:EMPLOYED_BY]->(c:Company)\r\n";
		
		statement = statement+
				"RETURN \r\n"+
				"p.surname AS surname, \r\n p.givenname AS givenname, \r\n p.globaluniqueid AS globaluniqueid,\r\n"+
				"p.type AS type,\r\n"+
				"p.status AS status,\r\n"+
				"p.statusreason as statusreason, \r\n"+
				"p.statusadditional as statusadditional, \r\n"+
				"o1.name as department1,\r\n"+
				"o2.name as department2,\r\n"+
				"o3.name as department3,\r\n"+
				"o4.name as department4,\r\n"+
				"o5.name as department5,\r\n"+
				"c.name as company_name,\r\n"+
				"l.name as location_name\r\n"+
				"order by surname, givenname asc ";
		//Limit to 10 results unless showall is "true"
		if (showall == null || !showall.equalsIgnoreCase("true"))
			statement = statement + " limit 10";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"persons","person", queryParameters.getQueryParameters());
			
			return xmlDetails;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Counts the role's responsible persons filtered on the given and surname pair, as in
	 * filterManagerForAccountsCount.
	 */
	public static XML filterRolesmanagerForSecurityObjectsCount(String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";

		if (name != null && !name.equals(""))
			statement = statement + " WHERE p.givennamelow + ' ' + p.surnamelow contains "+queryParameters.addParameter("name", name,"p")+"\r\n";
		
		statement = statement+ "RETURN \r\n"+
					"count(p) as personcountfilter";
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterRolesmanagerForSecurityObjectsCount(String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();

		statement = "MATCH (r:Role{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid,"r")+"})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
 			   
    	try {
    		XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"personcounts","personcount", queryParameters.getQueryParameters());
			return xmlDetails.getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns one row per person and security object pair with the isExcessive and hasCR flags, or
	 * null when the query or a filter rule fails.
	 */
	public static XML getPersonSecurityObjectExcessiveRightsStatus(XML affectedObjects, String certificationid, String rolemodelid, String filter1, String filter2 ) {
		QueryParameters queryParameters = new QueryParameters();
		//Get all affected persons and permissions
		Set<String> personIds = new HashSet<>();
		Set<String> permissionIds = new HashSet<>();
		
		// Sets drop duplicate ids when one person or permission appears in several affected rows.
		affectedObjects.getElementStream().forEach((p) -> {
			XML test = new XML(p);
			personIds.add(test.getValue("personglobaluniqueid"));
			permissionIds.add(test.getValue("permissionglobaluniqueid"));
		});

		//Build Cypher list literals, escaping each id as a string literal
		String persons = personIds.stream()
                .map(s -> "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'")
                .collect(Collectors.joining(", ", "[", "]"));
		
		String permissions = permissionIds.stream()
                .map(s -> "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'")
                .collect(Collectors.joining(", ", "[", "]"));
		
		try {
			String cypherfilter_person = "";
			// A non-empty filter string is compiled by RuleEngine into a Cypher condition on the
			// variable person and appended with AND; a RuleException from either filter makes the
			// method return null.
			if (filter1 !=null && !filter1.isEmpty())
			{
				RuleEngine engine = new RuleEngine(filter1);
				cypherfilter_person = " AND "+engine.getCypherStatementFilter("person");
			}
			
			String cypherfilter_permission = "";
			// The permission filter is built against the variable so, which must match the alias
			// used in the second MATCH.
			if (filter2 !=null && !filter2.isEmpty())
			{
				RuleEngine engine = new RuleEngine(filter2);
				cypherfilter_permission = " AND "+engine.getCypherStatementFilter("so");
			}

			
			// The person and permission id lists are spliced in as escaped literals, while
			// rolemodelid and certificationid go through QueryParameters; an empty affectedObjects
			// yields "[]" for both lists, so the MATCH returns no rows.
			String statement = "MATCH (person:Person)\r\n"
		                   + "WHERE person.globaluniqueid IN "+persons+cypherfilter_person+"\r\n"
		                   + "OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid,"app")+"})\r\n"
		                   + "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)\r\n"
		                   + "WITH person, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
		                   + "OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)\r\n"
		                   + "OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm2:SecurityObject)\r\n"
		                   + "WITH person, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm2.globaluniqueid) + directrolerights) AS allrolerights\r\n"
		                   + "MATCH (so:SecurityObject)\r\n"
		                   + "WHERE so.globaluniqueid IN "+permissions+cypherfilter_permission+"\r\n"
		                   + "WITH person, so, allrolerights, EXISTS {\r\n"
		                   + "\tMATCH (person)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(so)\r\n"
		                   + "} AS hasPermission\r\n"
		                   + "WITH person, so, hasPermission, (hasPermission AND NOT so.globaluniqueid IN allrolerights) AS isExcessive\r\n"
		                   + "WITH person, so, isExcessive, EXISTS {\r\n"
		                   + "\tMATCH (c:Certification {certificationid:"+queryParameters.addParameter("certificationid", certificationid,"c")+"})-[:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(person)\r\n"
		                   + "\tMATCH (cr)<-[:HAS_CERTIFICATIONREQUEST]-(so)\r\n"
		                   + "} AS hasCR\r\n"
		                   + "OPTIONAL MATCH (manager:Person)-[:IS_PERSONMANAGER]->(person)\r\n"
		                   + "OPTIONAL MATCH (responsible:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so)\r\n"
		                   + "RETURN\r\n"
		                   + "person.globaluniqueid AS personglobaluniqueid,\r\n"
		                   + "so.globaluniqueid AS securityobjectglobaluniqueid,\r\n"
		                   + "head(collect(DISTINCT manager.globaluniqueid)) AS personmanagerglobaluniqueid,\r\n"
		                   + "collect(responsible.globaluniqueid) as permissionmanagerglobaluniqueid,\r\n"
		                   + "isExcessive,\r\n"
		                   + "hasCR";
				    	          
	    	XML xmlDetails = Governance.dacconnection.dacsystemdb().db().getXML(statement,"excessiverights","excessiveright", queryParameters.getQueryParameters());
	
			return xmlDetails;
		} catch (GraphException | RuleException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reconciles certification requests with the rows from
	 * getPersonSecurityObjectExcessiveRightsStatus: creates a request for excessive rights lacking
	 * one, deletes one whose rights are no longer excessive, and leaves the other two combinations
	 * untouched.
	 */
	public static void processCertificationRequestsForExcessiveRights(XML excessiveRightsData, XML certificationdata) {
	    // Iterate through each person/security object entry of the excessive rights data
		excessiveRightsData.getElementStream().forEach((p) -> {
			XML test = new XML(p);
			String personglobaluniqueid = test.getValue("personglobaluniqueid");
			
			String securityobjectglobaluniqueid = test.getValue("securityobjectglobaluniqueid");

	    	// Boolean.parseBoolean yields false for a missing or non-"true" value, so a row
	    	// lacking a flag counts as not excessive or as having no request.
	    	boolean isExcessive = Boolean.parseBoolean(test.getValue("isExcessive"));
	    	boolean hasCR = Boolean.parseBoolean(test.getValue("hasCR"));

	        // If there is no existing certification request and the user does have excessive rights
	        if (!hasCR && isExcessive) {
				String personmanageruniqueid = test.getValue("personmanagerglobaluniqueid");
				// Reads the managers from the nested permissionmanagerglobaluniqueids element that
				// the collected list becomes in the XML result.
				List<XML> permissionmanagerglobaluniqueidList = test.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");

	            createCertificationRequestForExcessiveRights(
	                    certificationdata,
	                    personglobaluniqueid,
	                    securityobjectglobaluniqueid,
	                    personmanageruniqueid,
	                    permissionmanagerglobaluniqueidList
	            );
	        // If there is an existing certification request but the user no longer has excessive rights
	        } else if (hasCR && !isExcessive) {
	        	String certificationid = certificationdata.getValue("certificationid");
				deleteCertificationRequestForExcessiveRights(certificationid, personglobaluniqueid, securityobjectglobaluniqueid);
	        }
	        
		});
	}


	/*****************************
	 * CERTIFICATIONS
	 *****************************/
	// this method will create a certificationrequest for a person and a permission
	// and assign its certifiers
	public static void createCertificationRequestForExcessiveRights(XML certificationdata, String personglobaluniqueid,
			String permissionglobaluniqueid, String personmanageruniqueid, List<XML> permissionmanagerglobaluniqueidList) {
		// -----------------------------------
		// Prepare parameters of certification
		String certificationid = certificationdata.getValue("certificationid");
		// getValue results are used as they are. A missing certificationtype or certificationid is
		// passed on as a parameter value.
		String certificationtype = certificationdata.getValue("certificationtype");
		String firstcertifier = certificationdata.getValue("firstcertifier");
		String secondcertifier = Objects.toString(certificationdata.getValue("secondcertifier"), "");
		String firstcertifierUniqueid = certificationdata.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = certificationdata.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = certificationdata.getValue("firstcertificationperiod");

		// Set due dates
		// calculate period for first certification
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Today's date is formatted as yyyy-MM-dd before the period is added. The result is stored
		// as timeperioddate and later read with Cypher date(), so this format has to stay.
		Calendar date = Calendar.getInstance();
		String today = sdf.format(date.getTime());

		// get dates
		String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);

		// -----------------------------------
		// Create the certification instance for the relevant person
		String certificationrequestid = UUID.randomUUID().toString();

		// generic query parameter holder
		QueryParameters queryParametersRequest = new QueryParameters();

		// list for statements
		List<String> lstatement = new ArrayList<String>();

		// add certification request
		String statementlist = "CREATE (c:CertificationRequest { " + "certificationrequestid : "
				+ queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c")
				+ ", status : " + queryParametersRequest.addParameter("status", "open", "c") + ", certificationtype : "
				+ queryParametersRequest.addParameter("certificationtype", certificationtype, "c") + ", "
				+ "timeperioddate : "
				+ queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c") + " });";
		// The request node must be the first statement, because every later statement looks it up
		// by certificationrequestid.
		lstatement.add(statementlist);

		// add certification to certification request
		statementlist = "MATCH (c:Certification {certificationid: "
				+ queryParametersRequest.addParameter("certificationid2", certificationid, "c")
				+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
				+ queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")
				+ "}) CREATE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
		lstatement.add(statementlist);

		// add objects to certification request
		statementlist = "MATCH (person:Person {globaluniqueid: "
				+ queryParametersRequest.addParameter("personglobaluniqueid", personglobaluniqueid, "person")
				+ "}) MATCH (permission:SecurityObject {globaluniqueid: "
				+ queryParametersRequest.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "permission")
				+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
				+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
				+ "}) MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr) MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
		lstatement.add(statementlist);

		// create certifiers
		if (firstcertifier.equalsIgnoreCase("personresponsible")) {
			statementlist = "MATCH (p:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid2", personglobaluniqueid, "p")
					+ "})<-[:IS_PERSONMANAGER]-(person:Person) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (firstcertifier.equalsIgnoreCase("permissionresponsible")) {
			// The list is spliced into the statement as a Cypher literal rather than passed as a
			// parameter. An empty id list yields "[]", which matches no person, so no first
			// certifier is created.
			String responsiblearray = "[";
			for (XML xmlId : permissionmanagerglobaluniqueidList) {
				// escape the id for use inside a quoted Cypher string
				String id = xmlId.getText().replace("\\", "\\\\").replace("'", "\\'");
				responsiblearray += ((responsiblearray.equals("[") ? ("'" + id + "'") : (",'" + id + "'")));
			}
			responsiblearray += "]";
			statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray
					+ " MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (firstcertifier.equalsIgnoreCase("custom")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid2", firstcertifierUniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		}

		// The second certifier is added independently of the first. If both settings resolve to
		// the same person, two IS_CERTIFIER relations to the request are created.
		if (secondcertifier.equalsIgnoreCase("personresponsible")) {
			statementlist = "MATCH (p:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("personuniqueid3", personglobaluniqueid, "p")
					+ "})<-[:IS_PERSONMANAGER]-(person:Person) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (secondcertifier.equalsIgnoreCase("permissionresponsible")) {
			// This builds the same literal list as for the first certifier; an empty list again
			// links nobody.
			String responsiblearray = "[";
			for (XML xmlId : permissionmanagerglobaluniqueidList) {
				// escape the id for use inside a quoted Cypher string
				String id = xmlId.getText().replace("\\", "\\\\").replace("'", "\\'");
				responsiblearray += ((responsiblearray.equals("[") ? ("'" + id + "'") : (",'" + id + "'")));
			}
			responsiblearray += "]";
			statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray
					+ " MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		} else if (secondcertifier.equalsIgnoreCase("custom")) {
			statementlist = "MATCH (person:Person {globaluniqueid: "
					+ queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person")
					+ "}) MATCH(cr:CertificationRequest {certificationrequestid: "
					+ queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")
					+ "}) CREATE (person)-[:IS_CERTIFIER]->(cr);";
			lstatement.add(statementlist);
		}

		// ----------------------------------
		// run the statement list
		try {
			// All statements run with one shared parameter map, so parameter names must not clash
			// with different values. The names reused here always carry the same request id.
			Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters())
					.booleanValue();
		} catch (GraphException e) {
			// Failures are only printed. The method returns normally, and the caller cannot tell
			// whether the request was stored.
			e.printStackTrace();
		}
	}

	// this method will delete the certification request for a person and a
	// permission
	public static void deleteCertificationRequestForExcessiveRights(String certificationid,
			String personglobaluniqueid, String permissionglobaluniqueid) {

		// generic query parameter holder
		QueryParameters queryParameters = new QueryParameters();

		// define statement to delete the certificationrequest for the relevant objects
		String statement = "MATCH(so:SecurityObject{globaluniqueid: "
				+ queryParameters.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "so")
				+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person {globaluniqueid: "
				+ queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p") + "}) \r\n"
				+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{certificationid: "
				+ queryParameters.addParameter("certificationid", certificationid, "c") + "})\r\n" + "DETACH DELETE cr";
		// Only a request linked to both the person and the permission and owned by the given
		// certification is removed. DETACH DELETE also drops its certifier relations. No match
		// deletes nothing.
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			// Errors are only printed, as in the create method.
			e.printStackTrace();
		}
	}

	/*********************************
	 * TOPMENU
	 *********************************/
	// get all application
	public static XML getAllApplications(GadgetLogger log) {
		log.debug("getAllApplications...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (a:Application{systemtypeid:'accounts'}) " + "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// The rows are wrapped as app elements under an apps root.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllApplications...[ERROR]: " + e);
		}
		// Null is returned only after a GraphException, so callers must check for null.
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForITResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_APPLICATIONRESPONSIBLE]->(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// DISTINCT keeps one row per application even if the person is linked to it more than
			// once.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForITResponsible...[ERROR]: " + e);
		}
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForAccountResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_ACCOUNTRESPONSIBLE]->(:Account)<-[:OWNS_ACCOUNT]-(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// One application usually owns many accounts, so DISTINCT collapses the rows for the
			// accounts this person is responsible for into one per application.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForAccountResponsible...[ERROR]: " + e);
		}
		return null;
	}

	// get applications for specific responsible
	public static XML getApplicationsForPermissionResponsible(GadgetLogger log, String responsibleglobaluniqueid) {
		log.debug("getApplicationsForITResponsible...[Datahelper]...running");

		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();

			// create statement
			String statementfilter = "Match (responsible:Person{globaluniqueid:"
					+ queryParameters.addParameter("responsibleglobaluniqueid", responsibleglobaluniqueid, "responsible")
					+ "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application{systemtypeid:'accounts'}) \r\n"
					+ "RETURN DISTINCT a.name as name, a.systemid as systemid";

			// return results
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "apps", "app", queryParameters.getQueryParameters());
			// As with accounts, DISTINCT collapses rows that reach the same application through
			// several security objects.
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplicationsForPermissionResponsible...[ERROR]: " + e);
		}
		return null;
	}


	/*****************************
	 * TREE METHODS
	 *****************************/

	// Task statement for role tree certification mode

	private static String getCertificationRoleTreeTaskStatement(String certificationidParameter,
			String certifierParameter) {
		// The returned CALL block needs r and rolesubcount already bound by the caller's preceding
		// WITH, and it carries both through to the RETURN part. Both callers bind them before
		// appending this text.
		return "CALL { \r\n" + "  WITH r \r\n" + "  MATCH (:Person {globaluniqueid:" + certifierParameter
				+ "})-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
				+ certificationidParameter + "}) \r\n"
				+ "  WHERE cr.parentuniqueid = r.globaluniqueid \r\n"
				+ "  WITH cr, r_mine, c, \r\n"
				+ "       CASE \r\n"
				+ "           WHEN cr.status IN ['certified','declined'] THEN cr.validitydate \r\n"
				+ "           WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate \r\n"
				+ "           ELSE c.timeperioddate \r\n"
				+ "       END AS nextduedate \r\n"
				+ "  WITH cr, r_mine, \r\n"
				+ "       duration.inDays(date(), date(nextduedate)).days AS nextduedateduration, \r\n"
				+ "       toInteger(c.thresholdwarning) AS warning, \r\n"
				+ "       toInteger(c.thresholdcritical) AS critical \r\n"
				+ "  WITH cr, r_mine, \r\n"
				+ "       CASE \r\n"
				+ "           WHEN nextduedateduration <= critical THEN 2 \r\n"
				+ "           WHEN nextduedateduration <= warning THEN 1 \r\n"
				+ "           ELSE 0 \r\n"
				+ "       END AS criticality \r\n"
				+ "  WHERE (cr.status IN ['open','reset'] OR criticality > 0) \r\n"
				+ "    AND NOT (coalesce(r_mine.status,'') IN ['certified','declined']) \r\n"
				+ "  RETURN count(DISTINCT cr) AS taskcount, coalesce(max(criticality), 0) AS criticality \r\n"
				+ "} \r\n"
				// hasforeigncertifier: does this role have requests with other certifiers
				// that I am not a certifier of
				+ "WITH r, rolesubcount, taskcount, criticality, \r\n"
				+ "     EXISTS { \r\n"
				+ "       MATCH (other:Person)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:"
				+ certificationidParameter + "}) \r\n"
				+ "       WHERE cr.parentuniqueid = r.globaluniqueid \r\n"
				+ "         AND other.globaluniqueid <> " + certifierParameter + " \r\n"
				+ "         AND NOT EXISTS { (:Person {globaluniqueid:" + certifierParameter
				+ "})-[:IS_CERTIFIER]->(cr) } \r\n"
				+ "     } AS hasforeigncertifier \r\n";
	}

	// RETURN statement for role tree certification mode
	private static String getCertificationRoleTreeReturnStatement() {
		// foreigncertifier is returned as the string 'true' or 'false', not a boolean, so readers
		// of the XML must compare text.
		return "RETURN r.name as name, r.description as description, r.status as status, \r\n"
				+ " r.roleid as roleid, r.globaluniqueid as globaluniqueid, rolesubcount, taskcount, criticality, \r\n"
				+ " CASE WHEN hasforeigncertifier THEN 'true' ELSE 'false' END as foreigncertifier \r\n";
	}

	// Root
	public static XML getCertificationRoleTreeRoot(GadgetLogger log, String globaluniqueid, String certificationid,
			String certifierglobaluniqueid) {

		log.info("getCertificationRoleTreeRoot... Datahelper()... running");
		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();
			// Each placeholder is created once and reused throughout the statement, including
			// inside the shared task block.
			String globaluniqueidParameter = queryParameters.addParameter("globaluniqueid", globaluniqueid, "r");
			String certificationidParameter = queryParameters.addParameter("certificationid", certificationid, "c");
			String certifierParameter = queryParameters.addParameter("certifierglobaluniqueid", certifierglobaluniqueid, "certifier");
			// create query
			String statement = "MATCH (r:Role {globaluniqueid:" + globaluniqueidParameter + "}) \r\n"
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(sr:Role) \r\n"
					+ "WITH r, count(DISTINCT sr) as rolesubcount \r\n"
					+ getCertificationRoleTreeTaskStatement(certificationidParameter, certifierParameter)
					+ getCertificationRoleTreeReturnStatement();

			log.debug("...getCertificationRoleTreeRoot(): " + statement);

			// An unknown role id yields no rows, not a row with zero counts.
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object",
					queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationRoleTreeRoot...[ERROR]: " + e);
		}
		return null;

	}

	// Children
	public static XML getCertificationRoleTreeChildren(GadgetLogger log, String globaluniqueid,
			String certificationid, String certifierglobaluniqueid) {

		log.info("getCertificationRoleTreeChildren... Datahelper()... running");
		try {

			// generic query parameter holder
			QueryParameters queryParameters = new QueryParameters();
			String globaluniqueidParameter = queryParameters.addParameter("globaluniqueid", globaluniqueid, "n");
			String certificationidParameter = queryParameters.addParameter("certificationid", certificationid, "c");
			String certifierParameter = queryParameters.addParameter("certifierglobaluniqueid", certifierglobaluniqueid, "certifier");

			// create query
			String statement = "MATCH (n:Role {globaluniqueid:" + globaluniqueidParameter
					+ "})-[:CONTAINS_ROLE]->(r:Role) \r\n"
					+ "WITH DISTINCT r \r\n"
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(sr:Role) \r\n"
					+ "WITH r, count(DISTINCT sr) as rolesubcount \r\n"
					+ getCertificationRoleTreeTaskStatement(certificationidParameter, certifierParameter)
					+ getCertificationRoleTreeReturnStatement()
					+ "ORDER BY toLower(r.name)";

			log.debug("...getCertificationRoleTreeChildren(): " + statement);

			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object",
					queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getCertificationRoleTreeChildren...[ERROR]: " + e);
		}
		// Null is returned only when the query fails.
		return null;

	}

}
