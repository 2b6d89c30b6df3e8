/*
 * Reacts to a batch of graph change events about Accounts and their permission relations by
 * removing or updating the pending RequestedAccountTask and RequestedPermissionTask nodes that
 * those changes satisfy. execute sorts the batch into node-create, node-modify, node-delete and
 * relation events, and resolves every source account to its owning Application's systemid with one
 * query. It then runs the relation, create, modify and delete handlers in that order. The handlers
 * share the account-to-systemid map and a per-batch cache of provisioning configurations, which
 * execute fills or resets before any handler runs. Except for the delete handler, each handler
 * acts only when the system's configuration is valid for the action and its type is one of four
 * listed values. Graph errors are logged, not rethrown.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.provisioning.model.ProvisioningConfiguration;
import de.melvinia.plugin.daccord.extensions.provisioning.model.ProvisioningConfiguration.ProvisioningType;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.EventDTO.EventType;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Consumes collections of Account events and cleans up the matching requested account and permission tasks.
 */
public class ProvisioningAccountConsumerTask extends KafkaConsumerTask {

    /**
     * Filled when the task is constructed, so the static connection on Provisioning must already
     * be set up by then.
     */
    private final Graph database = Provisioning.dacconnection.dacsystemdb().db();
    /**
     * Two-level cache: systemid, then object label ("Account" or "HAS_PERMISSION"), then the
     * loaded configuration. A null configuration is cached as well, so a missing one is looked up
     * only once per batch.
     */
    private HashMap<String, HashMap<String, ProvisioningConfiguration>> systemToProvisioningConfiguration;
    /**
     * Maps an account globaluniqueid to the systemid of the Application that owns it. Accounts
     * without an owning Application have no entry, so lookups for them return null.
     */
    private HashMap<String, String> accountToSystemId;

    /**
     * Entry point for one consumed message. Any object that is not exactly an EventCollectionDTO
     * is ignored without a log entry, because the class name is compared as a string and so a
     * subclass would not pass.
     */
    public void execute(Object events) {

        // check that we only transfer events as parameter
        if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) { return; }

        // The cast is safe only because of the exact class-name check above.
        EventCollectionDTO ecEvents = (EventCollectionDTO) events;

        // Counts the keys of the event map, while eventNumber below counts each event in their
        // sets, so the debug "n of m" can go past m when a set holds more than one event.
        int numberOfEvents = ecEvents.getEventMap().size();
        int eventNumber = 1;
        // Both shared fields are rebuilt on every call, so cached configurations and systemids
        // never outlive a single batch.
        systemToProvisioningConfiguration = new HashMap<String, HashMap<String, ProvisioningConfiguration>>();
        accountToSystemId = new HashMap<String, String>();

        // categorize the events into groups to handle them all at once
        Set<EventDTO> addAccountEvents = new HashSet<EventDTO>();
        // Each event lands in at most one set because the checks below form an else-if chain;
        // events matching none of them are dropped.
        Set<EventDTO> modifyAccountEvents = new HashSet<EventDTO>();
        Set<EventDTO> removeAccountEvents = new HashSet<EventDTO>();
        Set<EventDTO> permissionEvents = new HashSet<EventDTO>();

        // we need all account GUIDs and their system ids (only relevant ones) as input for queries
        // and the systemids to get the correct provisioning configuration
        Set<String> allAccountGUIDs = new HashSet<String>();

        // Iterate over all the events to check the event type and label to process them further
        for (Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
            // Every event's source GUID is collected, even for events that fall into no group, so
            // the systemid query may look up more accounts than are handled.
            for (EventDTO event : eventMap.getValue()) {

                Gadget.log.debug("ProvisioningAccountConsumerTask()...received event: {} of {} ######################################",
                        eventNumber++, numberOfEvents);
                Gadget.log.debug("ProvisioningAccountConsumerTask()...type: {}", event.getType());
                Gadget.log.debug("ProvisioningAccountConsumerTask()...labels: {}", event.getLabels());
                Gadget.log.debug("ProvisioningAccountConsumerTask()...datetime: {}", event.getDatetime());
                Gadget.log.debug("ProvisioningAccountConsumerTask()...eventuniqueid: {}", event.getEventUniqueid());
                Gadget.log.debug("ProvisioningAccountConsumerTask()...sourcenodelabels (Account): {}", event.getSourcenodeLabels());
                Gadget.log.debug("ProvisioningAccountConsumerTask()...sourcenodeuniqueid: {}", event.getSourcenodeUniqueid());

                // we need all account guids to look up their system ids
                allAccountGUIDs.add(event.getSourcenodeUniqueid());

                // at first, group together all the events that need to be handled
                if (event.getType() == EventType.CREATE_NODE
                        && event.getLabels().contains("Account")) {
                    // A CREATE_NODE event whose labels include Account.
                    addAccountEvents.add(event);
                } else if ((event.getType() == EventType.CREATE_RELATION || event.getType() == EventType.DELETE_RELATION)
                        && (event.getSourcenodeLabels().contains("Account") || event.getSourcenodeLabels().contains("DeletedLabel"))
                        && (event.getTargetnodeLabels().contains("SecurityObject") || event.getTargetnodeLabels().contains("DeletedLabel"))) {
                    // Relation create or delete between an Account and a SecurityObject.
                    // DeletedLabel is also accepted on either end, so relations touching
                    // already-deleted nodes still count.
                    permissionEvents.add(event);
                } else if (event.getType() == EventType.MODIFY_NODE
                        && event.getLabels().contains("Account")) {
                    // A MODIFY_NODE event whose labels include Account.
                    modifyAccountEvents.add(event);
                } else if (event.getType() == EventType.DELETE_NODE
                        && event.getLabels().contains("Account")) {
                    // A DELETE_NODE event whose labels include Account.
                    removeAccountEvents.add(event);
                }
            }
        }

        // Must run before any handler, since all handlers except the delete handler look up
        // systemids here. One query serves the whole batch instead of one query per event.
        accountToSystemId = this.getRelevantSystemids(allAccountGUIDs);

        // now start the processing of the different events
        this.processPermissionEvents(permissionEvents);
        // Relation events run first, so RequestedPermissionTasks that a relation in this batch
        // already satisfied are deleted before this step relinks and opens the remaining ones
        // under a matching add task.
        this.processAddAccountEvents(addAccountEvents);
        this.processModifyAccountEvents(modifyAccountEvents);
        // Deletion runs last and does not use the systemid map, so deleted accounts, which no
        // longer resolve to a systemid, are still handled.
        this.processRemoveAccountEvents(removeAccountEvents);
    }

    /**
     * Handle the add Account events.
     * 
     * @param events Set of all events which are related to adding Account.
     */
    private void processAddAccountEvents(Set<EventDTO> events) {
        // Each add event is handled on its own, with one query per event.
        for (EventDTO event : events) {
            String accountglobaluniqueid = event.getSourcenodeUniqueid();

            // Without a source GUID there is no account to match, so the event is skipped.
            if (accountglobaluniqueid == null) { continue; }

            String systemid = accountToSystemId.get(accountglobaluniqueid);
            // Returns null when the configuration is missing or not valid for "add". The event is
            // then skipped; the warning is already logged inside the lookup.
            ProvisioningConfiguration provisioningConfiguration = this.getProvisioningConfiguration(systemid, event.getEventUniqueid(), "Account", "add");

            if (provisioningConfiguration != null) {
                // Only the four types checked next lead to graph changes; any other type leaves
                // the tasks as they are.
                ProvisioningType provisioningtype = provisioningConfiguration.getType("add");

                Gadget.log.debug("ProvisioningAccountConsumerTask()...processAddAccountEvents(accountGUID: {}, systemid: {})...ProvisioningType: {}",
                        accountglobaluniqueid, systemid, provisioningtype);

                if (provisioningtype == ProvisioningConfiguration.ProvisioningType.AUTOMATIC
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.INTERNAL
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALSINGLE
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALGROUPED) {

                    // If there is a matching 'add' RequestedAccountTask, link its RequestedPermissionTasks and
                    // sub-RequestedAccountTasks to the new Account, open the waiting ones and delete the RequestedAccountTask.
                    // The task is matched by the Account's globaluniqueid or by its name.
                    HashMap<String, Object> queryParameters = new HashMap<>();
                    queryParameters.put("systemid", systemid);
                    queryParameters.put("accountguid", accountglobaluniqueid);

                    // Runs only for an Application with provisioningenabled set to the string
                    // 'true'. Because the OPTIONAL MATCHes may yield nulls, collect drops them and
                    // rpts can be an empty list. MERGE keeps a second run from creating duplicate
                    // relations. A status of 'waiting' becomes 'open' and any other status is
                    // kept. DETACH DELETE removes the task node and its edges but leaves the
                    // linked tasks, which now hang on the Account. One row is returned per deleted
                    // task.
                    String statement = "MATCH (app:Application{systemid: $systemid, provisioningenabled: 'true'})-[:OWNS_ACCOUNT]->(a:Account{globaluniqueid: $accountguid}) "
                            + "MATCH (app)-[:OWNS_REQUESTEDACCOUNTTASK]->(rat:RequestedAccountTask{action: 'add'}) "
                            + "WHERE rat.object_globaluniqueid = $accountguid OR rat.object_name = a.name "
                            + "OPTIONAL MATCH (rat)-[:HAS_REQUESTEDPERMISSIONTASK]->(rpt:RequestedPermissionTask) "
                            + "OPTIONAL MATCH (rat)-[:HAS_REQUESTEDACCOUNTTASK]->(subRat:RequestedAccountTask) "
                            + "WITH a, rat, collect(distinct rpt) AS rpts, collect(distinct subRat) AS subRats, rat.globaluniqueid AS ratguid "
                            + "FOREACH (r IN rpts | "
                            + "MERGE (a)-[:HAS_REQUESTEDPERMISSIONTASK]->(r) "
                            + "SET r.status = CASE WHEN r.status = 'waiting' THEN 'open' ELSE r.status END "
                            + ") "
                            + "FOREACH (sr IN subRats | "
                            + "  MERGE (a)-[:HAS_REQUESTEDACCOUNTTASK]->(sr) "
                            + "  SET sr.status = CASE WHEN sr.status = 'waiting' THEN 'open' ELSE sr.status END "
                            + ") "
                            + "DETACH DELETE rat "
                            + "RETURN [r IN rpts | r.globaluniqueid] AS rptglobaluniqueids, [sr IN subRats WHERE sr IS NOT NULL | sr.globaluniqueid] AS subratglobaluniqueids, ratguid;";

                    Gadget.log.debug("ProvisioningAccountConsumerTask()...processAddAccountEvents...statement: {} with parameters: (systemid:{}; accountguid: {}",
                            statement, systemid, accountglobaluniqueid);

                    try {
                        // The result is keyed by ratguid, with the rptglobaluniqueids column as
                        // the value; the code below treats that value as a comma-separated string.
                        HashMap<String, String> processedRATs = this.database.getHashMap(statement, "ratguid", "rptglobaluniqueids", queryParameters);

                        // No row means there was no matching add task, or the Application is not
                        // provisioning-enabled.
                        if (processedRATs == null || processedRATs.isEmpty()) {
                            Gadget.log.debug("ProvisioningAccountConsumerTask()...NO corresponding requested account task found. We have nothing to do.");
                        } else {
                            for (Entry<String, String> rat : processedRATs.entrySet()) {
                                String ratGUID = rat.getKey();
                                String rptGUIDs = rat.getValue();
                                // An empty value means the deleted task had no permission tasks to
                                // move.
                                if (rptGUIDs == null || rptGUIDs.isEmpty()) {
                                    Gadget.log.debug("ProvisioningAccountConsumerTask()...deleted RequestedAccountTask with globaluniqueid: {} with no related RequestedPermissionTasks.", ratGUID);
                                } else {
                                    // The count comes from splitting on commas. For example,
                                    // "r1,r2" gives 2. An empty value never gets here, so a split
                                    // of "" is not counted as 1.
                                    Gadget.log.debug(
                                            "ProvisioningAccountConsumerTask()...linked {} RequestedPermissionTasks ({}) to Account with globaluniqueid: {} and deleted RequestedAccountTask with globaluniqueid: {}.",
                                            rptGUIDs.split(",").length, rptGUIDs, accountglobaluniqueid, ratGUID);
                                }
                            }
                        }
                    } catch (GraphException e) {
                        // The error is only logged, and the loop continues with the next event.
                        Gadget.log.error("ProvisioningAccountConsumerTask()...processAddAccountEvents...error while executing statement: {}",
                                e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Handle the modify Account events.
     * 
     * @param events Set of all events which are related to modifying Account.
     */
    private void processModifyAccountEvents(Set<EventDTO> events) {
        // Mirrors the add handler: the same null-GUID skip, then a configuration lookup, this time
        // for the "modify" action.
        for (EventDTO event : events) {
            String accountglobaluniqueid = event.getSourcenodeUniqueid();

            if (accountglobaluniqueid == null) { continue; }

            String systemid = accountToSystemId.get(accountglobaluniqueid);
            ProvisioningConfiguration provisioningConfiguration = this.getProvisioningConfiguration(systemid, event.getEventUniqueid(), "Account", "modify");

            if (provisioningConfiguration != null) {
                // Same four-type gate as the add handler.
                ProvisioningType provisioningtype = provisioningConfiguration.getType("modify");

                Gadget.log.debug("ProvisioningAccountConsumerTask()...processModifyAccountEvents(accountGUID: {}, systemid: {})...ProvisioningType: {}",
                        accountglobaluniqueid, systemid, provisioningtype);

                if (provisioningtype == ProvisioningConfiguration.ProvisioningType.AUTOMATIC
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.INTERNAL
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALSINGLE
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALGROUPED) {

                    // For a matching modify/rename RequestedAccountTask, remove the object_ properties whose values now match the Account,
                    // or delete the RequestedAccountTask if all of its object_ properties match.

                    HashMap<String, Object> queryParameters = new HashMap<>();
                    queryParameters.put("systemid", systemid);
                    queryParameters.put("accountguid", accountglobaluniqueid);

                    // substring(k, 7) strips the 7-character "object_" prefix, so object_name is
                    // compared with a.name. Example: a task with object_name 'x' and object_mail
                    // 'y' against an Account with name 'x' and mail 'z' gives matchingKeys
                    // [object_name]; the task is kept and object_name is removed. If every object_
                    // key matches, the whole task is deleted instead. Only one of the two CALL
                    // blocks does anything for a given row.
                    String statement =
                            "MATCH (app:Application {systemid: $systemid, provisioningenabled: 'true'})-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: $accountguid}) " +
                                    "MATCH (app)-[:OWNS_REQUESTEDACCOUNTTASK]->(rat:RequestedAccountTask) " +
                                    "WHERE (rat.action STARTS WITH 'modify' OR rat.action STARTS WITH 'rename') AND " +
                                    "(rat.object_globaluniqueid = $accountguid OR rat.object_name = a.name) " +
                                    "WITH a, rat, " +
                                    "[k IN keys(rat) WHERE k STARTS WITH 'object_'] AS objectKeys " +
                                    "WITH a, rat, " +
                                    "objectKeys, " +
                                    "[k IN objectKeys WHERE rat[k] = a[substring(k, 7)]] AS matchingKeys " +
                                    "WITH rat, " +
                                    "matchingKeys, " +
                                    "size(matchingKeys) = size(objectKeys) AS toBeDeleted " +
                                    "CALL { " +
                                    "WITH rat, toBeDeleted " +
                                    "WITH rat " +
                                    "WHERE toBeDeleted " +
                                    "DETACH DELETE rat " +
                                    "} " +
                                    "CALL { " +
                                    "WITH rat, toBeDeleted, matchingKeys " +
                                    "WITH rat, matchingKeys " +
                                    "WHERE NOT toBeDeleted " +
                                    "FOREACH (key IN matchingKeys | REMOVE rat[key]) " +
                                    "} " +
                                    "RETURN matchingKeys AS removedProperties, toBeDeleted AS isTaskRemoved";

                    Gadget.log.debug("ProvisioningAccountConsumerTask()...processModifyAccountEvents...statement: {} with parameters: (systemid:{}; accountguid: {}",
                            statement, systemid, accountglobaluniqueid);

                    try {
                        // Keyed by the list of removed keys rendered as a string, so two tasks
                        // with the same matching keys can take up a single entry in the map.
                        HashMap<String, String> processedRATs = this.database.getHashMap(statement, "removedProperties", "isTaskRemoved", queryParameters);

                        if (processedRATs == null || processedRATs.isEmpty()) {
                            Gadget.log.debug("ProvisioningAccountConsumerTask()...processModifyAccountEvents...NO corresponding requested account task found. We have nothing to do.");
                        } else {
                            for (Entry<String, String> rat : processedRATs.entrySet()) {
                                String removedProperties = rat.getKey();
                                String isTaskRemoved = rat.getValue();
                                // The flag comes back as a string, so it is compared with "true"
                                // rather than tested as a boolean.
                                if (isTaskRemoved.equals("true")) {
                                    Gadget.log.debug("ProvisioningAccountConsumerTask()...processModifyAccountEvents()...deleted RequestedAccountTask from Account with globaluniqueid: {}.", accountglobaluniqueid);
                                } else {
                                    Gadget.log.debug(
                                            "ProvisioningAccountConsumerTask()...processModifyAccountEvents...removed {} properties from RequestedAccountTask for Account with globaluniqueid: {}. But there are still open changes.",
                                            removedProperties, accountglobaluniqueid);
                                }
                            }
                        }
                    } catch (GraphException e) {
                        Gadget.log.error("ProvisioningAccountConsumerTask()...processModifyAccountEvents...error while executing statement: {}",
                                e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Handle the delete Account events.
     * 
     * @param events Set of all events which are related to deleting Account.
     */
    private void processRemoveAccountEvents(Set<EventDTO> events) {

        // GUIDs are gathered first so that all deleted accounts are handled by one query.
        List<String> accountGUIDs = new ArrayList<String>();

        for (EventDTO event : events) {
            // Null and empty GUIDs are left out, so they can never take part in the IN list.
            if (event.getSourcenodeUniqueid() != null && !event.getSourcenodeUniqueid().isEmpty()) {
                accountGUIDs.add(event.getSourcenodeUniqueid());
            }
        }

        // With no usable GUIDs no query is sent at all.
        if (!accountGUIDs.isEmpty()) {

            Gadget.log.debug("ProvisioningAccountConsumerTask()...processDeleteAccountEvents()...process deleted Accounts with GUIDs: {}", String.join(",", accountGUIDs));

            // if the account is deleted, the requested account task is no longer necessary
            HashMap<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("accountGUIDs", accountGUIDs);

            // Unlike the other handlers, this query is not limited by Application, provisioning
            // flag, configuration or action; it deletes every RequestedAccountTask whose
            // object_globaluniqueid is in the list. The action is captured before the delete so
            // that one row comes back per removed task.
            String statement = "MATCH (rat:RequestedAccountTask) " +
                    "WHERE rat.object_globaluniqueid IN $accountGUIDs " +
                    "WITH rat.action AS action, rat " +
                    "DETACH DELETE rat " +
                    "RETURN action AS action";

            try {
                // The size of the returned list equals the number of deleted tasks, and it is used
                // only for logging.
                List<String> actions = this.database.getList(statement, "action", queryParameters);
                Gadget.log.debug("ProvisioningAccountConsumerTask()...processDeleteAccountEvents()...deleted {} RequestedAccountTasks related to deleted Accounts.",
                        actions.size());
            } catch (GraphException e) {
                Gadget.log.error("ProvisioningAccountConsumerTask()...processDeleteAccountEvents()...error while executing statement: {}", e.getMessage());
            }
        }
    }

    /**
     * Handles Account-to-SecurityObject relation events: for each one it deletes the pending
     * permission tasks that the new or removed relation now satisfies.
     */
    private void processPermissionEvents(Set<EventDTO> events) {
        for (EventDTO event : events) {
            Gadget.log.debug("ProvisioningAccountConsumerTask().processPermissionEvents...targetnodelabels (SecurityObject): {}", event.getTargetnodeLabels());
            Gadget.log.debug("ProvisioningAccountConsumerTask().processPermissionEvents...targetnodeuniqueid (Securityobject): {}", event.getTargetnodeUniqueid());

            // Only CREATE_RELATION and DELETE_RELATION reach this point, so any type other than
            // create maps to "remove".
            String action = event.getType() == EventType.CREATE_RELATION ? "add" : "remove";
            String accountglobaluniqueid = event.getSourcenodeUniqueid();
            String securityobjectglobaluniqueid = event.getTargetnodeUniqueid();
            // Null when the account has no owning Application, for example because it was deleted
            // in the same batch.
            String systemid = accountToSystemId.get(accountglobaluniqueid);

            if (systemid == null) {
                Gadget.log.debug("ProvisioningAccountConsumerTask()...processPermissionEvents...system id is not found, skip event, Account might have been deleted and Tasks are removed in HAS_REQUESTEDPERMISSIONTASK event");
                continue;
            }

            // Permission configurations are stored under the "HAS_PERMISSION" label and checked
            // for the derived "add" or "remove" action.
            ProvisioningConfiguration provisioningConfiguration = this.getProvisioningConfiguration(systemid, event.getEventUniqueid(), "HAS_PERMISSION", action);

            if (provisioningConfiguration != null) {
                ProvisioningType provisioningtype = provisioningConfiguration.getType(action);

                Gadget.log.debug("ProvisioningAccountConsumerTask()...processPermissionEvents(accountGUID: {}, SecurityObjectGUID: {}, systemid: {}, action: {})...ProvisioningType: {}",
                        accountglobaluniqueid, securityobjectglobaluniqueid, systemid, action, provisioningtype);

                if (provisioningtype == ProvisioningConfiguration.ProvisioningType.AUTOMATIC
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.INTERNAL
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALSINGLE
                        || provisioningtype == ProvisioningConfiguration.ProvisioningType.MANUALGROUPED) {

                    // Delete the RequestedPermissionTasks with the same action for this SecurityObject, whether they hang
                    // directly on the Account or on a RequestedAccountTask matching the Account.
                    HashMap<String, Object> queryParameters = new HashMap<>();
                    queryParameters.put("systemid", systemid);
                    queryParameters.put("accountguid", accountglobaluniqueid);
                    queryParameters.put("securityobjectguid", securityobjectglobaluniqueid);
                    queryParameters.put("action", action);

                    // A RequestedPermissionTask is deleted only if its action equals the relation
                    // change and it points to this SecurityObject. Its parent must be either the
                    // Account itself or a RequestedAccountTask with the same action that matches
                    // the Account by object_uniqueid or by name. Each deleted task's GUID is kept
                    // before the delete so it can be returned.
                    String statement =
                            "MATCH (app:Application {systemid: $systemid, provisioningenabled: 'true'})-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: $accountguid}) " +
                                    "MATCH (so:SecurityObject {globaluniqueid: $securityobjectguid}) " +
                                    "MATCH (parent)-[:HAS_REQUESTEDPERMISSIONTASK]->(rpt:RequestedPermissionTask{action: $action})-[:HAS_REQUESTEDPERMISSION]->(so) " +
                                    "WHERE parent = a OR (parent:RequestedAccountTask AND parent.action = $action AND (parent.object_uniqueid = a.globaluniqueid OR parent.object_name = a.name)) " +
                                    "WITH rpt, rpt.globaluniqueid AS rptId " +
                                    "DETACH DELETE rpt " +
                                    "RETURN rptId AS globaluniqueid;";

                    Gadget.log.debug("ProvisioningAccountConsumerTask()...processPermissionEvents...statement:{}", statement);

                    try {
                        // An empty list means nothing matched, which is not an error.
                        List<String> deletedRPTs = this.database.getList(statement, "globaluniqueid", queryParameters);
                        Gadget.log.debug("ProvisioningAccountConsumerTask()...processPermissionEvents...successfully deleted {} RequestedPermissionTasks ({}).", deletedRPTs.size(),
                                String.join(",", deletedRPTs));
                    } catch (GraphException e) {
                        Gadget.log.error("ProvisioningAccountConsumerTask()...processPermissionEvents...error while executing statement: {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Resolves each given account GUID to the systemid of the Application that owns it. GUIDs with
     * no such Application are simply absent from the result.
     */
    private HashMap<String, String> getRelevantSystemids(Set<String> accountglobaluniqueids) {

        HashMap<String, String> systemids = new HashMap<String, String>();

        HashMap<String, Object> queryParameters = new HashMap<>();
        queryParameters.put("accountguids", accountglobaluniqueids);

        try {
            String statement = "MATCH (a:Account) WHERE a.globaluniqueid IN $accountguids "
                    + "MATCH (app:Application)-[:OWNS_ACCOUNT]->(a) "
                    + "RETURN a.globaluniqueid AS accountglobaluniqueid, app.systemid AS systemid";

            Gadget.log.debug("ProvisioningAccountConsumerTask()...getRelevantSystemids...statement: {}", statement);

            // On a GraphException this assignment never happens, so the empty map from above is
            // returned and every later systemid lookup gives null.
            systemids = this.database.getHashMap(statement, "accountglobaluniqueid", "systemid", queryParameters);
        } catch (GraphException e) {
            Gadget.log.error("ProvisioningAccountConsumerTask()...getRelevantSystemids...error while executing statement: {}", e.getMessage());
        }

        return systemids;
    }

    /**
     * Lazily loads and caches configurations per systemid and object label, then checks them for
     * the requested action. eventid is used only in the warning.
     */
    private ProvisioningConfiguration getProvisioningConfiguration(String systemid, String eventid, String objectlabel, String action) {

        // Try getting the provisioningConfiguration from the cache, load it if it's not in the cache
        if (!this.systemToProvisioningConfiguration.containsKey(systemid)) {
            // Creates the inner map the first time a systemid is seen, so the get calls below can
            // rely on it being present.
            this.systemToProvisioningConfiguration.put(systemid, new HashMap<String, ProvisioningConfiguration>());
        }
        // containsKey rather than a null check, so a configuration that loaded as null is still
        // treated as cached and is not queried again.
        if (!this.systemToProvisioningConfiguration.get(systemid).containsKey(objectlabel)) {
            ProvisioningConfiguration pc = ProvisioningConfiguration.getProvisioningConfiguration(this.database, systemid, objectlabel);
            this.systemToProvisioningConfiguration.get(systemid).put(objectlabel, pc);
        }

        ProvisioningConfiguration provisioningConfiguration = this.systemToProvisioningConfiguration.get(systemid).get(objectlabel);

        // A configuration is returned only if it exists and is valid for this action. Otherwise
        // null is returned and the caller skips the event.
        if (provisioningConfiguration != null && provisioningConfiguration.isValid(action)) {
            return provisioningConfiguration;
        } else {
            Gadget.log.warn("ProvisioningAccountConsumerTask()...invalid or missing ProvisioningConfiguration for systemid {}, skipping event with id {}.",
                    systemid, eventid);
            return null;
        }

    }

}
