// Stands in for the lifecycle extension's role data helper (library not in the tree): sets the
// manual role assignments (:Person)-[:HAS_ROLE]->(:Role) of a person on the system database.
package de.melvinia.plugin.daccord.extensions.lifecycle.dac;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;

public class DACLifecycleRoleDataHelper {

	private static final Logger log = LogManager.getLogger(DACLifecycleRoleDataHelper.class);

	private final Graph db;

	public DACLifecycleRoleDataHelper(DACSession dacsession, String languagecode) {
		this.db = dacsession.dacconnection().dacsystemdb().db();
	}

	/**
	 * Makes the requested roles (globaluniqueids, separated by "," or ";") the manual role
	 * assignments of the person with the given globaluniqueid: missing ones are added, other manual ones
	 * removed. False when the person or a requested role does not exist.
	 */
	public Boolean modifyPersonRoleAssignments(String actioninitiatoruniqueid, String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String personglobaluniqueid,
			String requestedroleassignments) {
		List<String> roles = Arrays.stream(requestedroleassignments.split("[,;]")).map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("person", personglobaluniqueid);
		p.put("roles", roles);
		p.put("iuid", actioninitiatoruniqueid);
		p.put("iname", actioninitiatorname);
		p.put("iprop", actioninitiatoruniqueidpropertyname);
		p.put("itype", actioninitiatorobjecttype);
		try {
			if (db.getCount("MATCH (p:Person {globaluniqueid: $person}) RETURN p LIMIT 1", p) == 0) {
				log.error("modifyPersonRoleAssignments()...person not found: " + personglobaluniqueid);
				return false;
			}
			if (db.getCount("MATCH (r:Role) WHERE r.globaluniqueid IN $roles RETURN DISTINCT r.globaluniqueid", p) != roles.size()) {
				log.error("modifyPersonRoleAssignments()...unknown role in: " + requestedroleassignments);
				return false;
			}
			return db.execute(List.of(
					"MATCH (p:Person {globaluniqueid: $person})-[rel:HAS_ROLE]->(r:Role) WHERE rel.assignment_type = 'manual' AND NOT r.globaluniqueid IN $roles DELETE rel",
					"MATCH (p:Person {globaluniqueid: $person}) MATCH (r:Role) WHERE r.globaluniqueid IN $roles MERGE (p)-[rel:HAS_ROLE]->(r) "
							+ "ON CREATE SET rel.assignment_type = 'manual', rel.actioninitiatoruniqueid = $iuid, rel.actioninitiatorname = $iname, "
							+ "rel.actioninitiatoruniqueidpropertyname = $iprop, rel.actioninitiatorobjecttype = $itype"), p);
		} catch (Exception e) {
			log.error("modifyPersonRoleAssignments()...[ERROR]: " + e.getMessage());
			return false;
		}
	}
}
