// Stands in for the provisioning extension's per-person role evaluation (library not in the tree): from the
// roles a person gained or lost and the permissions they grant, works out which account and permission tasks
// to request or withdraw, against the person's accounts and open tasks in the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Record;

public class ProvisioningRolePerson {

	private final String globaluniqueid;
	private final Graph database;
	private final Set<String> addedroles = new HashSet<String>();
	private final Set<String> removedroles = new HashSet<String>();
	private final Set<SecurityObject> permissionstoadd = new HashSet<SecurityObject>();
	private final Set<SecurityObject> permissionstoremove = new HashSet<SecurityObject>();

	private final Set<String> removerequestedaccounttasks = new HashSet<String>();
	private final Set<String> removerequestedpermissiontasks = new HashSet<String>();
	private final Set<String> requestaccountsystemids = new HashSet<String>();
	private final Set<String> allrequestedaccountsystemids = new HashSet<String>();
	private final Map<String, Set<SecurityObject>> requestpermissions = new HashMap<String, Set<SecurityObject>>();

	public ProvisioningRolePerson(String globaluniqueid, Graph database) {
		this.globaluniqueid = globaluniqueid;
		this.database = database;
	}

	public String getGlobaluniqueid() {
		return globaluniqueid;
	}

	/** a HAS_ROLE relation of the person was created (role added) or deleted (role removed) */
	public void addRole(String roleglobaluniqueid, EventDTO.EventType type) {
		if (type == EventDTO.EventType.CREATE_RELATION) addedroles.add(roleglobaluniqueid);
		else if (type == EventDTO.EventType.DELETE_RELATION) removedroles.add(roleglobaluniqueid);
	}

	/** a role of the person changed its contents */
	public void addRole(Role role) {
		if ("add".equals(role.getAction())) addedroles.add(role.getGlobaluniqueid());
		else removedroles.add(role.getGlobaluniqueid());
	}

	public Set<String> getAllRoles() {
		Set<String> all = new HashSet<String>(addedroles);
		all.addAll(removedroles);
		return all;
	}

	public Set<String> getAddedRoles() {
		return addedroles;
	}

	public Set<String> getRemovedRoles() {
		return removedroles;
	}

	public void addPermissionsToAdd(Set<SecurityObject> securityobjects) {
		permissionstoadd.addAll(securityobjects);
	}

	public void addPermissionsToRemove(Set<SecurityObject> securityobjects) {
		permissionstoremove.addAll(securityobjects);
	}

	/**
	 * Compares the permissions to add and remove with what the person has: a permission the account already holds
	 * (add) or does not hold (remove) needs nothing; an open task for the opposite action is withdrawn instead; an
	 * open task for the same action is kept. A permission in a system without an account or an "add" account task
	 * asks for an account.
	 */
	public void evaluateAccountAndPermission() {
		Map<String, String> accounts = new HashMap<String, String>();
		Set<String> held = new HashSet<String>();
		Map<String, String> opentasks = new HashMap<String, String>();
		for (Record r : RequestedProvisioningTask.query(database, "MATCH (p:Person {globaluniqueid: $guid}) "
				+ "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(app:Application) "
				+ "OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so:SecurityObject) "
				+ "RETURN app.systemid AS systemid, a.globaluniqueid AS account, collect(so.globaluniqueid) AS held",
				RequestedProvisioningTask.params("guid", globaluniqueid))) {
			if (RequestedProvisioningTask.string(r, "systemid") == null) continue;
			accounts.put(RequestedProvisioningTask.string(r, "systemid"), RequestedProvisioningTask.string(r, "account"));
			r.get("held").asList().forEach(o -> held.add(String.valueOf(o)));
		}
		for (Record r : RequestedProvisioningTask.query(database, "MATCH (p:Person {globaluniqueid: $guid})-[:HAS_REQUESTEDACCOUNTTASK]->"
				+ "(rat:RequestedAccountTask {action: 'add'})<-[:OWNS_REQUESTEDACCOUNTTASK]-(app:Application) RETURN app.systemid AS systemid",
				RequestedProvisioningTask.params("guid", globaluniqueid))) {
			allrequestedaccountsystemids.add(RequestedProvisioningTask.string(r, "systemid"));
		}
		for (Record r : RequestedProvisioningTask.query(database, "MATCH (p:Person {globaluniqueid: $guid})-[:HAS_SECURITYPRINCIPAL|HAS_REQUESTEDACCOUNTTASK]->()"
				+ "-[:HAS_REQUESTEDPERMISSIONTASK]->(t:RequestedPermissionTask)-[:HAS_REQUESTEDPERMISSION]->(so:SecurityObject) "
				+ "RETURN t.globaluniqueid AS task, t.action + ':' + so.globaluniqueid AS key", RequestedProvisioningTask.params("guid", globaluniqueid))) {
			opentasks.put(RequestedProvisioningTask.string(r, "key"), RequestedProvisioningTask.string(r, "task"));
		}
		for (SecurityObject so : permissionstoadd) {
			if (held.contains(so.getGlobaluniqueid()) || opentasks.containsKey("add:" + so.getGlobaluniqueid())) continue;
			if (withdraw(opentasks.get("remove:" + so.getGlobaluniqueid()))) continue;
			requestpermissions.computeIfAbsent(so.getSystemid(), k -> new HashSet<SecurityObject>()).add(so);
			if (accounts.get(so.getSystemid()) == null && !allrequestedaccountsystemids.contains(so.getSystemid())) {
				requestaccountsystemids.add(so.getSystemid());
			}
		}
		allrequestedaccountsystemids.addAll(requestaccountsystemids);
		for (SecurityObject so : permissionstoremove) {
			if (withdraw(opentasks.get("add:" + so.getGlobaluniqueid()))) continue;
			if (!held.contains(so.getGlobaluniqueid()) || opentasks.containsKey("remove:" + so.getGlobaluniqueid())) continue;
			requestpermissions.computeIfAbsent(so.getSystemid(), k -> new HashSet<SecurityObject>()).add(so);
		}
	}

	private boolean withdraw(String task) {
		if (task == null) return false;
		removerequestedpermissiontasks.add(task);
		return true;
	}

	public Set<String> getRemoveRequestedAccountTasks() {
		return removerequestedaccounttasks;
	}

	public Set<String> getRemoveRequestedPermissionTasks() {
		return removerequestedpermissiontasks;
	}

	public boolean hasAccountRequests() {
		return !requestaccountsystemids.isEmpty();
	}

	public Set<String> getRequestAccountSystemids() {
		return requestaccountsystemids;
	}

	/** systems where the person has an "add" account task, existing or requested now */
	public Set<String> getAllRequestedAccountSystemids() {
		return allrequestedaccountsystemids;
	}

	public boolean hasPermissionRequests() {
		return !requestpermissions.isEmpty();
	}

	public Map<String, Set<SecurityObject>> getRequestPermissions() {
		return requestpermissions;
	}

	public boolean hasAddPermissionRequests() {
		return requestpermissions.values().stream().flatMap(Set::stream).anyMatch(so -> "add".equals(so.getAction()));
	}

	public boolean hasRemovePermissionRequests() {
		return requestpermissions.values().stream().flatMap(Set::stream).anyMatch(so -> "remove".equals(so.getAction()))
				|| !removerequestedpermissiontasks.isEmpty();
	}
}
