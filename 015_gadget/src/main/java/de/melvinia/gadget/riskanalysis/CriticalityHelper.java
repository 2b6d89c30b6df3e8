package de.melvinia.gadget.riskanalysis;

import de.melvinia.gadget.Gadget;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.driver.Record;
import org.neo4j.driver.types.MapAccessor;

/**
 * Stateless helper that keeps the stored criticality of SecurityObjects, Accounts and Roles in the
 * graph up to date. Every method catches GraphException, logs it and returns whatever it had
 * collected, so an empty result can mean either "nothing changed" or "query failed".
 */
public class CriticalityHelper {

	/**
	 * Together with NORMALIZE_SCOPE this gives a factor of 1/9. Each criticality and scope level
	 * maps to at most 3.0, so one term is at most 9 and the sum of three terms is at most 27. With
	 * all weights at 1 a score therefore lies between 0 and 3.
	 */
	private static final double NORMALIZE_CRITICALITY = 1.0 / 3.0;
	private static final double NORMALIZE_SCOPE = 1.0 / 3.0;
	/**
	 * Weights multiply the per-dimension terms before normalisation. Raising one above 1 lets
	 * scores exceed 3.0, so the normalisation factors would have to change with it.
	 */
	private static final double WEIGHT_CONFIDENTIALITY = 1;
	private static final double WEIGHT_INTEGRITY = 1;
	private static final double WEIGHT_AVAILABILITY = 1;

	/**
	 * Dataarea property names checked against incoming property-change events and passed into the
	 * Cypher statements.
	 */
	public static final String PROPERTYNAME_CRITICALITY_CONFIDENTIALITY = "criticalityconfidentiality";
	public static final String PROPERTYNAME_CRITICALITY_INTEGRITY = "criticalityintegrity";
	public static final String PROPERTYNAME_CRITICALITY_AVAILABILITY = "criticalityavailability";

	private CriticalityHelper() {
	}

	/**
	 * Keys are Cypher parameter names; the values are the property-name constants above.
	 */
	private static final Map<String, Object> PROPERTYNAME_MAP = Map.of("propertynamecriticalityconfidentiality",
			PROPERTYNAME_CRITICALITY_CONFIDENTIALITY, "propertynamecriticalityintegrity",
			PROPERTYNAME_CRITICALITY_INTEGRITY, "propertynamecriticalityavailability",
			PROPERTYNAME_CRITICALITY_AVAILABILITY);
	/**
	 * Keys must match the $normalizeScope and $normalizeCriticality placeholders in the
	 * SecurityObject statement.
	 */
	private static final Map<String, Object> NORMALIZE_MAP = Map.of("normalizeScope", NORMALIZE_SCOPE,
			"normalizeCriticality", NORMALIZE_CRITICALITY);
	/**
	 * Keys must match the $weight... placeholders in the SecurityObject statement.
	 */
	private static final Map<String, Object> WEIGHT_MAP = Map.of("weightConfidentiality", WEIGHT_CONFIDENTIALITY,
			"weightIntegrity", WEIGHT_INTEGRITY, "weightAvailability", WEIGHT_AVAILABILITY);

	/**
	 * Result of a SecurityObject criticality recalculation.
	 *
	 * <p>
	 * accountGUIDs / roleGUIDs - the GUIDs of Accounts and Roles whose criticality
	 * was updated.
	 * <p>
	 * changedSecurityObjects - one map per SecurityObject whose criticality
	 * changed, with {@code soGUID}, {@code oldCriticality} and
	 * {@code newCriticality}.
	 */
	public static class CriticalityChangeResult {
		public final Set<String> accountGUIDs;
		public final Set<String> roleGUIDs;
		public final List<Map<String, Object>> changedSecurityObjects;

		/**
		 * Used when no SecurityObject changed, so changedSecurityObjects starts as an empty list
		 * rather than null.
		 */
		public CriticalityChangeResult(Set<String> accountGUIDs, Set<String> roleGUIDs) {
			this(accountGUIDs, roleGUIDs, new ArrayList<>());
		}

		public CriticalityChangeResult(Set<String> accountGUIDs, Set<String> roleGUIDs,
				List<Map<String, Object>> changedSecurityObjects) {
			this.accountGUIDs = accountGUIDs;
			this.roleGUIDs = roleGUIDs;
			this.changedSecurityObjects = changedSecurityObjects;
		}
	}

	/**
	 * Recalculates SecurityObject criticality after HAS_ACCESS relation events
	 * and/or Dataarea criticality property changes.
	 *
	 * <p>
	 * SecurityObjects are collected from the source node of the HAS_ACCESS events
	 * and from the SecurityObjects with HAS_ACCESS to a Dataarea whose
	 * criticality properties changed. They are then recalculated via
	 * {@link #recomputeSecurityObjectCriticality}, which also updates the
	 * connected Accounts and Roles.
	 *
	 * @param database               graph database connection
	 * @param HAS_ACCESS_EVENTS      HAS_ACCESS relation events (may be null)
	 * @param DATAAREA_EVENTS        Dataarea property-change events (may be null)
	 * @return a {@link CriticalityChangeResult} with the GUIDs of recalculated
	 *         Account and Role entities and the changed SecurityObjects
	 */
	public static CriticalityChangeResult updateSecurityObjectCriticality(Graph database,
			Set<EventDTO> HAS_ACCESS_EVENTS, Set<EventDTO> DATAAREA_EVENTS) {

		Set<String> changedAccountGUIDs = new HashSet<>();
		Set<String> changedRoleGUIDs = new HashSet<>();

		// Collect SecurityObject GUIDs from HAS_ACCESS events; these SecurityObjects
		// are recalculated.
		Set<String> soGUIDs = new HashSet<>();

		// A null event set is allowed and simply contributes nothing.
		if (HAS_ACCESS_EVENTS != null) {
			Gadget.log.debug("updateSecurityObjectCriticality()... for {} :HAS_ACCESS events",
					HAS_ACCESS_EVENTS.size());

			for (EventDTO event : HAS_ACCESS_EVENTS) {
				String soGUID = event.getSourcenodeUniqueid();
				String daGUID = event.getTargetnodeUniqueid();
				// Events without a source GUID cannot be matched to a SecurityObject and are
				// dropped.
				if (soGUID == null || soGUID.isEmpty()) {
					continue;
				}
				// The SecurityObject is queued before the type switch, so every event type,
				// including unknown ones, triggers a recalculation. The switch below only logs.
				soGUIDs.add(soGUID);

				switch (event.getType()) {
				case CREATE_RELATION:
					Gadget.log.debug(
							"updateSecurityObjectCriticality()...CREATE_RELATION: (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})",
							soGUID, daGUID);
					break;
				case DELETE_RELATION:
					Gadget.log.debug(
							"updateSecurityObjectCriticality()...DELETE_RELATION: (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})",
							soGUID, daGUID);
					break;
				case MODIFY_RELATION:
					Gadget.log.debug(
							"updateSecurityObjectCriticality()...MODIFY_RELATION: (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})",
							soGUID, daGUID);
					break;
				default:
					break;
				}
			}
		}

		// Handle Dataarea criticality changes - resolve affected SOs via HAS_ACCESS
		Set<String> dataareaGUIDs = new HashSet<>();
		if (DATAAREA_EVENTS != null) {
			for (EventDTO event : DATAAREA_EVENTS) {
				Set<String> propertynames = event.getPropertyNames();
				// Only Dataarea events touching one of the three criticality properties matter
				// here. Other property changes cannot alter any score.
				if (!propertynames.contains(PROPERTYNAME_CRITICALITY_CONFIDENTIALITY)
						&& !propertynames.contains(PROPERTYNAME_CRITICALITY_INTEGRITY)
						&& !propertynames.contains(PROPERTYNAME_CRITICALITY_AVAILABILITY)) {
					continue;
				}
				// For Dataarea events the Dataarea itself is the source node.
				String daGUID = event.getSourcenodeUniqueid();
				if (daGUID == null || daGUID.isEmpty()) {
					continue;
				}
				dataareaGUIDs.add(daGUID);
				Gadget.log.debug(
						"updateSecurityObjectCriticality()...MODIFY_PROPERTY: Dataarea criticality changed for DataArea({})",
						daGUID);
			}
		}

		if (!dataareaGUIDs.isEmpty()) {
			try {
				HashMap<String, Object> daQueryParameters = new HashMap<>();
				daQueryParameters.put("daGUIDs", dataareaGUIDs);
				// Dataareas are matched on dataareaid, not globaluniqueid, so the event's source
				// GUID must carry that identifier. DISTINCT avoids duplicates, although the Set
				// would absorb them anyway.
				String daStatement = "UNWIND $daGUIDs AS daGUID "
						+ "MATCH (d:Dataarea {dataareaid: daGUID})<-[:HAS_ACCESS]-(s:SecurityObject) "
						+ "RETURN DISTINCT s.globaluniqueid AS soGUID";
				Gadget.log.debug(
						"... updateSecurityObjectCriticality()...resolving SecurityObjects affected by {} changed Dataareas...",
						dataareaGUIDs.size());
				List<Record> daResult = database.execute(daStatement, daQueryParameters);
				for (Record r : daResult) {
					soGUIDs.add(r.get("soGUID").asString());
				}
			} catch (GraphException e) {
				Gadget.log.error(
						"... updateSecurityObjectCriticality()...error resolving SecurityObjects affected by changed Dataareas",
						e);
			}
		}

		// Nothing to recalculate, so the result carries empty Account and Role sets.
		if (soGUIDs.isEmpty()) {
			return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs);
		}

		// Cypher block using soGUIDs (one per changed SecurityObject)
		return recomputeSecurityObjectCriticality(database, soGUIDs);
	}

	/**
	 * Recalculates the criticality of the given SecurityObjects from their
	 * HAS_ACCESS relations to Dataareas. Only the SecurityObjects whose score
	 * actually changed continue to the Account and Role updates.
	 */
	public static CriticalityChangeResult recomputeSecurityObjectCriticality(Graph database,
			Set<String> soGUIDs) {
		Set<String> changedAccountGUIDs = new HashSet<>();
		Set<String> changedRoleGUIDs = new HashSet<>();
		// A null or empty input returns empty sets without touching the database.
		if(soGUIDs == null || soGUIDs.isEmpty()) {
			return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs);
		}
		
		try {
			// All parameter maps are merged into one, so their keys must stay distinct from each
			// other and from "soGUIDs".
			HashMap<String, Object> queryParameters = new HashMap<>(PROPERTYNAME_MAP);
			queryParameters.putAll(NORMALIZE_MAP);
			queryParameters.putAll(WEIGHT_MAP);
			queryParameters.put("soGUIDs", soGUIDs);

			// Recalculate SecurityObject criticality as the maximum over all
			// Dataarea accesses; OPTIONAL MATCH also covers SOs without HAS_ACCESS.
			String statement = "UNWIND $soGUIDs AS soGUID "
					+ "MATCH (s:SecurityObject {globaluniqueid: soGUID}) "
					+ "OPTIONAL MATCH (s)-[r:HAS_ACCESS]->(d:Dataarea) "
					+ "WITH s, s.criticality AS oldCriticalityRaw, "
					+ "CASE d.criticalityconfidentiality WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cConf, "
					+ "CASE d.criticalityintegrity WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cInt, "
					+ "CASE d.criticalityavailability WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cAvail, "
					+ "CASE r.scoperead WHEN 'all' THEN 3.0 WHEN 'middle' THEN 2.0 WHEN 'little' THEN 1.0 ELSE 0.0 END AS sRead, "
					+ "CASE r.scopewrite WHEN 'all' THEN 3.0 WHEN 'middle' THEN 2.0 WHEN 'little' THEN 1.0 ELSE 0.0 END AS sWrite "
					+ "WITH s, oldCriticalityRaw, "
					+ ""/* compute criticality per dataarea/accessright */
					+ "($normalizeCriticality * $normalizeScope) * ("
					+ "$weightConfidentiality * cConf * sRead + "
					+ "$weightIntegrity * cInt * sWrite + "
					+ "$weightAvailability * cAvail * sWrite) AS criticalityPerAccess "
					+ "WITH s, oldCriticalityRaw, "
					+ ""/* keep max over all the criticalities per accessright */
					+ "max(criticalityPerAccess) AS newCriticalityRaw "
					+ "WITH s, "
					+ "coalesce(oldCriticalityRaw, 0.0) AS oldCriticality, "
					+ "coalesce(newCriticalityRaw, 0.0) AS newCriticality "
					// Epsilon guard: skip entities whose criticality did not actually change
					+ "WHERE abs(newCriticality - oldCriticality) >= 0.0001 "
					+ "SET s.criticality = newCriticality "
					+ "RETURN s.globaluniqueid AS soGUID, oldCriticality, newCriticality";

			Gadget.log.debug(
					"... recomputeSecurityObjectCriticality()...recalculate securityobject criticality for {} SecurityObjects...",
					soGUIDs.size());
			List<Record> result = database.execute(statement, queryParameters);

			// An empty result means no score moved beyond the epsilon, so Accounts and Roles are
			// left untouched.
			if (!result.isEmpty()) {
				Gadget.log.debug(
						"... recomputeSecurityObjectCriticality()...successfully recalculated {} SecurityObject and set {} new criticality scores",
						soGUIDs.size(), result.size());
				// The row maps carry soGUID, oldCriticality and newCriticality, which is exactly
				// the shape updateAllCriticalityWithSecurityObject expects for $soChanges.
				List<Map<String, Object>> changedSOs = result.stream().map(MapAccessor::asMap)
						.collect(Collectors.toList());
				Gadget.log.debug(
						"... recomputeSecurityObjectCriticality()...calling updateAllAccountCriticalityWithSecurityObject/updateAllRoleCriticalityWithSecurityObject for changed SecurityObjects to update all related accounts/roles...");
				// Accounts and Roles are updated from the same list of changed SecurityObjects.
				// Role hierarchy propagation is not done here.
				changedAccountGUIDs = updateAllAccountCriticalityWithSecurityObject(database, changedSOs);
				changedRoleGUIDs = updateAllRoleCriticalityWithSecurityObject(database, changedSOs);
				// complete set of Account and Role entities with changed criticality
				return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs, changedSOs);
			}
			Gadget.log.debug(
					"... recomputeSecurityObjectCriticality()...no SecurityObjects with changed criticality found");
		} catch (GraphException e) {
			Gadget.log.error(
					"... recomputeSecurityObjectCriticality()...error recalculating criticality for changed SecurityObjects",
					e);
		}
		// Reached when nothing changed or the query failed; both cases return empty sets.
		return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs);
	}

	/**
	 * Directly recomputes account criticality for a set of account GUIDs using
	 * max(related SecurityObject criticality).
	 *
	 * @return list of maps with changed globaluniqueid, oldCriticality, newCriticality
	 */
	public static List<Map<String, Object>> recomputeAccountCriticalityDirect(Graph database,
			Set<String> accountGUIDs) {
		List<Map<String, Object>> changed = new ArrayList<>();
		if (accountGUIDs == null || accountGUIDs.isEmpty()) {
			return changed;
		}
		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("accountGUIDs", accountGUIDs);
			// The Account score is the maximum over its HAS_PERMISSION SecurityObjects. With no
			// permissions, max over nulls yields null, which the second coalesce turns into 0.0.
			// Only Accounts whose value moved by at least 0.0001 are written and returned.
			String statement = "UNWIND $accountGUIDs AS accountGUID "
					+ "MATCH (a:Account {globaluniqueid: accountGUID}) "
					+ "OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so:SecurityObject) "
					+ "WITH a, coalesce(a.criticality, 0.0) AS oldCriticality, "
					+ "max(coalesce(so.criticality, 0.0)) AS newCriticalityRaw "
					+ "WITH a, oldCriticality, coalesce(newCriticalityRaw, 0.0) AS newCriticality "
					// Epsilon guard: skip entities whose criticality did not actually change
					+ "WHERE abs(newCriticality - oldCriticality) >= 0.0001 "
					+ "SET a.criticality = newCriticality "
					+ "RETURN a.globaluniqueid AS globaluniqueid, oldCriticality, newCriticality";
			Gadget.log.debug(
					"... recomputeAccountCriticalityDirect()...recalculate account criticality for {} Accounts...",
					accountGUIDs.size());
			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changed.add(r.asMap());
			}
			Gadget.log.debug(
					"... recomputeAccountCriticalityDirect()...set {} new criticality scores",
					changed.size());
		} catch (GraphException e) {
			Gadget.log.error(
					"... recomputeAccountCriticalityDirect()...error recalculating criticality for {} Accounts",
					accountGUIDs.size(), e);
		}
		return changed;
	}

	/**
	 * Directly recomputes role criticality for a set of role GUIDs using
	 * max(direct SO criticality, max(child role criticality)) over ALL children
	 * via CONTAINS_ROLE.
	 *
	 * @return list of maps with changed globaluniqueid, oldCriticality, newCriticality
	 */
	public static List<Map<String, Object>> recomputeRoleCriticalityDirect(Graph database,
			Set<String> roleGUIDs) {
		List<Map<String, Object>> changed = new ArrayList<>();
		if (roleGUIDs == null || roleGUIDs.isEmpty()) {
			return changed;
		}
		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("roleGUIDs", roleGUIDs);
			// The two OPTIONAL MATCHes form a cross product of permissions and children. max is
			// unaffected by the duplication, and a Role with neither ends at 0.0 from both
			// coalesces. Only Role criticality one level down is read, so parents still need
			// propagateRoleCriticalityUpward.
			String statement = "UNWIND $roleGUIDs AS roleGUID "
					+ "MATCH (r:Role {globaluniqueid: roleGUID}) "
					+ "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(so:SecurityObject) "
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(child:Role) "
					+ "WITH r, coalesce(r.criticality, 0.0) AS oldCriticality, "
					+ "     max(coalesce(so.criticality, 0.0)) AS soMax, "
					+ "     max(coalesce(child.criticality, 0.0)) AS childMax "
					+ "WITH r, oldCriticality, "
					+ "     CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS newCriticality "
					// Epsilon guard: skip entities whose criticality did not actually change
					+ "WHERE abs(newCriticality - oldCriticality) >= 0.0001 "
					+ "SET r.criticality = newCriticality "
					+ "RETURN r.globaluniqueid AS globaluniqueid, oldCriticality, newCriticality";
			Gadget.log.debug(
					"... recomputeRoleCriticalityDirect()...recalculate role criticality for {} Roles...",
					roleGUIDs.size());
			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changed.add(r.asMap());
			}
			Gadget.log.debug(
					"... recomputeRoleCriticalityDirect()...set {} new criticality scores",
					changed.size());
		} catch (GraphException e) {
			Gadget.log.error(
					"... recomputeRoleCriticalityDirect()...error recalculating criticality for {} Roles",
					roleGUIDs.size(), e);
		}
		return changed;
	}

	/**
	 * Updates Account criticality for ALL Accounts connected via HAS_PERMISSION
	 * to any changed SecurityObject.
	 *
	 * <p>
	 * Each {@code changedSO} map carries both {@code oldCriticality} and
	 * {@code newCriticality}:
	 * <ul>
	 * <li><b>Update path</b> ({@code newCriticality >= currentCriticality}):
	 * set to {@code newCriticality}</li>
	 * <li><b>Full-recalc path</b> ({@code newCriticality < currentCriticality}
	 * AND {@code oldCriticality == currentCriticality}): full recomputation</li>
	 * <li><b>Skip path</b> (otherwise): no-op</li>
	 * </ul>
	 *
	 * @return the set of Account GUIDs whose criticality was actually changed
	 */
	public static Set<String> updateAllAccountCriticalityWithSecurityObject(Graph database,
			List<Map<String, Object>> changedSOs) {
		// changedSOs must not be null here; size() is called before any check.
		Gadget.log.debug(
				"updateAllAccountCriticalityWithSecurityObject()...for {} changed SecurityObjects...",
				changedSOs.size());
		return updateAllCriticalityWithSecurityObject(database, changedSOs, "Account", "HAS_PERMISSION");
	}

	/**
	 * Updates Role criticality for ALL Roles connected via CONTAINS_PERMISSION
	 * to any changed SecurityObject.
	 *
	 * <p>
	 * Each {@code changedSO} map carries both {@code oldCriticality} and
	 * {@code newCriticality}:
	 * <ul>
	 * <li><b>Update path</b> ({@code newCriticality >= currentCriticality}):
	 * set to {@code newCriticality}</li>
	 * <li><b>Full-recalc path</b> ({@code newCriticality < currentCriticality}
	 * AND {@code oldCriticality == currentCriticality}): full recomputation
	 * including CONTAINS_ROLE children</li>
	 * <li><b>Skip path</b> (otherwise): no-op</li>
	 * </ul>
	 *
	 * @return the set of Role GUIDs whose criticality was actually changed
	 */
	public static Set<String> updateAllRoleCriticalityWithSecurityObject(Graph database,
			List<Map<String, Object>> changedSOs) {
		Gadget.log.debug(
				"updateAllRoleCriticalityWithSecurityObject()...for {} changed SecurityObjects...",
				changedSOs.size());
		return updateAllCriticalityWithSecurityObject(database, changedSOs, "Role", "CONTAINS_PERMISSION");
	}

	/**
	 * Shared implementation for updating all Accounts or all Roles after a
	 * SecurityObject level change. Differences between Account and Role are
	 * controlled by the parameters:
	 *
	 * <ul>
	 * <li>{@code entityLabel} - {@code "Account"} or {@code "Role"}; determines
	 * the Cypher node label. For {@code "Role"} the recomputation also includes
	 * the criticality of CONTAINS_ROLE child roles.
	 * <li>{@code permissionRelation} - {@code "HAS_PERMISSION"} for Account,
	 * {@code "CONTAINS_PERMISSION"} for Role; determines which relationship type
	 * connects the entity to the SecurityObject.
	 * </ul>
	 *
	 * <ul>
	 * <li><b>Update path</b> ({@code newMaxChanged >= currentCriticality}):
	 * set to {@code newMaxChanged}</li>
	 * <li><b>Full-recalc path</b> ({@code newMaxChanged < currentCriticality}
	 * AND {@code oldMaxChanged == currentCriticality}): {@code MAX}
	 * over the full set of connected SecurityObjects</li>
	 * <li><b>Skip path</b> (otherwise): no-op</li>
	 * </ul>
	 *
	 * @param database            graph database connection
	 * @param changedSOs          list of maps with {@code soGUID},
	 *                            {@code oldCriticality}, {@code newCriticality}
	 * @param entityLabel         {@code "Account"} or {@code "Role"}
	 * @param permissionRelation  {@code "HAS_PERMISSION"} or
	 *                            {@code "CONTAINS_PERMISSION"}
	 * @return the set of GUIDs whose criticality was actually changed
	 */
	private static Set<String> updateAllCriticalityWithSecurityObject(Graph database,
			List<Map<String, Object>> changedSOs, String entityLabel, String permissionRelation) {
		Set<String> changedGUIDs = new HashSet<>();

		HashMap<String, Object> queryParameters = new HashMap<>();
		queryParameters.put("soChanges", changedSOs);

		// Build recompute clause; Roles also consider their child roles
		String recomputeClause = "MATCH (n)-[:" + permissionRelation
				+ "]->(so2:SecurityObject) WITH n, max(coalesce(so2.criticality, 0.0)) AS recomputed ";
		// Role variant. It takes the larger of the direct SecurityObject maximum and the child
		// Role maximum.
		if (entityLabel.equals("Role")) {
			recomputeClause = "OPTIONAL MATCH (n)-[:" + permissionRelation + "]->(so2:SecurityObject) "
					+ "OPTIONAL MATCH (n)-[:CONTAINS_ROLE]->(child:Role) "
					+ "WITH n, max(coalesce(so2.criticality, 0.0)) AS soMax, "
					+ "max(coalesce(child.criticality, 0.0)) AS childMax "
					+ "WITH n, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed ";
		}

		try {
			// UNWIND changedSOs, match each SecurityObject by globaluniqueid and
			// aggregate per related entity. Branches per entity:
			// - Update path: new max >= current criticality -> set new max
			// - Full-recalc path: new max < current AND old max equals the current stored criticality
			// - Skip path: no change
			String statement = "UNWIND $soChanges AS change "
					+ "MATCH (s:SecurityObject {globaluniqueid: change.soGUID})<-[:" + permissionRelation + "]-(n:"
					+ entityLabel + ") "
					+ "WITH n, "
					+ "max(change.oldCriticality) AS oldMaxChanged, "
					+ "max(change.newCriticality) AS newMaxChanged, "
					+ "coalesce(n.criticality, 0.0) AS currentCriticality "
					+ "CALL (n, oldMaxChanged, newMaxChanged, currentCriticality) { "
					// Update path: >= current
					+ "WITH * WHERE newMaxChanged >= currentCriticality " + "SET n.criticality = newMaxChanged "
					+ "RETURN 'raised' AS action " + "UNION "
					// Full-recalc path: < current, but oldMaxChanged was current (= used for
					// max in this entity)
					+ "WITH * WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 "
					+ recomputeClause + "SET n.criticality = recomputed "
					+ "RETURN 'recomputed' AS action " + "} "
					+ "RETURN n.globaluniqueid AS globaluniqueid, action";

			List<Record> result = database.execute(statement, queryParameters);
			// Entities taking the raised path are reported even when the written value equals the
			// previous one.
			for (Record r : result) {
				changedGUIDs.add(r.get("globaluniqueid").asString());
			}
		} catch (GraphException e) {
			Gadget.log.error(
					"... updateAllCriticalityWithSecurityObject()...error recalculating criticality for {} changed SecurityObjects (entityLabel={}, permissionRelation={})",
					changedSOs.size(), entityLabel, permissionRelation, e);
		}
		return changedGUIDs;
	}

	/**
	 * Recalculates Account criticality for Accounts affected by
	 * {@code HAS_PERMISSION} relation events (CREATE / DELETE). On CREATE the
	 * Account may have gained a higher-criticality SO; on DELETE it may have lost
	 * one. A single Cypher query handles both cases using the max-swap approach.
	 *
	 * <p>
	 * Each event is turned into a change with {@code type} ("added" for
	 * CREATE_RELATION, "removed" for DELETE_RELATION) plus {@code accountGUID}
	 * and {@code soGUID}.
	 *
	 * @param database                   graph connection
	 * @param HAS_PERMISSION_EVENTS set of {@link EventDTO} for HAS_PERMISSION
	 *                                   relations that changed (may be null or empty)
	 * @return the set of Account GUIDs whose criticality was actually changed
	 */
	public static Set<String> updateAccountCriticalityAfterPermissionChanges(Graph database,
			Set<EventDTO> HAS_PERMISSION_EVENTS) {
		Set<String> changedGUIDs = new HashSet<>();
		// A null or empty event set returns an empty set without querying.
		if (HAS_PERMISSION_EVENTS == null || HAS_PERMISSION_EVENTS.isEmpty()) {
			return changedGUIDs;
		}

		Gadget.log.debug(
				"updateAccountCriticalityAfterPermissionChanges()... for {} :HAS_PERMISSION events",
				HAS_PERMISSION_EVENTS.size());

		// Build list of maps for UNWIND
		List<Map<String, Object>> permissionChanges = new ArrayList<>();
		for (EventDTO event : HAS_PERMISSION_EVENTS) {
			String accountGUID = event.getSourcenodeUniqueid();
			String soGUID = event.getTargetnodeUniqueid();
			// Both endpoints are required to form the pair used in the Cypher change map.
			if (accountGUID == null || accountGUID.isEmpty()
					|| soGUID == null || soGUID.isEmpty()) {
				continue;
			}

			String type;
			switch (event.getType()) {
			case CREATE_RELATION:
				type = "added";
				Gadget.log.debug(
						"updateAccountCriticalityAfterPermissionChanges()...CREATE_RELATION: "
								+ "(Account)-:HAS_PERMISSION->(SecurityObject) for Account({}) and SO({})",
						accountGUID, soGUID);
				break;
			case DELETE_RELATION:
				type = "removed";
				Gadget.log.debug(
						"updateAccountCriticalityAfterPermissionChanges()...DELETE_RELATION: "
								+ "(Account)-:HAS_PERMISSION->(SecurityObject) for Account({}) and SO({})",
						accountGUID, soGUID);
				break;
			// Only CREATE and DELETE affect the permission set; any other event type is ignored
			// entirely.
			default:
				continue;
			}

			Map<String, Object> change = new HashMap<>();
			change.put("accountGUID", accountGUID);
			change.put("soGUID", soGUID);
			change.put("type", type);
			permissionChanges.add(change);
		}

		// Every event was filtered out, so there is no query to run.
		if (permissionChanges.isEmpty()) {
			return changedGUIDs;
		}

		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("permissionChanges", permissionChanges);

			// Calculate oldMax/newMax from change list, then use CALL subquery:
			// - RAISED PATH: newMax >= current → set newMax
			// - RECOMPUTED PATH: newMax < current and oldMax == current → recomputation
			String statement = "UNWIND $permissionChanges AS change "
					+ "MATCH (a:Account {globaluniqueid: change.accountGUID}) "
					+ "MATCH (s:SecurityObject {globaluniqueid: change.soGUID}) "
					+ "WITH a, "
					// oldMax from removed SO, newMax from added SO
					+ " max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(s.criticality, 0.0) END) AS oldMaxChanged, "
					+ "  max(CASE change.type WHEN 'added' THEN coalesce(s.criticality, 0.0) ELSE 0.0 END) AS newMaxChanged, "
					+ " coalesce(a.criticality, 0.0) AS currentCriticality "
					+ "CALL (a, oldMaxChanged, newMaxChanged, currentCriticality) { "
					// Update path: set newMax
					+ "WITH * WHERE newMaxChanged >= currentCriticality "
					+ "SET a.criticality = newMaxChanged "
					+ "RETURN 'raised' AS action " + "UNION "
					// Full-recalc path: oldMax = current (removed SO was the max)
					+ "WITH * WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 "
					+ "OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so2:SecurityObject) "
					+ "WITH a, max(coalesce(so2.criticality, 0.0)) AS recomputedRaw "
					+ "WITH a, coalesce(recomputedRaw, 0.0) AS recomputed "
					+ "SET a.criticality = recomputed "
					+ "RETURN 'recomputed' AS action " + "} "
					+ "RETURN a.globaluniqueid AS globaluniqueid, action";

			Gadget.log.debug(
					"... updateAccountCriticalityAfterPermissionChanges()...recalculate account criticality for {} permission changes...",
					permissionChanges.size());
			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changedGUIDs.add(r.get("globaluniqueid").asString());
			}
		} catch (GraphException e) {
			Gadget.log.error(
					"... updateAccountCriticalityAfterPermissionChanges()...error recalculating account criticality for {} permission changes",
					permissionChanges.size(), e);
		}
		return changedGUIDs;
	}

	/**
	 * Recalculates Role criticality for Roles affected by
	 * {@code CONTAINS_PERMISSION} relation events (CREATE / DELETE). On CREATE the
	 * Role may have gained a higher-criticality SO; on DELETE it may have lost one.
	 * A single Cypher query handles both cases using the max-swap approach.
	 *
	 * <p>
	 * Each event is turned into a change with {@code type} ("added" for
	 * CREATE_RELATION, "removed" for DELETE_RELATION) plus {@code roleGUID} and
	 * {@code soGUID}.
	 *
	 * @param database                      graph connection
	 * @param CONTAINS_PERMISSION_EVENTS    set of {@link EventDTO} for
	 *                                      CONTAINS_PERMISSION relations that
	 *                                      changed (may be null or empty)
	 * @return the set of Role GUIDs whose criticality was actually changed
	 */
	public static Set<String> updateRoleCriticalityAfterPermissionChanges(Graph database,
			Set<EventDTO> CONTAINS_PERMISSION_EVENTS) {
		Set<String> changedGUIDs = new HashSet<>();
		if (CONTAINS_PERMISSION_EVENTS == null || CONTAINS_PERMISSION_EVENTS.isEmpty()) {
			return changedGUIDs;
		}

		Gadget.log.debug(
				"updateRoleCriticalityAfterPermissionChanges()... for {} :CONTAINS_PERMISSION events",
				CONTAINS_PERMISSION_EVENTS.size());

		// Build list of maps for UNWIND
		List<Map<String, Object>> permissionChanges = new ArrayList<>();
		for (EventDTO event : CONTAINS_PERMISSION_EVENTS) {
			String roleGUID = event.getSourcenodeUniqueid();
			String soGUID = event.getTargetnodeUniqueid();
			if (roleGUID == null || roleGUID.isEmpty()
					|| soGUID == null || soGUID.isEmpty()) {
				continue;
			}

			String type;
			switch (event.getType()) {
			case CREATE_RELATION:
				type = "added";
				Gadget.log.debug(
						"updateRoleCriticalityAfterPermissionChanges()...CREATE_RELATION: "
								+ "(Role)-:CONTAINS_PERMISSION->(SecurityObject) for Role({}) and SO({})",
						roleGUID, soGUID);
				break;
			case DELETE_RELATION:
				type = "removed";
				Gadget.log.debug(
						"updateRoleCriticalityAfterPermissionChanges()...DELETE_RELATION: "
								+ "(Role)-:CONTAINS_PERMISSION->(SecurityObject) for Role({}) and SO({})",
						roleGUID, soGUID);
				break;
			default:
				continue;
			}

			Map<String, Object> change = new HashMap<>();
			change.put("roleGUID", roleGUID);
			change.put("soGUID", soGUID);
			change.put("type", type);
			permissionChanges.add(change);
		}

		if (permissionChanges.isEmpty()) {
			return changedGUIDs;
		}

		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("permissionChanges", permissionChanges);

			// Calculate oldMax/newMax from change list, then use CALL subquery:
			// - RAISED PATH: newMax >= current → set newMax
			// - RECOMPUTED PATH: newMax < current and oldMax == current → recomputation
			String statement = "UNWIND $permissionChanges AS change "
					+ "MATCH (r:Role {globaluniqueid: change.roleGUID}) "
					+ "MATCH (s:SecurityObject {globaluniqueid: change.soGUID}) "
					+ "WITH r, "
					+ " max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(s.criticality, 0.0) END) AS oldMaxChanged, "
					+ " max(CASE change.type WHEN 'added' THEN coalesce(s.criticality, 0.0) ELSE 0.0 END) AS newMaxChanged, "
					+ " coalesce(r.criticality, 0.0) AS currentCriticality "
					+ "CALL (r, oldMaxChanged, newMaxChanged, currentCriticality) { "
					// Update path: set newMax
					+ "WITH * WHERE newMaxChanged >= currentCriticality "
					+ "SET r.criticality = newMaxChanged "
					+ "RETURN 'raised' AS action " + "UNION "
					// Full-recalc path: oldMax = current (removed SO was the max)
					+ "WITH * WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 "
					+ "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(so2:SecurityObject) "
					+ "OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(child:Role) "
					+ "WITH r, max(coalesce(so2.criticality, 0.0)) AS soMax, "
					+ "max(coalesce(child.criticality, 0.0)) AS childMax "
					+ "WITH r, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed "
					+ "SET r.criticality = recomputed "
					+ "RETURN 'recomputed' AS action " + "} "
					+ "RETURN r.globaluniqueid AS globaluniqueid, action";

			Gadget.log.debug(
					"... updateRoleCriticalityAfterPermissionChanges()...recalculate role criticality for {} permission changes...",
					permissionChanges.size());
			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changedGUIDs.add(r.get("globaluniqueid").asString());
			}
		} catch (GraphException e) {
			Gadget.log.error(
					"... updateRoleCriticalityAfterPermissionChanges()...error recalculating role criticality for {} permission changes",
					permissionChanges.size(), e);
		}
		return changedGUIDs;
	}

	/**
	 * Recalculates the parent Role criticality when {@code CONTAINS_ROLE}
	 * relation events (CREATE / DELETE) indicate a hierarchy change. On CREATE the
	 * parent may gain the higher-criticality child sub-tree; on DELETE it may lose
	 * it. A single Cypher query handles both cases using the max-swap approach
	 * with a CALL subquery:
	 * <ul>
	 * <li><b>RAISED PATH</b>: set to {@code newMaxChanged} if it is
	 * {@code >= currentCriticality}</li>
	 * <li><b>RECOMPUTED PATH</b>: MAX over ALL children via
	 * CONTAINS_ROLE + direct SO</li>
	 * </ul>
	 *
	 * <p>
	 * Each event is turned into a change with {@code type} ("added" for
	 * CREATE_RELATION, "removed" for DELETE_RELATION) plus {@code parentGUID} and
	 * {@code childGUID}.
	 *
	 * @param database              graph connection
	 * @param CONTAINS_ROLE_EVENTS   set of {@link EventDTO} for CONTAINS_ROLE
	 *                              relations that changed (may be null or empty)
	 * @return the set of parent Role GUIDs whose criticality was actually changed
	 */
	public static Set<String> updateRoleCriticalityAfterRoleHierarchyChanges(Graph database,
			Set<EventDTO> CONTAINS_ROLE_EVENTS) {
		Set<String> changedGUIDs = new HashSet<>();
		if (CONTAINS_ROLE_EVENTS == null || CONTAINS_ROLE_EVENTS.isEmpty()) {
			return changedGUIDs;
		}

		Gadget.log.debug(
				"updateRoleCriticalityAfterRoleHierarchyChanges()... for {} :CONTAINS_ROLE events",
				CONTAINS_ROLE_EVENTS.size());

		// Build list of maps for UNWIND - parentGUID is source, childGUID is target
		List<Map<String, Object>> hierarchyChanges = new ArrayList<>();
		for (EventDTO event : CONTAINS_ROLE_EVENTS) {
			String parentGUID = event.getSourcenodeUniqueid();
			String childGUID = event.getTargetnodeUniqueid();
			if (parentGUID == null || parentGUID.isEmpty()
					|| childGUID == null || childGUID.isEmpty()) {
				continue;
			}

			String type;
			switch (event.getType()) {
			case CREATE_RELATION:
				type = "added";
				Gadget.log.debug(
						"updateRoleCriticalityAfterRoleHierarchyChanges()...CREATE_RELATION: "
								+ "(Role)-:CONTAINS_ROLE->(Role) for parent({}) and child({})",
						parentGUID, childGUID);
				break;
			case DELETE_RELATION:
				type = "removed";
				Gadget.log.debug(
						"updateRoleCriticalityAfterRoleHierarchyChanges()...DELETE_RELATION: "
								+ "(Role)-:CONTAINS_ROLE->(Role) for parent({}) and child({})",
						parentGUID, childGUID);
				break;
			default:
				continue;
			}

			Map<String, Object> change = new HashMap<>();
			change.put("parentGUID", parentGUID);
			change.put("childGUID", childGUID);
			change.put("type", type);
			hierarchyChanges.add(change);
		}

		if (hierarchyChanges.isEmpty()) {
			return changedGUIDs;
		}

		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("hierarchyChanges", hierarchyChanges);

			// Calculate oldMax/newMax from change list, then use CALL subquery:
			// - RAISED PATH: newMax >= current → set newMax
			// - RECOMPUTED PATH: newMax < current and oldMax == current → MAX over ALL
			// children via CONTAINS_ROLE + direct SO
			String statement = "UNWIND $hierarchyChanges AS change "
					+ "MATCH (p:Role {globaluniqueid: change.parentGUID}) "
					+ "MATCH (c:Role {globaluniqueid: change.childGUID}) "
					+ "WITH p, "
					+ "     max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(c.criticality, 0.0) END) AS oldMaxChanged, "
					+ "     max(CASE change.type WHEN 'added' THEN coalesce(c.criticality, 0.0) ELSE 0.0 END) AS newMaxChanged, "
					+ "     coalesce(p.criticality, 0.0) AS currentCriticality "
					+ "CALL (p, oldMaxChanged, newMaxChanged, currentCriticality) { "
					// Update path: incoming child max is at least the current value
					+ "WITH * WHERE newMaxChanged >= currentCriticality "
					+ "SET p.criticality = newMaxChanged "
					+ "RETURN 'raised' AS action " + "UNION "
					// Full-recalc path: the removed child was the max (oldMaxChanged ≈ current)
					// MAX over ALL CONTAINS_ROLE children + direct CONTAINS_PERMISSION SOs
					+ "WITH * WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 "
					+ "OPTIONAL MATCH (p)-[:CONTAINS_PERMISSION]->(so2:SecurityObject) "
					+ "OPTIONAL MATCH (p)-[:CONTAINS_ROLE]->(child2:Role) "
					+ "WITH p, max(coalesce(so2.criticality, 0.0)) AS soMax, "
					+ "     max(coalesce(child2.criticality, 0.0)) AS childMax "
					+ "WITH p, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed "
					+ "SET p.criticality = recomputed "
					+ "RETURN 'recomputed' AS action " + "} "
					+ "RETURN p.globaluniqueid AS globaluniqueid, action";

			Gadget.log.debug(
					"... updateRoleCriticalityAfterRoleHierarchyChanges()...recalculate parent role criticality for {} hierarchy changes...",
					hierarchyChanges.size());
			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changedGUIDs.add(r.get("globaluniqueid").asString());
			}
		} catch (GraphException e) {
			Gadget.log.error(
					"... updateRoleCriticalityAfterRoleHierarchyChanges()...error recalculating parent role criticality for {} hierarchy changes",
					hierarchyChanges.size(), e);
		}
		return changedGUIDs;
	}

	/**
	 * Propagates Role criticality upward through the {@code CONTAINS_ROLE}
	 * hierarchy. When a child Role's criticality increases or decreases, its
	 * parent Roles must be recalculated to reflect the new maximum.
	 *
	 * <p>This method runs iteratively: after recomputing all parent Roles
	 * directly connected to the changed set, it continues upward through the
	 * parents whose criticality changed. A Role whose value changes again in a
	 * later round is propagated again; the iteration limit of 50 guards against cycles.
	 *
	 * <p>The recomputed criticality considers the highest-risk SecurityObject
	 * of a Role's own direct CONTAINS_PERMISSION edges AND
	 * max(criticality) over all its direct CONTAINS_ROLE child Roles:
	 * {@code CASE WHEN soMax > childMax THEN soMax ELSE childMax}
	 * — this also lowers the parent if its highest-value child
	 * loses criticality.
	 */
	public static void propagateRoleCriticalityUpward(Graph database, Set<String> changedRoleGUIDs) {
		int iterations = 0;
		final int MAX_ITERATIONS = 50;

		Set<String> currentBatch = changedRoleGUIDs;
		// Each round lifts the changes one level up the hierarchy; only parents whose value
		// actually moved are carried to the next round.
		while (!currentBatch.isEmpty() && iterations < MAX_ITERATIONS) {
			iterations++;
			Set<String> nextBatch = recomputeParentRoleCriticality(database, currentBatch);
			// Continue with every changed parent, also one changed in an earlier round
			if (nextBatch.isEmpty()) {
				break;
			}
			currentBatch = nextBatch;
		}

		// This check also fires when the loop ends normally in round 50.
		if (iterations >= MAX_ITERATIONS) {
			Gadget.log.error(
					"propagateRoleCriticalityUpward()...hit iteration safety limit ({}) - "
							+ "check CONTAINS_ROLE hierarchy for cycles",
					MAX_ITERATIONS);
		}
	}

	/**
	 * Finds ALL parent Role GUIDs that have a direct CONTAINS_ROLE relationship to
	 * one of the given child Role GUIDs and recalculates their criticality using
	 * MAX over ALL children (not just the one that changed). This correctly lowers
	 * the parent when its highest-value child loses its criticality.
	 *
	 * @return the set of parent Role GUIDs whose criticality was actually changed
	 *         (so that the caller can continue propagating upward if needed)
	 */
	private static Set<String> recomputeParentRoleCriticality(Graph database, Set<String> childRoleGUIDs) {
		Set<String> changedGUIDs = new HashSet<>();
		// The caller always passes a non-null set; an empty one skips the query.
		if (childRoleGUIDs.isEmpty()) {
			return changedGUIDs;
		}

		try {
			HashMap<String, Object> queryParameters = new HashMap<>();
			queryParameters.put("childGUIDs", childRoleGUIDs);

			// For each changed child, find all direct parent Roles.
			// For each parent, compare its own direct SO criticality
			// against the MAX criticality of ALL its direct CONTAINS_ROLE children.
			String statement = "UNWIND $childGUIDs AS childGUID "
					+ "MATCH (child:Role {globaluniqueid: childGUID})<-[:CONTAINS_ROLE]-(parent:Role) "
					+ "WITH DISTINCT parent "
					+ "OPTIONAL MATCH (parent)-[:CONTAINS_PERMISSION]->(so:SecurityObject) "
					+ "OPTIONAL MATCH (parent)-[:CONTAINS_ROLE]->(allChild:Role) "
					+ "WITH parent, "
					+ "     max(coalesce(so.criticality, 0.0)) AS soMax, "
					+ "     max(coalesce(allChild.criticality, 0.0)) AS childMax, "
					+ "     coalesce(parent.criticality, 0.0) AS oldCriticality "
					+ "WITH parent, oldCriticality, "
					+ "     CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS newCriticality "
					// Epsilon guard: skip entities whose criticality did not actually change
					+ "WHERE abs(newCriticality - oldCriticality) >= 0.0001 "
					+ "SET parent.criticality = newCriticality "
					+ "RETURN parent.globaluniqueid AS globaluniqueid";

			List<Record> result = database.execute(statement, queryParameters);
			for (Record r : result) {
				changedGUIDs.add(r.get("globaluniqueid").asString());
			}
		} catch (GraphException e) {
			Gadget.log.error(
					"... recomputeParentRoleCriticality()...error recomputing criticality for {} child role GUIDs",
					childRoleGUIDs.size(), e);
		}
		return changedGUIDs;
	}

}
