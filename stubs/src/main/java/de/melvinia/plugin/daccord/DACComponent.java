// Part of the replacement of the system plugin: what its components (gadget, integration package,
// engines, portal, connector) share -- their node in the system database, linked to the system by
// (:Daccord {daccordid})-[:HAS_COMPONENT]->, with version and configuration status.
package de.melvinia.plugin.daccord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

abstract class DACComponent {

	private static final Logger log = LogManager.getLogger(DACComponent.class);

	protected final DACSession dacsession;
	protected final String label;
	protected final String idproperty;
	protected final String id;
	protected String version;
	/** the properties of the component's node, null when it has none */
	protected HashMap<String, String> properties = null;
	protected String statusmessage;

	DACComponent(DACSession dacsession, String label, String idproperty, String id, String version) {
		this.dacsession = dacsession;
		this.label = label;
		this.idproperty = idproperty;
		this.id = id != null && id.contains("://") ? idOf(id) : id;
		this.version = version;
		load();
	}

	/** the API of the gadget at url (null: none) as the given account */
	protected static GadgetAPI api(String url, String user, String password) {
		String u = url == null ? "" : url;
		return new GadgetAPI(u + (u.endsWith("/") ? "" : "/") + "api/", user, password);
	}

	/** the id of the component of the system whose url is the given one */
	private String idOf(String url) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("systemid", dacsession.dacsystem().id());
		p.put("url", url);
		try {
			return db().getString("MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(c:`" + label + "`) WHERE c.url = $url "
					+ "RETURN c.`" + idproperty + "` AS id LIMIT 1", "id", p);
		} catch (Exception e) {
			log.error("idOf()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	protected Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	protected String node() {
		return "(:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(c:`" + label + "` {`" + idproperty + "`:$id})";
	}

	protected Map<String, Object> params() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", dacsession.dacsystem().id());
		params.put("id", id);
		params.put("version", version);
		return params;
	}

	protected void load() {
		properties = null;
		try {
			XML xml = db().getXML("MATCH " + node() + " UNWIND keys(c) AS k RETURN k AS name, toString(c[k]) AS value", "properties", "property", params());
			if (xml != null && xml.hasNodes()) {
				HashMap<String, String> p = new HashMap<String, String>();
				xml.getElementStream().forEach(e -> p.put(new XML(e).getValue("name"), new XML(e).getValue("value")));
				properties = p;
			} else {
				// a node without properties other than its id still counts
				if (db().getCount("MATCH " + node() + " RETURN c", params()) > 0) properties = new HashMap<String, String>();
			}
			statusmessage = properties == null ? "ERROR_" + label.toUpperCase() + "_NOTFOUND" : "SUCCESS_" + label.toUpperCase() + "_FOUND";
		} catch (Exception e) {
			log.error("load()...[ERROR]: " + e.getMessage());
			statusmessage = "ERROR_" + label.toUpperCase() + "_NODB";
		}
	}

	protected String get(String property) {
		return properties == null ? null : properties.get(property);
	}

	/** sets properties of the component's node, creating the node (linked to the system) when missing */
	protected Boolean set(Map<String, Object> values) {
		Map<String, Object> params = params();
		params.put("values", values);
		try {
			db().execute("MATCH (d:Daccord {daccordid:$systemid}) MERGE (d)-[:HAS_COMPONENT]->(c:`" + label + "` {`" + idproperty + "`:$id}) "
					+ "SET c += $values, c.version = coalesce(c.version, $version)", params);
			load();
			return true;
		} catch (Exception e) {
			log.error("set()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	protected Boolean set(String property, Object value) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(property, value);
		return set(values);
	}

	public String statusmessage() { return statusmessage; }
	public Boolean hasStatusError() { return statusmessage.startsWith("ERROR"); }
	public Boolean hasStatusWarning() { return statusmessage.startsWith("WARNING"); }
	public Boolean hasDBObject() { return properties != null; }

	public Boolean isConfigurationRequired() {
		return !hasDBObject() || !"ready".equals(get("configurationstatus"));
	}

	public Boolean isUpdateRequired() {
		return hasDBObject() && version != null && get("version") != null && !version.equals(get("version"));
	}

	public Boolean isReady() {
		return hasDBObject() && "ready".equals(get("configurationstatus")) && !isUpdateRequired();
	}

	public Boolean setConfigurationstatus(String configurationstatus) {
		return set("configurationstatus", configurationstatus);
	}

	public Boolean setVersion(String version) {
		return set("version", version);
	}

	/** runs the Cypher statements of a file (';' at line end) with the parameters */
	public Boolean configure(Map<String, Object> parameters, String filepath) {
		File file = new File(filepath);
		if (!file.isFile()) {
			log.error("configure()...no file: " + filepath);
			return false;
		}
		try {
			return db().execute(file, parameters);
		} catch (Exception e) {
			log.error("configure()...[ERROR] in " + filepath + ": " + e.getMessage());
			return false;
		}
	}

	/** the event topics the component consumes: (c)-[:CONSUMES]->(:Topic {topic, groupid, class, engineid}) */
	public XML getTopicsToConsume() {
		try {
			return db().getXML("MATCH " + node() + "-[:CONSUMES]->(t:Topic) RETURN t.topic AS topic, t.groupid AS groupid, "
					+ "t.class AS class, t.engineid AS engineid ORDER BY topic", "topics", "topic", params());
		} catch (Exception e) {
			log.error("getTopicsToConsume()...[ERROR]: " + e.getMessage());
			return new XML("topics");
		}
	}

	public void destroy() {
		properties = null;
	}

	/** the folders (and with showfiles the files) of a folder of this machine; attribute "this" holds the path as given when the folder exists */
	static XML folderInformation(String path, Boolean showfiles) {
		XML xml = new XML("folder");
		File[] entries = path == null ? null : new File(path).listFiles();
		if (entries == null) return xml;
		xml.appendAttribute("this", path);
		java.util.Arrays.sort(entries);
		for (File f : entries) {
			if (f.isDirectory()) xml.appendNode("folder", f.getName());
			else if (Boolean.TRUE.equals(showfiles)) xml.appendNode("file", f.getName());
		}
		return xml;
	}
}
