/*
 * Brings up the roles gadget as the host deploys it: a fresh embedded Neo4j on a free bolt port
 * loaded with roles.cypher, a local Kafka broker, and a copy of the shipped home rewritten for
 * that port, all started from a module folder. start logs in once, and the cookie-keeping client
 * then carries that session into every page command posted to command.xml. Consumer behaviour is
 * driven by sending event collections to Kafka topics and polling the graph with waitFor, and
 * maintenance classes run reflectively inside the deployed gadget's class loader. The graph is not
 * reset between tests, so nodes and relations one test adds stay visible to the tests that run
 * after it.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.LocalKafkaBroker;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;

import java.io.File;
import java.lang.reflect.Method;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The roles gadget as the host deploys it (its shipped home, on a system database of this test with the data of
 * roles.cypher and a local Kafka broker): its page commands over HTTP in the session of a logged in user, its
 * consumer tasks through Kafka and its maintenance tasks in the deployed gadget.
 */
class RolesTest {

	/**
	 * Absolute, so the paths built from it do not depend on how the module folder is resolved
	 * later.
	 */
	static final File target = new File("target").getAbsoluteFile();
	/**
	 * The CookieManager keeps the session cookie from the login in start; without it every
	 * command.xml post would be unauthenticated.
	 */
	static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	static Server server;
	static Graph graph;
	static String base;
	static String broker;

	@BeforeAll
	static void start() throws Exception {
		// Clears folders from earlier runs; delete also removes the symbolic link inside
		// test-module, which createSymbolicLink below would otherwise fail on.
		for (String dir : new String[] { "test-neo4j", "test-kafka", "test-home", "test-module" }) delete(new File(target, dir));
		int bolt;
		// Binding port 0 and closing the socket finds a free port, which is then handed to Neo4j.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		graph.execute(new File("src/test/resources/roles.cypher"), Map.of());
		// The broker's address goes into a system property before the host starts, so the gadget's
		// Kafka clients reach this broker.
		broker = LocalKafkaBroker.start(0, new File(target, "test-kafka"));
		System.setProperty("kafka.bootstrap.servers", broker);

		// the shipped home on this bolt port, deployed from a module folder that names it
		Path home = target.toPath().resolve("test-home");
		// Copies the home/res tree into test-home/res, keeping paths relative to home. Files.walk
		// lists each directory before its contents, so createDirectories runs before any file copy
		// into it. Plain Files.copy is enough because test-home was deleted above.
		try (Stream<Path> files = Files.walk(Path.of("home/res"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = home.resolve(Path.of("home").relativize(file));
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.copy(file, copy);
			}
		}
		// Points the copied config.xml at the test's bolt port; if the shipped file does not
		// contain that exact text, the replace changes nothing and the home keeps port 7687.
		Files.writeString(home.resolve("config.xml"), Files.readString(Path.of("home/config.xml")).replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<"));
		Path module = Files.createDirectories(target.toPath().resolve("test-module"));
		// Names the gadget class and a home path relative to the module folder, the test-home
		// built above.
		Files.writeString(module.resolve("gadget.properties"), "class=de.melvinia.gadget.Roles\nhome=../test-home\n");
		// Gives the module folder a target entry that is the build's own target folder.
		Files.createSymbolicLink(module.resolve("target"), target.toPath());

		server = GadgetHost.start(0, module.toFile());
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/roles/";
		// Before login command.xml answers 401, and a page name without .xml is unknown (404). The
		// wrong password is refused before the right one opens the session the tests then share.
		assertEquals(401, post("command.xml", "method", "getActiveRoleModels").statusCode());
		assertEquals(404, post("command", "method", "getActiveRoleModels").statusCode());
		assertTrue(post("login", "username", "jdoe", "password", "wrong").body().contains("ERROR_AUTHENTICATE_SESSION"));
		assertTrue(post("login", "username", "jdoe", "password", "secret").body().contains("SUCCESS_AUTHENTICATE_SESSION"));
	}

	@AfterAll
	static void stop() throws Exception {
		// The host stops first, before the broker and database its consumers and sessions use.
		server.stop();
		graph.destroy();
		LocalKafkaBroker.stop();
		EmbeddedNeo4j.stop();
	}

	/**
	 * Builds a form body from alternating name/value pairs; only values are URL-encoded, so
	 * ("name","x y") gives name=x+y.
	 */
	static HttpResponse<String> post(String page, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return http.send(HttpRequest.newBuilder(URI.create(base + page)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Puts method=<method> ahead of the given pairs, which is the form every page command expects.
	 */
	static String command(String method, String... kv) throws Exception {
		String[] all = new String[kv.length + 2];
		all[0] = "method";
		all[1] = method;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return post("command.xml", all).body();
	}

	/** the person requests CRM Admin (60r2) through the page, as the role request page does */
	static void requestCrmAdmin(String person) throws Exception {
		// Requested assignments are written as "roleid,action", here adding 60r2.
		assertTrue(command("modifyPersonRoleAssignments", "personglobaluniqueid", person, "requestedroleassignments", "60r2,add").contains("SUCCESS_ROLEPERSON_SAVE"));
	}

	static String value(String cypher) throws Exception {
		// Every query passed here must name its single result column v.
		return graph.getString(cypher, "v");
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Checks up to 60 times, 500 ms apart (about 30 s), then asserts once more so the failure
		// message names the awaited state.
		for (int i = 0; i < 60 && !condition.call(); i++) Thread.sleep(500);
		assertTrue(condition.call(), what);
	}

	static void send(String topic, EventDTO... events) throws Exception {
		// All events go out in one collection under stream id "991", the Stream node some tests
		// look up in the graph.
		EventCollectionDTO collection = new EventCollectionDTO("991", "Roles");
		for (EventDTO event : events) collection.addEvent(event);
		Properties props = new Properties();
		props.put("bootstrap.servers", broker);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
			// Waits up to 30 s for the broker's acknowledgement, so the record is stored before
			// the test goes on to wait for its effect.
			producer.send(new ProducerRecord<>(topic, "k", collection.toJson())).get(30, TimeUnit.SECONDS);
		}
	}

	static EventDTO node(String label, EventDTO.EventType type, String uniqueid, String... properties) {
		// Each event gets a nanoTime id and a fixed timestamp; the node's uniqueid is used for
		// both of its ids.
		EventDTO event = new EventDTO("e" + System.nanoTime(), label, EventDTO.EntityType.NODE, type, "2026-01-01T10:00:00")
				.setSourcenode(uniqueid, uniqueid, Set.of(label));
		// Properties come in triples of name, old value and new value, as in
		// "department","Sales","IT" for a person leaving Sales.
		for (int i = 0; i < properties.length; i += 3) event.addPropertyEvent(new PropertyEventDTO(properties[i], properties[i + 1], properties[i + 2]));
		return event;
	}

	/** runs a public method of a new instance of the deployed gadget's class, made with the gadget's own system session */
	static void runTask(String name, String method) throws Exception {
		// Keeps the first servlet of the last handler; with only the roles gadget deployed, that
		// is the roles servlet.
		Servlet roles = null;
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			roles = ((ServletContextHandler) handler).getServletHandler().getServlets()[0].getServlet();
		}
		// The gadget's classes come from its own loader, so every class below is looked up through
		// it and used only by reflection.
		ClassLoader loader = roles.getClass().getClassLoader();
		Object connection = roles.getClass().getField("dacconnection").get(null);
		Class<?> sessionClass = Class.forName("de.melvinia.plugin.daccord.DACSession", true, loader);
		// The session is built from the gadget's static connection with the fixed values "1" and
		// "1234567890".
		Object session = sessionClass.getConstructor(connection.getClass(), String.class, String.class).newInstance(connection, "1", "1234567890");
		Object task = Class.forName("de.melvinia.gadget." + name, true, loader).getConstructor(sessionClass).newInstance(session);
		// Every public method with the given name is invoked with all-null arguments, so each
		// overload of that name runs.
		for (Method m : task.getClass().getMethods()) {
			if (m.getName().equals(method)) m.invoke(task, new Object[m.getParameterCount()]);
		}
	}

	static void delete(File dir) throws Exception {
		// A dangling link reports exists() as false but must still be removed, hence the extra
		// symlink check. Files.walk does not follow links, so only the link itself is deleted and
		// not the folder it points to. Reverse order deletes children before their parents, and
		// failed deletes are ignored.
		if (!dir.exists() && !Files.isSymbolicLink(dir.toPath())) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	void roleModelsFoldersAndRolesAreBuiltAndEdited() throws Exception {
		assertTrue(command("createRolemodel", "name", "Finance Roles", "description", "finance", "status", "active").contains("SUCCESS_ROLEMODEL_ADD"));
		assertTrue(command("getRoleModels").contains("<name>Finance Roles</name>"));
		// "60" is the systemid of the role model loaded from roles.cypher; an empty parentfolderid
		// adds the folder at the top level.
		assertTrue(command("addRolefolder", "rolemodel", "60", "parentfolderid", "", "name", "Field Sales", "description", "field", "code", "FS")
				.contains("SUCCESS_ROLEFOLDER_ADD"));
		// The new folder's id is read from the graph, since the add answer is not parsed.
		String folder = value("MATCH (:Application {systemid: '60'})-[:OWNS_ROLEFOLDER]->(f:RoleFolder {name: 'Field Sales'}) RETURN f.globaluniqueid AS v");
		// persons and permissions take "id,action" entries, here one person and one permission
		// added with the role.
		String added = command("addRole", "rolemodel", "60", "parentid", folder, "parenttype", "folder", "name", "Field Agent", "targetassignment", "person",
				"permissionassignment", "", "roleassignment", "", "description", "agent", "status", "active", "subroles", "", "responsibles", "",
				"persons", "p-carol,add", "automatic_assignment_rulename", "", "persons-assignment-rule", "", "identities", "", "permissions", "50_so_read,add");
		assertTrue(added.contains("SUCCESS_ROLE_ADD"), added);
		// Cuts the new role's id out of the answer; (?s) lets . span the line breaks of the XML.
		String role = added.replaceAll("(?s).*<subroleglobaluniqueid>(.*)</subroleglobaluniqueid>.*", "$1");
		assertTrue(command("getRoleFoldersSubTree", "globaluniqueid", folder).contains("<name>Field Agent</name>"));
		// Checks that the person now holds the new role and that the role contains the security
		// object crm-read through 50_so_read.
		assertEquals("1", value("MATCH (:Person {globaluniqueid: 'p-carol'})-[:HAS_ROLE]->(r:Role {globaluniqueid: '" + role + "'})-[:CONTAINS_PERMISSION]->"
				+ "(:SecurityObject {name: 'crm-read'}) RETURN count(r) AS v"));
		assertTrue(command("editRole", "globaluniqueid", role, "name", "Field Agent II", "targetassignment", "person", "permissionassignment", "",
				"roleassignment", "", "description", "agent", "status", "active").contains("<type>success</type>"));
		assertTrue(command("getRole", "globaluniqueid", role).contains("Field Agent II"));
		// a name with markup is refused before anything is written
		assertEquals(500, post("command.xml", "method", "addRolefolder", "rolemodel", "60", "parentfolderid", "", "name", "<b>Bad</b>",
				"description", "", "code", "").statusCode());
		// Together with the 500 above, this shows that the refused request wrote no folder.
		assertEquals("0", value("MATCH (f:RoleFolder) WHERE f.name CONTAINS 'Bad' RETURN count(f) AS v"));
	}

	@Test
	void rulesAreStoredReadAndTested() throws Exception {
		// Fields are named per group and condition; this is group 1, condition 1: type EQUALS
		// internal.
		assertTrue(command("generateRules", "globaluniqueid", "60r1", "rulename", "internal", "group-link", "AND", "withinGroup-link", "AND",
				"att-attribute-group-1-condition-1", "type", "att-operator-group-1-condition-1", "EQUALS", "att-value-group-1-condition-1", "internal")
				.contains("SUCCESS_ROLECONDITION_SAVE"));
		String rule = command("getRule", "globaluniqueid", "60r1");
		assertTrue(rule.contains("<attribute>type</attribute>") && rule.contains("<rulename>internal</rulename>"), rule);
		String condition = value("MATCH (r:Role {globaluniqueid: '60r1'}) RETURN r.automatic_assignment_rule AS v");
		// testRule takes the stored condition Base64-encoded; three persons are expected to match
		// it.
		String persons = command("testRule", "filtertype", "PERSONS", "filter", Base64.getEncoder().encodeToString(condition.getBytes(StandardCharsets.UTF_8)));
		assertTrue(persons.contains("Archer") && persons.contains("Baker") && !persons.contains("Cole") && persons.contains("<personcount>3</personcount>"), persons);
		// A condition whose rule lacks its attribute, which testRule must refuse by name.
		String broken = "<condition><groups><group><rules><rule><operator>EQUALS</operator><value>x</value></rule></rules></group></groups></condition>";
		assertTrue(command("testRule", "filtertype", "ROLES", "filter", Base64.getEncoder().encodeToString(broken.getBytes(StandardCharsets.UTF_8)))
				.contains("ERROR_RULE_ATTRIBUTE_MISSING"));
		assertTrue(command("getOperators").contains("EQUALS"));
	}

	@Test
	void personViewsShowRolesAndPermissionDifferences() throws Exception {
		assertTrue(command("getAssignedRolesForPerson", "globaluniqueid", "p-alice", "systemid", "60").contains("<name>Sales Base</name>"));
		// Excessive permissions are those held outside the person's roles, so crm-admin must
		// appear and crm-read, which a role grants, must not.
		String excessive = command("filterExcessivePermissionForPerson", "globaluniqueid", "p-alice", "systemid", "60", "name", "", "application", "", "showall", "true");
		assertTrue(excessive.contains("crm-admin") && !excessive.contains("crm-read"), excessive);
		String missing = command("filterMissingPermissionForPerson", "globaluniqueid", "p-alice", "systemid", "60", "name", "", "application", "", "showall", "true");
		assertTrue(missing.contains("crm-write") && missing.contains("<permissioncount>1</permissioncount>"), missing);
		// A name filter that matches nothing leaves the filtered count at 0.
		assertTrue(command("filterMissingPermissionForPerson", "globaluniqueid", "p-alice", "systemid", "60", "name", "nothing", "application", "", "showall", "")
				.contains("<permissioncountfilter>0</permissioncountfilter>"));
		String view = command("filterPersonsForRolesView", "systemid", "60", "surname", "", "givenname", "", "hasroles", "false", "hasexcessivepermissions", "true",
				"sortfield", "name", "sortdirection", "ASC");
		assertTrue(view.contains("Dunn") && !view.contains("Archer") && !view.contains("Cole"), view);
	}

	@Test
	void roleRequestsWaitForApprovalAndBecomeAssignments() throws Exception {
		// Two roles are requested at once; only one is held right after, the other waits for
		// approval.
		assertTrue(command("modifyPersonRoleAssignments", "personglobaluniqueid", "p-bob", "requestedroleassignments", "60r2,add;60r1,add")
				.contains("SUCCESS_ROLEPERSON_SAVE"));
		String held = "MATCH (:Person {globaluniqueid: 'p-bob'})-[:HAS_ROLE]->(r:Role) WHERE r.globaluniqueid IN ['60r1', '60r2'] RETURN count(r) AS v";
		assertEquals("1", value(held));
		// Picks the request still waiting for add_approval; its id drives the events below.
		String request = value("MATCH (:Person {globaluniqueid: 'p-bob'})-[:HAS_ROLEREQUEST]->(rr:RoleRequest {requirements_not_fulfilled: '[add_approval]'}) "
				+ "RETURN rr.rolerequestid AS v");
		assertTrue(command("filterApproverTasks", "ftName", "", "ftDepartment", "", "ftType", "", "ftStatus", "", "ftRuntime", "", "sortfield", "", "sortdirection", "")
				.contains("<surname>Baker</surname>"));
		// An unknown role id fails the whole save.
		assertTrue(command("modifyPersonRoleAssignments", "personglobaluniqueid", "p-bob", "requestedroleassignments", "60r99,add").contains("ERROR_ROLEPERSON_SAVE"));

		// the request is granted only once it is approved
		send("roles-rolerequest", node("RoleRequest", EventDTO.EventType.CREATE_NODE, request));
		// Gives the consumer time to handle the creation event; the request must still be there
		// after it.
		Thread.sleep(3000);
		String open = "MATCH (rr:RoleRequest {rolerequestid: '" + request + "'}) RETURN count(rr) AS v";
		assertEquals("1", value(open));
		// Only the mark plus a modify event with taskaction changed to approved lets the consumer
		// grant the role and remove the request.
		assertTrue(command("markMultiRequestApproved", "selectedrr", request).contains("SUCCESS_ROLEREQUEST_MARK_APPROVED"));
		send("roles-rolerequest", node("RoleRequest", EventDTO.EventType.MODIFY_NODE, request, "taskaction", "", "approved"));
		waitFor("request granted", () -> "0".equals(value(open)));
		assertEquals("2", value(held));

		// a role incompatible with one the person holds stays open for that reason too
		assertTrue(command("saveRReqIncRoles", "globaluniqueid", "60r2", "roles", "60r1", "add_incompatible_roles_requirementhandling", "deny")
				.contains("<type>success</type>"));
		// With 60r1 now incompatible with 60r2 under "deny", a request for 60r2 from a person
		// holding 60r1 stays open with both requirements unmet.
		requestCrmAdmin("p-alice");
		assertEquals("[add_incompatible_roles, add_approval]",
				value("MATCH (:Person {globaluniqueid: 'p-alice'})-[:HAS_ROLEREQUEST]->(rr:RoleRequest) RETURN rr.requirements_not_fulfilled AS v"));
	}

	/** a manual person role of application 60 with the rule "department EQUALS Sales"; returns the stored rule */
	private String salesRole(String globaluniqueid, String roleid, String name) throws Exception {
		// The role is created straight in the graph, then its rule is stored through the page so
		// it has the page's own format.
		graph.execute("MATCH (rm:Application {systemid: '60'}) CREATE (rm)-[:OWNS_ROLE]->(:Role {globaluniqueid: '" + globaluniqueid + "', roleid: '" + roleid
				+ "', name: '" + name + "', targetassignment: 'person', status: 'active', assignment_type: 'manual'})");
		assertTrue(command("generateRules", "globaluniqueid", globaluniqueid, "rulename", "sales", "group-link", "AND", "withinGroup-link", "AND",
				"att-attribute-group-1-condition-1", "department", "att-operator-group-1-condition-1", "EQUALS", "att-value-group-1-condition-1", "Sales")
				.contains("SUCCESS_ROLECONDITION_SAVE"));
		return value("MATCH (r:Role {globaluniqueid: '" + globaluniqueid + "'}) RETURN r.automatic_assignment_rule AS v");
	}

	@Test
	void automaticRolesFollowPersonAndRoleEvents() throws Exception {
		String rule = salesRole("60r9", "r9", "Sales Auto");
		// Lists the uniqueids of automatic holders, sorted and comma-joined, so a whole holder set
		// compares as one string such as "11,13".
		String holders = "MATCH (p:Person)-[:HAS_ROLE {assignment_type: 'automatic'}]->(:Role {globaluniqueid: '60r9'}) WITH p ORDER BY p.uniqueid "
				+ "RETURN reduce(s = '', id IN collect(p.uniqueid) | s + CASE WHEN s = '' THEN '' ELSE ',' END + id) AS v";

		// a changed role rule is applied to all persons it selects and adds its attribute to the stream's configuration
		send("roles-role", node("Role", EventDTO.EventType.MODIFY_NODE, "60r9", "automatic_assignment_rule", "", rule));
		// Persons 11 and 13 are the ones in Sales in the seeded data.
		waitFor("role rule applied", () -> "11,13".equals(value(holders)));
		// The rule's attribute must be added once to what stream 991 listens for on Person.
		assertEquals("1", value("MATCH (:Stream {streamid: '991'})-[:LISTENS_FOR]->(:Node {name: 'Person'})-[:HAS]->(p:Property {name: 'department'}) RETURN count(p) AS v"));

		// person events: Carol leaves Sales and loses the role, Bob joins and gets it
		graph.execute("MATCH (p:Person {globaluniqueid: 'p-carol'}) SET p.department = 'IT'");
		graph.execute("MATCH (p:Person {globaluniqueid: 'p-bob'}) SET p.department = 'Sales'");
		send("roles-person", node("Person", EventDTO.EventType.MODIFY_NODE, "p-carol", "department", "Sales", "IT"),
				node("Person", EventDTO.EventType.MODIFY_NODE, "p-bob", "department", "IT", "Sales"),
				node("Person", EventDTO.EventType.MODIFY_NODE, "p-alice", "mail", "", "alice@example.local"));
		// 13 loses the role and 12 gains it; the mail change of p-alice must not disturb the
		// result.
		waitFor("person events applied", () -> "11,12".equals(value(holders)));
	}

	@Test
	void aRoleEventWithoutARuleChangeLeavesTheOthersOfItsBatchApplied() throws Exception {
		String rule = salesRole("60r10", "r10", "Sales Auto Too");
		// The first event changes only a description; the second, in the same batch, must still be
		// applied.
		send("roles-role", node("Role", EventDTO.EventType.MODIFY_NODE, "60r1", "description", "", "renamed"),
				node("Role", EventDTO.EventType.MODIFY_NODE, "60r10", "automatic_assignment_rule", "", rule));
		waitFor("role rule applied", () -> !"0".equals(value("MATCH (:Person)-[rel:HAS_ROLE {assignment_type: 'automatic'}]->(:Role {globaluniqueid: '60r10'}) RETURN count(rel) AS v")));
	}

	@Test
	void maintenanceRemovesExpiredAssignmentsAndRequests() throws Exception {
		// Sets up an assignment that ended yesterday, a request for it that ended two days ago, a
		// request with no person or role, and a stream property named "unused".
		graph.execute("MATCH (p:Person {globaluniqueid: 'p-carol'}), (r:Role {globaluniqueid: '60r1'}) "
				+ "CREATE (p)-[:HAS_ROLE {assignment_type: 'manual', effective_until: date() - duration({days: 1})}]->(r), "
				+ "(p)-[:HAS_ROLEREQUEST]->(:RoleRequest {rolerequestid: 'rr-expired', type: 'assignment', action: 'add', add_effective_until: date() - duration({days: 2})})<-[:HAS_ROLEREQUEST]-(r), "
				+ "(:RoleRequest {rolerequestid: 'rr-orphan', type: 'assignment', action: 'add'}), "
				+ "(:Stream {streamid: '991'})-[:LISTENS_FOR]->(:Node {name: 'Identity'})-[:HAS]->(:Property {name: 'unused'})");
		// RolesHandler must remove the expired assignment and the unused property;
		// RoleRequestMaintenanceTask must then remove both requests.
		runTask("RolesHandler", "execute");
		assertEquals("0", value("MATCH (:Person {globaluniqueid: 'p-carol'})-[rel:HAS_ROLE]->(:Role {globaluniqueid: '60r1'}) RETURN count(rel) AS v"));
		assertEquals("0", value("MATCH (p:Property {name: 'unused'}) RETURN count(p) AS v"));
		runTask("RoleRequestMaintenanceTask", "execute");
		assertEquals("0", value("MATCH (rr:RoleRequest) WHERE rr.rolerequestid IN ['rr-expired', 'rr-orphan'] RETURN count(rr) AS v"));
	}

	@Test
	void roleModelIsMinedFromPermissions() throws Exception {
		// Mines a role model from the permissions of system 50 with ILP_MIN_ROLES and no rule
		// generation; the answer carries the task id used below.
		String started = command("generateRolemodel", "name", "Mined", "description", "mined", "status", "active", "systemids", "50", "language", "en",
				"technique", "ILP_MIN_ROLES", "companyglobaluniqueid", "", "orgunit1globaluniqueid", "", "orgunit2globaluniqueid", "", "orgunit3globaluniqueid", "",
				"generaterules", "false");
		assertTrue(started.contains("SUCCESS_ROLEMODEL_GENERATE"), started);
		String taskid = started.replaceAll("(?s).*<taskId>(.*?)</taskId>.*", "$1");
		// Waits for either end state so an ERROR shows up quickly, then requires COMPLETED.
		waitFor("mining finished", () -> command("getRolemodelGenerationStatus", "taskid", taskid).matches("(?s).*<state>(COMPLETED|ERROR)</state>.*"));
		assertTrue(command("getRolemodelGenerationStatus", "taskid", taskid).contains("<state>COMPLETED</state>"));
		assertFalse("0".equals(value("MATCH (:Application {name: 'Mined'})-[:OWNS_ROLE]->(r:Role) RETURN count(r) AS v")));
		// No mined role may carry the literal text 'null' as its name or rule.
		assertEquals("0", value("MATCH (:Application {name: 'Mined'})-[:OWNS_ROLE]->(r:Role) WHERE r.name = 'null' OR r.automatic_assignment_rule = 'null' RETURN count(r) AS v"));
	}

	@Test
	void toleranceOnlyWithoutMaxErrorsMinesRolesThatGrantEachAccountItsPermissions() {
		// Two accounts with one permission each. solve fills rolePermission and roleUser by
		// matching index, so role i grants rolePermission[i] to the accounts in roleUser[i].
		HashMap<String, Set<String>> access = new HashMap<>(Map.of("anna", Set.of("crm-read"), "ben", Set.of("erp-write")));
		List<Set<String>> rolePermission = new ArrayList<>();
		List<Set<String>> roleUser = new ArrayList<>();
		new RoleMiningILP().solve(access, new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.TOLERANCE_ONLY), rolePermission, roleUser, false);
		for (String account : access.keySet()) {
			Set<String> granted = new HashSet<>();
			// Joins the permissions of every role that lists the account; the union must equal
			// exactly what the account holds.
			for (int i = 0; i < roleUser.size(); i++) if (roleUser.get(i).contains(account)) granted.addAll(rolePermission.get(i));
			assertEquals(access.get(account), granted, account + " in " + roleUser + " / " + rolePermission);
		}
	}

	@Test
	void summariesWithEmptyFiltersCountAllPackagesAndCategories() throws Exception {
		// Adds one policy and one report aimed at the logged-in user's person, each in a roles
		// package.
		graph.execute("MATCH (p:Person {uniqueid: 'jdoe'}) CREATE (:Policy {policyid: 'sp1', category: 'roles', storedlevel: 'high', targetobjectid: p.globaluniqueid})"
				+ "-[:BELONGS_TO]->(:Policypackage {category: 'roles', name: 'checks'}), (:Report {reportid: 'sr1', category: 'roles', status: 'done', "
				+ "targetobjectid: p.globaluniqueid})-[:BELONGS_TO]->(:Reportpackage {category: 'roles', name: 'lists'})");
		// Empty package and category filters must still count the new policy, and an empty report
		// category the new report.
		assertTrue(command("getPoliciesSummary", "policypackage", "", "policycategory", "").contains("<level>high</level><count>1</count>"));
		assertTrue(command("getReportsSummary", "reportpackagecategory", "roles", "reportcategory", "").contains("<status>done</status><count>1</count>"));
	}

	@Test
	void permissionChangesAreMarkedForProvisioning() throws Exception {
		// pids and rids are paired by position: 14 with 501 and 12 with 503 to create, 11 with 503
		// to delete.
		command("setRelationsToCreate", "pids", "14,12", "rids", "501,503");
		command("setRelationsToDelete", "pids", "11", "rids", "503");
		// Renders every provisioning mark as person>object:action, sorted and comma-joined.
		String marks = "MATCH (p:Person)-[rel:TO_BE_PROVISIONED]->(so:SecurityObject) WITH p, rel, so ORDER BY p.uniqueid, so.uniqueid "
				+ "RETURN reduce(s = '', m IN collect(p.uniqueid + '>' + so.uniqueid + ':' + rel.action) | s + CASE WHEN s = '' THEN '' ELSE ',' END + m) AS v";
		assertEquals("11>503:delete,12>503:create,14>501:create", value(marks));
		// The initiator name stored on a mark is the logged-in user's name.
		assertEquals("Doe, Jane", value("MATCH ()-[rel:TO_BE_PROVISIONED]->() RETURN rel.actioninitiatorname AS v LIMIT 1"));
		// lists of different length mark nothing
		command("setRelationsToCreate", "pids", "13,14", "rids", "502");
		// The marks are unchanged, so the unequal lists were ignored.
		assertEquals("11>503:delete,12>503:create,14>501:create", value(marks));
	}

	@Test
	void roleListOfAFolderIsFilteredByNameWhateverItsCase() throws Exception {
		// A folder holding two roles, of which only one has Agent in its name.
		graph.execute("MATCH (rm:Application {systemid: '60'}) CREATE (rm)-[:OWNS_ROLEFOLDER]->(f:RoleFolder {globaluniqueid: '60f-desk', name: 'Desk'}), "
				+ "(f)-[:INCLUDES_ROLE]->(:Role {globaluniqueid: '60r-agent', name: 'Desk Agent', status: 'active'}), "
				+ "(f)-[:INCLUDES_ROLE]->(:Role {globaluniqueid: '60r-lead', name: 'Desk Lead', status: 'active'})");
		// The answer counts both roles of the folder and then the one left after the name filter,
		// in that order.
		String roles = command("filterRolesForFolder", "globaluniqueid", "60f-desk", "name", "Agent", "showall", "true");
		assertTrue(roles.contains("<name>Desk Agent</name>") && !roles.contains("Desk Lead") && roles.matches("(?s).*<rolecount>2</rolecount>.*<rolecount>1</rolecount>.*"), roles);
	}

	@Test
	void requestsForARoleWithoutDescriptionAreListedForTheApprover() throws Exception {
		// A new person with no other requests, so the count of 1 below is the CRM Admin request
		// alone.
		graph.execute("CREATE (:Person {globaluniqueid: 'p-erin', uniqueid: '15', surname: 'Evans', givenname: 'Erin', status: 'active'})");
		requestCrmAdmin("p-erin");
		String requests = command("filterRoleRequestsByPerson", "objectid", "p-erin", "name", "", "description", "", "runtime", "");
		assertTrue(requests.contains("<target_name>CRM Admin</target_name>") && requests.contains("<rrcountfilter>1</rrcountfilter>"), requests);
	}

	@Test
	void matrixViewListsOnlyRolesWithAPermissionTheChosenAccountsHold() throws Exception {
		// Fay of Northwind holds Sales Base (crm-read, crm-write) and CRM Admin (crm-admin); her CRM account holds crm-read only
		String roles = command("filterBusinessRolesForMatrixView", "rolemodelid", "60", "company", "c-north", "systemids", "50");
		// CRM Admin grants only crm-admin, which no chosen account holds, so it must be left out.
		assertTrue(roles.contains("<rollenname>Sales Base</rollenname>") && !roles.contains("CRM Admin"), roles);
	}

	@Test
	void personMatrixListsAnswerRowsForAStatus() throws Exception {
		// The same filters serve the manager matrix and both person list methods below.
		String[] filters = { "rolemodelid", "60", "right", "50_so_read", "surname", "", "givenname", "", "hasexcessivepermissions", "",
				"hasmissingpermissions", "", "hasroles", "", "type", "", "status", "active" };
		String rights = command("filterPermissionsForPersonManagerMatrixView", filters);
		assertTrue(rights.contains("<rightsname>crm-read</rightsname>"), rights);
		rights = command("filterPermissionsForPersonMatrixView", "rolemodelid", "60", "systemids", "50", "surname", "", "givenname", "", "hasexcessivepermissions", "",
				"hasmissingpermissions", "", "hasroles", "", "type", "", "status", "active");
		assertTrue(rights.contains("<rightsname>crm-read</rightsname>"), rights);
		// Both person list commands must find the person who holds the permission under the same
		// filters.
		for (String method : new String[] { "getPMColForPersonMatrixListByGlobaluniqueid", "getPMColForPersonManagerMatrixListByGlu" }) {
			String persons = command(method, filters);
			assertTrue(persons.contains("<surname>Fox</surname>"), method + ": " + persons);
		}
	}

	@Test
	void approverTasksOfADepartmentKeepTheOtherFilters() throws Exception {
		// Two persons in the same level-1 orgunit, one active and one inactive; a department match
		// on "Field" with status inactive must keep only the inactive one.
		graph.execute("CREATE (o:Orgunit {name: 'Field Service', namelow: 'field service'}), "
				+ "(:Person {globaluniqueid: 'p-gus', uniqueid: '17', surname: 'Gray', givenname: 'Gus', status: 'active'})-[:ASSIGNED_TO_LEVEL1]->(o), "
				+ "(:Person {globaluniqueid: 'p-hal', uniqueid: '18', surname: 'Hill', givenname: 'Hal', status: 'inactive'})-[:ASSIGNED_TO_LEVEL1]->(o)");
		for (String person : new String[] { "p-gus", "p-hal" }) {
			requestCrmAdmin(person);
		}
		String tasks = command("filterApproverTasks", "ftName", "", "ftDepartment", "Field", "ftType", "", "ftStatus", "inactive", "ftRuntime", "", "sortfield", "", "sortdirection", "");
		assertTrue(tasks.contains("<surname>Hill</surname>") && !tasks.contains("Gray"), tasks);
	}

	@Test
	void assignedPersonsOfAnOrgunitExpiringSoonLeaveOutAssignmentsWithoutEnd() throws Exception {
		// One person's assignment ends in five days, the other's has no end date; only the first
		// falls within 30 days.
		graph.execute("MATCH (rm:Application {systemid: '60'}) CREATE (rm)-[:OWNS_ROLE]->(r:Role {globaluniqueid: '60r-back', name: 'Back Office', status: 'active'}), "
				+ "(o:Orgunit {name: 'Back Office', namelow: 'back office'}), "
				+ "(o)<-[:ASSIGNED_TO_LEVEL1]-(:Person {globaluniqueid: 'p-ida', surname: 'Irwin', givenname: 'Ida'})-[:HAS_ROLE {effective_until: date() + duration({days: 5})}]->(r), "
				+ "(o)<-[:ASSIGNED_TO_LEVEL1]-(:Person {globaluniqueid: 'p-jon', surname: 'Jones', givenname: 'Jon'})-[:HAS_ROLE]->(r)");
		String persons = command("filterAssignedPersonsForRole", "globaluniqueid", "60r-back", "name", "", "orgunit", "Back", "expiresin", "30", "showall", "true");
		assertTrue(persons.contains("<surname>Irwin</surname>") && !persons.contains("Jones") && persons.contains("<personcountfilter>1</personcountfilter>"), persons);
	}

	@Test
	void tasksForAPersonAreFilteredByTheRoleModelsName() throws Exception {
		graph.execute("CREATE (:Person {globaluniqueid: 'p-kim', uniqueid: '19', surname: 'King', givenname: 'Kim', status: 'active'})");
		requestCrmAdmin("p-kim");
		// Filters by role model name; the one request for CRM Admin must be listed.
		String tasks = command("filterTasksForPerson", "globaluniqueid", "p-kim", "name", "", "rolemodelname", "Sales Roles", "runtime", "");
		assertTrue(tasks.contains("<rolename>CRM Admin</rolename>") && tasks.contains("<taskcountfilter>1</taskcountfilter>"), tasks);
	}

	@Test
	void matrixViewsCountEachHolderOfAPermissionOnce() throws Exception {
		// Fay holds crm-read and becomes the person manager of two persons
		graph.execute("MATCH (fay:Person {globaluniqueid: 'p-fay'}) CREATE (fay)-[:IS_PERSONMANAGER]->(:Person {globaluniqueid: 'p-lea', surname: 'Lane'}), "
				+ "(fay)-[:IS_PERSONMANAGER]->(:Person {globaluniqueid: 'p-max', surname: 'Moss'})");
		// The expected count for the person matrix: distinct persons who reach crm-read through
		// any account.
		String readers = value("MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(:Account)-[:HAS_PERMISSION]->(:SecurityObject {name: 'crm-read'}) RETURN count(DISTINCT p) AS v");
		String[] filters = { "rolemodelid", "60", "systemids", "50", "surname", "", "givenname", "", "hasexcessivepermissions", "", "hasmissingpermissions", "",
				"hasroles", "", "type", "", "status", "" };
		// Each entry pairs the expected count with an answer; the company and manager views must
		// count crm-read once even with two managed persons added.
		String[][] views = { { "1", command("filterPermissionsForMatrixView", "company", "c-north", "systemids", "50") },
				{ "1", command("filterPermissionsForPersonManagerMatrixView", filters) }, { readers, command("filterPermissionsForPersonMatrixView", filters) } };
		for (String[] view : views) {
			// The lazy .*? takes the first count after crm-read's rightsname, which is that
			// permission's own count.
			assertEquals(view[0], view[1].replaceAll("(?s).*<rightsname>crm-read</rightsname>.*?<count>(\\d+)</count>.*", "$1"), view[1]);
		}
	}

	@Test
	void editingOnlyTheAssignmentSettingsOfARoleSavesThem() throws Exception {
		// A role whose permissionassignment and roleassignment are the reverse of what the edit
		// sets, so a saved edit shows in all three fields.
		graph.execute("MATCH (rm:Application {systemid: '60'}) CREATE (rm)-[:OWNS_ROLE]->(:Role {globaluniqueid: '60r-desk', name: 'Desk', description: 'desk', "
				+ "status: 'active', targetassignment: 'person', permissionassignment: 'false', roleassignment: 'true'})");
		assertTrue(command("editRole", "globaluniqueid", "60r-desk", "name", "Desk", "targetassignment", "none", "permissionassignment", "true",
				"roleassignment", "false", "description", "desk", "status", "active").contains("SUCCESS_ROLE_EDIT"));
		// Reads the three assignment settings back in one string to prove each was saved.
		assertEquals("none,true,false", value("MATCH (r:Role {globaluniqueid: '60r-desk'}) RETURN r.targetassignment + ',' + r.permissionassignment + ',' + r.roleassignment AS v"));
	}
}
