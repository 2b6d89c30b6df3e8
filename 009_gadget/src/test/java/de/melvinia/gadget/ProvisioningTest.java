/*
 * Runs the provisioning gadget end to end on a host, together with an embedded graph database, a
 * local Kafka broker and an SMTP server that the test starts itself. Setup seeds the graph, points
 * the gadget at the broker and the mail port, and logs in once. The HTTP client then keeps that
 * session cookie for every later page call. The tests run in their @Order sequence and share
 * static state: the server, the graph, the producer, the cookie, and the nodes and mails that
 * earlier tests leave behind. Each job is driven by a page command, an API call with basic
 * authentication, or a Kafka event whose effect is polled in the graph.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.EventDTO.EntityType;
import de.melvinia.plugin.daccordevent.EventDTO.EventType;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.LocalKafkaBroker;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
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
 * The provisioning gadget as the host deploys it (with the IAM task handler of 016 on its class path), on an
 * embedded system database with the data of provisioning.cypher, a local Kafka broker and an SMTP server of the
 * test. Its jobs run over HTTP (logged in as Jane Doe) and through its event consumers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProvisioningTest {

	/**
	 * Absolute, so the symbolic link made in module gets a full target path; a relative target
	 * would be resolved against the link's own folder below target/it.
	 */
	static final File target = new File("target").getAbsoluteFile();
	/**
	 * Set once in start and shared by all tests; the tests that start their own host only use a
	 * local Server and stop it in finally.
	 */
	static Server server;
	static String base;
	static Graph graph;
	static int bolt;
	static GreenMail mail;
	static KafkaProducer<String, String> producer;
	/**
	 * The CookieManager keeps the session cookie that the login in start receives, so page, html
	 * and post all run as that logged-in user; api builds a client of its own without cookies, so
	 * only its basic authentication counts there.
	 */
	static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * The order matters: the SMTP port must exist before it is written into the graph, and the
	 * broker address must be set as a system property before GadgetHost.start, so that code in
	 * this JVM reading it during start sees it.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Removes the leftovers of a previous run first; module would otherwise fail, because
		// createSymbolicLink and Files.copy without options throw when their target already
		// exists.
		delete(new File(target, "test-neo4j"));
		delete(new File(target, "test-kafka"));
		delete(new File(target, "it"));
		// Port 0 lets the SMTP server bind any free port; the real port is read back through
		// getSmtp().getPort() when the graph is updated.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		bolt = freePort();
		// The database listens on the free bolt port; the gadget homes are patched to this port by
		// module.
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// Seeds the graph from provisioning.cypher, which the tests rely on: applications 7 and 8,
		// the integration package 100, the persons and accounts.
		graph.execute(new File("src/test/resources/provisioning.cypher"), Map.of());
		// Stores the SMTP port as a string on the seeded node with id '1', so the gadget's mails
		// reach this test's server.
		graph.execute("MATCH (d:Daccord {daccordid: '1'}) SET d.mailport = $port", Map.of("port", String.valueOf(mail.getSmtp().getPort())));
		String kafka = LocalKafkaBroker.start(freePort(), new File(target, "test-kafka"));
		System.setProperty("kafka.bootstrap.servers", kafka);
		Properties props = new Properties();
		props.put("bootstrap.servers", kafka);
		// String serializers on both sides, since event sends each event collection as its JSON
		// text.
		producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());

		// Port 0 again; base is built from the port the host actually bound and ends in the
		// gadget's context path /provisioning/.
		server = GadgetHost.start(0, module("provisioning", "home", bolt));
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/provisioning/";
		// A successful login answers with a success element in its XML; the session it opens is
		// what every page call depends on.
		String login = post("login", "username=jdoe&password=secret");
		assertTrue(login.contains("<type>success</type>"), login);
	}

	/**
	 * The host goes down first, before the producer, the graph connection, mail, the database and
	 * the broker that the gadget talks to.
	 */
	@AfterAll
	static void stop() throws Exception {
		server.stop();
		producer.close();
		graph.destroy();
		mail.stop();
		EmbeddedNeo4j.stop();
		LocalKafkaBroker.stop();
	}

	// helpers

	static int freePort() throws Exception {
		// The OS picks the port and the socket is closed again on return, so the caller can bind
		// it; another process could still take it in the meantime.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** a deployable folder below target/it with a copy of the home on the test's bolt port (and the gadget.properties) */
	static File module(String name, String home, int bolt) throws Exception {
		// Reads gadget.properties from the working directory and uses it unchanged for the module.
		return module(name, home, bolt, Files.readString(Path.of("gadget.properties")));
	}

	/**
	 * Builds target/it/<name> as a deployable folder: target/classes links to this build's
	 * classes, classpath.txt is copied, and the home is copied with its bolt port patched. A
	 * second call with the same name fails, because the link and copies already exist.
	 */
	static File module(String name, String home, int bolt, String properties) throws Exception {
		File module = new File(target, "it/" + name);
		new File(module, "target").mkdirs();
		// A link instead of a copy, so every module runs the classes of the current build.
		Files.createSymbolicLink(module.toPath().resolve("target/classes"), target.toPath().resolve("classes"));
		Files.copy(target.toPath().resolve("classpath.txt"), module.toPath().resolve("target/classpath.txt"));
		copy(Path.of(home), module.toPath().resolve("home"));
		Path config = module.toPath().resolve("home/config.xml");
		// Example: with bolt 54321 the text "<systemdbport>7687<" becomes "<systemdbport>54321<";
		// a config without that exact text stays unchanged, and passing 7687 keeps the port as it
		// is.
		Files.writeString(config, Files.readString(config).replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<"));
		Files.writeString(module.toPath().resolve("gadget.properties"), properties);
		return module;
	}

	static Servlet deployed(String path) throws Exception {
		return servlet(server, path);
	}

	static String status(String path) throws Exception {
		Servlet gadget = deployed(path);
		// Reads the public static fields status and statuscode of the gadget's class by
		// reflection; get(null) only works because the fields are static, and getField only finds
		// public ones. A started gadget gives "success SUCCESS".
		return gadget.getClass().getField("status").get(null) + " " + gadget.getClass().getField("statuscode").get(null);
	}

	/** a page command as XML */
	static String page(String method, String... parameters) throws Exception {
		// Parameters come as name, value pairs; only the values are URL-encoded. For example,
		// page("m", "a", "b c") requests command.xml?method=m&a=b+c.
		StringBuilder query = new StringBuilder("command.xml?method=" + method);
		// The i + 1 < length bound skips a trailing name that has no value.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
		}
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + query)).build(), HttpResponse.BodyHandlers.ofString());
		// Every page command must answer 200; on failure the body becomes the assertion message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static String html(String path) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
		// Returns the status code and body without asserting, so callers can check codes such as
		// 404 with startsWith.
		return response.statusCode() + " " + response.body();
	}

	static String post(String path, String form) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		// Same form as html; the login in start and the failed login check the code through this
		// prefix.
		return response.statusCode() + " " + response.body();
	}

	/** an API call with basic authentication */
	static String api(String method, String path, String user, String password) throws Exception {
		// Builds a new HttpClient without a cookie handler so the page session is not sent; the
		// header carries Base64 of "user:password" in UTF-8, and the request has no body whatever
		// its method.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "api/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}

	static String cypher(String statement) throws Exception {
		// Every query in this test returns its single value in a column named v, which this reads
		// as a string.
		return graph.getString(statement, "v");
	}

	/** sends one event collection to a topic and waits until the condition query returns true */
	static void event(String topic, String condition, EventDTO... events) throws Exception {
		// All given events go into one collection and are sent as one record.
		EventCollectionDTO collection = new EventCollectionDTO("1", "test");
		for (EventDTO e : events) collection.addEvent(e);
		// get() waits for the broker's acknowledgement, so polling only starts once the record is
		// written.
		producer.send(new ProducerRecord<>(topic, collection.toJson())).get();
		// Polls up to 120 times with 500 ms pauses, about 60 seconds; the final assertion runs the
		// query once more, so a timeout fails with the condition as its message.
		for (int i = 0; i < 120 && !"true".equals(cypher(condition)); i++) Thread.sleep(500);
		assertEquals("true", cypher(condition), condition);
	}

	static EventDTO node(String label, EventType type, String guid, String status, String oldstatus) {
		// Each event gets an id from System.nanoTime and carries the node's guid with its label as
		// the only label; a null status sends no property event, otherwise the status changes from
		// oldstatus to status.
		EventDTO event = new EventDTO(String.valueOf(System.nanoTime()), label, EntityType.NODE, type, null).setSourcenode(guid, null, Set.of(label));
		return status == null ? event : event.addPropertyEvent(new PropertyEventDTO("status", oldstatus, status));
	}

	/**
	 * A relation event from the source node to the target node, each with one label.
	 */
	static EventDTO relation(String name, EventType type, String source, String sourcelabel, String target, String targetlabel) {
		return new EventDTO(String.valueOf(System.nanoTime()), name, EntityType.RELATION, type, null).setSourcenode(source, null, Set.of(sourcelabel))
				.setTargetnode(target, null, Set.of(targetlabel));
	}

	/**
	 * A missing folder returns early, because Files.walk would throw. Reverse order puts children
	 * before their parents, so each folder is already empty when it is deleted; failed deletes are
	 * ignored.
	 */
	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Files.walk visits a folder before its contents, so each directory exists before its files
	 * are copied into it.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Log files of the source home are left out of the copy.
				if (file.toString().endsWith(".log")) continue;
				// Resolves the relative path as a string, so paths of the walk's file system
				// resolve against the target.
				Path copy = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.copy(file, copy);
			}
		}
	}

	// jobs

	@Test
	@Order(1)
	void startsConfiguresItsIntegrationpackageAndListens() throws Exception {
		// The first test sees the state left by start: the gadget reports success, its package 100
		// is ready with five consumed topics, and its policy and report are scheduled.
		assertEquals("success SUCCESS", status("/provisioning"));
		assertEquals("5", cypher("MATCH (:Integrationpackage {integrationpackageid:'100', configurationstatus:'ready'})-[:CONSUMES]->(t:Topic) RETURN toString(count(t)) AS v"));
		assertEquals("scheduled", cypher("MATCH (p:Policy)-[:BELONGS_TO]->(:Policypackage {policypackageid:'100p0'}) RETURN p.status AS v"));
		assertEquals("scheduled", cypher("MATCH (r:Report)-[:BELONGS_TO]->(:Reportpackage {reportpackageid:'100r0'}) RETURN r.status AS v"));
		// Exactly one package node with id 100, so starting did not create a second one.
		assertEquals("1", cypher("MATCH (:Integrationpackage {integrationpackageid:'100'}) RETURN toString(count(*)) AS v"));
	}

	@Test
	@Order(2)
	void provisioningConfigurationsAreKeptOverThePages() throws Exception {
		// Configurations get ids in the order they are added; later steps and tests rely on 1
		// being the internal one for application 7 and 2 the manual one for applications 8 and 9.
		assertTrue(page("addProvisioningConfiguration", "name", "IAM internal", "description", "accounts in IAM", "provisioningtype", "internal",
				"class", "de.melvinia.gadget.IAMProvisioningTaskHandler", "responsible", "1_Person_jdoe", "applications", "7").contains("SUCCESS_PROVISIONINGCONFIGURATION_ADD"));
		// The addlabels value lists the custom properties, and each listed name is then sent as a
		// parameter of its own with its value.
		assertTrue(page("addProvisioningConfiguration", "name", "CRM by hand", "description", "", "provisioningtype", "manualsingle",
				"class", "de.melvinia.gadget.ManualProvisioningTaskHandler", "responsible", "", "applications", "8,9",
				"addlabels", "assignee,assigneeglobaluniqueid,ressourcefolder", "assignee", "custom", "assigneeglobaluniqueid", "1_Person_jdoe",
				"ressourcefolder", "manual").contains("SUCCESS_PROVISIONINGCONFIGURATION_ADD"));
		// a type that does not exist is refused
		assertTrue(page("addProvisioningConfiguration", "name", "broken", "provisioningtype", "sometimes", "class", "x", "applications", "9")
				.contains("ERROR_PROVISIONINGCONFIGURATION_ADD"));
		// Empty filters list everything; the count of 2 shows the refused configuration was not
		// stored, and the responsible's id comes back as a display name.
		String all = page("filterAllProvisioningConfigurations", "ftName", "", "ftDescription", "", "ftClass", "");
		assertTrue(all.contains("<count>2</count>") && all.contains("<name>CRM by hand</name>") && all.contains("<responsiblename>Doe, Jane</responsiblename>"), all);
		// Filtering by class with "manual" leaves only the configuration whose handler class
		// contains that text.
		assertTrue(page("filterAllProvisioningConfigurations", "ftName", "", "ftDescription", "", "ftClass", "manual").contains("<count>1</count>"));
		// ERP leaves CRM's configuration again; with the system's authorizations it is left without configuration
		assertTrue(page("saveProvisioningConfigurationApplication", "provisioningconfigurationid", "2", "applications", "8").contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		// For configuration 1, which already holds application 7, two applications are left to
		// add, and the freed ERP is one of them.
		String remaining = page("filterRemainingApplicationsForConfiguration", "provisioningconfigurationid", "1", "name", "", "addedApps", "", "existingApps", "7");
		assertTrue(remaining.contains("<counttotal>2</counttotal>") && remaining.contains("<name>ERP</name>"), remaining);
		// A label not yet in the configuration or in currentlabels passes; "assignee" exists on
		// configuration 2 already, and "class" is refused as reserved.
		assertTrue(page("checkCustomPropertyForConfiguration", "provisioningconfigurationid", "2", "label", "consolidationdelay", "value", "0", "currentlabels", "assignee")
				.contains("SUCCESS_CUSTOMPROPERTY_VALID"));
		assertTrue(page("checkCustomPropertyForConfiguration", "provisioningconfigurationid", "2", "label", "assignee", "value", "x", "currentlabels", "")
				.contains("ERROR_CUSTOMPROPERTY_EXISTS"));
		assertTrue(page("checkCustomPropertyForConfiguration", "provisioningconfigurationid", "2", "label", "class", "value", "x", "currentlabels", "")
				.contains("ERROR_CUSTOMPROPERTY_RESERVED"));
		// Adds mailenabled and deletes ressourcefolder in one save; the details that follow must
		// show the new property and neither the deleted one nor the class.
		assertTrue(page("saveProvisioningConfigurationProperties", "provisioningconfigurationid", "2", "addlabels", "mailenabled", "mailenabled", "true",
				"deletelabels", "ressourcefolder", "modifylabels", "").contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		String custom = page("getAdditionalProvisioningConfigurationProperties", "provisioningconfigurationid", "2");
		assertTrue(custom.contains("<mailenabled>true</mailenabled>") && !custom.contains("ressourcefolder") && !custom.contains("<class>"), custom);
		// Puts the resource folder back, since later tests render forms and mails from the folder
		// "manual".
		assertTrue(page("saveProvisioningConfigurationProperties", "provisioningconfigurationid", "2", "addlabels", "ressourcefolder", "ressourcefolder", "manual")
				.contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		// Changing the responsible id also changes the name that the details resolve for it.
		assertTrue(page("saveProvisioningConfigurationGeneral", "provisioningconfigurationid", "1", "name", "IAM", "description", "accounts in IAM", "type", "internal",
				"class", "de.melvinia.gadget.IAMProvisioningTaskHandler", "responsible", "1_Person_alice").contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		String details = page("getProvisioningConfigurationDetails", "provisioningconfigurationid", "1");
		assertTrue(details.contains("<name>IAM</name>") && details.contains("<responsiblename>Smith, Alice</responsiblename>") && details.contains("<application>7</application>"), details);
		// This third configuration gets id 3, which the two deletes use: the first removes it, and
		// the second fails because it is gone.
		assertTrue(page("addProvisioningConfiguration", "name", "ERP", "provisioningtype", "automatic", "class", "x.Y", "applications", "9").contains("SUCCESS"));
		assertTrue(page("deleteProvisioningConfiguration", "provisioningconfigurationid", "3").contains("SUCCESS_PROVISIONINGCONFIGURATION_DELETE"));
		assertTrue(page("deleteProvisioningConfiguration", "provisioningconfigurationid", "3").contains("ERROR_PROVISIONINGCONFIGURATION_DELETE"));
	}

	@Test
	@Order(3)
	void aGrantedRoleIsProvisionedThroughTheTaskHandlers() throws Exception {
		// Alice gets the role Clerk: she has no accounts yet, so accounts in IAM and CRM are requested, the permissions wait for them
		event("provisioning.role", "MATCH (:Person {uniqueid:'alice'})-[:HAS_REQUESTEDACCOUNTTASK]->(rat:RequestedAccountTask {status:'open'})"
				+ "-[:HAS_REQUESTEDPERMISSIONTASK]->(:RequestedPermissionTask {status:'waiting'}) RETURN count(rat) = 2 AS v",
				relation("HAS_ROLE", EventType.CREATE_RELATION, "1_Person_alice", "Person", "role1", "Role"));
		// Each application owns a single requested account task at this point, so the query yields
		// one id per application.
		String iam = cypher("MATCH (:Application {systemid:'7'})-[:OWNS_REQUESTEDACCOUNTTASK]->(t) RETURN t.globaluniqueid AS v");
		String crm = cypher("MATCH (:Application {systemid:'8'})-[:OWNS_REQUESTEDACCOUNTTASK]->(t) RETURN t.globaluniqueid AS v");
		// the IAM handler of 016 creates the account; the CRM task goes to Jane Doe by mail
		event("provisioning.requestedtask", "MATCH (rat:RequestedAccountTask {globaluniqueid:'" + crm + "', status:'notified'})<-[:IS_ASSIGNEE]-(:Person {uniqueid:'jdoe'}) "
				+ "MATCH (:Application {systemid:'7'})-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid:'7-6', name:'ASmith'})<-[:HAS_SECURITYPRINCIPAL]-(:Person {uniqueid:'alice'}) "
				+ "MATCH (i:RequestedAccountTask {globaluniqueid:'" + iam + "', status:'created'}) RETURN rat.object_name = 'ASmith' AND i.object_globaluniqueid = '7-6' AS v",
				node("RequestedAccountTask", EventType.CREATE_NODE, iam, "open", null), node("RequestedAccountTask", EventType.CREATE_NODE, crm, "open", null));
		// waitForIncomingEmail waits until at least that many mails have arrived; the same SMTP
		// server runs for the whole class, so the count rises to 2 and 3 in later tests and the
		// mails are read by index 0, 1 and 2.
		mail.waitForIncomingEmail(10000, 1);
		assertEquals("Provisioning task addaccount: ASmith", mail.getReceivedMessages()[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("for the account ASmith in CRM"));
		// the account tasks are done: their permission tasks open
		event("provisioning.requestedtask", "MATCH (rpt:RequestedPermissionTask {status:'open'}) RETURN count(rpt) = 2 AS v",
				node("RequestedAccountTask", EventType.MODIFY_NODE, iam, "created", "open"), node("RequestedAccountTask", EventType.MODIFY_NODE, crm, "notified", "open"));
		// the new IAM account takes over the permission task of its account task
		event("provisioning.account", "MATCH (:Account {globaluniqueid:'7-6'})-[:HAS_REQUESTEDPERMISSIONTASK]->(rpt) WHERE NOT EXISTS { MATCH (t {globaluniqueid:'" + iam
				+ "'}) } RETURN count(rpt) = 1 AS v", node("Account", EventType.CREATE_NODE, "7-6", null, null));
		// The permission task now found on the account is opened; the IAM handler grants Reader
		// and marks the task done.
		String rpt = cypher("MATCH (:Account {globaluniqueid:'7-6'})-[:HAS_REQUESTEDPERMISSIONTASK]->(rpt) RETURN rpt.globaluniqueid AS v");
		event("provisioning.requestedtask", "MATCH (:Account {globaluniqueid:'7-6'})-[:HAS_PERMISSION]->(:SecurityObject {name:'Reader'}) "
				+ "MATCH (rpt:RequestedPermissionTask {globaluniqueid:'" + rpt + "'}) RETURN rpt.status = 'done' AS v",
				node("RequestedPermissionTask", EventType.MODIFY_NODE, rpt, "open", "waiting"));
		// the CRM permission task opens with its notified account task and goes to Jane as well
		String crmrpt = cypher("MATCH (:RequestedAccountTask {globaluniqueid:'" + crm + "'})-[:HAS_REQUESTEDPERMISSIONTASK]->(t) RETURN t.globaluniqueid AS v");
		event("provisioning.requestedtask", "MATCH (t {globaluniqueid:'" + crmrpt + "'}) RETURN t.status = 'notified' AS v",
				node("RequestedPermissionTask", EventType.MODIFY_NODE, crmrpt, "open", "waiting"));
	}

	@Test
	@Order(4)
	void theAssigneeSeesAndConfirmsHerManualTasks() throws Exception {
		String crm = cypher("MATCH (:Application {systemid:'8'})-[:OWNS_REQUESTEDACCOUNTTASK]->(t) RETURN t.globaluniqueid AS v");
		// Only the CRM task is assigned to the logged-in user, and its status is notified, so
		// filtering by open gives 0.
		String mine = page("getMyProvisioningTasks", "sortfield", "created");
		assertTrue(mine.contains("<count>1</count>") && mine.contains("<application>CRM</application>") && mine.contains("<status>notified</status>"), mine);
		assertTrue(page("getMyProvisioningTasks", "ftStatus", "open").contains("<count>0</count>"));
		// The account name filter "asmith" is lower case and still finds the account, so that
		// match ignores case.
		assertTrue(page("getMyProvisioningTasksForAccounts", "ftAccountName", "asmith").contains("<accountname>ASmith</accountname>"));
		String task = page("getProvisioningTask", "globaluniqueid", crm);
		// A known task id reports a running task with its topic; an unknown id gives isrunning
		// false instead of an error.
		assertTrue(task.contains("<isrunning>true</isrunning>") && task.contains("<topic>RequestedAccountTask</topic>"), task);
		assertTrue(page("getProvisioningTask", "globaluniqueid", "nothing").contains("<isrunning>false</isrunning>"));
		assertTrue(page("getProvisioningRequestsForTaskLightboxByAccount", "systemid", "8", "globaluniqueid", crm, "isrequestedaccount", "true")
				.contains("<permissionname>Sales</permissionname>"));
		assertTrue(page("getAccountDataForTaskLightboxByAccount", "systemid", "7", "globaluniqueid", "7-6", "isrequestedaccount", "false")
				.contains("<personname>Smith, Alice</personname>"));
		assertTrue(page("getLightboxProvisioningTaskData", "globaluniqueid", crm).contains("<accountname>ASmith</accountname>"));
		assertTrue(page("getProvisioningTaskFormInfos", "globaluniqueid", crm).contains("<object_name>ASmith</object_name>"));
		// as the form of the configuration's resource folder; a folder without forms is not found
		String form = html("command.html?method=getProvisioningTaskFormInfos&styletype=provisioningtask&provisioningresourcefolder=manual"
				+ "&objectlabel=Account&action=add&globaluniqueid=" + crm);
		assertTrue(form.startsWith("200") && form.contains("name=\"pr-name\" value=\"ASmith\"") && form.contains("action=\"/provisioning/command.html\""), form);
		assertTrue(html("command.html?method=getProvisioningTaskFormInfos&styletype=provisioningtask&provisioningresourcefolder=none"
				+ "&objectlabel=Account&action=add&globaluniqueid=" + crm).startsWith("404"));
		// all requests, by topic and paged
		assertTrue(page("getProvisioningRequests", "ftTopic", "PERMISSION").contains("<count>2</count>"));
		// Three requests sorted by topic ascending are one RequestedAccountTask followed by two
		// RequestedPermissionTask; with size 1, page 2 is the second entry, a permission task.
		String paged = page("getProvisioningRequests", "size", "1", "page", "2", "sortfield", "topic", "sortdirection", "ASC");
		assertTrue(paged.contains("<count>3</count>") && paged.contains("<topic>RequestedPermissionTask</topic>") && !paged.contains("<topic>RequestedAccountTask</topic>"), paged);
		// Jane confirms the account task on the page and its permission task over the API
		assertTrue(page("completeManualProvisioningTask", "globaluniqueid", crm, "actiontargetobjecttype", "Person", "actiontargetuniqueidpropertyname",
				"globaluniqueid", "actiontargetuniqueid", "1_Person_alice", "pr-name", "ASmith").contains("SUCCESS_PROVISIONINGTASK_COMPLETE"));
		assertEquals("executionconfirmed Smith, Alice", cypher("MATCH (t {globaluniqueid:'" + crm + "'}) RETURN t.status + ' ' + t.actiontargetname AS v"));
		String rpt = cypher("MATCH (:RequestedAccountTask {globaluniqueid:'" + crm + "'})-[:HAS_REQUESTEDPERMISSIONTASK]->(t) RETURN t.globaluniqueid AS v");
		// The API confirms a task by any property name and value, here globaluniqueid; it runs
		// without the page session, so the basic credentials decide, and a wrong password yields
		// 401.
		assertTrue(api("PUT", "provisioningtask/confirmexecution?propertyname=globaluniqueid&propertyvalue=" + rpt, "daccord", "<API_PASSWORD>").contains("<type>success</type>"));
		assertEquals("executionconfirmed", cypher("MATCH (t {globaluniqueid:'" + rpt + "'}) RETURN t.status AS v"));
		assertTrue(api("PUT", "provisioningtask/confirmexecution?propertyname=globaluniqueid&propertyvalue=" + rpt, "daccord", "wrong").startsWith("401"));
		// nor does a wrong password on the login page, while Jane's session is open
		assertTrue(post("login", "username=jdoe&password=wrong").startsWith("401"));
		// there is no built-in login beside the system's accounts
		assertTrue(api("GET", "integrationpackage/status", "daccord", "daccord").startsWith("401"));
		assertTrue(api("GET", "integrationpackage/status", "DACCORD", "DACCORD").startsWith("401"));
	}

	@Test
	@Order(5)
	void requestsMadeOnThePagesAreProvisioned() throws Exception {
		// pr-password and pr-repeatpassword differ, so no request is created.
		assertTrue(page("createAccountProvisioningRequest", "systemid", "8", "pr-password", "a", "pr-repeatpassword", "b").contains("ERROR_PASSWORD_DOES_NOT_MATCH"));
		String account = page("createAccountProvisioningRequest", "systemid", "8", "pr-request_type", "service", "pr-request_name", "svc_backup");
		String so = page("createSecurityObjectProvisioningRequest", "systemid", "7", "pr-name", "Auditor", "pr-description", "reads the audit log");
		assertTrue(account.contains("SUCCESS_CREATING_REQUEST") && so.contains("SUCCESS_CREATING_REQUEST"), account + so);
		// replaceAll keeps only group 1, the text between the responseuniqueid tags.
		String accountid = account.replaceAll(".*<responseuniqueid>(.*)</responseuniqueid>.*", "$1");
		String soid = so.replaceAll(".*<responseuniqueid>(.*)</responseuniqueid>.*", "$1");
		// One record creates both tasks; the account task goes to the manual handler and is
		// notified with its name, while the security object task is created by the internal
		// handler as security object 12 with name and description.
		event("provisioning.requestedtask", "MATCH (:Application {systemid:'7'})-[:OWNS_SECURITYOBJECT]->(:SecurityObject {uniqueid:'12', name:'Auditor', description:'reads the audit log'}) "
				+ "MATCH (t {globaluniqueid:'" + accountid + "'}), (so:RequestedSecurityObjectTask {globaluniqueid:'" + soid + "'}) "
				+ "RETURN t.status = 'notified' AND t.object_name = 'svc_backup' AND so.status = 'created' AS v",
				node("RequestedAccountTask", EventType.CREATE_NODE, accountid, "open", null), node("RequestedSecurityObjectTask", EventType.CREATE_NODE, soid, null, null));
		// Starting a remove request for account 7-6 creates an open account task that carries the
		// account's name and globaluniqueid.
		assertTrue(page("startProvisioningRequestByAccount", "systemid", "7", "objectlabel", "Account", "objecttype", "Node", "action", "remove",
				"requesttargetobjecttype", "Account", "requesttargetuniqueidpropertyname", "globaluniqueid", "requesttargetuniqueid", "7-6", "pr-name", "ASmith")
				.contains("SUCCESS_STARTING_PROVISIONINGREQUEST"));
		assertEquals("open ASmith 7-6", cypher("MATCH (:Application {systemid:'7'})-[:OWNS_REQUESTEDACCOUNTTASK]->(t {action:'remove'}) "
				+ "RETURN t.status + ' ' + t.object_name + ' ' + t.object_globaluniqueid AS v"));
		// the IAM handler (016) removes the account
		String remove = cypher("MATCH (:Application {systemid:'7'})-[:OWNS_REQUESTEDACCOUNTTASK]->(t {action:'remove'}) RETURN t.globaluniqueid AS v");
		// When the task's create event arrives, the internal handler removes the account and marks
		// the task done.
		event("provisioning.requestedtask", "MATCH (t {globaluniqueid:'" + remove + "'}) RETURN t.status = 'done' AND NOT EXISTS { MATCH (:Account {globaluniqueid:'7-6'}) } AS v",
				node("RequestedAccountTask", EventType.CREATE_NODE, remove, "open", null));
		// The same kind of request for security object 7-10 is refused.
		assertTrue(page("startProvisioningRequestByAccount", "systemid", "7", "objectlabel", "SecurityObject", "objecttype", "Node", "action", "remove",
				"requesttargetobjecttype", "SecurityObject", "requesttargetuniqueidpropertyname", "globaluniqueid", "requesttargetuniqueid", "7-10")
				.contains("ERROR_STARTING_PROVISIONINGREQUEST"));
		// The second mail is the one for the new service account.
		mail.waitForIncomingEmail(10000, 2);
		assertEquals("Provisioning task addaccount: svc_backup", mail.getReceivedMessages()[1].getSubject());
		// Jane completes the service account's task with a form field whose name holds a hyphen
		assertTrue(page("completeManualProvisioningTask", "globaluniqueid", accountid, "pr-cost-center", "4711").contains("SUCCESS_PROVISIONINGTASK_COMPLETE"));
		assertEquals("executionconfirmed 4711", cypher("MATCH (t {globaluniqueid:'" + accountid + "'}) RETURN t.status + ' ' + t.`object_cost-center` AS v"));
		// CRM's configuration without its resource folder has no mail templates: the mail to Jane about a new account fails, the task shows an error
		assertTrue(page("saveProvisioningConfigurationProperties", "provisioningconfigurationid", "2", "deletelabels", "ressourcefolder", "modifylabels", "")
				.contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		// The finally block restores the folder even when an assertion fails, so later tests still
		// find it.
		try {
			String unsent = page("createAccountProvisioningRequest", "systemid", "8", "pr-request_type", "service", "pr-request_name", "svc_print")
					.replaceAll(".*<responseuniqueid>(.*)</responseuniqueid>.*", "$1");
			// The condition accepts error as well as notified, so the poll ends on either outcome,
			// and the next assertion then demands error instead of waiting out the full timeout.
			event("provisioning.requestedtask", "MATCH (t {globaluniqueid:'" + unsent + "'}) RETURN t.status IN ['error', 'notified'] AS v",
					node("RequestedAccountTask", EventType.CREATE_NODE, unsent, "open", null));
			assertEquals("error", cypher("MATCH (t {globaluniqueid:'" + unsent + "'}) RETURN t.status AS v"));
		} finally {
			assertTrue(page("saveProvisioningConfigurationProperties", "provisioningconfigurationid", "2", "addlabels", "ressourcefolder", "ressourcefolder", "manual")
					.contains("SUCCESS_PROVISIONINGCONFIGURATION_EDIT"));
		}
	}

	@Test
	@Order(6)
	void personAndSecurityObjectEventsUpdateTheTasks() throws Exception {
		// Bob is disabled: his accounts get tasks to change their status; CRM's goes to Jane by mail, IAM's handler (016) sets the account inactive
		EventDTO bob = new EventDTO("p1", "Person", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("1_Person_bob", null, Set.of("Person"))
				.addPropertyEvent(new PropertyEventDTO("status", "active", "inactive"));
		event("provisioning.person", "MATCH (:Person {uniqueid:'bob'})-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_REQUESTEDACCOUNTTASK]->"
				+ "(t:RequestedAccountTask {action:'modifystatus', object_status:'inactive', status:'open'}) RETURN count(t) = 2 AS v", bob);
		String iam = cypher("MATCH (:Account {globaluniqueid:'7-5'})-[:HAS_REQUESTEDACCOUNTTASK]->(t) RETURN t.globaluniqueid AS v");
		String crm = cypher("MATCH (:Account {globaluniqueid:'8-3'})-[:HAS_REQUESTEDACCOUNTTASK]->(t) RETURN t.globaluniqueid AS v");
		// The internal handler sets account 7-5 inactive and finishes its task, while the manual
		// task is notified and mailed.
		event("provisioning.requestedtask", "MATCH (i {globaluniqueid:'" + iam + "'}), (c {globaluniqueid:'" + crm + "'}) MATCH (a:Account {globaluniqueid:'7-5'}) "
				+ "RETURN i.status = 'done' AND c.status = 'notified' AND a.status = 'inactive' AND a.name = 'BMueller' AS v",
				node("RequestedAccountTask", EventType.CREATE_NODE, iam, "open", null), node("RequestedAccountTask", EventType.CREATE_NODE, crm, "open", null));
		// A third mail has arrived by now; the subject is checked as sent.
		mail.waitForIncomingEmail(10000, 3);
		assertEquals("Provisioning task modifyaccountstatus:", mail.getReceivedMessages()[2].getSubject());
		// an internal system's security object arrives: its request task is fulfilled and removed
		graph.execute("MATCH (a:Application {systemid:'7'}) CREATE (a)-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(:RequestedSecurityObjectTask {globaluniqueid:'rso1', object_globaluniqueid:'7-11'})");
		event("provisioning.securityobject", "RETURN NOT EXISTS { MATCH (:RequestedSecurityObjectTask {globaluniqueid:'rso1'}) } AS v",
				node("SecurityObject", EventType.CREATE_NODE, "7-11", null, null));
	}

	@Test
	@Order(7)
	void packagesAndApplicationsAreListed() throws Exception {
		// The API lists the integration package with its start result.
		String status = api("GET", "integrationpackage/status", "daccord", "<API_PASSWORD>");
		assertTrue(status.contains("<integrationpackageid>100</integrationpackageid>") && status.contains("<initsuccess>SUCCESS</initsuccess>"), status);
		// a second policy package in the home can be installed; a name outside the package folder is refused
		Path extra = target.toPath().resolve("it/provisioning/home/res/policypackages/provisioning/requests");
		Files.createDirectories(extra.resolve("policies"));
		Files.writeString(extra.resolve("policypackage.xml"), "<policypackage><version>220</version><type>default</type></policypackage>");
		Files.writeString(extra.resolve("policies/100p2.xml"), "<policy><policyid>100p2</policyid><name>Old requests</name></policy>");
		// Only packages that are not installed yet are installable, so requests appears and
		// provisioningtasks does not.
		String installable = api("GET", "policypackage?installable=true&category=provisioning", "daccord", "<API_PASSWORD>");
		assertTrue(installable.contains("<name>requests</name>") && !installable.contains("<name>provisioningtasks</name>"), installable);
		assertTrue(api("POST", "policypackage?category=provisioning&name=requests", "daccord", "<API_PASSWORD>").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		assertTrue(api("POST", "policypackage?category=provisioning&name=../../../x", "daccord", "<API_PASSWORD>").contains("ERROR_POLICYPACKAGE_CREATE"));
		String installed = api("GET", "policypackage", "daccord", "<API_PASSWORD>");
		assertTrue(installed.contains("<name>requests</name>") && installed.contains("<name>provisioningtasks</name>"), installed);
		// Installing reads the package's policies into the graph, here policy 100p2.
		assertEquals("Old requests", cypher("MATCH (p:Policy)-[:BELONGS_TO]->(:Policypackage {name:'requests'}) RETURN p.name AS v"));
		assertTrue(page("searchForPerson", "name", "smi").contains("<surname>Smith</surname>"));
		assertTrue(page("getIntegrationpackages").contains("<id>100</id>"));
		String offered = page("getAvailableProvisioningRequests", "type", "self", "page", "provisioning");
		assertTrue(offered.contains("<requestname>New account</requestname>") && !offered.contains("Audit access"), offered);
		// The name filter "audit" leaves no offered request.
		assertTrue(page("getAvailableProvisioningRequests", "type", "self", "page", "provisioning", "filtername", "audit").contains("<requests/>"));
		// a type other than self or other offers nothing
		assertTrue(page("getAvailableProvisioningRequests", "type", "all", "page", "provisioning").contains("<requests/>"));
		String apps = page("getAllApplications");
		assertTrue(apps.contains("<name>ERP</name>") && apps.contains("<provisioningtype>internal</provisioningtype>"), apps);
		// split yields one more piece than there are occurrences when text follows the last one,
		// so 3 pieces means exactly two application elements.
		assertTrue(page("getApplicationsForProvisioning", "type", "all").split("<application>").length == 3);
		// The name "R" with showall matches CRM and ERP; IAM contains no R.
		String found = page("searchForApplication", "name", "R", "showall", "true");
		assertTrue(found.contains("<name>CRM</name>") && found.contains("<name>ERP</name>") && !found.contains("<name>IAM</name>"), found);
	}

	@Test
	@Order(8)
	void withoutSystemidTheStartStopsAtItsFirstStepAndTheSystemGadgetAtTheLicence() throws Exception {
		// Port 7687 leaves the config's port text as it is; then the systemid element is removed
		// from the config.
		File module = module("unconfigured", "home", 7687);
		Path config = module.toPath().resolve("home/config.xml");
		Files.writeString(config, Files.readString(config).replace("<systemid>1</systemid>", ""));
		// A second host with this module and a system gadget whose gadget.properties only names
		// its class.
		Server other = GadgetHost.start(0, module, module("system", "home-system", bolt, "class=de.melvinia.gadget.DaccordSystem\n"));
		try {
			Class<?> provisioning = servlet(other, "/provisioning").getClass();
			// The failed start reports the error with major and minor states 1 and 1.
			assertEquals("error ERROR_SYSTEMID_MISSING 1 1", provisioning.getField("status").get(null) + " " + provisioning.getField("statuscode").get(null)
					+ " " + provisioning.getField("initmajorstate").get(null) + " " + provisioning.getField("initminorstate").get(null));
			// the system gadget finds both databases, the system and its admin; the licence check refuses, as it always does
			Class<?> system = servlet(other, "/system").getClass();
			// The system gadget reports success with states 2 and 3, and ERROR_LICENSE_MISSING as
			// its message.
			assertEquals("success 2 3 ERROR_LICENSE_MISSING", system.getField("status").get(null) + " " + system.getField("initmajorstate").get(null) + " "
					+ system.getField("initminorstate").get(null) + " " + system.getField("initmessage").get(null));
		} finally {
			// Stops this host only; the main server keeps running for the next tests.
			other.stop();
		}
	}

	@Test
	@Order(9)
	void exchangeAndFileserverRegisterTheirPackagesAndJoinThePortal() throws Exception {
		// an Exchange package of an earlier version without system type, one of its systems without type, one system of the type
		graph.execute("MATCH (d:Daccord {daccordid:'1'}) CREATE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid:'5', url:'http://localhost:55080/exchange/'}), "
				+ "(:System {systemid:'70', integrationpackageid:'5'}), (:System {systemid:'71', systemtypeid:'Exchange'})", Map.of());
		// both find the system gadget's package folder beside their home: Exchange registers there, the file server's entry stays as it is
		File exchange = module("exchange", "home-exchange", bolt, "class=de.melvinia.gadget.Exchange\n");
		File fileserver = module("msfileserver", "home-msfileserver", bolt, "class=de.melvinia.gadget.MSFileServer\n");
		// Both modules get a daccord-system-gadget folder beside their home; only the file
		// server's registration file is written beforehand.
		Path registered = exchange.toPath().resolve("daccord-system-gadget/res/integrationpackages/integrationpackage_5.xml");
		Path kept = fileserver.toPath().resolve("daccord-system-gadget/res/integrationpackages/integrationpackage_3.xml");
		Files.createDirectories(registered.getParent());
		Files.createDirectories(kept.getParent());
		Files.writeString(kept, "<integrationpackage><id>3</id><url>http://fileserver.example/</url></integrationpackage>");
		Server other = GadgetHost.start(0, exchange, fileserver);
		try {
			for (String path : new String[] {"/exchange", "/msfileserver"}) {
				Class<?> gadget = servlet(other, path).getClass();
				// Both gadgets start with success.
				assertEquals("success SUCCESS", gadget.getField("status").get(null) + " " + gadget.getField("initmajorstate").get(null));
			}
			// After their start, the package and both systems carry the same type, and both
			// systems point to package 5.
			assertEquals("Exchange 5 Exchange 5 Exchange", cypher("MATCH (ip:Integrationpackage {integrationpackageid:'5'}), (a:System {systemid:'70'}), (b:System {systemid:'71'}) "
					+ "RETURN ip.systemtypeid + ' ' + a.integrationpackageid + ' ' + a.systemtypeid + ' ' + b.integrationpackageid + ' ' + b.systemtypeid AS v"));
			assertEquals("FileServer ready", cypher("MATCH (ip:Integrationpackage {integrationpackageid:'3'}) RETURN ip.systemtypeid + ' ' + ip.configurationstatus AS v"));
			// The ORDER BY sorts the urls, and reduce joins them with single spaces: starting from
			// '', trim(' ' + u1) gives u1, then u1 + ' ' + u2.
			assertEquals("http://localhost:55080/exchange/index.html http://localhost:55080/msfileserver/index.html", cypher("MATCH (:Portal {portalid:'1'})-[:HAS_NAVIGATIONITEM]->(n) "
					+ "WHERE n.integrationpackageid IN ['3', '5'] WITH n ORDER BY n.url RETURN reduce(s = '', u IN collect(n.url) | trim(s + ' ' + u)) AS v"));
			// The missing registration file is written with the package's url, while the existing
			// one keeps its url.
			assertTrue(Files.readString(registered).contains("<url>http://localhost:55080/exchange/</url>"), Files.readString(registered));
			assertTrue(Files.readString(kept).contains("fileserver.example"));
		} finally {
			other.stop();
		}
	}

	@Test
	@Order(10)
	void theIntegrationpackageListsItsPolicypackages() throws Exception {
		// Lists the packages installed for the gadget's integration package, 100p0 among them.
		String installed = api("GET", "integrationpackage/policypackages", "daccord", "<API_PASSWORD>");
		assertTrue(installed.contains("<policypackageid>100p0</policypackageid>"), installed);
		// A new package folder with only a policypackage.xml is offered as installable under its
		// folder name.
		Path audit = Files.createDirectories(target.toPath().resolve("it/provisioning/home/res/policypackages/provisioning/audit"));
		Files.writeString(audit.resolve("policypackage.xml"), "<policypackage><version>220</version></policypackage>");
		assertTrue(api("GET", "integrationpackage/policypackages?installable=true", "daccord", "<API_PASSWORD>").contains("<name>audit</name>"));
	}

	@Test
	@Order(11)
	void afterARestartItListensAgain() throws Exception {
		// The restart is asked for over the API; the answer comes before the restart has finished.
		assertTrue(api("PUT", "reportpackage/restartgadgets", "daccord", "<API_PASSWORD>").startsWith("200"));
		Thread restart = null;
		// Looks for a thread named provisioning-restart, up to 20 times with 100 ms pauses (about
		// 2 s); if none is seen, the restart may already be over.
		for (int i = 0; i < 20 && restart == null; i++) {
			restart = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("provisioning-restart")).findFirst().orElse(null);
			if (restart == null) Thread.sleep(100);
		}
		// Waits at most 120 s for the restart thread to end.
		if (restart != null) restart.join(120000);
		assertEquals("success SUCCESS", status("/provisioning"));
		// Same check as for rso1: the restarted gadget must again consume security object events
		// and delete the fulfilled task.
		graph.execute("MATCH (a:Application {systemid:'7'}) CREATE (a)-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(:RequestedSecurityObjectTask {globaluniqueid:'rso2', object_globaluniqueid:'7-10'})");
		event("provisioning.securityobject", "RETURN NOT EXISTS { MATCH (:RequestedSecurityObjectTask {globaluniqueid:'rso2'}) } AS v",
				node("SecurityObject", EventType.CREATE_NODE, "7-10", null, null));
	}

	@Test
	@Order(12)
	void exchangeAndFileserverStartWhileTheSystemIsNotConfigured() throws Exception {
		// With the seeded node renamed, no node has the id '1' while the two gadgets start.
		graph.execute("MATCH (d:Daccord {daccordid:'1'}) SET d.daccordid = 'later'", Map.of());
		// Both gadgets start in their own -later modules, since the names exchange and
		// msfileserver already exist below target/it.
		Server other = GadgetHost.start(0, module("exchange-later", "home-exchange", bolt, "class=de.melvinia.gadget.Exchange\n"),
				module("msfileserver-later", "home-msfileserver", bolt, "class=de.melvinia.gadget.MSFileServer\n"));
		try {
			for (String path : new String[] {"/exchange", "/msfileserver"}) {
				Class<?> gadget = servlet(other, path).getClass();
				assertEquals("success SUCCESS", gadget.getField("status").get(null) + " " + gadget.getField("initmajorstate").get(null), path);
			}
		} finally {
			other.stop();
			// Restores the id in finally, so later tests find the system node again.
			graph.execute("MATCH (d:Daccord {daccordid:'later'}) SET d.daccordid = '1'", Map.of());
		}
	}

	@Test
	@Order(13)
	void policyAndReportpackagesAreReadByTheirId() throws Exception {
		// A second policy package of the same category must not show up when a package is read by
		// its id.
		graph.execute("CREATE (:Policypackage {policypackageid:'p13', category:'provisioning', name:'other'})", Map.of());
		// The empty segment between the slashes is part of the path the API is given, followed by
		// the package id.
		String one = api("GET", "policypackage//100p0", "daccord", "<API_PASSWORD>");
		assertTrue(one.contains("<policypackageid>100p0</policypackageid>") && !one.contains("<policypackageid>p13</policypackageid>"), one);
		graph.execute("CREATE (:Reportpackage {reportpackageid:'r14', category:'provisioning', name:'other'})", Map.of());
		one = api("GET", "reportpackage//100r0", "daccord", "<API_PASSWORD>");
		assertTrue(one.contains("<reportpackageid>100r0</reportpackageid>") && !one.contains("<reportpackageid>r14</reportpackageid>"), one);
	}

	@Test
	@Order(14)
	void aRequestOnAnAccountHangsOnThatAccount() throws Exception {
		// A modify request on account 8-3 of the CRM application.
		assertTrue(page("startProvisioningRequestByAccount", "systemid", "8", "objectlabel", "Account", "objecttype", "Node", "action", "modify",
				"requesttargetobjecttype", "Account", "requesttargetuniqueidpropertyname", "globaluniqueid", "requesttargetuniqueid", "8-3")
				.contains("SUCCESS_STARTING_PROVISIONINGREQUEST"));
		// The new task hangs on the account itself, and exactly one modify task exists there.
		assertEquals("1", cypher("MATCH (:Account {globaluniqueid:'8-3'})-[:HAS_REQUESTEDACCOUNTTASK]->(t:RequestedAccountTask {action:'modify'}) RETURN toString(count(t)) AS v"));
	}

	/**
	 * Expects the host's handler to be a ContextHandlerCollection of ServletContextHandler items;
	 * returns the first servlet of the context whose path matches exactly, or throws
	 * IllegalStateException with the path.
	 */
	static Servlet servlet(Server server, String path) throws Exception {
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			ServletContextHandler context = (ServletContextHandler) handler;
			if (context.getContextPath().equals(path)) return context.getServletHandler().getServlets()[0].getServlet();
		}
		throw new IllegalStateException(path);
	}
}
