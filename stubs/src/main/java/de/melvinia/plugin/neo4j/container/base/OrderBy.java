// Stands in for the graph plugin's OrderBy: the sort direction of a ParameterBox.
package de.melvinia.plugin.neo4j.container.base;

public enum OrderBy {
	ASC, DESC
}
