// Stands in for the provisioning extension's base of the requested tasks (library not in the tree):
// common fields of RequestedAccountTask / RequestedPermissionTask / RequestedSecurityObjectTask nodes and
// the status update that follows a task handler call, on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.neo4j.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.driver.Record;
import org.neo4j.driver.Value;

public abstract class RequestedProvisioningTask {

	protected static final Logger log = LogManager.getLogger(RequestedProvisioningTask.class);

	protected String globaluniqueid;
	protected String systemid;
	protected HashMap<String, String> properties = new HashMap<String, String>();

	public String getGlobaluniqueid() {
		return globaluniqueid;
	}

	public String getSystemid() {
		return systemid;
	}

	/** all properties of the task node as strings */
	public HashMap<String, String> getProperties() {
		return properties;
	}

	public String getDisplayname() {
		return properties.get("displayname");
	}

	/**
	 * Sets the status of a task after its handler ran; the handler's object properties are stored with the prefix
	 * "object_", the display name when given. False when no task has this globaluniqueid or the update fails.
	 */
	public static Boolean modifyRequestedProvisioningTask(DACConnection dacconnection, String globaluniqueid, String status,
			HashMap<String, String> objectproperties, String displayname) {
		HashMap<String, Object> object = new HashMap<String, Object>();
		if (objectproperties != null) objectproperties.forEach((k, v) -> object.put("object_" + k, v));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("guid", globaluniqueid);
		params.put("status", status);
		params.put("object", object);
		params.put("displayname", displayname);
		try {
			String guid = dacconnection.dacsystemdb().db().getString("MATCH (t) WHERE (t:RequestedAccountTask OR t:RequestedPermissionTask OR t:RequestedSecurityObjectTask) "
					+ "AND t.globaluniqueid = $guid SET t += $object, t.status = $status, t.modified = toString(datetime()), "
					+ "t.displayname = coalesce($displayname, t.displayname) RETURN t.globaluniqueid AS guid", "guid", params);
			return guid != null;
		} catch (Exception e) {
			log.error("modifyRequestedProvisioningTask()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** sets status on the tasks with the label whose property has the value; false on error */
	static Boolean setStatusByProperty(DACConnection dacconnection, String label, String propertyname, String propertyvalue, String status) {
		return run(dacconnection.dacsystemdb().db(), "MATCH (t:" + label + ") WHERE t[$property] = $value SET t.status = $status, t.modified = toString(datetime())",
				params("property", propertyname, "value", propertyvalue, "status", status));
	}

	/** adds the task to the list of the key (e.g. person globaluniqueid), creating the list */
	public static void addOrUpdateMap(String key, RequestedPermissionTask task, Map<String, List<RequestedPermissionTask>> map) {
		map.computeIfAbsent(key, k -> new ArrayList<RequestedPermissionTask>()).add(task);
	}

	static HashMap<String, String> strings(Value node) {
		HashMap<String, String> hm = new HashMap<String, String>();
		if (node == null || node.isNull()) return hm;
		node.asMap().forEach((k, v) -> {
			if (v != null) hm.put(k, String.valueOf(v));
		});
		return hm;
	}

	static String string(Record record, String key) {
		Value v = record.get(key);
		return v == null || v.isNull() ? null : v.asObject().toString();
	}

	static List<Record> query(Graph database, String statement, Map<String, Object> params) {
		try {
			return database.execute(statement, params);
		} catch (Exception e) {
			log.error("query()...[ERROR]: " + e.getMessage());
			return new ArrayList<Record>();
		}
	}

	static boolean run(Graph database, String statement, Map<String, Object> params) {
		try {
			database.execute(statement, params);
			return true;
		} catch (Exception e) {
			log.error("run()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] instanceof Set ? new ArrayList<Object>((Set<?>) kv[i + 1]) : kv[i + 1]);
		return m;
	}

	/** status a task gets after its handler ran, by the provisioning type of the configuration */
	static String statusAfter(ProvisioningConfiguration provisioningconfiguration, String action, boolean add) {
		ProvisioningConfiguration.ProvisioningType type = provisioningconfiguration.getType(action);
		if (type == null) return "error";
		switch (type) {
		case INTERNAL:
			return add ? "created" : "done";
		case AUTOMATIC:
			return add ? "createdinapplication" : "done";
		default:
			return "notified";
		}
	}
}
