/*
 * Recalculates the riskscores of Account and Person nodes in a graph database through Cypher
 * statements and finds which nodes a change reaches. Each query method takes a set of
 * globaluniqueids and returns a set of globaluniqueids, so the outputs can feed each other.
 * Changed Applications lead to their Accounts, then to account riskscores. Changed Accounts lead
 * to their Persons, then to person riskscores. The update methods write and return only nodes
 * whose score actually moved, which keeps a chain of such calls from growing. Every method catches
 * GraphException itself, prints it and returns what it has gathered.
 */
package de.melvinia.gadget.riskanalysis;

import de.melvinia.gadget.Gadget;
import de.melvinia.plugin.daccordevent.EventDTO;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.neo4j.driver.Record;

/**
 * Riskscores of Accounts and Persons in the graph (moved here from GovernanceDataareaConsumerTask_V1).
 */
public class RiskscoreHelper {

	/**
	 * The class holds only static methods, and the private constructor keeps it from being
	 * instantiated.
	 */
	private RiskscoreHelper() {
	}

    // STEP 2 CALCULATE AND SET PERSON RISKSCORE
    /**
     * When a HAS_SECURITYPRINCIPAL relation between Person and Account is created or deleted,
     * the riskscore of the related person has to be recalculated.
     * riskscore(Person) = MAX(riskscore(securityprincipals)) * vulnerability(Person)
     */
    public static Set<String> updatePersonRiskscoreAfterSecurityPrincipalChanges(Set<EventDTO> HAS_SECURITYPRINCIPAL_EVENTS)
    {
        // Using a set means a person named by several events is recalculated only once. A null or
        // empty event set gives an empty result.
        Set<String> personGUIDs = new HashSet<>();
        if (HAS_SECURITYPRINCIPAL_EVENTS == null || HAS_SECURITYPRINCIPAL_EVENTS.isEmpty())
            return personGUIDs;

        Gadget.log.debug("updatePersonRiskscoreAfterSecurityPrincipalChanges()... for {} :HAS_SECURITYPRINCIPAL events", HAS_SECURITYPRINCIPAL_EVENTS.size());

        // This method only gathers person GUIDs from the events. It does not touch the graph; the
        // set it returns is meant as input for updatePersonRiskscore.
        for (EventDTO event : HAS_SECURITYPRINCIPAL_EVENTS) {
            String personGUID = event.getSourcenodeUniqueid();   // Person
            String accountGUID = event.getTargetnodeUniqueid();  // Account

            // Events without a source node are skipped because there is no person to recalculate.
            if (personGUID == null || personGUID.isEmpty())
                continue;

            // Only CREATE_RELATION and DELETE_RELATION add the person. Any other event type
            // matches no case and is ignored.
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
    public static Set<String> updatePersonRiskscore(Graph database, Set<String> personGUIDs) {
        // An empty input returns at once without a database round trip.
        Set<String> changedGUIDs = new HashSet<>();
        if (personGUIDs.isEmpty())
            return changedGUIDs;

        try {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("personGUIDs", personGUIDs);

            // A person without accounts gets a max of 0.0 from the coalesce, so the new score is
            // 0.0. Example: account scores 0.4 and 0.7 with vulnerability 0.5 give 0.7 × 0.5 =
            // 0.35. If the stored score is already "0.35", the difference is below 0.0001, so the
            // row is filtered out. It is neither written nor returned. Scores are stored as
            // strings and read back with toFloat.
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

            // Only persons that passed the 0.0001 filter come back as rows, so the returned set
            // holds changed persons only.
            List<Record> result = database.execute(statement, queryParameters);
            for (Record r : result)
                changedGUIDs.add(r.get("globaluniqueid").asString());
        } catch (GraphException e) {
            // On failure the exception is printed, and the set is returned as far as it was
            // filled, usually empty, because rows are added only after execute returns.
            e.printStackTrace();
        }
        return changedGUIDs;
    }

    // STEP 3 CALCULATE AND SET ACCOUNT RISKSCORE
    public static Set<String> updateAccountRiskscore(Graph database, Set<String> accountGUIDs) {
        // As with persons, an empty set returns early and no query is run.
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

            // Rows come back only for accounts whose score changed by at least 0.0001; these are
            // the accounts whose persons need recalculating.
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
    public static Set<String> resolveAccountsForApplications(Graph database, Set<String> applicationGUIDs)
    {
        // There is no empty check here; an empty set makes UNWIND produce no rows, so the query
        // returns nothing.
        Set<String> accountGUIDs = new HashSet<>();

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("applicationGUIDs", applicationGUIDs);

            // The pattern has no direction and no relationship type, so it matches the same
            // Application links that updateAccountRiskscore uses. DISTINCT plus the set removes
            // accounts reached from several applications.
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
    public static Set<String> resolvePersonsForAccounts(Graph database, Set<String> accountGUIDs)
    {
        Set<String> personGUIDs = new HashSet<>();

        try
        {
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("accountGUIDs", accountGUIDs);

            // Unlike the application lookup, this one follows only HAS_SECURITYPRINCIPAL from
            // Person to Account. That is the same relation updatePersonRiskscore takes the maximum
            // over.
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

}
