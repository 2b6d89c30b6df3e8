/*
 * Runs the connector's HTTP jobs against an in-memory LDAP directory seeded from directory.ldif,
 * with the gadget host serving them on a free port. start sets the static state (directory, host,
 * base, standardport) once and stop shuts it down; every test reads it. Requests go through send,
 * which adds Basic authentication, as JSON PUTs or GETs, and the tests check the XML answers. A
 * collection is started, its response endpoint is polled until a file exists, and then the zipped
 * data is unpacked. Two tests build LDAPS listeners from keystores made with ManageCertificates
 * and call the static certificate analysis directly.
 */
package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.security.Encryption;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LDAP connector's jobs over HTTP on the host, against an in-memory directory seeded from directory.ldif. */
class ActiveDirectoryConnectorTest {

	/**
	 * Bind DN sent by the connect, preview and collect jobs; the seeded directory must hold this
	 * entry with the password the tests use.
	 */
	private static final String ADMIN = "CN=Administrator,CN=Users,DC=example,DC=local";
	private static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Built once from the Base64 of user:password for HTTP Basic authentication; send attaches it
	 * to every request.
	 */
	private static final String auth = "Basic " + Base64.getEncoder().encodeToString("daccord:<API_PASSWORD>".getBytes(StandardCharsets.UTF_8));
	private static InMemoryDirectoryServer directory;
	/**
	 * Cleared in start when port 389 cannot be bound; the tests that depend on the connect job's
	 * fixed ports then skip through assumeTrue instead of failing.
	 */
	private static boolean standardport = true;
	private static Server host;
	/**
	 * Prefix for every endpoint path, known only once the host has picked its random port.
	 */
	private static String base;

	/**
	 * Order matters in start: the home property must be set before the host starts, and the
	 * directory must listen before any test sends a job.
	 */
	@BeforeAll
	static void start() throws Exception {
		// a home of its own, so the configuration job does not rewrite the shipped config.xml
		Path home = Path.of("target/testhome");
		Files.createDirectories(home.resolve("bin"));
		// REPLACE_EXISTING lets a rerun overwrite the copy left in target/testhome by an earlier
		// run.
		Files.copy(Path.of("home/config.xml"), home.resolve("config.xml"), StandardCopyOption.REPLACE_EXISTING);
		// Set before GadgetHost.start below, so the connector sees this copied home and not the
		// shipped one.
		System.setProperty("DAC_ACTIVEDIRECTORYCONNECTOR_HOME", home.toAbsolutePath().toString());
		// the connect job always looks at ports 636 and 389 of the host it is given
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// First tries an ephemeral listener named "ldap", which preview and collect reach through
		// getListenPort, together with a second one on 389 for the connect job. If 389 cannot be
		// bound (taken or not permitted), the catch starts the ephemeral listener alone.
		try {
			directory = directory(InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, null),
					InMemoryListenerConfig.createLDAPConfig("ldap389", local, 389, null));
		} catch (Exception e) {
			standardport = false;
			directory = directory(InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, null));
		}
		// Port 0 lets the server choose a free port; GadgetHost.port reads it back for the base
		// URL.
		host = GadgetHost.start(0, new File("."));
		base = "http://127.0.0.1:" + GadgetHost.port(host) + "/activedirectoryconnector/api/";
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
		// shutDown(true) also closes open client connections.
		directory.shutDown(true);
	}

	/**
	 * Builds and starts a server for the given listeners under the domain and configuration base
	 * DNs. setSchema(null) turns off schema checking, so the LDIF's directory-specific attributes
	 * such as objectSid import without definitions.
	 */
	private static InMemoryDirectoryServer directory(InMemoryListenerConfig... listeners) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=local", "CN=Configuration,DC=example,DC=local");
		config.setSchema(null);
		config.setListenerConfigs(listeners);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The true flag clears existing entries before the import; the path is relative to the
		// working directory.
		server.importFromLDIF(true, "src/test/resources/directory.ldif");
		// Listening starts only after the import, so no job can bind to an empty directory.
		server.startListening();
		return server;
	}

	/**
	 * Reads the body as bytes so the same helper serves both text answers and the zip archive
	 * fetched by data.
	 */
	private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
		return http.send(request.header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String get(String path) throws Exception {
		return new String(send(HttpRequest.newBuilder(URI.create(base + path))).body(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a flat JSON object from alternating name/value pairs, for example
	 * ("a","x","b","y\"z") gives {"a":"x","b":"y\"z"}. Backslashes are escaped before quotes so
	 * the backslash added for a quote is not doubled. Names are not escaped, and an odd number of
	 * arguments fails on variables[i + 1].
	 */
	private static String put(String path, String... variables) throws Exception {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < variables.length; i += 2) {
			json.append(i == 0 ? "" : ",").append('"').append(variables[i]).append("\":\"")
					.append(variables[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return new String(send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json.append('}').toString()))).body(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends only host, bind DN and the password encrypted with "localhash", and no port, so the
	 * job has to find its port and SSL setting itself.
	 */
	private static String connect(String password) throws Exception {
		return put("connector/connect", "xmlstring", "<parameters><parameter name=\"ldaphost\">localhost</parameter><parameter name=\"ldapuser\">"
				+ ADMIN + "</parameter><parameter name=\"ldappassword\" type=\"password\">" + Encryption.encrypt(password, "localhash")
				+ "</parameter></parameters>");
	}

	// the preview 014 asks for: the collector's parameters with base dn, filter, scope and attributes
	private static String preview(String password) throws Exception {
		// Unlike connect, names the port of the ephemeral listener and ssl false, so preview also
		// runs when 389 was not free.
		return put("connector/preview", "xmlstring", "<parameters><parameter name=\"ldaphost\">127.0.0.1</parameter><parameter name=\"ldapport\">"
				+ directory.getListenPort("ldap") + "</parameter><parameter name=\"ssl\">false</parameter><parameter name=\"ldapuser\">" + ADMIN
				+ "</parameter><parameter name=\"ldappassword\">" + Encryption.encrypt(password, "localhash") + "</parameter><parameter name=\"ldapbasedn\">"
				+ "CN=Users,DC=example,DC=local</parameter><parameter name=\"ldapfilter\">(objectClass=user)</parameter><parameter name=\"ldapscope\">ONE"
				+ "</parameter><parameter name=\"ldapattributes\">sAMAccountName,objectSid</parameter></parameters>");
	}

	// starts a node or relation collection and returns its response file once it is written
	private static String collect(String resource, String uniqueid, String nodename, String password, String filter, String attributes)
			throws Exception {
		// The collector parameters the job receives; the password is passed as given, so a test
		// can send it plain or already encrypted.
		String[][] parameters = { { "domainname", "EXAMPLE" }, { "ldaphost", "127.0.0.1" },
				{ "ldapport", String.valueOf(directory.getListenPort("ldap")) }, { "ldapuser", ADMIN }, { "ldappassword", password },
				{ "ldaptimeout", "5000" }, { "ssl", "false" }, { "keystorepath", "keystore.jks" },
				{ "ldapbasedn", "CN=Users,DC=example,DC=local" }, { "ldapfilter", filter }, { "ldapscope", "SUB" },
				{ "ldapattributes", attributes }, { "ldappagedresults", "2" } };
		StringBuilder xml = new StringBuilder("<data><parameters>");
		for (String[] p : parameters) {
			// Values are inserted without XML escaping, so they must not contain < or &; the DNs
			// and filters used here do not.
			xml.append("<parameter><name>").append(p[0]).append("</name><value>").append(p[1]).append("</value></parameter>");
		}
		// A success answer only means the job was accepted; its outcome is read from the response
		// file polled below.
		assertTrue(put(resource + "/collect", "uniqueid", uniqueid, "collectorname", "AD Test", "loglevel", "INFO", "decryptionhash", "x",
				"nodename", nodename, "callbackurl", "", "xmlstring", xml.append("</parameters></data>").toString())
				.contains("<type>success</type>"));
		String query = "?uniqueid=" + uniqueid + "&collectorname=AD%20Test&nodename=" + nodename;
		// Polls up to 100 times, 100 ms apart (about 10 s), until the answer holds a uniqueid
		// element, then fails with an AssertionError naming the id.
		for (int i = 0; i < 100; i++) {
			String response = get(resource + "/response" + query);
			if (response.contains("<uniqueid>")) {
				return response;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no response file for " + uniqueid);
	}

	private static String data(String resource, String uniqueid, String nodename) throws Exception {
		// archivefile=1 asks for the data as a zip; only the text of its first entry is returned.
		byte[] zip = send(HttpRequest.newBuilder(URI.create(base + resource + "/data?uniqueid=" + uniqueid
				+ "&collectorname=AD%20Test&nodename=" + nodename + "&archivefile=1"))).body();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			in.getNextEntry();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void connectFindsDomainAndRefusesWrongPassword() throws Exception {
		// The connect job probes fixed ports, so without the listener on 389 this test cannot pass
		// and is skipped.
		assumeTrue(standardport, "port 389 is not free");
		String ok = connect("Secret123");
		assertTrue(ok.contains("<domainbasedn>DC=example,DC=local</domainbasedn>") && ok.contains("<domainname>EXAMPLE</domainname>")
				&& ok.contains("<hostname>dc1.example.local</hostname>") && ok.contains("<ssl>false</ssl>"), ok);
		// A wrong password is expected to come back as a result code in the answer, not as an HTTP
		// failure.
		assertTrue(connect("wrong").contains("<resultcode>ERROR_INVALID_CREDENTIALS</resultcode>"));
	}

	@Test
	void previewAnswersTheSelectedEntriesAndRefusesWrongPassword() throws Exception {
		String ok = preview("Secret123");
		// Splitting on "<row>" yields one more piece than there are rows, so 5 means four entries.
		// mail must be absent because only sAMAccountName and objectSid were requested.
		assertTrue(ok.split("<row>").length == 5 && ok.contains("<value column=\"dn\">CN=Alice Adams,CN=Users,DC=example,DC=local</value>")
				&& ok.contains("<value column=\"sAMAccountName\">bbrown</value>")
				&& ok.contains("<value column=\"objectSid\">S-1-5-21-1001-1002-1003-1104</value>") && !ok.contains("mail"), ok);
		assertTrue(preview("wrong").contains("<error>ERROR_INVALID_CREDENTIALS</error>"));
	}

	@Test
	void connectOverLdapsTrustsTheServerCertificate() throws Exception {
		assumeTrue(standardport, "port 389 is not free");
		File keystore = new File("target/ldaps.jks");
		// Deleted so each run generates into an empty keystore rather than one that already holds
		// the alias.
		keystore.delete();
		ResultCode made = ManageCertificates.main(null, new ByteArrayOutputStream(), new ByteArrayOutputStream(),
				"generate-self-signed-certificate", "--keystore", keystore.getPath(), "--keystore-password", "changeit",
				"--keystore-type", "JKS", "--alias", "server", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
		assertTrue(made == ResultCode.SUCCESS);
		// A null alias lets the key manager offer any key in the keystore; the trust-all manager
		// affects only client certificates, which these tests do not send.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, "changeit".toCharArray(), "JKS", null), new TrustAllTrustManager());
		InMemoryDirectoryServer ldaps;
		// Port 636 is fixed because connect probes it. assumeTrue(false) throws and skips the
		// test; the return after it is needed so ldaps is definitely assigned for the compiler.
		try {
			ldaps = directory(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 636,
					ssl.createSSLServerSocketFactory(), null));
		} catch (Exception e) {
			assumeTrue(false, "port 636 is not free");
			return;
		}
		try {
			String ok = connect("Secret123");
			// The plain listener on 389 is also running, so the connect job must prefer 636 with
			// SSL.
			assertTrue(ok.contains("<ssl>true</ssl>") && ok.contains("<port>636</port>") && ok.contains("<domainname>EXAMPLE</domainname>"), ok);
		} finally {
			ldaps.shutDown(true);
		}
	}

	@Test
	void sslAnalysisNamesTheServerWhoseChainEndsInACaCertificate() throws Exception {
		// the server's certificate names the host; the CA certificate that signed it comes along and has no alternative names
		File keystore = new File("target/ldapsca.jks");
		File trusted = new File("target/ldapsca-trusted.jks");
		// Five steps into one keystore: a self-signed CA, a server request with the DNS name
		// localhost, its signing by the CA with the requested extensions kept, an export of the CA
		// certificate and an import of the signed server certificate with the CA as its chain.
		// Each step uses a file or alias made by an earlier one, so the order is fixed.
		String[][] steps = { { "generate-self-signed-certificate", "--keystore-type", "JKS", "--alias", "ca", "--subject-dn", "CN=Example CA" },
				{ "generate-certificate-signing-request", "--alias", "server", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns",
						"localhost", "--output-file", "target/server.csr" },
				{ "sign-certificate-signing-request", "--request-input-file", "target/server.csr", "--signing-certificate-alias", "ca",
						"--include-requested-extensions", "--certificate-output-file", "target/server.pem", "--no-prompt" },
				{ "export-certificate", "--alias", "ca", "--output-file", "target/ca.pem" },
				{ "import-certificate", "--alias", "server", "--certificate-file", "target/server.pem", "--certificate-file", "target/ca.pem",
						"--no-prompt" } };
		// Removes files from earlier runs so generate and import do not hit existing entries or
		// outputs.
		for (File f : new File[] { keystore, trusted, new File("target/server.csr"), new File("target/server.pem"), new File("target/ca.pem") }) {
			f.delete();
		}
		for (String[] step : steps) {
			// Appends the keystore path and its password to each step's arguments; step[0] names
			// the failing step in the assertion message.
			String[] args = Arrays.copyOf(step, step.length + 4);
			System.arraycopy(new String[] { "--keystore", keystore.getPath(), "--keystore-password", "changeit" }, 0, args, step.length, 4);
			assertTrue(ManageCertificates.main(null, new ByteArrayOutputStream(), new ByteArrayOutputStream(), args) == ResultCode.SUCCESS, step[0]);
		}
		// Alias "server" makes the listener present the signed chain instead of the CA's
		// self-signed entry, which also holds a private key.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, "changeit".toCharArray(), "JKS", "server"), new TrustAllTrustManager());
		InMemoryDirectoryServer ldaps = directory(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 0,
				ssl.createSSLServerSocketFactory(), null));
		try {
			// The analysis is expected to return the name from the server certificate even though
			// the CA certificate behind it has no alternative names, and to write
			// target/ldapsca-trusted.jks.
			assertEquals("localhost", ActiveDirectoryConnector.analyseSSLCertificateandCreateKeystore(LogManager.getLogger(), "localhost",
					ldaps.getListenPort("ldaps"), trusted.getPath(), "changeit", "5000"));
		} finally {
			ldaps.shutDown(true);
		}
	}

	@Test
	void sslAnalysisThatCannotSaveTheCertificateAnswersTheErrorInsteadOfNoLdaps() throws Exception {
		// The same single self-signed setup as the LDAPS connect test, but on an ephemeral port,
		// so it runs whatever ports are free.
		File keystore = new File("target/ldapssave.jks");
		keystore.delete();
		assertTrue(ManageCertificates.main(null, new ByteArrayOutputStream(), new ByteArrayOutputStream(), "generate-self-signed-certificate",
				"--keystore", keystore.getPath(), "--keystore-password", "changeit", "--keystore-type", "JKS", "--alias", "server",
				"--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost") == ResultCode.SUCCESS);
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, "changeit".toCharArray(), "JKS", null), new TrustAllTrustManager());
		InMemoryDirectoryServer ldaps = directory(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 0,
				ssl.createSSLServerSocketFactory(), null));
		try {
			// the server has ldaps; only the trusted keystore cannot be written, its folder is not there
			assertThrows(Exception.class, () -> ActiveDirectoryConnector.analyseSSLCertificateandCreateKeystore(LogManager.getLogger(), "localhost",
					ldaps.getListenPort("ldaps"), "target/nofolder/trusted.jks", "changeit", "5000"));
		} finally {
			ldaps.shutDown(true);
		}
	}

	@Test
	void nodeCollectionWritesUsersWithSidAndGuid() throws Exception {
		// nanoTime gives each run its own id, so response files left by earlier runs cannot
		// satisfy the poll.
		String id = "n" + System.nanoTime();
		String response = collect("node", id, "users", "Secret123", "(objectClass=user)", "sAMAccountName,mail,objectSid,objectGUID");
		// The four seeded users match (objectClass=user) under SUB scope; the 4 in the response
		// counts the lines written.
		assertTrue(response.contains("<status>success</status>") && response.contains("<lines>4</lines>"), response);
		String lines = data("node", id, "users");
		// Each field is written quoted as "attribute:value", with objectSid and objectGUID turned
		// into their text forms.
		assertTrue(lines.contains("\"dn:CN=Alice Adams,CN=Users,DC=example,DC=local\"") && lines.contains("\"objectSid:S-1-5-21-1001-1002-1003-1104\"")
				&& lines.contains("\"objectGUID:{12345671-89ab-4cde-8f01-23456789abc1}\""), lines);
		// A user without mail still gets the field, written with an empty value.
		assertTrue(lines.lines().anyMatch(l -> l.contains("sAMAccountName:cclark") && l.contains("\"mail:\"")), lines);
		// With a wrong password the job still writes a response file, with error status and an
		// ERROR_ code.
		String refused = collect("node", "w" + System.nanoTime(), "users", "wrong", "(objectClass=user)", "sAMAccountName");
		assertTrue(refused.contains("<status>error</status>") && refused.contains("ERROR_"), refused);
	}

	@Test
	void nodeCollectionBindsWithTheStoredEncryptedPassword() throws Exception {
		// the password as 014 stores it, encrypted with the decryption hash that comes with the collect call
		String response = collect("node", "e" + System.nanoTime(), "users", Encryption.encrypt("Secret123", "x"), "(objectClass=user)", "sAMAccountName");
		// Same count as with the plain password, so the encrypted value was decrypted with the
		// hash "x" sent in the collect call.
		assertTrue(response.contains("<status>success</status>") && response.contains("<lines>4</lines>"), response);
	}

	@Test
	void relationCollectionWritesMemberships() throws Exception {
		String id = "r" + System.nanoTime();
		// Each memberOf value becomes a sourcedn;targetdn line; the seeded users carry three
		// memberships in all.
		String response = collect("relation", id, "memberships", "Secret123", "(objectClass=user)", "memberOf");
		assertTrue(response.contains("<status>success</status>") && response.contains("<lines>3</lines>"), response);
		assertTrue(data("relation", id, "memberships").contains(
				"\"sourcedn:CN=Bob Brown,CN=Users,DC=example,DC=local\";\"targetdn:CN=Sales,CN=Users,DC=example,DC=local\""));
	}

	@Test
	void getdataAnswersAnErrorForAnUnknownCommand() throws Exception {
		// testcommand is answered with sample data, and any other command with an error.
		assertTrue(put("connector/getdata", "xmlstring", "<p><command>testcommand</command></p>").contains("<somedata>"));
		assertTrue(put("connector/getdata", "xmlstring", "<p><command>other</command></p>").contains("<type>error</type>"));
	}

	@Test
	void configurationIsSavedAndStatusReported() throws Exception {
		// Writes into the config.xml copy under target/testhome; the level is given in lower case
		// and read back in upper case.
		assertTrue(put("connector/configuration", "id", "4", "workpath", "/tmp/activedirectoryconnector", "loglevel", "debug",
				"decryptionhash", "localhash").contains("<type>success</type>"));
		assertTrue(get("connector/configuration").contains("<loglevel>DEBUG</loglevel>"));
		assertTrue(get("connector/status").contains("<initsuccess>SUCCESS</initsuccess>"));
	}
}
