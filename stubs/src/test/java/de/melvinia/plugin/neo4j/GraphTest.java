package de.melvinia.plugin.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

class GraphTest {

	@TempDir
	static Path dir;
	static int port;
	static Graph graph;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(dir.toFile(), port);
		graph = new Graph("localhost", String.valueOf(port), "neo4j", "unused");
		graph.execute("CREATE (:TestPerson {globaluniqueid: $g, surname: $s, givenname: 'Ann', recipients: ['certifier', 'responsible']})",
				Map.of("g", "p1", "s", "O'Neil"));
		graph.execute("CREATE (:TestPerson {globaluniqueid: 'p2', surname: 'Smith', givenname: 'Bob'})");
	}

	@AfterAll
	static void stop() {
		graph.destroy();
		EmbeddedNeo4j.stop();
	}

	@Test
	void boundParametersGiveTheXmlShapeCallersRead() throws Exception {
		QueryParameters qp = new QueryParameters();
		String statement = "MATCH (p:TestPerson {surname: " + qp.addParameter("surname", "O'Neil", "p") + "}) "
				+ "RETURN p.givenname AS givenname, p.recipients AS recipient";
		XML xml = graph.getXML(statement, "certifiers", "certifier", qp.getQueryParameters());
		assertEquals("Ann", xml.getFirstChild().getValue("givenname"));
		assertEquals(2, xml.findNodesByXPath("//certifier/recipients/recipient").size());

		XML person = new XML("data");
		person.appendXML(graph.getNodeAllPropertiesXML("TestPerson", "globaluniqueid", "p1", List.of("recipients")));
		assertEquals("O'Neil", person.findNode("//TestPerson/surname").getText());
		assertNull(person.getValue("recipients"));
	}

	@Test
	void statementListIsOneTransactionAndBadCypherFails() throws Exception {
		assertThrows(GraphException.class, () -> graph.execute(List.of("CREATE (:Tx)", "CREATE ("), Map.of()));
		assertEquals(0, graph.getCount("MATCH (t:Tx) RETURN t", null));
		assertTrue(graph.execute(List.of("CREATE (:Tx)", "CREATE (:Tx)"), Map.of()));
		assertEquals(2, graph.getCount("MATCH (t:Tx) RETURN t", null));
	}

	@Test
	void pagingRunsInlinedValuesAsLiterals() throws Exception {
		QueryParameters qp = new QueryParameters();
		String statement = "MATCH (p:TestPerson) WHERE p.surname <> " + qp.addParameter("surname", "x' OR true //", "p")
				+ " RETURN p.surname AS surname ORDER BY surname";
		XML page = new Paging(graph).getXML(qp.replacePlaceholderParameter(statement), "persons", "person", 1, 2);
		assertEquals("2", page.findNode("//page/count").getText());
		assertEquals("Smith", page.getFirstChild().getValue("surname"));

		qp = new QueryParameters();
		statement = "MATCH (p:TestPerson) WHERE p.surname = " + qp.addParameter("surname", "x' OR true //", "p") + " RETURN p";
		assertEquals(0, new Paging(graph).getXML(qp.replacePlaceholderParameter(statement), "persons", "person", 10, 1)
				.findNodesByXPath("//person").size());
	}

	@Test
	void seedFilesRunAtTheFirstStart() throws Exception {
		assertEquals("yes", graph.getString("MATCH (m:SeedTestMarker) RETURN m.checked AS checked", "checked"));
	}
}
