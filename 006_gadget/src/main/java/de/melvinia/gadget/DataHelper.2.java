package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataHelper {

        //Checks first if role has changed, only if so role gets written in DB
        public static boolean editRole(GadgetLogger log,String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid, String name, String description, String status) {

            QueryParameters queryParameters1 = new  QueryParameters();
            String statement = "MATCH (s:Role {globaluniqueid: " + queryParameters1.addParameter("globaluniqueid", globaluniqueid,"s") + " }) return s.name as name, s.description as description, s.status as status";
            log.debug( "editRole()...statement: " + queryParameters1.replacePlaceholderParameter(statement));
            boolean hasmodify = false;
            XML dbentry;
            try {
                dbentry = Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles","role",queryParameters1.getQueryParameters());
                log.debug( "editRole()...dbentry: " + dbentry);
                // This expects the role to exist and its name, description and status to be
                // present. The first child of the XML result is the single matched role.
                String namedb = dbentry.getFirstChild().getValue("name");
                log.debug("editRole()...namedb: " + namedb);
                if (!namedb.equals(name)){
                    hasmodify = true;
                }
                String descriptiondb = dbentry.getFirstChild().getValue("description");
                log.debug( "editRole()...descriptiondb: " + descriptiondb);
                if (!descriptiondb.equals(description)){
                    hasmodify = true;
                }
                String statusdb = dbentry.getFirstChild().getValue("status");
                log.debug( "editRole()...statusdb: " + statusdb);
                if (!statusdb.equals(status)){
                    hasmodify = true;
                }
                log.debug( "editRole()...hasmodify: " + hasmodify);
            } catch (GraphException e1) {
                e1.printStackTrace();
                return false;
            }
            // The update is skipped when no field differs, so the initiator fields keep the values
            // from the last real edit.
            if(hasmodify) {
                QueryParameters queryParameters =  new QueryParameters();
                List<String> lstatement = new ArrayList<String>();

                log.info( "editRole... Datahelper()... edit role: " + name);
                statement = "MATCH(r:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid,"r") + "}) "
                        + " set r.name = " + queryParameters.addParameter("name", name,"r")
                        + ", r.status = " + queryParameters.addParameter("status", status,"r")
                        + ", r.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"r")
                        + ", r.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname,"r")
                        + ", r.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"r")
                        + ", r.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"r")
                        + ", r.description = " + queryParameters.addParameter("description", description, "r") + ";";

                lstatement.add(statement);
                boolean success;
                try {
                    success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters.getQueryParameters());
                    if(success) {
                        return true;
                    }else
                        return false;

                } catch (GraphException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            else
                return true;
        }

        /**
         * This moves a folder in two separate executes. First it removes every incoming
         * INCLUDES_ROLEFOLDER relationship, whatever the parent was, and then it links the new
         * parent. If the second step fails, the folder is left with no parent and false is
         * returned.
         */
        public static boolean moveRolefolder(GadgetLogger log,String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid, String parentfolderid){
            String statement ="";
            QueryParameters queryParameters1 =  new QueryParameters();
            statement = "match(r:RoleFolder {globaluniqueid:" + queryParameters1.addParameter("globaluniqueid", globaluniqueid,"r") + "})<-[ifr:INCLUDES_ROLEFOLDER]-(rf2:RoleFolder) DETACH DELETE ifr;";
            try {
                List<String>lstatement = new ArrayList<String>();
                lstatement.add(statement);
                boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters1.getQueryParameters());
                if(!success) {
                    return false;
                }
            } catch (GraphException e) {
                e.printStackTrace();
                return false;
            }

            QueryParameters queryParameters2 =  new QueryParameters();
            // If either folder id matches nothing, the MATCH yields no rows and the CREATE adds no
            // relationship.
            statement = "match(r:RoleFolder {globaluniqueid:" + queryParameters2.addParameter("globaluniqueid", globaluniqueid,"r") + "}) \r\n"
                    + "match(rparent:RoleFolder {globaluniqueid:" + queryParameters2.addParameter("parentfolderid", parentfolderid,"rparent") + "}) \r\n"
                    + "CREATE(rparent)-[ifr:INCLUDES_ROLEFOLDER]->(r)";
            try {
                List<String>lstatement2 = new ArrayList<String>();
                lstatement2.add(statement);
                boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement2,queryParameters2.getQueryParameters());
                if(success) {
                    return true;
                }else
                    return false;
            } catch (GraphException e) {
                e.printStackTrace();
                return false;
            }

        }


        /**
         * The old parent is chosen by parentroleid: null or "" means a folder (parentfolderid),
         * anything else means a role. The new parent is chosen separately by parenttype.
         * parenttype must not be null. Only "role" (case ignored) links to a Role, and every other
         * value links to a RoleFolder named by parentid. The old link is removed before the new
         * one is made, in two executes, so a failure in between leaves the role detached.
         */
        public static boolean moveRole(GadgetLogger log,String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid, String parentfolderid, String parentroleid, String parenttype,String parentid){
            String statement ="";

            if(parentroleid == null || parentroleid.equals("")){
                QueryParameters queryParameters1 =  new QueryParameters();
                // Only the relationship to the named old parent is deleted. Links from other
                // parents stay in place.
                statement = "match(r:Role {globaluniqueid:" + queryParameters1.addParameter("globaluniqueid", globaluniqueid,"r") + "})<-[ifr:INCLUDES_ROLE]-(rf2:RoleFolder{globaluniqueid:" + queryParameters1.addParameter("globaluniqueid2", parentfolderid,"r") + "}) DETACH DELETE ifr;";
                try {
                    List<String>lstatement = new ArrayList<String>();
                    lstatement.add(statement);
                    boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters1.getQueryParameters());
                    if(!success) {
                        return false;
                    }
                } catch (GraphException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                QueryParameters queryParameters1 =  new QueryParameters();
                statement = "match(r:Role {globaluniqueid:" + queryParameters1.addParameter("globaluniqueid", globaluniqueid,"r") + "})<-[ifr:CONTAINS_ROLE]-(r2:Role {globaluniqueid:" + queryParameters1.addParameter("globaluniqueid2", parentroleid,"r") + "}) DETACH DELETE ifr;";
                try {
                    List<String>lstatement = new ArrayList<String>();
                    lstatement.add(statement);
                    boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters1.getQueryParameters());
                    if(!success) {
                        return false;
                    }
                } catch (GraphException e) {
                    e.printStackTrace();
                    return false;
                }
            }


            // parentid is used for the new parent. parentfolderid and parentroleid serve only to
            // find the link to remove.
            if(parenttype.equalsIgnoreCase("role")){
                QueryParameters queryParameters2 =  new QueryParameters();
                statement = "match(r:Role {globaluniqueid:" + queryParameters2.addParameter("globaluniqueid", globaluniqueid,"r") + "}) \r\n"
                        + "match(rparent:Role {globaluniqueid:" + queryParameters2.addParameter("parentroleid", parentid,"rparent") + "}) \r\n"
                        + "CREATE(rparent)-[ifr:CONTAINS_ROLE]->(r)";
                try {
                    List<String>lstatement2 = new ArrayList<String>();
                    lstatement2.add(statement);
                    boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement2,queryParameters2.getQueryParameters());
                    if(success) {
                        return true;
                    }else
                        return false;
                } catch (GraphException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            else {
                QueryParameters queryParameters2 =  new QueryParameters();
                statement = "match(r:Role {globaluniqueid:" + queryParameters2.addParameter("globaluniqueid", globaluniqueid,"r") + "}) \r\n"
                        + "match(rparent:RoleFolder {globaluniqueid:" + queryParameters2.addParameter("parentfolderid", parentid,"rparent") + "}) \r\n"
                        + "CREATE(rparent)-[ifr:INCLUDES_ROLE]->(r)";
                try {
                    List<String>lstatement2 = new ArrayList<String>();
                    lstatement2.add(statement);
                    boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement2,queryParameters2.getQueryParameters());
                    if(success) {
                        return true;
                    }else
                        return false;
                } catch (GraphException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        //Deletes the rolefolder with the given id and its relationships in DB
        public static boolean deleteRoleFolder(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid){
            // The initiator values go into the parameter map, but the statement does not reference
            // them. The result of execute is not checked, so only a GraphException produces false.
            Boolean success = false;
            List<String> lStatements = new ArrayList<String>();
            Map<String,Object> mParameters = new HashMap<String,Object>();

            mParameters.put("globaluniqueid", globaluniqueid);
            mParameters.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
            mParameters.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
            mParameters.put("actioninitiatorname", actioninitiatorname);
            mParameters.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
            log.info( "deleteRoleFolder... Datahelper()... delete rolefolder... ");

            // DETACH DELETE removes the folder's relationships as well. The roles and subfolders
            // it included are not deleted, only detached. An unknown id deletes nothing and still
            // returns true.
            String statement = "MATCH(r:RoleFolder {globaluniqueid: $globaluniqueid}) detach delete r;";
            lStatements.add(statement);
            try {
                success = Roles.dacconnection.dacsystemdb().db().execute(lStatements, mParameters);
                return true;
            } catch (GraphException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * This behaves like deleteRoleFolder but for a Role: the returned value ignores the result
         * of execute, and an unknown id still returns true.
         */
        public static boolean deleteRole(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid){
            Boolean success = false;
            List<String> lStatements = new ArrayList<String>();
            Map<String,Object> mParameters = new HashMap<String,Object>();

            mParameters.put("globaluniqueid", globaluniqueid);
            mParameters.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
            mParameters.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
            mParameters.put("actioninitiatorname", actioninitiatorname);
            mParameters.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
            log.info( "deleteRoleFolder... Datahelper()... delete rolefolder... ");

            String statement = "MATCH(r:Role {globaluniqueid: $globaluniqueid}) detach delete r;";
            lStatements.add(statement);
            try {
                success = Roles.dacconnection.dacsystemdb().db().execute(lStatements, mParameters);
                return true;
            } catch (GraphException e) {
                e.printStackTrace();
                return false;
            }
        }

        //Deletes ALL Rolefolders and Roles of specified Rolemodel in DB, together with the Rolemodel itself
        public static boolean deleteRoleModel(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String systemid){
            Boolean success = false;
            List<String> lStatements = new ArrayList<String>();
            Map<String,Object> mParameters = new HashMap<String,Object>();

            mParameters.put("systemid", systemid);
            mParameters.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
            mParameters.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
            mParameters.put("actioninitiatorname", actioninitiatorname);
            mParameters.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
            log.info( "deleteRoleModel... Datahelper()... deleting RoleModel and all RoleFolders and Roles .. ");

            // Roles and folders are deleted only when they hang directly off the model through
            // OWNS_ROLE or OWNS_ROLEFOLDER. The OPTIONAL MATCHes let a model with no roles or no
            // folders still be deleted, since DETACH DELETE skips null variables. The two optional
            // patterns combine row by row, so the same nodes may appear more than once in one
            // deletion.
            String statement = "MATCH (rolemodel:Application {systemtypeid:'roles',systemid: $systemid}) " +
                    "OPTIONAL MATCH (rolemodel)-[:OWNS_ROLE]->(r:Role) OPTIONAL MATCH (rolemodel)-[:OWNS_ROLEFOLDER]->(rf:RoleFolder) DETACH DELETE r,rf,rolemodel;";
            lStatements.add(statement);
            try {
                // As with the other deletes, true is returned whatever execute reports, unless it
                // throws.
                success = Roles.dacconnection.dacsystemdb().db().execute(lStatements, mParameters);
                return true;
            } catch (GraphException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**Saving new Responsible or Delete Responsible on the GraphDB**/
        public static boolean saveRoleResponsibles(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype,String globaluniqueid_role,String responsiblesString) {
            QueryParameters queryParameters = new QueryParameters();
            if (responsiblesString != null && !responsiblesString.isEmpty()) {
                String[] responsibles = responsiblesString.split(";");

                String responsibleCollection_delete = "";
                String responsibleCollection_add = "";
                for(String s : responsibles){
                    String[] responsible = s.split(",");
                    // escaped, as the id is written into a quoted Cypher string literal
                    String globaluniqueid = responsible[0].replace("\\", "\\\\").replace("'", "\\'");
                    String operation = responsible[1];
                    if (operation != null && operation.equalsIgnoreCase("delete")) {
                        // Entries are separated by ";" and each one must read "id,operation",
                        // because a missing comma makes responsible[1] throw. Any operation other
                        // than "delete" (case ignored) counts as an add. For example,
                        // "a,delete;b,add;c,delete" gives the delete list 'a','c' and the add list
                        // 'b'. A comma is put in front of an id only when the list already has an
                        // entry, so no leading comma appears.
                        responsibleCollection_delete += (responsibleCollection_delete.equals("")) ? "" : ",";
                        responsibleCollection_delete += "'" + globaluniqueid + "'";
                    } else {
                        responsibleCollection_add += (responsibleCollection_add.equals("")) ? "" : ",";
                        responsibleCollection_add += "'" + globaluniqueid + "'";
                    }
                }

                /**DELETE**/
                if (responsibleCollection_delete != null && !responsibleCollection_delete.equals("")) {
                    // The ids are spliced into the IN list as quoted literals, while the role id
                    // goes in as a parameter placeholder. The OPTIONAL MATCH keeps the statement
                    // valid when none of the listed persons is related to the role.
                    String statement_responsibles_delete = "MATCH (r:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid_role,"r") + "}) " +
                            "\r\nOPTIONAL MATCH (r)<-[r_delete:IS_ROLERESPONSIBLE]-(responsible_delete:Person) WHERE responsible_delete.globaluniqueid IN [" + responsibleCollection_delete + "] " +
                            "DELETE r_delete ";
                    ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
                    try {
                        log.debug( "saveRoleResponsibles...[statement_responsibles_delete]: " + statement_responsibles_delete);
                        // Only this delete call carries the initiator, wrapped as Metadata. The
                        // add below records the initiator as properties on the relationship
                        // instead.
                        Roles.dacconnection.dacsystemdb().db().execute(statement_responsibles_delete, queryParameters.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
                    } catch (GraphException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                /**ADD**/
                if (responsibleCollection_add != null && !responsibleCollection_add.equals("")) {
                    // The same queryParameters object and the same "globaluniqueid" key are used
                    // again here as in the delete statement above.
                    String statement_responsibles_add = "MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid_role,"r") + "}) " +
                            "\r\nOPTIONAL MATCH (responsible_add:Person) WHERE responsible_add.globaluniqueid IN [" + responsibleCollection_add + "] " +
                            "\r\nMERGE (r)<-[rel:IS_ROLERESPONSIBLE]-(responsible_add) " +
                            "set rel.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"rel")+ ", rel.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"rel") + ", rel.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname,"rel") + ", rel.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"rel");
                    try {
                        log.debug( "saveRoleResponsibles...[statement_responsibles_add]: " + queryParameters.replacePlaceholderParameter(statement_responsibles_add));
                        Roles.dacconnection.dacsystemdb().db().execute(statement_responsibles_add, queryParameters.getQueryParameters());
                    } catch (GraphException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            // A null or empty responsiblesString writes nothing and still returns true.
            return true;
        }


    }
