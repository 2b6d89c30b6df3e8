// Stands in for the system plugin's DACSystem: the system node (:Daccord {daccordid}) of the system
// database with its settings (mail, admin, decryption hash, licence), and the look-ups and HTTP
// calls between the components of a system.
package de.melvinia.plugin.daccord;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.xml.XML;

public class DACSystem {

	private static final Logger log = LogManager.getLogger(DACSystem.class);

	private static final String[] PROPERTIES = { "version", "datetimeformat", "decryptionhash", "serialnumber", "license",
			"externalurl", "adminusername", "adminuserpassword", "mailenabled", "mailhost", "mailport", "mailencryption",
			"mailauthentication", "mailuser", "mailuserpw", "mailfrom", "historydbhost", "historydbport", "historydbuser", "historydbpassword" };

	private final String id;
	private final HashMap<String, String> values = new HashMap<String, String>();
	private String statusmessage;

	public DACSystem(DACConnection dacconnection, String systemid) {
		this(dacconnection, systemid, null);
	}

	/** checklicense TRUE: a system without a valid licence gets the status WARNING_SYSTEM_NOTLICENSED */
	public DACSystem(DACConnection dacconnection, String systemid, Boolean checklicense) {
		this.id = systemid;
		if (dacconnection == null || !dacconnection.isReady()) {
			statusmessage = "ERROR_SYSTEMDB_NOCONNECTION";
			return;
		}
		StringBuilder statement = new StringBuilder("MATCH (d:Daccord {daccordid:$systemid}) RETURN d.daccordid AS daccordid");
		for (String p : PROPERTIES) statement.append(", d.").append(p).append(" AS ").append(p);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", systemid);
		try {
			XML xml = dacconnection.dacsystemdb().db().getXML(statement.toString(), "systems", "system", params);
			if (xml == null || !xml.hasNodes()) {
				statusmessage = "ERROR_SYSTEM_NOTFOUND";
				return;
			}
			XML node = xml.getFirstChild();
			for (String p : PROPERTIES) values.put(p, node.getValue(p));
			statusmessage = "SUCCESS_SYSTEM_READY";
			if (Boolean.TRUE.equals(checklicense) && !isLicensed()) statusmessage = "WARNING_SYSTEM_NOTLICENSED";
		} catch (Exception e) {
			log.error("DACSystem()...[ERROR]: " + e.getMessage());
			statusmessage = "ERROR_SYSTEMDB_NOCONNECTION";
		}
	}

	public String id() { return id; }
	public String statusmessage() { return statusmessage; }
	public Boolean hasStatusError() { return statusmessage.startsWith("ERROR"); }
	public Boolean hasStatusWarning() { return statusmessage.startsWith("WARNING"); }
	public Boolean isReady() { return statusmessage.startsWith("SUCCESS"); }
	public void destroy() { values.clear(); }

	public String version() { return values.get("version"); }
	public String decryptionhash() { return values.get("decryptionhash"); }
	public String externalurl() { return values.get("externalurl"); }
	public String adminusername() { return values.get("adminusername"); }
	/** the admin password as stored: encrypted with the decryption hash */
	public String adminuserpassword() { return values.get("adminuserpassword"); }
	public String mailenabled() { return values.get("mailenabled"); }
	public String mailhost() { return values.get("mailhost"); }
	public String mailport() { return values.get("mailport"); }
	public String mailencryption() { return values.get("mailencryption"); }
	public String mailauthentication() { return values.get("mailauthentication"); }
	public String mailuser() { return values.get("mailuser"); }
	/** the mail user's password as stored: encrypted with the decryption hash */
	public String mailuserpw() { return values.get("mailuserpw"); }
	public String mailfrom() { return values.get("mailfrom"); }

	/** the history database named in the system node (historydbhost/-port/-user/-password) */
	DACHistoryDatabase historydb() {
		return new DACHistoryDatabase(values.get("historydbhost"), values.get("historydbport"), values.get("historydbuser"), values.get("historydbpassword"));
	}

	public Boolean hasAdmin() {
		return notEmpty(adminusername()) && notEmpty(adminuserpassword());
	}

	public Boolean isLicensed() {
		return new DACLicense(values.get("license"), decryptionhash()).isUsageLicensed("dacmseditionbase");
	}

	/** the mail settings without the password */
	public XML getMailConfig() {
		XML xml = new XML("mailconfig");
		for (String p : new String[] { "mailenabled", "mailhost", "mailport", "mailencryption", "mailauthentication", "mailuser", "mailfrom" }) {
			xml.appendNode(p, values.get(p));
		}
		return xml;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/* ---------------------------------------------------------------- components of a system */

	/** the id (property idproperty) of the first component with this label linked to the system */
	public static String getComponentIDByLabel(DACSystemDatabase systemdb, String systemid, String label, String idproperty) {
		return getComponentID(systemdb, systemid, label, null, idproperty);
	}

	public static String getComponentIDByLabelAndName(DACSystemDatabase systemdb, String systemid, String label, String name, String idproperty) {
		return getComponentID(systemdb, systemid, label, name, idproperty);
	}

	private static String getComponentID(DACSystemDatabase systemdb, String systemid, String label, String name, String idproperty) {
		if (systemdb == null || systemdb.db() == null) return null;
		String statement = "MATCH (:Daccord {daccordid:$systemid})-[:HAS_COMPONENT]->(c:`" + label.replace("`", "") + "`)"
				+ (name != null ? " WHERE c.name = $name" : "")
				+ " RETURN c.`" + idproperty.replace("`", "") + "` AS id ORDER BY id LIMIT 1";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("systemid", systemid);
		params.put("name", name);
		try {
			return systemdb.db().getString(statement, "id", params);
		} catch (Exception e) {
			log.error("getComponentID()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	public static String buildGlobaluniqueid(String systemid, String objecttype, String uniqueid) {
		return systemid + "_" + objecttype + "_" + uniqueid;
	}

	/** true when the component answers at its url */
	public static Boolean checkComponentStatus(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			int code = c.getResponseCode();
			c.disconnect();
			return code > 0 && code < 500;
		} catch (Exception e) {
			log.debug("checkComponentStatus()..." + url + " not reachable: " + e.getMessage());
			return false;
		}
	}

	/** registers a component with the system gadget; its answer (XML) or null */
	public static XML sendConfigurationRequest(String systemurl, String id, Map<String, String> configuration) {
		String answer = post(api(systemurl) + "configuration/" + id, configuration);
		return answer == null ? null : new XML(answer);
	}

	/** asks the system gadget to restart a component */
	public static Boolean requestComponentRestart(String systemurl, String id, String protocol, String host, String port, String path) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("protocol", protocol);
		form.put("host", host);
		form.put("port", port);
		form.put("path", path);
		return post(api(systemurl) + "restart/" + id, form) != null;
	}

	private static String api(String url) {
		return url + (url.endsWith("/") ? "" : "/") + "api/";
	}

	private static String post(String url, Map<String, String> form) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200) return null;
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return b.toString(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			log.error("post()..." + url + ": " + e.getMessage());
			return null;
		}
	}
}
