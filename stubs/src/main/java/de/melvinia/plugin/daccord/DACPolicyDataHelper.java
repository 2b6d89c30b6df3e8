// Stands in for the daccord plugin's DACPolicyDataHelper: the settings of the policies
// (:Policy {policyid})-[:BELONGS_TO]->(:Policypackage) of the system database -- state, schedule,
// levels, parameters, mail -- and the filtered list of all policies.
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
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
			return db().getCount("MATCH (p:Policy {policyid:$policyid}) SET p += $values RETURN count(p)", p) > 0;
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
	/** number of all policies: policies/policycount (null when the query fails) */
	public XML filterPoliciesCount() {
		return filterPolicies(null, "", "", "RETURN count(p) AS policycount", "policycount");
	}

	/** number of policies whose name and description contain the lower-case texts: policies/policycountfilter */
	public XML filterPoliciesCount(String namelow, String description) {
		return filterPolicies(null, namelow, description, "RETURN count(p) AS policycountfilter", "policycountfilter");
	}

	/** the policies whose name and description (in the language) contain the texts, the first 10 unless showall is "true" */
	public XML filterPolicies(String languagecode, String namelow, String description, String showall) {
		return filterPolicies(languagecode, namelow, description, "RETURN p.policyid AS policyid, name, description ORDER BY name"
				+ ("true".equalsIgnoreCase(showall) ? "" : " LIMIT 10"), "policy");
	}

	private XML filterPolicies(String languagecode, String namelow, String description, String returnclause, String node) {
		String language = languagecode == null ? "en" : languagecode.replaceAll("[^a-z]", "");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("name", namelow == null ? "" : namelow.toLowerCase());
		p.put("description", description == null ? "" : description.toLowerCase());
		try {
			return db().getXML("MATCH (p:Policy) WITH p, coalesce(p.name_" + language + ", p.name, '') AS name, coalesce(p.description_" + language
					+ ", p.description, '') AS description WHERE toLower(name) CONTAINS $name AND toLower(description) CONTAINS $description "
					+ returnclause, "policies", node, p);
		} catch (Exception e) {
			log.error("filterPolicies()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	public XML filterAllPolicies(ParameterBox box, String languagecode) {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("Policy", "p");
		aliases.put("Policypackage", "pp");
		QueryParameters qp = new QueryParameters();
		String match = "MATCH (p:Policy)-[:BELONGS_TO]->(pp:Policypackage)" + box.where(aliases, qp);
		Map<String, Object> params = qp.getQueryParameters();
		String language = languagecode == null ? "en" : languagecode.replaceAll("[^a-z]", "");
		XML xml = new XML("policies");
		XML page = new XML("page");
		try {
			String count = box.getNodecount() != null && !box.getNodecount().isEmpty() ? box.getNodecount()
					: String.valueOf(db().getCount(match + " RETURN count(p)", params));
			page.appendNode("count", count);
			page.appendNode("page", String.valueOf(box.getPage()));
			page.appendNode("pagesize", String.valueOf(box.getPagesize()));
			xml.appendXML(page);
			params.put("skip", (long) Math.max(box.getPage() - 1, 0) * box.getPagesize());
			params.put("limit", (long) box.getPagesize());
			xml.appendXML(db().getXML(match + " RETURN p.policyid AS policyid, coalesce(p.name_" + language + ", p.name) AS name, "
					+ "coalesce(p.description_" + language + ", p.description) AS description, pp.category AS category, p.result AS result, "
					+ "p.storedlevel AS level, p.state AS state, p.status AS status" + box.orderBy("p") + " SKIP $skip LIMIT $limit",
					"policylist", "policy", params));
		} catch (Exception e) {
			log.error("filterAllPolicies()...[ERROR]: " + e.getMessage());
			if (!page.hasNodes()) {
				page.appendNode("count", "0");
				xml.appendXML(page);
			}
		}
		return xml;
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
