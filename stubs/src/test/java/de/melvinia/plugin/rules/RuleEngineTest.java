package de.melvinia.plugin.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RuleEngineTest {

	private static String rule(String groupnexus, String internalnexus, String[]... groups) {
		StringBuilder xml = new StringBuilder("<condition><group_nexus>" + groupnexus + "</group_nexus><group_internal_nexus>"
				+ internalnexus + "</group_internal_nexus><groups>");
		for (String[] group : groups) {
			xml.append("<group><rules>");
			for (int i = 0; i < group.length; i += 3) {
				xml.append("<rule><attribute>").append(group[i]).append("</attribute><operator>").append(group[i + 1])
						.append("</operator><value>").append(group[i + 2]).append("</value></rule>");
			}
			xml.append("</rules></group>");
		}
		return xml.append("</groups></condition>").toString();
	}

	private static boolean matches(String operator, String value) throws RuleException {
		RuleEvaluableString person = new RuleEvaluableString("Person");
		person.addAttribute("department", "Finance-Purchasing");
		return new RuleEngine(rule("AND", "AND", new String[] { "department", operator, value })).matches(person);
	}

	@Test
	void eachOperatorMatchesAndRejects() throws RuleException {
		assertTrue(matches("EQUALS", "Finance-Purchasing"));
		assertFalse(matches("EQUALS", "Finance"));
		assertTrue(matches("NOTEQUALS", "Finance"));
		assertFalse(matches("NOT_EQUALS", "Finance-Purchasing"));
		assertTrue(matches("CONTAINS", "Purch"));
		assertFalse(matches("CONTAINS", "Sales"));
		assertTrue(matches("NOTCONTAINS", "Sales"));
		assertFalse(matches("NOTCONTAINS", "Purch"));
		assertTrue(matches("startsWith", "Finance"));
		assertFalse(matches("STARTSWITH", "Purchasing"));
		assertTrue(matches("ENDSWITH", "Purchasing"));
		assertFalse(matches("ENDSWITH", "Finance"));
		assertTrue(matches("MATCHES", "Fin.*-P.*"));
		assertFalse(matches("MATCHES", "Fin"));
		assertEquals(RuleOperator.values().length, RuleOperator.getOperatorNamesXML().count());
	}

	@Test
	void groupsAndConditionsAreJoinedByTheirNexus() throws RuleException {
		RuleEvaluableString person = new RuleEvaluableString("Person");
		person.addAttribute("status", "active");
		person.addAttribute("type", "external");
		String[] activeInternal = { "status", "EQUALS", "active", "type", "EQUALS", "internal" };
		String[] external = { "type", "EQUALS", "external" };

		assertFalse(new RuleEngine(rule("AND", "AND", activeInternal)).matches(person));
		assertTrue(new RuleEngine(rule("AND", "OR", activeInternal)).matches(person));
		assertTrue(new RuleEngine(rule("OR", "AND", activeInternal, external)).matches(person));
		assertFalse(new RuleEngine(rule("AND", "AND", activeInternal, external)).matches(person));
		// a missing attribute matches no operator, as in Cypher
		assertFalse(new RuleEngine(rule("AND", "AND", new String[] { "city", "NOTEQUALS", "Berlin" })).matches(person));

		RuleEngine engine = new RuleEngine(rule("OR", "AND", activeInternal, new String[] { "name", "CONTAINS", "O'Neil" }));
		assertEquals(Set.of("status", "type", "name"), engine.getAttributes());
		assertEquals("((p.`status` = 'active' AND p.`type` = 'internal') OR (p.`name` CONTAINS 'O\\'Neil'))",
				engine.getCypherStatementFilter("p"));
	}

	@Test
	void unreadableRulesAreRefused() {
		assertThrows(RuleException.class, () -> new RuleEngine(""));
		assertThrows(RuleException.class, () -> new RuleEngine("status = active"));
		assertThrows(RuleException.class, () -> new RuleEngine("<condition><groups/></condition>"));
		assertThrows(RuleException.class, () -> new RuleEngine(rule("AND", "AND", new String[] { "status", "LIKE", "a" })));
	}
}
