package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes Role, Person, SecurityObject and Application nodes through Roles.dacconnection.
 * Every query binds caller values through QueryParameters rather than splicing them into the
 * Cypher text.
 */
public class DataHelper {

    //role
    public static XML getRole (GadgetLogger log, String globaluniqueid) {
        log.info("getRole... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        // Each OPTIONAL MATCH is followed by a WITH that collapses the rows to one count. Without
        // that step, the next match would multiply against the rows still open and inflate every
        // later count. Application, folder and parent role are carried as nodes, not counted. If a
        // role has several of them, the RETURN gives one row per combination.
        String statement = "MATCH (n:Role {globaluniqueid: "
                + queryParameters.addParameter("globaluniqueid",globaluniqueid, "n")
                + "}) \r\n"
                + "OPTIONAL MATCH(n)-[:CONTAINS_ROLE]->(ro:Role) \r\n"
                + "with n, count(ro) as subrolecount \r\n"
                + "OPTIONAL MATCH(n)<-[:HAS_ROLE]-(p:Person) \r\n"
                + "with n, subrolecount, count(p) as personcount \r\n"
                + "OPTIONAL MATCH(n)<-[:IS_ROLERESPONSIBLE]-(p2:Person) \r\n"
                + "with n, subrolecount, personcount, count(p2) as responsiblecount \r\n"
                + "OPTIONAL MATCH(n)<-[:HAS_ROLE]-(p3:Identity) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, count(p3) as identitycount \r\n"
                + "OPTIONAL MATCH(n)-[:CONTAINS_PERMISSION]->(s:SecurityObject) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, identitycount, count(s) as permissioncount \r\n"
                + "OPTIONAL MATCH(n)<-[:OWNS_ROLE]->(a:Application) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, identitycount, permissioncount, a \r\n"
                + "OPTIONAL MATCH(n)<-[:INCLUDES_ROLE]->(rf:RoleFolder) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, identitycount, permissioncount, a, rf \r\n"
                + "OPTIONAL MATCH(n)<-[:CONTAINS_ROLE]-(pr:Role) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, identitycount, permissioncount, a, rf, pr \r\n"
                + "OPTIONAL MATCH(n)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(rper:Person) \r\n"
                + "with n, subrolecount, personcount, responsiblecount, identitycount, permissioncount, a, rf, pr, count(rper) as requestedpersoncount \r\n"
                + "RETURN pr.name as prname, pr.globaluniqueid as prglobaluniqueid, rf.globaluniqueid as pfglobaluniqueid, rf.name as pfname, a.systemid as systemid, a.name as systemname, n.globaluniqueid as globaluniqueid, n.uniqueid as uniqueid, n.roleid as roleid, n.name as name, n.description as description, n.targetassignment as targetassignment, n.permissionassignment as permissionassignment, n.roleassignment as roleassignment, n.automatic_assignment_rulename as automatic_assignment_rulename, n.automatic_assignment_rule as automatic_assignment_rule, n.status as status, " +
                "subrolecount, personcount, responsiblecount, identitycount, permissioncount, requestedpersoncount ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Approver names are resolved by matching Person.globaluniqueid against the ids stored on the
     * role. Because those matches are OPTIONAL, a missing or unknown approver yields null name
     * columns instead of dropping the role row.
     */
    public static XML getRoleAprovalConfig(GadgetLogger log, String globaluniqueid) {
        log.info("getRoleAprovalConfig... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (n:Role {globaluniqueid: "
                + queryParameters.addParameter("globaluniqueid",globaluniqueid, "n")
                + "}) \r\n"
                + "OPTIONAL MATCH(pfirst:Person) WHERE pfirst.globaluniqueid = n.add_approval_firstapproverglobaluniqueid \r\n"
                + "OPTIONAL MATCH(psecond:Person) WHERE psecond.globaluniqueid = n.add_approval_secondapproverglobaluniqueid \r\n"
                + "RETURN n.name as name, n.globaluniqueid as globaluniqueid, n.add_approval_mode as add_approval_mode, n.add_approval_firstapprover as add_approval_firstapprover,"
                + "n.add_approval_firstapproverglobaluniqueid as add_approval_firstapproverglobaluniqueid,"
                + "n.add_approval_secondapprover as add_approval_secondapprover, n.add_approval_secondapproverglobaluniqueid as add_approval_secondapproverglobaluniqueid,"
                + "pfirst.surname as firstsurname,pfirst.givenname as firstgivenname,psecond.surname as secondsurname,psecond.givenname as secondgivenname ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns only properties stored on the role node itself, so no joins are involved. An unknown
     * globaluniqueid gives a "roles" root with no role child.
     */
    public static XML getRoleTimeConfig(GadgetLogger log, String globaluniqueid) {
        log.info("getRoleTimeConfig... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (n:Role {globaluniqueid: "
                + queryParameters.addParameter("globaluniqueid",globaluniqueid, "n")
                + "}) \r\n"
                + "RETURN n.name as name, n.globaluniqueid as globaluniqueid, n.add_effective_from_requirementmode as add_effective_from_requirementmode, "
                + "n.add_effective_from_mode as add_effective_from_mode,"
                + "n.add_effective_from_date as add_effective_from_date,"
                + "n.add_effective_from_offset as add_effective_from_offset, n.add_effective_from_minoffset as add_effective_from_minoffset, n.add_effective_from_maxoffset as add_effective_from_maxoffset, "
                + "n.add_effective_until_requirementmode as add_effective_until_requirementmode, n.add_effective_until_mode as add_effective_until_mode, n.add_effective_until_date as add_effective_until_date, "
                + "n.add_effective_until_offset as add_effective_until_offset, n.add_effective_until_minoffset as add_effective_until_minoffset, n.add_effective_until_maxoffset as add_effective_until_maxoffset";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Self and other whitelist and blacklist rules are read side by side with their display names.
     * Each rule travels with its name column.
     */
    public static XML getRoleOrderConditions(GadgetLogger log, String globaluniqueid) {
        log.info("getRoleOrderConditions... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (n:Role {globaluniqueid: "
                + queryParameters.addParameter("globaluniqueid",globaluniqueid, "n")
                + "}) \r\n"
                + "RETURN n.name as name, n.globaluniqueid as globaluniqueid, n.request_add_whitelist_rule_self as request_add_whitelist_rule_self,"
                + "n.request_add_whitelist_rule_self_name as request_add_whitelist_rule_self_name,"
                + "n.request_add_blacklist_rule_self as request_add_blacklist_rule_self, n.request_add_blacklist_rule_self_name as request_add_blacklist_rule_self_name, "
                + "n.request_add_whitelist_rule_other as request_add_whitelist_rule_other, n.request_add_whitelist_rule_other_name as request_add_whitelist_rule_other_name, "
                + "n.request_add_blacklist_rule_other as request_add_blacklist_rule_other, n.request_add_blacklist_rule_other_name as request_add_blacklist_rule_other_name ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Follows outgoing CONTAINS_ROLE edges from the matched role, so the results are its children.
     */
    public static XML getSubrolesForRole(GadgetLogger log, String roleid) {
        log.info("getSubrolesForRole... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (:Role {role: "
                + queryParameters.addParameter("roleid",roleid, "n")
                + "})-[:CONTAINS_ROLE]->(n:Role) \r\n"
                + "RETURN n.uniqueid as uniqueid, n.roleid as roleid, n.name as name, n.description as description, n.automatic_assignment_rule as automatic_assignment_rule ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same shape as getSubrolesForRole, but follows incoming CONTAINS_ROLE edges, so the results
     * are the roles that contain this one.
     */
    public static XML getParentrolesForRole(GadgetLogger log, String roleid) {
        log.info("getParentrolesForRole... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (:Role {role: "
                + queryParameters.addParameter("roleid",roleid, "n")
                + "})<-[:CONTAINS_ROLE]-(n:Role) \r\n"
                + "RETURN n.uniqueid as uniqueid, n.roleid as roleid, n.name as name, n.description as description, n.automatic_assignment_rule as automatic_assignment_rule ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "roles", "role", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The relationship is written without a direction, so a CONTAINS_PERMISSION edge in either
     * direction matches.
     */
    public static XML getSecurityobjectsForRole(GadgetLogger log, String roleid) {
        log.info("getSecurityobjectsForRole... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (:Role {role: "
                + queryParameters.addParameter("roleid",roleid, "n")
                + "})-[:CONTAINS_PERMISSION]-(n:SecurityObject)  \r\n"
                + "RETURN n.uniqueid as uniqueid, n.objectid as objectid, n.name as name, n.description as description, n.created as created, n.modified as modified ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "securityobjects", "securityobject", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Results are wrapped in "securityobjects"/"securityobject" element names even though the rows
     * are persons. Callers read them under those names.
     */
    public static XML getPersonsForRole(GadgetLogger log, String roleid) {
        log.info("getPersonsForRole... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        String statement = "MATCH (:Role {role: "
                + queryParameters.addParameter("roleid",roleid, "n")
                + "})<-[:HAS_ROLE]-(n:Person)  \r\n"
                + "RETURN n.uniqueid as uniqueid, n.objectid as objectid, n.givenname as givenname, n.surname as surname, n.mail as mail, n.status as status, n.statusreason as statusreason, n.statusadditional as statusadditional, n.type as type ";

        try {
            XML roles = Roles.dacconnection.dacsystemdb().db().getXML(
                    statement
                    , "securityobjects", "securityobject", queryParameters.getQueryParameters());
            return roles;
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Writes the rule and its name onto the role and sets assignment_type to 'manual;automatic' in
     * the same SET. A stored rule therefore always comes with automatic assignment switched on.
     * Returns the boolean reported by execute.
     */
    public static boolean saveRuleCondition(GadgetLogger log, String globaluniqueid, String rulename, String condition) {

        log.info("saveRuleCondition... Datahelper()... globaluniqueid: " + globaluniqueid);
        log.info("saveRuleCondition... Datahelper()... rulename: " + rulename);
        log.info("saveRuleCondition... Datahelper()... condition: " + condition);
        QueryParameters queryParameters = new QueryParameters();
        List<String> lstatement = new ArrayList<>();
        // All three values are bound as parameters, so quotes or Cypher syntax inside the
        // condition text are stored verbatim.
        String statement = "MATCH (r:Role {globaluniqueid: "
                + queryParameters.addParameter("globaluniqueid",globaluniqueid, "r")
                + "}) \r\n "
                + "SET r.assignment_type = 'manual;automatic', r.automatic_assignment_rulename = "
                + queryParameters.addParameter("rulename",rulename, "r")
                + ", r.automatic_assignment_rule = "
                + queryParameters.addParameter("condition",condition, "r");

        lstatement.add(statement);
        try {
            boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,
                    queryParameters.getQueryParameters());
            if (success == true) {
                return true;
            } else {
                return false;
            }
        } catch (GraphException e) {
            e.printStackTrace();
            return true;
        }
    }
    /**
     * Builds an XML document from the stored rule text and adds a rulename child.
     */
    public static XML getRuleCondition(GadgetLogger log, String globaluniqueid) {
        log.info("getRuleCondition... Datahelper()... running");
        QueryParameters queryParameters = new QueryParameters();
        try {

            // Both queries share one QueryParameters instance, and each call receives the whole
            // map. The second lookup therefore registers the id under the separate name
            // "globaluniqueid2" so that it does not collide with the first.
            String statement = "match(r:Role {globaluniqueid:"
                    + queryParameters.addParameter("globaluniqueid",globaluniqueid, "r")
                    + "}) return r.automatic_assignment_rule as automatic_assignment_rule";
            String rulecondition = Roles.dacconnection.dacsystemdb().db().getString(statement, "automatic_assignment_rule",
                    queryParameters.getQueryParameters());

            String statement_name = "match(r:Role {globaluniqueid:"
                    + queryParameters.addParameter("globaluniqueid2",globaluniqueid, "r")
                    + "}) return r.automatic_assignment_rulename as automatic_assignment_rulename";

            String ruleconditionname = Roles.dacconnection.dacsystemdb().db().getString(statement_name, "automatic_assignment_rulename",
                    queryParameters.getQueryParameters());

            log.info("...getRuleCondition(): " + rulecondition);
            log.info("...getRuleCondition(): " + ruleconditionname);
            // If the role has no rule, or the rule is empty, the result is a bare "condition"
            // root. It still carries the rulename, which may itself be null.
            if (rulecondition != null && rulecondition.equals("") == false) {
                XML rule = new XML(rulecondition);
                rule.appendNode("rulename", ruleconditionname);
                return rule;
            } else {
                XML rule = new XML("condition");
                rule.appendNode("rulename", ruleconditionname);
                return rule;
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queues every MERGE statement first and runs them all in a single execute call with one
     * shared parameter map. Returns false only when execute reports failure.
     */
    public static Boolean createSystemRoles(GadgetLogger log, DACSession dacsession, String actioninitiatoruniqueid,
                                            String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
                                            String actioninitiatorobjecttype, String rolemodelid,
                                            List<SystemRole> srSystemRoles) {

        // create SystemRoles
        List<String> lstatement = new ArrayList<>();
        QueryParameters queryParameters = new QueryParameters();
        // Initiator and role model values are registered once and reused by every statement in the
        // batch.
        String pRolemodelid = queryParameters.addParameter("rolemodelid", String.valueOf(rolemodelid), "rm");
        String pInitiatorUniqueid = queryParameters.addParameter("actioninitiatoruniqueid", String.valueOf(actioninitiatoruniqueid), "r");
        String pInitiatorName = queryParameters.addParameter("actioninitiatorname", String.valueOf(actioninitiatorname), "r");
        String pInitiatorPropertyname = queryParameters.addParameter("actioninitiatoruniqueidpropertyname", String.valueOf(actioninitiatoruniqueidpropertyname), "r");
        String pInitiatorObjecttype = queryParameters.addParameter("actioninitiatorobjecttype", String.valueOf(actioninitiatorobjecttype), "r");
        // index keeps running across both loops, so every per-role and per-link parameter name is
        // unique within the shared map. Resetting it between loops would make a later "…0" name
        // overwrite an earlier one.
        int index = 0;

        for (SystemRole srSystemRole : srSystemRoles) {
            log.info("createRoles... Creating SystemRole: " + srSystemRole.getGeneratedName());

            // System roles are fixed to carry permissions only: no direct target assignment, no
            // sub-role assignment, and empty assignment type and rule.
            String targetassignment = "none";
            String permissionassignment = "true";
            String roleassignment = "false";
            String status = "active";
            String assignment_type = "";
            String automaticassignmentrulename = "";
            String personsassignmentrule = "";

            // The role key is rolemodelid + "-" + id. For example, rolemodelid "app1" and id 7
            // give "app1-7". The link statements below rebuild the same key to find the role
            // again.
            String pGlobaluniqueid = queryParameters.addParameter("globaluniqueid" + index, rolemodelid + "-" + srSystemRole.getId(), "r");
            String pRoleid = queryParameters.addParameter("roleid" + index, String.valueOf(srSystemRole.getId()), "r");
            String pName = queryParameters.addParameter("name" + index, String.valueOf(srSystemRole.getGeneratedName()), "r");
            index++;

            // MERGE with the full property map reuses an existing node only when every listed
            // property matches. If any value differs, for example the name, a second Role node is
            // created under the same Application. The name is used as the description too.
            String statement = "MATCH (rm:Application {systemid: " + pRolemodelid +
                    "}) MERGE (rm)-[:OWNS_ROLE]->(r:Role {globaluniqueid: " + pGlobaluniqueid +
                    ", roleid: " + pRoleid + ", targetassignment: '" + targetassignment +
                    "', permissionassignment: '" + permissionassignment + "', roleassignment: '" + roleassignment +
                    "', status: '" + status + "', assignment_type: '" + assignment_type + "', automatic_assignment_rulename: '" + automaticassignmentrulename +
                    "', automatic_assignment_rule: '" + personsassignmentrule + "', actioninitiatoruniqueid: " + pInitiatorUniqueid +
                    ", actioninitiatorname: " + pInitiatorName + ", actioninitiatoruniqueidpropertyname: " + pInitiatorPropertyname +
                    ", actioninitiatorobjecttype: " + pInitiatorObjecttype +
                    ", name: " + pName +
                    ", description: " + pName + "});";
            lstatement.add(statement);
        }


        // Permission links come after all role statements in the list. Each link MATCHes its role
        // by key, so the roles must already have been merged earlier in the same batch.
        for (SystemRole srSystemRole : srSystemRoles) {

            Set<String> hsSecurityobjects = srSystemRole.getPermissions();
            // add SecurityObjects
            for (String securityobjectglobaluniqueid : hsSecurityobjects) {
                log.info("createRoles... Datahelper()... link SecurityObject: " + securityobjectglobaluniqueid +
                        " to Role: " + srSystemRole.getGeneratedName());
                String pRoleGlobaluniqueid = queryParameters.addParameter("roleglobaluniqueid" + index, rolemodelid + "-" + srSystemRole.getId(), "r");
                String pSecurityobject = queryParameters.addParameter("securityobjectglobaluniqueid" + index, String.valueOf(securityobjectglobaluniqueid), "so");
                index++;
                // The link is merged rather than created, so rerunning with the same data reuses
                // an existing edge. The SET statement refreshes its initiator properties each
                // time.
                String statement = "MATCH (rm:Application {systemid: " + pRolemodelid
                        + "})-[:OWNS_ROLE]->(r:Role {globaluniqueid: " + pRoleGlobaluniqueid + "}) " +
                        "OPTIONAL MATCH (so:SecurityObject {globaluniqueid: " + pSecurityobject + "}) " +
                        "MERGE (r)-[rel:CONTAINS_PERMISSION]->(so) " +
                        "set rel.actioninitiatoruniqueid = " + pInitiatorUniqueid +
                        ", rel.actioninitiatorobjecttype = " + pInitiatorObjecttype +
                        ", rel.actioninitiatorname = " + pInitiatorName + ", rel.actioninitiatoruniqueidpropertyname = "
                        + pInitiatorPropertyname +
                        ";";
                lstatement.add(statement);
            }
        }

        try {
            boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,
                    queryParameters.getQueryParameters());
            if (success == false) {
                return false;
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }

        // Business roles are fixed to be assigned to persons and to contain roles, not permissions
        // directly.
        return true;
    }  public static Boolean createBusinessRoles(GadgetLogger log, DACSession dacsession, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String rolemodelid, List<BusinessRole> srBusinessRoles) {

        // create BusinessRoles
        List<String> lstatement = new ArrayList<>();
        QueryParameters queryParameters = new QueryParameters();
        String pRolemodelid = queryParameters.addParameter("rolemodelid", String.valueOf(rolemodelid), "rm");
        String pInitiatorUniqueid = queryParameters.addParameter("actioninitiatoruniqueid", String.valueOf(actioninitiatoruniqueid), "r");
        String pInitiatorName = queryParameters.addParameter("actioninitiatorname", String.valueOf(actioninitiatorname), "r");
        String pInitiatorPropertyname = queryParameters.addParameter("actioninitiatoruniqueidpropertyname", String.valueOf(actioninitiatoruniqueidpropertyname), "r");
        String pInitiatorObjecttype = queryParameters.addParameter("actioninitiatorobjecttype", String.valueOf(actioninitiatorobjecttype), "r");
        // index keeps running across the role, sub-role and person loops for the same reason as in
        // createSystemRoles: parameter names must stay unique in the one shared map.
        int index = 0;

        for (BusinessRole srBusinessRole : srBusinessRoles) {
            log.info("createRoles... Creating BusinessRole: " + srBusinessRole.getGeneratedName());

            String targetassignment = "person";
            String permissionassignment = "false";
            String roleassignment = "true";
            String status = "active";
            String assignment_type = "manual";

            // A non-empty generated rule adds automatic assignment to the manual default, giving
            // "manual;automatic".
            if (srBusinessRole.getGeneratedRule() != null && srBusinessRole.getGeneratedRule().equalsIgnoreCase("") == false) {
                assignment_type = assignment_type + ";automatic";
            }

            String pGlobaluniqueid = queryParameters.addParameter("globaluniqueid" + index, rolemodelid + "-" + srBusinessRole.getId(), "r");
            String pRoleid = queryParameters.addParameter("roleid" + index, String.valueOf(srBusinessRole.getId()), "r");
            // String.valueOf turns a null rule into the text "null", so the parameter always holds
            // a string.
            String pRule = queryParameters.addParameter("rule" + index, String.valueOf(srBusinessRole.getGeneratedRule()), "r");
            String pName = queryParameters.addParameter("name" + index, String.valueOf(srBusinessRole.getGeneratedName()), "r");
            index++;

            // The rule name is stored as the literal 'rule'. The rule text itself is bound as a
            // parameter.
            String statement = "MATCH (rm:Application {systemid: " + pRolemodelid +
                    "}) MERGE (rm)-[:OWNS_ROLE]->(r:Role {globaluniqueid: " + pGlobaluniqueid +
                    ", roleid: " + pRoleid + ", targetassignment: '" + targetassignment +
                    "', permissionassignment: '" + permissionassignment + "', roleassignment: '" + roleassignment +
                    "', status: '" + status + "', assignment_type: '" + assignment_type + "', automatic_assignment_rulename: 'rule" +
                    "', automatic_assignment_rule: " + pRule + ", actioninitiatoruniqueid: " + pInitiatorUniqueid +
                    ", actioninitiatorname: " + pInitiatorName + ", actioninitiatoruniqueidpropertyname: " + pInitiatorPropertyname +
                    ", actioninitiatorobjecttype: " + pInitiatorObjecttype +
                    ", name: " + pName +
                    ", description: " + pName + "});";
            lstatement.add(statement);
        }


        // link Subroles
        for (BusinessRole srBusinessRole : srBusinessRoles) {
            Set<String> hsSubroles = srBusinessRole.getSubroles();

            for (String subroleid : hsSubroles) {
                log.info("createRoles... Datahelper()... link Subrole: " + subroleid + " to Role: " + srBusinessRole.getGeneratedName());
                String pRoleGlobaluniqueid = queryParameters.addParameter("roleglobaluniqueid" + index, rolemodelid + "-" + srBusinessRole.getId(), "r");
                String pSubroleGlobaluniqueid = queryParameters.addParameter("subroleglobaluniqueid" + index, rolemodelid + "-" + subroleid, "r2");
                index++;
                String statement = "MATCH (rm:Application {systemid: " + pRolemodelid
                        + "})-[:OWNS_ROLE]->(r:Role {globaluniqueid: " + pRoleGlobaluniqueid + "}) " +
                        "OPTIONAL MATCH (rm2:Application {systemid: " + pRolemodelid
                        + "})-[:OWNS_ROLE]->(r2:Role {globaluniqueid: " + pSubroleGlobaluniqueid + "}) " +
                        "MERGE (r)-[rel:CONTAINS_ROLE]->(r2) " +
                        "set rel.actioninitiatoruniqueid = " + pInitiatorUniqueid +
                        ", rel.actioninitiatorobjecttype = " + pInitiatorObjecttype +
                        ", rel.actioninitiatorname = " + pInitiatorName + ", rel.actioninitiatoruniqueidpropertyname = "
                        + pInitiatorPropertyname +
                        ";";
                lstatement.add(statement);
            }
        }

        // add Persons
        for (BusinessRole srBusinessRole : srBusinessRoles) {
            Set<String> hsPersons = srBusinessRole.getPersons();
            for (String personglobaluniqueid : hsPersons) {
                log.info("createRoles... Datahelper()... link Person: " + personglobaluniqueid +
                        " to Role: " + srBusinessRole.getGeneratedName());
                String pRoleGlobaluniqueid = queryParameters.addParameter("roleglobaluniqueid" + index, rolemodelid + "-" + srBusinessRole.getId(), "r");
                String pPerson = queryParameters.addParameter("personglobaluniqueid" + index, String.valueOf(personglobaluniqueid), "person");
                index++;
                String statement = "MATCH (rm:Application {systemid: " + pRolemodelid +
                        "})-[:OWNS_ROLE]->(r:Role {globaluniqueid: " + pRoleGlobaluniqueid + "}) " +
                        "OPTIONAL MATCH (person:Person {globaluniqueid: " + pPerson + "}) " +
                        "MERGE (r)<-[rel:HAS_ROLE]-(person) " +
                        "SET rel.assignment_type = 'manual', rel.actioninitiatoruniqueid = " + pInitiatorUniqueid +
                        ", rel.actioninitiatorobjecttype = " + pInitiatorObjecttype +
                        ", rel.actioninitiatorname = " + pInitiatorName + ", rel.actioninitiatoruniqueidpropertyname = "
                        + pInitiatorPropertyname +
                        ";";
                lstatement.add(statement);
            }
        }

        // All role, sub-role and person statements run together in one execute call, in the order
        // they were queued.
        try {
            boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,
                    queryParameters.getQueryParameters());
            if (success == false) {
                return false;
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }

        return true;
    }
}
