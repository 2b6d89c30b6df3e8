package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.provisioning.model.ProvisioningRolePerson;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedAccountTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedPermissionTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedProvisioningTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.Role;
import de.melvinia.plugin.daccord.extensions.provisioning.model.SecurityObject;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Consumes role related events (HAS_ROLE, CONTAINS_ROLE, CONTAINS_PERMISSION) and creates or removes
 * the resulting requested account tasks and requested permission tasks of the affected persons.
 */
public class ProvisioningRoleConsumerTask extends KafkaConsumerTask {

    /**
     * The graph handle is read once, when the task is constructed, so Provisioning.dacconnection
     * must already be set up by then.
     */
    private final Graph database = Provisioning.dacconnection.dacsystemdb().db();

    @Override
    public void execute(Object events) {

        EventCollectionDTO ecEvents;

        // The class is matched by its exact name, so subclasses are ignored as well.
        if (events == null || !events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) {
            return;
        }

        ecEvents = (EventCollectionDTO) events;
        Map<String, Set<EventDTO>> eventMap = ecEvents.getEventMap();
        // Used only for the log message; getEvents() is assumed to be non-null here.
        int numberofevents = ecEvents.getEvents().size();

        Gadget.log.debug("ProvisioningRoleConsumerTask()...received Provisioning event collection with {} events: ######################################", numberofevents);

        if (eventMap != null && !eventMap.isEmpty()) {
            // collect all role related events
            Set<EventDTO> roleEvents = new HashSet<>();

            // Only these three relation labels are considered; events under any other key are
            // ignored. Using a set means an event listed under two keys is processed only once.
            if (eventMap.get("HAS_ROLE") != null) {
                roleEvents.addAll(eventMap.get("HAS_ROLE"));
            }

            if (eventMap.get("CONTAINS_ROLE") != null) {
                roleEvents.addAll(eventMap.get("CONTAINS_ROLE"));
            }

            if (eventMap.get("CONTAINS_PERMISSION") != null) {
                roleEvents.addAll(eventMap.get("CONTAINS_PERMISSION"));
            }

            if (!roleEvents.isEmpty()) {
                processEvents(roleEvents);
            }
        } else {
            Gadget.log.debug("ProvisioningRoleConsumerTask()...no relevant events received");
        }
    }

    /**
     * Collect person guids and role guids per event type.
     * If role guid refers to subrole, add role guid to subroles to search for persons.
     * Process events.
     */
    private void processEvents(Set<EventDTO> events) {
        // Maps sub role guid to "add" or "remove". A later event for the same role overwrites the
        // earlier action.
        HashMap<String, String> subRoles = new HashMap<>();
        Map<String, ProvisioningRolePerson> persons = new HashMap<>();

        int numberofevents = events.size();
        int eventNumber = 1;

        for (EventDTO event : events) {
            // Only the first label counts, so each event is expected to have at least one label.
            // An empty label set throws here.
            String label = event.getLabels().iterator().next();

            Gadget.log.debug("ProvisioningRoleConsumerTask()...received event {} of {}:", eventNumber++, numberofevents);
            Gadget.log.debug("ProvisioningRoleConsumerTask()...type: {}", event.getType());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...labels: {}", event.getLabels());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...datetime: {}", event.getDatetime());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...eventuniqueid: {}", event.getEventUniqueid());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...sourcenodelabels: {}", event.getSourcenodeLabels());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...sourcenodeglobaluniqueid: {}", event.getSourcenodeUniqueid());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...targetnodelabels: {}", event.getTargetnodeLabels());
            Gadget.log.debug("ProvisioningRoleConsumerTask()...targetnodeglobaluniqueid: {}", event.getTargetnodeUniqueid());

            // ignores all relations whose source node is neither Person nor Role
            // and whose target node is not a Role
            if ((!event.getSourcenodeLabels().contains("Person") && !event.getSourcenodeLabels().contains("Role")) && !event.getTargetnodeLabels().contains("Role")) {
                continue;
            }

            String roleglobaluniqueid = event.getTargetnodeUniqueid(); // roleglobaluniqueid is target node guid by default
            String personglobaluniqueid = null;

            // person event
            if (label.equalsIgnoreCase("HAS_ROLE")) {
                personglobaluniqueid = event.getSourcenodeUniqueid();  // person is source node
            } // sub role event
            else if (label.equalsIgnoreCase("CONTAINS_ROLE") || label.equalsIgnoreCase("CONTAINS_PERMISSION")) {
                if (label.equalsIgnoreCase("CONTAINS_PERMISSION")) {
                    // For CONTAINS_PERMISSION the target is the permission, so the role is taken
                    // from the source node.
                    roleglobaluniqueid = event.getSourcenodeUniqueid();  // role containing the permission is source node
                }
                // remember the action per sub role to find the affected persons later
                String action = (event.getType() == EventDTO.EventType.CREATE_RELATION) ? "add" : "remove";
                subRoles.put(roleglobaluniqueid, action);
            }

            // Only HAS_ROLE sets a person. Sub role events reach persons only through the lookup
            // below.
            if (personglobaluniqueid != null) {
                if (!persons.containsKey(personglobaluniqueid)) {
                    persons.put(personglobaluniqueid, new ProvisioningRolePerson(personglobaluniqueid, database));
                }

                persons.get(personglobaluniqueid).addRole(roleglobaluniqueid, event.getType());
            }
        }

        if (!subRoles.isEmpty()) {
            // get roles of persons who are mentioned to change due to sub role change
            Map<String, Set<Role>> personRoles = Role.getPersonRoles(database, subRoles);

            if (!personRoles.isEmpty()) {
                for (Map.Entry<String, Set<Role>> personToRole : personRoles.entrySet()) {
                    Gadget.log.debug("ProvisioningRoleConsumerTask()...person {} mapped to roles: {}", personToRole.getKey(), personToRole.getValue().toString());
                    String personglobaluniqueid = personToRole.getKey();
                    Set<Role> roles = personToRole.getValue();

                    // A person not yet collected gets every role from the lookup. An existing
                    // person gets a role only when its parent role is not already among that
                    // person's roles, which avoids adding a role the person already holds through
                    // its parent.
                    for (Role role : roles) {
                        if (!persons.containsKey(personglobaluniqueid)) {
                            persons.put(personglobaluniqueid, new ProvisioningRolePerson(personglobaluniqueid, database));
                            persons.get(personglobaluniqueid).addRole(role);
                        } // add only direct role if its parent role is not already among the roles of the person
                        else if (!persons.get(personglobaluniqueid).getAllRoles().contains(role.getParentRole())) {
                            persons.get(personglobaluniqueid).addRole(role);
                        }
                    }
                }
            }
        }

        processRoles(persons);
    }

    /**
     * Collects the added and removed roles of all persons, maps the related permissions to the persons
     * and creates or removes the resulting account and permission requests.
     * 
     * Permission requests get the status waiting if an account is requested for the person in the same system,
     * otherwise the status open.
     */
    private void processRoles(Map<String, ProvisioningRolePerson> persons) {
        // Two passes follow: first permissions are gathered from the graph for all persons at
        // once, then each person evaluates its own requests.
        Set<String> personIDsWithRemovedRoles = new HashSet<>();
        Set<String> addedRoleGUIDs = new HashSet<>();

        // collect persons with removed roles and guids of added roles
        for (ProvisioningRolePerson p : persons.values()) {
            if (!p.getRemovedRoles().isEmpty()) {
                personIDsWithRemovedRoles.add(p.getGlobaluniqueid());
            }

            if (!p.getAddedRoles().isEmpty()) {
                addedRoleGUIDs.addAll(p.getAddedRoles());
            }
        }

        if (!addedRoleGUIDs.isEmpty()) {
            // get all permissions related to the added roles
            HashMap<String, Set<SecurityObject>> addedPermissions = SecurityObject.getSecurityObjectsForRoles(database, addedRoleGUIDs);

            // map them to the persons
            for (Map.Entry<String, Set<SecurityObject>> addedPermission : addedPermissions.entrySet()) {
                for (ProvisioningRolePerson person : persons.values()) {
                    // Keys of addedPermissions are role guids. A person receives the permissions
                    // of every added role they hold.
                    if (person.getAddedRoles().contains(addedPermission.getKey())) {
                        person.addPermissionsToAdd(addedPermission.getValue());
                    }
                }
            }
        }

        if (!personIDsWithRemovedRoles.isEmpty()) {
            // get all permissions of the persons which are no longer assigned by roles
            HashMap<String, Set<SecurityObject>> removedPermissions = SecurityObject.getSecurityObjectsForPersonsNotAssignedByRoles(database, personIDsWithRemovedRoles);

            // map them to the persons
            for (Map.Entry<String, Set<SecurityObject>> removedPermission : removedPermissions.entrySet()) {
                // Keys here are person guids. Persons the lookup returns that are not in the map
                // are skipped.
                if (persons.containsKey(removedPermission.getKey())) {
                    persons.get(removedPermission.getKey()).addPermissionsToRemove(removedPermission.getValue());
                }
            }
        }

        // requests to remove and to create
        Set<String> removeRequestedAccountTasks = new HashSet<>();
        Set<String> removeRequestedPermissionTasks = new HashSet<>();
        List<RequestedAccountTask> requestedAccountTasks = new ArrayList<>();
        Map<String, List<RequestedPermissionTask>> requestedPermissionTasks = new HashMap<>();
        Set<ProvisioningRolePerson> personWithAccountRequestsToRemove = new HashSet<>();

        for (ProvisioningRolePerson p : persons.values()) {
            Gadget.log.debug("ProvisioningRoleConsumerTask()...process Person with person guid: {}...", p.getGlobaluniqueid());

            // This must run before the getters below, which read the results it produces.
            p.evaluateAccountAndPermission();
            Gadget.log.debug("ProvisioningRoleConsumerTask()...checkHasAccountAndPermission result: {}", p);

            // collect accounts and permission related to requests to remove
            removeRequestedAccountTasks.addAll(p.getRemoveRequestedAccountTasks());
            removeRequestedPermissionTasks.addAll(p.getRemoveRequestedPermissionTasks());

            // collect account and permission related requests to create
            if (p.hasAccountRequests()) {
                for (String systemid : p.getRequestAccountSystemids()) {
                    RequestedAccountTask requestedAccountTask = new RequestedAccountTask(systemid, RequestedAccountTask.Action.ADD, "Person", p.getGlobaluniqueid(), null);
                    requestedAccountTasks.add(requestedAccountTask);
                }
            }

            if (p.hasPermissionRequests()) {
                for (Map.Entry<String, Set<SecurityObject>> permission : p.getRequestPermissions().entrySet()) {
                    String systemid = permission.getKey();
                    // A permission waits when an account in the same system is also requested for
                    // the person. Otherwise it can be worked on right away.
                    RequestedPermissionTask.Status status = (p.getAllRequestedAccountSystemids().contains(systemid)) ? RequestedPermissionTask.Status.WAITING : RequestedPermissionTask.Status.OPEN;

                    for (SecurityObject so : permission.getValue()) {
                        // Any action other than "add" is treated as REMOVE.
                        RequestedPermissionTask.Action action = (so.getAction().equals("add")) ? RequestedPermissionTask.Action.ADD : RequestedPermissionTask.Action.REMOVE;
                        RequestedPermissionTask requestedPermissionTask = new RequestedPermissionTask(systemid, action, status, so.getGlobaluniqueid(), "Person", p.getGlobaluniqueid());
                        RequestedProvisioningTask.addOrUpdateMap(p.getGlobaluniqueid(), requestedPermissionTask, requestedPermissionTasks);
                    }
                }
            }

            // mark persons to remove account request which have no permission addition requests but permission remove requests
            if (!p.hasAddPermissionRequests() && p.hasRemovePermissionRequests()) {
                personWithAccountRequestsToRemove.add(p);
            }
        }

        // remove account requests
        if (!removeRequestedAccountTasks.isEmpty()) {
            if (RequestedAccountTask.removeRequestedAccountTasks(database, removeRequestedAccountTasks)) {
                Gadget.log.debug("ProvisioningRoleConsumerTask()...removed {} RequestedAccountTasks", removeRequestedAccountTasks.size());
            } else {
                Gadget.log.error("ProvisioningRoleConsumerTask()...error while removing RequestedAccountTasks");
            }
        }

        // remove permission requests
        if (!removeRequestedPermissionTasks.isEmpty()) {
            if (RequestedPermissionTask.removeRequestedPermissionTasks(database, removeRequestedPermissionTasks)) {
                Gadget.log.debug("ProvisioningRoleConsumerTask()...removed {} RequestedPermissionTasks", removeRequestedPermissionTasks.size());
            } else {
                Gadget.log.error("ProvisioningRoleConsumerTask()...error while removing RequestedPermissionTasks");
            }
        }

        // create new account requests
        if (!requestedAccountTasks.isEmpty()) {
            List<String> createdRequestedAccountTaskIds = RequestedAccountTask.createRequestedAccountTasks(database, requestedAccountTasks);

            if (createdRequestedAccountTaskIds != null) {
                Gadget.log.debug("ProvisioningRoleConsumerTask()...created {} RequestedAccountTasks: {}",
                        createdRequestedAccountTaskIds.size(), String.join(", ", createdRequestedAccountTaskIds));
            } else {
                Gadget.log.error("ProvisioningRoleConsumerTask()...error while creating RequestedAccountTasks");
            }
        }

        // create new permission requests
        if (!requestedPermissionTasks.isEmpty()) {
            List<String> createdRequestedPermissionTaskIds = RequestedPermissionTask.createRequestedPermissionTasks(database, requestedPermissionTasks);

            if (createdRequestedPermissionTaskIds != null) {
                Gadget.log.debug("ProvisioningRoleConsumerTask()...created {} RequestedPermissionTasks: {}",
                        createdRequestedPermissionTaskIds.size(), String.join(", ", createdRequestedPermissionTaskIds));
            } else {
                Gadget.log.error("ProvisioningRoleConsumerTask()...error while creating RequestedPermissionTasks");
            }
        }

        // remove account requests of persons with only permission remove requests
        if (!personWithAccountRequestsToRemove.isEmpty()) {
            // Runs last, so it sees the permission tasks removed and created above. A null result
            // means an error, while an empty map means nothing had to be removed.
            Map<String, String> removedTaskIds = RequestedAccountTask.removeTaskForPersonWithNoRequest(database, personWithAccountRequestsToRemove);

            if (removedTaskIds != null) {
                if (!removedTaskIds.isEmpty()) {
                    Gadget.log.debug("ProvisioningRoleConsumerTask()...removed RequestedAccountTasks for {} persons: {}", removedTaskIds.size(), String.join(", ", removedTaskIds.keySet()));
                } else {
                    Gadget.log.debug("ProvisioningRoleConsumerTask()...no RequestedAccountTasks to remove for persons with no RequestedPermissionTasks.");
                }
            } else {
                Gadget.log.error("ProvisioningRoleConsumerTask()...error while removing RequestedAccountTasks with no Requests");
            }
        }
    }
}
