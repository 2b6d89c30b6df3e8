// Part of the replacement of the system accounts extension: the permission changes to provision -- pairs of persons
// (uniqueid) and security objects (uniqueid) marked to be created or deleted (TO_BE_PROVISIONED relation with the
// action and the initiator), for a provisioning run to carry out.
package de.melvinia.plugin.daccord.extensions.accounts.dac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.exception.GraphException;

public class DACAccountsProvisioningHelper extends DACAccountsDataHelper {

	private static final Logger log = LogManager.getLogger(DACAccountsProvisioningHelper.class);

	public DACAccountsProvisioningHelper(DACSession dacsession) {
		super(dacsession);
	}

	/** pids[i] gets rids[i] (comma separated lists of the same length) */
	public boolean setRelationsToCreate(String pidlist, String ridlist, ActionInitiatorObject ai) {
		return mark(pidlist, ridlist, "create", ai);
	}

	/** pids[i] loses rids[i] */
	public boolean setRelationsToDelete(String pidlist, String ridlist, ActionInitiatorObject ai) {
		return mark(pidlist, ridlist, "delete", ai);
	}

	private boolean mark(String pidlist, String ridlist, String action, ActionInitiatorObject ai) {
		if (pidlist == null || ridlist == null) return false;
		String[] pids = pidlist.split(",");
		String[] rids = ridlist.split(",");
		if (pids.length != rids.length) {
			log.error("mark()...{} persons but {} permissions", pids.length, rids.length);
			return false;
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < pids.length; i++) rows.add(Map.of("p", pids[i].trim(), "r", rids[i].trim()));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rows", rows);
		params.put("action", action);
		params.put("initiator", ai == null ? Map.of() : ai.asMap());
		try {
			db().execute("UNWIND $rows AS row MATCH (p:Person {uniqueid: row.p}) MATCH (so:SecurityObject {uniqueid: row.r}) "
					+ "MERGE (p)-[rel:TO_BE_PROVISIONED]->(so) SET rel += $initiator, rel.action = $action, rel.created = toString(localdatetime())", params);
			return true;
		} catch (GraphException e) {
			log.error("mark()...{}", e.getMessage());
			return false;
		}
	}
}
