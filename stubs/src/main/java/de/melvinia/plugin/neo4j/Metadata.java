// Stands in for the graph plugin's Metadata: flags (e.g. SKIP_EVENTHANDLING) and action objects
// (e.g. the initiator) handed to Neo4j as the transaction metadata of a statement.
package de.melvinia.plugin.neo4j;

import java.util.HashMap;
import java.util.Map;

import de.melvinia.plugin.neo4j.actionobject.ActionObject;

public class Metadata {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public Metadata(String flag) {
		if (flag != null) values.put(flag, Boolean.TRUE);
	}

	public Metadata(ActionObject... actionobjects) {
		if (actionobjects == null) return;
		for (ActionObject actionobject : actionobjects) {
			if (actionobject != null) values.put(actionobject.getType(), actionobject.asMap());
		}
	}

	public boolean hasFlag(String flag) {
		return Boolean.TRUE.equals(values.get(flag));
	}

	public Map<String, Object> asMap() {
		return values;
	}
}
