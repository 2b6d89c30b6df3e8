/*
 * Starts the workflow engine gadget inside the gadget host against a freshly created embedded
 * graph database and an H2-backed Camunda store, then checks its start, process import, update,
 * dependency checks and shutdown. The @BeforeAll method wipes the working folders, picks a free
 * bolt port, copies the shipped home with that port and developer mode patched in, adds the test
 * processes and writes a module folder for the host to load. The gadget's classes live in their
 * own class loader, so every call into it goes through type, call and inGadget, which resolve
 * classes in that loader and make it the context loader. The tests are ordered and share the graph
 * and the running gadget, so each one relies on the state the earlier ones left.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.neo4j.EmbeddedNeo4j;
import de.melvinia.plugin.neo4j.Graph;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.servlet.Servlet;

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
 * The workflow engine as the host deploys it (the gadget has no ENVNAME, so the test deploys it from a module
 * folder below target/ whose home is the shipped one on the test's bolt port, with the test's processes and
 * developer mode on), on an embedded system database without a workflow engine node and Camunda on H2 below target/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkflowEngineTest {

	/**
	 * Every working folder of the test lives below this; it is made absolute once, so the H2 path
	 * and the classpath entries built from it are absolute paths.
	 */
	static final File target = new File("target").getAbsoluteFile();
	/**
	 * Copy of the shipped home with the test's bolt port and developer mode on; the module folder
	 * reaches it as ../test-home.
	 */
	static final File home = new File(target, "test-home");
	static Server server;
	static Graph graph;
	/**
	 * The servlet of the deployed gadget, taken from the host's handlers after the start.
	 */
	static Servlet engine;
	/**
	 * The class loader of that servlet, through which all gadget classes and their static state
	 * are reached.
	 */
	static ClassLoader loader;

	@BeforeAll
	static void start() throws Exception {
		// Clears what an earlier run left, so the database, home, module and Camunda store start
		// empty; the import test expects exactly two deployed definitions.
		for (String dir : new String[] { "test-neo4j", "test-home", "test-module", "test-camunda" }) delete(new File(target, dir));
		int bolt;
		// Binding port 0 makes the system hand out a free port; the socket is closed again so the
		// embedded database can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// Names the folder for Camunda's H2 files; camunda() opens the database below the same
		// folder.
		System.setProperty("camunda.h2.dir", new File(target, "test-camunda").getPath());

		// Files.walk visits a folder before its contents, so each directory exists before files
		// are written into it. Every file is read as text, and a port of 51234 turns ">7687<" into
		// ">51234<".
		try (Stream<Path> paths = Files.walk(Path.of("home"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = home.toPath().resolve(Path.of("home").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.writeString(to, Files.readString(p).replace(">7687<", ">" + bolt + "<")
						.replace("<developermode>false<", "<developermode>true<"));
			}
		}
		// Without REPLACE_EXISTING this copy only works because test-home was rebuilt from
		// scratch; res/processes has to come from the shipped home.
		try (Stream<Path> paths = Files.list(Path.of("src/test/resources/processes"))) {
			for (Path p : (Iterable<Path>) paths::iterator) Files.copy(p, home.toPath().resolve("res/processes/" + p.getFileName()));
		}
		File module = new File(target, "test-module");
		Files.createDirectories(new File(module, "target").toPath());
		// The home entry is relative to the module folder, so ../test-home resolves to
		// target/test-home.
		Files.writeString(new File(module, "gadget.properties").toPath(), "class=de.melvinia.gadget.WorkflowEngine\nhome=../test-home\n");
		// The compiled classes go first, followed by the dependency classpath read from
		// target/classpath.txt.
		Files.writeString(new File(module, "target/classpath.txt").toPath(),
				new File(target, "classes").getPath() + File.pathSeparator + Files.readString(new File(target, "classpath.txt").toPath()));

		server = GadgetHost.start(0, module);
		// The loop keeps the first servlet of the last handler; with one module deployed, that is
		// the workflow engine.
		for (Handler handler : ((ContextHandlerCollection) server.getHandler()).getHandlers()) {
			engine = ((ServletContextHandler) handler).getServletHandler().getServlets()[0].getServlet();
		}
		loader = engine.getClass().getClassLoader();
	}

	@AfterAll
	static void stop() throws Exception {
		// The host is stopped before the database, so the gadget can let go of its connection
		// while the database still runs.
		server.stop();
		graph.destroy();
		EmbeddedNeo4j.stop();
	}

	/**
	 * Reverse order sorts every path after its children, so files and subfolders are deleted
	 * before their folder; the result of File.delete is not checked.
	 */
	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Loaded with initialize set to true from the gadget's loader, so static fields read through
	 * it are the ones the running gadget set.
	 */
	static Class<?> type(String name) throws Exception {
		return Class.forName("de.melvinia.gadget." + name, true, loader);
	}

	/**
	 * The previous context loader is restored in finally, so it comes back even when the action
	 * throws.
	 */
	static Object inGadget(Callable<Object> action) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return action.call();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/** a static method of WorkflowEngine taking strings, private ones too */
	static Object call(String name, String... args) throws Exception {
		// Every parameter type is String, so call("initEngine", "1", "4") finds only
		// initEngine(String, String); the null target in invoke means the method has to be static.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = type("WorkflowEngine").getDeclaredMethod(name, types);
		method.setAccessible(true);
		return inGadget(() -> method.invoke(null, (Object[]) args));
	}

	/**
	 * Read by reflection because the gadget's InitStatus comes from another class loader than the
	 * test's; the result reads like "false SUCCESS".
	 */
	static String status(Object initstatus) throws Exception {
		return initstatus.getClass().getMethod("isError").invoke(initstatus) + " " + initstatus.getClass().getMethod("getStatusmessage").invoke(initstatus);
	}

	static void setParameter(String name, String value, String section) throws Exception {
		// Changes the live configuration object held in the gadget's static field gdConfig.
		Object config = type("Gadget").getField("gdConfig").get(null);
		config.getClass().getMethod("setParameter", String.class, String.class, String.class).invoke(config, name, value, section);
	}

	/**
	 * " AS v" is appended to the text, so the cypher has to end in a RETURN expression without an
	 * alias.
	 */
	static String value(String cypher) throws Exception {
		return graph.getString(cypher + " AS v", "v");
	}

	/** the Camunda database (the driver of this class loader: DriverManager only knows the gadget's) */
	static Connection camunda() throws Exception {
		// AUTO_SERVER=TRUE lets this connection open the file while the gadget's engine keeps it
		// open.
		Properties user = new Properties();
		user.setProperty("user", "sa");
		user.setProperty("password", "");
		return new org.h2.Driver().connect("jdbc:h2:file:" + new File(target, "test-camunda/http_127_0_0_1_8080_engine_rest").getPath()
				+ ";AUTO_SERVER=TRUE", user);
	}

	static List<String> deployedProcesses() throws Exception {
		List<String> keys = new ArrayList<>();
		// Sorted by KEY_, so the result can be compared to a fixed list.
		try (Connection c = camunda(); ResultSet rs = c.createStatement().executeQuery("SELECT KEY_ FROM ACT_RE_PROCDEF ORDER BY KEY_")) {
			while (rs.next()) keys.add(rs.getString(1));
		}
		return keys;
	}

	@Test
	@Order(1)
	void startConfiguresTheEngineFromItsCreateFile() throws Exception {
		// The two static fields of the gadget's Gadget class, joined by a space.
		assertEquals("success SUCCESS", type("Gadget").getField("status").get(null) + " " + type("Gadget").getField("statuscode").get(null));
		// Type, URL, status and version of engine 1 under system 1, joined by single spaces.
		assertEquals("DACCORD_CAMUNDA http://127.0.0.1:8080/engine-rest ready 223", value("MATCH (:Daccord {daccordid: '1'})-[:HAS_COMPONENT]->"
				+ "(w:WorkflowEngine {engineid: '1'}) RETURN w.type + ' ' + w.camundaurl + ' ' + w.configurationstatus + ' ' + w.version"));
	}

	@Test
	@Order(2)
	void processDefinitionsAreImportedIntoCamundaWithTheirGraphFiles() throws Exception {
		// what the start scheduled for 30 seconds later, run now
		Object task = inGadget(() -> type("ProcessImportTask").getConstructor(String.class).newInstance("1"));
		inGadget(() -> {
			((Runnable) task).run();
			return null;
		});
		// the CREATE and (developer mode) DEVELOPMENT files of version 222; the broken one and version 221 are not deployed
		assertEquals(List.of("dev-check", "person-add-approval"), deployedProcesses());
		// The reduce joins the ordered ids with single spaces, so ["dev-check",
		// "person-add-approval"] becomes "dev-check person-add-approval".
		assertEquals("dev-check person-add-approval", value("MATCH (:WorkflowEngine {engineid: '1'})-[:HAS_PROCESS]->(p:Process) WITH p ORDER BY p.processid "
				+ "RETURN reduce(s = '', x IN collect(p.processid) | s + CASE WHEN s = '' THEN '' ELSE ' ' END + x)"));
		// the camunda admin is the system's admin
		try (Connection c = camunda(); ResultSet rs = c.createStatement().executeQuery("SELECT ID_ FROM ACT_ID_USER")) {
			// Only the first row is checked.
			assertTrue(rs.next());
			assertEquals("admin", rs.getString(1));
		}
	}

	@Test
	@Order(3)
	void anOlderEngineIsUpdatedByItsUpdateFile() throws Exception {
		// Rolls the node back to version 222 and drops its URL, so only the update file can bring
		// back 223 and the URL.
		graph.execute("MATCH (w:WorkflowEngine {engineid: '1'}) SET w.version = '222' REMOVE w.camundaurl");
		assertEquals("false SUCCESS", status(call("initEngine", "1", "4")));
		assertEquals("223 http://127.0.0.1:8080/engine-rest", value("MATCH (w:WorkflowEngine {engineid: '1'}) RETURN w.version + ' ' + w.camundaurl"));
	}

	@Test
	@Order(4)
	void missingSettingsAndAPortalNotReadyStopTheStart() throws Exception {
		// Portal status "startup" has to stop the check; status "ready" is restored, so the second
		// check passes.
		graph.execute("MATCH (p:Portal {portalid: '1'}) SET p.configurationstatus = 'startup'");
		assertEquals("true ERROR_PORTAL_NOTREADY", status(call("checkDependencies", "1", "3")));
		graph.execute("MATCH (p:Portal {portalid: '1'}) SET p.configurationstatus = 'ready'");
		assertEquals("false SUCCESS", status(call("checkDependencies", "1", "3")));

		// An empty engine id makes initParameters fail; the id is put back so later tests still
		// find engine 1.
		setParameter("engineid", "", "engine");
		assertEquals("true ERROR_ENGINEID_MISSING", status(call("initParameters", "1", "1")));
		setParameter("engineid", "1", "engine");

		// the registration and restart tasks ask the system gadget, which is not set or not reachable here
		assertNull(call("configureEngine"));
		// Port 1 on the loopback address is used as a system URL that cannot be reached.
		setParameter("systemurl", "http://127.0.0.1:1/system/", "system");
		assertEquals(false, call("restartEngine"));
		assertNull(call("configureEngine"));
	}

	@Test
	@Order(5)
	void theEngineOfTheCreateFileIsTheCamundaTypeTheRequestsGadgetReads() throws Exception {
		Object dacengine = type("WorkflowEngine").getField("dacengine").get(null);
		assertEquals(true, dacengine.getClass().getMethod("isTypeCamunda").invoke(dacengine));
	}

	@Test
	@Order(6)
	void stoppingTheHostDestroysTheGadget() throws Exception {
		// Must run last: it stops the host, after which the gadget's connection field is null.
		assertTrue(type("WorkflowEngine").getField("dacconnection").get(null) != null);
		server.stop();
		assertNull(type("WorkflowEngine").getField("dacconnection").get(null));
	}
}
