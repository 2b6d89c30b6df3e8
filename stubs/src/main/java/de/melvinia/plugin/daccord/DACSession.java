// Stands in for the system plugin's DACSession: a session on a system of the system database, either
// the component's own session (session token) or the login of a user of the system's authorization
// system (:Daccord)-[:IS_AUTHORIZATIONSYSTEM]->()-[:OWNS_ACCOUNT]->(:Account)<-[:HAS_SECURITYPRINCIPAL]-(:Person),
// or of the system's admin; with the user's granted authorizations and the system's registered packages.
package de.melvinia.plugin.daccord;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

public class DACSession {

	private static final Logger log = LogManager.getLogger(DACSession.class);

	/** prefix of a stored password that is the SHA-256 hash (hex) of the password */
	public static final String SHA256 = "{SHA-256}";

	private static final String ACCOUNT = "MATCH (:Daccord {daccordid:$systemid})-[:IS_AUTHORIZATIONSYSTEM]->()-[:OWNS_ACCOUNT]->(a:Account) ";

	private final DACConnection dacconnection;
	private final DACSystem dacsystem;
	private final String systemid;
	private String sessiontoken = null;
	private boolean authenticated = false;
	private String statusmessage;
	private String username = null;
	private String userglobaluniqueid = null;
	private String personglobaluniqueid = null;
	private String personfullname = null;
	private String encrypteduserpassword = null;
	private ArrayList<String> grantedauthorizations = new ArrayList<String>();

	/** the component's own session on the system */
	public DACSession(DACConnection dacconnection, String systemid, String sessiontoken) throws DACSessionException {
		this.dacconnection = dacconnection;
		this.systemid = systemid;
		this.dacsystem = openSystem(dacconnection, systemid);
		this.sessiontoken = sessiontoken;
		this.authenticated = true;
		this.statusmessage = "SUCCESS_SESSION";
	}

	/** the login of a user: an account of the system's authorization system or the system's admin */
	public DACSession(DACConnection dacconnection, String systemid, String username, String password) throws DACSessionException {
		this.dacconnection = dacconnection;
		this.systemid = systemid;
		this.dacsystem = openSystem(dacconnection, systemid);
		this.statusmessage = login(username, password);
		log.info("DACSession()...login of " + username + ": " + statusmessage);
	}

	private static DACSystem openSystem(DACConnection dacconnection, String systemid) {
		if (dacconnection == null || !dacconnection.isReady()) throw new DACSessionException("ERROR_SYSTEMDB_NOCONNECTION");
		DACSystem dacsystem = new DACSystem(dacconnection, systemid);
		if (dacsystem.hasStatusError()) throw new DACSessionException(dacsystem.statusmessage());
		return dacsystem;
	}

	private String login(String username, String password) {
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) return "WARNING_USER_MISSINGCREDENTIALS";
		String stored;
		XML account = query(ACCOUNT + "WHERE a.name = $username OPTIONAL MATCH (a)<-[:HAS_SECURITYPRINCIPAL]-(p:Person) "
				+ "RETURN a.globaluniqueid AS userglobaluniqueid, a.name AS username, a.password AS password, "
				+ "p.globaluniqueid AS personglobaluniqueid, p.surname AS surname, p.givenname AS givenname LIMIT 1", "username", username);
		if (account != null && account.hasNodes()) {
			XML a = account.getFirstChild();
			stored = a.getValue("password");
			if (!matches(password, stored)) return "WARNING_USER_WRONGPASSWORD";
			this.userglobaluniqueid = a.getValue("userglobaluniqueid");
			this.username = a.getValue("username");
			this.personglobaluniqueid = a.getValue("personglobaluniqueid");
			if (personglobaluniqueid != null && !personglobaluniqueid.isEmpty()) {
				personfullname = value(a.getValue("surname")) + ", " + value(a.getValue("givenname"));
			}
		} else if (username.equalsIgnoreCase(value(dacsystem.adminusername()))) {
			if (!matches(password, dacsystem.adminuserpassword())) return "WARNING_USER_WRONGPASSWORD";
			this.username = dacsystem.adminusername();
		} else {
			return "WARNING_USER_NOTFOUND";
		}
		this.authenticated = true;
		this.encrypteduserpassword = dacsystem.decryptionhash() == null ? null : Encryption.encrypt(password, dacsystem.decryptionhash());
		refreshGrantedAuthorizations();
		return "SUCCESS_USER_AUTHENTICATED";
	}

	/** the password against the stored value: a {SHA-256} hash, a value encrypted with the decryption hash, or the value itself */
	private boolean matches(String password, String stored) {
		if (stored == null || stored.isEmpty()) return false;
		String expected = stored;
		byte[] given = password.getBytes(StandardCharsets.UTF_8);
		try {
			if (stored.startsWith(SHA256)) {
				expected = stored.substring(SHA256.length()).toLowerCase();
				given = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(given)).getBytes(StandardCharsets.UTF_8);
			} else if (dacsystem.decryptionhash() != null) {
				expected = Encryption.decrypt(stored, dacsystem.decryptionhash());
			}
		} catch (Exception e) {
			// not encrypted with this system's hash: the stored value is the password
		}
		return MessageDigest.isEqual(given, expected.getBytes(StandardCharsets.UTF_8));
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private XML query(String statement, String name, String val) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", systemid);
		if (name != null) params.put(name, val);
		try {
			return dacconnection.dacsystemdb().db().getXML(statement, "nodes", "node", params);
		} catch (Exception e) {
			log.error("query()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	/** reads the names of the security objects of the authorization system the user's account has a permission for */
	public void refreshGrantedAuthorizations() {
		ArrayList<String> list = new ArrayList<String>();
		if (authenticated && userglobaluniqueid != null) {
			XML xml = query(ACCOUNT + "WHERE a.globaluniqueid = $guid MATCH (a)-[:HAS_PERMISSION]->(so:SecurityObject) "
					+ "RETURN DISTINCT so.name AS name", "guid", userglobaluniqueid);
			if (xml != null) xml.getElementStream().forEach(e -> list.add(new XML(e).getValue("name")));
		}
		grantedauthorizations = list;
	}

	public ArrayList<String> getGrantedAuthorizations() {
		return grantedauthorizations;
	}

	public DACConnection dacconnection() { return dacconnection; }
	public DACSystem dacsystem() { return dacsystem; }
	public String systemid() { return systemid; }
	public String sessiontoken() { return sessiontoken; }
	public String statusmessage() { return statusmessage; }
	public Boolean isAuthenticated() { return authenticated; }
	public String username() { return username; }
	public String userglobaluniqueid() { return userglobaluniqueid; }
	public String personglobaluniqueid() { return personglobaluniqueid; }
	public String personfullname() { return personfullname; }
	/** the login password, encrypted with the system's decryption hash */
	public String encrypted_userpassword() { return encrypteduserpassword; }

	/** user name and password for the API of another gadget: the logged-in user's, else the system's admin */
	String[] apiCredentials() {
		String hash = dacsystem.decryptionhash();
		try {
			if (encrypteduserpassword != null) return new String[] { username, Encryption.decrypt(encrypteduserpassword, hash) };
			return new String[] { dacsystem.adminusername(), Encryption.decrypt(dacsystem.adminuserpassword(), hash) };
		} catch (Exception e) {
			return new String[] { value(dacsystem.adminusername()), "" };
		}
	}

	public Boolean hasAccount() {
		return authenticated && userglobaluniqueid != null && !userglobaluniqueid.isEmpty();
	}

	public Boolean hasPerson() {
		return authenticated && personglobaluniqueid != null && !personglobaluniqueid.isEmpty();
	}

	/* ---------------------------------------------------------------- registered integration packages */

	private static final String PACKAGES = "MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(ip:Integrationpackage) ";
	private static final String PACKAGE_COLUMNS = "RETURN ip.integrationpackageid AS id, ip.version AS version, "
			+ "coalesce(CASE WHEN $language = 'de' THEN ip.name_de END, ip.name) AS name, "
			+ "coalesce(CASE WHEN $language = 'de' THEN ip.description_de END, ip.description) AS description, "
			+ "ip.url AS url, ip.systemtypeid AS systemtypeid, ip.configurationstatus AS configurationstatus ORDER BY id";

	public List<String> getDACIntegrationpackageUrlList() {
		List<String> urls = new ArrayList<String>();
		XML xml = query(PACKAGES + "WHERE ip.url IS NOT NULL RETURN ip.url AS url ORDER BY ip.integrationpackageid", null, null);
		if (xml != null) xml.getElementStream().forEach(e -> urls.add(new XML(e).getValue("url")));
		return urls;
	}

	public XML getDACIntegrationpackagesXML(String language) {
		return packages(PACKAGES + PACKAGE_COLUMNS, language, null);
	}

	public XML getRelatedIntegrationpackagesBySystemtype(String language, String systemtype) {
		return packages(PACKAGES + "WHERE ip.systemtypeid = $systemtype " + PACKAGE_COLUMNS, language, systemtype);
	}

	private XML packages(String statement, String language, String systemtype) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", systemid);
		params.put("language", language);
		params.put("systemtype", systemtype);
		try {
			return dacconnection.dacsystemdb().db().getXML(statement, "integrationpackages", "integrationpackage", params);
		} catch (Exception e) {
			log.error("packages()...[ERROR]: " + e.getMessage());
			return new XML("integrationpackages");
		}
	}

	/** the connectors of a type on a system whose version is compatible; updaterequired for the versions listed in updateversions */
	public XML getDACConnectorsXML(String connectorsystemid, String type, String version, String compatibleversions,
			String name, String updateversions) throws DACSessionException {
		String statement = "MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(c:Connector) WHERE c.type = $type "
				+ "AND c.version IN $compatible AND ($name = '' OR c.name = $name) "
				+ "RETURN c.connectorid AS connectorid, c.name AS name, c.type AS type, c.version AS version, c.url AS url, "
				+ "c.version IN $update AS updaterequired ORDER BY connectorid";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", connectorsystemid);
		params.put("type", type);
		params.put("compatible", split(compatibleversions + ";" + version));
		params.put("update", split(updateversions));
		params.put("name", name == null ? "" : name);
		try {
			return dacconnection.dacsystemdb().db().getXML(statement, "connectors", "connector", params);
		} catch (Exception e) {
			throw new DACSessionException("ERROR_CONNECTORS_READ");
		}
	}

	public XML getDACCollectorEnginesXML() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", systemid);
		try {
			return dacconnection.dacsystemdb().db().getXML("MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(ce:CollectorEngine) "
					+ "RETURN ce.engineid AS engineid, ce.name AS name, ce.version AS version, ce.url AS url ORDER BY engineid",
					"collectorengines", "collectorengine", params);
		} catch (Exception e) {
			log.error("getDACCollectorEnginesXML()...[ERROR]: " + e.getMessage());
			return new XML("collectorengines");
		}
	}

	private static List<String> split(String list) {
		List<String> l = new ArrayList<String>();
		if (list != null) for (String s : list.split(";")) if (!s.isBlank()) l.add(s.trim());
		return l;
	}
}
