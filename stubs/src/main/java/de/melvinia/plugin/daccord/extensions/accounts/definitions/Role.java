// Stands in for the system accounts extension's Role: a (r:Role) node of the system database read into an object
// -- its automatic assignment rule (plugin.rules), the label of the nodes it is assigned to (targetassignment, e.g. person, default Person)
// and the requirements a request to add it must meet before it becomes a HAS_ROLE relation.
package de.melvinia.plugin.daccord.extensions.accounts.definitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.driver.Record;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.xml.XML;

public class Role {

	private static final Logger log = LogManager.getLogger(Role.class);

	public enum AssignmentType { MANUAL, AUTOMATIC }

	public enum Action { ADD, DELETE }

	private final Map<String, String> properties;
	private final RuleEngine ruleEngine;
	private final Requirements requirements;

	Role(Map<String, String> properties) {
		this.properties = properties;
		RuleEngine engine = null;
		String rule = properties.get("automatic_assignment_rule");
		if (rule != null && !rule.isBlank()) {
			try {
				engine = new RuleEngine(rule);
			} catch (Exception e) {
				log.error("Role()...rule of role {} not readable: {}", properties.get("globaluniqueid"), e.getMessage());
			}
		}
		this.ruleEngine = engine;
		this.requirements = new Requirements();
	}

	private static Role of(Record record) {
		Map<String, String> p = new HashMap<String, String>();
		record.get("r").asNode().asMap().forEach((k, v) -> p.put(k, v == null ? null : v.toString()));
		return new Role(p);
	}

	/** the role with that globaluniqueid, null when there is none or the database fails */
	public static Role getByGUID(Graph db, String globaluniqueid) {
		try {
			List<Record> records = db.execute("MATCH (r:Role {globaluniqueid: $id}) RETURN r LIMIT 1", Map.of("id", globaluniqueid == null ? "" : globaluniqueid));
			return records.isEmpty() ? null : of(records.get(0));
		} catch (GraphException e) {
			log.error("getByGUID()...{}", e.getMessage());
			return null;
		}
	}

	/**
	 * The roles of the assignment type (assignment_type contains it), for one target label (null: all) and a list of
	 * ids (null: all); onlyActive: status active (or none); onlyWithRule: an automatic_assignment_rule is set.
	 */
	public static Set<Role> getActiveRolesWithRule(Graph db, String targetnodename, AssignmentType type, List<String> roleids, boolean onlyActive,
			boolean onlyWithRule) {
		Set<Role> roles = new LinkedHashSet<Role>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type == null ? "" : type.name().toLowerCase());
		params.put("ids", roleids);
		params.put("target", targetnodename);
		params.put("active", onlyActive);
		params.put("rule", onlyWithRule);
		try {
			for (Record record : db.execute("MATCH (r:Role) WHERE toLower(coalesce(r.assignment_type, 'manual')) CONTAINS $type "
					+ "AND ($ids IS NULL OR r.globaluniqueid IN $ids) AND ($target IS NULL OR toLower(coalesce(r.targetassignment, 'person')) = toLower($target)) "
					+ "AND (NOT $active OR coalesce(toLower(r.status), 'active') = 'active') "
					+ "AND (NOT $rule OR coalesce(r.automatic_assignment_rule, '') <> '') RETURN r ORDER BY r.globaluniqueid", params)) {
				roles.add(of(record));
			}
		} catch (GraphException e) {
			log.error("getActiveRolesWithRule()...{}", e.getMessage());
		}
		return roles;
	}

	public String getGlobaluniqueid() {
		return properties.get("globaluniqueid");
	}

	public String getName() {
		return properties.get("name");
	}

	/** the label of the nodes the role is assigned to */
	public String getTargetassignmentAsNodename() {
		String target = properties.get("targetassignment");
		if (target == null || target.isBlank()) return "Person";
		return target.substring(0, 1).toUpperCase() + target.substring(1).toLowerCase();
	}

	/** the automatic assignment rule, null when the role has none (or it cannot be read) */
	public RuleEngine getRuleEngine() {
		return ruleEngine;
	}

	public boolean hasRequirements() {
		return "true".equalsIgnoreCase(properties.get("requirements_for_add")) || "true".equalsIgnoreCase(properties.get("requirements"));
	}

	public Requirements getRequirements() {
		return requirements;
	}

	/**
	 * The persons that may still be added to the role: not holding it, not in addedIds/existingIds, matching the name
	 * (surname, givenname) and orgunit filters and the role's request_add_whitelist_rule_other (when set).
	 */
	public XML getRemainingPersonsXML(Graph db, String name, List<String> addedIds, List<String> existingIds, String orgunit, String personuniqueid,
			List<String> personFields) throws GraphException {
		String filter = "";
		String whitelist = properties.get(personuniqueid != null && !personuniqueid.isBlank() ? "request_add_whitelist_rule_other" : "request_add_whitelist_rule_self");
		if (whitelist != null && !whitelist.isBlank()) {
			try {
				filter = " AND " + new RuleEngine(whitelist).getCypherStatementFilter("p");
			} catch (Exception e) {
				log.error("getRemainingPersonsXML()...whitelist rule not readable: {}", e.getMessage());
			}
		}
		StringBuilder columns = new StringBuilder();
		for (String field : personFields) {
			String f = field.replaceAll("[^A-Za-z0-9_]", "");
			String value = f.matches("department[1-5]") ? "o" + f.charAt(10) + ".name" : f.equals("companyname") ? "c.name" : "p." + f;
			columns.append(columns.length() == 0 ? "" : ", ").append(value).append(" AS ").append(f);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("role", getGlobaluniqueid());
		params.put("ids", new ArrayList<String>(new HashSet<String>(concat(addedIds, existingIds))));
		params.put("name", name == null ? "" : name.toLowerCase());
		params.put("orgunit", orgunit == null ? "" : orgunit.toLowerCase());
		return db.getXML("MATCH (p:Person) WHERE NOT (p)-[:HAS_ROLE]->(:Role {globaluniqueid: $role}) AND NOT p.globaluniqueid IN $ids" + filter
				+ " AND (toLower(coalesce(p.surname, '') + ',' + coalesce(p.givenname, '')) CONTAINS $name) "
				+ "OPTIONAL MATCH (p)-[:IS_EMPLOYEE_OF]->(c:Company) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) "
				+ "OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) "
				+ "OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) "
				+ "WITH p, c, o1, o2, o3, o4, o5 WHERE $orgunit = '' OR any(o IN [o1, o2, o3, o4, o5] WHERE toLower(o.name) CONTAINS $orgunit) "
				+ "RETURN " + columns + " ORDER BY p.surname, p.givenname", "persons", "person", params);
	}

	private static List<String> concat(List<String> a, List<String> b) {
		List<String> all = new ArrayList<String>();
		if (a != null) all.addAll(a);
		if (b != null) all.addAll(b);
		return all;
	}

	/**
	 * The requirements of adding the role (properties add_* of the role node, set by the role pages):
	 * add_incompatible_roles (role ids, ',' or ';' separated) the target must not hold, add_mandatory_roles it must
	 * hold, add_assignments_max holders at most, add_approval approved by the approvers (IS_APPROVER, taskaction).
	 */
	public class Requirements {

		public boolean needsApproval() {
			return "true".equalsIgnoreCase(properties.get("add_approval"));
		}

		private List<String> ids(String property) {
			List<String> ids = new ArrayList<String>();
			String value = properties.get(property);
			if (value != null) {
				for (String id : value.replaceAll("[\\[\\]\"]", "").split("[,;]")) {
					if (!id.isBlank()) ids.add(id.trim());
				}
			}
			return ids;
		}

		/** the names of the requirements the request does not meet, as "[a, b]" ("[]" when all are met) */
		public String getRequirementsNotFulfilledList(Graph db, RoleRequest request, Set<String> rolesToBeAdded, Set<String> rolesToBeRemoved) {
			List<String> open = new ArrayList<String>();
			if (request.action == Action.ADD) {
				try {
					Set<String> held = new HashSet<String>(db.getList("MATCH (t {globaluniqueid: $t})-[:HAS_ROLE]->(r:Role) RETURN r.globaluniqueid AS id", "id",
							Map.of("t", request.targetglobaluniqueid == null ? "" : request.targetglobaluniqueid)));
					held.addAll(rolesToBeAdded);
					held.removeAll(rolesToBeRemoved);
					if (ids("add_incompatible_roles").stream().anyMatch(held::contains)) open.add("add_incompatible_roles");
					if (!held.containsAll(ids("add_mandatory_roles"))) open.add("add_mandatory_roles");
					String max = properties.get("add_assignments_max");
					if (max != null && max.matches("\\d+")) {
						String count = db.getString("MATCH (t)-[:HAS_ROLE]->(:Role {globaluniqueid: $r}) RETURN count(t) AS c", "c", Map.of("r", getGlobaluniqueid()));
						if (Long.parseLong(count) >= Long.parseLong(max)) open.add("add_assignments_max");
					}
					if (needsApproval() && !"approved".equalsIgnoreCase(request.taskaction)) open.add("add_approval");
				} catch (GraphException e) {
					log.error("getRequirementsNotFulfilledList()...{}", e.getMessage());
					return request.requirements_not_fulfilled;
				}
			}
			return open.toString();
		}

		/** links the role's approvers to the request (IS_APPROVER) when it needs approval, else removes the links */
		public void updateApproverRelation(Graph db, RoleRequest request, boolean needsApproval) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rr", request.rolerequestid);
			params.put("approvers", List.of(String.valueOf(properties.get("add_approval_firstapproverglobaluniqueid")),
					String.valueOf(properties.get("add_approval_secondapproverglobaluniqueid"))));
			try {
				if (needsApproval) {
					db.execute("MATCH (rr:RoleRequest {rolerequestid: $rr}) MATCH (a:Person) WHERE a.globaluniqueid IN $approvers MERGE (a)-[:IS_APPROVER]->(rr)", params);
				} else {
					db.execute("MATCH (:Person)-[rel:IS_APPROVER]->(:RoleRequest {rolerequestid: $rr}) DELETE rel", params);
				}
			} catch (GraphException e) {
				log.error("updateApproverRelation()...{}", e.getMessage());
			}
		}

		@Override
		public String toString() {
			return "{incompatible=" + ids("add_incompatible_roles") + ", mandatory=" + ids("add_mandatory_roles") + ", max="
					+ properties.get("add_assignments_max") + ", approval=" + needsApproval() + "}";
		}
	}
}
