// Stands in for the system plugin's DACConnector: a connector gadget of the system -- its node
// (:Connector {connectorid, name, url, version}) linked to the system, and its API (resource connector).
package de.melvinia.plugin.daccord;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.xml.XML;

public class DACConnector extends DACComponent {

	private static final Logger log = LogManager.getLogger(DACConnector.class);

	/** the API account the connector gadgets' homes accept, the one the gadgets' own calls to other gadgets use */
	private static final String APIUSER = "daccord", APIPASSWORD = "<API_PASSWORD>";

	private String url;

	public DACConnector(DACSession dacsession, String connectorid) {
		super(dacsession, "Connector", "connectorid", connectorid, null);
		this.url = get("url");
	}

	/** with the versions the caller works with: updateversions need an update, others than compatibleversions do not work */
	public DACConnector(DACSession dacsession, String connectorid, String version, String compatibleversions, String minimumversion,
			String updateversions) {
		this(dacsession, connectorid, null, version, compatibleversions, minimumversion, updateversions);
	}

	/** url: the connector gadget's url (when it is not registered yet) */
	public DACConnector(DACSession dacsession, String connectorid, String url, String version, String compatibleversions,
			String minimumversion, String updateversions) {
		super(dacsession, "Connector", "connectorid", connectorid, version);
		this.url = url != null ? url : get("url");
		if (!hasDBObject()) {
			statusmessage = "ERROR_CONNECTOR_NODB";
		} else if (get("version") != null && Arrays.asList(updateversions.split(";")).contains(get("version"))) {
			statusmessage = "WARNING_CONNECTOR_UPDATEREQUIRED";
		} else if (get("version") != null && !Arrays.asList(compatibleversions.split(";")).contains(get("version"))) {
			statusmessage = "ERROR_CONNECTOR_WRONGVERSION";
		}
	}

	private GadgetAPI api() {
		return api(url, APIUSER, APIPASSWORD);
	}

	private GadgetAPIResponse call(String method, String view, String... variables) {
		GadgetAPIRequest request = new GadgetAPIRequest(method, "connector", null, view);
		for (int i = 0; i + 1 < variables.length; i += 2) {
			if (variables[i + 1] != null) request.addVariable(new GadgetAPIVariable(variables[i], variables[i + 1], "string"));
		}
		return api().sendRequest(request);
	}

	/** true when the connector gadget has a connector id in its configuration */
	public Boolean isConfigured() {
		GadgetAPIResponse response = call("GET", "configuration");
		if (!response.wasSuccess()) return false;
		return response.getDataAsXML().findNodesByXPath("//connectorid[normalize-space(.) != '']").size() > 0;
	}

	/** configures the connector gadget and registers it with the system */
	public Boolean configure(String connectorid, String name, String description, String workpath, String loglevel, String host, String type,
			String projectname) {
		if (!call("UPDATE", "configuration", "id", connectorid, "workpath", workpath, "loglevel", loglevel, "decryptionhash",
				dacsession.dacsystem().decryptionhash()).wasSuccess()) {
			statusmessage = "ERROR_CONNECTOR_CONFIGURE";
			return false;
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", name);
		values.put("description", description);
		values.put("workpath", workpath);
		values.put("loglevel", loglevel);
		values.put("host", host);
		values.put("type", type);
		values.put("projectname", projectname);
		values.put("url", url);
		values.put("configurationstatus", "ready");
		Map<String, Object> p = params();
		p.put("id", connectorid);
		p.put("values", values);
		try {
			db().execute("MATCH (d:Daccord {daccordid:$systemid}) MERGE (d)-[:HAS_COMPONENT]->(c:Connector {connectorid:$id}) "
					+ "SET c += $values, c.version = coalesce(c.version, $version)", p);
			statusmessage = "SUCCESS_CONNECTOR_CONFIGURED";
			return true;
		} catch (Exception e) {
			log.error("configure()...[ERROR]: " + e.getMessage());
			statusmessage = "ERROR_CONNECTOR_NODB";
			return false;
		}
	}

	public Boolean restart() {
		if (url == null) return false;
		return api().restart();
	}

	public Boolean update() {
		return call("UPDATE", "update", "version", version).wasSuccess();
	}

	public String platform() {
		return call("GET", "status").getDataAsXML().getValue("platform");
	}

	/** asks the connector to connect with the parameters; its answer (e.g. <connected>) */
	public XML checkConnection(XML parameters) {
		return call("UPDATE", "connect", "xmlstring", parameters.toString()).getDataAsXML();
	}

	public XML previewResponse(XML parameters) {
		return call("UPDATE", "preview", "xmlstring", parameters.toString()).getDataAsXML();
	}

	public Boolean createFolder(String path) {
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}

	public XML getFolderInformation(String path, Boolean showfiles) {
		return folderInformation(path, showfiles);
	}

	public XML xml() {
		XML xml = new XML("connector");
		xml.appendNode("connectorid", id);
		xml.appendNode("url", url);
		if (properties != null) properties.forEach((k, v) -> { if (!k.equals("connectorid") && !k.equals("url")) xml.appendNode(k, v); });
		xml.appendNode("statusmessage", statusmessage);
		return xml;
	}

	public static String getConnectorIDwithName(DACSession dacsession, String name) {
		return DACSystem.getComponentIDByLabelAndName(dacsession.dacconnection().dacsystemdb(), dacsession.dacsystem().id(), "Connector", name, "connectorid");
	}

	/** the connectors of the system (name null or empty: all) */
	public static XML getConnectors(DACSession dacsession, String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("systemid", dacsession.dacsystem().id());
		p.put("name", name == null ? "" : name);
		try {
			return dacsession.dacconnection().dacsystemdb().db().getXML("MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(c:Connector) "
					+ "WHERE $name = '' OR c.name = $name RETURN c.connectorid AS connectorid, c.name AS name, c.url AS url, c.type AS type, "
					+ "c.version AS version ORDER BY connectorid", "connectors", "connector", p);
		} catch (Exception e) {
			log.error("getConnectors()...[ERROR]: " + e.getMessage());
			return new XML("connectors");
		}
	}
}
