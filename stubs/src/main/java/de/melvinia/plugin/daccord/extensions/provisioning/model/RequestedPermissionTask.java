// Stands in for the provisioning extension's RequestedPermissionTask model (library not in the tree):
// (Account|RequestedAccountTask)-[:HAS_REQUESTEDPERMISSIONTASK]->(:RequestedPermissionTask)-[:HAS_REQUESTEDPERMISSION]->
// (SecurityObject|RequestedSecurityObjectTask) on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.neo4j.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.neo4j.driver.Record;

public class RequestedPermissionTask extends RequestedProvisioningTask {

	public enum Status {
		OPEN, WAITING, NOTIFIED, EXECUTIONCONFIRMED, DONE, ERROR;

		public static Status fromString(String value) {
			for (Status s : values()) {
				if (s.name().equalsIgnoreCase(value)) return s;
			}
			return null;
		}

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	public enum Action {
		ADD("add", "addPermission"), REMOVE("remove", "removePermission");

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
			return statusAfter(provisioningconfiguration, action, false);
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Status status;
	private Action action;
	private Account account;
	private String permissiontype;
	private String permissionglobaluniqueid;
	private String permissionname;
	private String targetnodelabel;
	private String targetnodeglobaluniqueid;

	/** a new task (not yet stored) granting or removing the security object for the target node (a person) */
	public RequestedPermissionTask(String systemid, Action action, Status status, String securityobjectglobaluniqueid, String targetnodelabel,
			String targetnodeglobaluniqueid) {
		this.globaluniqueid = UUID.randomUUID().toString();
		this.systemid = systemid;
		this.action = action;
		this.status = status;
		this.permissiontype = "SecurityObject";
		this.permissionglobaluniqueid = securityobjectglobaluniqueid;
		this.targetnodelabel = targetnodelabel;
		this.targetnodeglobaluniqueid = targetnodeglobaluniqueid;
	}

	private RequestedPermissionTask(Record r) {
		this.properties = strings(r.get("t"));
		this.globaluniqueid = properties.get("globaluniqueid");
		this.systemid = string(r, "systemid");
		this.status = Status.fromString(properties.get("status"));
		this.action = Action.fromString(properties.get("action"));
		List<Object> parentlabels = r.get("parentlabels").isNull() ? List.of() : r.get("parentlabels").asList();
		HashMap<String, String> parent = strings(r.get("parent"));
		this.account = new Account(parent.get("globaluniqueid"), parent.getOrDefault("name", parent.get("object_name")), systemid,
				parentlabels.contains("RequestedAccountTask"), parent.get("status"));
		List<Object> permlabels = r.get("permlabels").isNull() ? List.of() : r.get("permlabels").asList();
		this.permissiontype = permlabels.contains("SecurityObject") ? "SecurityObject" : permlabels.contains("RequestedSecurityObjectTask") ? "RequestedSecurityObjectTask" : "";
		this.permissionglobaluniqueid = string(r, "permguid");
		this.permissionname = string(r, "permname");
	}

	public Status getStatus() {
		return status;
	}

	public Action getAction() {
		return action;
	}

	/** the account or requested account task the task hangs on */
	public Account getAccount() {
		return account;
	}

	/** "SecurityObject" or "RequestedSecurityObjectTask" */
	public String getPermissionType() {
		return permissiontype;
	}

	public String getPermissionglobaluniqueid() {
		return permissionglobaluniqueid;
	}

	public String getPermissionName() {
		return permissionname;
	}

	private static final String RETURN = "OPTIONAL MATCH (parent)-[:HAS_REQUESTEDPERMISSIONTASK]->(t) WHERE parent:Account OR parent:RequestedAccountTask "
			+ "OPTIONAL MATCH (app:Application)-[:OWNS_ACCOUNT|OWNS_REQUESTEDACCOUNTTASK]->(parent) "
			+ "OPTIONAL MATCH (t)-[:HAS_REQUESTEDPERMISSION]->(perm) "
			+ "RETURN t, parent, labels(parent) AS parentlabels, app.systemid AS systemid, perm.globaluniqueid AS permguid, perm.name AS permname, labels(perm) AS permlabels";

	private static Map<String, RequestedPermissionTask> load(Graph database, String match, Map<String, Object> params) {
		Map<String, RequestedPermissionTask> tasks = new HashMap<String, RequestedPermissionTask>();
		for (Record r : query(database, match + RETURN, params)) {
			RequestedPermissionTask rpt = new RequestedPermissionTask(r);
			tasks.put(rpt.getGlobaluniqueid(), rpt);
		}
		return tasks;
	}

	public static Map<String, RequestedPermissionTask> getByGUIDs(Graph database, Set<String> globaluniqueids) {
		return load(database, "MATCH (t:RequestedPermissionTask) WHERE t.globaluniqueid IN $guids ", params("guids", globaluniqueids));
	}

	/** the permission tasks below the requested account task */
	public static Map<String, RequestedPermissionTask> getByAssignedRequestedAccountTask(Graph database, String requestedaccounttaskglobaluniqueid) {
		return load(database, "MATCH (:RequestedAccountTask {globaluniqueid: $guid})-[:HAS_REQUESTEDPERMISSIONTASK]->(t:RequestedPermissionTask) ",
				params("guid", requestedaccounttaskglobaluniqueid));
	}

	/** sets the waiting permission tasks below the requested account task to status */
	public static Boolean modifyWaitingTasksAssignedToRequestedAccountTask(Graph database, String requestedaccounttaskglobaluniqueid, String status) {
		return run(database, "MATCH (:RequestedAccountTask {globaluniqueid: $guid})-[:HAS_REQUESTEDPERMISSIONTASK]->(t:RequestedPermissionTask {status: 'waiting'}) "
				+ "SET t.status = $status", params("guid", requestedaccounttaskglobaluniqueid, "status", status));
	}

	/**
	 * Sets the status (and the display name when given) of the permission tasks below the account task that ask for
	 * the permission.
	 */
	public static Boolean modifyTasksAssignedToRequestedAccountTask(Graph database, String requestedaccounttaskglobaluniqueid,
			String permissionglobaluniqueid, String status, String displayname) {
		return run(database, "MATCH (parent {globaluniqueid: $guid})-[:HAS_REQUESTEDPERMISSIONTASK]->(t:RequestedPermissionTask)"
				+ "-[:HAS_REQUESTEDPERMISSION]->({globaluniqueid: $perm}) SET t.status = $status, t.displayname = coalesce($displayname, t.displayname)",
				params("guid", requestedaccounttaskglobaluniqueid, "perm", permissionglobaluniqueid, "status", status, "displayname", displayname));
	}

	public static Boolean removeRequestedPermissionTasks(Graph database, Set<String> globaluniqueids) {
		return run(database, "MATCH (t:RequestedPermissionTask) WHERE t.globaluniqueid IN $guids DETACH DELETE t", params("guids", globaluniqueids));
	}

	/**
	 * Stores the tasks of each person below the person's account in the task's system, or below the person's
	 * "add" account task there when there is no account yet. Tasks with neither are left out. The created
	 * globaluniqueids, null on error.
	 */
	public static List<String> createRequestedPermissionTasks(Graph database, Map<String, List<RequestedPermissionTask>> tasks) {
		List<String> created = new ArrayList<String>();
		for (List<RequestedPermissionTask> list : tasks.values()) {
			for (RequestedPermissionTask t : list) {
				Map<String, Object> params = params("guid", t.globaluniqueid, "systemid", t.systemid, "action", t.action.toString(), "status",
						t.status.toString(), "target", t.targetnodeglobaluniqueid, "so", t.permissionglobaluniqueid);
				try {
					String guid = database.getString("MATCH (p:" + t.targetnodelabel.replace("`", "") + " {globaluniqueid: $target}) "
							+ "MATCH (app:Application {systemid: $systemid}) MATCH (so:SecurityObject {globaluniqueid: $so}) "
							+ "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(app) "
							+ "OPTIONAL MATCH (p)-[:HAS_REQUESTEDACCOUNTTASK]->(rat:RequestedAccountTask {action: 'add'})<-[:OWNS_REQUESTEDACCOUNTTASK]-(app) "
							+ "WITH so, coalesce(a, rat) AS parent LIMIT 1 WITH so, parent WHERE parent IS NOT NULL "
							+ "CREATE (parent)-[:HAS_REQUESTEDPERMISSIONTASK]->(t:RequestedPermissionTask:ProvisioningRequest {globaluniqueid: $guid, "
							+ "action: $action, status: $status, objecttype: 'Relation', objectlabel: 'HAS_PERMISSION', created: toString(datetime())})"
							+ "-[:HAS_REQUESTEDPERMISSION]->(so) RETURN t.globaluniqueid AS guid", "guid", params);
					if (guid != null) created.add(guid);
				} catch (Exception e) {
					log.error("createRequestedPermissionTasks()...[ERROR]: " + e.getMessage());
					return null;
				}
			}
		}
		return created;
	}

	public static Boolean setStatusByProperty(DACConnection dacconnection, String propertyname, String propertyvalue, String status) {
		return setStatusByProperty(dacconnection, "RequestedPermissionTask", propertyname, propertyvalue, status);
	}
}
