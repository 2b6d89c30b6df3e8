/*
 * Integration tests that start a whole environment once (an SMTP server, a local Kafka broker, an
 * embedded graph database seeded from a Cypher script and a Camunda data directory), deploy a copy
 * of the gadget module into an embedded host and drive its REST API over HTTP with basic auth.
 * Each test calls the API through send or call and then checks the effects by querying the graph
 * through value and count, by reading the mails GreenMail captured, or by polling the gadget's log
 * file for what its Kafka consumers wrote. All fields are static, so every test shares one
 * database, one mail server and one deployed gadget, and each test works on ids of its own. start
 * must run before any test; it also cancels the gadget's hourly housekeeping timer, so that only
 * the housekeeping test runs that task.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.camunda.CamundaAction;
import de.melvinia.plugin.camunda.CamundaSession;
import de.melvinia.plugin.camunda.CamundaSystem;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.LocalKafkaBroker;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.security.Encryption;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.camunda.bpm.engine.ProcessEngines;
import org.camunda.bpm.engine.RuntimeService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The requests gadget as the host deploys it, on an embedded system database with the data of requests.cypher,
 * a Camunda engine of its own and an SMTP server of the test. The module is deployed from target/test-module,
 * whose home is the shipped one with the test's bolt port.
 */
class RequestsTest {

	/**
	 * Made absolute once, so every directory derived from it is absolute, including the classes
	 * entry written into the module's class path file.
	 */
	static final File target = new File("target").getAbsoluteFile();
	/**
	 * Deployment directory of the main gadget; start rebuilds it from scratch, and the consumer
	 * tests read the gadget's log below it.
	 */
	static final File module = new File(target, "test-module");
	/**
	 * Host server returned by GadgetHost.start; stop shuts it down, and gadgetLoader searches its
	 * handlers for the gadget's web context.
	 */
	static Server server;
	/**
	 * Free port found in start; the embedded database listens on it, and deployable writes it into
	 * every module's config.
	 */
	static int bolt;
	/**
	 * Client for the embedded database, used for seeding, for extra setup inside tests and for
	 * every assertion on stored data.
	 */
	static Graph graph;
	/**
	 * SMTP server on an ephemeral port; it is never reset, so the messages it receives pile up for
	 * the whole run.
	 */
	static GreenMail mail;
	/**
	 * API root of the deployed gadget, set once the host reports its port; send puts it in front
	 * of every path.
	 */
	static String base;
	/**
	 * One HTTP client shared by all requests, including those sent to the second host in the
	 * readiness test.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Order matters here: the mail server must be up before the seed script gets its port, the
	 * directories must be cleared before the broker, database and module reuse them, and the
	 * system properties must be set before the host deploys the gadget.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets GreenMail take any free port; the real port is read back through getSmtp()
		// when the seed data is written.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Clears what an earlier run left behind. The module directory must be gone, because
		// deployable copies with Files.copy and no options, which fails on a file that already
		// exists.
		for (String dir : new String[] { "test-neo4j", "test-camunda", "test-module", "test-kafka" }) delete(new File(target, dir));
		// The broker's bootstrap address goes into a system property; the Kafka tests read that
		// property to build their producers.
		System.setProperty("kafka.bootstrap.servers", LocalKafkaBroker.start(0, new File(target, "test-kafka")));
		System.setProperty("camunda.h2.dir", new File(target, "test-camunda").getPath());
		// Binding to port 0 and closing the socket yields a port that was free a moment ago; the
		// database binds it right after, so another process could take it in between.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// The seed script gets the SMTP port and an encrypted mail password as parameters, so the
		// seeded mail setup points at this test's server.
		graph.execute(new File("src/test/resources/requests.cypher"), Map.of("mailport", String.valueOf(mail.getSmtp().getPort()),
				"mailuserpw", Encryption.encrypt("", "localhash")));

		// The module must be complete before the host starts, since the host deploys it from this
		// directory.
		deployable(module, bolt);
		// Port 0 lets the host pick its port; GadgetHost.port reads the port it actually bound.
		server = GadgetHost.start(0, module);
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/requests/api/";
		// the housekeeping test runs the task itself; its hourly timer would race with the other tests
		((Timer) Class.forName("de.melvinia.gadget.Requests", true, gadgetLoader()).getField("processInstanceHousekeepingTimer").get(null)).cancel();
	}

	/** a module as the host sees it: gadget.properties, the shipped home on this bolt port, its class path */
	static void deployable(File module, int bolt) throws Exception {
		// Walks the project's home directory relative to the working directory; file.toString()
		// keeps the leading home/ segment, so each copy lands at the same relative path under the
		// module.
		try (Stream<Path> files = Files.walk(Path.of("home"))) {
			// The cast turns the stream's iterator into an Iterable, so the loop body can throw
			// the IOException of Files.copy, which a forEach lambda could not.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).filter(f -> !f.toString().endsWith(".log"))::iterator) {
				Path copy = module.toPath().resolve(file.toString());
				Files.createDirectories(copy.getParent());
				// Fails if the copy already exists, so the module directory must be empty
				// beforehand; both callers clear it first.
				Files.copy(file, copy);
			}
		}
		// The config is rewritten with plain text replacements, so each one only acts if the
		// shipped file contains exactly that text.
		Path config = module.toPath().resolve("home/config.xml");
		// The bolt port replaces the default 7687, INFO becomes DEBUG, and the regex empties the
		// system URL whatever it held: for example, <systemurl>anything< becomes <systemurl><.
		Files.writeString(config, Files.readString(config).replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<")
				.replace("<loglevel>INFO<", "<loglevel>DEBUG<").replaceAll("<systemurl>[^<]*<", "<systemurl><"));
		// Replaces the shipped country list with two entries; the data-file test fetches it by the
		// name countries and looks for DE.
		Files.writeString(module.toPath().resolve("home/res/countries.xml"), "<countries><country>DE</country><country>FR</country></countries>");
		// gadget.properties comes from the project root, not from the home tree copied above.
		Files.writeString(module.toPath().resolve("gadget.properties"), Files.readString(Path.of("gadget.properties")));
		Files.createDirectories(module.toPath().resolve("target"));
		// The compiled classes come first, then the project's class path file, trimmed so its
		// trailing newline does not end up inside the last entry; File.pathSeparator joins the two
		// parts.
		Files.writeString(module.toPath().resolve("target/classpath.txt"),
				new File(target, "classes").getPath() + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim());
	}

	/**
	 * The host stops first, while the database and broker it was configured with are still
	 * running; the graph client is closed before the embedded database stops.
	 */
	@AfterAll
	static void stop() throws Exception {
		server.stop();
		graph.destroy();
		mail.stop();
		EmbeddedNeo4j.stop();
		LocalKafkaBroker.stop();
	}

	/**
	 * Builds a basic auth header from user:password in UTF-8; for example, auth("a", "b") gives
	 * "Basic YTpi".
	 */
	static String auth(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends any method to a path below base and returns the response without checking it, so tests
	 * can assert on refusals such as 401. The JSON content type is set even for GET; a null body
	 * is sent as no body.
	 */
	static HttpResponse<String> send(String method, String path, String json, String user, String password) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth(user, password))
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the body of a successful call as user jdoe */
	static String call(String method, String path, String json) throws Exception {
		HttpResponse<String> response = send(method, path, json, "jdoe", "secret");
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Returns column v of the first result; every query in these tests names its single result v
	 * for this reason.
	 */
	static String value(String cypher) throws Exception {
		return graph.getString(cypher, "v");
	}

	/**
	 * Assumes the host's handler is a ContextHandlerCollection whose children are all
	 * ServletContextHandlers; any other handler would cause a ClassCastException. Fails with
	 * IllegalStateException if no context sits at /requests.
	 */
	static ClassLoader gadgetLoader() {
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			ServletContextHandler context = (ServletContextHandler) handler;
			if (context.getContextPath().equals("/requests")) return context.getClassLoader();
		}
		throw new IllegalStateException("not deployed");
	}

	/**
	 * A missing directory is skipped. Paths are sorted in reverse so that children are deleted
	 * before their parents: d/a sorts after d, so reversed it comes first. Failed deletes are
	 * ignored.
	 */
	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * A JSON fragment without braces, spliced after a comma into request bodies that must name who
	 * started the action.
	 */
	static final String INITIATOR = "\"actioninitiatorobjecttype\":\"Account\",\"actioninitiatoruniqueidpropertyname\":\"globaluniqueid\","
			+ "\"actioninitiatoruniqueid\":\"0_Account_jdoe\",\"actioninitiatorname\":\"Doe, Jane\"";

	/**
	 * A JSON fragment without braces naming engine 1 and the process; each call adds the task id
	 * and any further fields.
	 */
	static final String PROCESS = "\"workflowengineid\":\"1\",\"processid\":\"person-add-approval\",\"processinitiatorobjecttype\":\"Account\","
			+ "\"processinitiatoruniqueidpropertyname\":\"globaluniqueid\",\"processinitiatoruniqueid\":\"0_Account_jdoe\"";

	/**
	 * The pattern goes straight after MATCH and may carry a WHERE clause. The count is turned into
	 * a string so it fits value and compares with "2" and the like: count("(a)-->(b)") runs MATCH
	 * (a)-->(b) RETURN toString(count(*)) AS v.
	 */
	static String count(String pattern) throws Exception {
		return value("MATCH " + pattern + " RETURN toString(count(*)) AS v");
	}

	/**
	 * A minimal process whose key personAddApproval differs from its name person-add-approval; it
	 * has a single user task approve with one candidate user and one candidate group. The
	 * housekeeping test writes and deploys it.
	 */
	static final String BPMN = "<?xml version='1.0' encoding='UTF-8'?><definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' "
			+ "xmlns:camunda='http://camunda.org/schema/1.0/bpmn' targetNamespace='requests'><process id='personAddApproval' "
			+ "name='person-add-approval' isExecutable='true'><startEvent id='begin'/><sequenceFlow id='f1' sourceRef='begin' targetRef='approve'/>"
			+ "<userTask id='approve' camunda:candidateUsers='mmax' camunda:candidateGroups='APPROVERS'/>"
			+ "<sequenceFlow id='f2' sourceRef='approve' targetRef='end'/><endEvent id='end'/></process></definitions>";

	/**
	 * The package status must report SUCCESS, package 101 must be marked ready with two consumed
	 * topics, and a wrong password must be refused.
	 */
	@Test
	void startsConfiguresItsPackageAndRefusesStrangers() throws Exception {
		String status = call("GET", "integrationpackage/status", null);
		assertTrue(status.contains("<initsuccess>SUCCESS</initsuccess>"), status);
		assertEquals("ready", value("MATCH (ip:Integrationpackage {integrationpackageid: '101'}) RETURN ip.configurationstatus AS v"));
		assertEquals("2", value("MATCH (:Integrationpackage {integrationpackageid: '101'})-[:CONSUMES]->(t:Topic) RETURN toString(count(t)) AS v"));
		assertEquals(401, send("GET", "integrationpackage/status", null, "jdoe", "wrong").statusCode());
	}

	@Test
	void keepsProcessInstancesTheirApproversAndTheirHistory() throws Exception {
		// Two instances with the same initiator and target, so the relationship count below is 2.
		for (String id : new String[] { "pi-1", "pi-2" }) {
			call("PUT", "processinstance/create/" + id, "{" + PROCESS + ",\"taskid\":\"start\",\"processtargetobjecttype\":\"Person\","
					+ "\"processtargetuniqueidpropertyname\":\"globaluniqueid\",\"processtargetuniqueid\":\"1_Person_mmax\"}");
		}
		assertEquals("2", count("(:Account {uniqueid: 'jdoe'})-[:IS_INITIATOR]->(:ProcessInstance)<-[:IS_TARGET]-(:Person {uniqueid: 'mmax'})"));
		assertEquals("1", count("(:ProcessInstanceHistoryEvent {processinstanceid: 'pi-1', eventtype: 'create_node', taskid: 'start'})"));

		// two candidate users, the group APPROVERS (jdoe and mmax), and mmax as approver
		call("PUT", "processinstance/prepareapproval/pi-1", "{" + PROCESS + ",\"taskid\":\"approve\",\"approvercandidateusers\":\"jdoe;mmax\","
				+ "\"approvercandidategroups\":\"APPROVERS\",\"approver\":\"mmax\"}");
		assertEquals("approve", value("MATCH (pi:ProcessInstance {processinstanceid: 'pi-1'}) RETURN pi.taskid AS v"));
		// count(*) counts relationships, so an account linked both directly and through the group
		// counts twice: 2 users plus 2 group members gives 4.
		assertEquals("4", count("(:Account)-[:IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: 'pi-1'})"));
		assertEquals("1", count("(:Account {uniqueid: 'mmax'})-[:IS_APPROVER]->(:ProcessInstance {processinstanceid: 'pi-1'})"));

		// only jdoe stays a candidate: mmax and the group go
		call("PUT", "processinstance/updateapprovalproperties/pi-1", "{" + PROCESS + ",\"taskid\":\"approve\",\"approvercandidateusers\":\"jdoe\"}");
		assertEquals("1", count("(:Account {uniqueid: 'jdoe'})-[:IS_APPROVERCANDIDATE {candidategroupobjectid: ''}]->(:ProcessInstance {processinstanceid: 'pi-1'})"));
		// One link in total, so no candidate link through the group is left.
		assertEquals("1", count("(:Account)-[:IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: 'pi-1'})"));

		// the end of the task removes every approver; remove deletes the instance
		call("PUT", "processinstance/update/pi-1", "{" + PROCESS + ",\"taskid\":\"end\"}");
		assertEquals("0", count("(:Account)-[:IS_APPROVER|IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: 'pi-1'})"));
		assertEquals("end", value("MATCH (pi:ProcessInstance {processinstanceid: 'pi-1'}) RETURN pi.taskaction AS v"));
		// Both instances are removed; their history events are expected to stay behind, as the
		// next assertions show.
		for (String id : new String[] { "pi-1", "pi-2" }) call("PUT", "processinstance/remove/" + id, "{" + PROCESS + ",\"taskid\":\"end\"}");
		assertEquals("0", count("(pi:ProcessInstance) WHERE pi.processinstanceid IN ['pi-1', 'pi-2']"));
		assertEquals("1", count("(:ProcessInstanceHistoryEvent {processinstanceid: 'pi-2', eventtype: 'delete_node', taskid: 'end'})"));

		// Without an instance id in the path the call still answers 200, with an error code in the
		// body.
		assertTrue(call("PUT", "processinstance/create", "{" + PROCESS + "}").contains("ERROR_PROCESSINSTANCEID_MISSING"));
	}

	@Test
	void sendsProcessMailsWithDecryptedPropertiesAndPdf() throws Exception {
		// Stores an encrypted property on the target person; the mail call below asks for it to be
		// decrypted into the message body.
		graph.execute("MATCH (p:Person {uniqueid: 'mmax'}) SET p.initialpassword = $pw", Map.of("pw", Encryption.encrypt("Start123", "localhash")));
		// The process id is given in a cn=...,ou=... form; the last error check replaces that text
		// with nothing to get ERROR_PROCESSID_MISSING.
		String object = "\"processid\":\"cn=person-add-approval,ou=processes\",\"objecttype\":\"Person\",\"objectuniqueidpropertyname\":\"globaluniqueid\","
				+ "\"objectuniqueid\":\"1_Person_mmax\"";
		// receipient is spelled as the API expects; the object is the addressee, and cc adds a
		// second recipient.
		String sent = call("PUT", "mail/send/test?receipient=object", "{" + object + ",\"cc\":\"boss@localhost\",\"encryptedproperties\":\"initialpassword\"}");
		assertTrue(sent.contains("<type>success</type>"), sent);
		MimeMessage[] messages = mail.getReceivedMessages();
		// GreenMail keeps one received message per recipient, so the addressee and the cc give
		// two.
		assertEquals(2, messages.length);
		assertEquals("Mia, a request waits for you", messages[0].getSubject());
		assertEquals("mia.max@localhost", messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(messages[0]).contains("initialpassword_decrypted: Start123"));

		String pin = call("PUT", "mail/sendwithpdf/test?receipient=object", "{" + object + ",\"alternativemail\":\"hr@localhost\","
				+ "\"pdftemplate\":\"document.xsl\",\"pdfname\":\"request.pdf\",\"pdfprotect\":\"true\",\"pdfpinlength\":\"6\"}");
		// The reply carries the PDF PIN, which must be exactly six digits because pdfpinlength is
		// 6.
		assertTrue(pin.matches("(?s).*<value>\\d{6}</value>.*"), pin);
		// waitForIncomingEmail counts all received messages, so 3 means the PDF mail arrived after
		// the first two.
		assertTrue(mail.waitForIncomingEmail(3));
		String pdf = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[2]);
		assertTrue(pdf.contains("request.pdf") && pdf.contains("hr@localhost"), pdf);

		assertTrue(call("PUT", "mail/send/test?receipient=object", "{" + object.replace("cn=person-add-approval,ou=processes", "") + "}")
				.contains("ERROR_PROCESSID_MISSING"));
		assertTrue(call("PUT", "mail/send/unknowntask?receipient=object", "{" + object + "}").contains("ERROR_MAILFOLDER_NOTEXISTS"));
		// Neither error case sent mail, so the total stays at 3.
		assertEquals(3, mail.getReceivedMessages().length);
	}

	@Test
	void addsAndChangesPersonsAndTheirRoles() throws Exception {
		String zoe = call("PUT", "person/add", "{\"systemid\":\"hr\",\"uniqueid\":\"p100\",\"givenname\":\"Zoe\",\"surname\":\"Adams\",\"gender\":\"f\","
				+ "\"type\":\"employee\",\"status\":\"active\",\"language\":\"en\",\"timezone\":\"UTC\",\"companyglobaluniqueid\":\"\","
				+ "\"locationglobaluniqueid\":\"\",\"responsibleglobaluniqueid\":\"1_Person_mmax\",\"department\":\"IT\"," + INITIATOR + "}");
		// The global id is systemid, then _Person_, then uniqueid: hr + _Person_ + p100.
		assertTrue(zoe.contains("<personglobaluniqueid>hr_Person_p100</personglobaluniqueid>"), zoe);
		// This person has no uniqueid and the call still succeeds.
		String other = call("PUT", "person/add", "{\"systemid\":\"hr\",\"givenname\":\"Tom\",\"surname\":\"Berg\",\"gender\":\"m\","
				+ "\"type\":\"external\",\"status\":\"active\",\"language\":\"de\",\"timezone\":\"UTC\",\"companyglobaluniqueid\":\"\","
				+ "\"locationglobaluniqueid\":\"\"," + INITIATOR + "}");
		assertTrue(other.contains("<success>true</success>"), other);
		// Checks in one query the owning system, the manager link to the responsible person and
		// the initiator fields copied onto the person.
		assertEquals("IT 0_Account_jdoe globaluniqueid", value("MATCH (:System {systemid: 'hr'})-[:OWNS_PERSON]->(p:Person {uniqueid: 'p100'})"
				+ "<-[:IS_PERSONMANAGER]-(:Person {uniqueid: 'mmax'}) RETURN p.department + ' ' + p.actioninitiatoruniqueid + ' ' + p.actioninitiatoruniqueidpropertyname AS v"));
		// Only a given name is sent, which must be refused.
		assertTrue(call("PUT", "person/add", "{\"systemid\":\"hr\",\"givenname\":\"No\"," + INITIATOR + "}").contains("ERROR_MISSING_PROPERTIES"));

		// The value [REMOVE] deletes the property, so the query below sees gender IS NULL as true.
		call("PUT", "person/modify/hr_Person_p100", "{\"department\":\"Sales\",\"gender\":\"[REMOVE]\"," + INITIATOR + "}");
		assertEquals("Sales true", value("MATCH (p:Person {uniqueid: 'p100'}) RETURN p.department + ' ' + toString(p.gender IS NULL) AS v"));

		String roles = "MATCH (:Person {uniqueid: 'p100'})-[:HAS_ROLE {assignment_type: 'manual'}]->(r:Role) RETURN r.name AS v ORDER BY v";
		// Ids are separated by semicolons; the two seeded roles come back sorted by name.
		call("PUT", "person/modifyRoleAssignments/hr_Person_p100", "{\"requestedroleassignments\":\"rm1-r1;rm1-r2\"," + INITIATOR + "}");
		assertEquals("[Auditor, Clerk]", graph.getList(roles, "v").toString());
		// The request holds the complete wanted set, so the role not listed is removed; this call
		// uses the identity path on the person's id.
		call("PUT", "identity/modifyRoleAssignments/hr_Person_p100", "{\"requestedroleassignments\":\"rm1-r2\"," + INITIATOR + "}");
		assertEquals("[Auditor]", graph.getList(roles, "v").toString());
		// An unknown role id must not report success and must leave the assignments as they were.
		assertTrue(!call("PUT", "person/modifyRoleAssignments/hr_Person_p100", "{\"requestedroleassignments\":\"rm1-r9\"," + INITIATOR + "}")
				.contains("<success>true</success>"));
		assertEquals("[Auditor]", graph.getList(roles, "v").toString());
	}

	@Test
	void addsIdentitiesAccountRelationsAndAccountTasks() throws Exception {
		String identity = call("PUT", "identity/add", "{\"systemid\":\"hr\",\"uniqueid\":\"adm-mmax\",\"name\":\"mmax_a\",\"description\":\"Admin of Mia Max\",\"type\":\"admin\","
				+ "\"status\":\"active\",\"personglobaluniqueid\":\"1_Person_mmax\"," + INITIATOR + "}");
		// Identity ids join systemid and uniqueid with a hyphen, unlike the _Type_ form of persons
		// and tasks.
		assertTrue(identity.contains("<identityglobaluniqueid>hr-adm-mmax</identityglobaluniqueid>"), identity);
		assertEquals("mmax_a", value("MATCH (:Person {uniqueid: 'mmax'})-[:HAS_IDENTITY]->(i:Identity)<-[:OWNS_IDENTITY]-(:System {systemid: 'hr'}) RETURN i.name AS v"));
		assertTrue(call("PUT", "identity/add", "{\"systemid\":\"hr\",\"name\":\"x\"," + INITIATOR + "}").contains("ERROR_MISSING_PROPERTIES"));

		// The target person is found by the property named in targetobjectuniqueidpropertyname,
		// here uniqueid.
		call("PUT", "account/addRelation/0_Account_mmax", "{\"relationname\":\"IS_MANAGED_BY\",\"targetobjecttype\":\"Person\","
				+ "\"targetobjectuniqueidpropertyname\":\"uniqueid\",\"targetobjectuniqueid\":\"jdoe\"," + INITIATOR + "}");
		assertEquals("1", count("(:Account {uniqueid: 'mmax'})-[:IS_MANAGED_BY]->(:Person {uniqueid: 'jdoe'})"));
		assertTrue(call("PUT", "account/addRelation/0_Account_mmax", "{\"relationname\":\"IS_MANAGED_BY\"," + INITIATOR + "}")
				.contains("ERROR_MISSING_PROPERTIES"));

		String task = call("PUT", "requestedaccounttask/add", "{\"systemid\":\"hr\",\"uniqueid\":\"t1\",\"action\":\"create\","
				+ "\"personglobaluniqueid\":\"1_Person_mmax\",\"accountname\":\"mmax2\"," + INITIATOR + "}");
		assertTrue(task.contains("<taskglobaluniqueid>hr_RequestedAccountTask_t1</taskglobaluniqueid>"), task);
		assertEquals("open mmax2", value("MATCH (t:RequestedAccountTask {globaluniqueid: 'hr_RequestedAccountTask_t1'}) RETURN t.status + ' ' + t.accountname AS v"));
		// Sends no initiator and no task fields at all.
		assertTrue(call("PUT", "requestedaccounttask/add", "{\"systemid\":\"hr\"}").contains("ERROR_MISSING_PROPERTIES"));
	}

	@Test
	void convertsNamesAndMakesPasswords() throws Exception {
		// Each stringN field is converted on its own; ü becomes ue and ß becomes ss.
		String names = call("PUT", "generic/convertspecialchars", "{\"string0\":\"J\u00fcrgen\",\"string1\":\"Wei\u00df\"}");
		assertTrue(names.contains("<newvalue>Juergen</newvalue>") && names.contains("<newvalue>Weiss</newvalue>"), names);
		// A letter with no mapping gives ERROR_NO_MAPPING instead of a converted value.
		String missing = call("PUT", "generic/convertspecialchars", "{\"string0\":\"\u0141ukasz\"}");
		assertTrue(missing.contains("ERROR_NO_MAPPING"), missing);

		// The regex is sent Base64 encoded so its quotes and backslashes need no escaping in the
		// JSON; it demands exactly 12 characters from the class.
		String regex = Base64.getEncoder().encodeToString("^[A-Za-z0-9!@#$%^&*()_\\-+=<>?/{}\\[\\]|]{12}$".getBytes(StandardCharsets.UTF_8));
		String password = call("PUT", "generic/generatepassword", "{\"length\":\"12\",\"regex\":\"" + regex + "\"}");
		// Extracts the text between the value tags; (?s) lets the leading and trailing .* span
		// line breaks.
		String encrypted = password.replaceAll("(?s).*<value>([^<]*)</value>.*", "$1");
		// The password comes back encrypted; decrypting it with the same key must give 12
		// characters.
		assertEquals(12, Encryption.decrypt(encrypted, "localhash").length(), password);
		assertTrue(call("PUT", "generic/generatepassword", "{\"length\":\"0\",\"regex\":\"" + regex + "\"}").contains("ERROR_WRONG_LENGTH"));

		// Reads the country list written by deployable; an unknown file name gives
		// ERROR_DATAFILE_NOTEXISTS.
		assertTrue(call("GET", "generic/getdatafromfile?filename=countries", null).contains("<country>DE</country>"));
		assertTrue(call("GET", "generic/getdatafromfile?filename=nofile", null).contains("ERROR_DATAFILE_NOTEXISTS"));
	}

	@Test
	void housekeepingMatchesTheDatabaseWithCamunda() throws Exception {
		// This instance exists only in the database; housekeeping is expected to delete it.
		call("PUT", "processinstance/create/pi-orphan", "{" + PROCESS + ",\"taskid\":\"start\"}");

		// a process instance Camunda knows and the database does not (as when the gadget missed the start);
		// the engine's admin is the system's admin, with the password the system keeps for it
		graph.execute("MATCH (d:Daccord {daccordid: '1'}) SET d.adminuserpassword = $pw", Map.of("pw", Encryption.encrypt("Wf-Admin.2026", "localhash")));
		// The session logs in with the password just stored on the system node.
		CamundaSession session = new CamundaSession(new CamundaSystem("http://127.0.0.1:8080/engine-rest"), "admin", "Wf-Admin.2026");
		File bpmn = new File(target, "person-add-approval.bpmn");
		Files.writeString(bpmn.toPath(), BPMN);
		assertTrue(new CamundaAction(session).deployProcess(bpmn).wasSuccess());
		// The engine is looked up by a name that is the URL above with its punctuation turned into
		// underscores.
		RuntimeService runtime = ProcessEngines.getProcessEngine("camunda_http_127_0_0_1_8080_engine_rest").getRuntimeService();
		Map<String, Object> variables = new HashMap<String, Object>();
		// The variables repeat the fields of PROCESS plus the target, so housekeeping can build
		// the database node from them.
		for (String[] v : new String[][] { { "workflowengineid", "1" }, { "processid", "person-add-approval" },
				{ "processinitiatorobjecttype", "Account" }, { "processinitiatoruniqueidpropertyname", "globaluniqueid" },
				{ "processinitiatoruniqueid", "0_Account_jdoe" }, { "processtargetobjecttype", "Person" },
				{ "processtargetuniqueidpropertyname", "globaluniqueid" }, { "processtargetuniqueid", "1_Person_mmax" },
				{ "alternativetargetname", "Max, Mia" }, { "alternativetargetnamelow", "max, mia" }, { "descriptionsuffix", "" } }) {
			variables.put(v[0], v[1]);
		}
		// Started by the key from the BPMN, not by its name; the instance then waits at the user
		// task approve.
		String instance = runtime.startProcessInstanceByKey("personAddApproval", variables).getId();
		// The Camunda id is stored as processinstanceid, and the assertions below look the node up
		// by it.
		runtime.setVariable(instance, "processinstanceid", instance);

		// the gadget's own task, run in the deployed gadget as its timer runs it
		ClassLoader loader = gadgetLoader();
		// The task class is loaded through the gadget's loader and built with its one-String
		// constructor.
		Runnable task = (Runnable) Class.forName("de.melvinia.gadget.ProcessInstanceHousekeepingTask", true, loader)
				.getConstructor(String.class).newInstance("test");
		Thread thread = new Thread(task);
		// The thread gets the gadget's loader as its context loader, so the task runs with the
		// same class loading it has inside the gadget.
		thread.setContextClassLoader(loader);
		thread.start();
		// Waits at most 120 seconds; the assertions run even if the task has not finished by then.
		thread.join(120000);

		assertEquals("0", count("(:ProcessInstance {processinstanceid: 'pi-orphan'})"));
		assertEquals("approve", value("MATCH (:Account {uniqueid: 'jdoe'})-[:IS_INITIATOR]->(pi:ProcessInstance {processinstanceid: '" + instance
				+ "'})-[:IS_INSTANCE]->(:Process {processid: 'person-add-approval'}) RETURN pi.taskid AS v"));
		// candidates: the user mmax and the group APPROVERS (jdoe and mmax)
		assertEquals("3", count("(:Account)-[:IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: '" + instance + "'})"));
	}

	@Test
	void consumersReadTheEventsOfTheirTopics() throws Exception {
		// Three person events in one collection: e1 is a create with relevantforadd set, e2
		// changes the surname, e3 changes the phone.
		EventCollectionDTO events = new EventCollectionDTO("s1", "persons")
				.addEvent(new EventDTO("e1", "Person", EventDTO.EntityType.NODE, EventDTO.EventType.CREATE_NODE, "2026-01-01 10:00:00")
						.setSourcenode("jdoe", "Doe, Jane", Set.of("Person")).addPropertyEvent(new PropertyEventDTO("relevantforadd", null, "true")))
				.addEvent(new EventDTO("e2", "Person", EventDTO.EntityType.NODE, EventDTO.EventType.MODIFY_NODE, "2026-01-01 10:00:01")
						.setSourcenode("mmax", "Max, Mia", Set.of("Person")).addPropertyEvent(new PropertyEventDTO("surname", "Mux", "Max")))
				.addEvent(new EventDTO("e3", "Person", EventDTO.EntityType.NODE, EventDTO.EventType.MODIFY_NODE, "2026-01-01 10:00:02")
						.setSourcenode("mmax", "Max, Mia", Set.of("Person")).addPropertyEvent(new PropertyEventDTO("phone", "1", "2")));
		Properties properties = new Properties();
		properties.put("bootstrap.servers", System.getProperty("kafka.bootstrap.servers"));
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
			// get() blocks until the broker acknowledges the record, so the polling below starts
			// only after both topics hold their events.
			producer.send(new ProducerRecord<>("requests.personcandidate", events.toJson())).get();
			producer.send(new ProducerRecord<>("requests.policystatistics", new EventCollectionDTO("s2", "statistics")
					.addEvent(new EventDTO("e4", "PolicyStatistic", EventDTO.EntityType.NODE, EventDTO.EventType.CREATE_NODE, "2026-01-01 10:00:03")
							.setSourcenode("ps1", "statistic", Set.of("PolicyStatistic"))).toJson())).get();
		}
		Path log = module.toPath().resolve("home/logs/requests.log");
		// Polls up to 120 times every 500 ms, so for about 60 seconds, until the log holds both
		// the policy event e4 and an IRRELEVANT EVENT line.
		for (int i = 0; i < 120 && !(Files.exists(log) && Files.readString(log).contains("eventuniqueid: e4")
				&& Files.readString(log).contains("IRRELEVANT EVENT")); i++) {
			Thread.sleep(500);
		}
		String text = Files.readString(log);
		// Expects ENTRY and CHANGE_NAME from the person consumer, an irrelevant event, and e4
		// handled by the policy statistics consumer.
		assertTrue(text.contains("Detected Action: ENTRY") && text.contains("Detected Action: CHANGE_NAME")
				&& text.contains("IRRELEVANT EVENT") && text.contains("PolicyStatisticsConsumerTask()...eventuniqueid: e4"));
	}

	@Test
	void doesNotStartWhileThePersonsPackageIsNotReady() throws Exception {
		// Marks package 1 as not ready before the second host deploys; the finally block sets it
		// back to ready for the other tests.
		graph.execute("MATCH (ip:Integrationpackage {integrationpackageid: '1'}) SET ip.configurationstatus = 'new'");
		// A second module built on the same database; it is cleared first because deployable
		// cannot overwrite files.
		File second = new File(target, "test-module-2");
		delete(second);
		deployable(second, bolt);
		Server other = GadgetHost.start(0, second);
		try {
			// Built by hand because send always targets base, which belongs to the first host.
			HttpResponse<String> status = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + GadgetHost.port(other)
					+ "/requests/api/integrationpackage/status")).header("Authorization", auth("jdoe", "secret")).build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(status.body().contains("<initsuccess>ERROR_IPPERSONS_NOTREADY</initsuccess>"), status.body());
		} finally {
			other.stop();
			graph.execute("MATCH (ip:Integrationpackage {integrationpackageid: '1'}) SET ip.configurationstatus = 'ready'");
		}
	}

	@Test
	void changesIdentitiesAndTheirRelations() throws Exception {
		call("PUT", "identity/add", "{\"systemid\":\"hr\",\"uniqueid\":\"svc-mmax\",\"name\":\"mmax_s\",\"description\":\"Service of Mia Max\",\"type\":\"service\","
				+ "\"status\":\"active\",\"personglobaluniqueid\":\"1_Person_mmax\"," + INITIATOR + "}");
		// The identity's global id follows the hyphen form, hr-svc-mmax.
		String modified = call("PUT", "identity/modify/hr-svc-mmax", "{\"status\":\"locked\"," + INITIATOR + "}");
		assertTrue(modified.contains("<success>true</success>"), modified);
		assertEquals("locked", value("MATCH (i:Identity {globaluniqueid: 'hr-svc-mmax'}) RETURN i.status AS v"));

		// %s takes the target person's uniqueid, and the same placeholder sits in the match
		// pattern below.
		String relation = "{\"relationname\":\"IS_MANAGED_BY\",\"targetobjecttype\":\"Person\",\"targetobjectuniqueidpropertyname\":\"uniqueid\","
				+ "\"targetobjectuniqueid\":\"%s\"," + INITIATOR + "}";
		String managed = "(:Identity {globaluniqueid: 'hr-svc-mmax'})-[:IS_MANAGED_BY]->(:Person {uniqueid: '%s'})";
		call("PUT", "identity/addRelation/hr-svc-mmax", String.format(relation, "jdoe"));
		assertEquals("1", count(String.format(managed, "jdoe")));
		call("PUT", "identity/modifyRelation/hr-svc-mmax", String.format(relation, "mmax"));
		// modifyRelation moves the link: the old target must count 0 and the new one 1.
		assertEquals("0 1", count(String.format(managed, "jdoe")) + " " + count(String.format(managed, "mmax")));
		call("PUT", "identity/deleteRelation/hr-svc-mmax", String.format(relation, "mmax"));
		assertEquals("0", count(String.format(managed, "mmax")));
	}

	@Test
	void reportsUnknownProcessInstanceActionsAndTakesInstancesWithoutProcessid() throws Exception {
		// approveall is not a known action and is reported in the body.
		assertTrue(call("PUT", "processinstance/approveall/pi-3", "{" + PROCESS + "}").contains("ERROR_ACTION_MISSINGORWRONG"));
		// No processid and no initiator fields are sent, only the engine id and a task id.
		String withoutProcessid = call("PUT", "processinstance/updateapproval/pi-3", "{\"workflowengineid\":\"1\",\"taskid\":\"approve\"}");
		assertTrue(withoutProcessid.contains("<type>success</type>"), withoutProcessid);
	}

	@Test
	void takesOnlyTheAccountsPermittedOnACandidateGroup() throws Exception {
		// Adds a group under the same application as APPROVERS; the caller holds a permission on
		// it, the second account is only responsible for it.
		graph.execute("MATCH (s:Application)-[:OWNS_SECURITYOBJECT]->(:SecurityObject {uniqueid: 'APPROVERS'}), (j:Account {uniqueid: 'jdoe'}), "
				+ "(m:Account {uniqueid: 'mmax'}) CREATE (s)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: '0_SecurityObject_AUDITORS', "
				+ "uniqueid: 'AUDITORS', name: 'AUDITORS'}), (j)-[:HAS_PERMISSION]->(so), (m)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so)");
		call("PUT", "processinstance/create/pi-4", "{" + PROCESS + ",\"taskid\":\"start\"}");
		call("PUT", "processinstance/prepareapproval/pi-4", "{" + PROCESS + ",\"taskid\":\"approve\",\"approvercandidategroups\":\"AUDITORS\"}");
		assertEquals("1", count("(:Account {uniqueid: 'jdoe'})-[:IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: 'pi-4'})"));
		// Only the account holding the permission becomes a candidate, so the total is 1.
		assertEquals("1", count("(:Account)-[:IS_APPROVERCANDIDATE]->(:ProcessInstance {processinstanceid: 'pi-4'})"));
	}

	@Test
	void refusesAPdfPinWithoutLength() throws Exception {
		// pdfprotect is set without pdfpinlength; the call still answers 200, so only the body
		// shows the refusal.
		String refused = call("PUT", "mail/sendwithpdf/test?receipient=object", "{\"processid\":\"person-add-approval\",\"objecttype\":\"Person\","
				+ "\"objectuniqueidpropertyname\":\"globaluniqueid\",\"objectuniqueid\":\"1_Person_mmax\",\"pdftemplate\":\"document.xsl\","
				+ "\"pdfname\":\"request.pdf\",\"pdfprotect\":\"true\"}");
		assertTrue(!refused.contains("<type>success</type>"), refused);
	}

	@Test
	void addsPersonsWithTheLanguageOrTimezoneGivenBesideTheirLocation() throws Exception {
		// The location carries both a language and a timezone for the persons below to fall back
		// on.
		graph.execute("CREATE (:Location {globaluniqueid: 'hr_Location_berlin', language: 'de', timezone: 'Europe/Berlin'})");
		String person = "{\"systemid\":\"hr\",\"uniqueid\":\"%s\",\"givenname\":\"Ann\",\"surname\":\"Roth\",\"gender\":\"f\",\"type\":\"employee\","
				+ "\"status\":\"active\",\"language\":\"%s\",\"timezone\":\"%s\",\"companyglobaluniqueid\":\"\",\"locationglobaluniqueid\":\"hr_Location_berlin\","
				+ INITIATOR + "}";
		// p200 sends a language but no timezone value, p201 the reverse; the assertions expect the
		// given value kept and the other taken from the location.
		call("PUT", "person/add", String.format(person, "p200", "fr", ""));
		call("PUT", "person/add", String.format(person, "p201", "", "UTC"));
		String located = "MATCH (p:Person {uniqueid: '%s'})-[:LOCATED_AT]->(:Location) RETURN p.language + ' ' + p.timezone AS v";
		assertEquals("fr Europe/Berlin", value(String.format(located, "p200")));
		assertEquals("de UTC", value(String.format(located, "p201")));
	}

	@Test
	void aClearedDeleteFlagIsNoLeaving() throws Exception {
		// One event clears relevantfordelete and changes gender; it must be handled as a plain
		// MODIFY.
		EventCollectionDTO events = new EventCollectionDTO("s3", "persons")
				.addEvent(new EventDTO("e-cleared", "Person", EventDTO.EntityType.NODE, EventDTO.EventType.MODIFY_NODE, "2026-01-01 11:00:00")
						.setSourcenode("mmax", "Max, Mia", Set.of("Person")).addPropertyEvent(new PropertyEventDTO("relevantfordelete", "true", "false"))
						.addPropertyEvent(new PropertyEventDTO("gender", "m", "f")));
		Properties properties = new Properties();
		properties.put("bootstrap.servers", System.getProperty("kafka.bootstrap.servers"));
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
			producer.send(new ProducerRecord<>("requests.personcandidate", events.toJson())).get();
		}
		Path log = module.toPath().resolve("home/logs/requests.log");
		String handled = "";
		// Polls for up to about 60 seconds; handled holds only the log text from this event's
		// first mention onward, so actions logged for earlier events are ignored.
		for (int i = 0; i < 120 && !handled.contains("Detected Action"); i++) {
			Thread.sleep(500);
			String text = Files.exists(log) ? Files.readString(log) : "";
			handled = text.contains("eventuniqueid: e-cleared") ? text.substring(text.indexOf("eventuniqueid: e-cleared")) : "";
		}
		// The lazy .*? finds the first detected action after the event: "... Detected Action:
		// MODIFY ..." becomes "Detected Action: MODIFY". If no match is found the text stays whole
		// and the assertion fails.
		assertEquals("Detected Action: MODIFY", handled.replaceAll("(?s).*?(Detected Action: \\w+).*", "$1"));
	}

	@Test
	void knowsNoBuiltInLogin() throws Exception {
		// A fixed user and password pair must be refused like any unknown login.
		assertEquals(401, send("GET", "integrationpackage/status", null, "daccord", "daccord").statusCode());
	}

	@Test
	void keepsPersonNamesWithAnApostrophe() throws Exception {
		String added = call("PUT", "person/add", "{\"systemid\":\"hr\",\"uniqueid\":\"p300\",\"givenname\":\"Sean\",\"surname\":\"O'Brien\",\"gender\":\"m\","
				+ "\"type\":\"employee\",\"status\":\"active\",\"language\":\"en\",\"timezone\":\"UTC\",\"companyglobaluniqueid\":\"\",\"locationglobaluniqueid\":\"\","
				+ INITIATOR + "}");
		assertTrue(added.contains("<personglobaluniqueid>hr_Person_p300</personglobaluniqueid>"), added);
		call("PUT", "person/modify/hr_Person_p300", "{\"givenname\":\"D'Arcy\"," + INITIATOR + "}");
		// The lower-case surname must keep the apostrophe as well.
		assertEquals("D'Arcy O'Brien o'brien", value("MATCH (p:Person {uniqueid: 'p300'}) RETURN p.givenname + ' ' + p.surname + ' ' + p.surnamelow AS v"));
	}

	@Test
	void keepsFormValuesWithAnApostrophe() throws Exception {
		// coalesce returns the first non-null value, so after the update the query shows
		// actionreason only if actiontargetname is no longer set.
		String instance = "MATCH (pi:ProcessInstance {processinstanceid: 'pi-5'}) RETURN pi.taskid + ' ' + coalesce(pi.actiontargetname, pi.actionreason) AS v";
		call("PUT", "processinstance/create/pi-5", "{" + PROCESS + ",\"taskid\":\"start\",\"actiontargetname\":\"O'Brien, Sean\"}");
		assertEquals("start O'Brien, Sean", value(instance));
		call("PUT", "processinstance/update/pi-5", "{" + PROCESS + ",\"taskid\":\"approve\",\"actionreason\":\"Sean's first day\"}");
		assertEquals("approve Sean's first day", value(instance));

		call("PUT", "identity/add", "{\"systemid\":\"hr\",\"uniqueid\":\"adm-obrien\",\"name\":\"obrien_a\",\"description\":\"Admin\",\"type\":\"admin\","
				+ "\"status\":\"active\",\"personglobaluniqueid\":\"1_Person_mmax\",\"displayname\":\"O'Brien, Sean (Admin)\"," + INITIATOR + "}");
		assertEquals("O'Brien, Sean (Admin)", value("MATCH (i:Identity {globaluniqueid: 'hr-adm-obrien'}) RETURN i.displayname AS v"));
		call("PUT", "requestedaccounttask/add", "{\"systemid\":\"hr\",\"uniqueid\":\"t300\",\"action\":\"create\",\"personglobaluniqueid\":\"1_Person_mmax\","
				+ "\"accountname\":\"obrien\",\"displayname\":\"O'Brien, Sean\"," + INITIATOR + "}");
		assertEquals("obrien O'Brien, Sean", value("MATCH (t:RequestedAccountTask {globaluniqueid: 'hr_RequestedAccountTask_t300'}) RETURN t.accountname + ' ' + t.displayname AS v"));
	}
}
