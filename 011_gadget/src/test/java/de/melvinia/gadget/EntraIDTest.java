package de.melvinia.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.gadget.host.GadgetHost;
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
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Entra ID gadget as the host deploys it, on an embedded system database holding two collected tenants
 * (entraid.cypher) and the history database's rows of history.sql; a logged-in user calls its page commands.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EntraIDTest {

	/**
	 * Resolved once to an absolute path; home, packages and the Neo4j store all sit below it, and
	 * home's path is later handed to the gadget through a system property.
	 */
	static final File target = new File("target").getAbsoluteFile();
	static final File home = new File(target, "test-home");
	/**
	 * Cleared before each run, so the integrationpackage_6.xml that test 1 reads must have been
	 * written by this run's startup.
	 */
	static final File packages = new File(target, "daccord-system-gadget/res/integrationpackages");
	static Server server;
	static Graph graph;
	/**
	 * One client with a CookieManager for all tests, so the session cookie set by the login in
	 * test 1 travels with every later request.
	 */
	static HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * Filled in only after the host has started, since the port is chosen at start time.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Splits on a semicolon followed by optional whitespace and a newline, so only statements
		// ending a line are separated; a semicolon inside a line stays part of its statement.
		sql(Files.readString(Path.of("src/test/resources/history.sql")).split(";\\s*\\n"));
		// Leftovers of an earlier run are removed, so the graph, the home copy and the package
		// folder start empty.
		delete(new File(target, "test-neo4j"));
		delete(home);
		delete(packages);
		int bolt;
		// Port 0 lets the OS pick a free port; the socket is closed again at once so Neo4j can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			bolt = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(target, "test-neo4j"), bolt);
		graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		// The fixture with the two collected tenants, 601 (contoso) and 602, that most assertions
		// below count against.
		graph.execute(new File("src/test/resources/entraid.cypher"), Map.of());

		// the shipped home on this bolt port; the system gadget's package folder beside it
		try (Stream<Path> files = Files.walk(Path.of("home"))) {
			// The cast turns the stream into an Iterable for the for-each loop. Files.walk lists
			// each directory before its contents, so target folders exist before files are copied
			// into them.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The walk's root relativizes to an empty path, which resolves to home itself.
				Path to = home.toPath().resolve(Path.of("home").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path config = home.toPath().resolve("config.xml");
		// Only an exact match of this text is replaced; if the config spells the element
		// differently, the gadget keeps the default port and cannot reach the embedded database.
		Files.writeString(config, Files.readString(config).replace("<systemdbport>7687<", "<systemdbport>" + bolt + "<"));
		packages.mkdirs();
		// Must be set before the host starts, because that is where the gadget looks for its home.
		System.setProperty("DAC_ENTRAID_HOME", home.getPath());

		// Port 0 again picks a free port; GadgetHost.port reads the one actually bound.
		server = GadgetHost.start(0, new File("."));
		base = "http://127.0.0.1:" + GadgetHost.port(server) + "/entraid/";
	}

	@AfterAll
	static void stop() throws Exception {
		// Shuts down in reverse order of start: the HTTP server, then the graph client, then the
		// database.
		server.stop();
		graph.destroy();
		EmbeddedNeo4j.stop();
	}

	/**
	 * Opens a fresh connection per call. createDatabaseIfNotExist creates the daccord database on
	 * first use, and statements run in order, so the first one that fails throws and the rest are
	 * skipped.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/daccord?createDatabaseIfNotExist=true", "security", "security");
				Statement st = sql.createStatement()) {
			for (String statement : statements) st.execute(statement);
		}
	}

	static void delete(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Paths in reverse order put every child before its parent, so files and subfolders
			// are deleted before the folder holding them; failed deletes are ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static HttpResponse<String> send(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		// Arguments are key/value pairs; an odd trailing key is dropped. Only values are
		// URL-encoded, e.g. ("username","jdoe","password","a b") gives username=jdoe&password=a+b.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		// ISO-8859-1 maps each byte to one character, so binary bodies such as PDFs survive
		// decoding and still start with %PDF.
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	/** the page command's response body */
	static String command(String method, String... kv) throws Exception {
		// Prepends the method pair, e.g. command("getUserDetails","uniqueid","u-alice") posts
		// method=getUserDetails&uniqueid=u-alice.
		String[] all = new String[kv.length + 2];
		all[0] = "method";
		all[1] = method;
		System.arraycopy(kv, 0, all, 2, kv.length);
		HttpResponse<String> response = send("command.xml", all);
		// A non-200 status fails the test with the response body in the message.
		assertEquals(200, response.statusCode(), method + ": " + response.body());
		return response.body();
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
		// "a\nb\n" splits into three pieces, giving 2. Pattern.quote makes the part literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static String value(String text, String element) {
		// Takes the first element with text only; it returns null when the element is missing or
		// its content holds a '<', e.g. "<count>3</count>" gives "3".
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	static String cypher(String query) throws Exception {
		// The query must end in a RETURN expression, which gets the alias v and is read back as a
		// string.
		return graph.getString(query + " AS v", "v");
	}

	// jobs

	@Test
	@Order(1)
	void startRegistersThePackageAndOnlyAUserOfTheSystemLogsIn() throws Exception {
		// Shows that startup registered integration package 6 under the Daccord node and linked
		// its portal to the Entra ID navigation item.
		assertEquals("6 EntraIDTenant 1 Entra ID", cypher("MATCH (ip:Integrationpackage {integrationpackageid: '6'})<-[:HAS_COMPONENT]-(:Daccord) "
				+ "MATCH (:Portal {portalid: ip.portalid})-[:HAS_NAVIGATIONITEM]->(n) RETURN ip.integrationpackageid + ' ' + ip.systemtypeid + ' ' + ip.portalid + ' ' + n.name"));
		assertTrue(Files.readString(packages.toPath().resolve("integrationpackage_6.xml")).contains("<url>http://localhost:55080/entraid/</url>"));

		// A wrong password is refused with 401; the correct one logs in and sets the session
		// cookie used from here on.
		assertEquals(401, send("login", "username", "jdoe", "password", "wrong").statusCode());
		assertEquals(200, send("login", "username", "jdoe", "password", "secret").statusCode());
	}

	@Test
	@Order(2)
	void usersAreFilteredCountedAndExported() throws Exception {
		// Restricted to tenant 601 and sorted by name descending, so u-carol must come before
		// u-bob.
		String users = command("filterAllUsers", "ftUserid", "", "ftUsername", "", "ftSurname", "", "ftGivenname", "", "ftSystemid", "601",
				"ftMatching", "false", "sortfield", "name", "sortdirection", "desc", "sorttype", "string");
		assertEquals("2", value(users, "count"));
		assertTrue(users.indexOf("u-carol") < users.indexOf("u-bob"), users);
		// no login within 30 days, in any tenant (an empty tenant is none)
		users = command("filterAllUsers", "ftUserid", "", "ftUsername", "", "ftSurname", "", "ftGivenname", "", "ftSystemid", "",
				"ftLastlogin", "30", "sortfield", "surname", "sortdirection", "asc", "sorttype", "string", "page", "1", "size", "1");
		// count is the total of all matches while size 1 limits the page, so three are counted but
		// only one user is listed.
		assertEquals("3", value(users, "count"));
		assertEquals(1, count(users, "<user>"));
		assertTrue(users.contains("u-bob"), users);

		String details = command("getUserDetails", "uniqueid", "u-alice");
		assertEquals("Liddell, Alice", value(details, "personname"));
		assertEquals("contoso", value(details, "tenantname"));

		// Counts of users, groups, roles and license plans for tenant 601, joined into one string
		// so a single assertion checks all four.
		String counts = command("getAdminQuickfilterCounts", "systemid", "601");
		assertEquals("3 3 3 2", value(counts, "countusers") + " " + value(counts, "countgroups") + " " + value(counts, "countroles") + " "
				+ value(counts, "countlicenseplans"));
		assertTrue(counts.contains("fabrikam"), counts);

		// Sent without the command() helper so the headers can be read; the attachment name comes
		// in Content-Disposition.
		HttpResponse<String> csv = send("command.xml", "method", "exportAllUsers", "exporttype", "csv", "ftUsername", "", "ftSurname", "",
				"ftGivenname", "", "ftSystemid", "601");
		assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("entraid_users_list.csv"));
		assertTrue(csv.body().startsWith("uniqueid;name;"), csv.body());
		assertEquals(4, count(csv.body(), "\n"));

		// A PDF export is recognised by its magic bytes, which ISO-8859-1 decoding keeps intact.
		HttpResponse<String> pdf = send("command.xml", "method", "exportUserDetails", "exporttype", "pdf", "uniqueid", "u-alice");
		assertTrue(pdf.body().startsWith("%PDF"));
	}

	@Test
	@Order(3)
	void groupsShowTheirMembersOwnersTreeAndLicenses() throws Exception {
		// Filtered by "SALES" in upper case and sorted ascending, so g-sales is listed before
		// g-emea.
		String groups = command("filterAllGroups", "ftGroupname", "SALES", "ftDescription", "", "ftSystemid", "601", "sortfield", "name",
				"sortdirection", "asc", "sorttype", "string");
		assertEquals("2", value(groups, "count"));
		assertTrue(groups.indexOf("g-sales") < groups.indexOf("g-emea"));

		String members = command("getGroupMembers", "uniqueid", "g-sales", "systemid", "601");
		// A member entry lists uniqueid, name and type in this order; groups appear as members
		// too.
		assertTrue(members.contains("<uniqueid>u-alice</uniqueid><name>Alice Liddell</name><type>user</type>"), members);
		assertTrue(members.contains("<type>group</type>"), members);
		assertTrue(command("getGroupManagers", "uniqueid", "g-mkt", "systemid", "601").contains("u-alice"));
		assertTrue(command("getGroupManagersForUser", "uniqueid", "u-alice").contains("g-mkt"));
		assertEquals(1, count(command("getGroupMembershipForUser", "uniqueid", "u-bob"), "<group>"));
		// a group of the other tenant is not found
		assertEquals(0, count(command("getGroupDetails", "uniqueid", "g-sales", "systemid", "602"), "<group>"));

		// An empty systemid lists every tenant with its count of child groups.
		assertTrue(command("getTenantsForGroupTree", "systemid", "").contains("<systemid>601</systemid><tenantname>contoso</tenantname><childcount>2</childcount>"));
		String roots = command("getRootGroupsForTree", "systemid", "601");
		assertEquals(2, count(roots, "<group>"));
		assertTrue(roots.contains("<childcount>1</childcount>"), roots);
		assertTrue(command("getGroupOwnGroup", "uniqueid", "g-sales").contains("g-emea"));

		// Each license plan of the group lists its service plans with a status; two of them are
		// enabled.
		String licenses = command("getEntraIDLicenseplanMembershipForGroup_Export", "uniqueid", "g-mkt");
		assertTrue(licenses.contains("<licenseuniqueid>l-e3</licenseuniqueid>"), licenses);
		assertEquals(2, count(licenses, "<status>enabled</status>"));

		HttpResponse<String> html = send("command.xml", "method", "exportGroupDetails", "exporttype", "xls", "uniqueid", "g-mkt", "systemid", "601");
		// The xls export is read as text and checked for a table cell, which must appear exactly
		// once.
		assertEquals(1, count(html.body(), "<td>Microsoft Teams</td>"), html.body());
	}

	@Test
	@Order(4)
	void rolesArePagedWithTheCountOfTheFirstPage() throws Exception {
		// Two per page out of three roles whose description matches "CAN"; ascending by name, the
		// first page holds Billing Reader and Global Administrator.
		String first = command("filterAllRoles", "ftRolename", "", "ftRoledescription", "CAN", "ftSystemid", "601", "sortfield", "name",
				"sortdirection", "asc", "sorttype", "string", "size", "2");
		assertEquals("3", value(first, "count"));
		assertTrue(first.contains("Billing Reader") && first.contains("Global Administrator") && !first.contains("User Administrator"), first);
		// page 2 takes the count of page 1
		graph.execute("MATCH (t:EntraIDTenant {systemid: '601'}) CREATE (t)-[:OWNS_SECURITYOBJECT]->(:EntraIDRole {uniqueid: 'r-new', name: 'Cloud Admin', "
				+ "namelow: 'cloud admin', descriptionlow: 'can administer'})");
		// The added role, Cloud Admin, also matches "can", making four: Billing, Cloud, Global,
		// User. Page 2 of size 2 is Global Administrator and User Administrator, yet the count
		// stays 3.
		String second = command("filterAllRoles", "ftRolename", "", "ftRoledescription", "can", "ftSystemid", "601", "sortfield", "name",
				"sortdirection", "asc", "sorttype", "string", "size", "2", "page", "2");
		assertEquals("3", value(second, "count"));
		assertTrue(second.contains("Global Administrator") && second.contains("User Administrator"), second);
		// Removed again so the dashboards in test 6 see only the fixture's roles.
		graph.execute("MATCH (r:EntraIDRole {uniqueid: 'r-new'}) DETACH DELETE r");

		assertEquals("2", value(command("getRoleDetails", "uniqueid", "r-ua"), "membercount"));
		assertEquals(2, count(command("getRoleMembers", "uniqueid", "r-ua", "systemid", "601"), "<member>"));
		assertEquals(2, count(command("getEntraIDRoleMembershipForUser", "uniqueid", "u-alice"), "<role>"));

		// The export type is given in upper case here and is still accepted as CSV.
		HttpResponse<String> csv = send("command.xml", "method", "exportRoleDetails", "exporttype", "CSV", "uniqueid", "r-ua", "systemid", "601");
		assertTrue(csv.body().contains("u-bob;Bob Baker"), csv.body());
	}

	@Test
	@Order(5)
	void licensePlansInTheSessionLanguageWithTheirServicePlans() throws Exception {
		String plans = command("filterAllLicenseplans", "ftLicense", "Office", "ftCapacilitystatus", "Enabled", "sortfield", "name",
				"sortdirection", "asc", "sorttype", "string");
		assertEquals("2", value(plans, "count"));
		assertTrue(plans.contains("l-e3") && plans.contains("l-e5"), plans);

		String user = command("getEntraIDLicenseplanMembershipForUser_Export", "uniqueid", "u-alice");
		assertTrue(user.contains("<name>Exchange Online</name><appliesTo>User</appliesTo><provisioningstatus/><status>enabled</status>"), user);
		assertTrue(user.contains("<name>Microsoft Teams</name><appliesTo>User</appliesTo><provisioningstatus/><status>disabled</status>"), user);
		assertEquals(2, count(command("getEntraIDServicePlansForLicense", "uniqueidlicense", "l-e3"), "<serviceplan>"));
		assertEquals(2, count(command("getLicenseMembers", "uniqueid", "l-e3", "systemid", "601"), "<member>"));
		// The session language selects the German name of the plan.
		assertEquals("Office 365 E3 (Unternehmen)", value(command("getLicenseDetails", "uniqueid", "l-e3"), "name_de"));

		HttpResponse<String> pdf = send("command.xml", "method", "exportAllLicenseplans", "exporttype", "pdf", "orientation", "landscape",
				"ftLicense", "", "sortfield", "name", "sortdirection", "asc", "sorttype", "string");
		// Landscape orientation is passed through to the PDF list export.
		assertTrue(pdf.body().startsWith("%PDF") && pdf.headers().firstValue("Content-Disposition").orElse("").contains("entraid_licenses_list.pdf"));
	}

	@Test
	@Order(6)
	void dashboardsSummariseTheTenants() throws Exception {
		String users = command("getUserCountSummaryForDashboard");
		assertTrue(users.contains("<systemid>601</systemid><tenantname>contoso</tenantname><count>3</count>") && users.contains("<count>4</count>"), users);
		assertTrue(command("getUserMatchingSummaryForDashboard").contains("<matching>unmatched</matching><count>3</count>"));
		assertTrue(command("getUserLoginSummaryForDashboard").contains("<lastlogin>30</lastlogin><count>1</count>"));
		assertTrue(command("getUserLicenseOfSummaryForDashboard").contains("<assignment>assigned</assignment><count>2</count>"));
		assertTrue(command("getGroupCategorySummaryForDashboard").contains("<category>security</category><count>3</count>"));
		assertTrue(command("getGroupMemberSummaryForDashboard").contains("<members>empty</members><count>1</count>"));
		String top = command("getRoleAssignmentTop5SummaryForDashboard");
		// The top five are ordered by assignments, so r-ua precedes r-ga, and r-br is not listed.
		assertTrue(top.indexOf("r-ua") < top.indexOf("r-ga") && !top.contains("r-br"), top);
		assertTrue(command("getLicenseStatusSummaryForDashboard").contains("<capabilityStatus>Suspended</capabilityStatus><count>1</count>"));
		// Old rows of policy 69000 are removed first so reruns do not pile up; of the three new
		// rows one is 40 days old and two fall within 30 days.
		sql("DELETE FROM policy_statistic WHERE policyid = 69000", "INSERT INTO policy_statistic (datetime, policyid, result, returnvalue, level) VALUES "
				+ "(NOW() - INTERVAL 40 DAY, 69000, 'success', '2', 'low'), (NOW() - INTERVAL 2 DAY, 69000, 'success', '3', 'low'), "
				+ "(NOW() - INTERVAL 1 DAY, 69000, 'success', '4', 'low')");
		// With duration 30, only the two rows from the last 30 days are returned.
		assertEquals(2, count(command("getUserCountHistoryForDashboard", "duration", "30"), "<entry>"));
	}

	@Test
	@Order(7)
	void historyOfTheObjectsAndOfTheTenants() throws Exception {
		// ftDays 30 keeps the recent entry only; an empty ftDays applies no day limit and returns
		// both of u-alice's entries.
		assertEquals(1, count(command("getHistoryUserData", "uniqueid", "u-alice", "systemid", "601", "ftDays", "30"), "<entry>"));
		assertEquals(2, count(command("getHistoryUserData", "uniqueid", "u-alice", "systemid", "601", "ftDays", ""), "<entry>"));
		assertEquals(1, count(command("getHistoryUserMembershipData", "uniqueid", "u-alice", "systemid", "601", "ftDays", "30"), "<entry>"));
		assertEquals(2, count(command("getHistoryGroupMembershipData", "uniqueid", "g-sales", "systemid", "601", "ftDays", "30"), "<entry>"));
		assertEquals(1, count(command("getHistoryLicenseplanDataByObjectcode", "uniqueid", "l-e3", "systemid", "601", "ftDays", "30",
				"ftObjectcode", "ENTRAIDLICENSEPLAN"), "<entry>"));

		// Four ADD events across all tenants; size 2 and page 1 return the first two.
		String all = command("filterHistory", "ftSystemid", "", "ftEventtype", "ADD", "size", "2", "page", "1");
		assertEquals("4", value(all, "count"));
		assertEquals(2, count(all, "<entry>"));
		String bob = command("filterHistory", "ftSystemid", "601", "ftSearchstring", "Bob");
		assertEquals("1", value(bob, "count"));
		// The id found by the search feeds the detail lookup.
		assertEquals("Bob Baker", value(command("getHistoryDetailsById", "id", value(bob, "id")), "sourceobjectname"));
	}

	@Test
	@Order(8)
	void tenantsAreCreatedModifiedAndDeleted() throws Exception {
		String[] tenant = { "authority", "https://login.microsoftonline.com/", "tenant", "northwind.onmicrosoft.com", "clientid", "c3", "secret", "s3",
				"scope", "https://graph.microsoft.com/.default", "tenantname", "northwind" };
		// The schedule pair is only added for the create call; the shared tenant settings stay in
		// the array above.
		String[] create = java.util.Arrays.copyOf(tenant, tenant.length + 2);
		create[tenant.length] = "schedule";
		create[tenant.length + 1] = "0 0 0 0 0";
		assertTrue(command("createEntraIDSystem", create).contains("SUCCESS_ENTRAIDSYSTEM_CREATE"));
		String id = cypher("MATCH (t:System:EntraIDTenant {name: 'northwind'}) RETURN t.systemid");
		// Two spaces in the expected text: status notscheduled, an empty schedule string, then
		// connector 6.
		assertEquals("notscheduled  6", cypher("MATCH (:System {systemid: '" + id + "'})-[:HAS_COLLECTOR]->(c:Collector) RETURN c.status + ' ' + c.schedule + ' ' + c.connectorid"));
		assertTrue(command("getCollectors", "systemid", id).contains("northwind.onmicrosoft.com"));
		// The two fixture tenants plus northwind.
		assertEquals(3, count(command("getEntraIDSystems"), "<system>"));

		// unchanged credentials are stored without a connection check; the collector engine (not running here) refuses the new schedule
		String[] modify = { "systemid", id, "clientid-old", "c3", "secret-old", "s3", "secret", "", "proxyhost", "", "proxyhost-old", "",
				"proxyport", "", "proxyport-old", "", "proxyusername", "", "proxyusername-old", "", "proxypassword", "", "proxypassword-old", "",
				"schedule", "0 3 * * *", "loglevel", "DEBUG", "authority", "https://login.example.com/", "tenant", "northwind.onmicrosoft.com",
				"scope", "x", "tenantname", "northwind" };
		// The client id equals clientid-old, so the change is stored even though the reschedule
		// fails, as the authority and log level read back next show.
		String[] same = java.util.Arrays.copyOf(modify, modify.length + 2);
		same[modify.length] = "clientid";
		same[modify.length + 1] = "c3";
		assertTrue(command("modifyEntraIDSystem", same).contains("ERROR_RESCHEDULE_COLLECTOR"));
		assertEquals("https://login.example.com/ DEBUG", cypher("MATCH (s:System {systemid: '" + id + "'})-[:HAS_COLLECTOR]->(c) RETURN s.authority + ' ' + c.loglevel"));
		// a new client id needs a connection, which no connector confirms: nothing is stored
		same[modify.length + 1] = "c4";
		// The changed client id needs a connection check that fails, so an error comes back and
		// the stored client id stays c3.
		assertTrue(command("modifyEntraIDSystem", same).contains("<type>error</type>"));
		assertEquals("c3", cypher("MATCH (s:System {systemid: '" + id + "'}) RETURN s.clientid"));
		// Collecting fails while no collector engine runs.
		assertTrue(command("collectSystem", "systemid", id).contains("ERROR_SYSTEM_COLLECT"));

		assertTrue(command("deleteSystem", "systemid", id, "deleteHistory", "true").contains("SUCCESS_SYSTEM_DELETE"));
		// Both OPTIONAL MATCHes find nothing, giving 0 + 0; toString is needed because cypher()
		// reads a string.
		assertEquals("0", cypher("OPTIONAL MATCH (s:System {systemid: '" + id + "'}) OPTIONAL MATCH (c:Collector {systemid: '" + id + "'}) RETURN toString(count(s) + count(c))"));

		assertTrue(command("getADSystems").contains("<name>CONTOSO</name>"));
		// The tenant type, object id and tenant pick the related principals; u-alice is listed
		// among them.
		assertTrue(command("getRelatedSecurityPrincipals", "systemtype", "EntraIDTenant", "uniqueid", "u-alice", "systemid", "601")
				.contains("<uniqueid>u-alice</uniqueid><name>Alice Liddell</name>"));
	}

	@Test
	@Order(9)
	void connectorCommandsWithoutAnEntraIDConnector() throws Exception {
		// No Entra ID connector is installed locally, so each connector command below ends in an
		// error code.
		assertTrue(command("checkLocalEntraIDConnector").contains("ERROR_CONNECTOR_NOTLOCAL"));
		// Port 1 on the loopback host has no listener, so the restart request cannot reach a
		// connector.
		String restart = command("restartEntraIDConnector", "url", "http://127.0.0.1:1/entraidconnector/");
		assertTrue(restart.contains("ERROR_CONNECTOR_RESTART"), restart);
		assertTrue(command("getConnectorFolderInformation", "path", home.getPath(), "showfiles", "yes").contains("<file>config.xml</file>"));
		// The work path points to a folder that does not exist, which the import rejects.
		assertTrue(command("importEntraIDConnector", "url", "http://127.0.0.1:1/entraidconnector/", "loglevel", "info", "workpath", new File(home, "missing").getPath())
				.contains("ERROR_WRONG_WORKPATH"));
		// The default work path depends on the platform: Container gives /var/opt/GuH, no platform
		// gives C:\.
		assertEquals("/var/opt/GuH", value(command("getEntraIDConnector", "platform", "Container"), "workpath"));
		assertEquals("C:\\", value(command("getEntraIDConnector"), "workpath"));
	}

	@Test
	@Order(10)
	void policyPackageIsInstalledUpdatedAndItsPoliciesShown() throws Exception {
		assertTrue(command("getInstallablePolicypackages", "category", "entraid").contains("<name>standard</name>"));
		// A category of ".." yields no package definition.
		assertEquals(0, count(command("getPolicypackageDefinition", "category", "..", "name", "standard"), "<policypackage>"));
		assertTrue(command("createPolicypackage", "category", "entraid", "name", "standard").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		// A name with a path prefix is not installed and returns ERROR_POLICYENGINE_NOTREADY.
		assertTrue(command("createPolicypackage", "category", "entraid", "name", "../standard").contains("ERROR_POLICYENGINE_NOTREADY"));

		assertEquals(3, count(command("getPoliciesOverview"), "<policy>"));
		// First data of policy 69000 counts contoso's three users.
		assertTrue(command("getPolicyFirstData", "policyid", "69000", "qualitylevel", "production").contains("<row><tenant>contoso</tenant><count>3</count></row>"));
		HttpResponse<String> note = send("command.xml", "method", "getPolicyNote", "policyid", "69900", "qualitylevel", "production");
		// The note comes back as a bare HTML fragment with a text/html content type, not wrapped
		// in XML.
		assertEquals("<p>Guests lose access after 90 days (success)</p>", note.body().trim());
		assertTrue(note.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), note.headers().toString());
		HttpResponse<String> print = send("command.xml", "method", "getPolicyPrintData", "policyid", "69001", "qualitylevel", "production");
		assertTrue(print.body().contains("<p>contoso: Sales EMEA</p>"), print.body());
		// A policy id with a path prefix returns an error.
		assertTrue(command("getPolicyPrintData", "policyid", "../69001", "qualitylevel", "development").contains("<type>error</type>"));
		HttpResponse<String> csv = send("command.xml", "method", "getPolicyExportData", "policyid", "39000", "qualitylevel", "production", "exporttype", "csv");
		assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("policy_Entra_ID_roles.csv"));
		// Four line breaks in the CSV export of policy 39000.
		assertEquals(4, count(csv.body(), "\n"));

		// a newer definition is offered as update and taken over
		Path definition = home.toPath().resolve("res/policypackages/entraid/standard/policypackage.xml");
		// Raising the version on disk from 213 to 214 turns the installed package into an update
		// candidate.
		Files.writeString(definition, Files.readString(definition).replace("<version>213<", "<version>214<"));
		String id = cypher("MATCH (pp:Policypackage {name: 'standard'}) RETURN pp.policypackageid");
		assertTrue(command("getPolicypackages", "category", "entraid").contains("<update><policypackage>"));
		assertTrue(command("updatePolicypackage", "category", "entraid", "name", "standard", "policyids", "69000", "policypackageid", id)
				.contains("SUCCESS_POLICYPACKAGE_UPDATE"));
		assertEquals("214", cypher("MATCH (pp:Policypackage {name: 'standard'}) RETURN pp.version"));
		// Deleting leaves no package for the category, the state test 11 starts from.
		assertTrue(command("deletePolicypackage", "policypackageid", id).contains("SUCCESS_POLICYPACKAGE_DELETE"));
		assertEquals(0, count(command("getPolicypackages", "category", "entraid"), "<policypackage>"));
	}

	@Test
	@Order(11)
	void componentStatusFollowsConnectorPolicyPackageAndTenants() throws Exception {
		String components = command("checkComponents");
		// The overall status comes first; without connector and policy package it is
		// WARNING_NOT_CONFIGURED.
		assertTrue(components.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gadget><components><status>WARNING_NOT_CONFIGURED</status>"), components);
		assertTrue(components.contains("WARNING_CONNECTOR_NOTCONFIGURED") && components.contains("WARNING_POLICYPACKAGE_NOTCONFIGURED"), components);

		assertTrue(command("createPolicypackage", "category", "entraid", "name", "standard").contains("SUCCESS_POLICYPACKAGE_CREATE"));
		// A ready connector node with version 213 plus the recreated package make the status
		// READY.
		graph.execute("MATCH (d:Daccord {daccordid: '1'}) CREATE (d)-[:HAS_COMPONENT]->(:Connector {connectorid: '6', version: '213', configurationstatus: 'ready'})");
		String ready = command("checkComponents");
		assertEquals("READY", value(ready, "status"), ready);
		// Lowering the connector's version to 212 turns the required status into
		// WARNING_UPDATE_REQUIRED.
		graph.execute("MATCH (c:Connector {connectorid: '6'}) SET c.version = '212'");
		String required = command("checkRequiredComponentStatus");
		assertEquals("WARNING_UPDATE_REQUIRED", value(required, "status"));
		assertTrue(required.contains("<collectorengines>"), required);
	}
}
