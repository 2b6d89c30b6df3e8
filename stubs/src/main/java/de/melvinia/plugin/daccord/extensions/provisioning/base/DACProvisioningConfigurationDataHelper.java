// Stands in for the provisioning extension's configuration data helper (library not in the tree): the
// ProvisioningConfiguration nodes, their applications (HAS_PROVISIONINGCONFIGURATION), the responsible person
// (IS_RESPONSIBLE) and their custom properties, on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningType;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACProvisioningConfigurationDataHelper {

	private static final Logger log = LogManager.getLogger(DACProvisioningConfigurationDataHelper.class);

	/** properties the pages set themselves; custom properties may not use these names */
	private static final Set<String> RESERVED = Set.of("provisioningconfigurationid", "name", "namelow", "description", "class", "type", "responsible",
			"actioninitiatoruniqueidpropertyname", "actioninitiatorobjecttype", "actioninitiatoruniqueid", "actioninitiatorname");

	private static final String LABEL = "[a-z][a-z0-9_]*";

	private static final String RETURN = "OPTIONAL MATCH (app:Application)-[:HAS_PROVISIONINGCONFIGURATION]->(pc) OPTIONAL MATCH (r:Person)-[:IS_RESPONSIBLE]->(pc) "
			+ "WITH pc, collect(DISTINCT app) AS apps, head(collect(r)) AS r ";

	private static final String COLUMNS = "RETURN pc.provisioningconfigurationid AS provisioningconfigurationid, pc.name AS name, pc.description AS description, "
			+ "pc.type AS type, pc.class AS class, r.globaluniqueid AS responsible, CASE WHEN r IS NULL THEN null ELSE r.surname + ', ' + r.givenname END AS responsiblename, "
			+ "[a IN apps | a.systemid] AS application, [a IN apps | a.name] AS applicationname";

	public static XML filterAllProvisioningConfigurations(DACConnection dacconnection, String ftName, String ftDescription, String ftProvisioningType,
			String ftClass, String ftApplication, String ftResponsible, String sortfield, String sortdirection, int pagesize, int page) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder where = new StringBuilder("WHERE true ");
		DACProvisioningRequestDataHelper.filter(where, params, "ftName", ftName, "pc.namelow CONTAINS toLower($ftName)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftDescription", ftDescription, "toLower(pc.description) CONTAINS toLower($ftDescription)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftProvisioningType", ftProvisioningType, "toLower(pc.type) = toLower($ftProvisioningType)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftClass", ftClass, "toLower(pc.class) CONTAINS toLower($ftClass)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftApplication", ftApplication, "any(a IN apps WHERE toLower(a.name) CONTAINS toLower($ftApplication))");
		DACProvisioningRequestDataHelper.filter(where, params, "ftResponsible", ftResponsible,
				"(toLower(r.surname) CONTAINS toLower($ftResponsible) OR toLower(r.givenname) CONTAINS toLower($ftResponsible))");
		return DACProvisioningRequestDataHelper.page(db(dacconnection), "MATCH (pc:ProvisioningConfiguration) " + RETURN + where + COLUMNS, params,
				"provisioningconfigurations", "provisioningconfiguration", sortfield, sortdirection, String.valueOf(pagesize), String.valueOf(page), "name");
	}

	/** the applications of the configuration and the ones added on the page, whose name contains namelow */
	public static XML filterApplicationsForConfiguration(DACConnection dacconnection, String provisioningconfigurationid, String namelow, String addedApps) {
		return applications(dacconnection, "MATCH (a:Application) WHERE (EXISTS { (a)-[:HAS_PROVISIONINGCONFIGURATION]->(:ProvisioningConfiguration "
				+ "{provisioningconfigurationid: $id}) } OR a.systemid IN $added) AND toLower(a.name) CONTAINS $name RETURN a.systemid AS systemid, a.name AS name ORDER BY name",
				provisioningconfigurationid, namelow, addedApps, null);
	}

	private static final String REMAINING = "MATCH (a:Application) WHERE NOT (a)-[:HAS_PROVISIONINGCONFIGURATION]->(:ProvisioningConfiguration) "
			+ "AND NOT a.systemid IN $added AND NOT a.systemid IN $existing AND toLower(a.name) CONTAINS $name ";

	/** number of applications without configuration that are not added or shown yet, as "counttotal" */
	public static XML filterRemainingApplicationsForProvisioningConfigurationCount(DACConnection dacconnection, String provisioningconfigurationid,
			String addedApps, String existingApps) {
		return applications(dacconnection, REMAINING + "RETURN count(a) AS counttotal", provisioningconfigurationid, "", addedApps, existingApps);
	}

	/** the same number for the applications whose name contains namelow, as "countfiltered" */
	public static XML filterRemainingApplicationsForProvisioningConfigurationCount(DACConnection dacconnection, String provisioningconfigurationid,
			String namelow, String addedApps, String existingApps) {
		return applications(dacconnection, REMAINING + "RETURN count(a) AS countfiltered", provisioningconfigurationid, namelow, addedApps, existingApps);
	}

	/** those applications themselves; the first 10 unless showall is "true" */
	public static XML filterRemainingApplicationsForProvisioningConfiguration(DACConnection dacconnection, String provisioningconfigurationid,
			String namelow, String addedApps, String existingApps, String showall) {
		return applications(dacconnection, REMAINING + "RETURN a.systemid AS systemid, a.name AS name ORDER BY name" + ("true".equalsIgnoreCase(showall) ? "" : " LIMIT 10"),
				provisioningconfigurationid, namelow, addedApps, existingApps);
	}

	private static XML applications(DACConnection dacconnection, String statement, String id, String namelow, String added, String existing) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id == null ? "" : id);
		params.put("name", namelow == null ? "" : namelow);
		params.put("added", split(added));
		params.put("existing", split(existing));
		try {
			return db(dacconnection).getXML(statement, "applications", "application", params);
		} catch (Exception e) {
			log.error("applications()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	/** whether label may become a new custom property of the configuration */
	public static String checkCustomPropertyForConfiguration(DACConnection dacconnection, String provisioningconfigurationid, String label, String value,
			String currentlabels) {
		if (label == null || !label.matches(LABEL)) return "ERROR_CUSTOMPROPERTY_INVALIDLABEL";
		if (RESERVED.contains(label)) return "ERROR_CUSTOMPROPERTY_RESERVED";
		if (value == null || value.isBlank()) return "ERROR_CUSTOMPROPERTY_VALUEMISSING";
		if (split(currentlabels).contains(label)) return "ERROR_CUSTOMPROPERTY_EXISTS";
		try {
			if (db(dacconnection).getCount("MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) WHERE pc[$label] IS NOT NULL RETURN pc",
					Map.of("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid, "label", label)) > 0) {
				return "ERROR_CUSTOMPROPERTY_EXISTS";
			}
		} catch (Exception e) {
			log.error("checkCustomPropertyForConfiguration()...[ERROR]: " + e.getMessage());
			return "ERROR_CUSTOMPROPERTY_CHECK";
		}
		return "SUCCESS_CUSTOMPROPERTY_VALID";
	}

	/** the configuration with its applications, responsible person and all its properties */
	public static XML getProvisioningConfigurationDetails(DACConnection dacconnection, String provisioningconfigurationid) {
		try {
			return db(dacconnection).getXML("MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) " + RETURN + COLUMNS + ", pc AS properties",
					"provisioningconfigurations", "provisioningconfiguration", Map.of("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid));
		} catch (Exception e) {
			log.error("getProvisioningConfigurationDetails()...[ERROR]: " + e.getMessage());
			return new XML("provisioningconfigurations");
		}
	}

	/**
	 * Creates a configuration (next free numeric id) for the applications (systemids, comma separated), which
	 * leave their former configuration. False when name, type or class are missing or invalid, or a custom
	 * property name is not allowed.
	 */
	public static boolean addProvisioningConfiguration(DACConnection dacconnection, String name, String description, String provisioningtype,
			String classname, String responsible, String applications, Map<String, String> addattributes, String actioninitiatoruniqueid,
			String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		if (!general(name, provisioningtype, classname) || !customs(addattributes)) return false;
		Map<String, Object> params = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		params.put("custom", new HashMap<String, Object>(addattributes));
		params.put("name", name);
		params.put("description", description);
		params.put("type", provisioningtype.toLowerCase());
		params.put("class", classname);
		params.put("responsible", responsible == null ? "" : responsible);
		params.put("apps", split(applications));
		return write(dacconnection, "OPTIONAL MATCH (old:ProvisioningConfiguration) WITH coalesce(max(toInteger(old.provisioningconfigurationid)), 0) + 1 AS id "
				+ "CREATE (pc:ProvisioningConfiguration) SET pc += $custom, pc += $initiator, pc.provisioningconfigurationid = toString(id), pc.name = $name, "
				+ "pc.namelow = toLower($name), pc.description = $description, pc.type = $type, pc.class = $class "
				+ "WITH pc OPTIONAL MATCH (r:Person {globaluniqueid: $responsible}) FOREACH (x IN CASE WHEN r IS NULL THEN [] ELSE [r] END | "
				+ "CREATE (x)-[:IS_RESPONSIBLE]->(pc)) WITH pc " + LINKAPPS, params);
	}

	private static final String LINKAPPS = "OPTIONAL MATCH (a:Application) WHERE a.systemid IN $apps "
			+ "OPTIONAL MATCH (a)-[old:HAS_PROVISIONINGCONFIGURATION]->() DELETE old "
			+ "WITH pc, collect(DISTINCT a) AS apps FOREACH (a IN apps | MERGE (a)-[:HAS_PROVISIONINGCONFIGURATION]->(pc)) RETURN pc.provisioningconfigurationid AS id";

	public static boolean saveProvisioningConfigurationGeneral(DACConnection dacconnection, String provisioningconfigurationid, String name,
			String description, String type, String classname, String responsible, String actioninitiatoruniqueid, String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		if (!general(name, type, classname)) return false;
		Map<String, Object> params = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		params.put("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid);
		params.put("name", name);
		params.put("description", description);
		params.put("type", type.toLowerCase());
		params.put("class", classname);
		params.put("responsible", responsible == null ? "" : responsible);
		return write(dacconnection, "MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) SET pc += $initiator, pc.name = $name, "
				+ "pc.namelow = toLower($name), pc.description = $description, pc.type = $type, pc.class = $class "
				+ "WITH pc OPTIONAL MATCH (pc)<-[old:IS_RESPONSIBLE]-() DELETE old WITH DISTINCT pc OPTIONAL MATCH (r:Person {globaluniqueid: $responsible}) "
				+ "FOREACH (x IN CASE WHEN r IS NULL THEN [] ELSE [r] END | CREATE (x)-[:IS_RESPONSIBLE]->(pc)) RETURN pc.provisioningconfigurationid AS id", params);
	}

	/** the configuration holds exactly the applications given (systemids, comma separated) */
	public static boolean saveProvisioningConfigurationApplication(DACConnection dacconnection, String provisioningconfigurationid, String applications,
			String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		Map<String, Object> params = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		params.put("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid);
		params.put("apps", split(applications));
		return write(dacconnection, "MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) SET pc += $initiator "
				+ "WITH pc OPTIONAL MATCH (pc)<-[old:HAS_PROVISIONINGCONFIGURATION]-() DELETE old WITH DISTINCT pc " + LINKAPPS, params);
	}

	/** adds, changes and removes custom properties; false when a name is not allowed */
	public static boolean saveProvisioningConfigurationProperties(DACConnection dacconnection, String provisioningconfigurationid,
			Map<String, String> addattributes, Map<String, String> modifyattributes, Map<String, String> deleteattributes, String actioninitiatoruniqueid,
			String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		if (!customs(addattributes) || !customs(modifyattributes) || !customs(deleteattributes)) return false;
		Map<String, Object> custom = new HashMap<String, Object>(addattributes);
		custom.putAll(modifyattributes);
		deleteattributes.keySet().forEach(k -> custom.put(k, null));
		Map<String, Object> params = initiator(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		params.put("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid);
		params.put("custom", custom);
		return write(dacconnection, "MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) SET pc += $custom, pc += $initiator "
				+ "RETURN pc.provisioningconfigurationid AS id", params);
	}

	public static boolean deleteProvisioningConfiguration(DACConnection dacconnection, String provisioningconfigurationid) {
		return write(dacconnection, "MATCH (pc:ProvisioningConfiguration {provisioningconfigurationid: $id}) WITH pc, pc.provisioningconfigurationid AS id "
				+ "DETACH DELETE pc RETURN id", new HashMap<String, Object>(Map.of("id", provisioningconfigurationid == null ? "" : provisioningconfigurationid)));
	}

	private static boolean general(String name, String type, String classname) {
		return name != null && !name.isBlank() && ProvisioningType.fromString(type) != null && classname != null && !classname.isBlank();
	}

	private static boolean customs(Map<String, String> attributes) {
		return attributes.keySet().stream().allMatch(k -> k.matches(LABEL) && !RESERVED.contains(k));
	}

	private static Map<String, Object> initiator(String uniqueid, String name, String uniqueidpropertyname, String objecttype) {
		Map<String, Object> initiator = new HashMap<String, Object>();
		initiator.put("actioninitiatoruniqueid", uniqueid);
		initiator.put("actioninitiatorname", name);
		initiator.put("actioninitiatoruniqueidpropertyname", uniqueidpropertyname);
		initiator.put("actioninitiatorobjecttype", objecttype);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("initiator", initiator);
		return params;
	}

	/** true when the statement returned the configuration's id */
	private static boolean write(DACConnection dacconnection, String statement, Map<String, Object> params) {
		try {
			return db(dacconnection).getString(statement, "id", params) != null;
		} catch (Exception e) {
			log.error("write()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	private static List<String> split(String list) {
		List<String> values = new ArrayList<String>();
		if (list != null) Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(values::add);
		return values;
	}

	private static Graph db(DACConnection dacconnection) {
		return dacconnection.dacsystemdb().db();
	}
}
