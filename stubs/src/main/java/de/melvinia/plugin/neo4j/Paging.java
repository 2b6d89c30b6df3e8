// Stands in for the graph plugin's Paging: runs a Cypher statement and returns one page of the
// result XML with its page information (page/count, pagecount, ...).
package de.melvinia.plugin.neo4j;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class Paging {

	private final Graph graph;

	public Paging(Graph graph) {
		this.graph = graph;
	}

	/** page counts from 1; the statement carries its values already (QueryParameters.replacePlaceholderParameter) */
	public XML getXML(String statement, String root, String node, int pagesize, int page) throws GraphException {
		XML xml = graph.getXML(statement, root, node);
		xml.setPagesize(pagesize);
		return xml.getPage(Math.max(page, 1));
	}
}
