// Stands in for the provisioning extension's Account model (library not in the tree): the account (or the
// requested account task standing for it) a permission task hangs on, read from the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.List;

import org.neo4j.driver.Record;

public class Account {

	private final String globaluniqueid;
	private final String name;
	private final String systemid;
	private final boolean requestedaccounttask;
	private final RequestedAccountTask.Status status;

	Account(String globaluniqueid, String name, String systemid, boolean requestedaccounttask, String status) {
		this.globaluniqueid = globaluniqueid;
		this.name = name;
		this.systemid = systemid;
		this.requestedaccounttask = requestedaccounttask;
		this.status = RequestedAccountTask.Status.fromString(status);
	}

	public String getGlobaluniqueid() {
		return globaluniqueid;
	}

	public String getName() {
		return name;
	}

	public String getSystemid() {
		return systemid;
	}

	public boolean isRequestedAccountTask() {
		return requestedaccounttask;
	}

	/** status of the requested account task (null for an account) */
	public RequestedAccountTask.Status getStatus() {
		return status;
	}

	/** properties of the account with its "label" and "systemid"; empty when there is no such account */
	public static HashMap<String, String> getAccountHashMap(Graph database, String globaluniqueid) {
		List<Record> records = RequestedProvisioningTask.query(database, "MATCH (a:Account {globaluniqueid: $guid}) "
				+ "OPTIONAL MATCH (app:Application)-[:OWNS_ACCOUNT]->(a) RETURN a, app.systemid AS systemid LIMIT 1",
				RequestedProvisioningTask.params("guid", globaluniqueid));
		HashMap<String, String> hm = new HashMap<String, String>();
		if (!records.isEmpty()) {
			hm = RequestedProvisioningTask.strings(records.get(0).get("a"));
			hm.put("label", "Account");
			String systemid = RequestedProvisioningTask.string(records.get(0), "systemid");
			if (systemid != null) hm.put("systemid", systemid);
		}
		return hm;
	}
}
