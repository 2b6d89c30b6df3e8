// Stands in for the system plugin's DACPolicyDataHelper: the settings of the policies
// (:Policy {policyid})-[:BELONGS_TO]->(:Policypackage) of the system database -- state, schedule,
// levels, parameters, mail -- and the filtered list of all policies.
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.xml.XML;

public class DACPolicyDataHelper {

	private static final Logger log = LogManager.getLogger(DACPolicyDataHelper.class);

	private final DACSession dacsession;

	public DACPolicyDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	private Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	private Boolean set(String policyid, Object... kv) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) values.put((String) kv[i], kv[i + 1]);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("policyid", policyid);
		p.put("values", values);
		try {
			return db().getCount("MATCH (p:Policy {policyid:$policyid}) SET p += $values RETURN p", p) > 0;
		} catch (Exception e) {
			log.error("set()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	public Boolean enablePolicy(String policyid) {
		return set(policyid, "state", "enabled");
	}

	public Boolean disablePolicy(String policyid) {
		return set(policyid, "state", "disabled");
	}

	public Boolean enablePolicyMailconfiguration(String policyid) {
		return set(policyid, "mailenabled", "true");
	}

	public Boolean disablePolicyMailconfiguration(String policyid) {
		return set(policyid, "mailenabled", "false");
	}

	public Boolean modifyPolicy(String policyid, String schedule, String loglevel, String statisticmaxnumberofdays,
			String level_low_comparevalue1, String level_low_comparevalue2, String level_medium_comparevalue1, String level_medium_comparevalue2,
			String level_high_comparevalue1, String level_high_comparevalue2, String param1, String param2, String param3) {
		return set(policyid, "schedule", schedule, "loglevel", loglevel, "statisticmaxnumberofdays", statisticmaxnumberofdays,
				"level_low_comparevalue1", level_low_comparevalue1, "level_low_comparevalue2", level_low_comparevalue2,
				"level_medium_comparevalue1", level_medium_comparevalue1, "level_medium_comparevalue2", level_medium_comparevalue2,
				"level_high_comparevalue1", level_high_comparevalue1, "level_high_comparevalue2", level_high_comparevalue2,
				"param1_value", param1, "param2_value", param2, "param3_value", param3);
	}

	public Boolean modifyPolicyMailconfiguration(String policyid, String mailfrom, String mailto, String mailcc, String mailbc,
			String mailsendlevel, String mailresendinterval) {
		return set(policyid, "mailfrom", mailfrom, "mailto", mailto, "mailcc", mailcc, "mailbc", mailbc, "mailsendlevel", mailsendlevel,
				"mailresendinterval", mailresendinterval);
	}

	/** the policies matching the box's criteria (labels Policy, Policypackage), one page, with <page><count> the number of all matches */
	public XML filterAllPolicies(ParameterBox box, String languagecode) {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("Policy", "p");
		aliases.put("Policypackage", "pp");
		String language = languagecode == null ? "en" : languagecode.replaceAll("[^a-z]", "");
		return new DACAction(dacsession).filter("MATCH (p:Policy)-[:BELONGS_TO]->(pp:Policypackage)", aliases, box,
				"p.policyid AS policyid, coalesce(p.name_" + language + ", p.name) AS name, coalesce(p.description_" + language
						+ ", p.description) AS description, pp.category AS category, p.result AS result, p.storedlevel AS level, "
						+ "p.state AS state, p.status AS status", "p", "policies", "policy", Map.of());
	}

	private static final String POLICIES = "MATCH (p:Policy) WHERE ($name IS NULL OR toLower(coalesce(p.name, '')) CONTAINS $name) "
			+ "AND ($description IS NULL OR toLower(coalesce(p.description, '')) CONTAINS $description) ";

	/** the number of all policies: <policiescount><count> */
	public XML filterPoliciesCount() {
		return count(null, null, "count");
	}

	/** the number of the policies whose name and description contain the (lower case) filters: <policiescount><filteredcount> */
	public XML filterPoliciesCount(String namelow, String description) {
		return count(namelow, description, "filteredcount");
	}

	private XML count(String namelow, String description, String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("name", namelow);
		p.put("description", description);
		XML xml = new XML("policiescount");
		try {
			xml.appendNode(name, db().getString(POLICIES + "RETURN count(p) AS count", "count", p));
		} catch (Exception e) {
			log.error("count()...[ERROR]: " + e.getMessage());
			return null;
		}
		return xml;
	}

	/** the policies whose name and description contain the (lower case) filters; without showall "true" at most 50 */
	public XML filterPolicies(String languagecode, String namelow, String description, String showall) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("name", namelow);
		p.put("description", description);
		p.put("language", languagecode);
		p.put("limit", "true".equalsIgnoreCase(showall) ? Long.MAX_VALUE : 50L);
		try {
			return db().getXML(POLICIES + "RETURN p.policyid AS policyid, coalesce(CASE WHEN $language = 'de' THEN p.name_de END, p.name) AS name, "
					+ "p.description AS description, p.result AS result, p.storedlevel AS level, p.state AS state ORDER BY name LIMIT $limit",
					"policies", "policy", p);
		} catch (Exception e) {
			log.error("filterPolicies()...[ERROR]: " + e.getMessage());
			return new XML("policies");
		}
	}

	/** the policies listed (<policy><policyid>) get the status scheduled, so the policy engine runs them */
	public Boolean runPolicies(DACSession dacsession, XML xmlPolicies) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		xmlPolicies.findNodesByXPath("//policyid").forEach(x -> ids.add(x.getText()));
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("ids", ids);
		try {
			dacsession.dacconnection().dacsystemdb().db().execute("MATCH (p:Policy) WHERE p.policyid IN $ids SET p.status = 'scheduled'", p);
			return true;
		} catch (Exception e) {
			log.error("runPolicies()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** the mail settings of the policy: policyMailSettings/policies/policy with mail*, mailsubjectstyle, mailbodystyle and its name (translation) */
	public XML getPolicyMailSettings(String policyid, String language) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("policyid", policyid);
		p.put("language", language);
		XML xml = new XML("policyMailSettings");
		try {
			xml.appendXML(db().getXML("MATCH (p:Policy {policyid:$policyid}) RETURN p.policyid AS policyid, coalesce(p.mailfrom, '') AS mailfrom, "
					+ "p.mailto AS mailto, p.mailcc AS mailcc, p.mailbc AS mailbc, p.mailsendlevel AS mailsendlevel, "
					+ "p.mailresendinterval AS mailresendinterval, p.mailenabled AS mailenabled, "
					+ "coalesce(CASE WHEN $language = 'de' THEN p.name_de END, p.name, '') AS translation, "
					+ "coalesce(p.mailsubjectstyle, '') AS mailsubjectstyle, coalesce(p.mailbodystyle, '') AS mailbodystyle",
					"policies", "policy", p));
		} catch (Exception e) {
			log.error("getPolicyMailSettings()...[ERROR]: " + e.getMessage());
		}
		return xml;
	}

	/** the data of the policy's mail: its result and the rows of its export query (run as stored on the policy) */
	public XML getPolicyMailExportDetails(String policyid, XML mailDetails, String language) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("policyid", policyid);
		XML xml = new XML("data");
		try {
			XML policy = db().getXML("MATCH (p:Policy {policyid:$policyid}) RETURN p.policyid AS policyid, p.name AS name, p.result AS result, "
					+ "p.storedlevel AS level, p.exportpdfdataquery AS exportpdfdataquery", "policies", "policy", p);
			if (policy.hasNodes()) {
				String query = policy.getFirstChild().getValue("exportpdfdataquery");
				policy.getFirstChild().removeNode("exportpdfdataquery");
				xml.appendXML(policy);
				if (query != null && !query.isBlank()) xml.appendXML(db().getXML(query, "rows", "row", p));
			}
		} catch (Exception e) {
			log.error("getPolicyMailExportDetails()...[ERROR]: " + e.getMessage());
		}
		return xml;
	}
}
