// Part of the replacement of the system plugin: the person data helper a DACAction hands out
// (getDACPersonDataHelper(), getPersonhelper()) -- persons (:Person) of the system database with their
// manager (:Person)-[:IS_PERSONMANAGER]->(:Person) and security principals (:Person)-[:HAS_SECURITYPRINCIPAL]->(:Account).
package de.melvinia.plugin.daccord;

import java.util.HashMap;
import java.util.Map;

import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.xml.XML;

public class DACPersonDataHelper {

	private static final String PERSON_COLUMNS = "p.globaluniqueid AS globaluniqueid, p.uniqueid AS uniqueid, p.surname AS surname, "
			+ "p.givenname AS givenname, p.mail AS mail, p.company AS company, p.department AS department, p.location AS location, "
			+ "p.type AS type, p.status AS status, mg.manager AS manager";
	/** the person p and its manager's name as mg.manager (box label Manager) */
	private static final String PERSONS = "MATCH (p:Person) OPTIONAL MATCH (m:Person)-[:IS_PERSONMANAGER]->(p) "
			+ "WITH p, {manager: CASE WHEN m IS NULL THEN null ELSE toLower(coalesce(m.surname, '') + ', ' + coalesce(m.givenname, '')) END} AS mg";

	private final DACAction action;
	private final DACSession dacsession;

	public DACPersonDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
		this.action = new DACAction(dacsession);
	}

	private static Map<String, String> aliases(String person) {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("Person", person);
		aliases.put("Manager", "mg");
		return aliases;
	}

	/** the box with its Manager values in lower case, as mg.manager is, so they compare case-insensitively */
	private static ParameterBox lower(ParameterBox box) {
		box.getParameters().replaceAll(c -> "Manager".equals(c.label())
				? new ParameterBox.Criterion(c.label(), c.property(), c.value().toLowerCase(), c.detail()) : c);
		return box;
	}

	/** the persons matching the box (labels Person, Manager), one page with <page><count> */
	public XML filterAllPersons(ParameterBox box) {
		return action.filter(PERSONS, aliases("p"), lower(box), PERSON_COLUMNS, "p", "persons", "person", Map.of());
	}

	/** the persons the session's person is the manager of, matching the box */
	public XML filterAssignedPersons(ParameterBox box) {
		return action.filter("MATCH (me:Person {globaluniqueid:$me})-[:IS_PERSONMANAGER]->(p:Person) OPTIONAL MATCH (m:Person)-[:IS_PERSONMANAGER]->(p) "
				+ "WITH p, {manager: CASE WHEN m IS NULL THEN null ELSE toLower(coalesce(m.surname, '') + ', ' + coalesce(m.givenname, '')) END} AS mg", aliases("p"), lower(box), PERSON_COLUMNS,
				"p", "persons", "person", Map.of("me", String.valueOf(dacsession.personglobaluniqueid())));
	}

	/** the accounts (box label Person: the account's properties) of the persons the session's person manages */
	public XML getFilteredPersonsSecurityPrincipal(ParameterBox box) {
		return action.filter("MATCH (me:Person {globaluniqueid:$me})-[:IS_PERSONMANAGER]->(p:Person)-[:HAS_SECURITYPRINCIPAL]->(a:Account)"
				+ "<-[:OWNS_ACCOUNT]-(s:System) WITH p, a, s, {} AS mg", aliases("a"), box,
				"a.globaluniqueid AS globaluniqueid, a.uniqueid AS uniqueid, a.name AS name, a.status AS status, s.systemid AS systemid, "
				+ "s.name AS systemname, p.globaluniqueid AS personglobaluniqueid, p.surname AS surname, p.givenname AS givenname",
				"a", "securityprincipals", "securityprincipal", Map.of("me", String.valueOf(dacsession.personglobaluniqueid())));
	}

	/** the accounts of a person in the systems of a system type */
	public XML getPersonsSecurityPrincipalForSystemtype(String personuniqueid, String systemtypeid) {
		return action.xml("MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(s:System {systemtypeid:$type}) "
				+ "WHERE p.uniqueid = $id OR p.globaluniqueid = $id RETURN a.globaluniqueid AS globaluniqueid, a.uniqueid AS uniqueid, a.name AS name, "
				+ "s.systemid AS systemid, s.name AS systemname ORDER BY systemname, name", "securityprincipals", "securityprincipal",
				DACAction.params("id", personuniqueid, "type", systemtypeid));
	}

	public XML findPersonsWithFullName(String name) {
		return findPersonsWithFullName(name, null, null);
	}

	public XML findPersonsWithFullName(String name, String showall) {
		return findPersonsWithFullName(name, showall, null);
	}

	/** the persons (but the excluded one) whose "surname, givenname" or "givenname surname" contains name; without showall "true" at most 50 */
	public XML findPersonsWithFullName(String name, String showall, String excludedpersonglobaluniqueid) {
		return action.xml("MATCH (p:Person) WITH p, toLower(coalesce(p.surname, '') + ', ' + coalesce(p.givenname, '')) AS a, "
				+ "toLower(coalesce(p.givenname, '') + ' ' + coalesce(p.surname, '')) AS b WHERE (a CONTAINS $name OR b CONTAINS $name) "
				+ "AND ($excluded IS NULL OR toLower(p.globaluniqueid) <> $excluded) "
				+ "RETURN p.globaluniqueid AS globaluniqueid, p.uniqueid AS uniqueid, p.surname AS surname, p.givenname AS givenname, p.mail AS mail "
				+ "ORDER BY surname, givenname LIMIT $limit", "persons", "person",
				DACAction.params("name", name == null ? "" : name.toLowerCase(), "excluded", excludedpersonglobaluniqueid == null ? null
						: excludedpersonglobaluniqueid.toLowerCase(), "limit", "true".equalsIgnoreCase(showall) ? Long.MAX_VALUE : 50L));
	}

	/** numbers of persons: all, with an account, without a manager */
	public XML getPersonSummaryForDashboard() {
		return action.xml("MATCH (p:Person) RETURN count(p) AS persons, count(CASE WHEN exists { (p)-[:HAS_SECURITYPRINCIPAL]->(:Account) } THEN 1 END) "
				+ "AS personswithaccount, count(CASE WHEN NOT exists { (:Person)-[:IS_PERSONMANAGER]->(p) } THEN 1 END) AS personswithoutmanager",
				"personsummary", "summary", DACAction.params());
	}
}
