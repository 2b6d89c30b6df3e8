/*
 * Loads one connector record of an engine from the graph database, mirrors its properties in
 * fields and writes each change straight back. The constructor queries the Connector node linked
 * by BELONGS_TO to the engine's CollectorEngine node, keeps the result row as XML and copies its
 * values into the fields; it throws ERROR_NO_CONNECTOR when no row is found. Each setter first
 * updates its field and then runs one SET statement through updateField, returning false if the
 * database raises a GraphException. Values are placed in Cypher as quoted literals through escape,
 * which CollectorManager also uses.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Connector {

	private static Logger log = LogManager.getLogger(Gadget.NAME);

	static final String STATE_ERROR = "error";
	static final String STATE_RUNNING = "running";
	static final String STATE_NOTRUNNING = "notrunning";
	static final String TYPE_LOCAL = "local";
	static final String TYPE_REMOTE = "remote";

	/**
	 * This holds the row as getData loaded it; the setters change the fields and the database, but
	 * not this XML.
	 */
	private XML xml = null;

	private String engineid = null;
	private String connectorid = null;
	private String name = null;
	private String description = null;
	private String type = null;
	private String url = null;
	private String version = null;
	private String productcode = null;
	private String state;
	private String statecode;
	private String general_parameter_definition;
	private String nodes_parameter_definition;
	private String relations_parameter_definition;

	// getters

	public XML getXML() {
		return xml;
	}

	public String getConnectorID() {
		return connectorid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public String getProductcode() {
		return productcode;
	}

	public String getState() {
		return state;
	}

	public String getStatecode() {
		return statecode;
	}

	public String getGeneralParameterDefinition() {
		return general_parameter_definition;
	}

	public String getNodesParameterDefinition() {
		return nodes_parameter_definition;
	}

	public String getRelationsParameterDefinition() {
		return relations_parameter_definition;
	}

	// setters

	public Boolean setName(String name) {
		this.name = name;
		return updateField("name", this.name);
	}

	public Boolean setDescription(String description) {
		this.description = description;
		return updateField("description", this.description);
	}

	public Boolean setType(String type) {
		this.type = type;
		return updateField("type", this.type);
	}

	public Boolean setUrl(String url) {
		this.url = url;
		return updateField("url", this.url);
	}

	public Boolean setVersion(String version) {
		this.version = version;
		return updateField("version", this.version);
	}

	public Boolean setProductcode(String productcode) {
		this.productcode = productcode;
		return updateField("productcode", this.productcode);
	}

	public Boolean setState(String state) {
		this.state = state;
		return updateField("state", this.state);
	}

	public Boolean setStatecode(String statecode) {
		this.statecode = statecode;
		return updateField("statecode", this.statecode);
	}

	public Boolean setGeneralParameterDefinition(String general_parameter_definition) {
		this.general_parameter_definition = general_parameter_definition;
		return updateField("general_parameter_definition", this.general_parameter_definition);
	}

	public Boolean setNodesParameterDefinition(String nodes_parameter_definition) {
		this.nodes_parameter_definition = nodes_parameter_definition;
		return updateField("nodes_parameter_definition", this.nodes_parameter_definition);
	}

	public Boolean setRelationsParameterDefinition(String relations_parameter_definition) {
		this.relations_parameter_definition = relations_parameter_definition;
		return updateField("relations_parameter_definition", this.relations_parameter_definition);
	}

	public Connector(String engineid, String connectorid) throws Exception {
		this.engineid = engineid;
		this.connectorid = connectorid;
		// getData must run before init, because init reads every field from xml; the constructor
		// throws if the connector is not found.
		this.xml = getData();
		init();
	}

	/**
	 * Writes nine fields, each with its own statement, so a failure partway leaves the earlier
	 * fields stored; true is returned whatever the setters return.
	 */
	public boolean update(String name, String description, String type, String url, String version, String productcode,
			String daccordversion, String endpoint, String method,
			String general_parameter_definition, String nodes_parameter_definition,
			String relations_parameter_definition) {
		setName(name);
		setDescription(description);
		setType(type);
		setUrl(url);
		setVersion(version);
		setProductcode(productcode);
		setGeneralParameterDefinition(general_parameter_definition);
		setNodesParameterDefinition(nodes_parameter_definition);
		setRelationsParameterDefinition(relations_parameter_definition);
		return true;
	}

	// escapes a value for use inside a single-quoted Cypher string literal
	static String escape(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added for a quote would be doubled as well: it's would become it\\'s instead of it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private XML getData() throws Exception {
		// The type comes from the BELONGS_TO relation r and everything else from the Connector
		// node; daccordversion and binaryfilename are returned, but init does not copy them.
		String statement = "MATCH (ce:CollectorEngine{engineid: '" + escape(engineid) + "'})-[r:BELONGS_TO]-(c:Connector {connectorid: '"
				+ escape(connectorid) + "'}) RETURN " +
				"c.name as name, " +
				"c.description as description, " +
				"r.type as type, " +
				"c.url as url, " +
				"c.version as version, " +
				"c.productcode as productcode, " +
				"c.daccordversion as daccordversion, " +
				"c.state as state, " +
				"c.statecode as statecode, " +
				"c.binaryfilename as binaryfilename, " +
				"c.general_parameter_definition as general_parameter_definition, " +
				"c.nodes_parameter_definition as nodes_parameter_definition, " +
				"c.relations_parameter_definition as relations_parameter_definition;";
		log.debug("getData()...statement: " + statement);
		XML xmlData = null;
		try {
			xmlData = CollectorEngine.systemdb.getXML(statement, "nodes", "node");
		} catch (GraphException e) {
			log.error("getData()...[ERROR]: ", e);
		}
		// No row, or a GraphException that leaves xmlData null, ends in the ERROR_NO_CONNECTOR
		// exception; otherwise the node element found by findNode becomes the connector's XML.
		if ((xmlData != null) && (xmlData.hasNodes())) {
			return xmlData.findNode("node");
		}
		throw new Exception("ERROR_NO_CONNECTOR");
	}

	/**
	 * Copies the loaded values into the fields without writing anything, unlike the setters.
	 */
	private void init() {
		this.name = xml.getValue("name");
		this.description = xml.getValue("description");
		this.type = xml.getValue("type");
		this.url = xml.getValue("url");
		this.version = xml.getValue("version");
		this.productcode = xml.getValue("productcode");
		this.state = xml.getValue("state");
		this.statecode = xml.getValue("statecode");
		this.general_parameter_definition = xml.getValue("general_parameter_definition");
		this.nodes_parameter_definition = xml.getValue("nodes_parameter_definition");
		this.relations_parameter_definition = xml.getValue("relations_parameter_definition");
	}

	/**
	 * Matches the connector the same way getData does and sets one property. The statement runs
	 * through getXML and its result is discarded, so only a GraphException makes the result false.
	 */
	private Boolean updateField(String field, String value) {
		Boolean success = true;
		String statement = "MATCH (ce:CollectorEngine{engineid: '" + escape(engineid) + "'})-[r:BELONGS_TO]-(c:Connector{connectorid: '" + escape(connectorid)
				+ "'}) ";
		// Every value is stored as a string literal; a null value removes the property. The type
		// (local or remote) is kept on the BELONGS_TO relation, where getData reads it.
		statement = statement + "SET " + (field.equals("type") ? "r." : "c.") + field + " = " + (value == null ? "null" : "'" + escape(value) + "'");
		// For example, setUrl with the value it's produces a statement ending in SET c.url =
		// 'it\'s'.
		log.debug("updateField()...statement: " + statement);
		try {
			CollectorEngine.systemdb.getXML(statement, "nodes", "node");
		} catch (GraphException e) {
			success = false;
		}
		return success;
	}
}
