// Stands in for the system plugin's DACIntegrationpackage: an integration package's node
// (:Integrationpackage {integrationpackageid}) of the system, its registration, its portal integration,
// and the calls on its gadget's API (policy packages).
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.xml.XML;

public class DACIntegrationpackage extends DACComponent {

	private static final Logger log = LogManager.getLogger(DACIntegrationpackage.class);

	public DACIntegrationpackage(DACSession dacsession, String integrationpackageid) {
		this(dacsession, integrationpackageid, null);
	}

	public DACIntegrationpackage(DACSession dacsession, String integrationpackageid, String version) {
		super(dacsession, "Integrationpackage", "integrationpackageid", integrationpackageid, version);
	}

	/** withoutversion: the package is read without a version to compare with */
	public DACIntegrationpackage(DACSession dacsession, String integrationpackageid, boolean withoutversion) {
		this(dacsession, integrationpackageid, null);
	}

	/** registers the package with the system */
	public Boolean configure(String integrationpackageid, String version, String name, String name_de, String description,
			String description_de, String url, String path, String projectname, String systemtypeid) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("version", version);
		values.put("name", name);
		values.put("name_de", name_de);
		values.put("description", description);
		values.put("description_de", description_de);
		values.put("url", url);
		values.put("path", path);
		values.put("projectname", projectname);
		values.put("systemtypeid", systemtypeid);
		values.put("configurationstatus", "ready");
		this.version = version;
		return set(values);
	}

	public String systemtypeid() {
		return get("systemtypeid");
	}

	public Boolean setSystemtypeid(String systemtypeid) {
		return set("systemtypeid", systemtypeid);
	}

	/** marks the systems of this system type as systems of this package */
	public Boolean updateSystemWithSystemtypeid(String systemtypeid) {
		Map<String, Object> p = params();
		p.put("systemtypeid", systemtypeid);
		try {
			db().execute("MATCH (s:System {systemtypeid:$systemtypeid}) SET s.integrationpackageid = $id", p);
			return true;
		} catch (Exception e) {
			log.error("updateSystemWithSystemtypeid()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** runs the portal integration file of the package for the portal and notes it */
	public Boolean configurePortalintegration(String portalid, String importfile) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("portalid", portalid);
		p.put("integrationpackageid", id);
		return configure(p, importfile) && set("portalid", portalid);
	}

	public Boolean isPortalIntegrated() {
		return get("portalid") != null && !get("portalid").isEmpty();
	}

	public XML xml(String language) {
		XML xml = new XML("integrationpackage");
		xml.appendNode("id", id);
		xml.appendNode("version", get("version"));
		xml.appendNode("name", "de".equals(language) && get("name_de") != null ? get("name_de") : get("name"));
		xml.appendNode("description", "de".equals(language) && get("description_de") != null ? get("description_de") : get("description"));
		xml.appendNode("url", get("url"));
		xml.appendNode("systemtypeid", get("systemtypeid"));
		xml.appendNode("configurationstatus", get("configurationstatus"));
		xml.appendNode("statusmessage", statusmessage);
		return xml;
	}

	/** the security principal of the same person in the systems of this package's system type */
	public XML getRelatedSecurityPrincipal(String systemid, String uniqueid) {
		Map<String, Object> p = params();
		p.put("systemid", systemid);
		p.put("uniqueid", uniqueid);
		p.put("systemtypeid", systemtypeid());
		try {
			return db().getXML("MATCH (:System {systemid:$systemid})-[:OWNS_ACCOUNT]->(:Account {uniqueid:$uniqueid})<-[:HAS_SECURITYPRINCIPAL]-(p:Person) "
					+ "MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(r:Account)<-[:OWNS_ACCOUNT]-(s:System {systemtypeid:$systemtypeid}) "
					+ "RETURN r.globaluniqueid AS globaluniqueid, r.uniqueid AS uniqueid, r.name AS name, s.systemid AS systemid, s.name AS systemname",
					"relatedsecurityprincipals", "securityprincipal", p);
		} catch (Exception e) {
			log.error("getRelatedSecurityPrincipal()...[ERROR]: " + e.getMessage());
			return new XML("relatedsecurityprincipals");
		}
	}

	/* ---------------------------------------------------------------- the package's policy packages, through its gadget's API */

	private GadgetAPIResponse call(String method, String resourceid, String view, String... parameters) {
		String[] credentials = dacsession.apiCredentials();
		GadgetAPI api = api(get("url"), credentials[0], credentials[1]);
		GadgetAPIRequest request = new GadgetAPIRequest(method, "policypackage", resourceid, view);
		for (int i = 0; i + 1 < parameters.length; i += 2) request.addParameter(parameters[i], parameters[i + 1]);
		return api.sendRequest(request);
	}

	public XML getPolicypackageDefinition(String category, String name) {
		return call("GET", null, "definition", "category", category, "name", name).getDataAsXML();
	}

	public XML createPolicypackage(String category, String name) {
		return call("CREATE", null, null, "category", category, "name", name).getDataAsXML();
	}

	public Boolean updatePolicyPackage(String policypackageid, String category, String name, String policyids) {
		return call("UPDATE", policypackageid, "updatepolicypackage", "category", category, "name", name, "policyids", policyids).wasSuccess();
	}

	public Boolean deletePolicyPackage(String policypackageid) {
		return call("DELETE", policypackageid, null).wasSuccess();
	}

	/* ---------------------------------------------------------------- look-ups */

	public static XML getIntegrationpackages(DACSession dacsession, String language) {
		return dacsession.getDACIntegrationpackagesXML(language);
	}

	public static String getIntegrationpackageidBySystemtype(DACSession dacsession, String systemtype) {
		XML xml = dacsession.getRelatedIntegrationpackagesBySystemtype(null, systemtype);
		return xml.hasNodes() ? xml.getFirstChild().getValue("id") : null;
	}
}
