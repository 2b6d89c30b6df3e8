// Stands in for the system plugin's DACReport: one report (:Report {reportid}) of the system database --
// its name, the data of its stored query (Cypher, run as stored with the caller's parameters) and its XSL texts.
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

public class DACReport {

	private static final Logger log = LogManager.getLogger(DACReport.class);

	private final DACSession dacsession;
	private final String reportid;
	private final String language;
	private Map<String, String> values = new HashMap<String, String>();

	public DACReport(DACSession dacsession, String reportid, String language) {
		this.dacsession = dacsession;
		this.reportid = reportid;
		this.language = language;
		run();
	}

	/** reads the report from the system database */
	public void run() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("reportid", reportid);
		try {
			values = dacsession.dacconnection().dacsystemdb().db().getHashMap(
					"MATCH (r:Report {reportid:$reportid}) UNWIND keys(r) AS k RETURN k AS name, toString(r[k]) AS value", "name", "value", p);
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

	/** the rows of the report's export query (else its data query), the query parameters bound */
	public XML getExportpdfDataXML(QueryParameters queryParameters) {
		String statement = values.get("exportpdfdataquery") != null ? values.get("exportpdfdataquery") : values.get("dataquery");
		if (statement == null || statement.isBlank()) return new XML("data");
		Map<String, Object> p = new HashMap<String, Object>(queryParameters == null ? Map.of() : queryParameters.getQueryParameters());
		p.put("reportid", reportid);
		try {
			return dacsession.dacconnection().dacsystemdb().db().getXML(statement, "data", "row", p);
		} catch (Exception e) {
			log.error("getExportpdfDataXML()...[ERROR]: " + e.getMessage());
			return new XML("data");
		}
	}

	public String getPrintXSL() { return value("printxsl"); }
	public String getExportcsvXSL() { return value("exportcsvxsl"); }
	public String getExportpdfXSL() { return value("exportpdfxsl"); }
}
