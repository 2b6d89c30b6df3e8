// Stands in for the system plugin's DACPolicy: one policy (:Policy {policyid}) of the system database
// as the policy engine keeps it -- its settings, result and level, the data of its stored queries
// (Cypher, run as stored, with the policy's parameters), its XSL texts and its statistic (history database).
package de.melvinia.plugin.daccord;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.xml.XML;

public class DACPolicy {

	private static final Logger log = LogManager.getLogger(DACPolicy.class);

	private final DACSession dacsession;
	private final String policyid;
	private final String language;
	private final String targetobjectid;
	private Map<String, String> values = new HashMap<String, String>();

	public DACPolicy(DACSession dacsession, String policyid, String language) {
		this(null, dacsession, policyid, language);
	}

	/** targetobjectid: the object the policy's data is about */
	public DACPolicy(String targetobjectid, DACSession dacsession, String policyid, String language) {
		this.dacsession = dacsession;
		this.policyid = policyid;
		this.language = language;
		this.targetobjectid = targetobjectid;
		run();
	}

	/** reads the policy from the system database */
	public void run() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("policyid", policyid);
		try {
			values = dacsession.dacconnection().dacsystemdb().db().getHashMap(
					"MATCH (p:Policy {policyid:$policyid}) UNWIND keys(p) AS k RETURN k AS name, toString(p[k]) AS value", "name", "value", p);
		} catch (Exception e) {
			log.error("run()...[ERROR]: " + e.getMessage());
		}
	}

	private String value(String name) {
		String v = values.get(name + "_" + language);
		return v != null ? v : values.get(name);
	}

	public String getName() {
		return value("name");
	}

	/** all properties of the policy */
	public XML xml() {
		XML xml = new XML("policy");
		values.forEach(xml::appendNode);
		return xml;
	}

	public XML getSummaryXML() {
		XML xml = new XML("summary");
		xml.appendNode("policyid", policyid);
		xml.appendNode("name", getName());
		xml.appendNode("description", value("description"));
		for (String n : new String[] { "type", "result", "resultcode", "storedlevel", "storedleveltimestamp", "message", "state", "status",
				"laststarttime", "lastendtime", "schedule" }) {
			xml.appendNode(n, values.get(n));
		}
		return xml;
	}

	/** the mail settings of the policy */
	public XML mailxml() {
		XML xml = new XML("mail");
		values.forEach((k, v) -> { if (k.startsWith("mail")) xml.appendNode(k, v); });
		return xml;
	}

	/** the rows of the policy's stored query (null: none) with its parameters, the target object and objectid */
	private XML data(String query, String root, String objectid) {
		String statement = values.get(query);
		if (statement == null || statement.isBlank()) return new XML(root);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("policyid", policyid);
		p.put("param1", values.get("param1_value"));
		p.put("param2", values.get("param2_value"));
		p.put("param3", values.get("param3_value"));
		p.put("targetobjectid", targetobjectid);
		p.put("objectid", objectid);
		try {
			return dacsession.dacconnection().dacsystemdb().db().getXML(statement, root, "row", p);
		} catch (Exception e) {
			log.error("data()...[ERROR] in " + query + ": " + e.getMessage());
			return new XML(root);
		}
	}

	public XML getFirstDataXML() { return data("firstdataquery", "firstdata", null); }
	public XML getSecondDataXML(String objectid) { return data("seconddataquery", "seconddata", objectid); }
	public XML getThirdDataXML(String objectid) { return data("thirddataquery", "thirddata", objectid); }
	public XML getPrintDataXML() { return data("dataquery", "printdata", null); }

	public XML getExportpdfDataXML() {
		XML xml = new XML("exportdata");
		xml.appendXML(getSummaryXML());
		xml.appendXML(data("exportpdffirstdataquery", "firstdata", null));
		xml.appendXML(data("exportpdfdataquery", "data", null));
		xml.appendXML(data("exportpdfseconddataquery", "seconddata", null));
		return xml;
	}

	/** the policy's results of the last duration days (table policy_statistic of the history database) */
	public XML getHistoryDataXML(String duration) {
		return getHistoryDataXML(duration, null);
	}

	public XML getHistoryDataXML(String duration, String targetobjectid) {
		String from = LocalDateTime.now().minusDays(duration == null || duration.isBlank() ? 30 : Long.parseLong(duration.trim()))
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String target = targetobjectid != null ? targetobjectid : this.targetobjectid;
		if (target == null || target.isEmpty()) {
			return DACHistoryDataHelper.sql(dacsession, "select datetime, result, resultcode, returnvalue, targetobject, level from policy_statistic "
					+ "where policyid = ? and datetime >= ? order by datetime", "history", "entry", policyid, from);
		}
		return DACHistoryDataHelper.sql(dacsession, "select datetime, result, resultcode, returnvalue, targetobject, level from policy_statistic "
				+ "where policyid = ? and datetime >= ? and targetobject = ? order by datetime", "history", "entry", policyid, from, target);
	}

	/* the XSL texts of the policy (properties of its node) */
	public String getFirstDataXSL() { return value("firstdataxsl"); }
	public String getSecondDataXSL() { return value("seconddataxsl"); }
	public String getThirdDataXSL() { return value("thirddataxsl"); }
	public String getHistoryXSL() { return value("historyxsl"); }
	public String getNoteXSL() { return value("notexsl"); }
	public String getPrintXSL() { return value("printxsl"); }
	public String getExportcsvXSL() { return value("exportcsvxsl"); }
	public String getExportpdfXSL() { return value("exportpdfxsl"); }
}
