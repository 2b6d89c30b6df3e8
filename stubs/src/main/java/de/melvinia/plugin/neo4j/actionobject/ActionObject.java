// Stands in for the graph plugin's ActionObject: an object that describes who or what caused a
// change; it travels with a statement as Neo4j transaction metadata.
package de.melvinia.plugin.neo4j.actionobject;

import java.util.Map;

public abstract class ActionObject {

	/** the kind of this action object, the key it has in the transaction metadata */
	public abstract String getType();

	/** the values of this action object as transaction metadata */
	public abstract Map<String, Object> asMap();
}
