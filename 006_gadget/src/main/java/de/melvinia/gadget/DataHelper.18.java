package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class DataHelper {

    public static Boolean createRoleFolders(GadgetLogger log, DACSession dacsession,
                                            String actioninitiatoruniqueid,
                                            String actioninitiatorname,
                                            String actioninitiatoruniqueidpropertyname,
                                            String actioninitiatorobjecttype,
                                            String rolemodelid,
                                            Map<String, RoleFolder> hmRoleFolders) {

        List<String> lstatement = new ArrayList<String>();
        hmRoleFolders.forEach((rolefoldername, rfRoleFolder) -> {
            log.info("createRoleFolders... Datahelper()... Creating new rolefolder: "+rfRoleFolder.getName());
            // Part 1, create role folders
            String statement = "MATCH (rm:Application {systemid: '" + rolemodelid + "'}) " +
                    "MERGE (rm)-[:OWNS_ROLEFOLDER]->(r:RoleFolder {globaluniqueid: '" + rolemodelid + "-" + rfRoleFolder.getId() + "', rolefolderid: '" + rfRoleFolder.getId() + "', " +
                    "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', " +
                    "actioninitiatorname: '"+actioninitiatorname+"', " +
                    "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"', " +
                    "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', " +
                    "name: '" + rfRoleFolder.getName() + "', code: '" + rfRoleFolder.getId() + "', description: '" + rfRoleFolder.getName() + "'});";
            lstatement.add(statement);
        });

        hmRoleFolders.forEach((rolefoldername, rfRoleFolder) -> {
            Set<String> hsRoleFolders = rfRoleFolder.getSubrolefolder();
            for (String subrolefolderid : hsRoleFolders) {
                log.info("createRoleFolders... Datahelper()... link subrolefolder: "+subrolefolderid+" to Folder: "+rfRoleFolder.getName());
                // Part 2, create connections
                String statement = "MATCH (rm:Application {systemid: '" + rolemodelid + "'})-[:OWNS_ROLEFOLDER]->(parentrolefolder:RoleFolder {globaluniqueid: '" + rolemodelid + "-" + rfRoleFolder.getId() + "'}) " +
                        "MATCH (rm:Application {systemid: '" + rolemodelid + "'})-[:OWNS_ROLEFOLDER]->(subrolefolder:RoleFolder {globaluniqueid: '" + rolemodelid + "-" + subrolefolderid + "'}) " +
                        "CREATE(parentrolefolder)-[rel1:INCLUDES_ROLEFOLDER {" +
                        "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', " +
                        "actioninitiatorname: '"+actioninitiatorname+"', " +
                        "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"', " +
                        "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"'" +
                        "}]->(subrolefolder);";
                lstatement.add(statement);
            }
        });

        hmRoleFolders.forEach((rolefoldername, rfRoleFolder) -> {
            Set<String> hsRoles = rfRoleFolder.getRoles();
            for (String roleid : hsRoles) {
                log.info("createRoleFolders... Datahelper()... link role: "+roleid+" to Folder: "+rfRoleFolder.getName());
                // Part 3, create connections
                String statement = "MATCH (rm:Application {systemid: '" + rolemodelid + "'})-[:OWNS_ROLEFOLDER]->(parentrolefolder:RoleFolder {globaluniqueid: '" + rolemodelid + "-" + rfRoleFolder.getId() + "'}) " +
                        "MATCH (rm:Application {systemid: '" + rolemodelid + "'})-[:OWNS_ROLE]->(role:Role {globaluniqueid: '" + rolemodelid + "-" + roleid + "'}) " +
                        "CREATE(parentrolefolder)-[rel1:INCLUDES_ROLE {" +
                        "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', " +
                        "actioninitiatorname: '"+actioninitiatorname+"', " +
                        "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"', " +
                        "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"'" +
                        "}]->(role);";
                lstatement.add(statement);
            }
        });

        // Now create rolefolders with queries
        try {
            boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement);
            if(!success){
                return false;
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }

        return true;
    }

    public static void analyzeBusinessRolesForRules(String language,
                                                       List<BusinessRole> srBusinessRoles,
                                                       String structuredPersonData) {

        // Get BusinessRoles for console
        String businessRolesData = getBusinessRolesAsTable(srBusinessRoles);

        // Get person data for console
        String personData = getPersonsAsTable(structuredPersonData);

        String systemMessage = "";

        try {
            systemMessage = Files.readString(Paths.get(Roles.resourcepath+"/contexts/analyze_business_roles_for_rules_"+ language +".txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        systemMessage = systemMessage + businessRolesData;
        systemMessage = systemMessage + "\n";
        systemMessage = systemMessage + personData;

        System.out.println(systemMessage);

        String answer = Roles.ai.simpleModelCall(systemMessage);
        System.out.println(answer);

        HashMap<String, String> generatedrules = extractSubstringAfterLetter(answer, "=");

        for (BusinessRole srBusinessRole : srBusinessRoles) {
            String businessroleid = srBusinessRole.getId();
            // remove whitespaces
            businessroleid = businessroleid.replaceAll("\\s+","");
            if (generatedrules.containsKey(businessroleid)){
               srBusinessRole.setGeneratedRule(generatedrules.get(businessroleid));
            }
        }

    }

    public static Boolean generateSystemRolesForApplication(Boolean isILP, List<SystemRole> srSystemRoles, Map<String, RoleFolder> hmRoleFolders, RoleFolder rfSystemRoles, StringBuilder structuredPersonData, Set<String> processedPersons, XML xmlPersonPermissionDataForApplication, String systemid, RoleMiningILP.Settings stSettings, String language) {

        // structure: HashMap<person_globaluniqueid, securityobject_globaluniqueids(set)>
        HashMap<String, Set<String>> hmPersonPermissionDataForApplication = new HashMap<>();
        // fill hmPersonPermissionDataForApplication with data from XML

        // Application name shortcut
        AtomicReference<String> arApplicationname = new AtomicReference<>();

        // build data
        // string builders / sets to accumulate text for agent prompt
        StringBuilder structuredPermissionData = new StringBuilder();
        Set<String> processedPermissions = new HashSet<>();
        // Walk through all datasets
        xmlPersonPermissionDataForApplication.getElementStream().forEach(s -> {
            XML r1 = new XML(s);

            arApplicationname.compareAndSet(null, r1.getValue("application_name"));

            // hmPersonPermissionDataForApplication: Person -> Permissions
            hmPersonPermissionDataForApplication.computeIfAbsent(r1.getValue("person_globaluniqueid"), k -> new HashSet<>())
                    .add(r1.getValue("securityobject_globaluniqueid"));

            // build structured person data for AI: one line per unique person, once when first encountered
            String personKey = r1.getValue("person_globaluniqueid");
            if (!processedPersons.contains(personKey)) {
                processedPersons.add(personKey);
                String thisperson = r1.getValue("person_globaluniqueid") + " | " +
                        r1.getValue("givenname") + " | " +
                        r1.getValue("surname") + " | " +
                        r1.getValue("type") + " | " +
                        r1.getValue("status") + " | " +
                        r1.getValue("position") + " | " +
                        r1.getValue("orgunit1name") + " | " +
                        r1.getValue("orgunit2name") + " | " +
                        r1.getValue("orgunit3name") + "\n";
                structuredPersonData.append(thisperson);
            }
            // build structured permission data for AI: one line per unique permission (securityobject)
            String permissionKey = r1.getValue("securityobject_globaluniqueid");
            if (!processedPermissions.contains(permissionKey)) {
                processedPermissions.add(permissionKey);
                String thisPermission = r1.getValue("securityobject_globaluniqueid") + " | " +
                        r1.getValue("securityobject_name") + " | " +
                        r1.getValue("application_name") + "\n";
                structuredPermissionData.append(thisPermission);
            }
        });

        if (!hmPersonPermissionDataForApplication.isEmpty()) {

            // Create Rolefolder for the Application Systemroles
            RoleFolder rfApplicationRoleFolder = new RoleFolder(arApplicationname.get(), hmRoleFolders.size());
            //Add this Subrolefolder to the folder system roles
            hmRoleFolders.put(rfApplicationRoleFolder.getName(), rfApplicationRoleFolder);
            rfSystemRoles.addSubRolefolder(rfApplicationRoleFolder.getId());

            // system roles of this application and their ids
            List<SystemRole> lSystemRolesSingleSystem = new ArrayList<>();
            Set<String> hsSystemRolesSingleSystem = new HashSet<>();

            if (isILP) {
                RoleMiningILP solver = new RoleMiningILP();

                List<Set<String>> lRolePerson = new ArrayList<Set<String>>();
                List<Set<String>> lRolePermission = new ArrayList<Set<String>>();

                solver.solve(hmPersonPermissionDataForApplication, stSettings, lRolePermission, lRolePerson, false);

                for (int i = 0; i < lRolePerson.size(); i++) {

                    //generate single SystemRole
                    SystemRole r = new SystemRole(systemid, i);
                    r.addAllPersons(lRolePerson.get(i));
                    r.addAllPermissions(lRolePermission.get(i));
                    //add this singlerole to SystemRolesSingleSystem
                    lSystemRolesSingleSystem.add(r);
                    hsSystemRolesSingleSystem.add(r.getId());
                }

            } else {
                HashMap<String, Set<String>> hmRemainingAccesses = new HashMap<>();

                for (Map.Entry<String, Set<String>> entry : hmPersonPermissionDataForApplication.entrySet()) {
                    hmRemainingAccesses.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }

                while (!hmRemainingAccesses.isEmpty()) {

                    Set<String> hsBestPersons = null;
                    Set<String> hsBestPermissions = new HashSet<>();
                    int maxCoverage = 0;

                    // Finde die beste Berechtigungskombination zum Abdecken der beteiligten Personen
                    for (Map.Entry<String, Set<String>> entry : hmRemainingAccesses.entrySet()) {

                        Set<String> sPermissions = entry.getValue();

                        for (Set<String> sPermission : powerset(sPermissions)) {

                            // Finde alle Personen, die exakt die Berechtigungen „perm“ oder mehr besitzen
                            Set<String> sPerson = hmRemainingAccesses.entrySet().stream()
                                    .filter(e -> e.getValue().containsAll(sPermission))
                                    .map(Map.Entry::getKey)
                                    .collect(Collectors.toSet());

                            // coverage = Anzahl abgedeckter zellen (personen * berechtigungen)
                            int coverage = sPerson.size() * sPermission.size();
                            if (coverage > maxCoverage) {
                                maxCoverage = coverage;
                                hsBestPersons = sPerson;
                                hsBestPermissions = sPermission;

                            }
                        }
                    }

                    // generate single role
                    SystemRole r = new SystemRole(systemid, lSystemRolesSingleSystem.size());
                    r.addAllPersons(hsBestPersons);
                    r.addAllPermissions(hsBestPermissions);
                    // add this to systemroles for one system
                    lSystemRolesSingleSystem.add(r);
                    hsSystemRolesSingleSystem.add(r.getId());

                    // remove covered permissions from accesses
                    for (String person : hsBestPersons) {
                        hmRemainingAccesses.get(person).removeAll(hsBestPermissions);
                        if (hmRemainingAccesses.get(person).isEmpty()) {
                            hmRemainingAccesses.remove(person);
                        }
                    }

                }
            }

            // neues damit systemrollen einen besseren namen haben
            String t = buildPersonsAndPermissionsTable(structuredPersonData, structuredPermissionData);
            DataHelper.renameSystemRolesForApplication(language, lSystemRolesSingleSystem, t);

            srSystemRoles.addAll(lSystemRolesSingleSystem);
            //add the system role ids to the application rolefolder
            rfApplicationRoleFolder.addAllRoles(hsSystemRolesSingleSystem);
        }

        return true;
    }

    private static String buildPersonsAndPermissionsTable(StringBuilder personData, StringBuilder permissionData) {
        StringBuilder result = new StringBuilder();
        result.append("## PERSONEN\n");
        result.append("PersonID | Givenname | Surname | Type | Status | Position | OrgUnit1 | OrgUnit2 | OrgUnit3\n");
        result.append(personData);
        if (permissionData.length() > 0) {
            result.append("\n## BERECHTIGUNGEN\n");
            result.append("ID | Name | Application\n");
            result.append(permissionData);
        }
        return result.toString();
    }

    public static Boolean generateBusinessRoles(Boolean isILP, RoleFolder rfRoleFolder, List<BusinessRole> srBusinessRoles,  HashMap<String, Set<String>> hmPersonSystemRoleAssignments, RoleMiningILP.Settings stSettings){

        if (!hmPersonSystemRoleAssignments.isEmpty()) {
            // structure: person -> systemrole ids
            // create business roles on existing system roles
            // this is an implementation of a greedy set cover heuristic.

            if (isILP) {
                RoleMiningILP solver = new RoleMiningILP();

                List<Set<String>> lRolePerson = new ArrayList<>();
                List<Set<String>> lRoleSubroles = new ArrayList<>();

                solver.solve(hmPersonSystemRoleAssignments, stSettings, lRoleSubroles, lRolePerson, false);

                for (int i = 0; i < lRolePerson.size(); i++) {

                    BusinessRole brBusinessRole = new BusinessRole(i);
                    brBusinessRole.addAllPersons(lRolePerson.get(i));
                    brBusinessRole.addAllSubroles(lRoleSubroles.get(i));
                    srBusinessRoles.add(brBusinessRole);
                }
            } else {

                Set<String> hsRoles = new HashSet<>();
                Set<String> hsPersons = new HashSet<>();

                Map<String, Set<String>> hmRemainingAssignments = new HashMap<>();

                for (Map.Entry<String, Set<String>> entry : hmPersonSystemRoleAssignments.entrySet()) {
                    hsRoles.addAll(entry.getValue());
                    hsPersons.add(entry.getKey());
                    hmRemainingAssignments.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }

                double dRolesSize = hsRoles.size();
                double dPersonsSize = hsPersons.size();

                Map<String, Set<String>> hmBusinessRoleSubroles = new HashMap<>();

                while (!hmRemainingAssignments.isEmpty()) {

                    Set<String> hsBestPersons = null;
                    Set<String> hsBestRoles = new HashSet<>();
                    double maxCoverage = 0;

                    // Finde die beste Systemrollenkombination zum Abdecken der beteiligten Personen
                    for (Map.Entry<String, Set<String>> entry : hmRemainingAssignments.entrySet()) {

                        Set<String> sRoles = entry.getValue();

                        for (Set<String> sRole : powerset(sRoles)) {

                            // Finde alle Personen, die exakt die fähigkeiten „perm“ oder mehr besitzen
                            Set<String> sPerson = hmRemainingAssignments.entrySet().stream()
                                    .filter(e -> e.getValue().containsAll(sRole))
                                    .map(Map.Entry::getKey)
                                    .collect(Collectors.toSet());

                            // coverage = Anteil abgedeckter Personen und Systemrollen
                            double coverage = (1+((double) sPerson.size() / dPersonsSize))*(1+((double)sRole.size() / dRolesSize));
                            if (coverage > maxCoverage) {
                                maxCoverage = coverage;
                                hsBestPersons = sPerson;
                                hsBestRoles = sRole;

                            }
                        }
                    }

                    if (hsBestPersons != null && !hsBestRoles.isEmpty()) {

                        //generate single role
                        BusinessRole brBusinessRole = new BusinessRole(srBusinessRoles.size());
                        //define businessrole persons
                        brBusinessRole.addAllPersons(hsBestPersons);
                        //define businessrole subroles
                        brBusinessRole.addAllSubroles(hsBestRoles);
                        // add this role to businessroles
                        srBusinessRoles.add(brBusinessRole);

                        // Überdeckte Zellen entfernen: Jede Person entfernt die ausgewählten Fähigkeiten
                        for (String person : hsBestPersons) {
                            hmRemainingAssignments.get(person).removeAll(hsBestRoles);
                            if (hmRemainingAssignments.get(person).isEmpty()) {
                                hmRemainingAssignments.remove(person);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public static XML getPersonPermissionDataForApplication(DACSession dacsession, String systemid, String companyuniqueid, String orgunit1globaluniqueid, String orgunit2globaluniqueid, String orgunit3globaluniqueid){

        String statement = "";
        if (orgunit1globaluniqueid==null || orgunit1globaluniqueid.equalsIgnoreCase("")
                && (orgunit2globaluniqueid==null || orgunit2globaluniqueid.equalsIgnoreCase(""))
                && (orgunit3globaluniqueid==null || orgunit3globaluniqueid.equalsIgnoreCase(""))){
            statement = "MATCH (app:Application {systemid:'"+systemid+"'})-[]-(s:SecurityObject)<-[:HAS_PERMISSION]-(acc)<-[]-(p:Person) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN app.name as application_name, s.globaluniqueid as securityobject_globaluniqueid,s.name as securityobject_name,s.description as securityobject_description,acc.globaluniqueid as account_globaluniqueid,p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }
        if (orgunit1globaluniqueid!=null && !orgunit1globaluniqueid.equalsIgnoreCase("")
                && (orgunit2globaluniqueid==null || orgunit2globaluniqueid.equalsIgnoreCase(""))
                && (orgunit3globaluniqueid==null || orgunit3globaluniqueid.equalsIgnoreCase(""))){
            statement = "MATCH (app:Application {systemid:'"+systemid+"'})-[]-(s:SecurityObject)<-[:HAS_PERMISSION]-(acc)<-[]-(p:Person)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit {globaluniqueid:'"+orgunit1globaluniqueid+"'}) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN app.name as application_name, s.globaluniqueid as securityobject_globaluniqueid,s.name as securityobject_name,s.description as securityobject_description,acc.globaluniqueid as account_globaluniqueid,p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }
        if (orgunit2globaluniqueid!=null && !orgunit2globaluniqueid.equalsIgnoreCase("")
                && (orgunit3globaluniqueid==null || orgunit3globaluniqueid.equalsIgnoreCase(""))){
            statement = "MATCH (app:Application {systemid:'"+systemid+"'})-[]-(s:SecurityObject)<-[:HAS_PERMISSION]-(acc)<-[]-(p:Person)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit {globaluniqueid:'"+orgunit2globaluniqueid+"'}) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN app.name as application_name, s.globaluniqueid as securityobject_globaluniqueid,s.name as securityobject_name,s.description as securityobject_description,acc.globaluniqueid as account_globaluniqueid,p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }

        XML xml = new XML("Empty");

        try {
            QueryParameters queryParameters = new QueryParameters();
            xml = dacsession.dacconnection().dacsystemdb().db().getXML(statement, "nodes", "node", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }

        return  xml;

    }

}
