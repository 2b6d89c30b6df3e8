/*
 * Runs the policies gadget and the gadget of ../002_gadget together in the gadget host, on an
 * embedded graph database filled from policies.cypher, and drives the policies gadget over HTTP as
 * a logged-in user. start() builds both homes with the test's bolt port, points the two home
 * properties at them, starts the mail server and the host, and logs in once through a shared
 * HttpClient whose cookie manager keeps the session for every later command. The ordered tests
 * then install, update and delete a policy package, change policies and their mail settings, and
 * send a test mail that the mail server records; each test reads the graph state the earlier ones
 * left.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.security.Encryption;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * The policies gadget as the host deploys it, beside the Active Directory gadget (integration package 2,
 * ../002_gadget) whose policy packages it manages, on an embedded system database with the data of
 * policies.cypher, the history database on the local MariaDB and the mail server that the host starts at the
 * system's mail host and port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PoliciesTest {

	/**
	 * Every working folder of the test lives below this absolute folder.
	 */
	static final File target = new File("target").getAbsoluteFile();
	static Server server;
	static Graph graph;
	static GreenMail mail;
	static String base;
	/**
	 * Shared by all tests; its cookie manager carries the session of the login in start().
	 */
	static HttpClient client;

	/**
	 * Port 0 makes the system pick a free port, which is released again before the caller binds
	 * it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** the module's shipped home below target/, on this bolt port */
	static String home(String module, String name, int bolt) throws Exception {
		// For example, home(".", "test-home", bolt) copies ./home to target/test-home, and every
		// ">7687<" in its files becomes the given bolt port.
		Path home = new File(target, name).toPath();
		try (Stream<Path> paths = Files.walk(Path.of(module, "home"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = home.resolve(Path.of(module, "home").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.writeString(to, Files.readString(p).replace(">7687<", ">" + bolt + "<"));
			}
		}
		return home.toString();
	}

	@BeforeAll
	static void start() throws Exception {
		// Removes the database and both homes from an earlier run.
		for (String dir : new String[] { "test-neo4j", "test-home", "test-home-ad" }) delete(new File(target, dir));
		int bolt = freePort();
		// The host's port is chosen up front because the data loaded below already names the
		// second gadget's URL on it.
		int port = freePort();
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// The script gets three parameters: a further free port for mail, the URL under which this
		// host serves the second gadget, and the mail user password in encrypted form.
		graph.execute(new File("src/test/resources/policies.cypher"), Map.of("mailport", String.valueOf(freePort()),
				"adurl", "http://127.0.0.1:" + port + "/activedirectory/", "mailuserpw", Encryption.encrypt("", "localhash")));
		// Started after the data is loaded, since the host takes the mail host and port from the
		// system data.
		mail = GadgetHost.startMail(bolt, 0);

		// Both home properties are set before the host starts the gadgets.
		System.setProperty("DAC_POLICIES_HOME", home(".", "test-home", bolt));
		System.setProperty("DAC_ACTIVEDIRECTORY_HOME", home("../002_gadget", "test-home-ad", bolt));
		server = GadgetHost.start(port, new File("."), new File("../002_gadget"));
		base = "http://127.0.0.1:" + port + "/policies/";
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// If this login fails, start() fails and none of the tests run.
		assertEquals(200, login("jdoe", "secret").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		graph.destroy();
		mail.stop();
		EmbeddedNeo4j.stop();
	}

	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * The form body is built without URL encoding, so user and password must not contain "&", "="
	 * or "%".
	 */
	static HttpResponse<String> login(String user, String password) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + "login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** a command of the page as the logged-in user */
	static String command(String method, String query) throws Exception {
		// The query is appended as given, so callers pass values that are already encoded, such as
		// %20 for spaces in a schedule; a status other than 200 fails the test and shows the body.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "command.html?method=" + method + "&" + query)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * " AS v" is appended, so the cypher has to end in a RETURN expression without an alias; a
	 * missing row gives null.
	 */
	static String value(String cypher) throws Exception {
		return graph.getString(cypher + " AS v", "v");
	}

	@Test
	@Order(1)
	void loginGoesThroughItsAuthenticationHandler() throws Exception {
		// A client without the session cookie has to be refused on the protected page.
		HttpClient anonymous = HttpClient.newHttpClient();
		assertEquals(401, anonymous.send(HttpRequest.newBuilder(URI.create(base + "command.html?method=getMailServerConfiguration")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		// A separate client with its own cookies, so the failed login leaves the shared session
		// alone.
		HttpResponse<String> wrong = HttpClient.newBuilder().cookieHandler(new CookieManager()).build().send(HttpRequest.newBuilder(URI.create(base + "login"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=jdoe&password=wrong")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.body().contains("ERROR_AUTHENTICATE_SESSION"));
		String config = command("getMailServerConfiguration", "");
		// The reported mail port has to be the port of the mail server started above.
		assertTrue(config.contains("<mailhost>127.0.0.1</mailhost><mailport>" + mail.getSmtp().getPort() + "</mailport>"), config);
	}

	@Test
	@Order(2)
	void policyPackagesOfTheIntegrationPackageAreInstalledUpdatedAndDeleted() throws Exception {
		String installable = command("getInstallablePolicypackages", "category=activedirectory&languagecode=en");
		assertTrue(installable.contains("<name>users</name><importdirectory>") && installable.contains("<integrationpackageid>2</integrationpackageid>"), installable);
		String definition = command("getPolicypackageDefinition", "integrationpackageid=2&category=activedirectory&name=users");
		assertTrue(definition.contains("<version>213</version>"), definition);

		command("createPolicypackage", "integrationpackageid=2&category=activedirectory&name=users");
		// Expects exactly one policy in an activedirectory package: policy 41 in package 4.
		assertEquals("4 41", value("MATCH (p:Policy)-[:BELONGS_TO]->(pp:Policypackage {category: 'activedirectory'}) RETURN pp.policypackageid + ' ' + p.policyid"));
		String packages = command("getPolicypackages", "category=activedirectory&languagecode=en");
		assertTrue(packages.contains("<name>users</name>") && packages.contains("<policypackageid>4</policypackageid>"), packages);
		assertTrue(command("getPolicypackagesFromDatabase", "").contains("<name>base</name>"));
		assertTrue(command("getPolicypackageCategoriesFromDatabase", "").contains("<category>accounts</category></category><category><category>activedirectory"));
		assertTrue(command("getAllPolicypackages", "category=accounts").contains("<policypackageid>1</policypackageid>"));
		// the system's own packages (integration package 0) have no system gadget here: nothing comes back
		assertFalse(command("getPolicypackageDefinition", "integrationpackageid=0&category=activedirectory&name=users").contains("<policypackage>"));

		// Setting the version back to 212 gives the update something to do; afterwards it has to
		// read 213 again.
		graph.execute("MATCH (pp:Policypackage {policypackageid: '4'}) SET pp.version = '212'");
		assertTrue(command("updatePolicypackage", "integrationpackageid=2&policypackageid=4&category=activedirectory&name=users&policyids=41")
				.contains("SUCCESS_POLICYPACKAGE_UPDATE"));
		assertEquals("213", value("MATCH (pp:Policypackage {policypackageid: '4'}) RETURN pp.version"));
		assertTrue(command("deletePolicypackage", "integrationpackageid=2&policypackageid=4").contains("SUCCESS_POLICYPACKAGE_DELETE"));
		// Deleting the package also removes its policy, so the query finds no row.
		assertEquals(null, value("MATCH (p:Policy {policyid: '41'}) RETURN p.policyid"));
	}

	@Test
	@Order(3)
	void policiesAreEnabledDisabledModifiedAndFiltered() throws Exception {
		assertTrue(command("enablePolicy", "policyid=2").contains("SUCCESS_POLICY_ENABLE"));
		assertTrue(command("disablePolicy", "policyid=1").contains("SUCCESS_POLICY_DISABLE"));
		// An unknown id such as 999 gives the error message, not an HTTP error.
		assertTrue(command("disablePolicy", "policyid=999").contains("ERROR_POLICY_DISABLE"));
		assertEquals("disabled enabled", value("MATCH (a:Policy {policyid: '1'}), (b:Policy {policyid: '2'}) RETURN a.state + ' ' + b.state"));

		// an all-zero schedule is stored as no schedule
		assertTrue(command("modifyPolicy", "policyid=2&schedule=0%200%200%200%200&loglevel=DEBUG&statisticmaxnumberofdays=30&level_high_comparevalue1=3&param1_value=adm")
				.contains("SUCCESS_POLICY_MODIFY"));
		command("modifyPolicy", "policyid=1&schedule=0%203%20*%20*%20*&loglevel=INFO&statisticmaxnumberofdays=10");
		// The all-zero schedule of policy 2 is an empty string, so the result starts with "|";
		// policy 1 keeps "0 3 * * *".
		assertEquals("|DEBUG|3|adm|0 3 * * *", value("MATCH (a:Policy {policyid: '2'}), (b:Policy {policyid: '1'}) "
				+ "RETURN a.schedule + '|' + a.loglevel + '|' + a.level_high_comparevalue1 + '|' + a.param1_value + '|' + b.schedule"));
		assertTrue(command("getPolicyDetails", "policyid=2").contains("<name>Admins</name>"));

		// Paging with page 1 and size 10, so the count of 1 covers all inactive accounts policies.
		String inactive = command("filterAllPolicies", "ftState=inactive&ftCategory=accounts&page=1&size=10");
		assertTrue(inactive.contains("<count>1</count>") && inactive.contains("<policyid>1</policyid>"), inactive);
		assertTrue(command("filterAllPolicies", "ftState=active&page=1&size=10").contains("<policyid>2</policyid>"));
		String counts = command("getPoliciesQuickFilterCounts", "category=accounts");
		assertTrue(counts.contains("<result>error</result><count>1</count>") && counts.contains("<result>success</result><count>1</count>"), counts);
	}

	@Test
	@Order(4)
	void mailConfigurationIsChangedAndTheTestmailSentToTheSmtpServer() throws Exception {
		// mailfrom is left empty; the test mail further down then comes from the global sender
		// noreply@localhost.
		assertTrue(command("modifyPolicyMailconfiguration", "policyid=1&mailfrom=&mailto=owner@localhost&mailtocc=cc@localhost&mailsendlevel=high&mailresendinterval=daily")
				.contains("SUCCESS_POLICY_MODIFY_MAILCONFIGURATION"));
		assertTrue(command("enablePolicyMailconfiguration", "policyid=1").contains("SUCCESS_POLICY_ENABLE_MAILCONFIGURATION"));
		String config = command("getPolicyMailConfiguration", "policyid=1");
		assertTrue(config.contains("<mailto>owner@localhost</mailto>") && config.contains("<globalmailfrom>noreply@localhost</globalmailfrom>"), config);
		assertTrue(command("disablePolicyMailconfiguration", "policyid=2").contains("SUCCESS_POLICY_DISABLE_MAILCONFIGURATION"));

		assertTrue(command("sendNotificationTestmail", "policyid=1&mailto=tester@localhost").contains("SUCCESS_POLICY_SEND_MAIL"));
		// Exactly one message, since nothing earlier in this run sends mail.
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Policy Orphans", received[0].getSubject());
		assertEquals("noreply@localhost", received[0].getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("accounts: alpha;beta;"), GreenMailUtil.getBody(received[0]));

		// mail switched off in the system: the test mail is refused
		graph.execute("MATCH (d:Daccord {daccordid: '1'}) SET d.mailenabled = 'false'");
		// With mail switched off for the system, the refused mail leaves the count at one.
		assertTrue(command("sendNotificationTestmail", "policyid=1&mailto=tester@localhost").contains("ERROR_POLICY_SEND_MAIL"));
		assertEquals(1, mail.getReceivedMessages().length);
	}
}
