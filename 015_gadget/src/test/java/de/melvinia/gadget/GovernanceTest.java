/*
 * Runs the Persons and Governance gadgets together in one Jetty host, on an embedded Neo4j
 * database seeded from governance.cypher and a local Kafka broker. start builds a deployable
 * folder for each gadget under target/it, points each copied configuration at the embedded bolt
 * port, and logs carol into the governance context; the shared HttpClient then sends that session
 * with every page call. Tests drive the gadgets three ways: page commands over HTTP, maintenance
 * tasks invoked by reflection inside the gadget's class loader, and event collections sent to
 * Kafka topics. After an event, they poll the graph with Cypher until the expected state appears.
 * The Order values, not the position in the file, fix the run sequence, and many tests build on
 * graph changes that earlier ones made.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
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
import java.util.Comparator;
import java.util.Map;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;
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
 * Governance and Persons as the host deploys them, on an embedded system database with the data of
 * governance.cypher and a local Kafka broker; the jobs run over HTTP (logged in as the manager Carol),
 * through the maintenance tasks and through the event consumers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GovernanceTest {

	/**
	 * Absolute, so the symbolic link and the jar copies built from it do not depend on the current
	 * directory.
	 */
	static final File target = new File("target").getAbsoluteFile();
	static Server server;
	static String base;
	/**
	 * A direct connection to the embedded database, used to seed data, to change data behind the
	 * gadgets and to run every cypher check.
	 */
	static Graph graph;
	/**
	 * Publishes event collections as JSON strings; records are sent without a key.
	 */
	static KafkaProducer<String, String> producer;
	/**
	 * One client with a cookie manager serves the whole class. The session from the login in start
	 * goes with every page call, and api adds Basic credentials on top.
	 */
	static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		// Removes the database, broker and module folders of an earlier run. The graph then starts
		// from the script alone, and neither copy nor the symbolic link hits existing files.
		delete(new File(target, "test-neo4j"));
		delete(new File(target, "test-kafka"));
		delete(new File(target, "it"));
		// The bolt port must be known before the module homes are written, since each copied
		// configuration is rewritten to it.
		int bolt = freePort();
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// Seeds the graph before the gadgets start, so they find the test data on startup.
		graph.execute(new File("src/test/resources/governance.cypher"), Map.of());
		// start returns the bootstrap address. It is published as a system property before the
		// gadgets start, and the producer uses it too.
		String kafka = LocalKafkaBroker.start(freePort(), new File(target, "test-kafka"));
		System.setProperty("kafka.bootstrap.servers", kafka);
		Properties props = new Properties();
		props.put("bootstrap.servers", kafka);
		producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());

		// Persons is built first, and both modules share the jar copies under target/it/lib.
		// Governance is served at /governance, which base points to.
		File persons = module("persons", "Persons", "home-persons", bolt);
		File governance = module("governance", "Governance", "home", bolt);
		server = GadgetHost.start(0, persons, governance);
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/governance/";
		// post returns "status body", so the login is judged by the XML type in the body, not by
		// the status.
		String login = post("login", "username=carol&password=secret");
		assertTrue(login.contains("<type>success</type>"), login);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		producer.close();
		graph.destroy();
	}

	// helpers

	static int freePort() throws Exception {
		// Binding port 0 makes the OS pick a free port. The socket is closed on return, so the
		// caller can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** a deployable folder below target/it for the gadget class, with a copy of its home on the test's bolt port */
	static File module(String name, String gadget, String home, int bolt) throws Exception {
		// The module folder holds target/classes as a link to the test build's classes,
		// target/classpath.txt, a copied home and a gadget.properties that names the class to
		// deploy.
		File module = new File(target, "it/" + name);
		new File(module, "target").mkdirs();
		// A symbolic link, so both modules load the same compiled classes without copying them. It
		// fails if the link already exists, which the deletion in start prevents.
		Files.createSymbolicLink(module.toPath().resolve("target/classes"), target.toPath().resolve("classes"));
		// the project's own jars are copied, so a rebuild of them during the test does not pull them away under the gadget
		StringBuilder classpath = new StringBuilder();
		// classpath.txt is read as one line of separator-joined paths, and every entry is written
		// out again in the same order.
		for (String jar : Files.readString(target.toPath().resolve("classpath.txt")).trim().split(File.pathSeparator)) {
			Path copy = target.toPath().resolve("it/lib").resolve(Path.of(jar).getFileName());
			// Only jars whose path contains the project's package folders are copied, each one
			// once into the shared lib folder. The second module finds the copy already there and
			// reuses it, and all other jars keep their original path.
			if (jar.contains("/de/melvinia/") && !Files.exists(copy)) Files.createDirectories(copy.getParent());
			if (jar.contains("/de/melvinia/") && !Files.exists(copy)) Files.copy(Path.of(jar), copy);
			classpath.append(jar.contains("/de/melvinia/") ? copy.toString() : jar).append(File.pathSeparator);
		}
		// Every entry is followed by a separator, so the written classpath ends with one.
		Files.writeString(module.toPath().resolve("target/classpath.txt"), classpath);
		copy(Path.of(home), module.toPath().resolve("home"));
		Path config = module.toPath().resolve("home/config.xml");
		// Only the literal shipped value is replaced; a configuration holding any other port is
		// left unchanged.
		Files.writeString(config, Files.readString(config).replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<"));
		// Names the class the host instantiates for this module.
		Files.writeString(module.toPath().resolve("gadget.properties"), "class=de.melvinia.gadget." + gadget + "\n");
		return module;
	}

	static Servlet deployed(String path) throws Exception {
		// Expects the host's handler to be a ContextHandlerCollection whose children are all
		// ServletContextHandlers; any other handler type fails the cast.
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			ServletContextHandler context = (ServletContextHandler) handler;
			// Returns the first servlet of the context whose path matches exactly, such as
			// "/governance". An unknown path ends in an IllegalStateException carrying that path.
			if (context.getContextPath().equals(path)) return context.getServletHandler().getServlets()[0].getServlet();
		}
		throw new IllegalStateException(path);
	}

	/** a page command of the governance gadget as XML */
	static String page(String method, String... parameters) throws Exception {
		// Parameters come as name and value pairs. Only the values are URL-encoded, and the names
		// are appended as given.
		StringBuilder query = new StringBuilder("command.xml?method=" + method);
		// The condition i + 1 < length drops a trailing name without a value. Example: the three
		// parameters "a", "1", "b" add only "&a=1".
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
		}
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + query)).build(), HttpResponse.BodyHandlers.ofString());
		// Fails with the body as message unless the status is 200, so callers only check the
		// content.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static String post(String path, String form) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		// Returns the status and the body joined by a space, such as "200 <...>", and asserts
		// nothing.
		return response.statusCode() + " " + response.body();
	}

	/** runs one of the maintenance tasks (cron4j) in the deployed gadget with a system session */
	static void runTask(String taskclass) throws Exception {
		// The gadget's classes come from its own class loader, so the test's classes of the same
		// names are different types. Everything here therefore works by reflection on classes
		// loaded from that loader.
		ClassLoader loader = deployed("/governance").getClass().getClassLoader();
		// Reads the static connection field of the deployed Governance class.
		Object connection = loader.loadClass("de.melvinia.gadget.Governance").getField("dacconnection").get(null);
		Class<?> session = loader.loadClass("de.melvinia.plugin.daccord.DACSession");
		// getConstructor matches parameter types exactly, so the connection's runtime class must
		// be the declared parameter type. The session is built on the gadget's own connection.
		Object dacsession = session.getConstructor(connection.getClass(), String.class, String.class).newInstance(connection, "1", "1234567890");
		// Every task class passed in must have a public constructor that takes this session type.
		Object task = loader.loadClass(taskclass).getConstructor(session).newInstance(dacsession);
		// as on the scheduler's threads, which the gadget starts: the gadget's class loader is the context class loader
		Thread.currentThread().setContextClassLoader(loader);
		try {
			// The task runs on the test thread with a null execution context, so it has finished
			// when runTask returns. Exceptions it throws arrive wrapped in
			// InvocationTargetException.
			task.getClass().getMethod("execute", loader.loadClass("it.sauronsoftware.cron4j.TaskExecutionContext")).invoke(task, (Object) null);
		} finally {
			// Restores the test's loader even when the task throws, so later code on this thread
			// does not resolve classes through the gadget.
			Thread.currentThread().setContextClassLoader(GovernanceTest.class.getClassLoader());
		}
	}

	/** sends one event collection to a topic and waits until the condition query returns true */
	static void event(String topic, String json, String condition) throws Exception {
		// get() blocks until the broker has acknowledged the record, so polling starts only after
		// the event is stored.
		producer.send(new ProducerRecord<>(topic, json)).get();
		// Polls every 500 ms, at most 120 times (about 60 seconds), until the condition query
		// yields "true".
		for (int i = 0; i < 120 && !"true".equals(cypher(condition)); i++) Thread.sleep(500);
		// Asserts once more after the loop, so a timeout fails with the condition as its message.
		assertEquals("true", cypher(condition), condition);
	}

	static String collection(EventDTO... events) {
		// Wraps the events in one collection and serialises it to the JSON text the consumers
		// read.
		EventCollectionDTO collection = new EventCollectionDTO("1", "test");
		for (EventDTO e : events) collection.addEvent(e);
		return collection.toJson();
	}

	static EventDTO relation(String name, EventType type, String source, String sourcelabel, String target, String targetlabel) {
		// The relation event names its source and target by global unique id with one label each,
		// and carries no properties.
		return new EventDTO(String.valueOf(System.nanoTime()), name, EntityType.RELATION, type, null).setSourcenode(source, null, Set.of(sourcelabel))
				.setTargetnode(target, null, Set.of(targetlabel));
	}

	static String status(String path) throws Exception {
		Servlet gadget = deployed(path);
		// Reads the static status and statuscode fields of the deployed servlet's class; a started
		// gadget reports "success SUCCESS".
		return gadget.getClass().getField("status").get(null) + " " + gadget.getClass().getField("statuscode").get(null);
	}

	// jobs

	@Test
	@Order(1)
	void bothGadgetsStartAndGovernanceRegistersItsEventConsumers() throws Exception {
		assertEquals("success SUCCESS", status("/persons"));
		assertEquals("success SUCCESS", status("/governance"));
		// Counts the Topic nodes that integration package 102 consumes while its configuration
		// status is ready. toString turns the count into the string form that cypher returns.
		assertEquals("6", cypher("MATCH (:Integrationpackage {integrationpackageid:'102', configurationstatus:'ready'})-[:CONSUMES]->(t:Topic) RETURN toString(count(t)) AS v"));
	}

	@Test
	@Order(2)
	void certificationCampaignStartsCreatesRequestsAndTheCertifierDecides() throws Exception {
		// A single run of the recertification task. Later tests rely on certification 1 running
		// from here on.
		runTask("de.melvinia.gadget.RecertificationHandler");
		// the open certification has started; of the persons only alice matches its filter (department Finance)
		assertEquals("running", cypher("MATCH (c:Certification {certificationid:'1'}) RETURN c.status AS v"));
		// reduce appends each collected id followed by a space, so one match gives "alice " with a
		// trailing space.
		assertEquals("alice ", cypher("MATCH (:Certification {certificationid:'1'})-[:OWNS_CERTIFICATIONREQUEST]->(cr)<-[:HAS_CERTIFICATIONREQUEST]-(o) "
				+ "MATCH (:Person {uniqueid:'carol'})-[:IS_CERTIFIER]->(cr) RETURN reduce(s = '', x IN collect(o.uniqueid) | s + x + ' ') AS v"));
		// Carol's open requests are counted: one before her decision and none after it.
		assertTrue(page("getCertifierTaskCount").contains("<taskcount>1</taskcount>"));
		// Only one request exists at this point, so the query returns its id.
		String crid = cypher("MATCH (cr:CertificationRequest) RETURN cr.certificationrequestid AS v");
		String result = page("markRequestCertified", "certificationrequestid", crid, "objectlabel", "Person", "comment", "ok", "validitydate", "");
		assertTrue(result.contains("<type>success</type>"), result);
		assertEquals("certified", cypher("MATCH (cr:CertificationRequest) RETURN cr.status AS v"));
		assertTrue(page("getCertifierTaskCount").contains("<taskcount>0</taskcount>"));
		// a rule to try out: a valid one lists the matching persons, a broken one is reported
		String rule = "<condition><groups><group><rules><rule><attribute>department</attribute><operator>EQUALS</operator><value>Sales</value></rule></rules></group></groups></condition>";
		// Rules go to the page Base64-encoded. The Sales rule matches Bob Jones, and text that is
		// not XML comes back as ERROR_RULE_NOT_XML.
		assertTrue(page("testRule", "filtertype", "PERSONS", "filter", Base64.getEncoder().encodeToString(rule.getBytes())).contains("<name>Bob Jones</name>"));
		assertTrue(page("testRule", "filtertype", "PERSONS", "filter", Base64.getEncoder().encodeToString("no rule".getBytes())).contains("ERROR_RULE_NOT_XML"));
	}

	@Test
	@Order(3)
	void sodFindingsAreFoundAndFollowPermissionChanges() throws Exception {
		runTask("de.melvinia.gadget.SodConflictHandler");
		// alice holds both conflicting permissions through her account, svc is an account without a person; bob holds only one
		assertEquals("10_Account_svc 1_Person_alice ", cypher("MATCH (h)-[:HAS_SOD_FINDING]->(:SODFinding) WITH h ORDER BY h.globaluniqueid "
				+ "RETURN reduce(s = '', x IN collect(h.globaluniqueid) | s + x + ' ') AS v"));
		// Conflict 2 of area 1 would give two findings, and conflict 9 none.
		assertTrue(page("getFunctionalareaSodConflictPreviewCount", "functionalareaid", "1", "conflictid", "2").contains("<potentialsodfindingcount>2<"));
		assertTrue(page("getFunctionalareaSodConflictPreviewCount", "functionalareaid", "1", "conflictid", "9").contains("<potentialsodfindingcount>0<"));
		// alice loses the payment permission: the event removes her finding
		graph.execute("MATCH (:Account {uniqueid:'alice'})-[r:HAS_PERMISSION]->(:SecurityObject {uniqueid:'pay'}) DELETE r");
		// The graph is changed first and the event only reports the change, so the consumer sees
		// the new state when it handles the event. The wait ends once alice has no finding left.
		event("governance.sod", collection(relation("HAS_PERMISSION", EventType.DELETE_RELATION, "10_Account_alice", "Account", "10_SO_pay", "SecurityObject")),
				"RETURN NOT EXISTS { (:Person {uniqueid:'alice'})-[:HAS_SOD_FINDING]->(:SODFinding) } AS v");
		// bob gets it: the event creates his finding
		graph.execute("MATCH (a:Account {uniqueid:'bob'}), (so:SecurityObject {uniqueid:'pay'}) CREATE (a)-[:HAS_PERMISSION]->(so)");
		// The same pattern in reverse: bob gains the permission, and the create event must give
		// him a finding.
		event("governance.sod", collection(relation("HAS_PERMISSION", EventType.CREATE_RELATION, "10_Account_bob", "Account", "10_SO_pay", "SecurityObject")),
				"RETURN EXISTS { (:Person {uniqueid:'bob'})-[:HAS_SOD_FINDING]->(:SODFinding) } AS v");
	}

	@Test
	@Order(4)
	void riskAnalysisFindsVulnerabilitiesAndScoresDataareaChanges() throws Exception {
		// Runs the risk analysis task, which links alice to a vulnerability of "Payment approvers"
		// with carol as handler.
		runTask("de.melvinia.gadget.RiskanalysisHandler");
		String status = page("getVulnerabilityStatusForPersonDetails", "uniqueid", "1_Person_alice");
		assertTrue(status.contains("<vulnerabilityconfigurationname>Payment approvers</vulnerabilityconfigurationname>"), status);
		assertEquals("carol", cypher("MATCH (h)-[:IS_HANDLER]->(:Vulnerability)<-[:HAS_VULNERABILITY]-(:Person {uniqueid:'alice'}) RETURN h.uniqueid AS v"));
		// a data area change of another property changes no score, a criticality change scores its permission and the holders
		EventDTO renamed = new EventDTO("r1", "Dataarea", EntityType.NODE, EventType.MODIFY_PROPERTY, null).setSourcenode("1", null, Set.of("Dataarea"))
				.addPropertyEvent(new PropertyEventDTO("name", "Finance data", "Finance"));
		EventDTO critical = new EventDTO("r2", "Dataarea", EntityType.NODE, EventType.MODIFY_PROPERTY, null).setSourcenode("1", null, Set.of("Dataarea"))
				.addPropertyEvent(new PropertyEventDTO("criticalityintegrity", "medium", "high"));
		// Each property change is applied to the graph before its event is sent.
		graph.execute("MATCH (d:Dataarea {dataareaid:'1'}) SET d.name = 'Finance'");
		producer.send(new ProducerRecord<>("governance.dataarea", collection(renamed))).get();
		graph.execute("MATCH (d:Dataarea {dataareaid:'1'}) SET d.criticalityintegrity = 'high'");
		event("governance.dataarea", collection(critical), "MATCH (p:Person {uniqueid:'bob'}) RETURN toFloat(p.riskscore) > 0 AS v");
		// The payment permission now has a positive criticality, while "read" has none, which
		// cypher returns as null.
		assertTrue(Double.parseDouble(cypher("MATCH (so:SecurityObject {uniqueid:'pay'}) RETURN toString(so.criticality) AS v")) > 0);
		assertEquals(null, cypher("MATCH (so:SecurityObject {uniqueid:'read'}) RETURN so.criticality AS v"));
	}

	@Test
	@Order(5)
	void dataareaPagesListItsApplicationsAndRemainingPermissions() throws Exception {
		// An empty name and empty addedApps add no extra filter, and application ERP of data area
		// 1 is listed.
		assertTrue(page("filterApplicationsForDataarea", "dataareaid", "1", "name", "", "addedApps", "").contains("<name>ERP</name>"));
		// "read" is passed among the existing permissions and is left out of the result. The
		// result keeps "Create order" and lacks "Approve payment".
		String remaining = page("filterRemainingPermissionsForDataarea", "dataareaid", "1", "name", "", "applicationname", "", "addedPermissions", "",
				"existingPermissions", "read,x,x,none,10", "addedApps", "", "existingApps", "", "showall", "true");
		assertTrue(remaining.contains("<name>Create order</name>") && !remaining.contains("Read reports") && !remaining.contains("Approve payment"), remaining);
	}

	/** the person list filter of the pages: department "fin", first page of 10 by surname */
	static final String[] FINANCE = { "ftSurname", "", "ftGivenname", "", "ftCompany", "", "ftDepartment", "fin", "ftLocation", "", "ftUserType", "",
			"ftStatus", "", "ftWorkforceid", "", "ftResponsible", "", "ftCostcenter", "", "ftJobtitle", "", "ftLeavedate", "", "ftValidation", "", "size", "10",
			"page", "1", "sortfield", "surname", "sorttype", "", "sortdirection", "asc" };

	@Test
	@Order(6)
	void personsListAndSearch() throws Exception {
		// FINANCE filters on department "fin". At this point bob (Jones) is still in Sales,
		// because he moves to Finance only at Order 8.
		String persons = page("filterAllPersons", FINANCE);
		assertTrue(persons.contains("Smith") && !persons.contains("Jones"), persons);
		// Searches names for "o" with bob excluded by global unique id: carol is found and bob is
		// not.
		String found = page("searchForPerson", "name", "o", "showall", "true", "excludedpersonglobaluniqueid", "1_Person_bob");
		assertTrue(found.contains("1_Person_carol") && !found.contains("1_Person_bob"), found);
	}

	@Test
	@Order(7)
	void reportPackageIsInstalledThroughTheApi() throws Exception {
		// Installs the report package "certifications", which is read back at Order 32 and deleted
		// at Order 47. A category and name of ".." are refused with an error body, still under
		// status 200, which api requires.
		assertTrue(api("POST", "reportpackage?category=governance&name=certifications").contains("SUCCESS_REPORTPACKAGE_CREATE"));
		assertEquals("Open certification requests", cypher("MATCH (r:Report)-[:BELONGS_TO]->(:Reportpackage {name:'certifications'}) RETURN r.name AS v"));
		// a package outside the import directory is refused
		assertTrue(api("POST", "reportpackage?category=..&name=..").contains("<type>error</type>"));
	}

	@Test
	@Order(8)
	void personChangesReachTheRunningCertification() throws Exception {
		// bob moves to Finance: the person event gives him a request of the running certification, certified by carol
		graph.execute("MATCH (p:Person {uniqueid:'bob'}) SET p.department = 'Finance', p.departmentlow = 'finance'");
		// The graph holds the new department before the event reports it. Certification 1, running
		// since Order 2, must then give bob a request with carol as certifier.
		EventDTO moved = new EventDTO("p1", "Person", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("1_Person_bob", null, Set.of("Person"))
				.addPropertyEvent(new PropertyEventDTO("department", "Sales", "Finance"));
		event("governance.person", collection(moved), "RETURN EXISTS { (:Person {uniqueid:'carol'})-[:IS_CERTIFIER]->(:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(:Person {uniqueid:'bob'}) } AS v");
		// bob is not a payment approver (vulnerability filter surname Smith): no vulnerability for him
		assertEquals("false", cypher("RETURN EXISTS { (:Person {uniqueid:'bob'})-[:HAS_VULNERABILITY]->() } AS v"));
	}

	@Test
	@Order(9)
	void vulnerabilityConfigurationsAreAddedOverThePages() throws Exception {
		// an active configuration finds its persons at once, an inactive one waits
		assertTrue(addVulnerabilityConfiguration("Sales staff", "Jones", "active").contains("<type>success</type>"));
		// The inactive configuration uses surname "Boss", which the check below shows matches no
		// vulnerability for carol yet.
		assertTrue(addVulnerabilityConfiguration("Inactive check", "Boss", "inactive").contains("<type>success</type>"));
		// Expects "Sales staff" to have configuration id 2, and carol as handler of bob's
		// vulnerability.
		assertEquals("2 carol", cypher("MATCH (vc:VulnerabilityConfiguration {name:'Sales staff'})-[:OWNS_VULNERABILITY]->(v)<-[:HAS_VULNERABILITY]-(:Person {uniqueid:'bob'}) "
				+ "MATCH (h)-[:IS_HANDLER]->(v) RETURN vc.vulnerabilityconfigurationid + ' ' + h.uniqueid AS v"));
		assertEquals("false", cypher("RETURN EXISTS { (:Person {uniqueid:'carol'})-[:HAS_VULNERABILITY]->() } AS v"));
		// There are now three configurations, the seeded one and the two added here, two of them
		// active.
		assertTrue(page("getVulnerabilityConfigurationCount").contains("<count>3</count><active>2</active>"));
	}

	@Test
	@Order(10)
	void functionalAreasAreConfiguredWithTheirConflicts() throws Exception {
		// Permissions are semicolon-separated entries of comma-separated fields. "functionalareas"
		// asks for a medium conflict with area 1, and "mainoperation" add creates a new area, so
		// functionalareaid stays empty.
		String added = page("addFunctionalarea", "name", "Reporting", "description", "reads reports", "responsible", "1_Person_carol",
				"applications", "10,add", "permissions", "read,all,no,add,10;order,all,no,none,10", "mainoperation", "add", "functionalareaid", "",
				"functionalareas", "1,add,medium");
		assertTrue(added.contains("SUCCESS_FUNCTIONALAREA_ADD"), added);
		// the new area (id 3) holds only the permission marked add, and conflicts with Ordering
		assertEquals("read medium", cypher("MATCH (so)-[:ASSIGNED_TO]->(f:Functionalarea {functionalareaid:'3'})-[c:IN_CONFLICT]-(:Functionalarea {name:'Ordering'}) "
				+ "RETURN so.uniqueid + ' ' + c.criticality AS v"));
		// nobody holds both, so the conflict would give no finding
		assertTrue(page("getFunctionalareaSodConflictPreviewCount", "functionalareaid", "3", "conflictid", "1").contains("<potentialsodfindingcount>0<"));
	}

	@Test
	@Order(11)
	void personListIsExportedAsCsvAndPdf() throws Exception {
		// concat appends the export options to the FINANCE filter. Since Order 8 bob is in Finance
		// too, so both rows appear, with fields separated by semicolons.
		String csv = page("exportAllPersons", concat(FINANCE, "exporttype", "csv", "orientation", "portrait"));
		assertTrue(csv.contains("1_Person_alice;Smith;Alice;Finance") && csv.contains("1_Person_bob;Jones"), csv);
		// PDF output is checked only by its "%PDF" start, once for each orientation.
		assertTrue(page("exportAllPersons", concat(FINANCE, "exporttype", "pdf", "orientation", "portrait")).startsWith("%PDF"));
		assertTrue(page("exportAllPersons", concat(FINANCE, "exporttype", "pdf", "orientation", "landscape")).startsWith("%PDF"));
		String details = page("exportPersonDetails", "globaluniqueid", "1_Person_alice", "exporttype", "csv", "orientation", "");
		// The details row starts with alice's id, surname, given name and mail, followed by
		// carol's id.
		assertTrue(details.contains("1_Person_alice;Smith;Alice;alice@localhost;1_Person_carol"), details);
		assertTrue(page("exportPersonDetails", "globaluniqueid", "1_Person_alice", "exporttype", "pdf", "orientation", "landscape").startsWith("%PDF"));
	}

	@Test
	@Order(12)
	void certifiersAreRemindedByMailBeforeTheDueDate() throws Exception {
		// GreenMail listens for SMTP on a free local port, and the gadget is pointed at it through
		// the mailport property set just below.
		GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			graph.execute("MATCH (d:Daccord {daccordid:'1'}) SET d.mailport = $port", Map.of("port", String.valueOf(smtp.getSmtp().getPort())));
			// bob's request (open, certifier carol) is due in 5 days, inside the warning threshold of 14 days
			graph.execute("MATCH (c:Certification {certificationid:'1'}) SET c.timeperioddate = toString(date() + duration('P5D')), "
					+ "c.mailonfirstreminder = 'true', c.recipientsonfirstreminder = ['certifier']");
			// This second run of the recertification task must send the first reminder to the
			// certifier only.
			runTask("de.melvinia.gadget.RecertificationHandler");
			// Waits up to ten seconds for a single message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("carol@localhost", mail.getAllRecipients()[0].toString());
			// The subject joins the certification's name and the reminder stage.
			assertEquals("Certification Persons 2026: firstreminder", mail.getSubject());
		} finally {
			smtp.stop();
		}
	}

	@Test
	@Order(13)
	void accountChangesReachARunningAccountCertification() throws Exception {
		// Certification 5 is created directly as running, filtered on active accounts, with carol
		// as custom first certifier.
		graph.execute("CREATE (:Certification {certificationid:'5', name:'Active accounts', type:'ACCOUNTS', status:'running', startdate:'2026-01-01', "
				+ "timeperioddate:'2099-12-31', firstcertifier:'custom', firstcertifieruniqueid:'1_Person_carol', secondcertifier:'none', firstcertificationperiod:'1M', "
				+ "filter1:'<condition><groups><group><rules><rule><attribute>status</attribute><operator>EQUALS</operator><value>active</value></rule></rules></group></groups></condition>'})");
		// svc is disabled before the event and stays disabled for the test at Order 49.
		graph.execute("MATCH (a:Account {uniqueid:'svc'}) SET a.status = 'disabled'");
		// Both events are MODIFY_NODE with no property changes, and they go out in one collection
		// with svc first.
		EventDTO alice = new EventDTO("a1", "Account", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("10_Account_alice", null, Set.of("Account"));
		EventDTO svc = new EventDTO("a2", "Account", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("10_Account_svc", null, Set.of("Account"));
		// the active account gets a request certified by carol, the disabled one none
		event("governance.account", collection(svc, alice), "RETURN EXISTS { (:Person {uniqueid:'carol'})-[:IS_CERTIFIER]->(:CertificationRequest)"
				+ "<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:'5'}) } AS v");
		// The wait above ends once carol certifies any request of certification 5; this check
		// confirms that alice's account is the only one.
		assertEquals("alice ", cypher("MATCH (:Certification {certificationid:'5'})-[:OWNS_CERTIFICATIONREQUEST]->()<-[:HAS_CERTIFICATIONREQUEST]-(a:Account) "
				+ "RETURN reduce(s = '', x IN collect(a.uniqueid) | s + x + ' ') AS v"));
	}

	@Test
	@Order(14)
	void policyDashboardCountsAndListsThePoliciesByLevel() throws Exception {
		// a policy of the governance package with its stored result for carol
		graph.execute("CREATE (:Policy {policyid:'p1', name:'Orphaned accounts', category:'accounts', storedlevel:'high', result:'1', targetobjectid:'1_Person_carol'})"
				+ "-[:BELONGS_TO]->(:Policypackage {category:'governance', name:'checks'})");
		// The stored level high counts once for the governance package, and the low filter yields
		// an empty policies element.
		assertTrue(page("getPoliciesSummary", "policypackage", "governance").contains("<level><level>high</level><count>1</count></level>"));
		assertTrue(page("getPoliciesOverview", "policypackage", "governance", "riskfilter", "high").contains("<name>Orphaned accounts</name>"));
		assertTrue(page("getPoliciesOverview", "policypackage", "governance", "riskfilter", "low").contains("<policies/>"));
		assertTrue(page("getPolicyDetails", "policyid", "p1").contains("<storedlevel>high</storedlevel>"));
	}

	@Test
	@Order(15)
	void certificationConfigurationIsAddedOverThePage() throws Exception {
		String rule = "<condition><groups><group><rules><rule><attribute>surname</attribute><operator>EQUALS</operator><value>Jones</value></rule></rules></group></groups></condition>";
		// Starting today makes the configuration start on save; filter1 is the Base64 surname rule
		// for Jones.
		String added = page("addCertificationConfiguration", "name", "Sales check", "description", "", "kind", "single", "type", "PERSONS",
				"taskpresentationtype", "person", "rolemodelid", "", "filter1", Base64.getEncoder().encodeToString(rule.getBytes()), "filter2", "",
				"startdate", java.time.LocalDate.now().toString(), "timeperiod", "1M", "validity", "12M", "thresholdwarning", "14", "thresholdcritical", "7",
				"firstcertifier", "custom", "secondcertifier", "none", "firstcertifierUniqueid", "1_Person_carol", "secondcertifierUniqueid", "",
				"responsible", "1_Person_carol", "notetext", "", "notelink", "", "mailonstart", "false", "mailonfirstreminder", "false",
				"mailonsecondreminder", "false", "mailonoverdue", "false", "certifiertype", "oneofone", "repeat", "");
		assertTrue(added.contains("SUCCESS_CERTIFICATIONCONFIGURATION_ADD"), added);
		// it starts today: running at once, with a request for bob certified by carol
		assertEquals("running carol", cypher("MATCH (c:Certification {name:'Sales check'})-[:OWNS_CERTIFICATIONREQUEST]->(cr)<-[:HAS_CERTIFICATIONREQUEST]-(:Person {uniqueid:'bob'}) "
				+ "MATCH (p:Person)-[:IS_CERTIFIER]->(cr) RETURN c.status + ' ' + p.uniqueid AS v"));
		// The expected totals depend on the certifications created by tests ordered earlier, so
		// moving this test in the order changes them.
		assertTrue(page("getCertificationConfigurationCount").contains("<count>3</count><running>3</running>"));
	}

	@Test
	@Order(16)
	void roleAndSecurityObjectChangesReachRunningAssignmentCertifications() throws Exception {
		// Two running assignment certifications are created directly: 20 on account permissions,
		// and 21 on person roles of role model 10.
		graph.execute("CREATE (:Certification {certificationid:'20', name:'Permissions', type:'ACCOUNT2PERMISSIONASSIGNMENTS', status:'running', startdate:'2026-01-01', "
				+ "timeperioddate:'2099-12-31', firstcertifier:'custom', firstcertifieruniqueid:'1_Person_carol', secondcertifier:'none', firstcertificationperiod:'1M'}), "
				+ "(:Certification {certificationid:'21', name:'Roles', type:'PERSON2ROLEASSIGNMENTS', rolemodelid:'10', status:'running', startdate:'2026-01-01', "
				+ "timeperioddate:'2099-12-31', firstcertifier:'custom', firstcertifieruniqueid:'1_Person_carol', secondcertifier:'none', firstcertificationperiod:'1M'})");
		// Alice gets the new role clerk, owned by application 10; tests ordered later reuse this
		// role.
		graph.execute("MATCH (alice:Person {uniqueid:'alice'}), (app:Application {systemid:'10'}) "
				+ "CREATE (alice)-[:HAS_ROLE]->(:Role {globaluniqueid:'10_Role_clerk', uniqueid:'clerk', name:'Clerk'})<-[:OWNS_ROLE]-(app)");
		EventDTO so = new EventDTO("s1", "SecurityObject", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("10_SO_order", null, Set.of("SecurityObject"));
		// The security object event for "order" must make certification 20 open a request on it
		// with carol as certifier.
		event("governance.securityobject", collection(so), "RETURN EXISTS { MATCH (:Person {uniqueid:'carol'})-[:IS_CERTIFIER]->(cr:CertificationRequest)"
				+ "<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:'20'}), (:SecurityObject {uniqueid:'order'})-[:HAS_CERTIFICATIONREQUEST]->(cr) } AS v");
		EventDTO role = new EventDTO("o1", "Role", EntityType.NODE, EventType.CREATE_NODE, null).setSourcenode("10_Role_clerk", null, Set.of("Role"));
		// The role creation event must do the same for certification 21 and role clerk.
		event("governance.role", collection(role), "RETURN EXISTS { MATCH (:Person {uniqueid:'carol'})-[:IS_CERTIFIER]->(cr:CertificationRequest)"
				+ "<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:'21'}), (:Role {uniqueid:'clerk'})-[:HAS_CERTIFICATIONREQUEST]->(cr) } AS v");
		// Certification 20 now holds requests for the accounts alice, bob and svc, sorted by
		// uniqueid.
		assertEquals("alice bob svc ", cypher("MATCH (:Certification {certificationid:'20'})-[:OWNS_CERTIFICATIONREQUEST]->()<-[:HAS_CERTIFICATIONREQUEST]-(a:Account) "
				+ "WITH a ORDER BY a.uniqueid RETURN reduce(s = '', x IN collect(a.uniqueid) | s + x + ' ') AS v"));
		// bob gets the role: the relation event gives his assignment a request too
		graph.execute("MATCH (bob:Person {uniqueid:'bob'}), (r:Role {uniqueid:'clerk'}) CREATE (bob)-[:HAS_ROLE]->(r)");
		// The relation event for bob's new role must add a request of certification 21 for bob.
		event("governance.role", collection(relation("HAS_ROLE", EventType.CREATE_RELATION, "1_Person_bob", "Person", "10_Role_clerk", "Role")),
				"RETURN EXISTS { MATCH (:Person {uniqueid:'bob'})-[:HAS_CERTIFICATIONREQUEST]->(:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:'21'}) } AS v");
	}

	/**
	 * Runs after Order 28, despite its place in the file, since JUnit sorts the tests by Order
	 * value.
	 */
	@Test
	@Order(30)
	void csvPersonSystemIsCreatedWithItsCollector() throws Exception {
		// The five-field schedule is sent as given; the new system is listed under the name
		// Persondata.
		assertTrue(page("createCSVSystem", "csvfile", "/tmp/persons.csv", "schedule", "0 0 0 0 0").contains("SUCCESS_CSVSYSTEM_CREATE"));
		String systems = page("getCSVSystems");
		assertTrue(systems.contains("<name>Persondata</name>"), systems);
		// The system id is read from the graph, because getCollectors needs it.
		String systemid = cypher("MATCH (s:System:HR {name:'Persondata'}) RETURN s.systemid AS v");
		String collectors = page("getCollectors", "systemid", systemid);
		assertTrue(collectors.contains("<name>Persondata</name>") && collectors.contains("/tmp/persons.csv"), collectors);
	}

	@Test
	@Order(31)
	void personPolicyPackageIsOfferedAndInstalled() throws Exception {
		// The person policy package is offered before it is installed, and installing it creates
		// its policy.
		assertTrue(page("getInstallablePolicypackages", "category", "person").contains("<name>persons</name>"));
		assertTrue(page("createPolicypackage", "category", "person", "name", "persons").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		assertEquals("Active persons without account", cypher("MATCH (p:Policy)-[:BELONGS_TO]->(:Policypackage {category:'person', name:'persons'}) RETURN p.name AS v"));
	}

	@Test
	@Order(18)
	void certificationConfigurationIsExportedAsAZipOfItsCypher() throws Exception {
		// The response body is the ZIP itself. It is checked by its "PK" start and by an entry
		// name, which ZIP stores uncompressed.
		String zip = page("exportCertificationConfiguration", "certificationid", "1", "certificationname", "Persons 2026", "startdate", "2026-01-01",
				"status", "open");
		assertTrue(zip.startsWith("PK") && zip.contains("certification.neo4j"), zip);
	}

	@Test
	@Order(19)
	void responsiblePersonListsCountTheRowsOfTheirNameFilter() throws Exception {
		// Carol becomes responsible for account svc and for role clerk (created at Order 16).
		graph.execute("MATCH (carol:Person {uniqueid:'carol'}), (a:Account {uniqueid:'svc'}), (r:Role {uniqueid:'clerk'}) "
				+ "CREATE (carol)-[:IS_ACCOUNTRESPONSIBLE]->(a), (carol)-[:IS_ROLERESPONSIBLE]->(r)");
		String[][] lists = { { "filterManagerForAccounts", "10_Account_svc" }, { "filterRightsmanagerForSecurityObjects", "10_SO_pay" },
				{ "filterRolesmanagerForSecurityObjects", "10_Role_clerk" } };
		// Each list method takes the object's global unique id, and "Carol B" must narrow the
		// count to carol alone.
		for (String[] list : lists) {
			String persons = page(list[0], "globaluniqueid", list[1], "name", "Carol B", "showall", "true");
			assertTrue(persons.contains("<surname>Boss</surname>") && persons.contains("<personcountfilter>1</personcountfilter>"), persons);
		}
	}

	/** the task filter of the certifier dashboard */
	static final String[] DASHBOARD = { "ftName", "", "ftCertificationid", "", "showall", "true", "sortfield", "", "sorttype", "", "sortdirection", "" };

	@Test
	@Order(20)
	void certifierDashboardListsAndCountsTheTasksOfAType() throws Exception {
		// DASHBOARD is extended with the due date and type filters; type person finds only bob's
		// task.
		String tasks = page("filterCertifierTasksForDashboard", concat(DASHBOARD, "ftDuedate", "", "ftType", "person"));
		assertTrue(tasks.contains("<objectid>1_Person_bob</objectid>") && tasks.contains("<taskcountfilter>1</taskcountfilter>"), tasks);
	}

	@Test
	@Order(21)
	void securityObjectsOfSeveralApplicationsAreLoaded() throws Exception {
		// apps takes several application ids separated by commas.
		String permissions = page("loadSecurityObjects", "name", "", "dataareaName", "", "showEmpty", "false", "apps", "11,10");
		assertTrue(permissions.contains("<name>Create order</name>"), permissions);
	}

	@Test
	@Order(22)
	void riskscoreDetailsListTheAccountsAsTheRiskAnalysisScoredThem() throws Exception {
		// Lists the accounts behind bob's risk score.
		String accounts = page("getRiskscoreDetailsForPerson", "uniqueid", "1_Person_bob");
		assertTrue(accounts.contains("<globaluniqueid>10_Account_bob</globaluniqueid>"), accounts);
	}

	/** the person list filter of the separation of functions pages */
	static final String[] SOD = { "ftSurname", "", "ftGivenname", "", "ftUserType", "", "ftStatus", "", "size", "10", "page", "1", "sortfield", "surname",
			"sorttype", "", "sortdirection", "asc" };

	@Test
	@Order(23)
	void separationOfFunctionListsCombineTheirFilters() throws Exception {
		// Alice becomes responsible for data area 1; the "dataareas" responsible filter below
		// relies on this.
		graph.execute("MATCH (alice:Person {uniqueid:'alice'}), (d:Dataarea {dataareaid:'1'}) CREATE (alice)-[:IS_DATAAREARESPONSIBLE]->(d)");
		// The general variant and the manager variant must apply the same filters.
		for (String method : new String[] { "filterPersonsSeperationoffunction", "filterPersonsForManagerSeperationoffunction" }) {
			// A high SoD finding on area 1 must keep bob and leave out alice.
			String conflict = page(method, concat(SOD, "ftResponsible", "", "ftSodfindings", "high", "ftFunctionalarea", "1", "ftVulnerability", ""));
			assertTrue(conflict.contains("<uniqueid>bob</uniqueid>") && !conflict.contains("<uniqueid>alice</uniqueid>"), conflict);
			// Vulnerability 1, combined with responsibility for data areas, keeps alice and leaves
			// out bob.
			String vulnerable = page(method, concat(SOD, "ftResponsible", "dataareas", "ftSodfindings", "", "ftFunctionalarea", "", "ftVulnerability", "1"));
			assertTrue(vulnerable.contains("<uniqueid>alice</uniqueid>") && !vulnerable.contains("<uniqueid>bob</uniqueid>"), vulnerable);
		}
	}

	@Test
	@Order(24)
	void certificationsOfSelectedObjectsLeaveOutTheGivenOne() throws Exception {
		// bob is in "Persons 2026" (1) and "Sales check": with certification=true the certifications, else the requests
		String certifications = page("getCertificationsForSelectedPersons", "selected", "1_Person_bob", "certificationid", "1", "certificationname", "",
				"certification", "true");
		// With certification true, the result lists other certifications of the selected objects,
		// leaving out the given certificationid.
		assertTrue(certifications.contains("<certificationname>Sales check</certificationname>") && !certifications.contains("Persons 2026")
				&& !certifications.contains("<certificationrequestid>"), certifications);
		// With false, the result lists requests instead, again without the given certification.
		String requests = page("getCertificationsForSelectedAccounts", "selected", "10_Account_alice", "certificationid", "5", "certificationname", "",
				"certification", "false");
		assertTrue(requests.contains("<certificationname>Permissions</certificationname>") && requests.contains("<certificationrequestid>")
				&& !requests.contains("Active accounts"), requests);
	}

	/** the person list filter of the risk analysis pages */
	static final String[] RISK = { "ftSurname", "", "ftGivenname", "", "ftRiskscore", "", "ftUserType", "", "ftStatus", "", "size", "10", "page", "1",
			"sortfield", "surname", "sorttype", "", "sortdirection", "asc" };

	@Test
	@Order(25)
	void riskAnalysisFiltersKeepTheirPersonsWithTheirOwnCounts() throws Exception {
		// bob holds the payment permission on data area 1 and is responsible for another one, alice is responsible for area 1
		graph.execute("MATCH (bob:Person {uniqueid:'bob'}) CREATE (bob)-[:IS_DATAAREARESPONSIBLE]->(:Dataarea {dataareaid:'2', name:'Sales data', criticalityintegrity:'low'})");
		// As at Order 23, vulnerability 1 with data area responsibility keeps alice.
		String vulnerable = page("filterPersonsRiskanalysis", concat(RISK, "ftResponsible", "dataareas", "ftDataarea", "", "ftVulnerability", "1"));
		assertTrue(vulnerable.contains("<uniqueid>alice</uniqueid>") && !vulnerable.contains("<uniqueid>bob</uniqueid>"), vulnerable);
		for (String method : new String[] { "filterPersonsRiskanalysis", "filterPersonsForManagerRiskanalysis" }) {
			// Access to data area 1 keeps bob. His responsible count and criticality come from
			// data area 2, created just above with low criticality.
			String access = page(method, concat(RISK, "ftResponsible", "dataareas", "ftDataarea", "1", "ftVulnerability", ""));
			assertTrue(access.contains("<uniqueid>bob</uniqueid>") && !access.contains("<uniqueid>alice</uniqueid>")
					&& access.contains("<dataarearesponsiblecount>1</dataarearesponsiblecount><dataarearesponsiblecriticality>low<"), access);
		}
	}

	/** the person list filter of the certification pages */
	static final String[] CERTIFICATIONS = { "ftSurname", "", "ftGivenname", "", "ftCertificationid", "", "ftOpencertifications", "",
			"ftTocertifyduedate", "", "ftTocertifyrequests", "", "ftUserType", "", "ftStatus", "", "size", "10", "page", "1", "sortfield", "surname",
			"sorttype", "", "sortdirection", "asc" };

	@Test
	@Order(26)
	void certificationResponsiblesAreFilteredByTheDueDateOfTheirOwnRequests() throws Exception {
		// bob is responsible for "Sales check"; his most urgent request is the one of "Persons 2026", due in 5 days; carol has none
		graph.execute("MATCH (bob:Person {uniqueid:'bob'}), (c:Certification {name:'Sales check'}) CREATE (bob)-[:IS_CERTIFICATIONRESPONSIBLE]->(c)");
		// Both list variants must pick out bob by his own request's due date and leave out carol.
		for (String method : new String[] { "filterPersonsForGovernanceView", "filterPersonsForManagerCertifications" }) {
			String critical = page(method, concat(CERTIFICATIONS, "ftResponsible", "certifications", "ftDuedate", "critical"));
			assertTrue(critical.contains("<uniqueid>bob</uniqueid>") && !critical.contains("<uniqueid>carol</uniqueid>"), critical);
		}
	}

	@Test
	@Order(27)
	void certifierDashboardCountsTheTasksOfADueDate() throws Exception {
		// bob's request of "Persons 2026" is due in 5 days, within its critical threshold of 7
		String critical = page("filterCertifierTasksForDashboard", concat(DASHBOARD, "ftDuedate", "critical", "ftType", ""));
		// The request due in five days is the only critical one.
		assertTrue(critical.contains("<objectid>1_Person_bob</objectid>") && critical.contains("<taskcountfilter>1</taskcountfilter>"), critical);
		// Nothing is overdue, so this filter returns no objects and a count of 0.
		String overdue = page("filterCertifierTasksForDashboard", concat(DASHBOARD, "ftDuedate", "overdue", "ftType", ""));
		assertTrue(!overdue.contains("<objectid>") && overdue.contains("<taskcountfilter>0</taskcountfilter>"), overdue);
	}

	@Test
	@Order(28)
	void vulnerabilityConfigurationsSortByTheirHandledShareAsANumber() throws Exception {
		// a second Smith: both Smith configurations find him and alice; accepting all of "Payment approvers" and alice's of "Smiths"
		// leaves them handled 100 % and 50 %
		graph.execute("CREATE (:Person {globaluniqueid:'1_Person_dave', uniqueid:'dave', givenname:'Dave', surname:'Smith', givennamelow:'dave', surnamelow:'smith'})");
		// dave exists before "Smiths" is added, so the new configuration can take him into
		// account.
		assertTrue(addVulnerabilityConfiguration("Smiths", "Smith", "active").contains("<type>success</type>"));
		// Collects alice's vulnerabilities and all of configuration 1, separated by spaces; trim
		// drops the trailing space before the split.
		for (String id : cypher("MATCH (p:Person)-[:HAS_VULNERABILITY]->(v)<-[:OWNS_VULNERABILITY]-(vc) WHERE p.uniqueid = 'alice' OR vc.vulnerabilityconfigurationid = '1' "
				+ "RETURN reduce(s = '', x IN collect(v.vulnerabilityid) | s + x + ' ') AS v").trim().split(" ")) {
			// Each vulnerability is accepted on its own, and each acceptance must succeed.
			assertTrue(page("markVulnerabilityAccepted", "vulnerabilityid", id, "comment", "ok", "followup", "false").contains("SUCCESS_VULNERABILITY_HANDLE"));
		}
		// Sorting by "vulnerabilities" uses the handled share as a number: "Sales staff", with
		// nothing accepted, comes before "Smiths" at 50 and "Payment approvers" at 100.
		String sorted = page("filterVulnerabilityConfigurations", "name", "", "description", "", "type", "", "responsible", "", "status", "", "criticality", "",
				"vulnerabilities", "", "sortfield", "vulnerabilities", "sortdirection", "ASC");
		assertTrue(sorted.indexOf("<name>Sales staff</name>") < sorted.indexOf("<name>Smiths</name>")
				&& sorted.indexOf("<name>Smiths</name>") < sorted.indexOf("<name>Payment approvers</name>"), sorted);
	}

	static String[] concat(String[] a, String... b) {
		// copyOf pads the new array with nulls, and arraycopy then fills the tail with b. Example:
		// {"a","1"} plus "b","2" gives {"a","1","b","2"}.
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Builds a single-rule surname filter and submits it Base64-encoded, with carol as custom
	 * handler and responsible and all mails off. The page result is returned unchecked.
	 */
	static String addVulnerabilityConfiguration(String name, String surname, String status) throws Exception {
		String rule = "<condition><groups><group><rules><rule><attribute>surname</attribute><operator>EQUALS</operator><value>" + surname
				+ "</value></rule></rules></group></groups></condition>";
		return page("addVulnerabilityConfiguration", "name", name, "description", "", "type", "PERSONS", "criticality", "medium", "status", status,
				"method", "filter", "filter", Base64.getEncoder().encodeToString(rule.getBytes()), "policy", "", "firsthandler", "custom",
				"firsthandlerUniqueid", "1_Person_carol", "responsible", "1_Person_carol", "notetext", "", "notelink", "", "handlertype", "oneofone",
				"mailondetection", "false", "mailonfirstreminder", "false", "mailonsecondreminder", "false", "mailonoverdue", "false");
	}

	/**
	 * Calls the REST API under api/ with carol's Basic credentials and an empty body; the session
	 * cookie is sent as well. It asserts 200 and returns the body.
	 */
	static String api(String method, String path) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + "api/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:secret".getBytes()))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static String cypher(String statement) throws Exception {
		// Every query here names its single result column v. A null value comes back as null,
		// which the check at Order 4 relies on.
		return graph.getString(statement, "v");
	}

	/**
	 * Runs between Order 16 and 18. An unknown package name must fail and leave no node behind.
	 */
	@Test
	@Order(17)
	void aPackageWithoutDefinitionIsNotInstalled() throws Exception {
		assertTrue(api("POST", "reportpackage?category=governance&name=unknown").contains("<type>error</type>"));
		assertEquals("0", cypher("MATCH (rp:Reportpackage {name:'unknown'}) RETURN count(rp) AS v"));
	}

	@Test
	@Order(43)
	void permissionAssignmentRequestsAreCertifiedByTheApplicationAndPermissionResponsibles() throws Exception {
		// alice is responsible for the application, carol for the payment permission that bob holds
		graph.execute("MATCH (alice:Person {uniqueid:'alice'}), (app:Application {systemid:'10'}) CREATE (alice)-[:IS_APPLICATIONRESPONSIBLE]->(app)");
		// Certification 43 filters accounts named bob, and its first and second certifier settings
		// choose the responsibles. Both alice and carol must end up certifying the request on pay.
		certification("43", "ACCOUNT2PERMISSIONASSIGNMENTS", "firstcertifier:'applicationitresponsible', secondcertifier:'permissionresponsible', filter1:'" + rule("name", "bob") + "'");
		// Two certifies fragments are joined with AND into one RETURN, so the wait lasts until
		// both hold.
		event("governance.securityobject", collection(node("SecurityObject", "10_SO_pay")),
				"RETURN " + certifies("alice", "43", "SecurityObject", "10_SO_pay") + " AND " + certifies("carol", "43", "SecurityObject", "10_SO_pay") + " AS v");
	}

	@Test
	@Order(44)
	void excessiveRightsOfAPersonAreFilteredByPermissionAndCertifiedByItsResponsible() throws Exception {
		// bob holds order and pay through his account and neither through his role; the permission filter keeps pay
		certification("44", "PERSON2EXCESSIVERIGHTS", "rolemodelid:'10', firstcertifier:'permissionresponsible', secondcertifier:'none', filter2:'" + rule("name", "Approve payment") + "'");
		// filter2 keeps only the permission named "Approve payment", so exactly one request must
		// result.
		event("governance.person", collection(node("Person", "1_Person_bob")), "RETURN " + certifies("carol", "44", "SecurityObject", "10_SO_pay") + " AS v");
		assertEquals("1", cypher("MATCH (:Certification {certificationid:'44'})-[:OWNS_CERTIFICATIONREQUEST]->(cr) RETURN toString(count(cr)) AS v"));
	}

	@Test
	@Order(45)
	void aPersonWithTwoManagersGetsOneRequestPerRoleCertifiedByBoth() throws Exception {
		// Alice becomes a second manager of bob. Both managers must certify the single request on
		// role clerk.
		graph.execute("MATCH (alice:Person {uniqueid:'alice'}), (bob:Person {uniqueid:'bob'}) CREATE (alice)-[:IS_PERSONMANAGER]->(bob)");
		certification("45", "PERSON2ROLEASSIGNMENTS", "rolemodelid:'10', firstcertifier:'personresponsible', secondcertifier:'none'");
		event("governance.person", collection(node("Person", "1_Person_bob")),
				"RETURN " + certifies("alice", "45", "Role", "10_Role_clerk") + " AND " + certifies("carol", "45", "Role", "10_Role_clerk") + " AS v");
		assertEquals("1", cypher("MATCH (:Certification {certificationid:'45'})-[:OWNS_CERTIFICATIONREQUEST]->(cr) RETURN toString(count(cr)) AS v"));
	}

	@Test
	@Order(46)
	void anUnassignedAccountResponsibleNoLongerCertifiesTheAccount() throws Exception {
		// Carol is made responsible for bob's account. Once the account event has given her the
		// request, deleting the relation and reporting it must take the request away.
		graph.execute("MATCH (carol:Person {uniqueid:'carol'}), (a:Account {uniqueid:'bob'}) CREATE (carol)-[:IS_ACCOUNTRESPONSIBLE]->(a)");
		certification("46", "ACCOUNTS", "firstcertifier:'accountresponsible', secondcertifier:'none', filter1:'" + rule("name", "bob") + "'");
		event("governance.account", collection(node("Account", "10_Account_bob")), "RETURN " + certifies("carol", "46", "Account", "10_Account_bob") + " AS v");
		graph.execute("MATCH (:Person {uniqueid:'carol'})-[r:IS_ACCOUNTRESPONSIBLE]->(:Account {uniqueid:'bob'}) DELETE r");
		event("governance.account", collection(relation("IS_ACCOUNTRESPONSIBLE", EventType.DELETE_RELATION, "1_Person_carol", "Person", "10_Account_bob", "Account")),
				"RETURN NOT " + certifies("carol", "46", "Account", "10_Account_bob") + " AS v");
	}

	@Test
	@Order(47)
	void aReportPackageIsDeletedThroughTheApi() throws Exception {
		// Deletes the package installed at Order 7, which Order 32 read before.
		String id = cypher("MATCH (rp:Reportpackage {name:'certifications'}) RETURN rp.reportpackageid AS v");
		String deleted = api("DELETE", "reportpackage/id/" + id);
		assertTrue(deleted.contains("SUCCESS_REPORTPACKAGE_DELETE"), deleted);
		assertEquals("0", cypher("MATCH (rp:Reportpackage {name:'certifications'}) RETURN toString(count(rp)) AS v"));
	}

	@Test
	@Order(48)
	void aRoleGivenToAPersonCoversThePermissionsOfItsSubRoles() throws Exception {
		// bob's excessive payment permission (see above) comes with a role whose sub-role contains it; the role itself contains another one
		graph.execute("MATCH (app:Application {systemid:'10'}), (read:SecurityObject {uniqueid:'read'}), (pay:SecurityObject {uniqueid:'pay'}) "
				+ "CREATE (app)-[:OWNS_ROLE]->(approver:Role {globaluniqueid:'10_Role_approver', uniqueid:'approver', name:'Approver'})-[:CONTAINS_PERMISSION]->(read), "
				+ "(approver)-[:CONTAINS_ROLE]->(payer:Role {globaluniqueid:'10_Role_payer', uniqueid:'payer', name:'Payer'})-[:CONTAINS_PERMISSION]->(pay), (app)-[:OWNS_ROLE]->(payer)");
		// Bob gets approver, whose sub-role payer holds pay. The relation event must then clear
		// carol's request of certification 44 on pay.
		graph.execute("MATCH (bob:Person {uniqueid:'bob'}), (r:Role {uniqueid:'approver'}) CREATE (bob)-[:HAS_ROLE]->(r)");
		event("governance.role", collection(relation("HAS_ROLE", EventType.CREATE_RELATION, "1_Person_bob", "Person", "10_Role_approver", "Role")),
				"RETURN NOT " + certifies("carol", "44", "SecurityObject", "10_SO_pay") + " AS v");
	}

	@Test
	@Order(49)
	void aDisabledAccountWithoutVulnerabilityNoLongerCountsAsVulnerable() throws Exception {
		// svc was disabled above and has no vulnerability of its own, which the risk score reads as 1.0
		EventDTO disabled = new EventDTO("v1", "Account", EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode("10_Account_svc", null, Set.of("Account"))
				.addPropertyEvent(new PropertyEventDTO("status", "active", "disabled"));
		// The property event for svc goes to the dataarea topic. The wait lasts until svc's
		// vulnerability reads "0.0".
		event("governance.dataarea", collection(disabled), "MATCH (a:Account {uniqueid:'svc'}) RETURN a.vulnerability = '0.0' AS v");
	}

	@Test
	@Order(50)
	void roleCriticalityReachesAnAncestorThatARoleChangesAgainOverALongerPath() throws Exception {
		// top contains mid, mid contains near and, through link, far; in one batch near gets a permission of low criticality, far the payment one
		graph.execute("MATCH (app:Application {systemid:'10'}), (pay:SecurityObject {uniqueid:'pay'}), (d:Dataarea {dataareaid:'1'}) "
				+ "CREATE (app)-[:OWNS_SECURITYOBJECT]->(audit:SecurityObject {globaluniqueid:'10_SO_audit', uniqueid:'audit', name:'Read audit log', type:'group'})"
				+ "-[:HAS_ACCESS {scoperead:'little'}]->(d), "
				+ "(:Role {globaluniqueid:'10_Role_top', uniqueid:'top', name:'Top'})-[:CONTAINS_ROLE]->(mid:Role {globaluniqueid:'10_Role_mid', uniqueid:'mid', name:'Mid'})"
				+ "-[:CONTAINS_ROLE]->(:Role {globaluniqueid:'10_Role_near', uniqueid:'near', name:'Near'})-[:CONTAINS_PERMISSION]->(audit), "
				+ "(mid)-[:CONTAINS_ROLE]->(:Role {globaluniqueid:'10_Role_link', uniqueid:'link', name:'Link'})"
				+ "-[:CONTAINS_ROLE]->(:Role {globaluniqueid:'10_Role_far', uniqueid:'far', name:'Far'})-[:CONTAINS_PERMISSION]->(pay)");
		// Three relation events go out in one collection, so mid is recomputed twice in a single
		// batch. The condition requires top to end with pay's criticality.
		event("governance.dataarea", collection(relation("HAS_ACCESS", EventType.CREATE_RELATION, "10_SO_audit", "SecurityObject", "1", "Dataarea"),
				relation("CONTAINS_PERMISSION", EventType.CREATE_RELATION, "10_Role_near", "Role", "10_SO_audit", "SecurityObject"),
				relation("CONTAINS_PERMISSION", EventType.CREATE_RELATION, "10_Role_far", "Role", "10_SO_pay", "SecurityObject")),
				// mid changes twice (through near, then through link): top follows it to the payment criticality
				"MATCH (top:Role {uniqueid:'top'}), (pay:SecurityObject {uniqueid:'pay'}) RETURN top.criticality = pay.criticality AS v");
	}

	@Test
	@Order(32)
	void aReportPackageIsReadByItsIdThroughTheApi() throws Exception {
		// A second package of the same category must not appear when reading by the id of
		// "certifications".
		graph.execute("CREATE (:Reportpackage {reportpackageid:'rp-audits', category:'governance', name:'audits'})");
		String id = cypher("MATCH (rp:Reportpackage {name:'certifications'}) RETURN rp.reportpackageid AS v");
		String read = api("GET", "reportpackage/id/" + id);
		assertTrue(read.contains("<name>certifications</name>") && !read.contains("<name>audits</name>"), read);
	}

	/** a running certification that started in the past, with the given type and further properties */
	static void certification(String id, String type, String properties) throws Exception {
		// The properties are spliced into the map literal as raw text. Callers pass
		// comma-separated key:value pairs without a leading comma, and quotes in values are not
		// escaped.
		graph.execute("CREATE (:Certification {certificationid:'" + id + "', name:'Certification " + id + "', type:'" + type + "', status:'running', "
				+ "startdate:'2026-01-01', timeperioddate:'2099-12-31', firstcertificationperiod:'1M', " + properties + "})");
	}

	/**
	 * One group with one EQUALS rule; the attribute and value are inserted without XML escaping.
	 */
	static String rule(String attribute, String value) {
		return "<condition><groups><group><rules><rule><attribute>" + attribute + "</attribute><operator>EQUALS</operator><value>" + value
				+ "</value></rule></rules></group></groups></condition>";
	}

	static EventDTO node(String label, String globaluniqueid) {
		// A MODIFY_NODE event on the node with this global unique id; the label also serves as the
		// event name.
		return new EventDTO(String.valueOf(System.nanoTime()), label, EntityType.NODE, EventType.MODIFY_NODE, null).setSourcenode(globaluniqueid, null, Set.of(label));
	}

	/** whether the person certifies a request of the certification that the object has */
	static String certifies(String person, String certificationid, String label, String globaluniqueid) {
		// Returns a Cypher fragment, not a result, and callers embed it in "RETURN ... AS v". The
		// fragment is true when the person certifies a request of the certification that the
		// labelled object holds.
		return "EXISTS { MATCH (:Person {uniqueid:'" + person + "'})-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(:Certification {certificationid:'"
				+ certificationid + "'}), (:" + label + " {globaluniqueid:'" + globaluniqueid + "'})-[:HAS_CERTIFICATIONREQUEST]->(cr) }";
	}

	static void delete(File dir) throws Exception {
		// A missing folder is left alone.
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Reverse order puts children before their parent folders, so each folder is empty
			// when it is deleted; failed deletes are ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			// walk lists each folder before its contents, so target folders exist before their
			// files are copied. Files.copy fails on an existing target, which the deletions in
			// start prevent.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The relative path is resolved as a string against the target root, and the
				// source root itself maps to that root.
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dest);
				else Files.copy(p, dest);
			}
		}
	}
}
