// Stands in for the provisioning extension's RequestedAccountTask model (library not in the tree):
// (:Application)-[:OWNS_REQUESTEDACCOUNTTASK]->(:RequestedAccountTask:ProvisioningRequest)<-[:HAS_REQUESTEDACCOUNTTASK]-(target)
// on the system database.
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

public class RequestedAccountTask extends RequestedProvisioningTask {

	public enum Status {
		OPEN, WAITING, PLANNED, CREATED, CREATEDINAPPLICATION, NOTIFIED, EXECUTIONCONFIRMED, DONE, ERROR;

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
		ADD("add", "addAccount"), MODIFY("modify", "modifyAccount"), MODIFYPASSWORD("modifypassword", "modifyAccountPassword"),
		MODIFYSTATUS("modifystatus", "modifyAccountStatus"), MODIFYTYPE("modifytype", "modifyAccountType"), RENAME("rename", "renameAccount"),
		RECONCILE("reconcile", "reconcileAccount"), MOVE("move", "moveAccount"), REMOVE("remove", "removeAccount"),
		CUSTOM("custom", "customAccountCommand");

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

		/** the task handler method of this action */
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

	private Status status;
	private Action action;
	private String targetnodelabel;
	private String targetnodeglobaluniqueid;

	/** a new task (not yet stored) for the target node, e.g. ("7", ADD, "Person", guid, null) */
	public RequestedAccountTask(String systemid, Action action, String targetnodelabel, String targetnodeglobaluniqueid, HashMap<String, String> properties) {
		this(UUID.randomUUID().toString(), null, systemid, action, Status.OPEN, targetnodelabel, targetnodeglobaluniqueid, null, null, null, null, properties);
	}

	/**
	 * a new task (not yet stored) on the object (account) with its globaluniqueid and name, for the target node;
	 * null values are left out
	 */
	public RequestedAccountTask(String globaluniqueid, String uniqueid, String systemid, Action action, Status status, String targetnodelabel,
			String targetnodeglobaluniqueid, String objectglobaluniqueid, String objectname, String description, String displayname,
			Map<String, String> properties) {
		this.globaluniqueid = globaluniqueid;
		this.systemid = systemid;
		this.action = action;
		this.status = status;
		this.targetnodelabel = targetnodelabel;
		this.targetnodeglobaluniqueid = targetnodeglobaluniqueid;
		if (properties != null) this.properties.putAll(properties);
		put("uniqueid", uniqueid);
		put("object_globaluniqueid", objectglobaluniqueid);
		put("object_name", objectname);
		put("description", description);
		put("displayname", displayname);
	}

	private void put(String name, String value) {
		if (value != null && !value.isEmpty()) properties.put(name, value);
	}

	private RequestedAccountTask(Record record) {
		this.properties = strings(record.get("t"));
		this.globaluniqueid = properties.get("globaluniqueid");
		this.systemid = string(record, "systemid");
		this.status = Status.fromString(properties.get("status"));
		this.action = Action.fromString(properties.get("action"));
		this.targetnodeglobaluniqueid = string(record, "target");
		// a task on an existing account is about that account
		if (string(record, "account") != null) properties.putIfAbsent("object_globaluniqueid", string(record, "account"));
	}

	public Status getStatus() {
		return status;
	}

	public Action getAction() {
		return action;
	}

	/** globaluniqueid of the person the task is for (getting the account, or owning it) */
	public String getTargenodeglobaluniqueid() {
		return targetnodeglobaluniqueid;
	}

	/** the task with its system, its person (directly or through the account it hangs on) and that account */
	private static final String LOAD = "MATCH (t:RequestedAccountTask) WHERE t.globaluniqueid IN $guids "
			+ "OPTIONAL MATCH (app:Application)-[:OWNS_REQUESTEDACCOUNTTASK]->(t) OPTIONAL MATCH (p:Person)-[:HAS_REQUESTEDACCOUNTTASK]->(t) "
			+ "OPTIONAL MATCH (owner:Person)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_REQUESTEDACCOUNTTASK]->(t) "
			+ "RETURN t, app.systemid AS systemid, coalesce(p.globaluniqueid, owner.globaluniqueid) AS target, a.globaluniqueid AS account";

	public static RequestedAccountTask getByGUID(Graph database, String globaluniqueid) {
		return getByGUIDs(database, Set.of(globaluniqueid)).get(globaluniqueid);
	}

	public static Map<String, RequestedAccountTask> getByGUIDs(Graph database, Set<String> globaluniqueids) {
		Map<String, RequestedAccountTask> tasks = new HashMap<String, RequestedAccountTask>();
		for (Record r : query(database, LOAD, params("guids", globaluniqueids))) {
			RequestedAccountTask rat = new RequestedAccountTask(r);
			tasks.put(rat.getGlobaluniqueid(), rat);
		}
		return tasks;
	}

	/** sets the status of the account tasks below the task (HAS_REQUESTEDACCOUNTTASK) that have oldstatus */
	public static Boolean modifyTasksAssignedToRequestedAccountTask(Graph database, String globaluniqueid, String status, String oldstatus) {
		return run(database, "MATCH (:RequestedAccountTask {globaluniqueid: $guid})-[:HAS_REQUESTEDACCOUNTTASK]->(sub:RequestedAccountTask {status: $oldstatus}) "
				+ "SET sub.status = $status", params("guid", globaluniqueid, "status", status, "oldstatus", oldstatus));
	}

	public static Boolean removeRequestedAccountTasks(Graph database, Set<String> globaluniqueids) {
		return run(database, "MATCH (t:RequestedAccountTask) WHERE t.globaluniqueid IN $guids DETACH DELETE t", params("guids", globaluniqueids));
	}

	/** stores the tasks below their application and target node; the created globaluniqueids, null on error */
	public static List<String> createRequestedAccountTasks(Graph database, List<RequestedAccountTask> tasks) {
		List<String> created = new ArrayList<String>();
		for (RequestedAccountTask t : tasks) {
			String guid = t.createRequestedAccountTask(database);
			if (guid == null) return null;
			created.add(guid);
		}
		return created;
	}

	/**
	 * Stores the task below its application (and its target node when that exists); its globaluniqueid, null when
	 * the application is missing or on error.
	 */
	public String createRequestedAccountTask(Graph database) {
		Map<String, Object> params = params("guid", globaluniqueid, "systemid", systemid, "action", action.toString(), "status", status.toString(),
				"target", targetnodeglobaluniqueid, "props", new HashMap<String, Object>(properties));
		try {
			return database.getString("MATCH (app:Application {systemid: $systemid}) CREATE (app)-[:OWNS_REQUESTEDACCOUNTTASK]->(t:RequestedAccountTask:ProvisioningRequest) "
					+ "SET t += $props, t.globaluniqueid = $guid, t.action = $action, t.status = $status, t.objecttype = 'Node', t.objectlabel = 'Account', "
					+ "t.created = toString(datetime()) WITH t OPTIONAL MATCH (target:" + targetnodelabel.replace("`", "") + " {globaluniqueid: $target}) "
					+ "FOREACH (x IN CASE WHEN target IS NULL THEN [] ELSE [target] END | CREATE (x)-[:HAS_REQUESTEDACCOUNTTASK]->(t)) "
					+ "RETURN DISTINCT t.globaluniqueid AS guid", "guid", params);
		} catch (Exception e) {
			log.error("createRequestedAccountTask()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	public static Boolean setStatusByProperty(DACConnection dacconnection, String propertyname, String propertyvalue, String status) {
		return setStatusByProperty(dacconnection, "RequestedAccountTask", propertyname, propertyvalue, status);
	}

	/**
	 * Deletes the open or waiting "add" account tasks of the persons that no longer have an "add" permission task
	 * below them. The deleted globaluniqueids with their systemids; null on error.
	 */
	public static Map<String, String> removeTaskForPersonWithNoRequest(Graph database, Set<ProvisioningRolePerson> persons) {
		List<String> guids = new ArrayList<String>();
		persons.forEach(p -> guids.add(p.getGlobaluniqueid()));
		try {
			return database.getHashMap("MATCH (p:Person)-[:HAS_REQUESTEDACCOUNTTASK]->(t:RequestedAccountTask {action: 'add'})<-[:OWNS_REQUESTEDACCOUNTTASK]-(app:Application) "
					+ "WHERE p.globaluniqueid IN $guids AND t.status IN ['open', 'waiting'] "
					+ "AND NOT (t)-[:HAS_REQUESTEDPERMISSIONTASK]->(:RequestedPermissionTask {action: 'add'}) "
					+ "WITH t, t.globaluniqueid AS guid, app.systemid AS systemid DETACH DELETE t RETURN guid, systemid", "guid", "systemid", params("guids", guids));
		} catch (Exception e) {
			log.error("removeTaskForPersonWithNoRequest()...[ERROR]: " + e.getMessage());
			return null;
		}
	}
}
