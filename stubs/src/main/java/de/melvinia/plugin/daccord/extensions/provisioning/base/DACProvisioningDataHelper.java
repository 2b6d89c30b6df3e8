// Stands in for the provisioning extension's data helper (library not in the tree): persons, systems and task
// assignees on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACConnection;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACProvisioningDataHelper {

	private static final Logger log = LogManager.getLogger(DACProvisioningDataHelper.class);

	/** properties of the person; empty when there is none */
	public static HashMap<String, String> getPerson(DACConnection dacconnection, String personglobaluniqueid) {
		return properties(dacconnection, "Person", "globaluniqueid", personglobaluniqueid);
	}

	/** properties of the application (system) */
	public static HashMap<String, String> getSystemHashMap(DACConnection dacconnection, String systemid) {
		return properties(dacconnection, "Application", "systemid", systemid);
	}

	/**
	 * The person a manual task goes to: for assignee type "custom" the person with the given globaluniqueid,
	 * otherwise the person related to the application of the systemid by IS_&lt;TYPE&gt; (e.g. "owner": IS_OWNER).
	 * Empty when there is none.
	 */
	public static HashMap<String, String> getAssignee(DACConnection dacconnection, String relevantid, String assigneetype) {
		if ("custom".equalsIgnoreCase(assigneetype)) return getPerson(dacconnection, relevantid);
		HashMap<String, String> hm = new HashMap<String, String>();
		try {
			String guid = dacconnection.dacsystemdb().db().getString("MATCH (p:Person)-[r]->(:Application {systemid: $systemid}) "
					+ "WHERE type(r) = 'IS_' + toUpper($type) RETURN p.globaluniqueid AS guid LIMIT 1", "guid", Map.of("systemid", relevantid, "type", assigneetype));
			if (guid != null) hm = getPerson(dacconnection, guid);
		} catch (Exception e) {
			log.error("getAssignee()...[ERROR]: " + e.getMessage());
		}
		return hm;
	}

	public static boolean addAssigneeRelationToRequestedAccountTask(DACConnection dacconnection, String taskglobaluniqueid, String personglobaluniqueid) {
		return assign(dacconnection, "RequestedAccountTask", taskglobaluniqueid, personglobaluniqueid);
	}

	public static boolean addAssigneeRelationToRequestedPermissionTask(DACConnection dacconnection, String taskglobaluniqueid, String personglobaluniqueid) {
		return assign(dacconnection, "RequestedPermissionTask", taskglobaluniqueid, personglobaluniqueid);
	}

	/** (person)-[:IS_ASSIGNEE]->(task); false when one of them is missing */
	private static boolean assign(DACConnection dacconnection, String label, String taskglobaluniqueid, String personglobaluniqueid) {
		try {
			return dacconnection.dacsystemdb().db().getString("MATCH (t:" + label + " {globaluniqueid: $task}) MATCH (p:Person {globaluniqueid: $person}) "
					+ "MERGE (p)-[:IS_ASSIGNEE]->(t) RETURN t.globaluniqueid AS guid", "guid",
					Map.of("task", taskglobaluniqueid == null ? "" : taskglobaluniqueid, "person", personglobaluniqueid == null ? "" : personglobaluniqueid)) != null;
		} catch (Exception e) {
			log.error("assign()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	private static HashMap<String, String> properties(DACConnection dacconnection, String label, String property, String value) {
		try {
			return dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap(label, property, value);
		} catch (Exception e) {
			log.error("properties()...[ERROR]: " + e.getMessage());
			return new HashMap<String, String>();
		}
	}
}
