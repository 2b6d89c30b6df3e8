// Stands in for the system plugin's DACCollectorEngine: a collector engine of the system
// ((:CollectorEngine {engineid, url}) linked to the system) and its collectors
// (:CollectorEngine)-[:BELONGS_TO]-(:Collector)<-[:BELONGS_TO]-(:NodeCollection|RelationCollection) in the
// system database; runs and changes go to the engine's API (resources collector, nodecollection,
// relationcollection), the configuration is read and written as Cypher.
package de.melvinia.plugin.daccord;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.xml.XML;

public class DACCollectorEngine extends DACComponent {

	private static final Logger log = LogManager.getLogger(DACCollectorEngine.class);

	/** engineid: the engine's id or its url */
	public DACCollectorEngine(DACSession dacsession, String engineid) {
		this(dacsession, engineid, null);
	}

	public DACCollectorEngine(DACSession dacsession, String engineid, String version) {
		super(dacsession, "CollectorEngine", "engineid", engineid, version);
	}

	public static XML getCollectorEngines(DACSession dacsession) {
		return dacsession.getDACCollectorEnginesXML();
	}

	/* ---------------------------------------------------------------- the engine's API */

	/** the API account the collector engine's home accepts (its apiuser/apipassword) */
	private static final String APIUSER = "daccord", APIPASSWORD = "daccord";

	private GadgetAPI api() {
		return api(get("url"), APIUSER, APIPASSWORD);
	}

	/** method UPDATE/GET/DELETE on resource/view/id; parameters name, value, ...; an XML value is sent as its text */
	private GadgetAPIResponse call(String method, String resource, String view, String id, Object... parameters) {
		GadgetAPIRequest request = new GadgetAPIRequest(method, resource, id, view);
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			if (parameters[i + 1] == null) continue;
			String value = parameters[i + 1] instanceof XML ? parameters[i + 1].toString() : String.valueOf(parameters[i + 1]);
			if ("GET".equals(method) || "DELETE".equals(method)) request.addParameter((String) parameters[i], value);
			else request.addVariable(new GadgetAPIVariable((String) parameters[i], value, "string"));
		}
		GadgetAPIResponse response = api().sendRequest(request);
		if (!response.wasSuccess()) log.error("call()..." + method + " " + resource + "/" + view + "/" + id + " failed");
		return response;
	}

	private Boolean collector(String view, String collectorid, Object... parameters) {
		return call("UPDATE", "collector", view, collectorid, parameters).wasSuccess();
	}

	public Boolean startCollector(String collectorid) { return collector("run", collectorid); }
	public Boolean startCollectorSingle(String collectorid) { return collector("runsingle", collectorid); }
	public Boolean deleteCollector(String collectorid) { return collector("delete", collectorid); }
	public Boolean activateCollector(String collectorid) { return collector("activate", collectorid); }
	public Boolean deactivateCollector(String collectorid) { return collector("deactivate", collectorid); }
	public Boolean executeScriptfile(String collectorid, String scriptfile) { return collector("executescript", collectorid, "scriptfile", scriptfile); }

	public Boolean modifyCollector(String collectorid, String name, String description, String schedule, String loglevel,
			String historymaxnumberofdays, String statisticmaxnumberofdays, XML parameters) {
		return collector("modify", collectorid, "name", name, "description", description, "schedule", schedule, "loglevel", loglevel,
				"historymaxnumberofdays", historymaxnumberofdays, "statisticmaxnumberofdays", statisticmaxnumberofdays, "parameters", parameters);
	}

	public Boolean modifyCollectorSeries(String collectorid, String previouscollectorid) {
		return collector("modifyseries", collectorid, "previouscollectorid", previouscollectorid);
	}

	public Boolean deleteLogs(String collectorid) {
		return call("DELETE", "collector", "deleteLogs", collectorid).wasSuccess();
	}

	public Boolean uploadCollectorFile(String collectorid, String filename, byte[] data, String filetype) {
		GadgetAPIRequest request = new GadgetAPIRequest("UPDATE", "collector", collectorid, "upload");
		request.addParameter("filename", filename);
		request.addParameter("filetype", filetype);
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put(filename, data);
		return api().sendByteArrays(request, files).wasSuccess();
	}

	private XML collectorXML(String view, String collectorid, Object... parameters) {
		return call("GET", "collector", view, collectorid, parameters).getDataAsXML();
	}

	public XML getCollectorLogFileListEngine(String collectorid) { return collectorXML("enginelogfilelist", collectorid); }
	public XML getCollectorLogFileListConnector(String collectorid) { return collectorXML("connectorlogfilelist", collectorid); }
	public XML getCollectorLogFilePartEngine(String collectorid, String size) { return collectorXML("enginelogfilepart", collectorid, "size", size); }
	public XML getCollectorLogFilePartConnector(String collectorid, String size) { return collectorXML("connectorlogfilepart", collectorid, "size", size); }
	public XML getCollectorResourcepath(String collectorid) { return collectorXML("resourcepath", collectorid); }

	public XML getCollectorResourceFileList(String collectorid, String blacklist, String whitelist) {
		return collectorXML("resourcefilelist", collectorid, "blacklist", blacklist, "whitelist", whitelist);
	}

	public Datafile getCollectorLogFileEngine(String collectorid, String logfilename, String logpath) {
		return download("enginelogfile", collectorid, logfilename);
	}

	public Datafile getCollectorLogFileConnector(String collectorid, String logfilename, String logpath) {
		return download("connectorlogfile", collectorid, logfilename);
	}

	private Datafile download(String view, String collectorid, String logfilename) {
		File dir = null;
		try {
			dir = Files.createTempDirectory("collectorlog").toFile();
			GadgetAPIRequest request = new GadgetAPIRequest("DOWNLOAD", "collector", collectorid, view);
			request.addParameter("logfilename", logfilename);
			request.setFilepath(dir.getAbsolutePath());
			if (!api().sendRequest(request).wasSuccess()) throw new DACException("ERROR_FILE_NOTEXISTS");
			File file = dir.listFiles()[0];
			return new Datafile(Files.readAllBytes(file.toPath()), file.getName());
		} catch (DACException e) {
			throw e;
		} catch (Exception e) {
			throw new DACException("ERROR_FILE_NOTEXISTS");
		} finally {
			if (dir != null) {
				for (File f : dir.listFiles()) f.delete();
				dir.delete();
			}
		}
	}

	public Boolean modifyNodeCollection(String nodecollectionid, String name, String description, String status, String processingmode,
			String threshold, XML parameters) {
		return call("UPDATE", "nodecollection", "modify", nodecollectionid, "name", name, "description", description, "status", status,
				"processingmode", processingmode, "threshold", threshold, "parameters", parameters).wasSuccess();
	}

	public Boolean modifyRelationCollection(String relationcollectionid, String name, String description, String status, String processingmode,
			String threshold, XML parameters) {
		return call("UPDATE", "relationcollection", "modify", relationcollectionid, "name", name, "description", description, "status", status,
				"processingmode", processingmode, "threshold", threshold, "parameters", parameters).wasSuccess();
	}

	/* ---------------------------------------------------------------- configuration in the system database */

	private XML xml(String statement, String root, String node, Object... kv) {
		Map<String, Object> p = params();
		for (int i = 0; i + 1 < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
		try {
			return db().getXML(statement, root, node, p);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			return new XML(root);
		}
	}

	private Boolean run(String statement, Object... kv) {
		Map<String, Object> p = params();
		for (int i = 0; i + 1 < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
		try {
			db().execute(statement, p);
			return true;
		} catch (Exception e) {
			log.error("run()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** all properties of the nodes n as <root><node><property>value</property>...</node></root> */
	private XML nodes(String match, String root, String node, Object... kv) {
		XML rows = xml(match + " WITH DISTINCT n UNWIND keys(n) AS k RETURN elementId(n) AS id, k AS name, toString(n[k]) AS value ORDER BY id, name",
				"rows", "row", kv);
		XML result = new XML(root);
		Map<String, XML> byid = new java.util.LinkedHashMap<String, XML>();
		rows.getElementStream().forEach(e -> {
			XML row = new XML(e);
			byid.computeIfAbsent(row.getValue("id"), k -> new XML(node)).appendNode(row.getValue("name"), row.getValue("value"));
		});
		byid.values().forEach(result::appendXML);
		return result;
	}

	private static final String COLLECTORS = "MATCH (:CollectorEngine {engineid:$id})-[:BELONGS_TO]-(n:Collector) ";

	/** the engine's collectors (null filters are left out) */
	public XML getCollector(String collectorid, String name, String connectorid, String systemid) {
		return nodes(COLLECTORS + "WHERE ($collectorid IS NULL OR n.collectorid = $collectorid) AND ($name IS NULL OR n.name = $name) "
				+ "AND ($connectorid IS NULL OR n.connectorid = $connectorid) "
				+ "AND ($systemid IS NULL OR exists { MATCH (:System {systemid:$systemid})-[:HAS_COLLECTOR]->(n) })", "collectors", "collector",
				"collectorid", collectorid, "name", name, "connectorid", connectorid, "systemid", systemid);
	}

	public XML getConnectoridFromCollector(String collectorid) {
		return xml(COLLECTORS + "WHERE n.collectorid = $collectorid RETURN n.connectorid AS connectorid", "collectors", "collector", "collectorid", collectorid);
	}

	/** the collector with its stored parameters as XML elements, as the pages read them */
	public XML getGeneralParametersFromCollector(String collectorid) {
		XML collectors = getCollector(collectorid, null, null, null);
		XML collector = collectors.getFirstChild();
		String parameters = collector.getValue("parameters");
		if (parameters != null && !parameters.isEmpty()) {
			collector.removeElement("parameters");
			collector.appendXML(new XML(parameters));
		}
		return collectors;
	}

	public XML findConnectorByName(String name) {
		return xml("MATCH (c:Connector {name:$name}) RETURN c.connectorid AS connectorid, c.name AS name, c.url AS url, c.type AS type "
				+ "ORDER BY connectorid", "connectors", "connector", "name", name);
	}

	/** runs a Cypher file creating a collector (parameter collectorid: the given id or the next free one) and links it to the engine and the system */
	public XML importCollectorFromFile(String collectorid, String filepath, Map<String, Object> parameters) {
		Map<String, Object> p = new HashMap<String, Object>(parameters == null ? Map.of() : parameters);
		try {
			if (collectorid == null) collectorid = db().getString("OPTIONAL MATCH (c:Collector) RETURN toString(coalesce(max(toInteger(c.collectorid)), 0) + 1) AS id", "id");
			p.put("collectorid", collectorid);
			p.putIfAbsent("collectorengineid", id);
			if (!configure(p, filepath)) return new XML("collectors");
			run("MATCH (ce:CollectorEngine {engineid:$id}), (c:Collector {collectorid:$collectorid}) MERGE (c)-[:BELONGS_TO]->(ce) "
					+ "WITH c OPTIONAL MATCH (s:System {systemid:$systemid}) FOREACH (x IN CASE WHEN s IS NULL THEN [] ELSE [s] END | MERGE (x)-[:HAS_COLLECTOR]->(c))",
					"collectorid", collectorid, "systemid", p.get("systemid"));
			return getCollector(collectorid, null, null, null);
		} catch (Exception e) {
			log.error("importCollectorFromFile()...[ERROR]: " + e.getMessage());
			return new XML("collectors");
		}
	}

	/** runs a Cypher file creating a node collection of the collector (parameters collectorid and nodecollectionid) */
	public XML importNodecollectionFromFile(String collectorid, String nodecollectionid, String filepath, Map<String, Object> parameters) {
		return importCollection("NodeCollection", "nodecollectionid", collectorid, nodecollectionid, filepath, parameters);
	}

	public XML importRelationcollectionFromFile(String collectorid, String relationcollectionid, String filepath, Map<String, Object> parameters) {
		return importCollection("RelationCollection", "relationcollectionid", collectorid, relationcollectionid, filepath, parameters);
	}

	private XML importCollection(String label, String idproperty, String collectorid, String collectionid, String filepath, Map<String, Object> parameters) {
		Map<String, Object> p = new HashMap<String, Object>(parameters == null ? Map.of() : parameters);
		try {
			if (collectionid == null) collectionid = db().getString("OPTIONAL MATCH (c:" + label + ") RETURN toString(coalesce(max(toInteger(c."
					+ idproperty + ")), 0) + 1) AS id", "id");
			p.put("collectorid", collectorid);
			p.put(idproperty, collectionid);
			if (!configure(p, filepath)) return new XML("collections");
			return nodes("MATCH (n:" + label + " {" + idproperty + ":$cid})", "collections", label.toLowerCase(), "cid", collectionid);
		} catch (Exception e) {
			log.error("importCollection()...[ERROR]: " + e.getMessage());
			return new XML("collections");
		}
	}

	public XML getNodeCollections(String collectorid) {
		return nodes("MATCH (:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-(n:NodeCollection)", "nodecollections", "nodecollection", "collectorid", collectorid);
	}

	public XML getNodeCollection(String collectorid, String nodecollectionid) {
		return nodes("MATCH (:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-(n:NodeCollection {nodecollectionid:$cid})", "nodecollections",
				"nodecollection", "collectorid", collectorid, "cid", nodecollectionid);
	}

	public XML getNodeCollectionNode(String nodecollectionid) {
		return nodes("MATCH (:NodeCollection {nodecollectionid:$cid})-[]-(n:Node)", "nodes", "node", "cid", nodecollectionid);
	}

	public XML getNodeCollectionProperties(String collectorid, String nodecollectionid) {
		return nodes("MATCH (:NodeCollection {nodecollectionid:$cid})-[*1..2]-(n:Property)", "properties", "property", "cid", nodecollectionid);
	}

	public XML getNodeCollectionTargetMatchings(String collectorid, String nodecollectionid) {
		return nodes("MATCH (:NodeCollection {nodecollectionid:$cid})<-[:MATCHES_TARGET]-(n:Matching)", "matchings", "matching", "cid", nodecollectionid);
	}

	public XML getNodeCollectionTargetMatching(String matchingid) {
		return nodes("MATCH (n:Matching {matchingid:$mid})", "matchings", "matching", "mid", matchingid);
	}

	public XML getRelationCollections(String collectorid) {
		return nodes("MATCH (:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-(n:RelationCollection)", "relationcollections", "relationcollection",
				"collectorid", collectorid);
	}

	public XML getRelationCollection(String collectorid, String relationcollectionid) {
		return nodes("MATCH (:Collector {collectorid:$collectorid})<-[:BELONGS_TO]-(n:RelationCollection {relationcollectionid:$cid})",
				"relationcollections", "relationcollection", "collectorid", collectorid, "cid", relationcollectionid);
	}

	public XML getRelationCollectionProperties(String collectorid, String relationcollectionid) {
		return nodes("MATCH (:RelationCollection {relationcollectionid:$cid})-[*1..2]-(n:Property)", "properties", "property", "cid", relationcollectionid);
	}

	public XML getRelationCollectionSourceMatching(String collectorid, String relationcollectionid) {
		return nodes("MATCH (:RelationCollection {relationcollectionid:$cid})<-[:MATCHES_SOURCE]-(n:Matching)", "matchings", "matching", "cid", relationcollectionid);
	}

	public XML getRelationCollectionTargetMatching(String collectorid, String relationcollectionid) {
		return nodes("MATCH (:RelationCollection {relationcollectionid:$cid})<-[:MATCHES_TARGET]-(n:Matching)", "matchings", "matching", "cid", relationcollectionid);
	}

	public XML getProperty(String propertyid) {
		return nodes("MATCH (n:Property {propertyid:$pid})", "properties", "property", "pid", propertyid);
	}

	private String nextId(String label, String idproperty) {
		try {
			return db().getString("OPTIONAL MATCH (n:" + label + ") RETURN toString(coalesce(max(toInteger(n." + idproperty + ")), 0) + 1) AS id", "id");
		} catch (Exception e) {
			log.error("nextId()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	public Integer getNextPropertyid(String id, String type) {
		String next = nextId("Property", "propertyid");
		return next == null ? null : Integer.valueOf(next);
	}

	public Integer getNextNodecollectionMatchingid(String nodecollectionid) {
		String next = nextId("Matching", "matchingid");
		return next == null ? null : Integer.valueOf(next);
	}

	private static String collectionLabel(String type) {
		return type != null && type.toLowerCase().startsWith("relation") ? "RelationCollection" : "NodeCollection";
	}

	/** adds a property to the node or relation (type node|relation) of a collection (id: the collection's id) */
	public Boolean addProperty(String id, String propertyid, String name, String sourcename, String converting, String convertingcode, String type) {
		String label = collectionLabel(type);
		String idproperty = label.toLowerCase() + "id";
		return run("MATCH (:" + label + " {" + idproperty + ":$cid})-[]-(t:" + ("RelationCollection".equals(label) ? "Relation" : "Node") + ") "
				+ "CREATE (t)-[:HAS_PROPERTY]->(:Property {propertyid:$pid, name:$name, sourcename:$sourcename, converting:$converting, "
				+ "convertingcode:$convertingcode})", "cid", id, "pid", propertyid, "name", name, "sourcename", sourcename, "converting", converting,
				"convertingcode", convertingcode);
	}

	public Boolean modifyProperty(String propertyid, String name, String sourcename, String converting, String convertingcode) {
		return run("MATCH (p:Property {propertyid:$pid}) SET p.name = $name, p.sourcename = $sourcename, p.converting = $converting, "
				+ "p.convertingcode = $convertingcode", "pid", propertyid, "name", name, "sourcename", sourcename, "converting", converting,
				"convertingcode", convertingcode);
	}

	public Boolean deleteProperty(String propertyid, String collectionid, String type) {
		return run("MATCH (p:Property {propertyid:$pid}) DETACH DELETE p", "pid", propertyid);
	}

	public Boolean modifyNode(String nodeid, String name) {
		return run("MATCH (n:Node {nodeid:$nid}) SET n.name = $name", "nid", nodeid, "name", name);
	}

	public Boolean addNodeCollectionTargetMatching(String matchingid, String nodecollectionid, String ruletype, String relationlabel,
			String relationdirection, String sourcenodelabel, String sourcepropertyname, String targetnodelabel, String targetpropertyname, String rule) {
		return run("MATCH (nc:NodeCollection {nodecollectionid:$cid}) CREATE (nc)<-[:MATCHES_TARGET]-(:Matching {matchingid:$mid, ruletype:$ruletype, "
				+ "relationlabel:$relationlabel, relationdirection:$relationdirection, sourcenodelabel:$sourcenodelabel, "
				+ "sourcepropertyname:$sourcepropertyname, targetnodelabel:$targetnodelabel, targetpropertyname:$targetpropertyname, rule:$rule})",
				"cid", nodecollectionid, "mid", matchingid, "ruletype", ruletype, "relationlabel", relationlabel, "relationdirection", relationdirection,
				"sourcenodelabel", sourcenodelabel, "sourcepropertyname", sourcepropertyname, "targetnodelabel", targetnodelabel,
				"targetpropertyname", targetpropertyname, "rule", rule);
	}

	public Boolean modifyNodeCollectionTargetMatching(String matchingid, String ruletype, String relationlabel, String relationdirection,
			String sourcenodelabel, String sourcepropertyname, String targetnodelabel, String targetpropertyname, String rule) {
		return run("MATCH (m:Matching {matchingid:$mid}) SET m.ruletype = $ruletype, m.relationlabel = $relationlabel, "
				+ "m.relationdirection = $relationdirection, m.sourcenodelabel = $sourcenodelabel, m.sourcepropertyname = $sourcepropertyname, "
				+ "m.targetnodelabel = $targetnodelabel, m.targetpropertyname = $targetpropertyname, m.rule = $rule", "mid", matchingid,
				"ruletype", ruletype, "relationlabel", relationlabel, "relationdirection", relationdirection, "sourcenodelabel", sourcenodelabel,
				"sourcepropertyname", sourcepropertyname, "targetnodelabel", targetnodelabel, "targetpropertyname", targetpropertyname, "rule", rule);
	}

	public Boolean modifyRelationCollectionSourceMatching(String matchingid, String ruletype, String nodelabel, String noderelation,
			String propertyname, String rule) {
		return modifyMatching(matchingid, "source", ruletype, nodelabel, noderelation, propertyname, rule);
	}

	public Boolean modifyRelationCollectionTargetMatching(String matchingid, String ruletype, String nodelabel, String noderelation,
			String propertyname, String rule) {
		return modifyMatching(matchingid, "target", ruletype, nodelabel, noderelation, propertyname, rule);
	}

	private Boolean modifyMatching(String matchingid, String side, String ruletype, String nodelabel, String noderelation, String propertyname, String rule) {
		return run("MATCH (m:Matching {matchingid:$mid}) SET m.ruletype = $ruletype, m." + side + "nodelabel = $nodelabel, m." + side
				+ "noderelation = $noderelation, m." + side + "propertyname = $propertyname, m." + side + "rule = $rule", "mid", matchingid,
				"ruletype", ruletype, "nodelabel", nodelabel, "noderelation", noderelation, "propertyname", propertyname, "rule", rule);
	}

	public Boolean deleteMatching(String matchingid) {
		return run("MATCH (m:Matching {matchingid:$mid}) DETACH DELETE m", "mid", matchingid);
	}

	public Boolean deleteNodeCollection(String nodecollectionid) {
		return run("MATCH (c:NodeCollection {nodecollectionid:$cid}) OPTIONAL MATCH (c)-[*1..2]-(p:Property) "
				+ "OPTIONAL MATCH (c)<-[:MATCHES_TARGET]-(m:Matching) DETACH DELETE p, m, c", "cid", nodecollectionid);
	}

	public Boolean deleteRelationCollection(String relationcollectionid) {
		return run("MATCH (c:RelationCollection {relationcollectionid:$cid}) OPTIONAL MATCH (c)-[*1..2]-(p:Property) "
				+ "OPTIONAL MATCH (c)<-[:MATCHES_SOURCE|MATCHES_TARGET]-(m:Matching) DETACH DELETE p, m, c", "cid", relationcollectionid);
	}

	private Boolean setCollection(String type, String collectionid, String property, String value) {
		String label = collectionLabel(type);
		return run("MATCH (c:" + label + " {" + label.toLowerCase() + "id:$cid}) SET c." + property + " = $value", "cid", collectionid, "value", value);
	}

	public Boolean activateNodecollection(String nodecollectionid) { return setCollection("node", nodecollectionid, "status", "active"); }
	public Boolean deactivateNodecollection(String nodecollectionid) { return setCollection("node", nodecollectionid, "status", "disabled"); }
	public Boolean activateRelationcollection(String relationcollectionid) { return setCollection("relation", relationcollectionid, "status", "active"); }
	public Boolean deactivateRelationcollection(String relationcollectionid) { return setCollection("relation", relationcollectionid, "status", "disabled"); }

	private XML collectionValues(String type, String collectionid, String... properties) {
		String label = collectionLabel(type);
		StringBuilder columns = new StringBuilder();
		for (String p : properties) columns.append(columns.length() == 0 ? "" : ", ").append("c.").append(p).append(" AS ").append(p);
		return xml("MATCH (c:" + label + " {" + label.toLowerCase() + "id:$cid}) RETURN " + columns, "filters", "filter", "cid", collectionid);
	}

	public XML getBlacklist(String type, String id) { return collectionValues(type, id, "blacklistname", "blacklistrule"); }
	public XML getWhitelist(String type, String id) { return collectionValues(type, id, "whitelistname", "whitelistrule"); }
	public XML getSkipproperties(String type, String id) { return collectionValues(type, id, "skipproperties"); }

	public XML getFiltering(String type, String id) {
		return collectionValues(type, id, "blacklistname", "blacklistrule", "whitelistname", "whitelistrule", "skipproperties");
	}

	public Boolean modifyBlacklist(String type, String id, String blacklistname, String blacklistrule) {
		return setCollection(type, id, "blacklistname", blacklistname) && setCollection(type, id, "blacklistrule", blacklistrule);
	}

	public Boolean modifyWhitelist(String type, String id, String whitelistname, String whitelistrule) {
		return setCollection(type, id, "whitelistname", whitelistname) && setCollection(type, id, "whitelistrule", whitelistrule);
	}

	public Boolean modifySkipproperties(String type, String id, String skipproperties) {
		return setCollection(type, id, "skipproperties", skipproperties);
	}

	/** the engine applies the converting method to the input (engine API collectorengine/testconverting) */
	public XML testConvertingMethod(String collectorengineid, String input, String convertingmethod) {
		return call("GET", "collectorengine", "testconverting", collectorengineid, "input", input, "convertingmethod", convertingmethod).getDataAsXML();
	}

	/** the converting methods known to the engine: (:Converting) nodes */
	public XML getConvertingMethods(String collectorengineid) {
		return xml("MATCH (c:Converting) RETURN DISTINCT c.name AS name, c.description AS description ORDER BY name", "convertingmethods", "convertingmethod");
	}

	/** the folders (and with showfiles the files) in a folder of this machine */
	public XML getFolderInformation(String path, Boolean showfiles) {
		return folderInformation(path, showfiles);
	}
}
