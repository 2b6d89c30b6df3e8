package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Element;

public class DataHelper {

    public static XML filterAssignedPersonsForRole(GadgetLogger log, String globaluniqueid, String name, String orgunit, String expiresin, String showall) {

        String statement = "";
        QueryParameters queryParameters = new QueryParameters();

        statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})<-[rel:HAS_ROLE]-(p:Person) \r\n ";
            //where filter
        if (name != null && !name.equals("")) {
            // This WHERE belongs to the first MATCH. It narrows the persons before the optional
            // company and orgunit lookups.
            statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
        }
        statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +
                "WITH p, rel, c, o1, o2, o3, o4, o5, tostring(duration.between(date(), rel.effective_until)) as duration, duration.inDays(date(), rel.effective_until).days as duration_days \r\n";


        String whereClause = "";
        if (orgunit != null && !orgunit.isEmpty()) {
            whereClause = "WHERE " +
                    "( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " )" +
                    " or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " )" +
                    " or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " )" +
                    " or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " )" +
                    " or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
        }
        // expiresin is written into the query as a literal, so only plain numbers are accepted
        if (expiresin != null && !expiresin.isEmpty() && expiresin.matches("-?\\d+(\\.\\d+)?")) {
            // A WHERE is already present when the orgunit filter was set. The expiry condition is
            // then added with AND, so both filters must hold.
            if(whereClause.startsWith("WHERE")) {
                whereClause = whereClause + " AND ";
            } else {
                whereClause = whereClause + "WHERE ";
            }
            whereClause = whereClause + "duration_days <= "+expiresin+" ";
        }
        statement = statement + whereClause;

        statement = statement +"RETURN \r\n" +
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
                "c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5, \r\n" +
                "rel.assignment_type as assignment_type,\r\n"+
                "rel.effective_until as effective_until,\r\n"+
                "duration \r\n" +
                "order by p.surname, p.givenname asc";
        
        // Only the text "true" (in any case) lifts the cap. null or any other value returns at
        // most 10 rows.
        if(showall == null || !showall.equalsIgnoreCase("true")) {
            statement = statement + " limit 10";
        }

        try {
            // On GraphException the trace is printed and null is returned. Callers must handle a
            // null result.
            return Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }

    //filter persons with requests for role
    public static XML filterRequestForRolePersonRelation (GadgetLogger log, String globaluniqueid, String name, String orgunit, String requirement, String showall) {

        String statement = "";
        QueryParameters queryParameters = new QueryParameters();

        // Persons are reached through a role request that is linked to both the role and the
        // person. A person with several requests for the role appears once per request.
        statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(p:Person) \r\n ";

        //where filter
        if (name != null && !name.equals("")) {
            statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
        }

        statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
                "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +
                "WITH p, a, rr, c, o1, o2, o3, o4, o5 \r\n";

        if (orgunit != null && !orgunit.isEmpty()) {
            statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " )" +
                    " or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " )" +
                    " or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " )" +
                    " or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " )" +
                    " or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") +  " ) " +
                    "WITH p, a, rr, c, o1, o2, o3, o4, o5 \r\n";
        }

        if (requirement != null && !requirement.isEmpty()) {
            // requirements_not_fulfilled is matched by substring, so a requirement name contained
            // in another name also matches.
            statement = statement + " WHERE ( rr.requirements_not_fulfilled CONTAINS "+queryParameters.addParameter("requirement", requirement, "rr")+" )  ";
        }

        statement = statement +"RETURN \r\n" +
                "rr.rolerequestid as rolerequestid, rr.requirements_not_fulfilled as requirements_not_fulfilled, rr.assignment_type as assignment_type, rr.created as created, " +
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
        
        if(showall == null || !showall.equalsIgnoreCase("true")) {
            statement = statement + " limit 10";
        }

        try {
            return Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;

    }

    //load requirements for role-request
    public static XML getOpenRequirementsForRR(GadgetLogger log, String rolerequestid) {
        String statement = "";
        QueryParameters queryParameters = new QueryParameters();

        // Approvers are collected before the role lookups, so each request gives one row with a
        // list of names. roleIds combines the roles the person already holds with the requested
        // role and every role it contains (CONTAINS_ROLE*0.. includes the requested role itself).
        statement = "MATCH(p:Person)-[:HAS_ROLEREQUEST]->(rr:RoleRequest{rolerequestid:" + queryParameters.addParameter("rolerequestid", rolerequestid, "rr") + "})<-[:HAS_ROLEREQUEST]-(r:Role) \r\n" +
                "OPTIONAL MATCH(approver:Person)-[:IS_APPROVER]->(rr) \r\n" +
                "WITH rr, r, p, collect(approver.surname + ', ' + approver.givenname) AS approver \r\n" +
                "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r_person:Role) \r\n" +
                "OPTIONAL MATCH (rr)-[:CONTAINS_ROLE*0..]->(rsub:Role) \r\n" +
                "WITH rr, r, approver, collect(DISTINCT r_person.globaluniqueid) + collect(DISTINCT rsub.globaluniqueid) AS roleIds, split(r.add_incompatible_roles, \",\") AS incompatibleRoles \r\n" +
                "WITH rr, r, approver, roleIds, incompatibleRoles, [x IN incompatibleRoles WHERE x IN roleIds] AS conflictingIds \r\n" +
                "CALL {\r\n" +
                "  WITH conflictingIds\r\n" +
                "  UNWIND CASE WHEN size(conflictingIds) > 0 THEN conflictingIds ELSE [null] END AS conflictId\r\n" +
                "  OPTIONAL MATCH (conflictRole:Role {globaluniqueid: conflictId})\r\n" +
                "  RETURN collect(conflictRole.name) AS incrolesconflict\r\n" +
                "}\r\n" +

                "RETURN \r\n" +
                "rr.rolerequestid as rolerequestid, rr.requirements_not_fulfilled as requirements_not_fulfilled, rr.add_effective_from as add_effective_from, rr.add_effective_until as add_effective_until, " +
                "r.add_incompatible_roles as add_incompatible_roles, approver, incrolesconflict";

        try {
            return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolerequests", "rolerequest", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static XML filterAssignedPersonsForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, String orgunit, String addedPersons) {

        String statement = "";
        QueryParameters queryParameters = new QueryParameters();

        XML xml = new XML("personCollection");

        if(globaluniqueid != null && !globaluniqueid.isEmpty()){

            //first part: load persons from db
            statement = "MATCH (a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})\r\n" +
                    "OPTIONAL MATCH (a)<-[:HAS_ROLE]-(person:Person)" +
                    "OPTIONAL MATCH (a)-[:HAS_ROLEREQUEST]->(:RoleRequest)<-[:HAS_ROLEREQUEST]-(person2:Person) \r\n" +
                    "WITH a, collect(DISTINCT person)  AS personsWithRole, collect(DISTINCT person2) AS personsWithRequest \r\n" +
                    "WITH a, personsWithRole + personsWithRequest AS allPersons, personsWithRequest AS requestPersons\r\n" +
                    "UNWIND allPersons AS p \r\n" +
                    "WITH DISTINCT a, p, requestPersons \r\n";

            String whereClause = "";
            if (name != null && !name.equals("")) {
                // The first filter opens with WHERE and later ones are joined with AND. The name
                // filter here uses tolower on the stored names. The orgunit filter compares
                // against the stored namelow fields.
                whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
                whereClause = whereClause + "(tolower(p.surname) contains "+queryParameters.addParameter("name1", name, "p")+" or tolower(p.givenname) contains "+queryParameters.addParameter("name2", name, "p")+" ) ";
            }
            if (status != null && !status.equals("")) {
                whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
                whereClause = whereClause + "(p.status = "+queryParameters.addParameter("status", status, "p")+") ";
            }

            statement = statement + whereClause;

            statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
                    "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
                    "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
                    "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
                    "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
                    "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +
                    "OPTIONAL MATCH (p)-[rel:HAS_ROLE]->(a) \r\n" +
                    "OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(a)\r\n" +
                    "WITH a, p, c, o1, o2, o3, o4, o5, rel, requestPersons, rr \r\n";

            // The orgunit filter follows the WITH, because o1 to o5 are only bound by the OPTIONAL
            // MATCHes above. Any one of the five levels matching is enough.
            if (orgunit != null && !orgunit.isEmpty()) {
                statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " )" +
                        " or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " )" +
                        " or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " )" +
                        " or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " )" +
                        " or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") +  " ) " ;
            }

            statement = statement +"RETURN p.globaluniqueid as globaluniqueid, p.surname as surname, p.givenname as givenname, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, c.name as companyname, " +
                    "o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5, rel.assignment_type as assignment_type, (p IN requestPersons) AS hasrolerequest, rr.requirements_not_fulfilled as requirements_not_fulfilled, rr.rolerequestid as rolerequestid \r\n";

            statement = statement + "ORDER BY surname, givenname";


            try {

                // replacePlaceholderParameter is used only to log the statement. The query runs
                // with the separate parameter map.
                log.debug("filterAssignedPersonsForRoleForEdit...[statement 1]: "+queryParameters.replacePlaceholderParameter(statement));
                xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters()));

            } catch (GraphException e) {
                e.printStackTrace();
            }
        }
        //second part: if adding foreign persons to this edit-version of the table
        //checking for additional persons to show list
        if (addedPersons != null && !addedPersons.isEmpty()) {
            boolean onlydelete = true;
            String whereClause = "";
            String[] persons = addedPersons.split(";");

            List<String> deletepersonlist = new ArrayList<String>();
            int addedIndex = 0;

            //checking if only deletions are in persons list
            for (String s : persons) {
                // Each entry has the form "id,action", and entries are separated by ";". Any
                // action other than "delete" counts as an addition. An entry without a comma has
                // no second part, so person[1] throws ArrayIndexOutOfBoundsException.
                String[] person = s.split(",");
                if(person[1] != null && !person[1].equalsIgnoreCase("delete")){
                    onlydelete = false;
                    whereClause = whereClause + (whereClause.equals("") ? "WHERE ( " : " OR ");
                    // The index gives each added id its own parameter name (addedperson0,
                    // addedperson1, …). Without it, later ids would reuse one name.
                    whereClause = whereClause + "(person.globaluniqueid = " + queryParameters.addParameter("addedperson" + addedIndex++, person[0], "person") + ") ";
                }else{
                    deletepersonlist.add(person[0]);
                }
            }

            // This closes the parenthesis opened with "WHERE ( ". split never returns null or an
            // empty array, so the closing bracket is appended even when every entry was a
            // deletion. In that case the clause is not used, because onlydelete stays true.
            if (persons != null && persons.length > 0){
                whereClause = whereClause + " ) ";
            }

            if (name != null && !name.equals("")) {
                whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
                whereClause = whereClause + "(tolower(person.surname) contains "+queryParameters.addParameter("name1", name, "person")+" or tolower(person.givenname) contains "+queryParameters.addParameter("name2", name, "person")+" ) ";
            }
            if (status != null && !status.equals("")) {
                whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
                whereClause = whereClause + "(person.status = "+queryParameters.addParameter("status", status, "person")+") ";
            }

            //if list to add is not only deletions
            if(!onlydelete){
                statement = "MATCH (person:Person) \r\n" + whereClause +
                        "OPTIONAL MATCH(person)-[:EMPLOYED_BY]->(c:Company) \r\n" +
                        "OPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
                        "OPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
                        "OPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
                        "OPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
                        "OPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +
                        "WITH person, c, o1, o2, o3, o4, o5 ";

                if (orgunit != null && !orgunit.isEmpty()) {
                    statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " )" +
                            " or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " )" +
                            " or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " )" +
                            " or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " )" +
                            " or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
                }

                statement = statement + "RETURN person.globaluniqueid as globaluniqueid, person.surname as surname, person.givenname as givenname, person.status as status, person.statusreason as statusreason, person.statusadditional as statusadditional, person.type as " +
                        "type, c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5, 'true' as newentry " +
                        "ORDER BY surname, givenname \r\n";

                try {

                    log.debug("filterAssignedPersonsForRoleForEdit...[statement 2]: "+queryParameters.replacePlaceholderParameter(statement));
                    XML persontoaddxml = Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());

                    // Each person from the second query is merged into the collection. A person
                    // already listed keeps its row and is marked "automatic;manual" if it had been
                    // automatic. Any other person is appended as a new entry.
                    persontoaddxml.getElementStream().forEach(p -> {

                        XML test = new XML(p);
                        // Every row from the second query has a globaluniqueid, because the MATCH
                        // filters on that field. The id is quoted through xpathLiteral so it is
                        // not read as XPath.
                        String globaluniqueid_add = test.findNode("globaluniqueid").getText();

                        //checking if person is already in list
                        String sxpath1 = "//personCollection/persons/person[globaluniqueid = " + xpathLiteral(globaluniqueid_add) + "]";
                        List<Element> listElements1 = xml.findNodesByXPathAttached(sxpath1);

                        if(listElements1 != null && listElements1.size() != 0){
                            //if person is already in list

                            listElements1.stream().forEach(o -> {
                                //update properties self
                                XML test2 = new XML(o);
                                XML assignment_type_xml = test2.findNode("assignment_type");
                                String assignment_type = test2.findNode("assignment_type").getText();
                                if(assignment_type != null && assignment_type.equals("automatic")){
                                    assignment_type_xml.setText("automatic;manual");
                                }
                            });

                        }
                        else{
                            //if person is not already in list -> append

                            if(xml.getFirstChild().count() == 0){
                                //if person list from db was empty, also add persons tag and the person to appendet xml
                                XML personsxml = new XML("persons");
                                personsxml.appendXML(test);
                                xml.appendXML(personsxml);
                            }else{
                                //if person list from db was not empty, and person does not exist in list -> just append person node
                                xml.getFirstChild().appendXML(test);
                            }

                        }
                    });


                } catch (GraphException e) {
                    e.printStackTrace();
                }
            }

            // Deletions run after additions, so a person added and deleted in the same list is
            // handled on the merged rows. A combined "automatic;manual" falls back to "automatic".
            // A purely manual row is removed. Automatic-only rows stay, because the role itself
            // assigns them.
            if(deletepersonlist != null && deletepersonlist.size() > 0){

                for (int i = 0; i < deletepersonlist.size(); i++) {
                    String sxpath = "//personCollection/persons/person[globaluniqueid = " + xpathLiteral(deletepersonlist.get(i)) + "]";
                    List<Element> listElements = xml.findNodesByXPathAttached(sxpath);

                    if(listElements != null && listElements.size() != 0){
                        // The counter copies the loop index for use in the lambda. The lambda
                        // never reads it.
                        AtomicInteger atomicInteger = new AtomicInteger(i);
                        listElements.stream().forEach(o -> {
                            XML test2 = new XML(o);

                            XML assignment_type_xml = test2.findNode("assignment_type");
                            String assignment_type = test2.findNode("assignment_type").getText();

                            if(assignment_type != null && assignment_type.contains("automatic") && assignment_type.contains("manual")){
                                assignment_type_xml.setText("automatic");
                            }else if(assignment_type != null && assignment_type.equals("manual")){
                                test2.detach();
                            }
                        });
                    }
                }

            }


        }

        //count and filter persons by name
        long countTotal = xml.countNodesByXpath("//persons/person");
        // The count runs over the merged collection, so persons added in the second part are
        // counted too. The name match is on "surname,givenname" in lower case, but the name itself
        // is not lowered here, so only lower-case input matches.
        long countFilter = xml.countNodesByXpath("//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), " + xpathLiteral(name) + ")]");

        // When nothing matches, findNodes is not called. The result is an empty persons element
        // that holds only the two counters.
        if (countFilter == 0){
            XML xmlFiltered = new XML("persons");
            xmlFiltered.appendNode("personcount", Long.toString(countTotal));
            xmlFiltered.appendNode("personcountfilter", Long.toString(countFilter));
            return xmlFiltered;
        }

        // The result root is a new persons element holding only the matching person nodes. The
        // counters are appended after the persons, so they are the last children.
        XML xmlFiltered = xml.findNodes("//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), " + xpathLiteral(name) + ")]", "persons");
        xmlFiltered.appendNode("personcount", Long.toString(countTotal));
        xmlFiltered.appendNode("personcountfilter", Long.toString(countFilter));

        return xmlFiltered;

    }

    public static XML filterAssignedPermissionsForRoleCount(GadgetLogger log, String globaluniqueid) {

        String statement = "";
        QueryParameters queryParameters = new QueryParameters();

        // A role without permissions still yields one row with the value 0, because count
        // aggregates over no rows. getFirstChild returns that row's element.
        statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:CONTAINS_PERMISSION]->(p:SecurityObject) \r\n return count(p) as permissioncount ";

        try {
            return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;

    }

    //builds an XPath string literal for the given value
    private static String xpathLiteral(String value) {
        // String.valueOf turns a null value into the text "null", so a null name filters on that
        // word rather than failing.
        String s = String.valueOf(value);
        if (!s.contains("'")) {
            return "'" + s + "'";
        }
        if (!s.contains("\"")) {
            return "\"" + s + "\"";
        }
        // Both quote kinds occur, so the value is split at each apostrophe and rebuilt with
        // concat. Example: a'b"c becomes concat('a', "'", 'b"c').
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }
}
