// Stands in for the graph plugin's SearchDetail: how a ParameterBox criterion compares a property.
package de.melvinia.plugin.neo4j.container.base;

public enum SearchDetail {
	CONTAIN("CONTAINS"), EQUAL("="), NOT_EQUAL("<>"), STARTS_WITH("STARTS WITH");

	private final String operator;

	SearchDetail(String operator) {
		this.operator = operator;
	}

	/** the Cypher operator of this comparison */
	public String operator() {
		return operator;
	}
}
