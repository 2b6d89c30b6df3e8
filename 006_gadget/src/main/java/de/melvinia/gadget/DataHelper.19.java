package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataHelper {

    public static XML getPersonData(DACSession dacsession, String companyuniqueid, String orgunit1globaluniqueid, String orgunit2globaluniqueid, String orgunit3globaluniqueid) {
        String statement="";
        QueryParameters queryParameters = new QueryParameters();
        // All three ids empty or null (or the level-1 id null) means no filter: every person is
        // returned. A level-3 id on its own matches none of the three branches, leaving the
        // statement empty.
        if (orgunit1globaluniqueid==null||(orgunit1globaluniqueid.equalsIgnoreCase("")&&(orgunit2globaluniqueid==null||orgunit2globaluniqueid.equalsIgnoreCase(""))&&(orgunit3globaluniqueid==null||orgunit3globaluniqueid.equalsIgnoreCase("")))) {
            statement="MATCH (p:Person) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }
        // Level-1 filter only applies when levels 2 and 3 are both empty; the other levels stay
        // OPTIONAL so people without them still appear.
        if ((orgunit1globaluniqueid!=null&&!orgunit1globaluniqueid.equalsIgnoreCase(""))&&(orgunit2globaluniqueid==null||orgunit2globaluniqueid.equalsIgnoreCase(""))&&(orgunit3globaluniqueid==null||orgunit3globaluniqueid.equalsIgnoreCase(""))) {
            statement="MATCH (p:Person)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", orgunit1globaluniqueid, "org1")+"}) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }
        // This check runs last and ignores the level-1 id, so when a level-2 id is given it
        // decides the query even if a level-1 id is also set.
        if ((orgunit2globaluniqueid!=null&&!orgunit2globaluniqueid.equalsIgnoreCase(""))&&(orgunit3globaluniqueid==null||orgunit3globaluniqueid.equalsIgnoreCase(""))) {
            statement="MATCH (p:Person)-[:ASSIGNED_TO_LEVEL2]->(org2:Orgunit {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", orgunit2globaluniqueid, "org2")+"}) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(org1:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(org3:Orgunit) RETURN p.globaluniqueid as person_globaluniqueid, p.givenname as givenname, p.surname as surname, p.jobtitle as jobtitle, p.type as type, p.status as status, p.position as position,org1.name as orgunit1name,org2.name as orgunit2name,org3.name as orgunit3name;";
        }
        // On a GraphException this placeholder is returned instead of query rows.
        XML xml=new XML("Empty");
        try {
            xml=dacsession.dacconnection().dacsystemdb().db().getXML(statement,"nodes", "node", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return xml;
    }


    public static HashMap<String,Set<String>> getPersonSystemRoleAssignments(List<SystemRole> srSystemRoles){
        HashMap<String,Set<String>> hmPersonSystemRoleAssignments=new HashMap<String,Set<String>>();
        for (SystemRole srSystemRole:srSystemRoles){
            Set<String> sPersons=srSystemRole.getPersons();
            String roleid=srSystemRole.getId();
            for (String person:sPersons){
                // Inverts role-to-persons into person-to-role-ids; a person in several roles
                // collects all their ids in one set.
                hmPersonSystemRoleAssignments.computeIfAbsent(person, k -> new HashSet<>()).add(roleid);
            }
        }
        return hmPersonSystemRoleAssignments;
    }

    public static <T> List<Set<T>> powerset(Set<T> originalSet) {
        // Copying into a list fixes an index for each element, so bit j of the mask always refers
        // to the same element.
        List<T> list = new ArrayList<>(originalSet);
        int size = list.size();
        List<Set<T>> result = new ArrayList<>();

        // Iteriere über alle Bitmuster von 1 bis (1 << size) - 1
        for (int i = 1; i < (1 << size); i++) {
            Set<T> subset = new HashSet<>();
            for (int j = 0; j < size; j++) {
                // Prüfe, ob das j-te Bit gesetzt ist
                if ((i & (1 << j)) != 0) {
                    subset.add(list.get(j));
                }
            }
            result.add(subset);
        }

        return result;
    }



    public static String getPersonsDataForAIPrompt(DACSession dacsession, String language, String companyuniqueid, String orgunit1globaluniqueid, String orgunit2globaluniqueid, String orgunit3globaluniqueid) {
        QueryParameters queryParameters = new QueryParameters();
        // Only the level-2 org unit is used as a filter; companyuniqueid and the level-1 and
        // level-3 ids are ignored.
        String statement = "MATCH (p:Person)-[:ASSIGNED_TO_LEVEL2]->(org:Orgunit {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", orgunit2globaluniqueid, "org")+"}) RETURN p.globaluniqueid as globaluniqueid,p.givenname as givenname, p.surname as surname," +
                "p.position as position, p.jobtitle as jobtitle,p.type as type;";
        XML xml=new XML("Empty");
        try {
            xml=dacsession.dacconnection().dacsystemdb().db().getXML(statement,"nodes", "node", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        ArrayList<String> lPerson=new ArrayList<String>();
        xml.getElementStream().forEach(s->{
            XML r=new XML(s);
            // Any language other than "de" gets the English text.
            if (language.equalsIgnoreCase("de")){
                lPerson.add("Die Person mit der person_globaluniqueid "+r.getValue("globaluniqueid")+" und dem Nachnamen "+r.getValue("surname")+" und dem Vorname "+r.getValue("givenname")+" ist vom Typ "+r.getValue("type")+" und hat die Position "+r.getValue("position")+" und den Jobtitel "+r.getValue("jobtitle")+".");
            }else {
                lPerson.add("The person with person_globaluniqueid "+r.getValue("globaluniqueid")+" and surname "+r.getValue("surname")+" and givenname "+r.getValue("givenname")+" is of type "+r.getValue("type")+" and has the position"+r.getValue("position")+" and the jobtitle "+r.getValue("jobtitle")+".");
            }
        });
        // Person sentences are joined with ", " into one string; with no matching persons the
        // result is empty.
        return lPerson.stream().collect(Collectors.joining(", "));
    }


    public static void renameSystemRolesForApplication(String language, List<SystemRole> srSystemRoles, String PersonPermissionInformations){
        String SystemRolesInformations=systemRolesAsString(srSystemRoles);
        String systemMessage="";
        try {
            // If the context file is missing the prompt is sent without its instructions, because
            // the IOException is only printed.
            systemMessage = Files.readString(Paths.get(Roles.resourcepath+"/contexts/rename_systemroles_"+language+".txt"), StandardCharsets.UTF_8);
        }catch (IOException e){
            e.printStackTrace();
        }
        systemMessage+="\n\n";
        systemMessage+=SystemRolesInformations;
        systemMessage+=PersonPermissionInformations;
        System.out.println(systemMessage);
        String answer=Roles.ai.simpleModelCall(systemMessage);
        System.out.println(answer);
        HashMap<String, String> generatednames = extractSubstringAfterLetter(answer, "=");
        for (SystemRole srSystemRole:srSystemRoles){
            String systemrolename=srSystemRole.getName();
            // Whitespace is stripped from the role name because the keys parsed from the model
            // answer are compared without spaces; a role whose stripped name is missing from the
            // answer keeps no generated name.
            systemrolename=systemrolename.replaceAll("\\s+","");
            if (generatednames.containsKey(systemrolename)) {
                srSystemRole.setGeneratedName(generatednames.get(systemrolename));
            }
        }
    }




    /**
     * In diesem Verfahren werden die Businessrollen nach Vorgabe des LLM umbenannt und in eine Hierarchie einsortiert (Role Mining)
     */
    public static void renameBusinessRoles(String language, Map<String, RoleFolder> hmRoleFolders, RoleFolder rfBusinessRoles, List<BusinessRole> srBusinessRoles, String structuredPersonData, List<SystemRole> srSystemRoles) {
        String businessRolesData=getBusinessRolesAsTable(srBusinessRoles);
        String personData=getPersonsAsTable(structuredPersonData);
        String SystemRolesData=getSystemRolesAsTable(srSystemRoles);
        String systemMessage="";
        try {
            // Same as for system roles: a read failure leaves the context text empty and the call
            // still goes ahead.
            systemMessage = Files.readString(Paths.get(Roles.resourcepath+"/contexts/rename_businessroles_"+language+".txt"), StandardCharsets.UTF_8);
        }catch (IOException e){
            e.printStackTrace();
        }
        systemMessage+=businessRolesData;
        systemMessage+="\n";
        systemMessage+=personData;
        systemMessage+="\n";
        systemMessage+=SystemRolesData;

        System.out.println(systemMessage);
        String answer=Roles.ai.simpleModelCall(systemMessage);
        System.out.println(answer);
        HashMap<String, String> generatednames = extractSubstringAfterLetter(answer, "=");
        System.out.println("=== Start Folder-Hierarchie Aufbau ===");
        for (BusinessRole srBusinessRole:srBusinessRoles){
            String businessrolename=srBusinessRole.getName();
            // Same whitespace normalisation as for system roles, so names like "Role A" match an
            // answer key "RoleA".
            businessrolename=businessrolename.replaceAll("\\s+","");
            if (generatednames.containsKey(businessrolename)) {
                String newbusinessrolename=generatednames.get(businessrolename);
                // The generated name is read as "RoleName_Folder1_Folder2": the first part becomes
                // the role name and the rest form a folder path below rfBusinessRoles, e.g.
                // "Buyer_Finance_Purchasing" puts the role in Finance/Purchasing.
                String name[]=newbusinessrolename.split("_");

                System.out.println("\n--- Verarbeite BusinessRole: " + srBusinessRole.getId() + " ---");
                System.out.println("Original Name: " + srBusinessRole.getName());
                System.out.println("Bereinigter Name: " + businessrolename);
                System.out.println("Generierter Name-String: " + newbusinessrolename);
                System.out.println("Aufgeteilter Name: " + Arrays.toString(name));

                // Execption Handling für leere oder fehlerhafte Pfad-Namen
                if (name.length>0){
                    srBusinessRole.setGeneratedName(name[0]);
                    System.out.println("✓ Rollenname gesetzt auf: " + name[0]);
                }
                if (name.length>1){
                    // Es gibt eine Hierarchie von Rollenfolder!
                    System.out.println("→ Erstelle Folder-Hierarchie mit " + (name.length - 1) + " Ebenen");
                    RoleFolder previousRoleFolder=rfBusinessRoles;
                    System.out.println("→ Root-Folder: " + rfBusinessRoles.getName() + " (ID: " + rfBusinessRoles.getId() + ")");

                    for (int i =1; i < name.length; i++) {
                        // The key includes the parent id, so equal folder names under different
                        // parents stay separate folders while repeated paths reuse the same
                        // folder.
                        String folderKey = previousRoleFolder.getId() + "_" + name[i];
                        System.out.println("\n  Ebene " + i + ": Folder '" + name[i] + "' (Key: " + folderKey + ")");

                        RoleFolder rfRoleFolder= hmRoleFolders.get(folderKey);
                        if (rfRoleFolder==null){
                            System.out.println("  ✗ RoleFolder nicht vorhanden ... wird angelegt");
                            // RoleFolder noch nicht vorhanden
                            rfRoleFolder=new RoleFolder(name[i],hmRoleFolders.size());
                            hmRoleFolders.put(folderKey, rfRoleFolder );
                            System.out.println("  ✓ RoleFolder erstellt - ID: " + rfRoleFolder.getId() + ", Name: " + rfRoleFolder.getName());

                            previousRoleFolder.addSubRolefolder(rfRoleFolder.getId());
                            System.out.println("  ✓ Folder " + rfRoleFolder.getName() + " (ID: " + rfRoleFolder.getId() + ") als Subfolder zu " + previousRoleFolder.getName() + " (ID: " + previousRoleFolder.getId() + ") hinzugefügt");
                        } else {
                            System.out.println("  ✓ RoleFolder bereits vorhanden - ID: " + rfRoleFolder.getId() + ", Name: " + rfRoleFolder.getName());
                        }

                        // The role is added only to the deepest folder of its path; the
                        // intermediate folders just link down.
                        if (i==name.length-1) {
                            System.out.println("  ★ Letzter Folder erreicht - Rolle wird hinzugefügt");
                            System.out.println("  ✓ Rolle " + srBusinessRole.getId() + " an Folder " + name[i] + " (ID: " + rfRoleFolder.getId() + ") hinzugefügt");
                            rfRoleFolder.addRole(srBusinessRole.getId());
                        }
                        previousRoleFolder=rfRoleFolder;
                    }

                }else {
                    System.out.println("→ Keine Folder-Hierarchie (nur Rollenname)");
                    // With no path the role goes straight into the root business-role folder.
                    rfBusinessRoles.addRole(srBusinessRole.getId());
                }
            }
        }

        System.out.println("\n=== Folder-Hierarchie Aufbau beendet ===");
        System.out.println("Anzahl Folder in HashMap: " + hmRoleFolders.size());

    }


    private static String getPersonsAsTable(String structuredPersonData) {
        String string="## PERSONEN\n";
        string+="PersonID | Givenname | Surname | Type | Status | JobTitle | OrgUnit1 | OrgUnit2 | OrgUnit3\n";
        string+=structuredPersonData;
        return string;
    }


    private static String getBusinessRolesAsTable(List<BusinessRole> srBusinessRoles) {
        String string= "## BUSINESSROLLEN\n";
        string+= "RoleID | OldName | AssignedPersons | SubRoles\n";
        string+=srBusinessRoles.stream().map(BusinessRole::forPrompt).collect(Collectors.joining("\n"));
        return string;
    }


    private static String getSystemRolesAsTable(List<SystemRole> srSystemRoles) {
        String string="## SYSTEMROLLEN\n";
        string+="RoleID | Name\n";
        string+=srSystemRoles.stream().map(SystemRole::forPrompt).collect(Collectors.joining("\n"));
        return string;
    }


    private static String businessRolesAsString(String language, List<BusinessRole> srBusinessRoles) {
        String rolesApplication="";
        if (language.equalsIgnoreCase("de")){
            rolesApplication="Dies sind die Businessrollen: ";
        }else {
            rolesApplication="These are the businessroles: ";
        }
        rolesApplication+=srBusinessRoles.stream()
                .map(businessrole-> businessrole.forPrompt(language))
                .collect(Collectors.joining(" "));
        return rolesApplication;
    }


    public static String systemRolesAsString(List<SystemRole> srSystemRoles) {
        String string= "## SYSTEMROLLEN\n";
        string+= "RoleID | Name  | Zugewiesene Personen (person_globaluniqueid) | Berechtigungen (securityobject_globaluniqueid)\n";
        string+=srSystemRoles.stream().map(SystemRole::forPromptDetails).collect(Collectors.joining("\n"));
        return string;
    }

    public static HashMap<String, String> extractSubstringAfterLetter(String input, String letter ) {

        BufferedReader bufReader = new BufferedReader(new StringReader(input));

        String line = null;
        HashMap<String,String> assignments=new HashMap<String,String>();
        try {
            while ((line = bufReader.readLine()) != null)   {
                if (line.contains(letter)){
                    // split takes a regular expression, so a letter with regex meaning would not
                    // split literally. Only the first two pieces are kept: "a=b=c" maps "a" to
                    // "b".
                    String[] assignment=line.split(letter);
                    // Lines with nothing after the letter ("a=") are dropped. A key that appears
                    // again overwrites the earlier value.
                    if (assignment.length>1) {
                        assignments.put(assignment[0].strip(),assignment[1].strip());
                    }
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return assignments;
    }

    public static XML getPersonsByPids(GadgetLogger log, String pids) {
        String statement="";
        // Null or empty ids give null rather than an empty XML, so callers must check for both.
        if (pids==null||pids.equals("")) {
            return null;
        }
        // Each comma-separated id gets its own parameter (person0, person1, ...) so the IN list is
        // built from placeholders, not from raw text.
        String[] pidarr = pids.split(",");
        QueryParameters queryParameters = new QueryParameters();
        String filterstring ="";
        for (int i = 0; i < pidarr.length; i++) {
            // The first placeholder has no leading comma, giving "[p0,p1,...]".
            if (i==0){
                filterstring += queryParameters.addParameter("globaluniqueid", pidarr[i], "person"+i);
            } else {
                filterstring += ","+queryParameters.addParameter("globaluniqueid", pidarr[i], "person"+i);
            }
        }
        statement="MATCH (p:Person) WHERE p.globaluniqueid IN ["+filterstring+"] OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +
                "WITH p, c, o1, o2, o3, o4, o5 RETURN \r\n" +
                "p.username AS username, \r\n" +
                " p.globaluniqueid AS globaluniqueid,\r\n" +
                "p.uniqueid AS uniqueid,\r\n" +
                "p.workforceid AS workforceid,\r\n" +
                "p.surname AS surname,\r\n" +
                "p.givenname AS givenname,\r\n" +
                "p.status AS status,\r\n" +
                "p.statusreason AS statusreason,\r\n" +
                "p.statusadditional AS statusadditional,\r\n" +
                "p.type AS type, \r\n" +
                "c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 \r\n" +
                "order by p.surname, p.givenname asc";
        XML xml=new XML("Empty");
        try {
            xml=Roles.dacconnection.dacsystemdb().db().getXML(statement,"persons", "person", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return xml;
    }

    public static XML getRightsByRids(GadgetLogger log, String rids) {
        String statement="";
        // Null or empty ids return null, not an empty result.
        if (rids==null||rids.equals("")) {
            return null;
        }
        String[] ridarr = rids.split(",");
        QueryParameters queryParameters = new QueryParameters();
        String filterstring ="";
        // Same placeholder list as for persons, with securityobject0, securityobject1, ... as
        // parameter names.
        for (int i = 0; i < ridarr.length; i++) {
            if (i==0){
                filterstring += queryParameters.addParameter("globaluniqueid", ridarr[i], "securityobject"+i);
            } else {
                filterstring += ","+queryParameters.addParameter("globaluniqueid", ridarr[i], "securityobject"+i);
            }
        }
        statement="MATCH (p:SecurityObject) WHERE p.globaluniqueid IN ["+filterstring+"] OPTIONAL MATCH(p)<-[:OWNS_SECURITYOBJECT]-(c:Application) RETURN \r\n" +
                "p.globaluniqueid as globaluniqueid, p.name as name, p.status as status, c.name as applicationname ORDER BY p.name";
        XML xml=new XML("Empty");
        try {
            // The log shows the statement with parameter values filled in.
            log.debug("getRightsByRids... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
            xml=Roles.dacconnection.dacsystemdb().db().getXML(statement,"permissions", "permission", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return xml;
    }

    public static XML getApproverTaskCount(GadgetLogger log, String approverglobaluniqueid) {
        log.debug("getApproverTaskCount...[Datahelper]...running");
        QueryParameters queryParameters = new QueryParameters();
        try {
            // Approver Tasks
            String statement="MATCH(approver:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver")+"})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(p:Person)\r\n" +
                "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
                "WITH rr, p, rr.created as runtime\r\n" +
                "WITH rr, p, runtime, duration.inDays(date(runtime), date()).days AS runtimeduration\r\n" +
                "WITH \r\n" +
                "     count(p) AS taskcount,\r\n" +
                "     count(CASE WHEN runtimeduration >= 7 THEN 1 END) AS criticalcount,\r\n" +
                "     count(CASE WHEN runtimeduration >= 1 THEN 1 END) AS upcomingcount,\r\n" +
                "     count(rr) AS rrcount\r\n" +
                "     \r\n" +
                "RETURN taskcount, criticalcount, upcomingcount, rrcount";
            log.debug("getApproverTaskCount...[statement]: "+statement);
            return Roles.dacconnection.dacsystemdb().db().getXML(statement,"roletasks", "roletask", queryParameters.getQueryParameters());
        } catch (GraphException e1) {
            e1.printStackTrace();
            log.error("getApproverTaskCount...[ERROR]: "+e1);
            return null;
        }

    }

    /**
     * Department, type and status are passed as empty strings, which drops those filters.
     */
    public static XML filterApproverTasks(GadgetLogger log, String approverglobaluniqueid, String name, String runtime, String sortfield, String sortdirection, int pagesize, int page, String showall) {
        return filterApproverTasks(log, approverglobaluniqueid, name, "", "", "", runtime, sortfield, sortdirection, pagesize, page, showall);
    }

    public static XML filterApproverTasks(GadgetLogger log, String approverglobaluniqueid, String name, String department, String type, String status, String runtime, String sortfield, String sortdirection, int pagesize, int page) {
        // Passes showall = "true" for callers that do not give it.
        return filterApproverTasks(log, approverglobaluniqueid, name, department, type, status, runtime, sortfield, sortdirection, pagesize, page, "true");
    }

}
