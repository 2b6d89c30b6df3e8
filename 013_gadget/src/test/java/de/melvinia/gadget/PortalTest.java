package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
import de.melvinia.plugin.security.Encryption;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal as the host deploys it, on the system database of db/inchorus_30.sql (users alice with
 * "admin" and bob without).
 */
class PortalTest {

	/**
	 * Shared by all tests: started once in start and stopped in stop.
	 */
	static Server server;
	/**
	 * Ends with the context path and a slash, so the helpers append relative paths such as "login"
	 * or "command.xml?...".
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Jetty bind any free port, and GadgetHost.port reads back the port actually
		// bound.
		server = GadgetHost.start(0, new File("."));
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/inchorus/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Sends synchronously and reads the whole body as a string. Statuses other than 2xx are
	 * returned, not thrown, so callers assert on statusCode themselves.
	 */
	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(HttpClient client, String path) throws Exception {
		return send(client, HttpRequest.newBuilder(URI.create(base + path)));
	}

	/**
	 * The form body is sent exactly as given, so callers must pass text that is already encoded; a
	 * value containing '&' or '=' would split into other fields.
	 */
	static HttpResponse<String> post(HttpClient client, String path, String form) throws Exception {
		return send(client, HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	/**
	 * Each call gets its own CookieManager, so the session cookie from the login response stays
	 * with this client. This lets two users be logged in side by side. The test fails at once,
	 * with the body as message, unless the login answers 200.
	 */
	static HttpClient login(String username, String password) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> response = post(client, "login", "username=" + username + "&password=" + password);
		assertEquals(200, response.statusCode(), response.body());
		return client;
	}

	/**
	 * Builds an HTTP Basic header from "user:password", encoded as UTF-8 and then Base64. It is
	 * used where a request authenticates on each call instead of through a session.
	 */
	static String basic(String username, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Counts non-overlapping occurrences. Pattern.quote makes the part literal, and limit -1 keeps
	 * trailing empty strings, so a match at the very end still counts. Example: "a<x>b<x>" splits
	 * into "a", "b" and "", which is 3 pieces, so the result is 2.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void startsAndAuthenticatesAgainstTheSystemDatabase() throws Exception {
		// A client without a cookie handler keeps no session, so each of its requests is
		// unauthenticated unless it carries an Authorization header.
		HttpClient anonymous = HttpClient.newHttpClient();
		HttpResponse<String> status = send(anonymous, HttpRequest.newBuilder(URI.create(base + "api/portal/status"))
				.header("Authorization", basic("alice", "alice-secret")));
		assertTrue(status.body().contains("<initsuccess>SUCCESS</initsuccess>"), status.body());

		// A wrong password is refused with 401, and the client still has no session afterwards, so
		// the page request that follows is refused as well.
		HttpResponse<String> wrong = post(anonymous, "login", "username=alice&password=bob-secret");
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.body().contains("ERROR_AUTHENTICATE_SESSION"));
		assertEquals(401, get(anonymous, "index.html").statusCode());
	}

	@Test
	void rendersThePageWithItsContentContainer() throws Exception {
		HttpClient bob = login("bob", "bob-secret");
		// Bob's session cookie makes this an authenticated request; the page must contain content
		// container 1 and its getContent command.
		HttpResponse<String> page = get(bob, "index.html");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("id=\"contentcontainer-1\""), page.body());
		assertTrue(page.body().contains("command=\"getContent\""), page.body());
		// the admin page needs the "admin" authorization bob lacks
		assertEquals(401, get(bob, "admin.html").statusCode());
	}

	@Test
	void contentMergesVariationsWithTheirContentForAuthorizedUsers() throws Exception {
		HttpClient bob = login("bob", "bob-secret");
		get(bob, "command.xml?method=setLanguage&languagecode=de");
		// The language was set in the session just before, and getContent reports it back as the
		// "lang" attribute with value "de".
		String content = get(bob, "command.xml?method=getContent&contentcontainerid=1").body();
		// Bob sees two variations of container 1. Alice, who holds "admin", gets a third, and
		// getContainableContent lists the variations she may add.
		assertEquals(2, count(content, "<contentvariationid>"), content);
		assertTrue(content.contains("<name>lang</name><value>de</value>"), content);
		assertTrue(content.contains("<name>title</name><value>Left</value>"), content);
		assertTrue(content.contains("<name>text</name><value>Hello from the right</value>"), content);
		assertFalse(content.contains("Admin news"));

		HttpClient alice = login("alice", "alice-secret");
		assertEquals(3, count(get(alice, "command.xml?method=getContent&contentcontainerid=1").body(), "<contentvariationid>"));
		String containable = get(alice, "command.xml?method=getContainableContent&contentcontainerid=1").body();
		assertTrue(containable.contains("Welcome extra") && containable.contains("Admin news"), containable);
	}

	@Test
	void navigationShowsAuthorizedItemsAndTheCurrentPage() throws Exception {
		HttpClient bob = login("bob", "bob-secret");
		get(bob, "index.html");
		// The index page was requested just before, so the session knows the current page and the
		// navigation marks its item as active.
		String main = get(bob, "command.xml?method=getNavigationcontainer&navigationcontainerid=1").body();
		assertTrue(main.contains("<name>main</name>"), main);
		assertTrue(main.contains("<requestfilename>/index.html</requestfilename><activeitem>true</activeitem>"), main);
		// "More" opens container 2, which also links the index page
		assertTrue(main.contains("<childitemcount>1</childitemcount><activeitem>true</activeitem>"), main);

		// Selecting by navigationitemid returns the container that item opens; for bob it leaves
		// out the admin item that alice sees.
		assertFalse(get(bob, "command.xml?method=getNavigationcontainer&navigationitemid=2").body().contains("Admin"));
		HttpClient alice = login("alice", "alice-secret");
		assertTrue(get(alice, "command.xml?method=getNavigationcontainer&navigationitemid=2").body().contains("<name>Admin</name>"));
		// A getNavigationcontainer call with neither a container id nor an item id ends in a
		// server error.
		assertEquals(500, get(bob, "command.xml?method=getNavigationcontainer").statusCode());
	}

	@Test
	void customizationIsKeptPerUserUntilRemoved() throws Exception {
		// Both users are logged in at once, so the test can show that alice's customization stays
		// out of bob's content.
		HttpClient alice = login("alice", "alice-secret");
		HttpClient bob = login("bob", "bob-secret");
		// Reordering copies the shared variations into alice's own set. The response pairs each
		// old id with its replacement in id_old and id_new elements.
		String order = get(alice, "command.xml?method=savePortalContentvariationOrder&contentcontainerid=1"
				+ "&contentvariationids=1;2&contentvariationxpositions=3;9&contentvariationypositions=1;1").body();
		assertTrue(order.contains("<id_old>1</id_old>") && order.contains("CONTENTVARIATION_REORDER_SUCCESS"), order);
		// (?s) lets .* run across line breaks, and the group captures the new id that replaced
		// variation 1. If that pair is missing, replaceAll returns the whole body unchanged and
		// the requests that follow fail.
		String newid = order.replaceAll("(?s).*<id_old>1</id_old><id_new>(\\d+)</id_new>.*", "$1");

		// Configuration changes address alice's copy by its new id, not the shared variation.
		String modified = get(alice, "command.xml?method=setPortalContentvariationConfiguration&contentcontainerid=1"
				+ "&contentvariationid=" + newid + "&attribute-title=Mine").body();
		assertTrue(modified.contains("MODIFY_CONTENTVARIATION_SUCCESS"), modified);
		assertTrue(get(alice, "command.xml?method=addContentvariationToContentcontainer&contentcontainerid=1&contentvariationid=4")
				.body().contains("ADD_CONTENTVARIATION_SUCCESS"));
		assertTrue(get(alice, "command.xml?method=removeContentvariationToContentcontainer&contentcontainerid=1&contentvariationid=3")
				.body().contains("REMOVE_CONTENTVARIATION_SUCCESS"));

		// After the reorder, the title change, the addition of variation 4 and the removal of
		// variation 3, alice's content shows x position 9, her title and "Welcome extra", without
		// "Admin news".
		String mine = get(alice, "command.xml?method=getContent&contentcontainerid=1").body();
		assertTrue(mine.contains("<name>gs-x</name><value>9</value>") && mine.contains("<name>title</name><value>Mine</value>"), mine);
		assertTrue(mine.contains("Welcome extra") && !mine.contains("Admin news"), mine);
		assertFalse(get(bob, "command.xml?method=getContent&contentcontainerid=1").body().contains("<value>9</value>"));

		// Removing the customization drops alice's copies, so she falls back to the three shared
		// variations without her title.
		assertTrue(get(alice, "command.xml?method=removeContentvariationsFromContentcontainer&contentcontainerid=1").body()
				.contains("REMOVE_CUSTOMIZATION_SUCCESS"));
		String shared = get(alice, "command.xml?method=getContent&contentcontainerid=1").body();
		assertEquals(3, count(shared, "<contentvariationid>"), shared);
		assertFalse(shared.contains("Mine"));
	}

	@Test
	void portalResourceStoresTheConfigurationWithAnEncryptedPassword() throws Exception {
		// The path is relative to the working directory the server was started from. Its bytes are
		// kept and written back in finally, so later tests and server starts read the shipped
		// configuration.
		Path config = Path.of("home/config.xml");
		byte[] shipped = Files.readAllBytes(config);
		try {
			String json = "{\"portalid\":\"inchorus\",\"decryptionhash\":\"portal-local-key\",\"systemdbhost\":\"127.0.0.1\","
					+ "\"systemdbport\":\"3306\",\"systemdbuser\":\"security\",\"systemdbpassword\":\"security\","
					+ "\"automaticcreate\":\"false\",\"automaticupdate\":\"false\",\"alternativecontentpath\":\"\"}";
			// The PUT authenticates with alice's Basic credentials and carries the system database
			// password in plain text inside the JSON.
			HttpResponse<String> saved = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "api/portal/configuration"))
					.header("Authorization", basic("alice", "alice-secret")).header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString(json)));
			assertTrue(saved.body().contains("<type>success</type>"), saved.body());
			// The stored password must equal encrypt("security", decryptionhash). This check only
			// holds if encrypt gives the same text for the same inputs.
			assertTrue(Files.readString(config).contains(
					"<systemdbpassword>" + Encryption.encrypt("security", "portal-local-key") + "</systemdbpassword>"));
		} finally {
			Files.write(config, shipped);
		}
	}

	@Test
	void theStandardAuthenticationhandlerAcceptsOnlyAUserOfTheSystemdb() throws Exception {
		Path config = Path.of("home/config.xml");
		byte[] shipped = Files.readAllBytes(config);
		try {
			// Swaps the authentication handler class in the configuration before a second server
			// starts from it.
			Files.writeString(config, Files.readString(config).replace("authenticationhandlers.MariaDBAuthenticationhandler",
					"authenticationhandlers.StandardAuthenticationhandler"));
			// Runs beside the shared server on its own free port, and is stopped before the
			// configuration file is restored.
			Server other = GadgetHost.start(0, new File("."));
			try {
				String login = "http://127.0.0.1:" + GadgetHost.port(other) + "/inchorus/login";
				HttpClient anonymous = HttpClient.newHttpClient();
				assertEquals(401, send(anonymous, HttpRequest.newBuilder(URI.create(login)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString("username=alice&password=bob-secret"))).statusCode());
				assertEquals(200, send(anonymous, HttpRequest.newBuilder(URI.create(login)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString("username=alice&password=alice-secret"))).statusCode());
			} finally {
				other.stop();
			}
		} finally {
			Files.write(config, shipped);
		}
	}

	/**
	 * Writes the version of the "inchorus" portal row directly in the system database, so the next
	 * server start reads the new value.
	 */
	static void setPortalVersion(String version) throws Exception {
		// the gadget's own class loader registered its driver copy; this one is the test's
		Class.forName("org.mariadb.jdbc.Driver");
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/inchorus_30", "security", "security");
				PreparedStatement update = connection.prepareStatement("UPDATE portals SET version = ? WHERE portalid = ?")) {
			update.setString(1, version);
			update.setString(2, "inchorus");
			update.executeUpdate();
		}
	}

	/**
	 * Each call starts a fresh server, because the startup outcome for the stored version shows in
	 * the status. It returns the status body fetched with alice's Basic credentials, and the
	 * server is stopped even if the request fails.
	 */
	static String statusAfterStartWithVersion(String version) throws Exception {
		setPortalVersion(version);
		Server other = GadgetHost.start(0, new File("."));
		try {
			return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + GadgetHost.port(other)
					+ "/inchorus/api/portal/status")).header("Authorization", basic("alice", "alice-secret"))).body();
		} finally {
			other.stop();
		}
	}

	/**
	 * Sets the required authentications and authorizations of page 1 of the "inchorus" portal; an
	 * empty pair opens the page to requests without a session.
	 */
	static void setIndexRequirements(String authentications, String authorizations) throws Exception {
		Class.forName("org.mariadb.jdbc.Driver");
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/inchorus_30", "security", "security");
				PreparedStatement update = connection.prepareStatement(
						"UPDATE portalpages SET requiredauthentications = ?, requiredauthorizations = ? WHERE portalid = 'inchorus' AND pageid = 1")) {
			update.setString(1, authentications);
			update.setString(2, authorizations);
			update.executeUpdate();
		}
	}

	@Test
	void aPageWithEmptyRequirementsIsOpenToAnyone() throws Exception {
		try {
			setIndexRequirements("", "");
			// A fresh server is started after the database change, and the page is requested from
			// it.
			Server other = GadgetHost.start(0, new File("."));
			try {
				HttpResponse<String> page = send(HttpClient.newHttpClient(),
						HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + GadgetHost.port(other) + "/inchorus/index.html")));
				assertEquals(200, page.statusCode(), page.body());
			} finally {
				other.stop();
			}
		} finally {
			// Puts back "FORM" and "authenticated" even when the test fails, so other server
			// starts require a login again.
			setIndexRequirements("FORM", "authenticated");
		}
	}

	@Test
	void startupAcceptsOnlyTheCurrentOrAnAutoUpdatedPortalVersion() throws Exception {
		try {
			// A stored "300" still starts with SUCCESS, while "299" is refused with
			// ERROR_PORTAL_WRONGVERSION.
			String auto = statusAfterStartWithVersion("300");
			assertTrue(auto.contains("<initsuccess>SUCCESS</initsuccess>"), auto);
			String old = statusAfterStartWithVersion("299");
			assertTrue(old.contains("<initsuccess>ERROR_PORTAL_WRONGVERSION</initsuccess>"), old);
		} finally {
			// Resets the row to a fixed version, whatever it held before the test.
			setPortalVersion("301");
		}
	}
}
