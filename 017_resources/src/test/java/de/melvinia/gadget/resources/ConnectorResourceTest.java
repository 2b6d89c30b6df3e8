/*
 * Runs the script connector's HTTP API against a live host started once for every test. That host
 * uses a fresh copy of the shipped home folder whose workpath is rewritten to a folder under
 * target. The static server, api, home and work are shared. Nothing is reset between tests, so
 * each test uses its own collector name. Requests go through small helpers that add the same Basic
 * authorization header. Collections run in one of two ways: directly, through reflection in the
 * gadget's class loader, or over HTTP with polling for the response file.
 */
package de.melvinia.gadget.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;

import java.io.File;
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
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector resource of the script connector (001 + 017) through the running host.
 */
class ConnectorResourceTest {

	static Server server;
	static String api;
	static Path home;
	static Path work;
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * The credentials are Base64 encoded into a Basic header that every helper request sends.
	 */
	static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("daccord:<API_PASSWORD>".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void startHost() throws Exception {
		home = Path.of("target/test-home").toAbsolutePath();
		work = Path.of("target/test-work").toAbsolutePath();
		// Old home and work folders are removed first. Files.copy without a replace option throws
		// if a target already exists, and old files would also skew the assertions.
		delete(home);
		delete(work);
		Path shipped = Path.of("../001_gadget/home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk lists each directory before its contents, so target folders exist before
			// files are copied into them.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else if (!file.toString().contains(File.separator + "logs" + File.separator)) {
					Files.copy(file, target);
				}
			}
		}
		Path config = home.resolve("config.xml");
		// This is a plain text replacement; if config.xml does not contain exactly this element,
		// nothing changes and the shipped workpath stays.
		Files.writeString(config, Files.readString(config).replace("<workpath>/tmp/ntfsconnector/</workpath>", "<workpath>" + work + "/</workpath>"));
		// The property is set before GadgetHost.start so it is in place when the host starts.
		System.setProperty("DAC_NTFSCONNECTOR_HOME", home.toString());
		server = GadgetHost.start(0, new File("."));
		// The URL uses the port the started server reports, so it matches whatever port the server
		// bound.
		api = "http://127.0.0.1:" + GadgetHost.port(server) + "/ntfsconnector/api/connector/";
	}

	@AfterAll
	static void stopHost() throws Exception {
		server.stop();
	}

	static void delete(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				// Reverse order deletes children before their parents, because File.delete cannot
				// remove a non-empty directory. Its result is ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	static HttpResponse<String> get(String action) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(api + action)).header("Authorization", AUTH).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> put(String action, String contenttype, String body) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(api + action)).header("Authorization", AUTH)
				.header("Content-Type", contenttype).PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> putForm(String action, String form) throws Exception {
		return put(action, "application/x-www-form-urlencoded", form);
	}

	static String parameters(String... namesandvalues) {
		StringBuilder xml = new StringBuilder("<data><parameters>");
		for (int i = 0; i < namesandvalues.length; i += 2) {
			xml.append("<parameter><name>").append(namesandvalues[i]).append("</name><value>").append(namesandvalues[i + 1])
					.append("</value></parameter>");
		}
		return xml.append("</parameters></data>").toString();
	}

	static String xmlstring(String xml) {
		// The XML is wrapped as the single JSON field "xmlstring", and only double quotes are
		// escaped.
		return "{\"xmlstring\":\"" + xml.replace("\"", "\\\"") + "\"}";
	}

	static Path collectorpath(String name) {
		// This mirrors the server's folder naming: a space becomes an underscore under
		// Connector/NTFSConnector. For example, "A B" maps to work/Connector/NTFSConnector/A_B.
		return work.resolve("Connector/NTFSConnector/" + name.replace(" ", "_"));
	}

	static boolean success(HttpResponse<String> response) {
		// A 200 status alone is not enough; the body must also carry the success type element.
		return response.statusCode() == 200 && response.body().contains("<type>success</type>");
	}

	/** runs a collection of the connector in the gadget's own class loader, as the host holds it */
	static void collect(String classname, String collectorname, String type) throws Exception {
		// This reaches the first servlet of the first context, so it depends on the host
		// registering the gadget there.
		ContextHandlerCollection contexts = (ContextHandlerCollection) server.getHandler();
		Servlet gadget = ((ServletContextHandler) contexts.getHandlers()[0]).getServletHandler().getServlets()[0].getServlet();
		// Statics are read through the gadget's own class loader, so logpath and workpath are the
		// values the running gadget holds, not those of a copy on the test classpath.
		ClassLoader loader = gadget.getClass().getClassLoader();
		String logpath = (String) loader.loadClass("de.melvinia.gadget.NTFSConnector").getField("logpath").get(null);
		String workpath = (String) loader.loadClass("de.melvinia.gadget.NTFSConnector").getField("workpath").get(null);
		String xml = parameters("scriptfile", "collect.sh", "path", home.resolve("res").toString(), "type", type);
		// The first constructor gets, in order: uniqueid "u1", collector name, log path, level
		// "DEBUG", no decryption hash, the type as node name, no callback URL, the parameter XML
		// and the work path. run() executes on the test thread, so its files exist when collect
		// returns.
		Runnable collection = (Runnable) loader.loadClass(classname).getConstructors()[0].newInstance("u1", collectorname,
				logpath, "DEBUG", null, type, null, xml, workpath);
		collection.run();
	}

	@Test
	void protectedResourceWithoutLoginIsRefused() throws Exception {
		// A request without an Authorization header gets 401 and the authentication error text. A
		// wrong password gets 401 too.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(api + "status")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("ERROR_AUTHENTICATE_SESSION"));
		HttpResponse<String> wrong = http.send(HttpRequest.newBuilder(URI.create(api + "status"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("daccord:wrong".getBytes())).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(401, wrong.statusCode());
	}

	@Test
	void status() throws Exception {
		HttpResponse<String> response = get("status");
		assertTrue(success(response));
		assertTrue(response.body().contains("<initsuccess>SUCCESS</initsuccess>"), response.body());
	}

	@Test
	void configurationIsReadAndSaved() throws Exception {
		assertTrue(get("configuration").body().contains("<connectorid>1</connectorid>"));
		// The log level is sent in lower case, and the assertion below expects it stored as
		// "DEBUG".
		String body = "{\"id\":\"42\",\"workpath\":\"" + work + "/\",\"loglevel\":\"debug\",\"decryptionhash\":\"h\"}";
		assertTrue(success(put("configuration", "application/json", body)));
		String stored = Files.readString(home.resolve("config.xml"));
		assertTrue(stored.contains("<connectorid>42</connectorid>") && stored.contains("<loglevel>DEBUG</loglevel>"), stored);
	}

	@Test
	void workpathAndResourcepath() throws Exception {
		assertTrue(get("workpath?collectorname=" + enc("A B")).body().contains("<workpath>" + collectorpath("A B") + "</workpath>"));
		// The resource path is the collector folder followed by "/res/".
		assertTrue(get("resourcepath?collectorname=" + enc("A B")).body().contains(collectorpath("A B") + "/res/</resourcepath>"));
	}

	@Test
	void uploadThenResourcefilelist() throws Exception {
		String boundary = "b0undary";
		// This is a hand-built multipart body with the collector name, the target file name and
		// the file part itself, whose content is "name;mail".
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"collectorname\"\r\n\r\nUp Load\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\nusers.csv\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"users.csv\"; filename=\"users.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\nname;mail\r\n--" + boundary + "--\r\n";
		assertTrue(success(put("upload", "multipart/form-data; boundary=" + boundary, body)));
		assertEquals("name;mail", Files.readString(collectorpath("Up Load").resolve("res/users.csv")));
		// A file is written straight to disk so the whitelist ".csv" can be shown to leave it out
		// of the list.
		Files.writeString(collectorpath("Up Load").resolve("res/notes.txt"), "x");
		String list = get("resourcefilelist?collectorname=" + enc("Up Load") + "&whitelist=.csv").body();
		assertTrue(list.contains("<resourcefile>users.csv</resourcefile>") && !list.contains("notes.txt"), list);
	}

	@Test
	void renameworkdirectoryAndDeleteworkpath() throws Exception {
		Files.createDirectories(collectorpath("Old Name"));
		assertTrue(success(putForm("renameworkdirectory", "oldname=" + enc("Old Name") + "&newname=" + enc("New Name"))));
		assertTrue(Files.isDirectory(collectorpath("New Name")) && !Files.exists(collectorpath("Old Name")));
		assertTrue(success(putForm("deleteworkpath", "workpath=" + enc(collectorpath("New Name").toString()))));
		assertFalse(Files.exists(collectorpath("New Name")));
		// Deleting a path outside the work area, here the home folder, must fail and leave the
		// folder in place.
		assertFalse(success(putForm("deleteworkpath", "workpath=" + enc(home.toString()))));
		assertTrue(Files.isDirectory(home));
	}

	@Test
	void deleteworkpathKeepsTheWorkRoot() throws Exception {
		Files.createDirectories(collectorpath("Kept"));
		// The shared NTFSConnector folder itself may not be deleted, and the collector folders
		// under it survive the attempt.
		assertFalse(success(putForm("deleteworkpath", "workpath=" + enc(work.resolve("Connector/NTFSConnector").toString()))));
		assertTrue(Files.isDirectory(collectorpath("Kept")));
	}

	@Test
	void uploadWithoutFileIsAnError() throws Exception {
		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"collectorname\"\r\n\r\nNo File\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\nusers.csv\r\n--" + boundary + "--\r\n";
		HttpResponse<String> response = put("upload", "multipart/form-data; boundary=" + boundary, body);
		assertTrue(response.body().contains("<type>error</type>"), response.body());
		assertFalse(Files.exists(collectorpath("No File").resolve("res/users.csv")));
	}

	@Test
	void update() throws Exception {
		assertTrue(success(putForm("update", "version=222")));
	}

	@Test
	void connectRunsTheScript() throws Exception {
		String xml = parameters("scriptfile", "connect.sh", "path", home.toString());
		String body = put("connect", "application/json", xmlstring(xml)).body();
		assertTrue(body.contains("<connected>true</connected>") && body.contains("<readable>true</readable>"), body);
		// A script path that climbs out with "../" must not run and is reported as not connected.
		String outside = put("connect", "application/json", xmlstring(parameters("scriptfile", "../config.xml"))).body();
		assertTrue(outside.contains("<connected>false</connected>"), outside);
	}

	@Test
	void previewRunsTheScript() throws Exception {
		String body = put("preview", "application/json", xmlstring(parameters("scriptfile", "connect.sh", "path", home.toString()))).body();
		assertTrue(body.contains("<entry>config.xml</entry>"), body);
		// A preview without a scriptfile must answer with the error type.
		assertTrue(put("preview", "application/json", xmlstring(parameters("path", "/"))).body().contains("<type>error</type>"));
	}

	@Test
	void nodeCollectionThenCollectorLogFiles() throws Exception {
		collect("de.melvinia.gadget.NodeCollection", "Node Col", "node");
		// Output files are named tmp_<nodename>_<uniqueid>_…, and collect passes the type as node
		// name. For example, "node" and "u1" give tmp_node_u1_tempdata.csv.
		String data = Files.readString(collectorpath("Node Col").resolve("tmp_node_u1_tempdata.csv"));
		assertTrue(data.contains(home.resolve("res/collect.sh") + ";file;"), data);
		assertTrue(Files.readString(collectorpath("Node Col").resolve("tmp_node_u1_response.xml")).contains("<status>success</status>"));
		assertTrue(get("collectorlogfilelist?collectorname=" + enc("Node Col")).body().contains("<name>Collector_Node_Col_connector.log</name>"));
		HttpResponse<String> file = get("collectorlogfile?logfilename=Collector_Node_Col_connector.log");
		assertTrue(file.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment") && file.body().contains("phase_getnodedata"));
		// A log file name that climbs out with "../" is answered as if the file did not exist.
		assertTrue(get("collectorlogfile?logfilename=" + enc("../../config.xml")).body().contains("ERROR_FILE_NOTEXISTS"));
		assertTrue(get("collectorlogfilepart?collectorname=" + enc("Node Col") + "&size=3").body().contains("<logline>"));
	}

	@Test
	void relationCollection() throws Exception {
		collect("de.melvinia.gadget.RelationCollection", "Rel Col", "relation");
		String data = Files.readString(collectorpath("Rel Col").resolve("tmp_relation_u1_tempdata.csv"));
		assertTrue(data.contains(home.resolve("res") + ";" + home.resolve("res/collect.sh")), data);
		// The data archive comes with part suffix "_1", the same name the data view builds from
		// archivefile "1".
		assertTrue(Files.exists(collectorpath("Rel Col").resolve("tmp_relation_u1_data.zip_1")));
	}

	@Test
	void relationCollectStartsTheCollectionOverHttp() throws Exception {
		String relation = api.replace("/connector/", "/relation/");
		String xml = parameters("scriptfile", "collect.sh", "path", home.resolve("res").toString(), "type", "relation");
		String body = "{\"uniqueid\":\"h1\",\"collectorname\":\"Http Rel\",\"loglevel\":\"INFO\",\"nodename\":\"relation\","
				+ "\"callbackurl\":\"\"," + xmlstring(xml).substring(1);
		assertTrue(success(http.send(HttpRequest.newBuilder(URI.create(relation + "collect")).header("Authorization", AUTH)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())));
		String response = "";
		// collect answers before its thread is done, so the response view is polled up to 100
		// times, 100 ms apart, for about ten seconds in all. Until the file exists, the body
		// carries no status element.
		for (int i = 0; i < 100 && !response.contains("<status>"); i++) {
			Thread.sleep(100);
			response = http.send(HttpRequest.newBuilder(URI.create(relation + "response?uniqueid=h1&collectorname=Http%20Rel&nodename=relation"))
					.header("Authorization", AUTH).build(), HttpResponse.BodyHandlers.ofString()).body();
		}
		assertTrue(response.contains("<status>success</status>"), response);
	}
}
