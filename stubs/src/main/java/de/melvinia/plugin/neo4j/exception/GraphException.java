// Stands in for the graph plugin's GraphException: a failed Cypher statement or lost connection
// to the system database (Neo4j).
package de.melvinia.plugin.neo4j.exception;

public class GraphException extends Exception {

	private static final long serialVersionUID = 1L;

	public GraphException(String message) {
		super(message);
	}

	public GraphException(String message, Throwable cause) {
		super(message, cause);
	}
}
