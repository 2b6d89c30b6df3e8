/*
 * Periodic cron4j task that runs two graph clean-ups at different rates. One prunes Property nodes
 * that no rule refers to from the Person and Identity configuration of stream 991. The other
 * deletes HAS_ROLE relationships whose effective_until has passed. execute keeps a countdown per
 * job in instance fields, so the rates are counted in executions of this task object rather than
 * in time.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsRoleDataHelper;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.driver.Record;

public class RolesHandler extends Task {
    
	private static Logger log = LogManager.getLogger(Gadget.NAME);
    
    /**
     * Starts true, and nothing in this class resets it, so as long as it stays true the attribute
     * check runs on every execution regardless of its countdown.
     */
    public static final AtomicBoolean checkAttributesToRemove = new AtomicBoolean(true);

    // number of executions left until the respective check runs again
    private int checkAttributesToRemoveTimeout = 0;
    private int checkExpiredRolesTimeout = 0;

    private DACSession dacsession = null;
    private String schedulerid = null;

    public String getSchedulerid() {
        return schedulerid;
    }

    public Boolean setSchedulerid(String schedulerid) {
        this.schedulerid = schedulerid;
        return true;
    }

    public RolesHandler(DACSession dacsession) throws Exception {
        this.dacsession = dacsession;

        init();
    }

    private void init() {

    }

    @Override
    public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {
    
        // Both countdowns start at 0, so each check runs on the first execution.
        if (!checkAttributesToRemove.get() && checkAttributesToRemoveTimeout > 0) {
            // Do nothing
        } else {
            log.info("Running RolesHandler...checkAttributesToRemove()");
            checkAttributesToRemove();
            // With the flag false, 7 minus the decrement below leaves 6, so the next six
            // executions skip and the check runs on executions 1, 8, 15 and so on.
            checkAttributesToRemoveTimeout = 7;
        }
        checkAttributesToRemoveTimeout--;

        
        if (checkExpiredRolesTimeout > 0) {
            // Do nothing
        } else {
            log.info("Running RolesHandler...checkExpiredRoles()");
            checkExpiredRoles();
            // Likewise 13 minus one leaves 12 skipped executions, so expired roles are checked on
            // executions 1, 14, 27 and so on.
            checkExpiredRolesTimeout = 13;
        }
        checkExpiredRolesTimeout--;

    }

    /**
	 * Checks, if a configuration property can be removed, because it is not used in
	 * any of the available rules.
	 */
    private void checkAttributesToRemove() {

        DACActionAccounts dacaction = new DACActionAccounts(dacsession);
        DACAccountsRoleDataHelper dacroledatahelper = new DACAccountsRoleDataHelper(dacaction);

        // loop over both target objects config nodes: Person and Identity
        String[] targetObjectNames = {"Person", "Identity"};

        for (String targetObjectName : targetObjectNames) {

            log.info("RolesHandler()...checking if properties in {} configuration can be removed.", targetObjectName);

            // query all rules
            List<String> allRules = dacroledatahelper.getAllRules(false, targetObjectName);

            // Union of the attribute names of all rules for this target object; a Property
            // survives only if its name is in this set.
            Set<String> allUsedAttributes = new HashSet<>();

            // parse each rule to check for used attributes
            for (String rule : allRules) {

                if (rule == null || rule.isBlank()) {
                    continue;
                }

                try {

                    // init rule engine
                    RuleEngine ruleEngine = new RuleEngine(rule);

                    // add all for this rule used attributes
                    allUsedAttributes.addAll(ruleEngine.getAttributes());

                } catch (Exception e) {
                    log.error("RolesHandler()...error ({}) while parsing rule to check for used attributes: {}", e.getMessage(), rule);
                    // A rule that fails to parse ends the whole method, so no Property nodes are
                    // deleted for this target object or any remaining one. Deleting with an
                    // incomplete set could remove properties that the unparsed rule still uses.
                    return;
                }
            }

            // remove all configuration properties that are not used
            String statement = "MATCH (s:Stream {streamid: $streamid})-[:LISTENS_FOR]->(n:Node {name: $targetObject})-[:HAS]->(p:Property) " +
                    "WHERE NOT p.name IN $allUsedAttributes " +
                    "WITH p.name AS attributesToRemove, p " +
                    "DETACH DELETE p " +
                    "RETURN attributesToRemove";

            // If no attribute is collected, for example when there are no rules, NOT p.name IN []
            // holds for every Property, so all Property nodes of that configuration are deleted.
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("streamid", "991");
            queryParameters.put("targetObject", targetObjectName);
            queryParameters.put("allUsedAttributes", new ArrayList<>(allUsedAttributes));

            try {

                // One name per deleted Property; an empty list means nothing was removed.
                List<String> result = Roles.dacconnection.dacsystemdb().db().getList(statement, "attributesToRemove", queryParameters);

                if (result.isEmpty()) {
                    log.debug("RolesHandler()...no attributes have been removed from configuration after executing configuration update statement: {}", statement);
                } else {
                    log.debug("RolesHandler()...successfully removed configruation Property nodes for {} by executing configuration update statement: {}", String.join(",", result), statement);
                }
            } catch (Exception e) {
                log.error("RolesHandler()...error ({}) while executing configuration remove attributes statement: {}", e.getMessage(), statement);
            }

        } // end target objects for-loop
    }

    private void checkExpiredRoles() {

        log.info("RolesHandler()...checking for assigned Roles with expired effective_until expired...");

    	// Deletes only the relationship, leaving the Person, Identity and Role nodes in place, and
    	// returns one row per deleted relationship. Relationships without effective_until are not
    	// matched, since a comparison with null is not true.
    	String statement = "MATCH (p:Person|Identity)-[rel:HAS_ROLE]->(r:Role) " +
        		"WHERE rel.effective_until < date() " +
        		"DELETE rel " +
        		"RETURN p.globaluniqueid AS pGUID, r.globaluniqueid AS rGUID";

        try {
        	List<Record> result = Roles.dacconnection.dacsystemdb().db().execute(statement);
        	log.info("RolesHandler()...removed {} expired Role-Assignments", result.size());
        	// The per-row GUIDs are read only when debug logging is on.
        	if (log.isDebugEnabled()) {
                for (Record record : result) {
                    String pGUID = record.get("pGUID").asString();
                    String rGUID = record.get("rGUID").asString();
                    log.debug("RolesHandler()...removed expired Role-Assignment for Person/Identity '{}' to Role '{}'", pGUID, rGUID);
                }
            }
        } catch (GraphException e) {
        	log.error("RolesHandler()...error while trying to remove expired Role-Assignments: {}", e.getMessage());
        }
    }
    
}
