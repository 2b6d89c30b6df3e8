// Stands in for the rules library's RuleEngine: reads a rule as the role pages store it,
//   <condition><group_nexus>AND|OR</group_nexus><group_internal_nexus>AND|OR</group_internal_nexus>
//     <groups><group><rules><rule><attribute>a</attribute><operator>EQUALS</operator><value>v</value></rule>...
//     </rules></group>...</groups></condition>
// (conditions joined inside a group by group_internal_nexus, groups by group_nexus; AND when empty), evaluates it on
// an object and writes it as a Cypher WHERE predicate on a node variable.
package de.melvinia.plugin.rules;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RuleEngine {

	private record Condition(String attribute, RuleOperator operator, String value) {
	}

	private final boolean groupsOr;
	private final boolean conditionsOr;
	private final List<List<Condition>> groups = new ArrayList<>();

	public RuleEngine(String rule) throws RuleException {
		if (rule == null || rule.isBlank()) throw new RuleException("ERROR_RULE_EMPTY");
		Element root;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(rule));
			root = document.getRootElement();
		} catch (Exception e) {
			throw new RuleException("ERROR_RULE_NOT_XML", e);
		}
		groupsOr = isOr(root.elementText("group_nexus"));
		conditionsOr = isOr(root.elementText("group_internal_nexus"));
		Element xmlGroups = root.element("groups");
		if (xmlGroups != null) {
			for (Element xmlGroup : xmlGroups.elements("group")) {
				List<Condition> conditions = new ArrayList<>();
				Element xmlRules = xmlGroup.element("rules");
				if (xmlRules != null) {
					for (Element xmlRule : xmlRules.elements("rule")) {
						String attribute = xmlRule.elementTextTrim("attribute");
						if (attribute == null || attribute.isEmpty()) throw new RuleException("ERROR_RULE_ATTRIBUTE_MISSING");
						String value = xmlRule.elementText("value");
						conditions.add(new Condition(attribute, RuleOperator.fromName(xmlRule.elementTextTrim("operator")), value == null ? "" : value));
					}
				}
				if (!conditions.isEmpty()) groups.add(conditions);
			}
		}
		if (groups.isEmpty()) throw new RuleException("ERROR_RULE_NO_CONDITION");
	}

	private static boolean isOr(String nexus) {
		return nexus != null && nexus.trim().equalsIgnoreCase("OR");
	}

	/** the attributes the rule reads, a new set on every call */
	public Set<String> getAttributes() {
		Set<String> attributes = new LinkedHashSet<>();
		for (List<Condition> group : groups) {
			for (Condition c : group) attributes.add(c.attribute());
		}
		return attributes;
	}

	public boolean matches(RuleEvaluableString object) {
		boolean result = !groupsOr;
		for (List<Condition> group : groups) {
			boolean groupresult = !conditionsOr;
			for (Condition c : group) {
				boolean hit = c.operator().evaluate(object.getAttribute(c.attribute()), c.value());
				groupresult = conditionsOr ? (groupresult || hit) : (groupresult && hit);
			}
			result = groupsOr ? (result || groupresult) : (result && groupresult);
		}
		return result;
	}

	/** the rule as a Cypher predicate on the node variable, e.g. ((p.`status` = 'active' AND ...) OR (...)) */
	public String getCypherStatementFilter(String variable) {
		List<String> groupfilters = new ArrayList<>();
		for (List<Condition> group : groups) {
			List<String> conditionfilters = new ArrayList<>();
			for (Condition c : group) {
				String property = variable + ".`" + c.attribute().replace("`", "``") + "`";
				conditionfilters.add(c.operator().toCypher(property, literal(c.value())));
			}
			groupfilters.add("(" + String.join(conditionsOr ? " OR " : " AND ", conditionfilters) + ")");
		}
		return "(" + String.join(groupsOr ? " OR " : " AND ", groupfilters) + ")";
	}

	// a Cypher string literal: backslash and quote escaped
	private static String literal(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	public String toString() {
		return getCypherStatementFilter("n");
	}
}
