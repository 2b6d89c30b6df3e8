// Stands in for the provisioning extension's RequestedSecurityObjectTask model (library not in the tree):
// (:Application)-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(:RequestedSecurityObjectTask) on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Record;

public class RequestedSecurityObjectTask extends RequestedProvisioningTask {

	public enum Action {
		ADD("add", "addSecurityObject"), MODIFY("modify", "modifySecurityObject"), RENAME("rename", "renameSecurityObject"),
		RECONCILE("reconcile", "reconcileSecurityObject"), MOVE("move", "moveSecurityObject"), REMOVE("remove", "removeSecurityObject"),
		CUSTOM("custom", "customSecurityObjectCommand");

		private final String value;
		private final String methodname;

		Action(String value, String methodname) {
			this.value = value;
			this.methodname = methodname;
		}

		public static Action fromString(String value) {
			for (Action a : values()) {
				if (a.value.equalsIgnoreCase(value)) return a;
			}
			return null;
		}

		public String getMethodName() {
			return methodname;
		}

		public String getStatusNameAfterMethodInvocation(ProvisioningConfiguration provisioningconfiguration, String action) {
			return statusAfter(provisioningconfiguration, action, this == ADD);
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final Action action;

	private RequestedSecurityObjectTask(Record r) {
		this.properties = strings(r.get("t"));
		this.globaluniqueid = properties.get("globaluniqueid");
		this.systemid = string(r, "systemid");
		this.action = Action.fromString(properties.get("action"));
	}

	public Action getAction() {
		return action;
	}

	public static Map<String, RequestedSecurityObjectTask> getByGUIDs(Graph database, Set<String> globaluniqueids) {
		Map<String, RequestedSecurityObjectTask> tasks = new HashMap<String, RequestedSecurityObjectTask>();
		for (Record r : query(database, "MATCH (t:RequestedSecurityObjectTask) WHERE t.globaluniqueid IN $guids "
				+ "OPTIONAL MATCH (app:Application)-[:OWNS_REQUESTEDSECURITYOBJECTTASK]->(t) RETURN t, app.systemid AS systemid", params("guids", globaluniqueids))) {
			RequestedSecurityObjectTask rso = new RequestedSecurityObjectTask(r);
			tasks.put(rso.getGlobaluniqueid(), rso);
		}
		return tasks;
	}

	public static Boolean setStatusByProperty(DACConnection dacconnection, String propertyname, String propertyvalue, String status) {
		return setStatusByProperty(dacconnection, "RequestedSecurityObjectTask", propertyname, propertyvalue, status);
	}
}
