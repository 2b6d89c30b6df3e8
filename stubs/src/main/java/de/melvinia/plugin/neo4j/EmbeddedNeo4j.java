// Stands in for the Neo4j server that holds the system database: an embedded Neo4j 5 with Bolt on
// 127.0.0.1 (auth off), started by the host launcher and the tests. An empty store gets the seed
// Cypher files of the class path folder seed/ (file-name order).
package de.melvinia.plugin.neo4j;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.neo4j.exceptions.KernelException;
import org.neo4j.io.ByteUnit;
import org.neo4j.kernel.api.procedure.GlobalProcedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

public class EmbeddedNeo4j {

	private static final Logger log = LogManager.getLogger(EmbeddedNeo4j.class);

	public static final int DEFAULT_BOLT_PORT = 7687;
	private static final String SEED_FOLDER = "seed/";

	private static DatabaseManagementService service = null;
	private static int port = -1;

	/** starts the server (once) with its store in dir and Bolt on 127.0.0.1:boltPort */
	public static synchronized void start(File dir, int boltPort) {
		if (service != null) return;
		log.info("start()...store " + dir.getAbsolutePath() + ", bolt 127.0.0.1:" + boltPort);
		service = new DatabaseManagementServiceBuilder(dir.toPath())
				.setConfig(BoltConnector.enabled, true)
				.setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", boltPort))
				.setConfig(BoltConnector.encryption_level, BoltConnector.EncryptionLevel.DISABLED)
				.setConfig(GraphDatabaseSettings.auth_enabled, false)
				.setConfig(GraphDatabaseSettings.pagecache_memory, ByteUnit.mebiBytes(64))
				.setConfig(GraphDatabaseSettings.keep_logical_logs, "false")
				.build();
		port = boltPort;
		service.registerTransactionEventListener(GraphDatabaseSettings.DEFAULT_DATABASE_NAME, new ProcessInstanceHistoryListener());
		Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedNeo4j::stop));
		GraphDatabaseService db = service.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
		registerApoc(db);
		if (isEmpty(db)) seed(db);
	}

	/** starts with store dir and port from -Dneo4j.dir / NEO4J_DIR and -Dneo4j.bolt.port / NEO4J_BOLT_PORT; returns the port */
	public static synchronized int startDefault() {
		String dir = setting("neo4j.dir", "NEO4J_DIR", "target/neo4j");
		int boltPort = Integer.parseInt(setting("neo4j.bolt.port", "NEO4J_BOLT_PORT", String.valueOf(DEFAULT_BOLT_PORT)));
		start(new File(dir), boltPort);
		return port;
	}

	public static synchronized void stop() {
		if (service == null) return;
		log.info("stop()...");
		service.shutdown();
		service = null;
		port = -1;
	}

	public static boolean isRunning() {
		return service != null;
	}

	private static String setting(String property, String env, String otherwise) {
		String value = System.getProperty(property);
		if (value == null || value.isBlank()) value = System.getenv(env);
		return value == null || value.isBlank() ? otherwise : value;
	}

	/**
	 * registers the APOC procedures and functions the parts' Cypher calls (apoc.coll, create, diff, do/cypher,
	 * merge, number, periodic, text, export.cypher) when APOC (org.neo4j.procedure:apoc-core and apoc-common) is
	 * on the class path
	 */
	private static void registerApoc(GraphDatabaseService db) {
		String[] classes = { "apoc.coll.Coll", "apoc.create.Create", "apoc.diff.Diff", "apoc.cypher.Cypher", "apoc.merge.Merge",
				"apoc.number.Numbers", "apoc.periodic.Periodic", "apoc.text.Strings", "apoc.export.cypher.ExportCypher" };
		try {
			GlobalProcedures procedures = ((GraphDatabaseAPI) db).getDependencyResolver().resolveDependency(GlobalProcedures.class);
			for (String name : classes) {
				Class<?> procedureclass = Class.forName(name);
				procedures.registerProcedure(procedureclass);
				procedures.registerFunction(procedureclass);
			}
			log.info("start()...APOC registered");
		} catch (ClassNotFoundException e) {
			log.info("start()...no APOC on the class path");
		} catch (KernelException e) {
			throw new IllegalStateException("cannot register APOC", e);
		}
	}

	private static boolean isEmpty(GraphDatabaseService db) {
		try (Transaction tx = db.beginTx()) {
			return !tx.getAllNodes().iterator().hasNext();
		}
	}

	/** runs the seed files, each in one transaction */
	private static void seed(GraphDatabaseService db) {
		ClassLoader loader = EmbeddedNeo4j.class.getClassLoader();
		for (String name : seedFiles(loader)) {
			try (InputStream in = loader.getResourceAsStream(SEED_FOLDER + name)) {
				List<String> statements = Graph.splitStatements(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				try (Transaction tx = db.beginTx()) {
					for (String statement : statements) tx.execute(statement).close();
					tx.commit();
				}
				log.info("seed()..." + name + ": " + statements.size() + " statements");
			} catch (IOException e) {
				throw new IllegalStateException("cannot read seed file " + name, e);
			}
		}
	}

	/** the names of the *.cypher files in the class path folder seed/ (directory or jar), sorted */
	private static List<String> seedFiles(ClassLoader loader) {
		TreeSet<String> names = new TreeSet<String>();
		try {
			Enumeration<URL> urls = loader.getResources(SEED_FOLDER);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
						files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".cypher")).forEach(names::add);
					}
				} else if ("jar".equals(url.getProtocol())) {
					try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
						for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
							String entry = entries.nextElement().getName();
							if (entry.startsWith(SEED_FOLDER) && entry.endsWith(".cypher") && entry.indexOf('/', SEED_FOLDER.length()) < 0) {
								names.add(entry.substring(SEED_FOLDER.length()));
							}
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("cannot list seed files", e);
		}
		return new ArrayList<String>(names);
	}
}
