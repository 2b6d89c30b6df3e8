// Stands in for the system plugin's DACSystemDataHelper: the connected systems (:System {systemid})
// of the system database, their parameters, their collectors ((:System)-[:HAS_COLLECTOR]->(:Collector))
// and the import of an exported system.
package de.melvinia.plugin.daccord;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

public class DACSystemDataHelper {

	private static final Logger log = LogManager.getLogger(DACSystemDataHelper.class);

	private final DACSession dacsession;

	public DACSystemDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	private Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** labels such as "System:Application" as a Cypher label expression */
	static String labels(String labels) {
		return ":" + labels.replaceAll("[^A-Za-z0-9_:]", "").replaceAll("^:+", "");
	}

	/** the systems with this label whose name contains the filter */
	public XML search(String label, String filter) {
		try {
			return db().getXML("MATCH (s" + labels(label) + ") WHERE $filter = '' OR toLower(s.name) CONTAINS toLower($filter) "
					+ "RETURN s.systemid AS systemid, s.name AS name, s.description AS description, s.systemtypeid AS systemtypeid ORDER BY name",
					"systems", "system", params("filter", filter == null ? "" : filter));
		} catch (Exception e) {
			log.error("search()...[ERROR]: " + e.getMessage());
			return new XML("systems");
		}
	}

	/** stores the parameters as properties of the system */
	public Boolean modify(String systemid, DACParameters dacparameters) throws DACException {
		try {
			if (db().getCount("MATCH (s:System {systemid:$systemid}) RETURN s", params("systemid", systemid)) == 0) {
				throw new DACException("ERROR_SYSTEM_NOTFOUND");
			}
			db().execute("MATCH (s:System {systemid:$systemid}) SET s += $values", params("systemid", systemid, "values", dacparameters.map()));
			return true;
		} catch (DACException e) {
			throw e;
		} catch (Exception e) {
			throw new DACException("ERROR_SYSTEM_MODIFY");
		}
	}

	/** sets schedule, log level, days to keep and the connection parameters (children of xmlParameters) on every collector of the system; null leaves a value as it is */
	public Boolean modifyCollectors(String systemid, String schedule, String loglevel, String historymaxnumberofdays,
			String statisticmaxnumberofdays, XML xmlParameters) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (schedule != null) values.put("schedule", schedule);
		if (loglevel != null) values.put("loglevel", loglevel);
		if (historymaxnumberofdays != null) values.put("historymaxnumberofdays", historymaxnumberofdays);
		if (statisticmaxnumberofdays != null) values.put("statisticmaxnumberofdays", statisticmaxnumberofdays);
		if (xmlParameters != null) xmlParameters.getElementStream().forEach(e -> values.put(e.getName(), e.getText()));
		try {
			db().execute("MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(c:Collector) SET c += $values",
					params("systemid", systemid, "values", values));
			return true;
		} catch (Exception e) {
			log.error("modifyCollectors()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** the lowest collector id of the system, null when it has none */
	public Long getFirstCollectorIdForSystem(String systemid) {
		try {
			String id = db().getString("MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(c:Collector) "
					+ "RETURN toString(min(toInteger(c.collectorid))) AS id", "id", params("systemid", systemid));
			return id == null ? null : Long.valueOf(id);
		} catch (Exception e) {
			log.error("getFirstCollectorIdForSystem()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	public String getPreviousCollectorid(String collectorid) {
		try {
			return db().getString("MATCH (c:Collector {collectorid:$collectorid}) RETURN c.previouscollectorid AS id", "id",
					params("collectorid", collectorid));
		} catch (Exception e) {
			log.error("getPreviousCollectorid()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	/** the collectors of the system, as candidates for the previous collector of a collector */
	public XML getCollectorsForPreviousCollectorAssignment(String systemid, String collectorid) {
		try {
			return db().getXML("MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(c:Collector) "
					+ "RETURN c.collectorid AS collectorid, c.name AS name, c.previouscollectorid AS previouscollectorid ORDER BY collectorid",
					"collectors", "collector", params("systemid", systemid));
		} catch (Exception e) {
			log.error("getCollectorsForPreviousCollectorAssignment()...[ERROR]: " + e.getMessage());
			return new XML("collectors");
		}
	}

	/** creates a new system named systemname from a system exported as XML (root system, one child per property, labels in "labels") */
	public Boolean importFromExport(String systemname, byte[] data, String actioninitiatoruniqueid, String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) throws DACException {
		XML xml = new XML(new String(data, StandardCharsets.UTF_8));
		if (!"system".equals(xml.getElement().getName())) throw new DACException("ERROR_SYSTEM_IMPORT");
		Map<String, Object> values = new HashMap<String, Object>();
		xml.getElementStream().forEach(e -> values.put(e.getName(), e.getText()));
		String labels = String.valueOf(values.getOrDefault("labels", "System"));
		if (!labels.matches("(.*:)?System(:.*)?")) labels = "System:" + labels;
		values.remove("labels");
		values.remove("systemid");
		values.put("name", systemname);
		values.put("createdby", actioninitiatorname);
		values.put("createdbyuniqueid", actioninitiatoruniqueid);
		values.put("createdbyuniqueidpropertyname", actioninitiatoruniqueidpropertyname);
		values.put("createdbyobjecttype", actioninitiatorobjecttype);
		try {
			if (db().getCount("MATCH (s:System {name:$name}) RETURN s", params("name", systemname)) > 0) throw new DACException("ERROR_SYSTEM_EXISTS");
			db().execute("OPTIONAL MATCH (o:System) WITH toString(coalesce(max(toInteger(o.systemid)), 0) + 1) AS systemid "
					+ "CREATE (s" + labels(labels) + ") SET s += $values, s.systemid = systemid", params("values", values));
			return true;
		} catch (DACException e) {
			throw e;
		} catch (Exception e) {
			log.error("importFromExport()...[ERROR]: " + e.getMessage());
			throw new DACException("ERROR_SYSTEM_IMPORT");
		}
	}
}
