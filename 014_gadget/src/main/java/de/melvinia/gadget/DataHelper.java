/*
 * Builds the XML answers for a user interface over a graph database. The first is a readiness
 * summary for the APPLICATION system type. getConnector, getAccountsPolicyPackage and
 * getStandardSystemtype each return a small XML node with a status, and getSystemtype reads those
 * statuses back, folds them into one overall status and nests the nodes under the returned
 * systemtype element. The other answers are person lists, tooltips and counts, built as Cypher
 * text piece by piece and run through the static connection on Accounts. User values go into
 * QueryParameters, whose returned placeholder text is spliced into the query and whose map is
 * passed along with it. A further helper evaluates a caller-supplied JavaScript function on one
 * string.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Static helpers only, with no fields of their own; every database call goes through
 * Accounts.dacconnection.
 */
public class DataHelper {

	/**
	 * Returns null for any systemtypeid other than APPLICATION (in any case). Otherwise it returns
	 * the systemtype XML from getStandardSystemtype with a requiredcomponents child and one
	 * overall status node appended. A null systemtypeid throws NullPointerException at the first
	 * comparison, and a null languagecode throws later in getStandardSystemtypeOverview.
	 */
	public static XML getSystemtype(DACSession dacsession, String languagecode, String systemtypeid){
		if (systemtypeid.equalsIgnoreCase("APPLICATION")) {
			XML xmlCSVConnector = DataHelper.getConnector("CSVConnector", dacsession);
			// Each connector node is reduced to four flags. Ready means status is READY, and
			// update or notconfigured come from the statusmessage. Error is set when none of the
			// other three holds, which is how the ERROR nodes from getConnector, with their
			// original message, land here.
			Boolean csv_connector_ready = false, csv_connector_update = false, csv_connector_notconfigured = false, csv_connector_error = false;
			// CSV Connector Ready/Available?
			String csv_connector_status = xmlCSVConnector.getValue("status");
			if (csv_connector_status != null) {
				csv_connector_ready = csv_connector_status.equalsIgnoreCase("READY");
			}
			String csv_connector_statusmessage = xmlCSVConnector.getValue("statusmessage");
			// getConnector appends no statusmessage in its READY branch, hence the null checks
			// before comparing.
			if (csv_connector_statusmessage != null) {
				csv_connector_update = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			}
			if (csv_connector_statusmessage != null) {
				csv_connector_notconfigured = csv_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			}
			// Example: status WARNING with statusmessage WARNING_CONNECTOR_NOTCONFIGURED gives
			// ready=false, update=false, notconfigured=true, so error stays false; status ERROR
			// with any message gives error=true.
			if (!csv_connector_ready && !csv_connector_update && !csv_connector_notconfigured) {
				csv_connector_error = true;
			}
			// The JDBC, Script and LDAP blocks below repeat the CSV logic under their own
			// connector names, so a change to the flag rules has to be made in all four blocks.
			XML xmlJDBCConnector = DataHelper.getConnector("JDBCConnector", dacsession);
			Boolean jdbc_connector_ready = false, jdbc_connector_update = false, jdbc_connector_notconfigured = false, jdbc_connector_error = false;
			// JDBC Connector Ready/Available?
			String jdbc_connector_status = xmlJDBCConnector.getValue("status");
			if (jdbc_connector_status != null) {
				jdbc_connector_ready = jdbc_connector_status.equalsIgnoreCase("READY");
			}
			String jdbc_connector_statusmessage = xmlJDBCConnector.getValue("statusmessage");
			if (jdbc_connector_statusmessage != null) {
				jdbc_connector_update = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			}
			if (jdbc_connector_statusmessage != null) {
				jdbc_connector_notconfigured = jdbc_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			}
			if (!jdbc_connector_ready && !jdbc_connector_update && !jdbc_connector_notconfigured) {
				jdbc_connector_error = true;
			}
			XML xmlScriptConnector = DataHelper.getConnector("ScriptConnector", dacsession);
			Boolean script_connector_ready = false, script_connector_update = false, script_connector_notconfigured = false, script_connector_error = false;
			// Script Connector Ready/Available?
			String script_connector_status = xmlScriptConnector.getValue("status");
			if (script_connector_status != null) {
				script_connector_ready = script_connector_status.equalsIgnoreCase("READY");
			}
			String script_connector_statusmessage = xmlScriptConnector.getValue("statusmessage");
			if (script_connector_statusmessage != null) {
				script_connector_update = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			}
			if (script_connector_statusmessage != null) {
				script_connector_notconfigured = script_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			}
			if (!script_connector_ready && !script_connector_update && !script_connector_notconfigured) {
				script_connector_error = true;
			}
			XML xmlLDAPConnector = DataHelper.getConnector("LDAPConnector", dacsession);
			Boolean ldap_connector_ready = false, ldap_connector_update = false, ldap_connector_notconfigured = false, ldap_connector_error = false;
			// LDAP Connector Ready/Available?
			String ldap_connector_status = xmlLDAPConnector.getValue("status");
			if (ldap_connector_status != null) {
				ldap_connector_ready = ldap_connector_status.equalsIgnoreCase("READY");
			}
			String ldap_connector_statusmessage = xmlLDAPConnector.getValue("statusmessage");
			if (ldap_connector_statusmessage != null) {
				ldap_connector_update = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED");
			}
			if (ldap_connector_statusmessage != null) {
				ldap_connector_notconfigured = ldap_connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED");
			}
			if (!ldap_connector_ready && !ldap_connector_update && !ldap_connector_notconfigured) {
				ldap_connector_error = true;
			}
			// The connectors are combined unevenly: ready, update and error are set when any one
			// connector has that flag, but notconfigured needs all four to be unconfigured.
			// Example: CSV READY and the other three not configured gives connector_ready=true and
			// connector_notconfigured=false.
			Boolean connector_ready = false, connector_update = false, connector_notconfigured = false, connector_error = false;
			if (csv_connector_ready || ldap_connector_ready || jdbc_connector_ready || script_connector_ready) {
				connector_ready = true;
			}
			if (csv_connector_update || ldap_connector_update || jdbc_connector_update || script_connector_update) {
				connector_update = true;
			}
			if (csv_connector_notconfigured && ldap_connector_notconfigured && jdbc_connector_notconfigured && script_connector_notconfigured) {
				connector_notconfigured = true;
			}
			if (csv_connector_error || ldap_connector_error || jdbc_connector_error || script_connector_error) {
				connector_error = true;
			}

			// The policy package has no error flag; an ERROR node from getAccountsPolicyPackage
			// leaves all three flags false, which reaches the final ERROR branch unless some other
			// part reports an update or missing configuration.
			XML xmlPolicypackage = getAccountsPolicyPackage(dacsession);
			Boolean policypackage_ready = false, policypackage_update = false, policypackage_notconfigured = false;
			String policpackage_status = xmlPolicypackage.getValue("status");
			if (policpackage_status != null) {
				policypackage_ready = policpackage_status.equalsIgnoreCase("READY");
			}
			String policypackage_statusmessage = xmlPolicypackage.getValue("statusmessage");
			if (policypackage_statusmessage != null) {
				policypackage_update = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED");
			}
			if (policypackage_statusmessage != null) {
				policypackage_notconfigured = policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED");
			}
			XML xmlSystemtype = DataHelper.getStandardSystemtype(dacsession, languagecode);
			Boolean systemtype_ready = false, systemtype_update = false, systemtype_notconfigured = false;
			String systemtype_count = xmlSystemtype.getValue("count");
			// The count string decides the system part: "0" marks it not configured, and any other
			// value, such as "3", marks it ready; only these two flags are derived from it.
			if (systemtype_count != null && systemtype_count.equalsIgnoreCase("0")) {
				systemtype_notconfigured = true;
			} else if (systemtype_count != null && !systemtype_count.equalsIgnoreCase("0")) {
				systemtype_ready = true;
			}
			// requiredcomponents gets three children in this order: systems (the count and a
			// status), connectors (the four nodes exactly as getConnector built them) and
			// policypackages (the single policy package node).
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
			xmlRequiredConnectors.appendXML(xmlCSVConnector);
			xmlRequiredConnectors.appendXML(xmlJDBCConnector);
			xmlRequiredConnectors.appendXML(xmlScriptConnector);
			xmlRequiredConnectors.appendXML(xmlLDAPConnector);
			xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
			XML xmlRequiredPolicyypackages = new XML("policypackages");
			xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
			xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
			xmlSystemtype.appendXML(xmlRequiredcomponents);
			// Status precedence: READY needs at least one ready connector, a ready policy package
			// and a non-zero system count. Otherwise any update flag wins over any not-configured
			// flag, which wins over ERROR. Example: all connectors READY, the policy package not
			// configured and 3 systems give WARNING_NOT_CONFIGURED. Because READY asks only that
			// some connector be ready, the other connectors may be in error.
			if (connector_ready && policypackage_ready && systemtype_ready) {
				xmlSystemtype.appendNode("status", "READY");
			} else if (connector_update || policypackage_update || systemtype_update) {
				xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");
			} else if (connector_notconfigured || policypackage_notconfigured || systemtype_notconfigured) {
				xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");
			} else {
				xmlSystemtype.appendNode("status", "ERROR");
			}
			return xmlSystemtype;
		} else {
			return null;
		}
	}

	/**
	 * Finds the connector id under the Connector label for the session's system and maps the
	 * connector's state to a status node. ERROR_CONNECTOR_NODB becomes WARNING with
	 * WARNING_CONNECTOR_NOTCONFIGURED. An update warning passes through as WARNING with
	 * WARNING_CONNECTOR_UPDATEREQUIRED. Any other error becomes ERROR with the connector's own
	 * message. Everything else, other warnings included, is reported READY.
	 */
	private static XML getConnector(String connectorname, DACSession dacsession){
		String connectorid = DACSystem.getComponentIDByLabelAndName(dacsession.dacconnection().dacsystemdb(), dacsession.dacsystem().id(), "Connector", connectorname, "connectorid");
		XML xmlConnector = new XML("connector");
		xmlConnector.appendNode("connectorid", connectorid);
		DACConnector connector = new DACConnector(dacsession, connectorid);
		// The NODB check must come before the generic error branch, or an unconfigured connector
		// would be reported as ERROR.
		if (connector.hasStatusError() && connector.statusmessage().equalsIgnoreCase("ERROR_CONNECTOR_NODB")) {
			xmlConnector.appendNode("status", "WARNING");
			xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_NOTCONFIGURED");
		} else if (connector.hasStatusWarning() && connector.statusmessage().equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED")) {
			xmlConnector.appendNode("status", "WARNING");
			xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_UPDATEREQUIRED");
		} else if (connector.hasStatusError()) {
			xmlConnector.appendNode("status", "ERROR");
			xmlConnector.appendNode("statusmessage", connector.statusmessage());
		} else {
			xmlConnector.appendNode("status", "READY");
		}
		return xmlConnector;
	}

	/**
	 * Checks the policy package with the fixed id "99" in the policypackages folder under
	 * Accounts.resourcepath, and writes that id into the returned node. A null result from
	 * getPolicypackages means ERROR, an empty result means not configured, and a first package
	 * whose update child has nodes means an update is required. Anything else is READY.
	 */
	private static XML getAccountsPolicyPackage(DACSession dacsession){
		DACAction dacaction = new DACAction(dacsession);
		String policypackageid = "99";
		XML xmlPolicypackage = new XML("policypackage");
		xmlPolicypackage.appendNode("policypackageid", policypackageid);
		// The folder name is appended directly, so Accounts.resourcepath has to end with a path
		// separator.
		String importdirectory = Accounts.resourcepath + "policypackages/";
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
	 * Appends the number of System:Application systems as a count string to the static
	 * description; getSystemtype reads this count to decide whether systems are configured.
	 */
	private static XML getStandardSystemtype(DACSession dacsession, String languagecode){
		DACAction dacaction = new DACAction(dacsession);
		XML xmlSystemtype = DataHelper.getStandardSystemtypeOverview(languagecode);
		Integer systemcount = dacaction.countSystems("System:Application");
		xmlSystemtype.appendNode("count",systemcount.toString());
		return xmlSystemtype;
	}

	/**
	 * Builds the fixed description of the Application system type. A languagecode of "de" (any
	 * case) selects the German texts and any other value selects English; a null languagecode
	 * throws NullPointerException. multisupport is "true" in every case.
	 */
	private static XML getStandardSystemtypeOverview(String languagecode){
		XML xmlSystemtype = new XML("systemtype");
		xmlSystemtype.appendNode("systemtypeid", "Application");
		xmlSystemtype.appendNode("category", "Application");
		if(languagecode.equalsIgnoreCase("de")){
			xmlSystemtype.appendNode("name", "Benutzerdefiniert");
		}else{
			xmlSystemtype.appendNode("name", "Custom");
		}
		if(languagecode.equalsIgnoreCase("de")){
			xmlSystemtype.appendNode("description_main", "Nutzen Sie diesen Anwendungstyp, um aus Ihren wichtigsten Anwendungen enthaltene Benutzerkonten und deren Berechtigungen auszulesen und systemübergreifend auszuwerten. Dieser Anwendungstyp bietet ihnen neben der Unterstützung für eine Reihe an Standard Schnittstellen wie CSV, LDAP und JDBC die Möglichkeit freie Importkonfigurationen zu definieren.");
			xmlSystemtype.appendNode("description_system", "Zur Anlage einer benutzerdefinierten Anwendung können Sie zwischen verschiedenen Möglichkeiten wählen. Sie können einerseits aus einer Reihe an vorgefertigten Templates auswählen, eine exportierte Systemkonfiguration importieren oder ein Anwendung und seine Importkonfigurationen eigenständig von Grund auf selbst definieren.");
			xmlSystemtype.appendNode("description_systemtype", "Anwendung basierend auf benutzerdefinierten Datenimporten");
		}else{
			xmlSystemtype.appendNode("description_main", "Use this application type to read user accounts and their permissions from your most important applications and to analyze them across your systems. In addition to support for a number of standard interfaces such as CSV, LDAP and JDBC, this application type offers you the option of defining free import configurations.");
			xmlSystemtype.appendNode("description_system", "You can choose between different options for creating a user-defined application. On the one hand, you can select from a number of ready-made templates, import an exported application configuration, or Define the application and its import configurations independently from scratch.");
			xmlSystemtype.appendNode("description_systemtype", "Application based on custom data imports");
		}
		xmlSystemtype.appendNode("multisupport", "true");
		return xmlSystemtype;
	}

	/**
	 * Reads the name property of the System node with the given systemid, passing the id through
	 * QueryParameters. On GraphException the error is logged and an empty string is returned, so
	 * the return value alone does not separate a failed query from an empty name.
	 */
	public static String getSystemnameById(GadgetLogger log, String systemid){
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (s:System {systemid:" + queryParameters.addParameter("systemid", systemid, "s") + "}) return s.name as name;";
		try{
			String systemname = Accounts.dacconnection.dacsystemdb().db().getString(statement,queryParameters.getQueryParameters(),"name");
			return systemname;
		}catch (GraphException e){
			log.error("GraphException: " + e);
		}
		return "";
	}

	/**
	 * Removes CR-LF and CR-tab pairs, then any remaining LF and tab characters, and turns every
	 * single quote into a space so the value fits inside a single-quoted JavaScript literal. The
	 * code is then applied to it as a function. Example: value "a'b" with code
	 * "(function(x){return x.toUpperCase();})" evaluates "(function(x){return
	 * x.toUpperCase();})('a b');" and gives "A B". A ScriptException yields an empty string, and a
	 * non-string result throws ClassCastException at the cast.
	 */
	private static String executeJavascriptCode(String value, String code, ScriptEngine engine){
		value =  value.replace("\r\n", "");
		value = value.replace("\r\t", "");
		value = value.replace("\n", "");
		value = value.replace("\t", "");
		value =  value.replaceAll("'", " ");
		String returnvalue = null;
		try {
			value = (String) engine.eval(code + "('" + value + "');");
			returnvalue = value;
		} catch (ScriptException se) {
			se.printStackTrace();
			returnvalue = "";
		}
		return returnvalue;
	}

	/**
	 * Looks up the script engine registered as "javascript" and returns the helper's result as the
	 * text of a response element. getEngineByName returns null when no such engine is installed,
	 * and the eval call then throws NullPointerException.
	 */
	public static XML testConvertingJS(String value, String code){
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("javascript");
		XML response = new XML("response");
		String responsestring = DataHelper.executeJavascriptCode(value, code, engine);
		response.setText(responsestring);
		return response;
	}

	/**
	 * Trims the name and wraps it in backticks for use as a Cypher identifier, doubling any inner
	 * backtick so it cannot close the identifier early. Example: " a`b " becomes `a``b`. A null
	 * name yields the bare word null.
	 */
	private static String quoteIdentifier(String name){
		if(name == null){
			return "null";
		}
		return "`" + name.trim().replace("`", "``") + "`";
	}

	/**
	 * Accepts only ASC, DESC, ASCENDING or DESCENDING in any case, after trimming, and returns it
	 * as written; null or any other value yields an empty string, leaving ORDER BY at Cypher's
	 * default ascending order.
	 */
	private static String sortDirection(String sortdirection){
		if(sortdirection == null){
			return "";
		}
		String direction = sortdirection.trim();
		if(direction.equalsIgnoreCase("ASC") || direction.equalsIgnoreCase("DESC") || direction.equalsIgnoreCase("ASCENDING") || direction.equalsIgnoreCase("DESCENDING")){
			return direction;
		}
		return "";
	}

	/**
	 * Returns persons matching the optional filters, skipping each null or empty one. Each row
	 * carries the counts of permissions and accounts the person is responsible for, their own
	 * account count and up to five org unit names. page 0 runs the whole query with the parameter
	 * map; any other page goes through Paging with pagesize. A GraphException is logged and leads
	 * to null.
	 */
	public static XML filterPersonsForAccountsView(GadgetLogger log, String surname, String givenname, String type, String status, String responsiblefor, String accountassignment, String sortfield, String sortdirection, int pagesize, int page, String customproperties){
		log.debug("filterPersonsForAccountsView...[Datahelper]...running");
		String sortstring = "";
		// Sorting by responsibilities orders by the sum of the two responsibility counts computed
		// in the query. Any other sortfield is quoted and has to match a returned column alias,
		// such as surname or department1.
		if(sortfield != null && sortfield.equals("responsibilities")){
			sortstring = "(toInteger(accountresponsiblecount) + toInteger(rightsresponsiblecount)) " + sortDirection(sortdirection);
		}else{
			sortstring = quoteIdentifier(sortfield) + " " + sortDirection(sortdirection);
		}
		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "";
			statementfilter = "match(p:Person) \r\n";
			// first records whether WHERE has been written yet. Each filter below opens with WHERE
			// when it comes first and with AND otherwise, so surname and type together give "WHERE
			// p.surnamelow contains … AND p.type = …".
			boolean first = true;
			if(surname != null && !surname.equals("")){
				first = false;
				// Substring match on surnamelow; the caller's value is passed through unchanged,
				// with no case folding done here.
				statementfilter = statementfilter + " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			if(givenname != null && !givenname.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			if(type != null && !type.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			if(status != null && !status.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				// The status "other" (any case) selects persons whose status is none of the six
				// listed values; any other status must match p.status exactly through a parameter.
				if(status.equalsIgnoreCase("other")) {
					statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
				}else{
					statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
				}
				first = false;
			}
			if(responsiblefor != null && !responsiblefor.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				// The responsiblefor values recognised are permissions, accounts,
				// withresponsibility and withoutresponsibility, each mapped to a test for
				// IS_SECURITYOBJECTRESPONSIBLE and/or IS_ACCOUNTRESPONSIBLE links.
				if(responsiblefor.equals("permissions")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)) \r\n";
				}else if(responsiblefor.equals("accounts")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account)) \r\n";
				}else if(responsiblefor.equals("withresponsibility")){
					statementfilter = statementfilter +" (EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account)) OR EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject))) \r\n";
				}else if(responsiblefor.equals("withoutresponsibility")){
					statementfilter = statementfilter +" (NOT EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account))) AND NOT EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)) \r\n";
				}
				first = false;
			}
			if(accountassignment != null && !accountassignment.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				// Only the exact string "true" requires a HAS_SECURITYPRINCIPAL link to an
				// account; any other non-empty value requires that the person has none.
				if(accountassignment.equals("true")){
					statementfilter = statementfilter +" EXISTS ((p)-[:HAS_SECURITYPRINCIPAL]->(:Account)) \r\n";
				}else {
					statementfilter = statementfilter +" NOT EXISTS ((p)-[:HAS_SECURITYPRINCIPAL]->(:Account)) \r\n";
				}
				first = false;
			}
			// Each of the three counts is aggregated and carried forward by WITH before the next
			// OPTIONAL MATCH, so each is taken per person without rows from the other matches
			// multiplying it. The five org unit matches follow without aggregation, so a person
			// with several units on one level appears in several rows.
			statementfilter = statementfilter
					+ "\t\tOPTIONAL MATCH(p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)\r\n\t\twith p, count(DISTINCT so) as rightsresponsiblecount\r\n\t\tOPTIONAL MATCH(p)-[:IS_ACCOUNTRESPONSIBLE]->(acc:Account)\r\n\t\twith p, rightsresponsiblecount, count(DISTINCT acc) as accountresponsiblecount\r\n\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)\r\n\t\twith p, rightsresponsiblecount, accountresponsiblecount, count(DISTINCT a) as accountscount\r\n\t\tOPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n\t\tOPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n\t\tOPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n\t\tOPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n\t\tOPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n";
			statementfilter = statementfilter + "\t\treturn p.surname as surname, ";
			// customproperties is a comma-separated list of property names, each quoted and
			// returned under its own name. Example: "cost center,site" adds p.`cost center` as
			// `cost center`, p.`site` as `site`.
			if(customproperties != null && !customproperties.equals("")){
				String[] customarr = customproperties.split(",");
				for(int i=0; i < customarr.length; i++){
					statementfilter = statementfilter + "p." + quoteIdentifier(customarr[i]) + " as " + quoteIdentifier(customarr[i]) + ", ";
				}
			}
			statementfilter = statementfilter + "p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5, accountresponsiblecount, rightsresponsiblecount, accountscount ORDER BY " + sortstring;
			// The debug line logs the statement after replacePlaceholderParameter, not the
			// placeholder text that runs at page 0.
			log.debug("filterPersonsForAccountsView...[statement]: " + queryParameters.replacePlaceholderParameter(statementfilter));
			// page 0 means unpaged, with the full result under persons/person. Other pages give
			// Paging the statement passed through replacePlaceholderParameter and no parameter
			// map.
			if(page == 0){
				return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			}else {
				Paging paging = new Paging(Accounts.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					// A paging failure is only printed and then falls through to the final return
					// null.
					e.printStackTrace();
				}
			}
		}catch (GraphException e){
			e.printStackTrace();
			log.error("filterPersonsForAccountsView...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Uses the same filters, sorting, custom properties and paging as
	 * filterPersonsForAccountsView, but only for persons linked by IS_PERSONMANAGER from the
	 * manager with the given globaluniqueid, and without org unit columns. Its log lines carry the
	 * filterPersonsForAccountsView name.
	 */
	public static XML filterPersonsForManagerAccountsView(GadgetLogger log, String managerglobaluniqueid, String surname, String givenname, String type, String status, String responsiblefor, String accountassignment, String sortfield, String sortdirection, int pagesize, int page, String customproperties){
		log.debug("filterPersonsForAccountsView...[Datahelper]...running");
		String sortstring = "";
		if(sortfield != null && sortfield.equals("responsibilities")){
			sortstring = "(toInteger(accountresponsiblecount) + toInteger(rightsresponsiblecount)) " + sortDirection(sortdirection);
		}else{
			sortstring = quoteIdentifier(sortfield) + " " + sortDirection(sortdirection);
		}
		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "";
			// The manager's id sits as a parameter inside the match pattern; the WHERE clauses
			// that follow only narrow p.
			statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})\r\n";
			boolean first = true;
			if(surname != null && !surname.equals("")){
				first = false;
				statementfilter = statementfilter + " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			if(givenname != null && !givenname.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			if(type != null && !type.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			if(status != null && !status.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				if(status.equalsIgnoreCase("other")) {
					statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
				}else{
					statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
				}
				first = false;
			}
			if(responsiblefor != null && !responsiblefor.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				if(responsiblefor.equals("permissions")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)) \r\n";
				}else if(responsiblefor.equals("accounts")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account)) \r\n";
				}else if(responsiblefor.equals("withresponsibility")){
					statementfilter = statementfilter +" (EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account)) OR EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject))) \r\n";
				}else if(responsiblefor.equals("withoutresponsibility")){
					statementfilter = statementfilter +" (NOT EXISTS ((p)-[:IS_ACCOUNTRESPONSIBLE]->(:Account))) AND NOT EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)) \r\n";
				}
				first = false;
			}
			if(accountassignment != null && !accountassignment.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				if(accountassignment.equals("true")){
					statementfilter = statementfilter +" EXISTS ((p)-[:HAS_SECURITYPRINCIPAL]->(:Account)) \r\n";
				}else {
					statementfilter = statementfilter +" NOT EXISTS ((p)-[:HAS_SECURITYPRINCIPAL]->(:Account)) \r\n";
				}
				first = false;
			}
			// Only the three counts are computed here and no org unit is matched, so no department
			// columns are returned or can be sorted on.
			statementfilter = statementfilter
					+ "\t\tOPTIONAL MATCH(p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)\r\n\t\twith p, count(DISTINCT so) as rightsresponsiblecount\r\n\t\tOPTIONAL MATCH(p)-[:IS_ACCOUNTRESPONSIBLE]->(acc:Account)\r\n\t\twith p, rightsresponsiblecount, count(DISTINCT acc) as accountresponsiblecount\r\n\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)\r\n\t\twith p, rightsresponsiblecount, accountresponsiblecount, count(DISTINCT a) as accountscount\r\n";
			statementfilter = statementfilter + "\t\treturn p.surname as surname, ";
			if(customproperties != null && !customproperties.equals("")){
				String[] customarr = customproperties.split(",");
				for(int i=0; i < customarr.length; i++){
					statementfilter = statementfilter + "p." + quoteIdentifier(customarr[i]) + " as " + quoteIdentifier(customarr[i]) + ", ";
				}
			}
			statementfilter = statementfilter + "p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, accountresponsiblecount, rightsresponsiblecount, accountscount ORDER BY " + sortstring;
			log.debug("filterPersonsForAccountsView...[statement]: " + queryParameters.replacePlaceholderParameter(statementfilter));
			if(page == 0){
				return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			}else {
				Paging paging = new Paging(Accounts.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}catch (GraphException e){
			e.printStackTrace();
			log.error("filterPersonsForAccountsView...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Lists persons matching the name, type and status filters with role coverage figures.
	 * directrolecount counts directly held roles. excessiverightscount counts permissions held
	 * through accounts that no role grants, and missingrightscount counts permissions granted by
	 * roles that no account holds. Custom properties, paging and error handling follow
	 * filterPersonsForAccountsView.
	 */
	public static XML filterPersonsForRolesView(GadgetLogger log, String surname, String givenname, String type, String status, String responsiblefor, String sortfield, String sortdirection, int pagesize, int page, String customproperties){
		log.debug("filterPersonsForRolesView...[Datahelper]...running");
		String sortstring = "";
		// This query computes no responsibility columns, so sorting by responsibilities counts
		// account and security object responsibility paths from p with pattern comprehensions.
		if(sortfield != null && sortfield.equals("responsibilities")){
			sortstring = "(size([(p)-[:IS_ACCOUNTRESPONSIBLE]->(acc:Account) | acc]) + size([(p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject) | so])) " + sortDirection(sortdirection);
		}else{
			sortstring = quoteIdentifier(sortfield) + " " + sortDirection(sortdirection);
		}

		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "match(p:Person) \r\n";
			boolean first = true;
			if(surname != null && !surname.equals("")){
				first = false;
				statementfilter = statementfilter + " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			if(givenname != null && !givenname.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			if(type != null && !type.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				statementfilter = statementfilter +" p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			if(status != null && !status.equals("")){
				if(first){
					statementfilter = statementfilter + " WHERE ";
				}else{
					statementfilter = statementfilter + " AND ";
				};
				if(status.equalsIgnoreCase("other")) {
					statementfilter = statementfilter + " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
				}else{
					statementfilter = statementfilter + " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
				}
				first = false;
			}
			// WITH p closes the filter part, so the role aggregations below start only from the
			// filtered persons.
			statementfilter = statementfilter + " WITH p ";
			// Rights are compared by uniqueid. directrolerights collects the permissions of
			// directly held roles, allrolerights adds those of roles reached through CONTAINS_ROLE
			// at any depth, and assigneduserrights collects the permissions on the person's
			// accounts. Example: roles grant {A,B} and accounts hold {B,C}, giving excessive [C]
			// (count 1) and missing [A] (count 1).
			statementfilter = statementfilter
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_ROLE]->(r:Role)\r\n\t\tWITH p, count(r) as directrolecount\r\n\t\tOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)\r\n\t\tOPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)\r\n\t\tWITH p, directrolecount, COLLECT(DISTINCT pm.uniqueid) AS directrolerights\r\n\t\tOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)\r\n\t\tOPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)\r\n\t\tWITH p, directrolecount, directrolerights, COLLECT(DISTINCT pm.uniqueid)+directrolerights AS allrolerights\r\n\t\tOPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject)\r\n\t\tWITH p, directrolecount, allrolerights, COLLECT(DISTINCT s.uniqueid) AS assigneduserrights\r\n";
			statementfilter = statementfilter + "\t\treturn p.surname as surname, ";
			if(customproperties != null && !customproperties.equals("")){
				String[] customarr = customproperties.split(",");
				for(int i=0; i < customarr.length; i++){
					statementfilter = statementfilter + "p." + quoteIdentifier(customarr[i]) + " as " + quoteIdentifier(customarr[i]) + ", ";
				}
			}
			statementfilter = statementfilter + "p.givenname as givenname, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, directrolecount, size([ uniqueid IN assigneduserrights WHERE NOT uniqueid IN allrolerights ]) AS excessiverightscount, size([ uniqueid IN allrolerights WHERE NOT uniqueid IN assigneduserrights ]) AS missingrightscount ORDER BY " + sortstring;
			// Unlike the two accounts views, this log line shows the statement with its
			// placeholders as they are.
			log.debug("filterPersonsForRolesView...[statement]: " + statementfilter);
			if(page == 0){
				return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
			}else {
				Paging paging = new Paging(Accounts.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}catch (GraphException e){
			e.printStackTrace();
			log.error("filterPersonsForRolesView...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Returns the roles held directly by the person with this globaluniqueid as roles/role
	 * elements with uniqueid, name and description, sorted by name; roles reached only through
	 * CONTAINS_ROLE are left out.
	 */
	public static XML getAssignedFirstLevelRolesForPersonTooltip (GadgetLogger log, String globaluniqueid) {
		log.debug("getAssignedFirstLevelRolesForPerson...[Datahelper]...running");

		String sortstring = "";
		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "match(p:Person {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "p") + "} )-[:HAS_ROLE]->(r:Role) return r.uniqueid as uniqueid, r.name as name, r.description as description order by r.name asc \r\n";
			log.debug("getAssignedFirstLevelRolesForPerson...[statement]: " + statementfilter);
			return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "roles", "role", queryParameters.getQueryParameters());
		}catch (GraphException e){
			e.printStackTrace();
			log.error("getAssignedFirstLevelRolesForPerson...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * For one person, counts per application the permissions held through accounts that no
	 * directly or indirectly held role grants. Rights are compared by internal node ID here, not
	 * by uniqueid. Rows come back as roles/role elements with systemname and excessivecount. With
	 * no such permission, the final OPTIONAL MATCH still yields one row with a null systemname and
	 * a count of 0.
	 */
	public static XML getExcessiveRightsForPersonTooltip(GadgetLogger log, String globaluniqueid){
		log.debug("getExcessiveRightsForPersonTooltip...[Datahelper]...running");
		String sortstring = "";
		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (p:Person {globaluniqueid:"
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "})\r\nWITH p\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role) \r\nOPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, COLLECT(DISTINCT ID(pm)) AS directrolerights\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role) \r\nOPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, directrolerights, COLLECT(DISTINCT ID(pm))+directrolerights AS allrolerights\r\nOPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\nWITH p, allrolerights, COLLECT(DISTINCT ID(s)) AS assigneduserrights\r\nWITH p, [ uniqueid IN assigneduserrights WHERE NOT uniqueid IN allrolerights ] AS excessiverights\r\nOPTIONAL MATCH (a:Application)-[:OWNS_SECURITYOBJECT]->(exr:SecurityObject) where ID(exr) in excessiverights WITH a, count(exr) as excessivecount\r\nreturn a.name as systemname, excessivecount order by systemname asc\r\n";
			log.debug("getExcessiveRightsForPersonTooltip...[statement]: " + statementfilter);
			return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "roles", "role", queryParameters.getQueryParameters());
		}catch (GraphException e){
			e.printStackTrace();
			log.error("getExcessiveRightsForPersonTooltip...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Mirrors getExcessiveRightsForPersonTooltip with the set difference reversed: per application
	 * it counts permissions that held roles grant but no account of the person holds, returned as
	 * systemname and missingcount.
	 */
	public static XML getMissingRightsForPersonTooltip(GadgetLogger log, String globaluniqueid){
		log.debug("getMissingRightsForPersonTooltip...[Datahelper]...running");
		try{
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (p:Person {globaluniqueid:"
					+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")
					+ "}) \r\nWITH p \r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)  \r\nOPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, COLLECT(DISTINCT ID(pm)) AS directrolerights \r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)  \r\nOPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)  \r\nWITH p, directrolerights, COLLECT(DISTINCT ID(pm))+directrolerights AS allrolerights \r\nOPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject)  \r\nWITH p, allrolerights, COLLECT(DISTINCT ID(s)) AS assigneduserrights \r\nwith p, [ uniqueid IN allrolerights WHERE NOT uniqueid IN assigneduserrights ] AS missingrights \r\nOPTIONAL MATCH (a:Application)-[:OWNS_SECURITYOBJECT]->(exr:SecurityObject) where ID(exr) in missingrights WITH a, count(exr) as missingcount \r\nreturn a.name as systemname, missingcount order by systemname asc \r\n";
			log.debug("getMissingRightsForPersonTooltip...[statement]: " + statementfilter);
			return Accounts.dacconnection.dacsystemdb().db().getXML(statementfilter, "roles", "role", queryParameters.getQueryParameters());
		}catch (GraphException e){
			e.printStackTrace();
			log.error("getMissingRightsForPersonTooltip...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Returns a counts element with up to three values in this order: personcount,
	 * personswithexcessiverights and personswithmissingrights, using the same role-against-account
	 * comparison as filterPersonsForRolesView. Each query adds the first child of its result's
	 * first element, and a null result is skipped, so fewer than three values can come back.
	 */
	public static XML getPersonsBWRolesQuickfilterForAccounts(GadgetLogger log){
		log.debug("getPersonsBWRolesQuickfilterForAccounts...[Datahelper]...running");
		try{
			XML countresponse = new XML("counts");
			String statementperson = "MATCH (p:Person) return count(p) as personcount \r\n";
			XML tmp = Accounts.dacconnection.dacsystemdb().db().getXML(statementperson,"counts","count");
			if(tmp != null){
				countresponse.appendXML(tmp.getFirstChild().getFirstChild());
			}
			// The WHERE after the last WITH keeps only persons with at least one excessive right,
			// so count(p) counts persons, not rights.
			String statementexcessive = "MATCH (p:Person)\r\nWITH p\r\nOPTIONAL MATCH(p)-[:HAS_ROLE]->(r:Role)\r\nWITH p, count(r) as directrolecount\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role) \r\nOPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, directrolecount, COLLECT(DISTINCT pm.uniqueid) AS directrolerights\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role) \r\nOPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, directrolecount, directrolerights, COLLECT(DISTINCT pm.uniqueid)+directrolerights AS allrolerights\r\nOPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\nWITH p, directrolecount, allrolerights, COLLECT(DISTINCT s.uniqueid) AS assigneduserrights\r\nWHERE size([ uniqueid IN assigneduserrights WHERE NOT uniqueid IN allrolerights ]) > 0\r\nreturn \r\ncount(p) as personswithexcessiverights";
			tmp = Accounts.dacconnection.dacsystemdb().db().getXML(statementexcessive,"counts","count");
			if(tmp != null){
				countresponse.appendXML(tmp.getFirstChild().getFirstChild());
			}
			// The same pipeline with the difference reversed counts persons lacking at least one
			// role-granted permission on their accounts.
			String statementmissing = "MATCH (p:Person)\r\nWITH p\r\nOPTIONAL MATCH(p)-[:HAS_ROLE]->(r:Role)\r\nWITH p, count(r) as directrolecount\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role) \r\nOPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, directrolecount, COLLECT(DISTINCT pm.uniqueid) AS directrolerights\r\nOPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role) \r\nOPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\nWITH p, directrolecount, directrolerights, COLLECT(DISTINCT pm.uniqueid)+directrolerights AS allrolerights\r\nOPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\nWITH p, directrolecount, allrolerights, COLLECT(DISTINCT s.uniqueid) AS assigneduserrights\r\nWHERE size([ uniqueid IN allrolerights WHERE NOT uniqueid IN assigneduserrights ]) > 0\r\nreturn \r\ncount(p) as personswithmissingrights";
			tmp = Accounts.dacconnection.dacsystemdb().db().getXML(statementmissing,"counts","count");
			if(tmp != null){
				countresponse.appendXML(tmp.getFirstChild().getFirstChild());
			}
			// The statements are logged only after all three queries ran, so a GraphException
			// skips these lines.
			log.debug("getPersonsBWRolesQuickfilterForAccounts...[statementperson]: " + statementperson);
			log.debug("getPersonsBWRolesQuickfilterForAccounts...[statementexcessive]: " + statementexcessive);
			log.debug("getPersonsBWRolesQuickfilterForAccounts...[statementmissing]: " + statementmissing);
			return countresponse;
		}catch (GraphException e){
			e.printStackTrace();
			log.error("getPersonsBWRolesQuickfilterForAccounts...[ERROR]: " + e);
		}
		return null;
	}
}
