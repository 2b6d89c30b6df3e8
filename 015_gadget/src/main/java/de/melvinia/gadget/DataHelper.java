package de.melvinia.gadget;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.xml.XML;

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
	
}
