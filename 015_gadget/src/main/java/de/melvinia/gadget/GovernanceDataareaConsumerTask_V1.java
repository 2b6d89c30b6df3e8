package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.driver.Record;

public class GovernanceDataareaConsumerTask_V1 extends KafkaConsumerTask
{

    // Criticality:
    //{"high": 3, "medium": 2, "low": 1, "no": 0}
    public double normalizeScope;
    public double normalizeCriticality;
    public double weightConfidentiality;
    public double weightIntegrity;
    public double weightAvailability;

    Map<String,Integer> map = new HashMap<String, Integer>();
    Map<String,Integer> scope;

    // Maximum possible criticality/vulnerability/riskscore values for warning and error thresholds.
    // Warning and error thresholds are 1/3 and 2/3 of the maximum value for each criticality and
    // riskscore type respectively.

    // Vulnerability scores for Persons, Applications, and Accounts:
    public static final double maxVulnerabilityPerson = 1 * 1.1;
    public static final double maxVulnerabilityApp = 1 * 1.1;
    public static final double maxVulnerabilityAccount = 1 * 1.1;
    // Riskscore for Persons, Accounts, and AccessPermissions:
    public static final double maxRiskscorePersons = 3.993000000000001;
    public static final double maxRiskscoreAccount = 3.630000000000001;
    public static final double maxRiskscorePermission = 3;

    public static final double thresholdWarningPerson = 1.3310000000000004;
    public static final double thresholdErrorPerson = 2.662000000000001;
    public static final double thresholdWarningAccount = 1.2100000000000002;
    public static final double thresholdErrorAccount = 2.4200000000000004;
    public static final double thresholdWarningPermission = 1.0;
    public static final double thresholdErrorPermission = 2.0;


    public static final String propertynamecriticalityconfidentiality = "criticalityconfidentiality";
    public static final String propertynamecriticalityintegrity = "criticalityintegrity";
    public static final String propertynamecriticalityavailability = "criticalityavailability";

    public static final Map<String, Object> propertynamemap = Map.of(
            "propertynamecriticalityconfidentiality", GovernanceDataareaConsumerTask_V1.propertynamecriticalityconfidentiality,
            "propertynamecriticalityintegrity", GovernanceDataareaConsumerTask_V1.propertynamecriticalityintegrity,
            "propertynamecriticalityavailability", GovernanceDataareaConsumerTask_V1.propertynamecriticalityavailability
    );

    public final Map<String, Object> normalizemap;
    public final Map<String, Object> weightmap;
    public final Graph database;


    public GovernanceDataareaConsumerTask_V1(){

        map.put("high", 3);
        map.put("medium", 2);
        map.put("low", 1);
        map.put("no", 0);
        normalizeCriticality = 1.0/map.get("high");

        scope = new HashMap<String, Integer>();
        scope.put("all", 3);
        scope.put("middle", 2);
        scope.put("little", 1);
        scope.put("no", 0);
        normalizeScope = 1.0/scope.get("all");

        weightConfidentiality = 1.0;
        weightIntegrity = 1.0;
        weightAvailability = 1.0;

        this.database = Governance.dacconnection.dacsystemdb().db();

        normalizemap = Map.of(
                "normalizeScope", normalizeScope,
                "normalizeCriticality", normalizeCriticality
        );
        weightmap = Map.of(
                "weightConfidentiality", GovernanceDataareaConsumerTask_V1.this.weightConfidentiality,
                "weightIntegrity", GovernanceDataareaConsumerTask_V1.this.weightIntegrity,
                "weightAvailability", GovernanceDataareaConsumerTask_V1.this.weightAvailability
        );
    }

    @Override
    public void execute(Object events) {

        if(!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
            return;

        EventCollectionDTO ecEvents = (EventCollectionDTO) events;
        Map<String, Set<EventDTO>> eventMap = ecEvents.getEventMap();

        int numberofevents = ecEvents.getEvents().size();

        Gadget.log.debug("GovernanceDataareaConsumerTask()...received event collection with {} events: ######################################", numberofevents);

        // Step 1: Track changed entities throughout the pipeline.
        //         HAS_ACCESS already collects its own accounts/roles; all other relations
        //         feed into shared pools that propagate to both account and role updates.

        // Pipeline step 1: base criticality from data-area protection requirements.
        // updateSecurityObjectCriticality returns changed accounts and roles; we add
        // accounts from permission changes to the same set (no duplicates).
        CriticalityChangeResult soCriticalityChanges = updateSecurityObjectCriticality(eventMap.get("HAS_ACCESS"), eventMap.get("Dataarea"));
        Set<String> changedAccountGUIDs = new HashSet<>(soCriticalityChanges.accountGUIDs);
        Set<String> changedRoleGUIDs = new HashSet<>(soCriticalityChanges.roleGUIDs);

        // Pipeline step 2: shift from granted permissions (account level).
        changedAccountGUIDs.addAll(updateAccountCriticalityAfterPermissionChanges(eventMap.get("HAS_PERMISSION")));

        // Pipeline step 3: shift from effective permissions (role level) and role hierarchy.
        changedRoleGUIDs.addAll(updateRoleCriticalityAfterPermissionChanges(eventMap.get("CONTAINS_PERMISSION")));
        changedRoleGUIDs.addAll(updateRoleCriticalityAfterRoleHierarchyChanges(eventMap.get("CONTAINS_ROLE")));

        // Pipeline step 4: propagate role changes towards roots of the hierarchy.
        // Each parent gets MAX(own SO permissions, all child criticalities),
        // mirroring updateRoleCriticalityAfterPermissionChanges semantics upward.
        propagateRoleCriticalityUpward(changedRoleGUIDs);

        // Vulnerability: recalculate from HAS_VULNERABILITY changes and from account status changes;
        // accounts whose status changed to 'active' are recalculated from their existing VC assignments.
        VulnerabilityChangeResult vulnerabilityChanges = updateVulnerabilityAfterHasVulnerabilityChanges(eventMap.get("HAS_VULNERABILITY"));
        changedAccountGUIDs.addAll(vulnerabilityChanges.accountGUIDs);
        changedAccountGUIDs.addAll(updateAccountVulnerabilityAfterStatusChanges(eventMap.get("Account")));
        if (!vulnerabilityChanges.applicationGUIDs.isEmpty())
        {
            changedAccountGUIDs.addAll(resolveAccountsForApplications(vulnerabilityChanges.applicationGUIDs));
        }

        // Recalculate account riskscores
        Set<String> riskscoreChangedAccountGUIDs = updateAccountRiskscore(changedAccountGUIDs);

        // Determine affected persons
        Set<String> personGUIDsFromLinkChanges =
                updatePersonRiskscoreAfterSecurityPrincipalChanges(eventMap.get("HAS_SECURITYPRINCIPAL"));

        // Union: links + affected by person vulnerability changes + affected by account riskscore changes
        Set<String> personGUIDs = new HashSet<>(personGUIDsFromLinkChanges);
        personGUIDs.addAll(vulnerabilityChanges.personGUIDs);
        if (!riskscoreChangedAccountGUIDs.isEmpty())
        {
            personGUIDs.addAll(resolvePersonsForAccounts(riskscoreChangedAccountGUIDs));
        }

        // Step 5: Recalculate person riskscores and write them back
        updatePersonRiskscore(personGUIDs);
    }


    // Intermediate results passed between pipeline steps.
    private static class CriticalityChangeResult
    {
        final Set<String> accountGUIDs;
        final Set<String> roleGUIDs;

        CriticalityChangeResult(Set<String> accountGUIDs, Set<String> roleGUIDs)
        {
            this.accountGUIDs = accountGUIDs;
            this.roleGUIDs = roleGUIDs;
        }
    }

    private static class VulnerabilityChangeResult
    {
        final Set<String> applicationGUIDs;
        final Set<String> accountGUIDs;
        final Set<String> personGUIDs;

        VulnerabilityChangeResult(Set<String> applicationGUIDs, Set<String> accountGUIDs, Set<String> personGUIDs)
        {
            this.applicationGUIDs = applicationGUIDs;
            this.accountGUIDs = accountGUIDs;
            this.personGUIDs = personGUIDs;
        }
    }



    //STEP 1 CALCULATE AND SET SECURITYOBJECT CRITICALITY —
    /**
     * Recalculates and (re)sets securityobject criticality when:
     *   - dataarea criticality properties change (MODIFY_PROPERTY on Dataarea)
     *   - access relations change (HAS_ACCESS events)
     *
     * criticality = (1/max(criticality)) * (1/max(scope)) *
     *               (weightConf * criticality Dataarea * scope read +
     *                weightInteg * criticality Dataarea * scope write +
     *                weightAvail * criticality Dataarea * scope write)
     *
     * The maximum over all HAS_ACCESS relations of a securityobject is used.
     */
    private CriticalityChangeResult updateSecurityObjectCriticality(Set<EventDTO> HAS_ACCESS_EVENTS, Set<EventDTO> DATAAREA_EVENTS)
    {
        // Collect affected account and role GUIDs.
        Set<String> changedAccountGUIDs = new HashSet<>();
        Set<String> changedRoleGUIDs = new HashSet<>();

        // Collect affected securityobject GUIDs.
        Set<String> soGUIDs = new HashSet<>();

        // --- Trigger type 1: HAS_ACCESS events ---
        if (HAS_ACCESS_EVENTS != null)
        {
            Gadget.log.debug("updateSecurityObjectCriticality()... for {} :HAS_ACCESS events", HAS_ACCESS_EVENTS.size());
            for (EventDTO event : HAS_ACCESS_EVENTS)
            {
                String soGUID = event.getSourcenodeUniqueid();
                String daGUID = event.getTargetnodeUniqueid();
                if (soGUID == null || soGUID.isEmpty())
                    continue;

                soGUIDs.add(soGUID);
                switch (event.getType())
                {
                    case CREATE_RELATION:
                        Gadget.log.debug("updateSecurityObjectCriticality()...CREATE_RELATION: 1.1 (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})", soGUID, daGUID);
                        break;

                    case DELETE_RELATION:
                        Gadget.log.debug("updateSecurityObjectCriticality()...DELETE_RELATION: 1.2 (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})", soGUID, daGUID);
                        break;

                    case MODIFY_RELATION:
                        Gadget.log.debug("updateSecurityObjectCriticality()...MODIFY_RELATION: 1.3 (SecurityObject)-:HAS_ACCESS->(Dataarea) for SO({}) and DataArea({})", soGUID, daGUID);
                        break;

                    case MODIFY_PROPERTY:
                    default:
                        break;
                }
            }
        }

        // --- Trigger type 2: Dataarea criticality property change → resolve affected SecurityObjects ---
        Set<String> dataareaGUIDs = new HashSet<>();
        if (DATAAREA_EVENTS != null)
        {
            for (EventDTO event : DATAAREA_EVENTS)
            {
                Set<String> propertynames = event.getPropertyNames();
                if (!propertynames.contains(propertynamecriticalityconfidentiality) &&
                    !propertynames.contains(propertynamecriticalityintegrity) &&
                    !propertynames.contains(propertynamecriticalityavailability))
                    continue;

                String daGUID = event.getSourcenodeUniqueid();
                if (daGUID == null || daGUID.isEmpty())
                    continue;

                dataareaGUIDs.add(daGUID);
                Gadget.log.debug("updateSecurityObjectCriticality()...MODIFY_PROPERTY: 0.2 Dataarea criticality changed for DataArea({})", daGUID);
            }
        }

        if (!dataareaGUIDs.isEmpty())
        {
            try
            {
                HashMap<String, Object> daQueryParameters = new HashMap<>();
                daQueryParameters.put("daGUIDs", dataareaGUIDs);

                String daStatement = """
                        UNWIND $daGUIDs AS daGUID
                        MATCH (d:Dataarea {dataareaid: daGUID})<-[:HAS_ACCESS]-(s:SecurityObject)
                        RETURN DISTINCT s.globaluniqueid AS soGUID
                        """;

                Gadget.log.debug("... updateSecurityObjectCriticality()...resolving SecurityObjects affected by {} changed Dataareas...", dataareaGUIDs.size());
                List<Record> daResult = database.execute(daStatement, daQueryParameters);
                for (Record r : daResult)
                    soGUIDs.add(r.get("soGUID").asString());
            }
            catch (GraphException e)
            {
                e.printStackTrace();
            }
        }

        if (soGUIDs.isEmpty())
            return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs);

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>(propertynamemap);
            queryParameters.putAll(normalizemap);
            queryParameters.putAll(weightmap);
            queryParameters.put("soGUIDs", soGUIDs);

            String statement = """
                    UNWIND $soGUIDs AS soGUID
                    MATCH (s:SecurityObject {globaluniqueid: soGUID})
                    OPTIONAL MATCH (s)-[r:HAS_ACCESS]->(d:Dataarea)
                    WITH s,
                         s.criticality AS oldCriticalityRaw,
                         CASE d.criticalityconfidentiality WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cConf,
                         CASE d.criticalityintegrity       WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cInt,
                         CASE d.criticalityavailability    WHEN 'high' THEN 3.0 WHEN 'medium' THEN 2.0 WHEN 'low' THEN 1.0 ELSE 0.0 END AS cAvail,
                         CASE r.scoperead  WHEN 'all' THEN 3.0 WHEN 'middle' THEN 2.0 WHEN 'little' THEN 1.0 ELSE 0.0 END AS sRead,
                         CASE r.scopewrite WHEN 'all' THEN 3.0 WHEN 'middle' THEN 2.0 WHEN 'little' THEN 1.0 ELSE 0.0 END AS sWrite
                    WITH s, oldCriticalityRaw,
                         ($normalizeCriticality * $normalizeScope) * ($weightConfidentiality * cConf * sRead +
                                                                       $weightIntegrity       * cInt  * sWrite +
                                                                       $weightAvailability    * cAvail * sWrite) AS criticalityPerAccess
                    WITH s, oldCriticalityRaw, max(criticalityPerAccess) AS newCriticalityRaw
                    WITH s,
                         coalesce(toFloat(oldCriticalityRaw), 0.0) AS oldCriticality,
                         coalesce(newCriticalityRaw, 0.0) AS newCriticality
                    WHERE abs(newCriticality - oldCriticality) >= 0.0001
                    SET s.criticality = toString(newCriticality)
                    RETURN s.globaluniqueid AS soGUID, oldCriticality, newCriticality
                    """;

            Gadget.log.debug("... updateSecurityObjectCriticality()...recalculate securityobject criticality for {} SecurityObjects (HAS_ACCESS and/or Dataarea triggers)...", soGUIDs.size());
            List<Record> result = database.execute(statement, queryParameters);
            if (!result.isEmpty())
            {
                Gadget.log.debug("... updateSecurityObjectCriticality()...successfully recalculated {} SecurityObject and set {} new criticality scores", soGUIDs.size(), result.size());

                // Build the change list, used by updateAllAccountCriticalityWithSecurityObject.
                List<Map<String, Object>> changedSOs = result.stream()
                        .map(r -> r.asMap())
                        .collect(Collectors.toList());

                Gadget.log.debug("... updateSecurityObjectCriticality()...calling updateAllAccountCriticalityWithSecurityObject/updateAllRoleCriticalityWithSecurityObject for changed SecurityObjects to update all related accounts/roles...");
                changedAccountGUIDs = updateAllAccountCriticalityWithSecurityObject(changedSOs);
                changedRoleGUIDs = updateAllRoleCriticalityWithSecurityObject(changedSOs);
            }
            else
            {
                Gadget.log.debug("... updateSecurityObjectCriticality()...no SecurityObjects with changed criticality found");
            }
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }

        return new CriticalityChangeResult(changedAccountGUIDs, changedRoleGUIDs);
    }


    //STEP 1a CASCADING UPDATES FOR ACCOUNT CRITICALITY

    /**
     * Called after SO criticality changes. Updates all Accounts with HAS_PERMISSION to
     * the changed SecurityObjects, both raising and correctly lowering their criticality.
     */
    private Set<String> updateAllAccountCriticalityWithSecurityObject(List<Map<String, Object>> changedSOs)
    {
        Gadget.log.debug("updateAllAccountCriticalityWithSecurityObject()...for {} changed SecurityObjects...", changedSOs.size());
        return updateAllCriticalityWithSecurityObject(changedSOs, "Account", "HAS_PERMISSION");
    }

    // PASS 2/STEP 3 CASCADING UPDATES FOR ROLE CRITICALITY
    /**DIFFERENCE ACCOUNT VS ROLE:**
     * The recalculation query uses a UNION path to handle Roles vs Accounts differently:
     * - Roles: max(own SO permissions + child Role criticality) via CONTAINS_ROLE — propagates
     *   downward through the hierarchy so top-level roles inherit from all levels below.
     * - Accounts: max(own SO permissions only) — no child Accounts exist.
     *
     * For Roles, only outgoing edges are followed so SO→role propagation does not
     * loop back upward into the hierarchy from its own changed SO.
     */
    private Set<String> updateAllRoleCriticalityWithSecurityObject(List<Map<String, Object>> changedSOs)
    {
        Gadget.log.debug("updateAllRoleCriticalityWithSecurityObject()...for {} changed SecurityObjects...", changedSOs.size());
        return updateAllCriticalityWithSecurityObject(changedSOs, "Role", "CONTAINS_PERMISSION");
    }

    /**
     * @param permissionRelation relation from the entity to SecurityObject
     *                           ("HAS_PERMISSION" for Account, "CONTAINS_PERMISSION" for Role)
     */
    private Set<String> updateAllCriticalityWithSecurityObject(List<Map<String, Object>> changedSOs, String entityLabel, String permissionRelation)
    {
        Set<String> changedGUIDs = new HashSet<>();

        HashMap<String, Object> queryParameters = new HashMap<>();
        queryParameters.put("soChanges", changedSOs);

        String recomputeClause;
        boolean isRole = entityLabel.equals("Role");
        if (isRole)
        {
            // Roles can contain other Roles via CONTAINS_ROLE.
            // Recompute both from SO-held permissions AND from child role criticalities.
            // Only the outgoing CONTAINS_ROLE pattern (-[]->) is followed, so ancestors are not reached.
            recomputeClause = "OPTIONAL MATCH (n)-[:" + permissionRelation + "]->(so2:SecurityObject) " +
                              "OPTIONAL MATCH (n)-[:CONTAINS_ROLE]->(child:Role) " +
                              "WITH n, max(coalesce(toFloat(so2.criticality), 0.0)) AS soMax, " +
                                    "max(coalesce(toFloat(child.criticality), 0.0)) AS childMax " +
                              "WITH n, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed ";
        }
        else
        {
            // Accounts are leaf nodes — only their own direct SO permissions matter.
            recomputeClause = "MATCH (n)-[:" + permissionRelation + "]->(so2:SecurityObject) " +
                              "WITH n, max(coalesce(toFloat(so2.criticality), 0.0)) AS recomputed ";
        }

        try
        {
            // For each changed SO:
            //   Find entities with a direct permission relation to it.
            //   Compare new SO criticality vs entity's current criticality:
            //     Raise: set directly to new SO criticality.
            //     Lower: recalculate from all connected SOs via MATCH.
            String statement = "UNWIND $soChanges AS change " +
                    "MATCH (s:SecurityObject {globaluniqueid: change.soGUID})<-[:" + permissionRelation + "]-(n:" + entityLabel + ") " +
                    "WITH n, max(change.oldCriticality) AS oldMaxChanged, max(change.newCriticality) AS newMaxChanged, coalesce(toFloat(n.criticality), 0.0) AS currentCriticality " +
                    "CALL (n, oldMaxChanged, newMaxChanged, currentCriticality) { " +
                    "  WHERE newMaxChanged >= currentCriticality " +
                    "  SET n.criticality = toString(newMaxChanged) " +
                    "  RETURN 'raised' AS action " +
                    "  UNION " +
                    "  WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 " +
                    recomputeClause +
                    "  SET n.criticality = toString(recomputed) " +
                    "  RETURN 'recomputed' AS action " +
                    "} " +
                    "RETURN n.globaluniqueid AS globaluniqueid, action";

            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e1)
        {
            e1.printStackTrace();
        }
        return changedGUIDs;
    }


    // PASS 2/STEP 2 CALCULATE AND SET ACCOUNT CRITICALITY AFTER GRANTED PERMISSION CHANGES ON ACCOUNT LEVEL
    // HAS_PERMISSION in daccord: (Account)-[:HAS_PERMISSION]->(SecurityObject).
    // For a granted HAS_PERMISSION, account criticality = max SecurityObject criticality (single relation).
    // For a removed HAS_PERMISSION, MATCH is used to find the new max from remaining HAS_PERMISSION relations.
    private Set<String> updateAccountCriticalityAfterPermissionChanges(Set<EventDTO> HAS_PERMISSION_EVENTS)
    {
        Set<String> changedGUIDs = new HashSet<>();
        if (HAS_PERMISSION_EVENTS == null || HAS_PERMISSION_EVENTS.isEmpty())
            return changedGUIDs;

        Gadget.log.debug("updateAccountCriticalityAfterPermissionChanges()... for {} :HAS_PERMISSION events", HAS_PERMISSION_EVENTS.size());

        List<Map<String, Object>> permissionChanges = new ArrayList<>();
        for (EventDTO event : HAS_PERMISSION_EVENTS)
        {
            String accountGUID = event.getSourcenodeUniqueid();
            String soGUID = event.getTargetnodeUniqueid();
            if (accountGUID == null || accountGUID.isEmpty() || soGUID == null || soGUID.isEmpty())
                continue;

            String type;
            switch (event.getType())
            {
                case CREATE_RELATION:
                    type = "added";
                    Gadget.log.debug("updateAccountCriticalityAfterPermissionChanges()...CREATE_RELATION: (Account)-:HAS_PERMISSION->(SecurityObject) for Account({}) and SO({})", accountGUID, soGUID);
                    break;
                case DELETE_RELATION:
                    type = "removed";
                    Gadget.log.debug("updateAccountCriticalityAfterPermissionChanges()...DELETE_RELATION: (Account)-:HAS_PERMISSION->(SecurityObject) for Account({}) and SO({})", accountGUID, soGUID);
                    break;
                default:
                    continue;
            }
            Map<String, Object> change = new HashMap<>();
            change.put("accountGUID", accountGUID);
            change.put("soGUID", soGUID);
            change.put("type", type);
            permissionChanges.add(change);
        }

        if (permissionChanges.isEmpty())
            return changedGUIDs;

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("permissionChanges", permissionChanges);

            String statement = "UNWIND $permissionChanges AS change " +
                    "MATCH (a:Account {globaluniqueid: change.accountGUID}) " +
                    "MATCH (s:SecurityObject {globaluniqueid: change.soGUID}) " +
                    "WITH a, " +
                    "     max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(toFloat(s.criticality), 0.0) END) AS oldMaxChanged, " +
                    "     max(CASE change.type WHEN 'added' THEN coalesce(toFloat(s.criticality), 0.0) ELSE 0.0 END) AS newMaxChanged, " +
                    "     coalesce(toFloat(a.criticality), 0.0) AS currentCriticality " +
                    "CALL (a, oldMaxChanged, newMaxChanged, currentCriticality) { " +
                    "  WHERE newMaxChanged >= currentCriticality " +
                    "  SET a.criticality = toString(newMaxChanged) " +
                    "  RETURN 'raised' AS action " +
                    "  UNION " +
                    "  WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 " +
                    "  OPTIONAL MATCH (a)-[:HAS_PERMISSION]->(so2:SecurityObject) " +
                    "  WITH a, max(coalesce(toFloat(so2.criticality), 0.0)) AS recomputed " +
                    "  SET a.criticality = toString(recomputed) " +
                    "  RETURN 'recomputed' AS action " +
                    "} " +
                    "RETURN a.globaluniqueid AS globaluniqueid, action";

            Gadget.log.debug("... updateAccountCriticalityAfterPermissionChanges()...recalculate account criticality for {} permission changes...", permissionChanges.size());
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // PASS 2/STEP 3 CALCULATE AND SET ROLE CRITICALITY AFTER GRANTED PERMISSION CHANGES ON ROLE LEVEL
    // CONTAINS_PERMISSION in daccord: (Role)-[:CONTAINS_PERMISSION]->(SecurityObject).
    // For a granted CONTAINS_PERMISSION, role criticality = max SecurityObject criticality.
    // For a removed CONTAINS_PERMISSION, MATCH is used to find the new max from remaining relations.
    private Set<String> updateRoleCriticalityAfterPermissionChanges(Set<EventDTO> CONTAINS_PERMISSION_EVENTS)
    {
        Set<String> changedGUIDs = new HashSet<>();
        if (CONTAINS_PERMISSION_EVENTS == null || CONTAINS_PERMISSION_EVENTS.isEmpty())
            return changedGUIDs;

        Gadget.log.debug("updateRoleCriticalityAfterPermissionChanges()... for {} :CONTAINS_PERMISSION events", CONTAINS_PERMISSION_EVENTS.size());

        List<Map<String, Object>> permissionChanges = new ArrayList<>();
        for (EventDTO event : CONTAINS_PERMISSION_EVENTS)
        {
            String roleGUID = event.getSourcenodeUniqueid();
            String soGUID = event.getTargetnodeUniqueid();
            if (roleGUID == null || roleGUID.isEmpty() || soGUID == null || soGUID.isEmpty())
                continue;

            String type;
            switch (event.getType())
            {
                case CREATE_RELATION:
                    type = "added";
                    Gadget.log.debug("updateRoleCriticalityAfterPermissionChanges()...CREATE_RELATION: (Role)-:CONTAINS_PERMISSION->(SecurityObject) for Role({}) and SO({})", roleGUID, soGUID);
                    break;
                case DELETE_RELATION:
                    type = "removed";
                    Gadget.log.debug("updateRoleCriticalityAfterPermissionChanges()...DELETE_RELATION: (Role)-:CONTAINS_PERMISSION->(SecurityObject) for Role({}) and SO({})", roleGUID, soGUID);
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

        if (permissionChanges.isEmpty())
            return changedGUIDs;

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("permissionChanges", permissionChanges);

            String statement = "UNWIND $permissionChanges AS change " +
                    "MATCH (r:Role {globaluniqueid: change.roleGUID}) " +
                    "MATCH (s:SecurityObject {globaluniqueid: change.soGUID}) " +
                    "WITH r, " +
                    "     max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(toFloat(s.criticality), 0.0) END) AS oldMaxChanged, " +
                    "     max(CASE change.type WHEN 'added' THEN coalesce(toFloat(s.criticality), 0.0) ELSE 0.0 END) AS newMaxChanged, " +
                    "     coalesce(toFloat(r.criticality), 0.0) AS currentCriticality " +
                    "CALL (r, oldMaxChanged, newMaxChanged, currentCriticality) { " +
                    "  WHERE newMaxChanged >= currentCriticality " +
                    "  SET r.criticality = toString(newMaxChanged) " +
                    "  RETURN 'raised' AS action " +
                    "  UNION " +
                    "  WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 " +
                    "  OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(so2:SecurityObject) " +
                    "  OPTIONAL MATCH (r)-[:CONTAINS_ROLE]->(child:Role) " +
                    "  WITH r, max(coalesce(toFloat(so2.criticality), 0.0)) AS soMax, " +
                    "              max(coalesce(toFloat(child.criticality), 0.0)) AS childMax " +
                    "  WITH r, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed " +
                    "  SET r.criticality = toString(recomputed) " +
                    "  RETURN 'recomputed' AS action " +
                    "} " +
                    "RETURN r.globaluniqueid AS globaluniqueid, action";

            Gadget.log.debug("... updateRoleCriticalityAfterPermissionChanges()...recalculate role criticality for {} permission changes...", permissionChanges.size());
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // PASS 2/STEP 3 CALCULATE AND SET ROLE CRITICALITY AFTER ROLE HIERARCHY CHANGES
    // CONTAINS_ROLE in daccord: (Role)-[:CONTAINS_ROLE]->(Role), from parent to child.
    // For a granted CONTAINS_ROLE, parent criticality = MAX(parent criticality, child criticality).
    // For a removed CONTAINS_ROLE, MATCH is used to find the new max from remaining SO + child roles.
    private Set<String> updateRoleCriticalityAfterRoleHierarchyChanges(Set<EventDTO> CONTAINS_ROLE_EVENTS)
    {
        Set<String> changedGUIDs = new HashSet<>();
        if (CONTAINS_ROLE_EVENTS == null || CONTAINS_ROLE_EVENTS.isEmpty())
            return changedGUIDs;

        Gadget.log.debug("updateRoleCriticalityAfterRoleHierarchyChanges()... for {} :CONTAINS_ROLE events", CONTAINS_ROLE_EVENTS.size());

        List<Map<String, Object>> hierarchyChanges = new ArrayList<>();
        for (EventDTO event : CONTAINS_ROLE_EVENTS)
        {
            String parentGUID = event.getSourcenodeUniqueid();
            String childGUID = event.getTargetnodeUniqueid();
            if (parentGUID == null || parentGUID.isEmpty() || childGUID == null || childGUID.isEmpty())
                continue;

            String type;
            switch (event.getType())
            {
                case CREATE_RELATION:
                    type = "added";
                    Gadget.log.debug("updateRoleCriticalityAfterRoleHierarchyChanges()...CREATE_RELATION: (Role)-:CONTAINS_ROLE->(Role) for parent({}) and child({})", parentGUID, childGUID);
                    break;
                case DELETE_RELATION:
                    type = "removed";
                    Gadget.log.debug("updateRoleCriticalityAfterRoleHierarchyChanges()...DELETE_RELATION: (Role)-:CONTAINS_ROLE->(Role) for parent({}) and child({})", parentGUID, childGUID);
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

        if (hierarchyChanges.isEmpty())
            return changedGUIDs;

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("hierarchyChanges", hierarchyChanges);

            String statement = "UNWIND $hierarchyChanges AS change " +
                    "MATCH (p:Role {globaluniqueid: change.parentGUID}) " +
                    "MATCH (c:Role {globaluniqueid: change.childGUID}) " +
                    "WITH p, " +
                    "     max(CASE change.type WHEN 'added' THEN 0.0 ELSE coalesce(toFloat(c.criticality), 0.0) END) AS oldMaxChanged, " +
                    "     max(CASE change.type WHEN 'added' THEN coalesce(toFloat(c.criticality), 0.0) ELSE 0.0 END) AS newMaxChanged, " +
                    "     coalesce(toFloat(p.criticality), 0.0) AS currentCriticality " +
                    "CALL (p, oldMaxChanged, newMaxChanged, currentCriticality) { " +
                    "  WHERE newMaxChanged >= currentCriticality " +
                    "  SET p.criticality = toString(newMaxChanged) " +
                    "  RETURN 'raised' AS action " +
                    "  UNION " +
                    "  WHERE newMaxChanged < currentCriticality AND abs(oldMaxChanged - currentCriticality) < 0.0001 " +
                    "  OPTIONAL MATCH (p)-[:CONTAINS_PERMISSION]->(so2:SecurityObject) " +
                    "  OPTIONAL MATCH (p)-[:CONTAINS_ROLE]->(child2:Role) " +
                    "  WITH p, max(coalesce(toFloat(so2.criticality), 0.0)) AS soMax, " +
                    "              max(coalesce(toFloat(child2.criticality), 0.0)) AS childMax " +
                    "  WITH p, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS recomputed " +
                    "  SET p.criticality = toString(recomputed) " +
                    "  RETURN 'recomputed' AS action " +
                    "} " +
                    "RETURN p.globaluniqueid AS globaluniqueid, action";

            Gadget.log.debug("... updateRoleCriticalityAfterRoleHierarchyChanges()...recalculate parent role criticality for {} hierarchy changes...", hierarchyChanges.size());
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // PASS 2/STEP 4 PROPAGATE ROLE CRITICALITY UPWARD THROUGH CONTAINS_ROLE HIERARCHY
    // When a Role is updated (from its own SO permissions or a child role change), its parent
    // must also be updated because the parent inherits the child's criticality via CONTAINS_ROLE.
    // Iterates upward from changed roles until no more parents need updating.
    private void propagateRoleCriticalityUpward(Set<String> changedRoleGUIDs)
    {
        Set<String> currentBatch = changedRoleGUIDs;
        int iterations = 0;

        while (!currentBatch.isEmpty() && iterations < 50)
        {
            iterations++;
            Set<String> nextBatch = recomputeParentRoleCriticality(currentBatch);
            if (nextBatch.isEmpty())
                break;
            currentBatch = nextBatch;
        }

        if (iterations >= 50)
            Gadget.log.error("propagateRoleCriticalityUpward()...hit iteration safety limit (50) - check CONTAINS_ROLE hierarchy for cycles");
    }

    /**
     * For the given child role GUIDs, finds all parent roles via CONTAINS_ROLE and
     * recalculates their criticality as max(own SO permissions, all child roles).
     * Returns the set of parent role GUIDs that actually changed.
     */
    private Set<String> recomputeParentRoleCriticality(Set<String> childRoleGUIDs)
    {
        Set<String> changedGUIDs = new HashSet<>();
        if (childRoleGUIDs.isEmpty())
            return changedGUIDs;

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("childGUIDs", childRoleGUIDs);

            String statement = "UNWIND $childGUIDs AS childGUID " +
                    "MATCH (child:Role {globaluniqueid: childGUID})<-[:CONTAINS_ROLE]-(parent:Role) " +
                    "WITH DISTINCT parent " +
                    "OPTIONAL MATCH (parent)-[:CONTAINS_PERMISSION]->(so:SecurityObject) " +
                    "OPTIONAL MATCH (parent)-[:CONTAINS_ROLE]->(allChild:Role) " +
                    "WITH parent, " +
                    "     max(coalesce(toFloat(so.criticality), 0.0)) AS soMax, " +
                    "     max(coalesce(toFloat(allChild.criticality), 0.0)) AS childMax, " +
                    "     coalesce(toFloat(parent.criticality), 0.0) AS oldCriticality " +
                    "WITH parent, oldCriticality, CASE WHEN soMax > childMax THEN soMax ELSE childMax END AS newCriticality " +
                    "WHERE abs(newCriticality - oldCriticality) >= 0.0001 " +
                    "SET parent.criticality = toString(newCriticality) " +
                    "RETURN parent.globaluniqueid AS globaluniqueid";

            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }


    // STEP 2 CALCULATE AND SET PERSON RISKSCORE
    /**
     * When a HAS_SECURITYPRINCIPAL relation between Person and Account is created or deleted,
     * the riskscore of the related person has to be recalculated.
     * riskscore(Person) = MAX(riskscore(securityprincipals)) * vulnerability(Person)
     */
    private Set<String> updatePersonRiskscoreAfterSecurityPrincipalChanges(Set<EventDTO> HAS_SECURITYPRINCIPAL_EVENTS)
    {
        Set<String> personGUIDs = new HashSet<>();
        if (HAS_SECURITYPRINCIPAL_EVENTS == null || HAS_SECURITYPRINCIPAL_EVENTS.isEmpty())
            return personGUIDs;

        Gadget.log.debug("updatePersonRiskscoreAfterSecurityPrincipalChanges()... for {} :HAS_SECURITYPRINCIPAL events", HAS_SECURITYPRINCIPAL_EVENTS.size());

        for (EventDTO event : HAS_SECURITYPRINCIPAL_EVENTS) {
            String personGUID = event.getSourcenodeUniqueid();   // Person
            String accountGUID = event.getTargetnodeUniqueid();  // Account

            if (personGUID == null || personGUID.isEmpty())
                continue;

            switch (event.getType()) {
                case CREATE_RELATION:
                    personGUIDs.add(personGUID);
                    Gadget.log.debug("updatePersonRiskscoreAfterSecurityPrincipalChanges()...CREATE_RELATION: (Person)-:HAS_SECURITYPRINCIPAL->(Account) for Person({}) and Account({})", personGUID, accountGUID);
                    break;

                case DELETE_RELATION:
                    personGUIDs.add(personGUID);
                    Gadget.log.debug("updatePersonRiskscoreAfterSecurityPrincipalChanges()...DELETE_RELATION: (Person)-:HAS_SECURITYPRINCIPAL->(Account) for Person({}) and Account({})", personGUID, accountGUID);
                    break;
            }

        }
        return personGUIDs;
    }

    /**
     * riskscore(Person) = MAX(riskscore(securityprincipals)) * vulnerability(Person)
     */
    private Set<String> updatePersonRiskscore(Set<String> personGUIDs) {
        Set<String> changedGUIDs = new HashSet<>();
        if (personGUIDs.isEmpty())
            return changedGUIDs;

        try {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("personGUIDs", personGUIDs);

            String statement = "UNWIND $personGUIDs AS personGUID " +
                    "MATCH (p:Person {globaluniqueid: personGUID}) " +
                    "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account) " +
                    "WITH p, max(coalesce(toFloat(a.riskscore), 0.0)) AS maxAccountRiskscore, " +
                    "     coalesce(toFloat(p.vulnerability), 1.0) AS personVulnerability, " +
                    "     coalesce(toFloat(p.riskscore), 0.0) AS oldRiskscore " +
                    "WITH p, oldRiskscore, maxAccountRiskscore * personVulnerability AS newRiskscore " +
                    "WHERE abs(newRiskscore - oldRiskscore) >= 0.0001 " +
                    "SET p.riskscore = toString(newRiskscore) " +
                    "RETURN p.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... updatePersonRiskscore()...recalculate riskscore for {} Persons...", personGUIDs.size());

            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // STEP 3 CALCULATE AND SET ACCOUNT RISKSCORE
    private Set<String> updateAccountRiskscore(Set<String> accountGUIDs) {
        Set<String> changedGUIDs = new HashSet<>();
        if (accountGUIDs.isEmpty())
            return changedGUIDs;

        try {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("accountGUIDs", accountGUIDs);

            // riskscore(Account) = criticality(Account) * vulnerability(Account) * MAX(vulnerability(Application))
            // Applications are matched via any relationship in either direction (-[]-).
            // Accounts without linked Applications use an application vulnerability of 1.0
            String statement = "UNWIND $accountGUIDs AS accountGUID " +
                    "MATCH (a:Account {globaluniqueid: accountGUID}) " +
                    "OPTIONAL MATCH (a)-[]-(app:Application) " +
                    "WITH a, coalesce(toFloat(a.criticality), 0.0) AS criticality, " +
                    "     coalesce(toFloat(a.vulnerability), 1.0) AS selfVulnerability, " +
                    "     coalesce(max(coalesce(toFloat(app.vulnerability), 1.0)), 1.0) AS appVulnerability, " +
                    "     coalesce(toFloat(a.riskscore), 0.0) AS oldRiskscore " +
                    "WITH a, oldRiskscore, criticality * selfVulnerability * appVulnerability AS newRiskscore " +
                    "WHERE abs(newRiskscore - oldRiskscore) >= 0.0001 " +
                    "SET a.riskscore = toString(newRiskscore) " +
                    "RETURN a.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... updateAccountRiskscore()...recalculate riskscore for {} Accounts...", accountGUIDs.size());

            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // STEP 4 RESOLVE AFFECTED CHANGED ACCOUNTS FOR CHANGED APPLICATIONS
    /**
     * Finds all Accounts that are directly connected to the given Application GUIDs
     * via any relationship in either direction (-[]-).
     *
     * @param applicationGUIDs globaluniqueids of changed Applications
     * @return Set of account GUIDs that are affected by the application changes
     */
    private Set<String> resolveAccountsForApplications(Set<String> applicationGUIDs)
    {
        Set<String> accountGUIDs = new HashSet<>();

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("applicationGUIDs", applicationGUIDs);

            String statement = "UNWIND $applicationGUIDs AS applicationGUID " +
                    "MATCH (app:Application {globaluniqueid: applicationGUID})-[]-(a:Account) " +
                    "RETURN DISTINCT a.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... resolveAccountsForApplications()...resolving Accounts affected by {} changed Applications...", applicationGUIDs.size());
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                accountGUIDs.add(r.get("globaluniqueid").asString());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return accountGUIDs;
    }

    // STEP 5 RESOLVE AFFECTED PERSONS FOR CHANGED ACCOUNTS
    private Set<String> resolvePersonsForAccounts(Set<String> accountGUIDs)
    {
        Set<String> personGUIDs = new HashSet<>();

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("accountGUIDs", accountGUIDs);

            String statement = "UNWIND $accountGUIDs AS accountGUID " +
                    "MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL]->(a:Account {globaluniqueid: accountGUID}) " +
                    "RETURN DISTINCT p.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... resolvePersonsForAccounts()...resolving Persons affected by {} changed Accounts...", accountGUIDs.size());
            List<Record> result =  database.execute(statement, queryParameters);
            for (Record r : result)
                personGUIDs.add(r.get("globaluniqueid").asString());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return personGUIDs;
    }

    /**
     * When a HAS_VULNERABILITY relation is created or deleted, recalculate the
     * vulnerability score of the related entity.
     * Dispatches based on source label: Application, Account, or Person.
     *
     * Vulnerability values:
     *   VC.criticality "high"   = 1.1
     *   VC.criticality "medium" = 1.05
     *   VC.criticality "low"    = 1.01
     *   no VC                   = 1.0
     *   Multiple links: only the highest value counts.
     *
     * Returns the GUIDs of the Applications, Accounts and Persons whose vulnerability changed,
     * for downstream riskscore propagation.
     */
    private VulnerabilityChangeResult updateVulnerabilityAfterHasVulnerabilityChanges(Set<EventDTO> HAS_VULNERABILITY_EVENTS)
    {
        if (HAS_VULNERABILITY_EVENTS == null || HAS_VULNERABILITY_EVENTS.isEmpty())
            return new VulnerabilityChangeResult(Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

        Gadget.log.debug("updateVulnerabilityAfterHasVulnerabilityChanges()... for {} :HAS_VULNERABILITY events", HAS_VULNERABILITY_EVENTS.size());

        Set<String> applicationGUIDs = new HashSet<>();
        Set<String> accountGUIDs = new HashSet<>();
        Set<String> personGUIDs = new HashSet<>();

        for (EventDTO event : HAS_VULNERABILITY_EVENTS)
        {
            String entityGUID = event.getSourcenodeUniqueid();
            if (entityGUID == null || entityGUID.isEmpty())
                continue;

            switch (event.getType())
            {
                case CREATE_RELATION:
                case DELETE_RELATION:
                    // dispatch based on the source node label: Application, Account, or Person
                    Set<String> sourceLabels = event.getSourcenodeLabels();
                    if (sourceLabels.contains("Application"))
                    {
                        applicationGUIDs.add(entityGUID);
                        Gadget.log.debug("updateVulnerabilityAfterHasVulnerabilityChanges()...{}: (Application)-:HAS_VULNERABILITY->(Vulnerability) for Application({})", event.getType(), entityGUID);
                    }
                    else if (sourceLabels.contains("Account"))
                    {
                        accountGUIDs.add(entityGUID);
                        Gadget.log.debug("updateVulnerabilityAfterHasVulnerabilityChanges()...{}: (Account)-:HAS_VULNERABILITY->(Vulnerability) for Account({})", event.getType(), entityGUID);
                    }
                    else if (sourceLabels.contains("Person"))
                    {
                        personGUIDs.add(entityGUID);
                        Gadget.log.debug("updateVulnerabilityAfterHasVulnerabilityChanges()...{}: (Person)-:HAS_VULNERABILITY->(Vulnerability) for Person({})", event.getType(), entityGUID);
                    }
                    break;
                case MODIFY_PROPERTY:
                case MODIFY_RELATION:
                default:
                    break;
            }
        }

        // vulnerability(Application) = MAX(VC.criticality) over HAS_VULNERABILITY relations
        // high=1.1, medium=1.05, low=1.01, no relation=1.0
        Set<String> changedApplicationGUIDs = applicationGUIDs.isEmpty() ? Collections.emptySet() :
                updateApplicationVulnerability(applicationGUIDs);
        // vulnerability(Account) = MAX(VC.criticality) over HAS_VULNERABILITY relations
        // high=1.1, medium=1.05, low=1.01, no relation=1.0
        Set<String> changedAccountGUIDs = accountGUIDs.isEmpty() ? Collections.emptySet() :
                updateAccountVulnerability(accountGUIDs);
        // vulnerability(Person) = MAX(VC.criticality) over direct HAS_VULNERABILITY relations
        // high=1.1, medium=1.05, low=1.01, no relation=1.0
        Set<String> changedPersonGUIDs = personGUIDs.isEmpty() ? Collections.emptySet() :
                updatePersonVulnerability(personGUIDs);

        return new VulnerabilityChangeResult(changedApplicationGUIDs, changedAccountGUIDs, changedPersonGUIDs);
    }

    // STEP 2 CALCULATE AND SET APPLICATION VULNERABILITY
    /**
     * vulnerability(Application) = MAX(VC.criticality for each HAS_VULNERABILITY relation)
     * high=1.1, medium=1.05, low=1.01, no relation=1.0
     * Only applications whose vulnerability changed are updated and returned.
     */
    private Set<String> updateApplicationVulnerability(Set<String> applicationGUIDs)
    {
        Gadget.log.debug("updateApplicationVulnerability()...for {} Applications...", applicationGUIDs.size());
        return updateVulnerability(applicationGUIDs, "Application");
    }

    // STEP 2 CALCULATE AND SET ACCOUNT VULNERABILITY
    /**
     * vulnerability(Account) = MAX(VC.criticality for each HAS_VULNERABILITY relation from the Account)
     * high=1.1, medium=1.05, low=1.01, no relation=1.0
     * Only accounts whose vulnerability changed are updated and returned.
     */
    private Set<String> updateAccountVulnerability(Set<String> accountGUIDs)
    {
        Gadget.log.debug("updateAccountVulnerability()...for {} Accounts...", accountGUIDs.size());
        return updateVulnerability(accountGUIDs, "Account");
    }

    // STEP 3 CALCULATE AND SET PERSON VULNERABILITY
    /**
     * vulnerability(Person) = MAX(VC.criticality for each direct HAS_VULNERABILITY relation from the Person)
     * high=1.1, medium=1.05, low=1.01, no relation=1.0
     * NOTE: VCs reachable via Person→Account→HAS_VULNERABILITY→VC are not included here.
     * Only persons whose vulnerability changed are updated and returned.
     */
    private Set<String> updatePersonVulnerability(Set<String> personGUIDs)
    {
        Gadget.log.debug("updatePersonVulnerability()...for {} Persons...", personGUIDs.size());
        return updateVulnerability(personGUIDs, "Person");
    }

    // STEP 3 VALIDATE AND RECALCULATE VULNERABILITY FOR VC AFFECTED ENTITIES
    /**
     * Generic vulnerability updater for Application, Account and Person nodes connected via HAS_VULNERABILITY.
     * vulnerability = MAX(v-multiplicator of each linked VC), default 1.0 when no VC is linked.
     * v-multiplicator = 1.1 for VC.criticality "high", 1.05 for "medium", 1.01 for "low".
     */
    private Set<String> updateVulnerability(Set<String> entityGUIDs, String entityLabel)
    {
        Set<String> changedGUIDs = new HashSet<>();
        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("entityGUIDs", entityGUIDs);

            String statement = "UNWIND $entityGUIDs AS entityGUID " +
                    "MATCH (n:" + entityLabel + " {globaluniqueid: entityGUID}) " +
                    "OPTIONAL MATCH (n)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) " +
                    "WITH n, coalesce(toFloat(n.vulnerability), 1.0) AS oldVulnerability, " +
                    "     max(CASE vc.criticality " +
                    "             WHEN 'high'   THEN 1.1 " +
                    "             WHEN 'medium' THEN 1.05 " +
                    "             WHEN 'low'    THEN 1.01 " +
                    "             ELSE 1.0 " +
                    "         END) AS computedVulnerability " +
                    "WITH n, oldVulnerability, coalesce(computedVulnerability, 1.0) AS newVulnerability " +
                    "WHERE abs(newVulnerability - oldVulnerability) >= 0.0001 " +
                    "SET n.vulnerability = toString(newVulnerability) " +
                    "RETURN n.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... updateVulnerability()...recalculate vulnerability for {} {}(s)...", entityGUIDs.size(), entityLabel);
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // STEP 4 CALCULATE ACCOUNT VULNERABILITY AFTER ACCOUNT STATUS CHANGES
    /**
     * When an Account status changes via an ACCOUNT event:
     * - status = "active": recalculate vulnerability from HAS_VULNERABILITY relations
     * - status != "active": explicitly set vulnerability to 0.0
     *
     * Returns only the account GUIDs whose vulnerability effectively changed, so downstream
     * riskscore propagation evaluates the right set.
     */
    private Set<String> updateAccountVulnerabilityAfterStatusChanges(Set<EventDTO> ACCOUNT_EVENTS)
    {
        Set<String> changedGUIDs = new HashSet<>();
        if (ACCOUNT_EVENTS == null || ACCOUNT_EVENTS.isEmpty())
            return changedGUIDs;

        Set<String> activatedGUIDs = new HashSet<>();
        Set<String> deactivatedGUIDs = new HashSet<>();

        for (EventDTO event : ACCOUNT_EVENTS)
        {
            PropertyEventDTO statusEvent = event.getPropertyEvent("status");
            if (statusEvent == null || statusEvent.getType() != EventDTO.EventType.MODIFY_PROPERTY)
                continue;

            String accountGUID = event.getSourcenodeUniqueid();
            if (accountGUID == null || accountGUID.isEmpty())
                continue;

            String status = statusEvent.getNewvalue();
            if ("active".equalsIgnoreCase(status))
            {
                activatedGUIDs.add(accountGUID);
                Gadget.log.debug("updateAccountVulnerabilityAfterStatusChanges()...MODIFY_PROPERTY: Account({}) status -> active", accountGUID);
            }
            else
            {
                deactivatedGUIDs.add(accountGUID);
                Gadget.log.debug("updateAccountVulnerabilityAfterStatusChanges()...MODIFY_PROPERTY: Account({}) status -> {}", accountGUID, status);
            }
        }

        // vulnerability(Account) = 0.0 for non-active accounts
        if (!deactivatedGUIDs.isEmpty())
            changedGUIDs.addAll(deactivateAccountVulnerability(deactivatedGUIDs));
        // re-activate → recalculate vulnerability from HAS_VULNERABILITY relations
        if (!activatedGUIDs.isEmpty())
            changedGUIDs.addAll(updateAccountVulnerability(activatedGUIDs));

        return changedGUIDs;
    }

    // STEP 4.1 SET ACCOUNT VULNERABILITY TO 0.0 FOR DEACTIVATED ACCOUNTS
    /**
     * Sets vulnerability to 0.0 for Accounts with a status other than "active",
     * so they do not contribute to the riskscore.
     */
    private Set<String> deactivateAccountVulnerability(Set<String> accountGUIDs)
    {
        Set<String> changedGUIDs = new HashSet<>();
        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("accountGUIDs", accountGUIDs);

            // WHERE guards the SET: no-op for accounts whose vulnerability is
            // already zero, so they are not reported as changed.
            String statement = "UNWIND $accountGUIDs AS accountGUID " +
                    "MATCH (a:Account {globaluniqueid: accountGUID}) " +
                    "WHERE coalesce(toFloat(a.vulnerability), 1.0) <> 0.0 " +
                    "SET a.vulnerability = toString(0.0) " +
                    "RETURN a.globaluniqueid AS globaluniqueid";

            Gadget.log.debug("... deactivateAccountVulnerability()...zeroing vulnerability for {} deactivated Accounts...", accountGUIDs.size());
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
            {
                String accountGUID = r.get("globaluniqueid").asString();
                changedGUIDs.add(accountGUID);
            }
        }
        catch (GraphException e)
        {
            e.printStackTrace();
        }
        return changedGUIDs;
    }
}
