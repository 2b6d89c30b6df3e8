/*
 * Starts an embedded graph database on a free bolt port and seeds it from a Cypher file. Copies
 * the shipped home folder beside it, with that port swapped in and a second policy package added.
 * Then starts the gadget host and calls the gadget's HTTP API as the seeded user. The tests share
 * the database, host and base URL through static fields and build on each other's changes, so the
 * method orderer runs them by their Order values: packages installed in the second test are
 * updated and deleted there and in the fifth.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Active Directory gadget as the host deploys it, on an embedded system database with the data of
 * activedirectory.cypher and the history database on the local MariaDB; its API called as jdoe (seed).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveDirectoryTest {

	/**
	 * Every file the test writes lies under this folder; home is the copy the host is pointed at.
	 */
	static final File target = new File("target").getAbsoluteFile();
	static final File home = new File(target, "test-home");
	/**
	 * Set in start, closed in stop and shared by every test.
	 */
	static Server server;
	static Graph graph;
	static String base;
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// Both folders are removed first, so a previous run's database and home do not carry into
		// this one.
		delete(new File(target, "test-neo4j"));
		delete(home);
		int bolt;
		// Binding port 0 lets the operating system pick a free port; the socket is closed again at
		// once so the embedded database can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// Seeds the records that the assertions below look up.
		graph.execute(new File("src/test/resources/activedirectory.cypher"), Map.of());

		// the shipped home on this bolt port, with a second policy package
		try (Stream<Path> paths = Files.walk(Path.of("home"))) {
			// Files.walk yields a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Relativizing against home and resolving under the test home mirrors the tree,
				// e.g. home/config.xml becomes target/test-home/config.xml.
				Path to = home.toPath().resolve(Path.of("home").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		// The copied config.xml is overwritten with the shipped one, whose >7687< text now holds
		// the chosen bolt port, so the host reaches the embedded database.
		Files.writeString(home.toPath().resolve("config.xml"), Files.readString(Path.of("home/config.xml")).replace(">7687<", ">" + bolt + "<"));
		Path groups = Path.of("src/test/resources/policypackages/activedirectory/groups");
		// A groups package with policies 42 and 43 is added beside the shipped ones, so the second
		// test has two packages to install.
		Files.createDirectories(home.toPath().resolve("res/policypackages/activedirectory/groups/policies"));
		for (String f : new String[] { "policypackage.xml", "policies/42.xml", "policies/43.xml" }) {
			Files.copy(groups.resolve(f), home.toPath().resolve("res/policypackages/activedirectory/groups/" + f));
		}
		// Set before the host starts, so the gadget finds the test home through it.
		System.setProperty("DAC_ACTIVEDIRECTORY_HOME", home.getPath());

		// Port 0 again lets the host take a free port, which GadgetHost.port reports for the base
		// URL.
		server = GadgetHost.start(0, new File("."));
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/activedirectory/api/";
	}

	@AfterAll
	static void stop() throws Exception {
		// The host is stopped before the database it uses, and the graph connection before the
		// embedded server.
		server.stop();
		graph.destroy();
		EmbeddedNeo4j.stop();
	}

	/**
	 * Paths are sorted in reverse, so every file and subfolder is deleted before its parent; a
	 * missing folder is left alone and a failed delete is ignored.
	 */
	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Sends an empty-bodied request with Basic authentication built from user:password, so tests
	 * can try wrong credentials; it asserts nothing about the status.
	 */
	static HttpResponse<String> send(String method, String path, String user, String password) throws Exception {
		String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic " + auth)
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Calls as the seeded user and fails the test on any status other than 200, showing the body.
	 */
	static String call(String method, String path) throws Exception {
		HttpResponse<String> response = send(method, path, "jdoe", "secret");
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Appends AS v to the given Cypher, so the query must end in a RETURN expression; column v is
	 * read as a string.
	 */
	static String value(String cypher) throws Exception {
		return graph.getString(cypher + " AS v", "v");
	}

	@Test
	@Order(1)
	void startsRegistersThePackageAndAuthenticatesThroughItsHandler() throws Exception {
		assertTrue(call("GET", "integrationpackage/status").contains("<initsuccess>SUCCESS</initsuccess>"));
		// The integration package 2 record must hold system type, configuration status and portal
		// id, joined by spaces.
		assertEquals("ActiveDirectoryDomain ready 1", value("MATCH (i:Integrationpackage {integrationpackageid: '2'})<-[:INTEGRATES]-(p:Portal) "
				+ "RETURN i.systemtypeid + ' ' + i.configurationstatus + ' ' + i.portalid"));
		// Only the API account with its configured password passes; the same account using its own
		// name as password gets 401, in either case.
		assertEquals(200, send("GET", "integrationpackage/status", "daccord", "<API_PASSWORD>").statusCode());
		assertEquals(401, send("GET", "integrationpackage/status", "daccord", "daccord").statusCode());
		assertEquals(401, send("GET", "integrationpackage/status", "DACCORD", "DACCORD").statusCode());
		// A known user with a wrong password is refused, with the session authentication error
		// code in the body.
		HttpResponse<String> wrong = send("GET", "integrationpackage/status", "jdoe", "wrong");
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.body().contains("ERROR_AUTHENTICATE_SESSION"));
	}

	@Test
	@Order(2)
	void policyPackagesAreInstalledUpdatedAndDeleted() throws Exception {
		// Both the shipped users package and the groups package copied in by start must be offered
		// for installation.
		String installable = call("GET", "policypackage?installable=true&category=activedirectory");
		assertTrue(installable.contains("<name>users</name>") && installable.contains("<name>groups</name>"), installable);
		assertTrue(call("GET", "policypackage/definition?category=activedirectory&name=groups").contains("<version>213</version>"));

		// the Active Directory package is not installed yet
		assertTrue(call("GET", "integrationpackage/components?languagecode=en").contains("<statusmessage>WARNING_POLICYPACKAGE_NOTCONFIGURED<"));
		// Installing users and then groups gives them ids 4 and 5, so policy 41 belongs to 4 and
		// policies 42 and 43 to 5; the reduce joins the id:packageid pairs with single spaces.
		assertTrue(call("POST", "policypackage?category=activedirectory&name=users").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		assertTrue(call("POST", "policypackage?category=activedirectory&name=groups").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		assertEquals("41:4 42:5 43:5", value("MATCH (p:Policy)-[:BELONGS_TO]->(pp:Policypackage) WITH p, pp ORDER BY p.policyid "
				+ "RETURN reduce(s = '', x IN collect(p.policyid + ':' + pp.policypackageid) | s + CASE WHEN s = '' THEN '' ELSE ' ' END + x)"));
		// a name outside the package directory is refused
		assertTrue(call("POST", "policypackage?category=activedirectory&name=../../database").contains("<type>error</type>"));
		// Package 5 shows in the general list and package 4 in the integration package's own list.
		assertTrue(call("GET", "policypackage").contains("<policypackageid>5</policypackageid>"));
		assertTrue(call("GET", "integrationpackage/policypackages").contains("<policypackageid>4</policypackageid>"));

		// an older installed version asks for the update, which brings the definition's version
		graph.execute("MATCH (pp:Policypackage {policypackageid: '4'}) SET pp.version = '212'");
		// Lowering the stored version to 212, below the definition's 213, makes the package offer
		// an update and the components report WARNING_UPDATE_REQUIRED.
		assertTrue(call("GET", "policypackage//4").contains("<update>"));
		assertTrue(call("GET", "integrationpackage/components?languagecode=en").contains("<status>WARNING_UPDATE_REQUIRED</status>"));
		// Updating package 4 with policy 41 writes the definition's version back, after which no
		// update is offered.
		assertTrue(call("PUT", "policypackage/updatepolicypackage/4?category=activedirectory&name=users&policyids=41").contains("SUCCESS_POLICYPACKAGE_UPDATE"));
		assertEquals("213", value("MATCH (pp:Policypackage {policypackageid: '4'}) RETURN pp.version"));
		assertFalse(call("GET", "policypackage//4").contains("<update>"));

		// Deleting package 5 must also remove its policies 42 and 43; a delete with no id answers
		// ERROR_RESOURCEID_MISSING.
		assertTrue(call("DELETE", "policypackage//5").contains("<type>success</type>"));
		assertEquals("0", value("MATCH (p:Policy) WHERE p.policyid IN ['42', '43'] RETURN toString(count(p))"));
		assertTrue(call("DELETE", "policypackage").contains("ERROR_RESOURCEID_MISSING"));
	}

	@Test
	@Order(3)
	void systemtypeReportsItsDomainsAndComponents() throws Exception {
		// Two systems of this type are counted, and languagecode de returns the German description
		// text.
		String systemtype = call("GET", "integrationpackage/systemtype?languagecode=de&systemtypeid=ActiveDirectoryDomain");
		assertTrue(systemtype.contains("<count>2</count>") && systemtype.contains("Von Microsoft"), systemtype);
		// no connector 2 in the system: not configured
		assertTrue(systemtype.contains("WARNING_CONNECTOR_NOTCONFIGURED") && systemtype.contains("<status>WARNING_NOT_CONFIGURED</status>"), systemtype);
		// An unknown system type id yields no systemtype element.
		assertFalse(call("GET", "integrationpackage/systemtype?languagecode=de&systemtypeid=EntraIDTenant").contains("<systemtype>"));
		assertTrue(call("GET", "integrationpackage/overview?languagecode=en").contains("This is the ActiveDirectory Integrationpackage"));
	}

	@Test
	@Order(4)
	void relatedSecurityPrincipalsAreFound() throws Exception {
		// The seeded data leads from entry e1 in system 30 to principal u1, and an unknown id
		// yields no element; the seeded user's own principals include u1 but not u2.
		String related = call("GET", "integrationpackage/relatedsecurityprincipal?systemid=30&uniqueid=e1");
		assertTrue(related.contains("<relatedsecurityprincipal><name>jane</name><status>enabled</status><uniqueid>u1</uniqueid>"), related);
		assertFalse(call("GET", "integrationpackage/relatedsecurityprincipal?systemid=30&uniqueid=nobody").contains("<relatedsecurityprincipal>"));
		String forperson = call("GET", "integrationpackage/relatedsecurityprincipalsforperson?uniqueid=jdoe");
		assertTrue(forperson.contains("<uniqueid>u1</uniqueid>") && !forperson.contains("<uniqueid>u2</uniqueid>"), forperson);
	}

	@Test
	@Order(5)
	void deletingAPolicyPackageAnswersItsStatusCode() throws Exception {
		// Runs last, on package 4, which the second test installed and updated, and expects the
		// delete's own success code.
		assertTrue(call("DELETE", "policypackage//4").contains("SUCCESS_POLICYPACKAGE_DELETE"));
	}
}
