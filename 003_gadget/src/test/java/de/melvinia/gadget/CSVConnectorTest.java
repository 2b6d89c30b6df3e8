/*
 * Starts the gadget host on a free port and drives the CSV connector's API jobs over HTTP with
 * Basic authentication. The jobs covered are uploads, connection checks, previews, work folder
 * renames and deletes, log file access, script runs and configuration. Each test makes its own
 * collector through the upload job, named with System.nanoTime so that tests never share folders,
 * and finds the collector's res folder through the workpath job. Files written straight into res
 * or the logs folder give the jobs edge cases such as a byte order mark, quoted values or
 * non-ASCII text.
 */
package de.melvinia.gadget;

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

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CSV connector's jobs over HTTP on the host, on CSV files made here. */
class CSVConnectorTest {

	private static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Every request goes as the API account; the header is built once.
	 */
	private static final String auth = "Basic " + Base64.getEncoder().encodeToString("daccord:<API_PASSWORD>".getBytes(StandardCharsets.UTF_8));
	private static Server host;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the host take a free port, which is read back through GadgetHost.port.
		host = GadgetHost.start(0, new File("."));
		base = "http://127.0.0.1:" + GadgetHost.port(host) + "/csvconnector/api/connector/";
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/**
	 * Adds the authorization header and returns the body whatever the status, so tests judge
	 * results from the body.
	 */
	private static String send(HttpRequest.Builder request) throws Exception {
		return http.send(request.header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)));
	}

	/**
	 * Builds a flat JSON object from alternating name and value arguments. Backslashes are escaped
	 * before quotes, so the backslash added for a quote is not doubled, e.g. a"b becomes "a\"b".
	 * Names are written unescaped, and an odd argument count throws.
	 */
	private static String put(String path, String... variables) throws Exception {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < variables.length; i += 2) {
			json.append(i == 0 ? "" : ",").append('"').append(variables[i]).append("\":\"")
					.append(variables[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json.append('}').toString())));
	}

	/**
	 * Hand-built multipart body with collector id 1, the collector name, the file name and the
	 * content as a text/csv part. The CRLF line ends and the closing --boundary-- follow the
	 * multipart format, and the nanoTime boundary makes a clash with the content unlikely.
	 */
	private static String upload(String collectorname, String filename, String content) throws Exception {
		String b = "----b" + System.nanoTime();
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"collectorid\"\r\n\r\n1\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"collectorname\"\r\n\r\n" + collectorname + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\n" + filename + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
		return send(HttpRequest.newBuilder(URI.create(base + "upload")).header("Content-Type", "multipart/form-data; boundary=" + b)
				.PUT(HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * Form URL encoding, e.g. a space becomes +.
	 */
	private static String q(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	// folder of a new collector's resources, made through the upload job
	private static Path collector(String name) throws Exception {
		// The blank line in users.csv gives an empty-line case, leaving three data rows under the
		// id;name;mail header.
		assertTrue(upload(name, "users.csv", "id;name;mail\n1;Alice;a@example.local\n2;Bob;b@example.local\n\n3;Carol;c@example.local\n")
				.contains("<type>success</type>"));
		// The (?s) flag lets .* cross line breaks, so the workpath element's text is cut out of
		// the whole body.
		String workpath = get("workpath?collectorname=" + q(name)).replaceAll("(?s).*<workpath>(.*)</workpath>.*", "$1");
		return Path.of(workpath, "res");
	}

	@Test
	void uploadKeepsFilesInsideTheCollectorAndListsThemFiltered() throws Exception {
		String name = "Upload " + System.nanoTime();
		Path res = collector(name);
		assertTrue(upload(name, "groups.csv", "group;member\nSales;1\n").contains("<type>success</type>"));
		assertTrue(upload(name, "run.ps1", "echo hi\n").contains("<type>success</type>"));
		// A file name climbing out of res is refused, and nothing appears two levels up, beside
		// the collector's work folder.
		assertTrue(upload(name, "../../outside.csv", "x\n").contains("<type>error</type>"));
		assertFalse(Files.exists(res.getParent().getParent().resolve("outside.csv")));
		// users.csv passes the .csv whitelist, groups.csv is blacklisted and run.ps1 fails the
		// whitelist.
		String list = get("resourcefilelist?collectorname=" + q(name) + "&whitelist=.csv&blacklist=groups.csv");
		assertTrue(list.contains("<resourcefile>users.csv</resourcefile>"));
		assertFalse(list.contains("groups.csv") || list.contains("run.ps1"));
	}

	@Test
	void connectChecksHeadlineRowCountAndEncoding() throws Exception {
		String name = "Connect " + System.nanoTime();
		Path res = collector(name);
		// bad.csv has a data row with one value more than the header; bom.csv starts with a UTF-8
		// byte order mark.
		Files.writeString(res.resolve("bad.csv"), "id;name;mail\n1;Eve;e@example.local;extra\n");
		Files.write(res.resolve("bom.csv"), "\uFEFFid;name;mail\n1;Dan;d@example.local\n".getBytes(StandardCharsets.UTF_8));
		// The connect job takes the file relative to the connector work path, with the collector
		// name's spaces turned into underscores.
		String folder = name.replace(" ", "_") + "/res/";
		// A first line of id;name and a row count of 3 pass for users.csv, and linecount reports
		// 3.
		String ok = put("connect", "xmlstring", "<p><csvfile>" + folder + "users.csv</csvfile><firstline>id;name</firstline><rowcount>3</rowcount></p>");
		assertTrue(ok.contains("<message>SUCCESS</message>") && ok.contains("<linecount>3</linecount>"), ok);
		// Each further call breaks one check: the extra value, the byte order mark, and a first
		// line the header does not match.
		assertTrue(put("connect", "xmlstring", "<p><csvfile>" + folder + "bad.csv</csvfile><firstline>id</firstline><rowcount>3</rowcount></p>")
				.contains("<message>ERROR_WRONG_ROWCOUNT</message>"));
		assertTrue(put("connect", "xmlstring", "<p><csvfile>" + folder + "bom.csv</csvfile><firstline>id</firstline><rowcount></rowcount></p>")
				.contains("<message>ERROR_WRONG_UTF8WITHBOMENCODING</message>"));
		assertTrue(put("connect", "xmlstring", "<p><csvfile>" + folder + "users.csv</csvfile><firstline>uid</firstline><rowcount></rowcount></p>")
				.contains("<message>ERROR_WRONG_HEADLINE</message>"));
	}

	@Test
	void previewUsesHeaderOrGivenColumnNames() throws Exception {
		Path res = collector("Preview " + System.nanoTime());
		Path file = res.resolve("quoted.csv");
		// Row 1 holds the delimiter inside quotes and row 2 holds doubled quotes, which the
		// preview must return as Clark; Carol and say "hi".
		Files.writeString(file, "id;name\n1;\"Clark; Carol\"\n2;\"say \"\"hi\"\"\"\n");
		String header = put("preview", "xmlstring", "<p><csvfile>" + file + "</csvfile><fileencoding>UTF-8</fileencoding><delimiter>;</delimiter>"
				+ "<firstcolumnnames>true</firstcolumnnames><columnnamesstring></columnnamesstring></p>");
		assertTrue(header.contains("<value column=\"name\">Clark; Carol</value>") && header.contains("say \"hi\""), header);
		assertTrue(header.contains("<rowcount>2</rowcount>"));
		// With the given names key,label the header line is data too, so there are three rows and
		// the text name appears under label.
		String named = put("preview", "xmlstring", "<p><csvfile>" + file + "</csvfile><fileencoding>UTF-8</fileencoding><delimiter>;</delimiter>"
				+ "<firstcolumnnames>false</firstcolumnnames><columnnamesstring>key,label</columnnamesstring></p>");
		assertTrue(named.contains("<value column=\"label\">name</value>") && named.contains("<rowcount>3</rowcount>"), named);
		// A missing file makes the preview answer an error.
		assertTrue(put("preview", "xmlstring", "<p><csvfile>" + res.resolve("missing.csv") + "</csvfile><delimiter>;</delimiter>"
				+ "<firstcolumnnames>true</firstcolumnnames></p>").contains("<type>error</type>"));
	}

	@Test
	void workDirectoryIsRenamedAndDeleted() throws Exception {
		String name = "Rename " + System.nanoTime();
		Path workpath = collector(name).getParent();
		// The new name's spaces become underscores, so the folder ends in _New beside the old one,
		// which no longer exists.
		assertTrue(put("renameworkdirectory?oldname=" + q(name) + "&newname=" + q(name + " New")).contains("<type>success</type>"));
		Path renamed = workpath.resolveSibling(workpath.getFileName() + "_New");
		assertTrue(Files.isDirectory(renamed) && !Files.exists(workpath));
		// Renaming a collector that has no folder still answers success.
		assertTrue(put("renameworkdirectory?oldname=Nobody" + System.nanoTime() + "&newname=Other").contains("<type>success</type>"));
		// The renamed work folder is deleted by its absolute path.
		assertTrue(put("deleteworkpath?workpath=" + q(renamed.toString())).contains("<type>success</type>"));
		assertFalse(Files.exists(renamed));
	}

	@Test
	void foldersOutsideTheWorkpathAndLogsAreNotTouched() throws Exception {
		Path workpath = collector("Outside " + System.nanoTime()).getParent();
		// A folder beside the connector's work root, with a file in it, stands for data the jobs
		// must not reach.
		Path outside = Files.createDirectories(workpath.getParent().resolveSibling("Outside_" + System.nanoTime()));
		Files.writeString(outside.resolve("secret.txt"), "secret\n");
		// A log file name with .. is answered as if the file did not exist; a rename or delete
		// through a path outside the work path answers error, and the file remains.
		assertTrue(get("collectorlogfile?logfilename=" + q("../Connector/" + outside.getFileName() + "/secret.txt")).contains("ERROR_FILE_NOTEXISTS"));
		assertTrue(put("renameworkdirectory?oldname=" + q("../" + outside.getFileName()) + "&newname=Moved" + System.nanoTime()).contains("<type>error</type>"));
		assertTrue(put("deleteworkpath?workpath=" + q(outside.toString())).contains("<type>error</type>"));
		assertTrue(Files.exists(outside.resolve("secret.txt")));
	}

	@Test
	void collectorLogFilesAreListedSentAndTailed() throws Exception {
		String name = "Log " + System.nanoTime();
		// Four levels up from res lies the folder that holds logs, where a collector's log is
		// named Collector_, then the name with underscores, then _connector.log.
		Path logs = collector(name).getParent().getParent().getParent().getParent().resolve("logs");
		Path log = logs.resolve("Collector_" + name.replace(" ", "_") + "_connector.log");
		Files.writeString(log, "first line\nsecond line\nlast line\n");
		assertTrue(get("collectorlogfilelist?collectorname=" + q(name)).contains("<name>" + log.getFileName() + "</name>"));
		// The whole file comes back as the body; a missing name answers ERROR_FILE_ISNOFILE, and
		// size=1 returns only the last line.
		assertEquals("first line\nsecond line\nlast line\n", get("collectorlogfile?logfilename=" + log.getFileName()));
		assertTrue(get("collectorlogfile?logfilename=none.log").contains("ERROR_FILE_ISNOFILE"));
		assertTrue(get("collectorlogfilepart?collectorname=" + q(name) + "&size=1").contains("<logline>last line</logline>"));
	}

	@Test
	void collectorLogTailKeepsNonAsciiText() throws Exception {
		String name = "Umlaut " + System.nanoTime();
		Path logs = collector(name).getParent().getParent().getParent().getParent().resolve("logs");
		// Written as UTF-8, so the tail must return the ü intact.
		Files.writeString(logs.resolve("Collector_" + name.replace(" ", "_") + "_connector.log"), "user M\u00fcller added\n", StandardCharsets.UTF_8);
		String tail = get("collectorlogfilepart?collectorname=" + q(name) + "&size=1");
		assertTrue(tail.contains("<logline>user M\u00fcller added</logline>"), tail);
	}

	@Test
	void executescriptWaitsForTheScript() throws Exception {
		String name = "Script " + System.nanoTime();
		Path res = collector(name);
		// the script closes its output at once and writes its result a moment later
		assertTrue(upload(name, "run.ps1", "exec >&- 2>&-\nsleep 1\necho done > done.txt\n").contains("<type>success</type>"));
		put("executescript", "collectorid", "1", "collectorname", name, "scriptfile", "run.ps1");
		assertTrue(Files.exists(res.resolve("done.txt")));
	}

	@Test
	void executescriptReportsAFailingScript() throws Exception {
		String name = "Failing " + System.nanoTime();
		collector(name);
		// A non-zero exit code must be answered with an error.
		assertTrue(upload(name, "fail.ps1", "exit 3\n").contains("<type>success</type>"));
		assertTrue(put("executescript", "collectorid", "1", "collectorname", name, "scriptfile", "fail.ps1").contains("<type>error</type>"));
	}

	@Test
	void getdataAnswersAnErrorForAnUnknownCommand() throws Exception {
		// The test command returns sample data; any other command answers an error.
		assertTrue(put("getdata", "xmlstring", "<p><command>testcommand</command></p>").contains("<somedata>"));
		assertTrue(put("getdata", "xmlstring", "<p><command>other</command></p>").contains("<type>error</type>"));
	}

	@Test
	void configurationIsSavedAndStatusReported() throws Exception {
		// The configuration job rewrites home/config.xml, so the shipped bytes are restored in
		// finally for the other tests.
		Path config = Path.of("home/config.xml");
		byte[] shipped = Files.readAllBytes(config);
		try {
			assertTrue(put("configuration", "id", "3", "workpath", "/tmp/csvconnector", "loglevel", "debug", "decryptionhash", "k1")
					.contains("<type>success</type>"));
			String stored = get("configuration");
			// The stored log level comes back upper-cased.
			assertTrue(stored.contains("<loglevel>DEBUG</loglevel>") && stored.contains("<decryptionhash>k1</decryptionhash>"), stored);
		} finally {
			Files.write(config, shipped);
		}
		// Status is checked after the shipped configuration is restored.
		assertTrue(get("status").contains("<initsuccess>SUCCESS</initsuccess>"));
	}
}
