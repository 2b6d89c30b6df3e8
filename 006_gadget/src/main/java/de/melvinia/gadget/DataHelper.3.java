package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import java.util.UUID;

/**
 * Static helpers that write role configuration to the graph through Roles.dacconnection. Every
 * method returns false on the first GraphException and true otherwise. Statements already executed
 * before a failure stay applied.
 */
public class DataHelper {

    /**
     * Applies identity-to-role changes from identitiesString, given as "id,operation" entries
     * joined by ';', e.g. "a1,delete;b2,add". Each entry must contain a comma, because identity[1]
     * is read unconditionally. An operation other than "delete" (case-insensitive) is treated as
     * an add. A null or empty string changes nothing and returns true.
     */
    public static boolean saveRoleIdentities(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String identitiesString){
        QueryParameters queryParametersRQ = new QueryParameters();
        // Reads the role's requirements flag first because it decides, for every entry, between
        // changing HAS_ROLE directly and creating a RoleRequest.
        String statement = "MATCH(r:Role {globaluniqueid:"+queryParametersRQ.addParameter("globaluniqueid_role", globaluniqueid_role, "r")+"}) return r.requirements as requirements";
        log.debug("saveRoleIdentities()...running... ");

        String requirements = null;
        try {
            requirements = Roles.dacconnection.dacsystemdb().db().getString(statement, "requirements", queryParametersRQ.getQueryParameters());
            // A role without the property counts as having no requirements, so entries are applied
            // directly.
            if (requirements == null )
                requirements = "";
            log.debug("saveRoleIdentities()...requirements: " + requirements);
        } catch (GraphException e) {

        }

        if (identitiesString != null && !identitiesString.isEmpty()){
            String[] identities = identitiesString.split(";");
            String identitiyCollection_delete = "";
            String identitiyCollection_add = "";

            // Entries are executed one by one in input order. A failure returns false after the
            // earlier entries have already been written.
            for (String it: identities) {
                String[] identity = it.split(",");
                String globaluniqueid = identity[0];
                String operation = identity[1];
                if (operation != null && operation.equalsIgnoreCase("delete")) {
                        // roles with requirements get a RoleRequest instead of a direct change
                        if (!requirements.equalsIgnoreCase("true")) {
                            // A fresh QueryParameters per statement keeps the fixed names
                            // globaluniqueid1/globaluniqueid2 from colliding across loop
                            // iterations.
                            QueryParameters queryParameters = new QueryParameters();
                            String statement_identities_delete = "MATCH (p:Identity {globaluniqueid:" + queryParameters.addParameter("globaluniqueid1", globaluniqueid, "p") + "})-[rel:HAS_ROLE]->(r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid2", globaluniqueid_role, "r") + "}) DETACH DELETE rel";

                            ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

                            try {
                                log.debug("saveRoleIdentities...[statement_identities_delete]: " + queryParameters.replacePlaceholderParameter(statement_identities_delete));
                                // Only this direct removal passes initiator Metadata. The direct
                                // add records the initiator as properties on the new relationship
                                // instead.
                                Roles.dacconnection.dacsystemdb().db().execute(statement_identities_delete, queryParameters.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
                            } catch (GraphException e) {
                                e.printStackTrace();

                                return false;
                            }

                        } else {

                            // The removal is only requested here: a RoleRequest node with action
                            // 'delete' is linked to both the identity and the role, and the
                            // HAS_ROLE relationship itself is left untouched.
                            String rolerequestid = UUID.randomUUID().toString();
                            Gadget.log.debug("saveRoleIdentities...Create RoleRequest 'delete' [rolerequestid]: " + rolerequestid);

                            QueryParameters queryParameters = new QueryParameters();
                            String statement_identities_delete = "MATCH (p:Identity {globaluniqueid:" + queryParameters.addParameter("globaluniqueid1", globaluniqueid, "p") + "}) MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid2", globaluniqueid_role, "r") + "}) CREATE(rar:RoleRequest {rolerequestid:" + queryParameters.addParameter("rolerequestid", rolerequestid, "rar") + ", action:'delete', type:'assignment', assignment_type:'manual'}) CREATE (p)-[:HAS_ROLEREQUEST]->(rar)<-[:HAS_ROLEREQUEST]-(r)";

                            try {
                                log.debug("saveRoleIdentities...[statement_identities_delete]: " + queryParameters.replacePlaceholderParameter(statement_identities_delete));
                                Roles.dacconnection.dacsystemdb().db().execute(statement_identities_delete, queryParameters.getQueryParameters());
                            } catch (GraphException e) {
                                e.printStackTrace();

                                return false;
                            }

                        }

                } else {
                    // The id is generated for every add entry but is only used in the RoleRequest
                    // branch.
                    String rolerequestid = UUID.randomUUID().toString();
                    Gadget.log.debug("saveRoleIdentities...Create RoleRequest 'add' [rolerequestid]: " + rolerequestid);


                    if (!requirements.equalsIgnoreCase("true")) {

                        QueryParameters queryParameters = new QueryParameters();
                        // CREATE rather than MERGE, so adding an identity that already holds the
                        // role produces a second HAS_ROLE relationship.
                        String statement_identities_add = "MATCH (p:Identity {globaluniqueid:" + queryParameters.addParameter("globaluniqueid1", globaluniqueid, "p") + "}) MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid2", globaluniqueid_role, "r") + "}) CREATE(p)-[rel:HAS_ROLE {type:'assignment', assignment_type:'manual'}]->(r) set rel.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel") + ", rel.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel") + ", rel.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "rel") + ", rel.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel");

                        try {
                            log.debug("saveRoleIdentities...[statement_identities_add]: " + queryParameters.replacePlaceholderParameter(statement_identities_add));
                            Roles.dacconnection.dacsystemdb().db().execute(statement_identities_add, queryParameters.getQueryParameters());
                        } catch (GraphException e) {
                            e.printStackTrace();

                            return false;
                        }

                    } else {

                        QueryParameters queryParameters = new QueryParameters();
                        // Same shape as the deletion request, with action 'add'. The HAS_ROLE
                        // relationship is not created here.
                        String statement_identities_add = "MATCH (p:Identity {globaluniqueid:" + queryParameters.addParameter("globaluniqueid1", globaluniqueid, "p") + "}) MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid2", globaluniqueid_role, "r") + "}) CREATE(rar:RoleRequest {rolerequestid:" + queryParameters.addParameter("rolerequestid", rolerequestid, "rar") + ", action:'add', type:'assignment', assignment_type:'manual'}) CREATE (p)-[:HAS_ROLEREQUEST]->(rar)<-[:HAS_ROLEREQUEST]-(r)";

                        try {
                            log.debug("saveRoleIdentities...[statement_identities_add]: " + queryParameters.replacePlaceholderParameter(statement_identities_add));
                            Roles.dacconnection.dacsystemdb().db().execute(statement_identities_add, queryParameters.getQueryParameters());
                        } catch (GraphException e) {
                            e.printStackTrace();

                            return false;
                        }

                    }

                }
            }
        }

        return true;
    }


    // Function saveRolePermissions
    public static boolean saveRolePermissions(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String permissionsString){
        // This single parameter set is shared by both the delete statement and the add statement
        // below.
        QueryParameters queryParameters = new QueryParameters();

        if (permissionsString != null && !permissionsString.isEmpty()){
            String[] permissions = permissionsString.split(";");
            String permissionCollection_delete = "";
            String permissionCollection_add = "";

            for (String it: permissions) {
                String[] permission = it.split(",");
                String globaluniqueid = permission[0];
                String operation = permission[1];
                // escaped for use inside a quoted Cypher string literal
                String escapedGlobaluniqueid = globaluniqueid.replace("\\", "\\\\").replace("'", "\\'");
                if (operation != null && operation.equalsIgnoreCase("delete")) {
                    // collection
                    permissionCollection_delete += (permissionCollection_delete.equals("") ? "" : ",");
                    // The list grows as 'p1','p2',... with a comma only between items.
                    permissionCollection_delete += "'" + escapedGlobaluniqueid + "'";


                } else {
                    // generate collection
                    permissionCollection_add += (permissionCollection_add.equals("") ? "" : ",");
                    permissionCollection_add += "'" + escapedGlobaluniqueid + "'";
                }
            }

            // The delete statement runs before the add statement. An id listed with both
            // operations therefore ends up connected again.
            if (permissionCollection_delete != null && !permissionCollection_delete.equals("")) {

                String statement_permissions_delete = "MATCH (r:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid_role,"r") + "}) \r\n" +
                        "OPTIONAL MATCH (r)-[r_delete:CONTAINS_PERMISSION]->(permission_delete:SecurityObject) WHERE permission_delete.globaluniqueid IN [" + permissionCollection_delete + "] DELETE r_delete ";

                ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid,actioninitiatorname,actioninitiatoruniqueidpropertyname,actioninitiatorobjecttype);

                try {
                    log.debug("saveRolePermissions...[statement_permissions_delete]: "+statement_permissions_delete);
                    Roles.dacconnection.dacsystemdb().db().execute(statement_permissions_delete, queryParameters.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
                } catch (GraphException  e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (permissionCollection_add != null &&  !permissionCollection_add.equals("")) {

                String statement_permissions_add = "MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid_role, "r") + "}) \r\n" +
                        "OPTIONAL MATCH (permission_add:SecurityObject) WHERE permission_add.globaluniqueid IN [" + permissionCollection_add + "] \r\n" +
                        "MERGE (r)-[rel:CONTAINS_PERMISSION]->(permission_add) set rel.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel")+", rel.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel")+", rel.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"rel")+", rel.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel");

                try {
                    log.debug("saveRolePermissions...[statement_permissions_add]: "+statement_permissions_add);
                    Roles.dacconnection.dacsystemdb().db().execute(statement_permissions_add, queryParameters.getQueryParameters());
                } catch (GraphException  e) {
                    e.printStackTrace();
                    return false;
                }

            }
        }
        return true;
    }


    // Function saveRReqIncRoles
    public static boolean saveRReqIncRoles(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String roleString, String add_incompatible_roles_requirementhandling){
        QueryParameters queryParameters = new QueryParameters();
        // Properties of role-node
        String statement = "MATCH (r:Role {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid_role, "r")+"}) \r\n" +
                "set r.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "r")+", r.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "r")+", r.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "r")+", r.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "r")+",\r\n " +
                "r.requirements_for_add = 'true',\r\n r.add_incompatible_roles_requirementhandling = "+queryParameters.addParameter("add_incompatible_roles_requirementhandling", add_incompatible_roles_requirementhandling, "r")+",\r\n r.requirements_for_add = 'true',\r\n r.add_incompatible_roles = "+queryParameters.addParameter("roleString", roleString, "r")+"\r\n ";

        try {
            log.debug("saveRReqIncRoles...[statement]: "+statement);
            Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
        } catch (GraphException  e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Function saveRoleApprovalConfig
    public static boolean saveRoleApprovalConfig(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String add_approval_firstapprover, String add_approval_firstapproverglobaluniqueid, String add_approval_secondapprover, String add_approval_secondapproverglobaluniqueid, String add_approval_mode){

        QueryParameters queryParameters = new QueryParameters();
        // Properties of role-node
        String statement = "MATCH (r:Role {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid_role, "r")+"}) \r\n" +
                "set r.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "r")+", r.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "r")+", r.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "r")+", r.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "r")+",\r\n " +
                "r.requirements_for_add = 'true',\r\n r.add_approval = 'true',\r\n r.add_approval_mode = "+queryParameters.addParameter("add_approval_mode", add_approval_mode, "r")+",\r\n r.add_approval_firstapprover = "+queryParameters.addParameter("add_approval_firstapprover", add_approval_firstapprover, "r")+",\r\n r.add_approval_firstapproverglobaluniqueid = "+queryParameters.addParameter("add_approval_firstapproverglobaluniqueid", add_approval_firstapproverglobaluniqueid, "r")+",\r\n r.add_approval_secondapprover = "+queryParameters.addParameter("add_approval_secondapprover", add_approval_secondapprover, "r")+",\r\n r.add_approval_secondapproverglobaluniqueid = "+queryParameters.addParameter("add_approval_secondapproverglobaluniqueid", add_approval_secondapproverglobaluniqueid, "r")+"\r\n ";

        try {
            log.debug("saveRoleApprovalConfig...[statement]: "+statement);
            Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
        } catch (GraphException  e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Function saveRoleTimeConfigFrom
    public static boolean saveRoleTimeConfigFrom(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String add_effective_from_requirementmode, String add_effective_from_mode, String add_effective_from_date, String add_effective_from_offset, String add_effective_from_minoffset, String add_effective_from_maxoffset){

        QueryParameters queryParameters = new QueryParameters();
        // Properties of role-node
        String statement = "MATCH (r:Role {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid_role, "r")+"}) \r\n" +
                "set r.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "r")+", r.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "r")+", r.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "r")+", r.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "r")+",\r\n " +
                "r.requirements_for_add = 'true',\r\n r.add_effective_from_requirementmode = "+queryParameters.addParameter("add_effective_from_requirementmode", add_effective_from_requirementmode, "r")+",\r\n r.add_effective_from_mode = "+queryParameters.addParameter("add_effective_from_mode", add_effective_from_mode, "r")+",\r\n r.add_effective_from_date = "+queryParameters.addParameter("add_effective_from_date", add_effective_from_date, "r")+",\r\n r.add_effective_from_offset = "+queryParameters.addParameter("add_effective_from_offset", add_effective_from_offset, "r")+",\r\n r.add_effective_from_maxoffset = "+queryParameters.addParameter("add_effective_from_maxoffset", add_effective_from_maxoffset, "r")+",\r\n r.add_effective_from_minoffset = "+queryParameters.addParameter("add_effective_from_minoffset", add_effective_from_minoffset, "r")+"\r\n ";
        try {
            log.debug("saveRoleTimeConfigFrom...[statement]: "+statement);
            Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
        } catch (GraphException  e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Function saveRoleTimeConfigUntil
    public static boolean saveRoleTimeConfigUntil(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid_role, String add_effective_until_requirementmode, String add_effective_until_mode, String add_effective_until_date, String add_effective_until_offset, String add_effective_until_minoffset, String add_effective_until_maxoffset){

        QueryParameters queryParameters = new QueryParameters();
        // Properties of role-node
        String statement = "MATCH (r:Role {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid_role, "r")+"}) \r\n" +
                "set r.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "r")+", r.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "r")+", r.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "r")+", r.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "r")+",\r\n " +
                "r.requirements_for_add = 'true',\r\n r.add_effective_until_requirementmode = "+queryParameters.addParameter("add_effective_until_requirementmode", add_effective_until_requirementmode, "r")+",\r\n r.add_effective_until_mode = "+queryParameters.addParameter("add_effective_until_mode", add_effective_until_mode, "r")+",\r\n r.add_effective_until_date = "+queryParameters.addParameter("add_effective_until_date", add_effective_until_date, "r")+",\r\n r.add_effective_until_offset = "+queryParameters.addParameter("add_effective_until_offset", add_effective_until_offset, "r")+",\r\n r.add_effective_until_minoffset = "+queryParameters.addParameter("add_effective_until_minoffset", add_effective_until_minoffset, "r")+",\r\n r.add_effective_until_maxoffset = "+queryParameters.addParameter("add_effective_until_maxoffset", add_effective_until_maxoffset, "r")+"\r\n ";
        try {
            // The log tag omits "Until", so this line reads the same as a generic time-config
            // entry.
            log.debug("saveRoleTimeConfig...[statement]: "+statement);
            Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
        } catch (GraphException  e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
