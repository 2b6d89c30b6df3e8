// Stands in for the system plugin's DACReportEngine: the report engine's node (:ReportEngine {engineid})
// and the report packages it runs: (:Reportpackage)<-[:BELONGS_TO]-(:Report)-[:BELONGS_TO]->(:ReportEngine).
package de.melvinia.plugin.daccord;

import java.util.Map;

import de.melvinia.plugin.xml.XML;

public class DACReportEngine extends DACComponent {

	/** engineid: the engine's id or its url */
	public DACReportEngine(DACSession dacsession, String engineid) {
		this(dacsession, engineid, null);
	}

	public DACReportEngine(DACSession dacsession, String engineid, String version) {
		super(dacsession, "ReportEngine", "engineid", engineid, version);
	}

	private DACPackages packages() {
		return new DACPackages(dacsession, "Reportpackage", "reportpackage", "Report", "report", id);
	}

	public XML importReportsFromDirectory(String importdirectory, String category, String name, Map<String, Object> parameters) {
		return packages().importItems(importdirectory, category, name, null, parameters);
	}

	public XML importNewReportFromDirectory(String importdirectory, String category, String name, String reportid, Map<String, Object> parameters) {
		return packages().importItems(importdirectory, category, name, reportid, parameters);
	}

	public Boolean updateReportsFromDirectory(String importdirectory, String category, String name, Map<String, Object> parameters) {
		return packages().updateItems(importdirectory, category, name, parameters);
	}

	public Boolean scheduleReportpackage(String reportpackageid) {
		return packages().schedule(reportpackageid);
	}
}
