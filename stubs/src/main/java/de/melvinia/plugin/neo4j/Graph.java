// Stands in for the graph plugin's Graph: the system database connection. Runs the Cypher the
// code gives unchanged on Neo4j through neo4j-java-driver (Bolt), values bound as parameters, and
// returns the results as records, strings, lists or de.melvinia.plugin.xml.XML.
package de.melvinia.plugin.neo4j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Logging;
import org.neo4j.driver.Record;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.TransactionConfig;
import org.neo4j.driver.Value;
import org.neo4j.driver.types.Entity;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class Graph {

	private static final Logger log = LogManager.getLogger(Graph.class);

	/** statements of a file end with a ';' that closes a line */
	private static final Pattern STATEMENT_END = Pattern.compile(";[ \\t]*(?:\\r?\\n|\\z)");

	private final Driver driver;

	/** host is a host name (bolt://host:port is used) or already a bolt:// or neo4j:// uri */
	public Graph(String host, String port, String user, String password) {
		String uri = host.contains("://") ? host : "bolt://" + host + ":" + port;
		Config config = Config.builder()
				.withConnectionTimeout(10, TimeUnit.SECONDS)
				.withLogging(Logging.slf4j())
				.build();
		driver = GraphDatabase.driver(uri, user == null ? AuthTokens.none() : AuthTokens.basic(user, password == null ? "" : password), config);
	}

	public boolean isConnected() {
		try {
			driver.verifyConnectivity();
			return true;
		} catch (Exception e) {
			log.error("isConnected()...no connection: " + e.getMessage());
			return false;
		}
	}

	public void destroy() {
		driver.close();
	}

	// ---------------------------------------------------------------- execute

	public List<Record> execute(String statement) throws GraphException {
		return run(statement, null, TransactionConfig.empty());
	}

	public List<Record> execute(String statement, Map<String, Object> parameters) throws GraphException {
		return run(statement, parameters, TransactionConfig.empty());
	}

	public List<Record> execute(String statement, long timeoutseconds) throws GraphException {
		return run(statement, null, TransactionConfig.builder().withTimeout(Duration.ofSeconds(timeoutseconds)).build());
	}

	public List<Record> execute(String statement, Map<String, Object> parameters, long timeoutseconds) throws GraphException {
		return run(statement, parameters, TransactionConfig.builder().withTimeout(Duration.ofSeconds(timeoutseconds)).build());
	}

	public List<Record> execute(String statement, Metadata metadata) throws GraphException {
		return run(statement, null, config(metadata));
	}

	public List<Record> execute(String statement, Map<String, Object> parameters, Metadata metadata) throws GraphException {
		return run(statement, parameters, config(metadata));
	}

	/** all statements in one transaction; TRUE once committed */
	public Boolean execute(List<String> statements) throws GraphException {
		return runAll(statements, null, TransactionConfig.empty());
	}

	public Boolean execute(List<String> statements, Map<String, Object> parameters) throws GraphException {
		return runAll(statements, parameters, TransactionConfig.empty());
	}

	public Boolean execute(List<String> statements, Map<String, Object> parameters, Metadata metadata) throws GraphException {
		return runAll(statements, parameters, config(metadata));
	}

	/** the statements of a Cypher file, in one transaction */
	public Boolean execute(File file, Map<String, Object> parameters) throws GraphException {
		try {
			return runAll(splitStatements(Files.readString(file.toPath(), StandardCharsets.UTF_8)), parameters, TransactionConfig.empty());
		} catch (java.io.IOException e) {
			throw new GraphException("cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- reading

	public XML getXML(String statement, String root, String node) throws GraphException {
		return getXML(statement, root, node, null);
	}

	/** &lt;root&gt;&lt;node&gt;&lt;column&gt;value&lt;/column&gt;...&lt;/node&gt;...&lt;/root&gt;, one node per record */
	public XML getXML(String statement, String root, String node, Map<String, Object> parameters) throws GraphException {
		Element rootelement = DocumentHelper.createDocument().addElement(elementName(root));
		for (Record record : run(statement, parameters, TransactionConfig.empty())) {
			Element nodeelement = rootelement.addElement(elementName(node));
			for (String key : record.keys()) {
				append(nodeelement, key, record.get(key).asObject());
			}
		}
		return new XML(rootelement);
	}

	public String getString(String statement, String column) throws GraphException {
		return getString(statement, column, null, TransactionConfig.empty());
	}

	public String getString(String statement, String column, Map<String, Object> parameters) throws GraphException {
		return getString(statement, column, parameters, TransactionConfig.empty());
	}

	public String getString(String statement, Map<String, Object> parameters, String column) throws GraphException {
		return getString(statement, column, parameters, TransactionConfig.empty());
	}

	public String getString(String statement, Map<String, Object> parameters, String column, long timeoutseconds) throws GraphException {
		return getString(statement, column, parameters, TransactionConfig.builder().withTimeout(Duration.ofSeconds(timeoutseconds)).build());
	}

	public String getString(String statement, String column, Metadata metadata) throws GraphException {
		return getString(statement, column, null, config(metadata));
	}

	private String getString(String statement, String column, Map<String, Object> parameters, TransactionConfig config) throws GraphException {
		List<Record> records = run(statement, parameters, config);
		return records.isEmpty() ? null : text(records.get(0).get(column));
	}

	public List<String> getList(String statement, String column) throws GraphException {
		return getList(statement, column, null);
	}

	/** one entry per record (each element of a list value), null values left out */
	public List<String> getList(String statement, String column, Map<String, Object> parameters) throws GraphException {
		List<String> list = new ArrayList<String>();
		for (Record record : run(statement, parameters, TransactionConfig.empty())) {
			Value value = record.get(column);
			for (Object o : value.asObject() instanceof List ? value.asList() : Collections.singletonList(value.asObject())) {
				if (o != null) list.add(text(o));
			}
		}
		return list;
	}

	public HashMap<String, String> getHashMap(String statement, String keycolumn, String valuecolumn, Map<String, Object> parameters) throws GraphException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Record record : run(statement, parameters, TransactionConfig.empty())) {
			map.put(text(record.get(keycolumn)), text(record.get(valuecolumn)));
		}
		return map;
	}

	/** the number of records the statement returns */
	public long getCount(String statement, Map<String, Object> parameters) throws GraphException {
		return run(statement, parameters, TransactionConfig.empty()).size();
	}

	public XML getNodeAllPropertiesXML(String label, String property, String value) throws GraphException {
		return getNodeAllPropertiesXML(label, property, value, Collections.<String>emptyList());
	}

	/** &lt;Label&gt;&lt;property&gt;value&lt;/property&gt;...&lt;/Label&gt; of the first node found, blacklisted properties left out */
	public XML getNodeAllPropertiesXML(String label, String property, String value, List<String> blacklist) throws GraphException {
		Element element = DocumentHelper.createDocument().addElement(elementName(label));
		Map<String, Object> properties = nodeProperties(label, property, value);
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (blacklist == null || !blacklist.contains(entry.getKey())) append(element, entry.getKey(), entry.getValue());
		}
		return new XML(element);
	}

	public HashMap<String, String> getNodeAllPropertiesStringHashMap(String label, String property, String value) throws GraphException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : nodeProperties(label, property, value).entrySet()) {
			map.put(entry.getKey(), text(entry.getValue()));
		}
		return map;
	}

	private Map<String, Object> nodeProperties(String label, String property, String value) throws GraphException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("property", property);
		parameters.put("value", value);
		List<Record> records = run("MATCH (n:`" + label.replace("`", "``") + "`) WHERE n[$property] = $value RETURN properties(n) AS properties LIMIT 1",
				parameters, TransactionConfig.empty());
		return records.isEmpty() ? new TreeMap<String, Object>() : new TreeMap<String, Object>(records.get(0).get("properties").asMap());
	}

	// ---------------------------------------------------------------- running

	private List<Record> run(String statement, Map<String, Object> parameters, TransactionConfig config) throws GraphException {
		try (Session session = driver.session()) {
			return session.run(statement, parameters == null ? Collections.<String, Object>emptyMap() : parameters, config).list();
		} catch (RuntimeException e) {
			log.error("run()...[ERROR] " + e.getMessage() + " in statement: " + statement);
			throw new GraphException(e.getMessage(), e);
		}
	}

	private Boolean runAll(List<String> statements, Map<String, Object> parameters, TransactionConfig config) throws GraphException {
		Map<String, Object> p = parameters == null ? Collections.<String, Object>emptyMap() : parameters;
		String current = null;
		try (Session session = driver.session(); Transaction tx = session.beginTransaction(config)) {
			for (String statement : statements) {
				if (statement == null || statement.isBlank()) continue;
				current = statement;
				tx.run(statement, p).consume();
			}
			tx.commit();
			return Boolean.TRUE;
		} catch (RuntimeException e) {
			log.error("runAll()...[ERROR] " + e.getMessage() + " in statement: " + current);
			throw new GraphException(e.getMessage(), e);
		}
	}

	private static TransactionConfig config(Metadata metadata) {
		return metadata == null ? TransactionConfig.empty() : TransactionConfig.builder().withMetadata(metadata.asMap()).build();
	}

	/** the statements of a Cypher text, split at a ';' that ends a line; comment-only parts left out */
	static List<String> splitStatements(String text) {
		List<String> statements = new ArrayList<String>();
		for (String part : STATEMENT_END.split(text)) {
			if (!part.replaceAll("(?m)^\\s*//.*$", "").isBlank()) statements.add(part.trim());
		}
		return statements;
	}

	// ---------------------------------------------------------------- XML

	/** a list value becomes &lt;keys&gt;&lt;key&gt;..&lt;/key&gt;...&lt;/keys&gt;, a node, relation or map one child per property */
	@SuppressWarnings("unchecked")
	private static void append(Element parent, String key, Object value) {
		if (value instanceof List) {
			Element list = parent.addElement(elementName(key) + "s");
			for (Object item : (List<Object>) value) append(list, key, item);
			return;
		}
		Element element = parent.addElement(elementName(key));
		Map<String, Object> properties = value instanceof Entity ? ((Entity) value).asMap() : value instanceof Map ? (Map<String, Object>) value : null;
		if (properties != null) {
			for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(properties).entrySet()) append(element, entry.getKey(), entry.getValue());
		} else if (value != null) {
			element.setText(text(value).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
		}
	}

	private static String elementName(String name) {
		String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
		return s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_') ? "_" + s : s;
	}

	private static String text(Value value) {
		return value == null || value.isNull() ? null : text(value.asObject());
	}

	private static String text(Object value) {
		if (value == null) return null;
		if (value instanceof byte[]) return java.util.Base64.getEncoder().encodeToString((byte[]) value);
		return value.toString();
	}
}
