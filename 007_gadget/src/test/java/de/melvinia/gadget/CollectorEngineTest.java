/*
 * Runs an integration test of the collector engine against services started inside the test: a
 * MariaDB history database on localhost, an embedded Neo4j graph on a free bolt port, an in-memory
 * LDAP directory, and a Jetty host that deploys the engine and three connector gadgets. start()
 * builds these in a fixed order: the history schema and cleanup, then the graph and directory,
 * then home folders whose config.xml points below target/, then the host, then the graph data,
 * then the engine's start steps called by reflection. Every test shares this static state and the
 * graph and table contents that earlier tests leave behind. The @Order numbers, not the position
 * in the source, fix the sequence, so order 2 runs before order 31 even though it sits lower. Most
 * checks send an HTTP call and then read the graph with cypher() or a history table with rows(),
 * polling with waitFor() or runUntil() because the engine does its work asynchronously.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.database.Database;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The collector engine as the host deploys it, beside the Active Directory connector (004, reading an in-memory LDAP
 * directory), the NTFS script connector (017 with 001) and the CSV connector (003), on an embedded system database with the data of
 * collector.cypher and the history database of db/historydb.sql. The licence check refuses, so the test runs the
 * start steps it guards (4 to 7) in the deployed gadget itself, then uses the engine over HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CollectorEngineTest {

	/**
	 * The path is absolute, so every path derived from it and written into config files or
	 * parameters resolves the same way for whichever component reads it.
	 */
	static final File target = new File("target").getAbsoluteFile();
	/**
	 * Started in start() with an ephemeral port and shut down in stop().
	 */
	static InMemoryDirectoryServer ldap;
	static Server server;
	/**
	 * URL of the engine's context, ending in a slash, so send() can append relative paths such as
	 * api/collector/run/1.
	 */
	static String base;
	/**
	 * A single client to the embedded graph; it loads the test data and reads back every result
	 * the tests assert.
	 */
	static Graph graph;
	/**
	 * A single JDBC connection for the whole class, used by rows(), enriched() and the setup SQL.
	 */
	static Connection sql;
	/**
	 * The port chosen in start() by binding port 0; it is written into the engine's config.xml and
	 * used by every graph client here.
	 */
	static int bolt;
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * System 7 is the system whose users the first collector writes. The tests append AND clauses
	 * to this query, and start() clears exactly these rows.
	 */
	static final String HISTORY = "SELECT count(*) FROM history WHERE systemid = '7'";

	@BeforeAll
	static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/daccord?createDatabaseIfNotExist=true", "security", "security");
		try (Statement st = sql.createStatement()) {
			// Splits the script at a semicolon that is followed by whitespace containing a
			// newline, so each statement must end its line. A text such as "CREATE TABLE a (x
			// int);\nCREATE TABLE b (y int);\n" yields two statements plus a blank tail, and the
			// blank tail is skipped. Because the script runs on every start against a database
			// that may already exist, each of its statements must succeed when the tables are
			// already there.
			for (String ddl : Files.readString(Path.of("db/historydb.sql")).split(";\\s*\\n")) {
				if (!ddl.isBlank()) st.execute(ddl);
			}
			// other parts' tests share the history database: only this test's rows (system 7, collector 1) are cleared
			st.execute("DELETE FROM history WHERE systemid = '7'");
			// The statistics tables are cleared as well, so the exact counts asserted in
			// runStatisticsReachTheHistoryDatabase start from zero.
			st.execute("DELETE FROM collection_statistic WHERE collectorid = 1");
			st.execute("DELETE FROM collector_statistic WHERE collectorid = 1");
		}

		// Removing the old graph store and work folder makes the graph and the cache folders start
		// empty. The history check in order 2 reads whichever file comes first in historycache, so
		// a leftover file would break it.
		delete(new File(target, "test-neo4j"));
		delete(new File(target, "test-work"));
		// Port 0 lets the system pick a free port; the socket is closed before Neo4j binds that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);

		// the directory the connector reads: three users, two groups
		InMemoryDirectoryServerConfig ldapconfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The collector's directory parameters use this bind password. Order 2 replaces it with a
		// wrong one to force an error and then sets it back.
		ldapconfig.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		// Port 0 again: the actual port is read with getListenPort() and passed into
		// collector.cypher as ldapport.
		ldapconfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(ldapconfig);
		ldap.startListening();
		// Parent entries must be added before their children, so the base entry and the two
		// organizational units come first.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		user("alice", "Alice Smith");
		user("bob", "Bob Jones");
		user("carol", "Carol White");
		// groupOfNames members are full DNs. The staff group has two members and admins has one,
		// and the first user is in both, which is what order 2 asserts as "admins,staff".
		ldap.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
				"member: uid=alice,ou=people,dc=example,dc=com", "member: uid=bob,ou=people,dc=example,dc=com");
		ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
				"member: uid=alice,ou=people,dc=example,dc=com");

		// the engine's home: the shipped config on this bolt port and a work path below target/
		File home = new File(target, "test-home");
		// Deleting and recreating the home means the rewrite below always starts from the shipped
		// config.xml.
		delete(home);
		home.mkdirs();
		// Both replacements match literal text in the shipped file. If that text differs, the
		// config silently keeps the default port and work path.
		Files.writeString(new File(home, "config.xml").toPath(), Files.readString(Path.of("home/config.xml"))
				.replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<")
				.replace("/tmp/collectorengine/work/", new File(target, "test-work").getPath() + "/"));
		// Set before GadgetHost.start, so the value is already in place when the host deploys the
		// engine.
		System.setProperty("DAC_COLLECTORENGINE_HOME", home.getPath());
		// the connectors' homes: copies of 004's and 001's (017 serves 001) that work below target/
		connectorHome("../004_gadget/home", "test-ad", "DAC_ACTIVEDIRECTORYCONNECTOR_HOME");
		connectorHome("../001_gadget/home", "test-ntfs", "DAC_NTFSCONNECTOR_HOME");
		connectorHome("../003_gadget/home", "test-csv", "DAC_CSVCONNECTOR_HOME");

		// Port 0 again. The host deploys the engine from the current project together with the
		// three connector projects; their paths are relative to the working directory.
		server = GadgetHost.start(0, new File("."), new File("../004_gadget"), new File("../017_resources"), new File("../003_gadget"));
		// The real port is taken from the started server. The same host URL serves both the engine
		// and the connectors, so the engine reaches its connectors over HTTP inside this one
		// Jetty.
		String host = "http://127.0.0.1:" + GadgetHost.port(server) + "/";
		base = host + "collectorengine/";
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// The script's parameters link the graph's collectors and connectors to the running host
		// and to the directory's port. This is why it can only run after the server and the
		// directory have started.
		graph.execute(new File("src/test/resources/collector.cypher"),
				Map.of("connectorurl", host + "activedirectoryconnector/", "ldapport", String.valueOf(ldap.getListenPort()),
						"scripturl", host + "ntfsconnector/", "csvurl", host + "csvconnector/"));

		// what initialize() would do after the licence check (steps 4 to 7), in the deployed gadget
		Servlet engine = deployed("/collectorengine");
		// Steps 4 to 7 run in ascending order, and each one must return true. The steps are not
		// public, which is why setAccessible is needed. assertEquals compares the boxed Boolean
		// that invoke returns.
		for (int step = 4; step <= 7; step++) {
			Method method = engine.getClass().getDeclaredMethod("initstate" + step);
			method.setAccessible(true);
			assertEquals(true, method.invoke(engine), "step " + step);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// The host is stopped first, then the directory, the graph client and the SQL connection.
		server.stop();
		ldap.shutDown(true);
		graph.destroy();
		sql.close();
	}

	// helpers

	static Servlet deployed(String path) throws Exception {
		// Assumes the host's handler is a ContextHandlerCollection and that every child is a
		// ServletContextHandler; any other kind fails with a ClassCastException.
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			ServletContextHandler context = (ServletContextHandler) handler;
			// Returns the first servlet of the context whose path matches exactly; a path without
			// a match ends in IllegalStateException.
			if (context.getContextPath().equals(path)) return context.getServletHandler().getServlets()[0].getServlet();
		}
		throw new IllegalStateException(path);
	}

	/**
	 * Sends every request with fixed Basic credentials. A null body sends no body and no
	 * Content-Type.
	 */
	static HttpResponse<String> send(String method, String path, String contenttype, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("daccord:daccord".getBytes(StandardCharsets.UTF_8)));
		if (body == null) request.method(method, HttpRequest.BodyPublishers.noBody());
		else request.header("Content-Type", contenttype).method(method, HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Only HTTP 200 passes. Engine-level failures also arrive with 200, so callers look for
		// <type>error</type> or an error code in the body.
		assertEquals(200, response.statusCode(), response.body());
		return response;
	}

	static String call(String method, String path, String json) throws Exception {
		// With a null json the content type is dropped, because send() sets it only when there is
		// a body.
		return send(method, path, "application/json", json).body();
	}

	/** a file as the browser uploads it: a multipart form part named after the file */
	static String upload(String path, String filename, String content) throws Exception {
		// The boundary is fixed, so the uploaded content must not contain it. The form field is
		// named after the file, as in the browser upload this mimics.
		String boundary = "----007test";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + filename + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return send("PUT", path, "multipart/form-data; boundary=" + boundary, body).body();
	}

	static String cypher(String statement) throws Exception {
		// Every query in this class names its result column v. A value the graph lacks comes back
		// as null, and run() relies on that to detect that no result has been set yet.
		return graph.getString(statement, "v");
	}

	/**
	 * Reads the first column of the first row without checking that a row exists, so the query
	 * must always return one row, as count(*) does.
	 */
	static long rows(String query) throws Exception {
		try (Statement st = sql.createStatement(); ResultSet rs = st.executeQuery(query)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Lets the polling lambdas throw checked exceptions from JDBC and graph calls.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// Checks up to 120 times, 500 ms apart, so it waits about 60 seconds at most. The final
		// check asserts, and its message names what was awaited.
		for (int i = 0; i < 120 && !check.ok(); i++) Thread.sleep(500);
		assertTrue(check.ok(), what);
	}

	/** runs the task over HTTP, a second apart, until done or at most tries times */
	static void runUntil(String task, int tries, Check done) throws Exception {
		// The condition is tested before each launch, so a task that is already done is not
		// launched again. After tries launches, about one second each, it simply returns, and
		// callers assert the outcome themselves.
		for (int i = 0; i < tries && !done.ok(); i++) {
			call("PUT", "api/" + task + "/run", null);
			Thread.sleep(1000);
		}
	}

	/** runs the collector (or one collection, path) over HTTP and waits for its result */
	static String run(String path) throws Exception {
		// The previous run's result is removed first. Otherwise the wait below would see the old
		// result and return before this run ends.
		graph.execute("MATCH (c:Collector {collectorid: '1'}) REMOVE c.result");
		// success here only means the run was accepted; the outcome is written to the graph later.
		assertTrue(call("PUT", path, null).contains("<type>success</type>"));
		waitFor("collector result", () -> cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.result AS v") != null);
		// Result and result code are joined with a space, e.g. "success SUCCESS", and "error "
		// followed by the code on failure.
		return cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.result + ' ' + c.resultcode AS v");
	}

	/**
	 * Deletes the old copy first, because copy() fails on files that already exist.
	 */
	static void connectorHome(String from, String name, String envname) throws Exception {
		File home = new File(target, name + "-home");
		delete(home);
		delete(new File(target, name + "-work"));
		copy(new File(from).toPath(), home.toPath());
		Path config = home.toPath().resolve("config.xml");
		// Only the workpath element changes, so the connector writes below target/ in a folder
		// named like the home with -work in place of -home.
		Files.writeString(config, Files.readString(config)
				.replaceAll("<workpath>[^<]*</workpath>", "<workpath>" + new File(target, name + "-work").getPath() + "</workpath>"));
		// Set before the host starts, like the engine's home property.
		System.setProperty(envname, home.getPath());
	}

	static void user(String uid, String name) throws Exception {
		ldap.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + name,
				"sn: " + name.substring(name.indexOf(' ') + 1), "mail: " + name.replace(' ', '.') + "@Example.com");
	}

	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		// Reverse order lists children before their parents, so each directory is already empty
		// when it is deleted. Failed deletes are ignored.
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before its files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Going through toString resolves the relative path against the target even when
				// both paths belong to different file systems.
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dest);
				else Files.copy(p, dest);
			}
		}
	}

	// jobs

	@Test
	@Order(1)
	void licenceCheckStaysInForce() throws Exception {
		// Even after the reflective start steps, the status still reports the configuration error
		// from the guarded start.
		String status = call("GET", "api/collectorengine/status", null);
		assertTrue(status.contains("<initsuccess>ERROR_INIT_CONFIGURATION</initsuccess>"), status);
	}

	/**
	 * Order 31 runs after the connector tests of orders 21 and 22, when the history cache folder
	 * already exists from earlier runs.
	 */
	@Test
	@Order(31)
	void aHistoryFileWithoutItsPreviousResultIsKeptAndRecorded() throws Exception {
		// a retried cache file whose result file is missing: its entry is recorded, not deleted
		Path cache = new File(target, "test-work/historycache").toPath();
		// The file uses the name a retried cache file carries. Its single entry has a deletion
		// time far in the future, so no durability cleaning removes it before the check.
		Files.writeString(cache.resolve("20000101_history.1.recording_in_process"),
				"datetime;collectorid;collectionid;systemid;eventtype;objecttype;objectcode;sourceobjectuniqueid;targetobjectuniqueid;data;deletiondatetime\n"
				+ "2000-01-01 10:00:00;1;11;7;ADD;NODE;USER;uid=frank,ou=people,dc=example,dc=com;;<data/>;2099-01-01 00:00:00\n");
		String frank = HISTORY + " AND sourceobjectuniqueid = 'uid=frank,ou=people,dc=example,dc=com'";
		// The cleaner is launched until the entry is recorded. The exact count of one checks that
		// later launches do not record it again.
		runUntil("historycachecleaner", 10, () -> rows(frank) > 0);
		assertEquals(1, rows(frank));
	}

	@Test
	@Order(32)
	void deleteLogsKeepsTheLogsOfACollectorWithALongerName() throws Exception {
		// The two names share a prefix. Deleting collector 1's logs must match its own name
		// exactly, not every file starting with it.
		Path logs = new File(target, "test-work/logs").toPath();
		Files.writeString(logs.resolve("Collector_Directory_engine.log"), "run\n");
		Files.writeString(logs.resolve("Collector_Directory_2_engine.log"), "other collector\n");
		call("DELETE", "api/collector/deleteLogs/1", null);
		assertFalse(Files.exists(logs.resolve("Collector_Directory_engine.log")));
		assertTrue(Files.exists(logs.resolve("Collector_Directory_2_engine.log")));
	}

	@Test
	@Order(33)
	void parametersThatCannotBeReadAreReportedAsNotChanged() throws Exception {
		// The ldapport element is never closed, so the XML cannot be parsed. Each of the three
		// modify endpoints must answer with an error instead of storing it.
		String parameters = "{\"parameters\": \"<parameters><ldapport>389</parameters>\"}";
		assertTrue(call("PUT", "api/collector/modify/1", parameters).contains("<type>error</type>"));
		assertTrue(call("PUT", "api/nodecollection/modify/11", parameters).contains("<type>error</type>"));
		assertTrue(call("PUT", "api/relationcollection/modify/12", parameters).contains("<type>error</type>"));
	}

	@Test
	@Order(34)
	void aScheduledCollectorIsNotScheduledTwice() throws Exception {
		// A changed schedule through modify schedules the collector and stores a schedulerid.
		assertTrue(call("PUT", "api/collector/modify/1", "{\"schedule\": \"0 4 * * *\"}").contains("<type>success</type>"));
		String schedulerid = "MATCH (c:Collector {collectorid: '1'}) RETURN c.schedulerid AS v";
		String first = cypher(schedulerid);
		// Scheduling an already scheduled collector must keep the stored schedulerid. The final
		// deschedule leaves the collector unscheduled for the tests that follow.
		call("PUT", "api/collector/schedule/1", null);
		assertEquals(first, cypher(schedulerid));
		call("PUT", "api/collector/deschedule/1", null);
	}

	@Test
	@Order(35)
	void cacheFileTextIsRecordedAsItIs() throws Exception {
		// a failing run's result text with an apostrophe and a path
		Path cache = new File(target, "test-work/statisticcache").toPath();
		// The result code holds an apostrophe and backslashes; the deletion time is far in the
		// future so the row outlives durability cleaning.
		Files.writeString(cache.resolve("20000102_collection.csv"),
				"datetime;collectorid;collectionid;result;resultcode;total_count;add_count;modify_count;delete_count;startdatetime;enddatetime;runtime;deletiondatetime\n"
				+ "2000-01-02 10:00:00;1;11;error;Can't read C:\\data\\users.csv;0;0;0;0;2000-01-02 10:00:00;2000-01-02 10:00:01;1000;2099-01-01 00:00:00\n");
		String collection = "SELECT count(*) FROM collection_statistic WHERE collectorid = 1 AND resultcode = 'Can''t read C:\\\\data\\\\users.csv'";
		runUntil("statisticcollectioncachecleaner", 10, () -> rows(collection) > 0);
		assertEquals(1, rows(collection));

		Files.writeString(cache.resolve("20000102_collector.csv"),
				"datetime;collectorid;result;resultcode;node_total_count;node_add_count;node_modify_count;node_delete_count;relation_total_count;relation_add_count;relation_modify_count;relation_delete_count;startdatetime;enddatetime;runtime;deletiondatetime\n"
				+ "2000-01-02 10:00:00;1;error;Can't read C:\\data\\users.csv;0;0;0;0;0;0;0;0;2000-01-02 10:00:00;2000-01-02 10:00:01;1000;2099-01-01 00:00:00\n");
		String collector = "SELECT count(*) FROM collector_statistic WHERE collectorid = 1 AND resultcode = 'Can''t read C:\\\\data\\\\users.csv'";
		runUntil("statisticcollectorcachecleaner", 10, () -> rows(collector) > 0);
		assertEquals(1, rows(collector));

		// a history event of a name with an apostrophe and a share path: the collections double the backslashes of the data
		Files.writeString(new File(target, "test-work/historycache").toPath().resolve("20000102_history.csv"),
				"datetime;collectorid;collectionid;systemid;eventtype;objecttype;objectcode;sourceobjectuniqueid;targetobjectuniqueid;data;deletiondatetime\n"
				+ "2000-01-02 10:00:00;1;11;7;ADD;NODE;USER;uid=o'neil,ou=people,dc=example,dc=com;;<data><name>Pat O'Neil</name><home>\\\\\\\\srv\\\\pat</home></data>;2099-01-01 00:00:00\n");
		// The apostrophe in the DN is doubled for the SQL literal.
		String oneil = HISTORY + " AND sourceobjectuniqueid = 'uid=o''neil,ou=people,dc=example,dc=com'";
		runUntil("historycachecleaner", 10, () -> rows(oneil) > 0);
		// The same filter, now reading the data column instead of counting.
		try (Statement st = sql.createStatement(); ResultSet rs = st.executeQuery(oneil.replace("count(*)", "data"))) {
			assertTrue(rs.next());
			assertEquals("<data><name>Pat O'Neil</name><home>\\\\srv\\pat</home></data>", rs.getString(1));
		}
	}

	@Test
	@Order(2)
	void collectorRunWritesTheConnectorsDataIntoTheSystemDatabase() throws Exception {
		// The first run writes the directory into system 7: three users and two groups. The mail
		// is read back in lower case.
		assertEquals("success SUCCESS", run("api/collector/run/1"));
		assertEquals("3", cypher("MATCH (:System {systemid: '7'})-[:OWNS_USER]->(u:User) RETURN toString(count(u)) AS v"));
		assertEquals("alice.smith@example.com", cypher("MATCH (u:User {userid: 'alice'}) RETURN u.mail AS v"));
		assertEquals("2", cypher("MATCH (:System {systemid: '7'})-[:OWNS_GROUP]->(g:Group) RETURN toString(count(g)) AS v"));
		// reduce joins the sorted names with commas, with no separator before the first name.
		assertEquals("admins,staff", cypher("MATCH (g:Group)-[:HAS_MEMBER]->(:User {userid: 'alice'}) WITH g ORDER BY g.name "
				+ "RETURN reduce(s = '', n IN collect(g.name) | s + CASE s WHEN '' THEN '' ELSE ',' END + n) AS v"));

		// the next run delivers one user more and one less: the graph follows, the changes become history events
		user("dave", "Dave Brown");
		ldap.delete("uid=carol,ou=people,dc=example,dc=com");
		assertEquals("success SUCCESS", run("api/collector/run/1"));
		assertEquals("alice,bob,dave", cypher("MATCH (u:User) WITH u ORDER BY u.userid "
				+ "RETURN reduce(s = '', n IN collect(u.userid) | s + CASE s WHEN '' THEN '' ELSE ',' END + n) AS v"));
		// One node added and one deleted. The total of 5 agrees with the three users plus two
		// groups present after the change.
		assertEquals("1/1/5", cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.lastnodecountadd + '/' + c.lastnodecountdelete + '/' + c.lastnodecounttotal AS v"));
		String history;
		// The work folder was emptied in start(), so the first file in historycache comes from
		// these runs.
		try (Stream<Path> files = Files.list(new File(target, "test-work/historycache").toPath())) {
			history = Files.readString(files.findFirst().orElseThrow());
		}
		assertTrue(history.contains(";7;ADD;NODE;USER;uid=dave,") && history.contains(";7;DELETE;NODE;USER;uid=carol,"), history);

		// a wrong directory password: the run ends in error, the graph stays as it is
		assertTrue(call("PUT", "api/collector/modify/1", "{\"parameters\": \"<parameters><ldappassword>wrong</ldappassword></parameters>\"}")
				.contains("<type>success</type>"));
		assertTrue(run("api/collector/run/1").startsWith("error "));
		// The failed run leaves the three users of the previous successful run.
		assertEquals("3", cypher("MATCH (u:User) RETURN toString(count(u)) AS v"));
		// Restores the bind password, so later runs of collector 1 succeed.
		call("PUT", "api/collector/modify/1", "{\"parameters\": \"<parameters><ldappassword>secret</ldappassword></parameters>\"}");
	}

	@Test
	@Order(3)
	void historyCacheIsRecordedEnrichedAndCleaned() throws Exception {
		// The add and delete events from order 2 reach the table; the failed run adds none.
		runUntil("historycachecleaner", 10, () -> rows(HISTORY) >= 2);
		assertEquals(2, rows(HISTORY + " AND objectcode = 'USER'"));

		// the enrichment skips a launch while a run (also a scheduled one) is going on: launched until done
		String enriched = HISTORY + " AND isenriched = 1 AND systemname = 'Directory' AND sourceobjecttype = 'USER'";
		// Each enriched row must carry the system name and the source object type.
		runUntil("historyenrichmenthelper", 20, () -> rows(enriched) >= 2);
		assertEquals(2, rows(enriched));

		// an entry past its retention is removed, the others stay
		try (Statement st = sql.createStatement()) {
			// Backdating only the DELETE event makes it the single entry past retention, so the
			// cleaner leaves one row.
			st.execute("UPDATE history SET deletiondatetime = '2000-01-01 00:00:00' WHERE systemid = '7' AND eventtype = 'DELETE'");
		}
		call("PUT", "api/historydurabilitycleaner/run", null);
		waitFor("cleaned", () -> rows(HISTORY) == 1);
	}

	@Test
	@Order(4)
	void runStatisticsReachTheHistoryDatabase() throws Exception {
		// Launches both statistic cleaners until at least three collector rows and six collection
		// rows exist, or ten rounds have passed.
		for (int i = 0; i < 10 && (rows("SELECT count(*) FROM collector_statistic WHERE collectorid = 1") < 3
				|| rows("SELECT count(*) FROM collection_statistic WHERE collectorid = 1") < 6); i++) {
			call("PUT", "api/statisticcollectorcachecleaner/run", null);
			call("PUT", "api/statisticcollectioncachecleaner/run", null);
			Thread.sleep(1000);
		}
		// Order 2 made three collector runs and the third ended in error, so only two rows are
		// successes.
		assertEquals(2, rows("SELECT count(*) FROM collector_statistic WHERE collectorid = 1 AND result = 'success'"));
		assertEquals(6, rows("SELECT count(*) FROM collection_statistic WHERE collectorid = 1 AND result = 'success'"));
	}

	@Test
	@Order(5)
	void collectionsRunAndChangeOneByOne() throws Exception {
		// The directory changes after the last run: a new group member and a new user.
		ldap.modify("cn=admins,ou=groups,dc=example,dc=com", new Modification(ModificationType.ADD, "member", "uid=dave,ou=people,dc=example,dc=com"));
		user("erin", "Erin Black");
		// Running only node collection 11 adds the new user but not the new membership, which
		// belongs to relation collection 12.
		assertEquals("success SUCCESS", run("api/nodecollection/run/11"));
		assertEquals("1", cypher("MATCH (u:User {userid: 'erin'}) RETURN toString(count(u)) AS v"));
		assertEquals("0", cypher("MATCH (:Group {name: 'admins'})-[r:HAS_MEMBER]->(:User {userid: 'dave'}) RETURN toString(count(r)) AS v"));

		// The rename through modify is stored on the collection node, as the check after the run
		// shows.
		assertTrue(call("PUT", "api/relationcollection/modify/12", "{\"name\": \"Group members\"}").contains("<type>success</type>"));
		assertEquals("success SUCCESS", run("api/relationcollection/run/12"));
		assertEquals("1", cypher("MATCH (:Group {name: 'admins'})-[r:HAS_MEMBER]->(:User {userid: 'dave'}) RETURN toString(count(r)) AS v"));
		assertEquals("Group members", cypher("MATCH (rc:RelationCollection {relationcollectionid: '12'}) RETURN rc.name AS v"));

		// a collection that does not exist is refused
		assertTrue(call("PUT", "api/nodecollection/run/99", null).contains("<type>error</type>"));
	}

	@Test
	@Order(6)
	void collectorIsScheduledAndDescheduled() throws Exception {
		// The status and cron expression are stored on the collector node.
		assertTrue(call("PUT", "api/collector/modify/1", "{\"schedule\": \"0 3 * * *\"}").contains("<type>success</type>"));
		assertEquals("scheduled 0 3 * * *", cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.status + ' ' + c.schedule AS v"));

		assertTrue(call("PUT", "api/collector/deschedule/1", null).contains("<type>success</type>"));
		assertEquals("notscheduled", cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.status AS v"));

		// a schedule cron4j cannot read leaves the collector unscheduled
		call("PUT", "api/collector/reschedule/1", "{\"schedule\": \"every night\"}");
		// The unreadable expression leaves the status unchanged from the deschedule above.
		assertEquals("notscheduled", cypher("MATCH (c:Collector {collectorid: '1'}) RETURN c.status AS v"));
	}

	@Test
	@Order(7)
	void engineLogsAreListedReadAndDeleted() throws Exception {
		// The log written by the earlier runs of collector 1 is named after the collector.
		assertTrue(call("GET", "api/collector/enginelogfilelist/1", null).contains("<name>Collector_Directory_engine.log</name>"));
		assertTrue(call("GET", "api/collector/enginelogfilepart/1?size=3", null).contains("<logline>"));
		// The download comes back as an attachment whose content includes the run's log line.
		HttpResponse<String> file = send("GET", "api/collector/enginelogfile/1?logfilename=Collector_Directory_engine.log", null, null);
		assertTrue(file.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
		assertTrue(file.body().contains("running collector Directory"));
		// only plain file names of the log folder are sent
		assertTrue(call("GET", "api/collector/enginelogfile/1?logfilename=../../test-home/config.xml", null).contains("ERROR_FILE_ISNOFILE"));

		// The file is gone afterwards; order 32 relies on this folder existing to write its own
		// test logs.
		call("DELETE", "api/collector/deleteLogs/1", null);
		assertFalse(new File(target, "test-work/logs/Collector_Directory_engine.log").exists());
	}

	@Test
	@Order(8)
	void connectorFilesAreHandledThroughTheEngine() throws Exception {
		// Collector 2 uses the script connector. The file lands in that connector's work folder,
		// below a folder named after the collector, as the read below shows.
		assertTrue(upload("api/collector/upload/2?filename=users.csv&filetype=csv", "users.csv", "name;mail").contains("<type>success</type>"));
		String resourcepath = call("GET", "api/collector/resourcepath/2", null);
		assertTrue(resourcepath.contains("File_server/res/"), resourcepath);
		// The whitelist limits the listing to files with the given ending.
		assertTrue(call("GET", "api/collector/resourcefilelist/2?whitelist=.csv", null).contains("users.csv"));
		assertEquals("name;mail", Files.readString(new File(target, "test-ntfs-work").toPath().resolve("Connector/NTFSConnector/File_server/res/users.csv")));
		// a file name that leaves the collector's folder is refused by the connector
		assertTrue(upload("api/collector/upload/2?filename=..%2Fevil.csv&filetype=csv", "../evil.csv", "x").contains("ERROR_UPLOAD_FILE"));
		// The connector's log list is also fetched through the engine and answers with success.
		assertTrue(call("GET", "api/collector/connectorlogfilelist/2", null).contains("<type>success</type>"));

		// a script of the collector's folder runs at the connector
		assertTrue(upload("api/collector/upload/4?filename=run.ps1&filetype=ps1", "run.ps1", "echo done > done.txt").contains("<type>success</type>"));
		assertTrue(call("PUT", "api/collector/executescript/4", "{\"scriptfile\": \"run.ps1\"}").contains("<type>success</type>"));
		assertTrue(new File(target, "test-csv-work/Connector/csvconnector/CSV_accounts/res/done.txt").isFile());
	}

	@Test
	@Order(9)
	void configurationIsStoredWithEncryptedPasswords() throws Exception {
		// A full settings set with a plain graph password and a log level in lower case.
		String settings = "{\"id\": \"1\", \"workpath\": \"/tmp/ce/\", \"loglevel\": \"debug\", \"decryptionhash\": \"hash1\", "
				+ "\"systemdbhost\": \"127.0.0.1\", \"systemdbport\": \"7687\", \"systemdbuser\": \"neo4j\", \"systemdbpassword\": \"graphsecret\", "
				+ "\"historydbhost\": \"127.0.0.1\", \"historydbport\": \"3306\", \"historydbuser\": \"security\", \"historydbpassword\": \"security\"}";
		assertTrue(call("PUT", "api/collectorengine/configuration", settings).contains("<type>success</type>"));
		// The stored file shows the log level in upper case and the given work path.
		String stored = Files.readString(new File(target, "test-home/config.xml").toPath());
		assertTrue(stored.contains("<loglevel>DEBUG</loglevel>") && stored.contains("<workpath>/tmp/ce/</workpath>"), stored);
		// The plain graph password must not appear anywhere in the stored file.
		assertFalse(stored.contains("graphsecret"), stored);
		assertTrue(call("GET", "api/collectorengine/configuration", null).contains("<decryptionhash>hash1</decryptionhash>"));

		// without a log level nothing is stored
		assertTrue(call("PUT", "api/collectorengine/configuration", settings.replace("\"debug\"", "null")).contains("<type>error</type>"));
	}

	@Test
	@Order(10)
	void collectorsRunInSeriesAndAreResetAndDeleted() throws Exception {
		// Collector 2 is set to follow collector 1 in a series.
		assertTrue(call("PUT", "api/collector/modifyseries/2", "{\"previouscollectorid\": \"1\"}").contains("<type>success</type>"));
		// runsingle runs collector 1 alone. After two seconds collector 2 still has no result.
		assertEquals("success SUCCESS", run("api/collector/runsingle/1"));
		Thread.sleep(2000);
		assertNull(cypher("MATCH (c:Collector {collectorid: '2'}) RETURN c.result AS v"));
		// A normal run of collector 1 starts collector 2 after it.
		assertEquals("success SUCCESS", run("api/collector/run/1"));
		waitFor("collector 2 runs after collector 1", () -> "success".equals(cypher("MATCH (c:Collector {collectorid: '2'}) RETURN c.result AS v")));

		assertTrue(call("PUT", "api/collector/reset/1", null).contains("<type>success</type>"));
		// A null in a Cypher string sum makes the whole value null, so "0 0 " shows the reset
		// wrote zero counts and an empty lastruntime.
		assertEquals("0 0 ", cypher("MATCH (c:Collector {collectorid: '1'}), (nc:NodeCollection {nodecollectionid: '11'}) "
				+ "RETURN c.lastnodecounttotal + ' ' + nc.lastcounttotal + ' ' + c.lastruntime AS v"));

		assertTrue(call("PUT", "api/collector/delete/2", null).contains("<type>success</type>"));
		// Deleting collector 2 removes that collector but keeps its connector 1.
		assertEquals("0 1", cypher("OPTIONAL MATCH (c:Collector {collectorid: '2'}) WITH count(c) AS collectors "
				+ "MATCH (co:Connector {connectorid: '1'}) WITH collectors, count(co) AS connectors RETURN toString(collectors) + ' ' + toString(connectors) AS v"));
	}

	@Test
	@Order(12)
	void aCollectorMadeFromAFileIsDeletedWithoutItsEngine() throws Exception {
		// made as 014's createCSVCollector makes it: the system runs 014's collector template
		Map<String, Object> parameters = new HashMap<>();
		// Each template parameter is given as an empty string except the name.
		for (String key : new String[] { "description", "connectorid", "systemid", "status", "schedule", "loglevel", "historymaxnumberofdays",
				"statisticmaxnumberofdays", "historyprocessingmode", "workpath", "csvfileencoding", "csvdelimiter", "csvfirstcolumnnames",
				"csvcolumnnamesstring" }) {
			parameters.put(key, "");
		}
		parameters.put("name", "CSV import");
		// A session on the same graph over the test's bolt port, independent of the engine's own
		// connection.
		DACSession dacsession = new DACSession(new DACConnection("213", "bolt", "127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j", "unused"),
				"1", "jdoe", "secret");
		// The import returns a result whose first child carries the new collector's id.
		String id = new DACCollectorEngine(dacsession, "1")
				.importCollectorFromFile(null, "../014_gadget/home/res/database/CREATE_csv_collectorV210.neo4j", parameters).getFirstChild().getValue("collectorid");
		assertEquals("CSV import", cypher("MATCH (c:Collector {collectorid: '" + id + "'}) RETURN c.name AS v"));
		// Counts the other collectors together with the nodes linked to them by BELONGS_TO, so the
		// deletion can be shown to leave them unchanged.
		String others = "MATCH (c:Collector) WHERE c.collectorid <> '" + id + "' OPTIONAL MATCH (c)<-[:BELONGS_TO]-(col) ";
		String before = cypher(others + "RETURN toString(count(DISTINCT c)) + ' ' + toString(count(col)) AS v");

		assertTrue(call("PUT", "api/collector/delete/" + id, null).contains("<type>success</type>"));
		// The imported collector is gone while engine node 1 remains.
		assertEquals("0 1", cypher("OPTIONAL MATCH (c:Collector {collectorid: '" + id + "'}) WITH count(c) AS gone "
				+ "MATCH (ce:CollectorEngine {engineid: '1'}) WITH gone, count(ce) AS engines RETURN toString(gone) + ' ' + toString(engines) AS v"));
		assertEquals(before, cypher(others + "RETURN toString(count(DISTINCT c)) + ' ' + toString(count(col)) AS v"));
	}

	@Test
	@Order(11)
	void eachStatisticCleanerRecordsItsOwnStatistics() throws Exception {
		String collector = "SELECT count(*) FROM collector_statistic WHERE collectorid = 1";
		String collection = "SELECT count(*) FROM collection_statistic WHERE collectorid = 1";
		// The counts before the run; each cleaner is then launched until its own table's count
		// changes.
		long collectors = rows(collector);
		long collections = rows(collection);
		assertEquals("success SUCCESS", run("api/collector/run/1"));
		runUntil("statisticcollectorcachecleaner", 10, () -> rows(collector) != collectors);
		assertTrue(rows(collector) > collectors);
		runUntil("statisticcollectioncachecleaner", 10, () -> rows(collection) != collections);
		assertTrue(rows(collection) > collections);
	}

	/** runs collector id over HTTP and waits for its result */
	static String runCollector(String id) throws Exception {
		// Like run(), but for any collector id, so orders 21 and 22 can run collectors 3 and 4.
		String collector = "MATCH (c:Collector {collectorid: '" + id + "'}) ";
		graph.execute(collector + "REMOVE c.result");
		assertTrue(call("PUT", "api/collector/run/" + id, null).contains("<type>success</type>"));
		waitFor("collector result", () -> cypher(collector + "RETURN c.result AS v") != null);
		return cypher(collector + "RETURN c.result + ' ' + c.resultcode AS v");
	}

	@Test
	@Order(21)
	void scriptConnectorCollectsTheFilesOfAFolder() throws Exception {
		// Two files of 3 and 5 bytes, which the expected result below lists as their sizes.
		File folder = new File(target, "test-files");
		delete(folder);
		folder.mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "one");
		Files.writeString(new File(folder, "b.txt").toPath(), "three");
		// the collection script in the connector's resource folder writes one data line per file
		Files.writeString(new File(target, "test-ntfs-home/res/files.sh").toPath(),
				"while [ $# -gt 0 ]; do case \"$1\" in -*) declare \"p_${1#-}=$2\"; shift 2 ;; *) shift ;; esac; done\n"
				+ "for f in \"$p_path\"/*; do echo \"\\\"name:${f##*/}\\\";\\\"size:$(stat -c %s \"$f\")\\\"\" >> \"$p_datafile\"; done\n");
		// The folder reaches the script as collector 3's path parameter.
		assertTrue(call("PUT", "api/collector/modify/3", "{\"parameters\": \"<parameters><path>"
				+ folder.getPath() + "</path></parameters>\"}").contains("<type>success</type>"));
		assertEquals("success SUCCESS", runCollector("3"));
		// The files are stored in system 9 with the name as uniqueid, sorted and joined as
		// name:size.
		assertEquals("a.txt:3,b.txt:5", cypher("MATCH (:System {systemid: '9'})-[:OWNS_FILE]->(f:File) WITH f ORDER BY f.uniqueid "
				+ "RETURN reduce(s = '', n IN collect(f.uniqueid + ':' + f.size) | s + CASE s WHEN '' THEN '' ELSE ',' END + n) AS v"));
	}

	/** stores an unenriched history entry, enriches until it is done and returns its enriched columns */
	static String enriched(String systemid, String objectcode, String source, String target) throws Exception {
		try (Statement st = sql.createStatement()) {
			// Only one row of this system may exist, because the result is read from the first
			// row.
			st.execute("DELETE FROM history WHERE systemid = '" + systemid + "'");
			st.execute("INSERT INTO history (datetime, systemid, eventtype, objecttype, objectcode, sourceobjectuniqueid, targetobjectuniqueid, data) "
					+ "VALUES (now(), '" + systemid + "', 'ADD', 'RELATION', '" + objectcode + "', '" + source + "', '" + target + "', '<data/>')");
		}
		// The row is inserted without isenriched, and the wait lasts until the helper has set it
		// to a nonzero value.
		String entry = "SELECT count(*) FROM history WHERE systemid = '" + systemid + "' AND isenriched <> 0";
		runUntil("historyenrichmenthelper", 20, () -> rows(entry) > 0);
		// concat_ws skips NULL arguments, so "1|A-1|SO-1||||" with seven fields shows that the
		// four empty columns hold empty strings, not NULL.
		try (Statement st = sql.createStatement(); ResultSet rs = st.executeQuery("SELECT concat_ws('|', isenriched, sourceobjectname, targetobjectname, "
				+ "sourceobjectpersonuniqueid, sourceobjectpersonname, targetobjectpersonuniqueid, targetobjectpersonname) FROM history WHERE systemid = '" + systemid + "'")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	@Order(17)
	void relationEntriesAreEnrichedFromTheirOwnSourceAndTarget() throws Exception {
		// The expected names are the objectid values A-1 and SO-1, not the name properties.
		graph.execute("CREATE (a:Application {systemid: '71', name: 'Payroll'}), (a)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'acc71', objectid: 'A-1', name: 'jdoe'}), "
				+ "(a)-[:OWNS_SECURITYOBJECT]->(:SecurityObject {uniqueid: 'so71', objectid: 'SO-1', name: 'Salaries'})");
		assertEquals("1|A-1|SO-1||||", enriched("71", "ACCOUNT2SO", "acc71", "so71"));

		// The user's linked person fills the target person columns, with the name formatted as
		// surname, comma, given name.
		graph.execute("CREATE (s:System {systemid: '72', name: 'Tenant'}), (s)-[:OWNS_USER]->(u:EntraIDUser:User {uniqueid: 'eu72', userid: 'pat', name: 'Pat Smith'}), "
				+ "(:Person {uniqueid: 'p72', surname: 'Smith', givenname: 'Pat'})-[:HAS_SECURITYPRINCIPAL]->(u), (s)-[:OWNS_ROLE]->(:EntraIDRole {uniqueid: 'er72', name: 'Admin'})");
		assertEquals("1|Pat Smith|Admin|||p72|Smith, Pat", enriched("72", "USER2ROLEENTRAID", "eu72", "er72"));
	}

	@Test
	@Order(18)
	void namesWithApostropheOrBackslashAreStoredAsTheyAre() throws Exception {
		// The Java literal holds four backslashes, the Cypher literal reads them as two, and the
		// stored name has one: Sales\Berlin.
		graph.execute("CREATE (s:System {systemid: '73', name: 'Mail'}), (s)-[:OWNS_DISTRIBUTIONGROUP]->(:Distributiongroup {uniqueid: 'dg73', name: 'Sales\\\\Berlin'}), "
				+ "(u:User {uniqueid: 'mu73', userid: 'pat', name: \"Pat O'Neil\"})-[:HAS_PERMISSION]->(:Mailbox)<-[:OWNS_MAILBOX]-(s), "
				+ "(:Person {uniqueid: 'p73', surname: \"O'Neil\", givenname: 'Pat'})-[:HAS_SECURITYPRINCIPAL]->(u)");
		assertEquals("1|Sales\\Berlin|Pat O'Neil|||p73|O'Neil, Pat", enriched("73", "DISTGROUP2MANAGER", "dg73", "mu73"));
	}

	@Test
	@Order(19)
	void entriesWithoutEnrichmentLeaveTheBatchToTheEntriesAfterThem() throws Exception {
		graph.execute("CREATE (a:Application {systemid: '75', name: 'Billing'}), (a)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'acc75', objectid: 'A-5', name: 'jdoe'}), "
				+ "(a)-[:OWNS_SECURITYOBJECT]->(:SecurityObject {uniqueid: 'so75', objectid: 'SO-5', name: 'Invoices'})");
		try (Statement st = sql.createStatement()) {
			st.execute("DELETE FROM history WHERE systemid = '75'");
			// two events of a kind that has no enrichment helper, then one that has
			for (String objectcode : new String[] { "SP2GROUPAZUREAD", "SP2GROUPAZUREAD", "ACCOUNT2SO" }) {
				// Three rows of system 75 in id order: two of a kind without an enrichment helper,
				// then one that has a helper.
				st.execute("INSERT INTO history (datetime, systemid, eventtype, objecttype, objectcode, sourceobjectuniqueid, targetobjectuniqueid, data) "
						+ "VALUES (now(), '75', 'ADD', 'RELATION', '" + objectcode + "', 'acc75', 'so75', '<data/>')");
			}
		}
		// the enrichment of these three entries in batches of two
		CollectorEngine.historydb = new Database(Database.type_MYSQL, "127.0.0.1", "3306", "daccord", "security", "security");
		CollectorEngine.systemdb = graph;
		// The query takes the two lowest ids, which are the two rows without a helper. Enriching
		// the third row proves the work goes past this first batch.
		DatabaseAction batch = new DatabaseAction(CollectorEngine.historydb, new Query("select id, systemid, sourceobjectuniqueid, targetobjectuniqueid, "
				+ "objecttype, objectcode, eventtype, data from history where systemid = '75' and isenriched = 0 order by id limit 2"));
		new HistoryEnrichmentHelper("1").executeSubset(3, new AtomicInteger(0), null, batch, batch.getSearchRecordsXML("history", "entry"));
		// The history connection opened for this test is closed after the call.
		CollectorEngine.historydb.destroy();
		assertEquals(1, rows("SELECT count(*) FROM history WHERE systemid = '75' AND objectcode = 'ACCOUNT2SO' AND isenriched = 1 AND sourceobjectname = 'A-5'"));
	}

	@Test
	@Order(22)
	void csvConnectorCollectsTheCollectorsCsvFile() throws Exception {
		File folder = new File(target, "test-csv-files");
		delete(folder);
		folder.mkdirs();
		// The second line contains a non-ASCII character; Files.writeString writes UTF-8, and the
		// check below expects it unchanged.
		Files.writeString(new File(folder, "accounts.csv").toPath(), "login;name\nmmueller;Max M\u00fcller\njdoe;Jane Doe\n");
		assertTrue(call("PUT", "api/collector/modify/4", "{\"parameters\": \"<parameters><workpath>" + folder.getPath()
				+ "</workpath></parameters>\"}").contains("<type>success</type>"));
		assertEquals("success SUCCESS", runCollector("4"));
		// the connector's log of the run is fetched into the engine's log folder
		call("GET", "api/collector/connectorlogfile/4?logfilename=Collector_CSV_accounts_connector.log", null);
		assertTrue(new File(target, "test-work/logs/Collector_CSV_accounts_connector.log").isFile());
		// A log name that does not exist at the connector is answered with
		// ERROR_DOWNLOAD_DATAFILE.
		assertTrue(call("GET", "api/collector/connectorlogfile/4?logfilename=missing.log", null).contains("ERROR_DOWNLOAD_DATAFILE"));
		// The accounts of system 10 take the first CSV column as uniqueid and the second as name.
		assertEquals("jdoe:Jane Doe,mmueller:Max M\u00fcller", cypher("MATCH (:System {systemid: '10'})-[:OWNS_ACCOUNT]->(a:Account) WITH a ORDER BY a.uniqueid "
				+ "RETURN reduce(s = '', n IN collect(a.uniqueid + ':' + a.name) | s + CASE s WHEN '' THEN '' ELSE ',' END + n) AS v"));

		// a file the connector's check cannot read ends the run in error
		new File(folder, "accounts.csv").delete();
		// With the file deleted, the next run ends in error.
		assertTrue(runCollector("4").startsWith("error "));
	}

	@Test
	@Order(36)
	void aConnectorServiceOfAHigherVersionUpdatesTheStoredConnector() throws Exception {
		// the engine's classes of this test on its system database: the stored connector has 2.10, the service 3.1
		graph.execute("MERGE (:Daccord {daccordid: '1', version: '213'})");
		// A stored connector with a lower version, linked to engine 1.
		graph.execute("MATCH (ce:CollectorEngine {engineid: '1'}) CREATE (ce)<-[:BELONGS_TO]-(:Connector {connectorid: '36', name: 'Versions', version: '2.10'})");
		// ConnectorManager uses the engine's static fields, so they are set by hand.
		CollectorEngine.systemdb = graph;
		CollectorEngine.engine = new Engine("1");
		CollectorEngine.dac = new Daccord();
		ConnectorManager.initializeConnector("Versions", "", "remote", "", "3.1", "", "2.1.3", "", "get", "", "", "");
		// The stored version is replaced by the service's version and the state becomes running.
		assertEquals("3.1 running", cypher("MATCH (c:Connector {connectorid: '36'}) RETURN c.version + ' ' + c.state AS v"));
	}

	@Test
	@Order(37)
	void resumingACollectorThatDoesNotExistIsAnError() throws Exception {
		// A resume request for a collector id that does not exist answers with an error type.
		assertTrue(call("PUT", "api/collector/resume/99", null).contains("<type>error</type>"));
	}
}
